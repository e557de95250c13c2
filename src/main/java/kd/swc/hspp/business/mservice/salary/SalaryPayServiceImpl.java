/*
 * Answers bank card change bill questions by querying the change bill entity through one data
 * helper. Each method builds a filter on employee, bill id or card line, and an empty result
 * becomes false, null or 0.
 */
package kd.swc.hspp.business.mservice.salary;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hspp.business.bankcard.EditBillConstants;
import kd.swc.hspp.business.bankcard.PerBankCardConstants;

/**
 * 薪资发放服务：银行卡变更单查询
 */
public class SalaryPayServiceImpl implements ISalaryPayService, EditBillConstants, PerBankCardConstants {

    /**
     * Bound to the change bill entity named in EditBillConstants; every method below queries
     * through it.
     */
    private final SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_EDITBILL);

    @Override
    public boolean havePerBankCardEditBillByEmployeeId(Long employeeId) {
        return helper.count(new QFilter("employee", "=", employeeId).toArray()) > 0;
    }

    @Override
    public DynamicObject getPerBankCardEditBillDetailById(Long billId) {
        return billId == null ? null : helper.queryOne(billId);
    }

    @Override
    public DynamicObjectCollection getPerBankCardEditBillByEmployeeId(Long employeeId) {
        DynamicObjectCollection bills = new DynamicObjectCollection();
        // Only the listed fields are loaded, and "createtime desc" puts the newest bill first. The
        // array is copied into a new collection for the caller.
        bills.addAll(Arrays.asList(helper.query("id,billno,createtime,edittype,billstatus",
            new QFilter("employee", "=", employeeId).toArray(), "createtime desc")));
        return bills;
    }

    @Override
    public Long getPerBankCardEditBillIdByPerBankCardId(Long perBankCardId) {
        // A bill qualifies when any of its entry lines points at the card and its status is one of
        // PENDINGLIST.
        QFilter filter =
            new QFilter("entryentity.perbankcard", "=", perBankCardId).and("billstatus", "in", PENDINGLIST);
        DynamicObject bill = helper.queryOne("id", filter.toArray());
        // No matching bill gives 0 rather than null, so callers compare the result with 0.
        return bill == null ? 0L : bill.getLong("id");
    }
}
