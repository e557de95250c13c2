/*
 * Handles the PC salary slip login page. It greets the current user by name, and on login it
 * checks permission and the entered password before telling the parent show page to open the
 * detail or summary state. Whether the summary applies is decided from the parent form id. The
 * forget operation moves the parent to the reset state without any check.
 */
package kd.swc.hspp.formplugin.web.login.pc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hspp.business.login.SalaryPwdHelper;
import kd.swc.hspp.common.constants.LoginStatusEnum;

/**
 * PC工资条登陆
 */
public final class SalarySlipLoginPlugin extends AbstractSalarySlipPlugin {

    /**
     * 登陆按钮
     */
    private static final String LOGIN = "login";
    /**
     * 忘记密码按钮
     */
    private static final String FORGET = "forget";

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // The greeting template is formatted with Locale.ROOT and this user name.
        String userName = RequestContext.get().getUserName();
        // “Hi，xxx，请输入工资条查询密码。”
        SalaryPwdHelper.setLabelValue(this, "labelap",
                String.format(Locale.ROOT,
                        ResManager.loadKDString("Hi，%s，请输入工资条查询密码。",
                        "SalarySlipLoginPlugin_0", "swc-hspp-formplugin", new Object[0]), userName));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String formOp = source.getOperateKey();

        // 是否为合计
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // For example, when opened under hspp_pcsalarytotalshow this gives "1" and a login goes to
        // LOGINED_TOTAL. Any other parent, including none, gives "0" and LOGINED_DETAIL.
        String isSum = SWCStringUtils.equals(parentFormId, "hspp_pcsalarytotalshow") ? "1" : "0";

        switch (formOp) {
            // Permission is checked before the password, so a user without permission gets the
            // no-permission notice and no password check is made.
            case LOGIN:
                // 登录跳转
                if (this.isPerm(isSum) && this.validEmployee()) {
                    if (SWCStringUtils.equals(isSum, "1")) {
                        this.jumpPage(LoginStatusEnum.LOGINED_TOTAL);
                    } else {
                        this.jumpPage(LoginStatusEnum.LOGINED_DETAIL);
                    }
                } else {
                    args.setCancel(true);
                }
                break;
            case FORGET:
                // 忘记密码跳转
                this.jumpPage(LoginStatusEnum.RESET);
                break;
            default:
                break;
        }
    }

    /**
     * 验证员工
     */
    private boolean validEmployee() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String loginCode = dataEntity.getString("newpwd");

        Map<String, Object> map = new HashMap<>(16);
        map.put("newPwd", loginCode);
        // The entered password goes under the newPwd key, together with the resolved employee id,
        // to SalaryPwdHelper.authenticatePassword.
        map.put("employeeId", this.getEmployeeId());
        ApiResult apiResult = SalaryPwdHelper.authenticatePassword(map);
        boolean success = apiResult.getSuccess();
        // The field tip is set to success whether or not authentication passes; a failure is
        // reported only through the error notification.
        this.getView().showFieldTip(showValidateTip(true, "newpwd"));
        if (!success) {
            this.getView().showErrorNotification(apiResult.getMessage());
        }
        return success;
    }

}
