/*
 * Tests adding, changing, deleting and closing in the bank-card detail. newCard() opens the list,
 * creates a card and fills the edit fields. changed() opens an existing card's detail, switches it
 * to edit and changes the number. Both keep the list in a field so the tests can check it
 * afterward. settings() decides whether a save writes the card directly or submits a change bill
 * with an approval record. CARDS and BILLS read the store directly.
 */
package kd.swc.hspp.formplugin.web.perbankcard;

import static kd.swc.hspp.formplugin.web.perbankcard.BankCardFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 银行卡详情（hspp_perbankdetail）的新增、修改、删除与关闭
 */
class BankCardSaveTest {

    /**
     * Static helpers; counts stay per test because seed() clears the store.
     */
    private static final SWCDataServiceHelper CARDS = new SWCDataServiceHelper("hsbs_perbankcard");

    private static final SWCDataServiceHelper BILLS = new SWCDataServiceHelper("hsas_perbceditbill");

    /**
     * The list opened by the latest newCard() or changed(), checked after saves.
     */
    private FormView list;

    @BeforeEach
    void setUp() {
        seed();
    }

    private FormView newCard() {
        list = open(LIST);
        list.invokeOperation("createcard");
        FormView detail = list.getLastChild();
        detail.getModel().setValue("bankcardnumedit", "6225880011112222");
        // Basedata fields are set by id: CMB bank, the seeded relation, and the salary and tax
        // purposes.
        detail.getModel().setValue("bankdepositedit", CMB);
        detail.getModel().setValue("accountrelationedit", RELATION);
        detail.getModel().setValue("cardpurposeedit", new Object[] {SALARY, TAX});
        return detail;
    }

    private FormView changed(long id) {
        list = open(LIST);
        FormView detail = openDetail(list, id);
        // Switches the detail to edit; this needs the modify permission.
        detail.invokeOperation("donothing_change");
        detail.getModel().setValue("bankcardnumedit", "6222021234560000");
        return detail;
    }

    @Test
    void addingWithoutApprovalSavesTheCardRefreshesTheListAndCloses() {
        long taxCard = card("6222021234567890", ICBC, 1, SALARY, TAX);
        FormView detail = newCard();
        // A new card starts with the employee's name as account holder.
        assertEquals("张三", detail.getModel().getValue("usernameedit"));
        Map<String, Object> photo = new HashMap<>();
        photo.put("uid", "u1");
        photo.put("url", "/files/new.png");
        detail.<AttachmentPanel>getControl("attachment").upload(Collections.singletonList(photo));
        detail.invokeOperation("donothing_save");

        // Sorting by createtime desc picks the new card, since the fixture card was created at
        // minute 1 after the epoch.
        DynamicObject card = CARDS.query("id", null, "createtime desc")[0];
        assertEquals("6225880011112222", card.getString("bankcardnum"));
        assertEquals("招商银行", card.getString("bankdeposit.name"));
        assertEquals(employee, card.getLong("employee.id"));
        assertEquals(card.getLong("id"), card.getLong("boid"));
        assertEquals(2, card.getDynamicObjectCollection("cardpurpose").size());
        // The new card takes the tax purpose, so the older card drops from two purposes to one.
        assertEquals(1, row("hsbs_perbankcard", taxCard).getDynamicObjectCollection("cardpurpose").size());
        assertEquals("/files/new.png", AttachmentServiceHelper.getAttachments("hsbs_perbankcard", card.getLong("id"),
            "attachmentpanel").get(0).get("url"));
        assertEquals("我的银行卡 (2)", list.<Label>getControl("myperbankcard").getText());
        assertTrue(detail.isClosed());
        // Without approval no bill is written.
        assertEquals(0, BILLS.count(null));
    }

    @Test
    void addingWithApprovalSubmitsANewCardBill() {
        settings(true, false);
        FormView detail = newCard();
        detail.invokeOperation("donothing_save");
        // With approval the save writes an add bill (edittype "0", status G) and one approval
        // record. It creates no card and reports success on the list.
        DynamicObject bill = BILLS.query("id", null)[0];
        assertEquals("0", bill.getString("edittype"));
        assertEquals("G", bill.getString("billstatus"));
        assertEquals("6225880011112222",
            bill.getDynamicObjectCollection("entryentity").get(0).getString("modifybankaccount"));
        assertEquals(1, new SWCDataServiceHelper("wf_approvalrecord").count(null));
        assertEquals(0, CARDS.count(null));
        assertEquals(1, list.getMessages("success").size());
        assertTrue(detail.isClosed());
    }

    @Test
    void savingAndChangingNeedTheirPermissions() {
        // Only query is granted. The save is refused with the card count unchanged and the view
        // still open, and the change is refused with the view left in VIEW.
        seed(QUERY);
        long id = card("6222021234567890", ICBC, 1, SALARY);
        FormView detail = newCard();
        detail.invokeOperation("donothing_save");
        assertEquals("error: 您没有“我的银行卡”的“新增”权限，请联系管理员。", detail.getMessages().get(0));
        assertEquals(1, CARDS.count(null));
        assertFalse(detail.isClosed());
        detail = changed(id);
        assertEquals("error: 您没有“我的银行卡”的“修改”权限，请联系管理员。", detail.getMessages().get(0));
        assertEquals(OperationStatus.VIEW, detail.getStatus());
    }

    @Test
    void changingWithoutApprovalUpdatesTheCardInPlace() {
        long id = card("6222021234567890", ICBC, 1, SALARY);
        FormView detail = changed(id);
        assertEquals(OperationStatus.EDIT, detail.getStatus());
        detail.invokeOperation("donothing_save");
        // The same row is updated in place (count stays 1). The view field and the face label are
        // refreshed, and the detail stays open and clean.
        assertEquals("6222021234560000", row("hsbs_perbankcard", id).getString("bankcardnum"));
        assertEquals(1, CARDS.count(null));
        assertEquals("6222021234560000", detail.getModel().getValue("bankcardnum"));
        assertEquals("6222 0212 3456 0000", face(list, id).<Label>getControl("bankcardnum").getText());
        assertFalse(detail.isClosed());
        assertFalse(detail.getModel().getDataChanged());
    }

    @Test
    void changingWithApprovalSubmitsAChangeBill() {
        settings(true, false);
        long id = card("6222021234567890", ICBC, 1, SALARY);
        FormView detail = changed(id);
        detail.invokeOperation("donothing_save");
        DynamicObject bill = BILLS.query("id", null)[0];
        assertEquals("1", bill.getString("edittype"));
        assertEquals(id, bill.getDynamicObjectCollection("entryentity").get(0).getLong("perbankcard.id"));
        // With approval the card keeps its old number; the change bill points at it.
        assertEquals("6222021234567890", row("hsbs_perbankcard", id).getString("bankcardnum"));
        assertTrue(detail.isClosed());
    }

    @Test
    void deletingAsksThenAbandonsBillsDeletesAndRepointsPaySetting() {
        // Pay-setting update is on and approval is off.
        settings(false, true);
        long kept = card("6222021234567890", ICBC, 1, SALARY);
        long id = card("6225880011112222", CMB, 2, TAX);
        // A pending bill for the card being deleted; the delete is expected to move it to status
        // F.
        long pending = bill("G", id, "6225880011113333", CMB, TAX);
        long setting = save("hsas_paysetting", null, "employee", row("hsbs_employee", employee), "perbankcard",
            row("hsbs_perbankcard", id)).getLong("id");
        FormView detail = openDetail(open(LIST), id);
        detail.invokeOperation("donothing_delete");
        assertEquals("确定删除？", detail.getMessages("confirm").get(0));
        // Answering No leaves the card undeleted.
        detail.answerConfirm(MessageBoxResult.No);
        assertFalse(row("hsbs_perbankcard", id).getBoolean("isdelete"));

        detail.answerConfirm(MessageBoxResult.Yes);
        // Answering Yes marks the card deleted and moves the pay setting to the remaining card. It
        // also reopens the list as the home page, now counting 1.
        assertTrue(row("hsbs_perbankcard", id).getBoolean("isdelete"));
        assertEquals("F", row("hsas_perbceditbill", pending).getString("billstatus"));
        assertEquals(kept, row("hsas_paysetting", setting).getLong("perbankcard.id"));
        assertEquals(LIST, detail.getLastChild().getEntityId());
        assertEquals(ShowType.ReplaceHomePage, detail.getLastChild().getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("我的银行卡 (1)", detail.getLastChild().<Label>getControl("myperbankcard").getText());

        // A second Yes on the already deleted card is expected to report that it does not exist
        // and open no further list.
        detail.answerConfirm(MessageBoxResult.Yes);
        assertTrue(detail.getMessages("operation").get(0).contains("does not exist"));
        assertEquals(1, detail.getChildViews().size());

        long gone = card("6225880011114444", CMB, 3, TAX);
        detail = openDetail(open(LIST), gone);
        // Removes the row from under the open detail. The delete must then end with a not-found
        // error as the second message and open no child.
        CARDS.deleteByFilter(new QFilter("id", "=", gone).toArray());
        detail.invokeOperation("donothing_delete");
        detail.answerConfirm(MessageBoxResult.Yes);
        assertEquals("error: bank card " + gone + " not found", detail.getMessages().get(1));
        assertTrue(detail.getChildViews().isEmpty());
    }

    @Test
    void deletingNeedsThePermission() {
        seed(QUERY);
        long id = card("6222021234567890", ICBC, 1, SALARY);
        FormView detail = openDetail(open(LIST), id);
        detail.invokeOperation("donothing_delete");
        // Without the delete permission only the error is shown; no confirmation is asked.
        assertEquals(Collections.singletonList("error: 您没有“我的银行卡”的“删除”权限，请联系管理员。"), detail.getMessages());
    }

    @Test
    void closingAsksWhenChanged() {
        FormView detail = newCard();
        // The new card was edited, so closing asks first. No keeps it open and Yes closes it.
        detail.invokeOperation("donothing_close");
        assertEquals("确定退出？", detail.getMessages("confirm").get(0));
        detail.answerConfirm(MessageBoxResult.No);
        assertFalse(detail.isClosed());
        detail.answerConfirm(MessageBoxResult.Yes);
        assertTrue(detail.isClosed());

        long id = card("6222021234567890", ICBC, 1, SALARY);
        detail = openDetail(open(LIST), id);
        // An unedited detail closes without asking and sets the attachment page-cache flag to "1".
        // An edited one leaves the flag unset until Yes, and the view is then still open.
        detail.invokeOperation("donothing_close");
        assertTrue(detail.getMessages().isEmpty());
        assertEquals("1", detail.getPageCache().get("attachment"));
        detail = changed(id);
        detail.invokeOperation("donothing_close");
        assertEquals(null, detail.getPageCache().get("attachment"));
        detail.answerConfirm(MessageBoxResult.Yes);
        assertEquals("1", detail.getPageCache().get("attachment"));
        assertFalse(detail.isClosed());
    }
}
