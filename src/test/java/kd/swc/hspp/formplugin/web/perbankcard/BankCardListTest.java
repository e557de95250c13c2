/*
 * Tests the list form and the card faces it opens. fixture seed() runs before each test.
 * panelKeys() reads the ordered item keys of the bankcardsinfo container, which are card ids or
 * the empty-notice parts. text() reads a Label.
 */
package kd.swc.hspp.formplugin.web.perbankcard;

import static kd.swc.hspp.formplugin.web.perbankcard.BankCardFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;

/**
 * 我的银行卡列表（hspp_bankcardperview）与卡面（hspp_perbankcard）
 */
class BankCardListTest {

    @BeforeEach
    void setUp() {
        seed();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> panelKeys(FormView list) {
        // The item order is the display order, which the newest-first check relies on.
        return ((List<Map<String, Object>>) list.getControlMetadata("bankcardsinfo").get("items")).stream()
            .map(item -> item.get("key")).collect(Collectors.toList());
    }

    private static String text(FormView view, String key) {
        return view.<Label>getControl(key).getText();
    }

    @Test
    void listsCurrentCardsNewestFirstAndRebuildsOnRefresh() {
        // Two current cards at minutes 1 and 2. The next two rows are one deleted and one
        // non-current version, and both must be left out of the count of 2.
        long older = card("6222021234567890", ICBC, 1, SALARY);
        long newer = card("6225880011112222", CMB, 2, TAX);
        save("hsbs_perbankcard", null, "employee", row("hsbs_employee", employee), "isdelete", true,
            "iscurrentversion", true, "createtime", new Date());
        save("hsbs_perbankcard", null, "employee", row("hsbs_employee", employee), "isdelete", false,
            "iscurrentversion", false, "createtime", new Date());
        FormView list = open(LIST);
        assertEquals("我的银行卡 (2)", text(list, "myperbankcard"));
        // Panel keys are the card ids as strings, with the minute-2 card first.
        assertEquals(Arrays.asList(String.valueOf(newer), String.valueOf(older)), panelKeys(list));
        assertEquals("中国工商银行", text(face(list, older), "bankname"));
        assertFalse(list.isVisible("vieweditbill"));

        // A pending bill saved after opening. vieweditbill is expected to appear only after the
        // refresh.
        save("hsas_perbceditbill", null, "employee", row("hsbs_employee", employee), "billstatus", "G");
        OperateOption option = OperateOption.create();
        // The isNewShow option is expected to yield one success message. A refresh without it (see
        // the empty test) shows none.
        option.setVariableValue("isNewShow", "true");
        list.invokeOperation("donothing_refresh", option);
        assertEquals(1, list.getMessages("success").size());
        assertTrue(list.isVisible("vieweditbill"));
        list.invokeOperation("vieweditbill");
        assertEquals("hspp_bankcardbillperview", list.getLastChild().getEntityId());
        assertEquals(employee, list.getLastChild().getFormShowParameter().getCustomParam("employeeId"));
        list.invokeOperation("createcard");
        assertEquals("hspp_perbankdetail", list.getLastChild().getEntityId());
        assertEquals(OperationStatus.ADDNEW, list.getLastChild().getStatus());
    }

    @Test
    void withoutCardsShowsTheEmptyNotice() {
        FormView list = open(LIST);
        assertEquals("我的银行卡 (0)", text(list, "myperbankcard"));
        // With no cards the panel holds only the notice image and label.
        assertEquals(Arrays.asList("imageap_notice", "labelap_notice"), panelKeys(list));
        list.invokeOperation("donothing_refresh");
        assertTrue(list.getMessages().isEmpty());
    }

    @Test
    void cardFaceShowsCardOpensDetailAndRereads() {
        long id = card("6222021234567890", ICBC, 1, SALARY, TAX);
        FormView face = face(open(LIST), id);
        assertEquals("张三", text(face, "username"));
        // The face shows the number in groups of four.
        assertEquals("6222 0212 3456 7890", text(face, "bankcardnum"));
        // Labels follow purpose order. With SALARY, TAX the second purpose lands in cardpurpose1
        // and cardpurpose2 is hidden. After five purposes the fourth, 社保 (SALARY+3000), lands in
        // cardpurpose3 and the more marker shows.
        assertEquals("个税申报", text(face, "cardpurpose1"));
        assertFalse(face.isVisible("cardpurpose2"));
        assertFalse(face.isVisible("cardpurposemore"));
        // ICBC has its own background; the bank swapped in later gets default_bg.
        assertEquals("/images/mobile/bankcard/icbc_bg.png", face.<Container>getControl("contentflex").getBackgroundImg());

        face.invokeOperation("donothing_openbankcard");
        assertEquals("hspp_perbankdetail", face.getLastChild().getEntityId());
        assertEquals(OperationStatus.VIEW, face.getLastChild().getStatus());
        assertEquals(id, face.getLastChild().getFormShowParameter().getCustomParam("bankcardid"));

        // Saves over the existing id to change the bank and purposes. donothing_refresh must then
        // reread the card.
        save("hsbs_perbankcard", id, "bankdeposit", row("bd_bebank", OTHER_BANK), "cardpurpose",
            purposes(SALARY, TAX, SALARY + 2000, SALARY + 3000, SALARY + 4000));
        face.invokeOperation("donothing_refresh");
        assertEquals("某某村镇银行", text(face, "bankname"));
        assertEquals("社保", text(face, "cardpurpose3"));
        assertTrue(face.isVisible("cardpurposemore"));
        assertEquals("/images/mobile/bankcard/default_bg.png", face.<Container>getControl("contentflex").getBackgroundImg());
    }
}
