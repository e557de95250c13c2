/*
 * Tests the bank-card detail form using BankCardFixture. Before each test, seed() clears the store
 * and grants all four permission items. card() and bill() then create data. Most tests reach the
 * detail through the list and a card face with openDetail, so the detail has a parent list that
 * can receive a refresh. The checks cover display, the no-permission state, the tax-purpose tip,
 * the bank picker, pending-bill viewing, and card-number recognition from a generated PNG.
 */
package kd.swc.hspp.formplugin.web.perbankcard;

import static kd.swc.hspp.formplugin.web.perbankcard.BankCardFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 银行卡详情（hspp_perbankdetail）的展示、提示与识别
 */
class BankCardDetailTest {

    /**
     * The full message list gives each entry a kind prefix such as "tip: ", while getMessages with
     * a kind returns the bare text.
     */
    private static final String TAX_TIP = "tip: 该银行卡用途包括个税申报，原有用于个税申报的银行卡将会被取消个税申报用途。";

    @BeforeEach
    void setUp() {
        seed();
    }

    @Test
    void showsCardInBothFieldSetsWithAuditPanelAttachmentsAndPrompt() {
        // A card created at minute 1 with both the salary and tax purposes.
        long id = card("6222021234567890", ICBC, 1, SALARY, TAX);
        // A pending change bill with a different number exists for the same card. The detail must
        // still show the card's own number.
        bill("G", id, "6222021234567891", ICBC, SALARY);
        Map<String, Object> photo = new HashMap<>();
        photo.put("uid", "u1");
        photo.put("url", "/files/front.png");
        // Attachments are stored under the hsbs_perbankcard entity and the attachmentpanel key,
        // and are expected back in the detail's "attachment" control.
        AttachmentServiceHelper.saveAttachments("hsbs_perbankcard", id, "attachmentpanel", Collections.singletonList(photo));
        // A prompt row for the labelap control of this form. The null id lets the store assign
        // one.
        save("hrcs_prompt", null, "form", "hspp_perbankdetail", "control", "labelap", "content", "请上传银行卡正面照片");

        FormView detail = openDetail(open(LIST), id);
        DynamicObject data = detail.getModel().getDataEntity();
        // The view field and the edit field are both filled from the same card.
        for (String field : new String[] {"bankcardnum", "bankcardnumedit"}) {
            assertEquals("6222021234567890", data.getString(field));
        }
        assertEquals("中国工商银行", data.getString("bankdepositedit.name"));
        assertEquals("本人", data.getString("accountrelation.name"));
        assertEquals(2, data.getDynamicObjectCollection("cardpurposeedit").size());
        assertEquals(OperationStatus.VIEW, detail.getStatus());
        assertTrue(detail.isVisible("auditflex"));
        assertEquals("/files/front.png", detail.<AttachmentPanel>getControl("attachment").getAttachmentData().get(0).get("url"));
        assertEquals("请上传银行卡正面照片", detail.<Label>getControl("labelap").getText());
        assertTrue(detail.isVisible("flexdesc"));
        assertTrue(detail.getMessages().isEmpty());
        // Loading the card must leave the model clean; otherwise closing would ask for
        // confirmation (see the close test in BankCardSaveTest).
        assertFalse(detail.getModel().getDataChanged());
    }

    @Test
    void withoutQueryPermissionShowsNoPermissionState() {
        // Seeds again with every item except QUERY. This works because seed() clears the store and
        // rewrites the grants.
        seed(CREATE, MODIFY, DELETE);
        long id = card("6222021234567890", ICBC, 1, SALARY);
        // Opened directly with bankcardid, without a list parent.
        FormView detail = open("hspp_perbankdetail", "bankcardid", id);
        assertTrue(detail.isVisible("flexerror"));
        assertFalse(detail.isVisible("contentflex"));
        assertEquals("您没有“我的银行卡”的“查询”权限，请联系管理员。", detail.<Label>getControl("labelerror").getText());
        assertNull(detail.getModel().getValue("bankcardnum"));
    }

    @Test
    void taxPurposeTipBankCaptionAndViewEdit() {
        // The tax purpose already sits on taxCard. Adding it to that same card raises no tip;
        // adding it to the other card raises TAX_TIP.
        long taxCard = card("6222021234567890", ICBC, 1, TAX);
        long other = card("6225880011112222", CMB, 2, SALARY);
        FormView list = open(LIST);
        FormView own = openDetail(list, taxCard);
        own.getModel().setValue("cardpurposeedit", new Object[] {SALARY, TAX});
        assertTrue(own.getMessages().isEmpty());
        FormView detail = openDetail(list, other);
        detail.getModel().setValue("cardpurposeedit", new Object[] {SALARY, TAX});
        assertEquals(Collections.singletonList(TAX_TIP), detail.getMessages());

        // The picker parameter is handed to the F7 event so the plugin can set its caption.
        ListShowParameter picker = new ListShowParameter();
        BasedataEdit bank = detail.getControl("bankdepositedit");
        bank.fireBeforeF7Select(new BeforeF7SelectEvent(bank, () -> "bankdepositedit", picker));
        assertEquals("收款银行", picker.getCaption());
        // The bank lookup lists all three seeded banks.
        assertEquals(3, detail.openF7("bankdepositedit").size());

        // No bills exist yet, so viewedit reports that none are pending. That message is at index
        // 1 because the tax tip from earlier is still at index 0. The parent list is expected to
        // receive donothing_refresh.
        detail.invokeOperation("viewedit");
        assertEquals("message: 暂无审批中的变更记录。", detail.getMessages().get(1));
        assertTrue(((FormView) detail.getParentView()).getOperations().contains("donothing_refresh"));
        // One bill with status C and one with status G. viewedit is expected to open the bill
        // detail with the G bill's id only.
        bill("C", other, "1", ICBC);
        long pending = bill("G", other, "2", ICBC);
        detail.invokeOperation("viewedit");
        assertEquals("hspp_bankcardbilldetail", detail.getLastChild().getEntityId());
        assertEquals(pending, detail.getLastChild().getFormShowParameter().getCustomParam("id"));
    }

    @Test
    void scannedCardNumberFillsTheEditField() throws IOException {
        FormView detail = open(LIST);
        detail.invokeOperation("createcard");
        detail = detail.getLastChild();
        // The scanned text contains spaces; the field is expected to receive the 16 digits without
        // them.
        detail.customEvent("selectPic", picture("6222 0212 3456 7890"));
        assertEquals("6222021234567890", detail.getModel().getValue("bankcardnumedit"));
        assertTrue(detail.getMessages().isEmpty());
        // A blank image gives the not-recognised error and keeps the earlier number.
        detail.customEvent("selectPic", picture(""));
        assertEquals("error: 未识别到银行账号，请重新扫描。", detail.getMessages().get(0));
        assertEquals("6222021234567890", detail.getModel().getValue("bankcardnumedit"));
        // Two bytes that are not an image are expected to produce an OCR failure as the second
        // message.
        detail.customEvent("selectPic", "{\"fileData\":\"" + Base64.getEncoder().encodeToString(new byte[] {1, 2}) + "\"}");
        assertTrue(detail.getMessages().get(1).startsWith("error: OCR failed"));
    }

    /**
     * 客户端拍照控件发出的事件参数：写有卡号的PNG图片
     */
    private static String picture(String text) throws IOException {
        // Draws the text in black bold monospaced 56-point type at baseline y=90 on a white
        // 900×140 canvas. The MIME encoder breaks the base64 into 76-character lines, so the event
        // handler receives line-broken data.
        BufferedImage image = new BufferedImage(900, 140, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 900, 140);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, 56));
        graphics.drawString(text, 30, 90);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        JSONObject args = new JSONObject();
        args.put("fileData", Base64.getMimeEncoder().encodeToString(png.toByteArray()));
        return args.toJSONString();
    }
}
