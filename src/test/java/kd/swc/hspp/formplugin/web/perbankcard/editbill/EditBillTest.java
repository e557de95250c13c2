/*
 * Opens the bank card change-bill list and the bill detail form on fixture data. It checks row
 * order, per-status visibility, navigation, refresh, and how one bill's values, approval record,
 * attachments and failure message are shown. Bills come from the fixture's bill(), which takes a
 * status letter, an existing card id or null, the new number, the bank and the purposes. The
 * detail form is opened with the bill id as its id parameter. label() reads a label's shown text
 * and colour so both can be compared at once.
 */
package kd.swc.hspp.formplugin.web.perbankcard.editbill;

import static kd.swc.hspp.formplugin.web.perbankcard.BankCardFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;

/**
 * 银行卡变更记录（hspp_bankcardbillperview）与变更单详情（hspp_bankcardbilldetail）
 */
class EditBillTest {

    @BeforeEach
    void setUp() {
        seed();
    }

    @Test
    void listsBillsShowingOnlyTheirStatusOpensOneAndRefreshes() {
        // The first bill refers to an existing card and the second has none; both are saved before
        // the list opens.
        long first = bill("C", card("6222021234567890", ICBC, 1, SALARY), "6222021234560000", ICBC, SALARY);
        long second = bill("G", null, "6225880011112222", CMB, SALARY);
        FormView bills = open("hspp_bankcardbillperview");
        DynamicObjectCollection rows = bills.getModel().getEntryEntity("entryentity");
        // The later-saved bill is expected to be listed first.
        assertEquals(Arrays.asList(second, first), Arrays.asList(rows.get(0).getLong("id"), rows.get(1).getLong("id")));
        CardEntry entry = bills.getControl("entryentity");
        // In each row, the control keyed by the bill's own status letter in lowercase has no
        // visibility set (null), while another letter's control is hidden. Row 0 is the G bill and
        // row 1 the C bill.
        assertNull(entry.isChildVisible(0, "g"));
        assertFalse(entry.isChildVisible(0, "c"));
        assertNull(entry.isChildVisible(1, "c"));
        assertFalse(entry.isChildVisible(1, "a"));

        // Clicking row 1 opens the detail form for the first bill, passing its id as the id
        // parameter.
        bills.clickRow("entryentity", 1);
        assertEquals("hspp_bankcardbilldetail", bills.getLastChild().getEntityId());
        assertEquals(first, bills.getLastChild().getFormShowParameter().getCustomParam("id"));
        // rows was fetched before this bill existed, so refresh must refill that same collection
        // in place for the count of 3 to hold.
        bill("F", null, "6225880011113333", CMB, SALARY);
        bills.invokeOperation("refresh");
        assertEquals(3, rows.size());
    }

    @Test
    void newCardBillShowsItsValuesStatusRecordsAttachmentsAndFailure() {
        // A bill without a card and with two purposes, given a failure message, a started workflow
        // and one attachment before the detail opens.
        long id = bill("E", null, "6225880011112222", CMB, SALARY, TAX);
        save("hsas_perbceditbill", id, "failmsg", "户名与银行账号不符");
        WorkflowServiceHelper.startProcess("hsas_perbceditbill", String.valueOf(id));
        AttachmentServiceHelper.saveAttachments("hsas_perbceditbill", id, "attachmentpanel",
            Collections.singletonList(Collections.singletonMap("url", "/files/front.png")));
        FormView detail = open("hspp_bankcardbilldetail", "id", id);
        DynamicObject data = detail.getModel().getDataEntity();
        // The bank is read by name through the bankdeposit reference, and both purposes are kept
        // as rows of cardpurpose.
        assertEquals(Arrays.asList("BILL1", "0", "6225880011112222", "招商银行", 2), Arrays.asList(data.getString("billno"),
            data.getString("edittype"), data.getString("bankcardnum"), data.getString("bankdeposit.name"),
            data.getDynamicObjectCollection("cardpurpose").size()));
        // For the E bill, only the e control is left with no visibility set, and editflex is
        // hidden for a bill made without a card.
        assertNull(detail.isVisible("e"));
        assertFalse(detail.isVisible("g"));
        assertFalse(detail.isVisible("editflex"));
        // The first approval record entry is expected to be the 提交 step of the started workflow.
        assertEquals("提交", detail.<ApprovalRecord>getControl("approvalrecord").getArData().get(0).getActivityName());
        assertEquals(1, detail.<AttachmentPanel>getControl("attachment").getAttachmentData().size());
        // The saved failmsg must be the only message, shown as an error.
        assertEquals(Collections.singletonList("error: 户名与银行账号不符"), detail.getMessages());
    }

    @Test
    void changeBillShowsBeforeAndAfterWithTheChangesInBlue() {
        long card = card("6222021234567890", ICBC, 1, SALARY);
        // The change bill keeps the card's bank but gives a new number and adds TAX to the card's
        // SALARY purpose.
        FormView detail = open("hspp_bankcardbilldetail", "id", bill("G", card, "6222021234560000", ICBC, SALARY, TAX));
        assertFalse(detail.isVisible("newflex"));
        // Numbers are shown in groups of four, so 6222021234560000 becomes 6222 0212 3456 0000. An
        // after value that differs from the card is coloured #276FF5, and a before value #212121.
        assertEquals(Arrays.asList("6222 0212 3456 0000", "#276FF5"), label(detail, "bankcardnumafter"));
        assertEquals(Arrays.asList("6222 0212 3456 7890", "#212121"), label(detail, "bankcardnumbefore"));
        // The bank is unchanged, so its after value keeps the plain #212121.
        assertEquals(Arrays.asList("中国工商银行", "#212121"), label(detail, "bankdepositafter"));
        // Purposes gained TAX, so they are joined with " ; " and shown in blue.
        assertEquals(Arrays.asList("工资 ; 个税申报", "#276FF5"), label(detail, "cardpurposeafter"));
        // The description is expected in the plain colour, as an unchanged value.
        assertEquals(Arrays.asList("工资卡", "#212121"), label(detail, "descriptionafter"));
    }

    /**
     * Returns the label's name and foreColor from its control metadata as a two-item list, so a
     * single equality check covers both text and colour.
     */
    private static List<Object> label(FormView view, String key) {
        Map<String, Object> metadata = view.getControlMetadata(key);
        return Arrays.asList(metadata.get("name"), metadata.get("foreColor"));
    }
}
