/*
 * Declares the bank card change bill lookups used by salary payment; callers get an implementation
 * through getInstance and then query by employee, bill id or card id.
 */
package kd.swc.hspp.business.mservice.salary;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 薪资发放服务：银行卡变更单查询
 */
public interface ISalaryPayService {

    /**
     * Creates a new SalaryPayServiceImpl on each call, so callers share no state.
     */
    static ISalaryPayService getInstance() {
        return new SalaryPayServiceImpl();
    }

    /**
     * 人员是否有银行卡变更单
     */
    boolean havePerBankCardEditBillByEmployeeId(Long employeeId);

    /**
     * 变更单（含分录），无则为null
     */
    DynamicObject getPerBankCardEditBillDetailById(Long billId);

    /**
     * 人员的银行卡变更单，新的在前
     */
    DynamicObjectCollection getPerBankCardEditBillByEmployeeId(Long employeeId);

    /**
     * 银行卡审批中的变更单id，无则为0
     */
    Long getPerBankCardEditBillIdByPerBankCardId(Long perBankCardId);
}
