/*
 * Tests bank card rules against the in-memory store: card number grouping, moving pay settings off
 * cards no longer in use, and which change bills count as pending and get abandoned. Each data
 * test calls seed first and builds its cards and bills through fixture helpers.
 */
package kd.swc.hspp.business.bankcard;

import static kd.swc.hspp.formplugin.web.perbankcard.BankCardFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hspp.business.mservice.salary.ISalaryPayService;

/**
 * 银行卡规则：卡号分组、发薪设置改指、只处理审批中的变更单
 */
class PerBankCardHelperTest {

    @Test
    void cardNumbersAreGroupedByFour() {
        // Thirteen digits become groups of four, with the last digit alone. Text already grouped
        // and a four-digit number come back unchanged, and null stays null.
        assertEquals("6222 0212 3456 7", PerBankCardHelper.formattingBankCardNum("6222021234567"));
        assertEquals("6222 0212", PerBankCardHelper.formattingBankCardNum("6222 0212"));
        assertEquals("1234", PerBankCardHelper.formattingBankCardNum("1234"));
        assertNull(PerBankCardHelper.formattingBankCardNum(null));
    }

    @Test
    void paySettingMovesOnlyOffCardsNoLongerInUse() {
        seed();
        long older = card("6222021234567890", ICBC, 1, SALARY);
        long newer = card("6225880011112222", CMB, 2, SALARY);
        long gone = card("6225880011113333", CMB, 3, SALARY);
        // Marks the third card deleted, so only older and newer remain in use.
        save("hsbs_perbankcard", gone, "isdelete", true);
        long keep = save("hsas_paysetting", null, "employee", row("hsbs_employee", employee), "perbankcard",
            row("hsbs_perbankcard", older)).getLong("id");
        long move = save("hsas_paysetting", null, "employee", row("hsbs_employee", employee), "perbankcard",
            row("hsbs_perbankcard", gone)).getLong("id");
        // The setting on the deleted card moves to newer, the setting on older stays, and the call
        // reports true.
        assertTrue(PerBankCardHelper.updatePaySetting(employee));
        assertEquals(older, row("hsas_paysetting", keep).getLong("perbankcard.id"));
        assertEquals(newer, row("hsas_paysetting", move).getLong("perbankcard.id"));

        save("hsbs_perbankcard", older, "isdelete", true);
        save("hsbs_perbankcard", newer, "iscurrentversion", false);
        // With older deleted and newer no longer current, no card remains in use: the call returns
        // false and the kept setting loses its card.
        assertFalse(PerBankCardHelper.updatePaySetting(employee));
        assertNull(row("hsas_paysetting", keep).get("perbankcard"));
    }

    @Test
    void onlyBillsInApprovalArePendingAndAbandoned() {
        seed();
        long card = card("6222021234567890", ICBC, 1, SALARY);
        // A bill with status C is not pending, so the lookup gives 0.
        long approved = bill("C", card, "1", ICBC);
        assertEquals(0L, ISalaryPayService.getInstance().getPerBankCardEditBillIdByPerBankCardId(card));
        long submitted = bill("B", card, "2", ICBC);
        // A bill with status B is pending and is the one returned.
        assertEquals(submitted, ISalaryPayService.getInstance().getPerBankCardEditBillIdByPerBankCardId(card));
        // Abandoning changes only the pending bill, setting it to F, and leaves the C bill
        // unchanged. Afterwards no pending bill remains.
        assertTrue(PerBankCardHelper.abandonEditBill(card).isSuccess());
        assertEquals("C", row("hsas_perbceditbill", approved).getString("billstatus"));
        assertEquals("F", row("hsas_perbceditbill", submitted).getString("billstatus"));
        assertEquals(0L, ISalaryPayService.getInstance().getPerBankCardEditBillIdByPerBankCardId(card));
    }
}
