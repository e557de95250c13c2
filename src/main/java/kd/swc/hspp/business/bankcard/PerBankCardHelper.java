/*
 * Static helpers for personal bank cards. One turns a card record into the map shown on the card
 * face, and one formats card numbers. Two write related records back: one abandons a card's
 * still-pending change bills, and one repoints an employee's pay settings away from cards that are
 * no longer current. Implementing both constant interfaces lets the bodies use entity names and
 * status codes unqualified. The write methods load records through SWCDataServiceHelper and save
 * each record individually.
 */
package kd.swc.hspp.business.bankcard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 个人银行卡帮助类
 */
public final class PerBankCardHelper implements PerBankCardConstants, EditBillConstants {

    /**
     * Private constructor, because only static members are used.
     */
    private PerBankCardHelper() {
    }

    /**
     * 银行卡面展示的数据：bankcardid、bankname、username、bankcardnum（四位一组）、cardpurpose（用途名称）
     */
    public static Map<String, Object> getBankCardMap(DynamicObject perBankCard) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("bankcardid", perBankCard.getLong("id"));
        map.put("bankname", perBankCard.getString("bankdeposit.name"));
        map.put("username", perBankCard.getString("username"));
        // The card number goes through formattingBankCardNum, so a stored null stays null in the
        // map.
        map.put("bankcardnum", formattingBankCardNum(perBankCard.getString("bankcardnum")));
        // Purposes become a list of names read from each multi-select row's fbasedataid.name. A
        // card with no purposes gives an empty list.
        List<String> purposes = perBankCard.getDynamicObjectCollection("cardpurpose").stream()
            .map(purpose -> purpose.getString("fbasedataid.name")).collect(Collectors.toList());
        map.put("cardpurpose", purposes);
        return map;
    }

    /**
     * 银行卡号四位一组，以空格分隔，如 6222 0212 3456 7
     */
    public static String formattingBankCardNum(String bankCardNum) {
        if (bankCardNum == null) {
            return null;
        }
        // Existing spaces are removed first. A space is then inserted after every four digits that
        // are followed by another digit, so no trailing space appears: 6222021234567890 becomes
        // 6222 0212 3456 7890.
        return bankCardNum.replace(" ", "").replaceAll("(\\d{4})(?=\\d)", "$1 ");
    }

    /**
     * 废弃银行卡尚在审批中的变更单
     */
    public static OperationResult abandonEditBill(long perBankCardId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_EDITBILL);
        // Pending means submitted, awaiting resubmission or approving (PENDINGLIST). Saved,
        // approved, rejected and already abandoned bills are left alone.
        QFilter filter = new QFilter("entryentity.perbankcard", "=", perBankCardId).and("billstatus", "in", PENDINGLIST);
        // Each bill is saved on its own. When none match, nothing is written and an empty
        // OperationResult is still returned.
        for (DynamicObject bill : helper.query("billstatus", filter.toArray())) {
            bill.set("billstatus", STATUS_ABANDONED);
            helper.saveOne(bill);
        }
        return new OperationResult();
    }

    /**
     * 人员的发薪设置若指向已不在用的银行卡，改为其最新的在用银行卡
     *
     * @return 是否所有发薪设置都指向在用银行卡（人员已无在用银行卡时为否）
     */
    public static boolean updatePaySetting(long employeeId) {
        // Only current, non-deleted cards count as in use. Ordering by createtime descending puts
        // the newest card at index 0.
        QFilter cardFilter = new QFilter("employee", "=", employeeId).and("isdelete", "=", Boolean.FALSE)
            .and("iscurrentversion", "=", Boolean.TRUE);
        DynamicObject[] cards = new SWCDataServiceHelper(ENTITY_PERBANKCARD).query("id", cardFilter.toArray(),
            "createtime desc");
        List<Long> cardIds = Arrays.stream(cards).map(card -> card.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_PAYSETTING);
        for (DynamicObject setting : helper.query("perbankcard",
            new QFilter[] {new QFilter("employee", "=", employeeId)})) {
            // Any setting whose card id is not among the in-use ids is repointed. For in-use ids
            // [30, 20] with 30 newest, a setting on card 10 is set to card 30.
            if (!cardIds.contains(setting.getLong("perbankcard.id"))) {
                // With no in-use card, the reference is cleared to null.
                setting.set("perbankcard", cards.length == 0 ? null : cards[0]);
                helper.saveOne(setting);
            }
        }
        // True only when at least one in-use card exists, since every setting then points to one.
        return cards.length > 0;
    }
}
