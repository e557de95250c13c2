/*
 * Serves the password-success page. Its single return-to-login operation redirects to the
 * initialisation page, and beforeDoOperation cancels it when the current employee has no stored
 * password record, so the redirect happens only for employees who already have a password.
 */
package kd.swc.hspp.formplugin.web.login;

import java.util.EventObject;

import kd.bos.dataentity.Tuple;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.swc.hspp.business.login.SalaryPwdHelper;
import kd.swc.hspp.business.mservice.employee.IEmployeeService;
import kd.swc.hspp.business.permissions.PermissionHelper;

public final class SalaryPwdSuccessPlugin extends AbstractMobFormPlugin {

    /**
     * 返回登录
     **/
    private static final String DONOTHING_LOGIN = "donothing_login";

    @Override
    public void afterBindData(EventObject event) {
        // Runs the salary-slip permission check on the view when binding finishes.
        super.afterBindData(event);
        // 是否有工资单权限
        PermissionHelper.salarySlipIsHavePermission(getView(),"47150e89000000ac");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        // 操作标识
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        switch (formOp) {
            // 返回登录
            case DONOTHING_LOGIN:
                this.validEmployee(args);
                break;
            default:
                break;
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // 操作标识
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        switch (formOp) {
            // 返回登录
            case DONOTHING_LOGIN:
                // 重定向到初始化页面
                SalaryPwdHelper.redirectPageByFormId(this, "hspp_mobpwdinit");
                break;
            default:
                break;
        }
    }

    /**
     * 校验工资条初始化账号
     *
     * @param args 前置操作参数
     */
    private void validEmployee(BeforeDoOperationEventArgs args) {
        Tuple<Boolean, Long> tuple = IEmployeeService.getInstance().getEmployeeInfo();
        // item2 is used directly, without checking item1.
        Long employeeId = tuple.item2;

        // Cancelling here means afterDoOperation never runs for this tap, so no redirect happens.
        if (!SalaryPwdHelper.isEmployeeIdExist(employeeId)) {
            args.setCancel(true);
        }
    }
}
