/*
 * Hosts the salary slip display and acts as the parent that switches between login states. On bind
 * it caches the employee id and asks LoginStateService to show the password-setting form in the
 * NEW state. Child pages later invoke its jumppage operation with an option carrying the target
 * state, a message and the calling page's entity id.
 */
package kd.swc.hspp.formplugin.web.login.pc;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hspp.business.login.LoginStateService;
import kd.swc.hspp.common.constants.LoginStatusEnum;

/**
 * 工资条展示页面
 */
public final class SalarySlipShowPlugin extends AbstractSalarySlipPlugin {

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        Long employeeId = this.getEmployeeId();
        // The id is stored as a string under employeeid in the page cache, or as null when none
        // was found.
        this.getView().getPageCache().put("employeeid", employeeId == null ? null : String.valueOf(employeeId));
        LoginStateService.loginPageJump(this.getView(), "hspp_pcpwdset", LoginStatusEnum.NEW);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String formOp = source.getOperateKey();
        switch (formOp) {
            // 跳转页面
            case JUMP_PAGE:
                OperateOption option = source.getOption();
                // The message is optional, and an empty one shows no notification.
                String msg = option.getVariableValue(MSG, "");
                if (SWCStringUtils.isNotEmpty(msg)) {
                    this.getView().showSuccessNotification(msg);
                }
                // A missing loginStatus falls back to "0" and a missing page id to an empty
                // string. A non-numeric status would make Integer.parseInt throw.
                String loginStatus = option.getVariableValue("loginStatus", "0");
                LoginStatusEnum statusEnum = LoginStatusEnum.getLoginStatusByCode(Integer.parseInt(loginStatus));
                LoginStateService.loginPageJump(this.getView(), option.getVariableValue(PAGE_ID, ""), statusEnum);
                break;
            default:
                break;
        }
    }

}
