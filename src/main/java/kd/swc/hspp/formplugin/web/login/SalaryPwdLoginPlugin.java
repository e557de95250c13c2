/*
 * Backs the salary-slip password login page. It shows the current user's name, and its operations
 * verify the entered password, open the forgot-password page, or delete the stored password and go
 * to initialisation. Relogin is gated in beforeDoOperation by the page button flag, the
 * salary-slip permission for the isSum parameter, and a password check. afterDoOperation redirects
 * only when none of these cancelled the operation.
 */
package kd.swc.hspp.formplugin.web.login;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hspp.business.login.SalaryPwdHelper;
import kd.swc.hspp.business.mservice.employee.IEmployeeService;
import kd.swc.hspp.business.permissions.PermissionHelper;

public final class SalaryPwdLoginPlugin extends AbstractMobFormPlugin {

    /**
     * 重新登录
     **/
    private static final String DONOTHING_RELOGIN = "donothing_relogin";

    /**
     * 忘记密码
     **/
    private static final String DONOTHING_FORGETPWD = "donothing_forgetpwd";

    /**
     * 登录人员姓名labelap控件
     **/
    private static final String LABELAP_NAME = "labelap_namelogin";

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        SWCDataServiceHelper nameHelper = new SWCDataServiceHelper("bos_user");
        // Looks up the name of the logged-in bos_user row and shows it in the name label.
        DynamicObject nameObject = nameHelper.queryOne("name", new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())});
        //获取当前登陆用户的姓名
        String name = nameObject.getString("name");
        //给labelAp表标签姓名赋值
        SalaryPwdHelper.setLabelValue(this, LABELAP_NAME, name);

    }

    @Override
    public void afterBindData(EventObject event) {
        // 设置确认按钮为可点击状态
        SalaryPwdHelper.setPageBtnEnableCache(this.getView().getPageId(), Boolean.TRUE);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        // 操作标识
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        switch (formOp) {
            // 重新登录
            case DONOTHING_RELOGIN:

                // 按钮是否可用标识
                boolean flag = SalaryPwdHelper.isBtnEnable(this.getView().getPageId());
                if (!flag) {
                    args.setCancel(true);
                    return;
                }
                String isSum = (String) getView().getFormShowParameter().getCustomParam("isSum");
                // The permission check runs first and short-circuits, so the password is sent for
                // authentication only when permission holds.
                if (!this.isPerm(isSum) || !this.validEmployee()) {
                    // 取消
                    args.setCancel(true);
                }
                break;

            default:
                break;
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // 操作标识
        String formOp = ((FormOperate) args.getSource()).getOperateKey();

        switch (formOp) {
            //重新登录
            case DONOTHING_RELOGIN:
                // Redirects according to isSum first, then empties the password field and resets
                // its error state.
                SalaryPwdHelper.redirectPageByIsSum(this);
                //清除输入的内容
                clearInput();
                break;
            // 忘记密码
            case DONOTHING_FORGETPWD:
                //清除输入的内容
                this.clearInput();
                // 重定向到忘记密码页面
                SalaryPwdHelper.redirectPageByFormId(this, "hspp_pwdforget");
                break;
            // 清除工资条密码
            case "donothing_clean":
                // Deletes the stored salary-slip password before redirecting, so the
                // initialisation page then finds no record and shows its set-password panel.
                SalaryPwdHelper.deleteSalaryPwd(this);
                // 重定向到密码初始化页面
                SalaryPwdHelper.redirectPageByFormId(this,"hspp_mobpwdinit");
                break;
            default:
                break;
        }
    }
    /**
     * 清除输入卡页面输入的内容
     */
    private void clearInput(){

        //清空密码输入框的内容
        this.getModel().setValue("textfield_pwd","");
        // 设置输入框 无错误状态
        SalaryPwdHelper.setControlField(this, "textfield_pwd", Boolean.TRUE);
    }


    /**
     * 校验工资条密码
     *
     * @return 工资条密码是否有效
     */
    private boolean validEmployee() {

        DynamicObject dataEntity = this.getModel().getDataEntity();

        // 获取当前输入的密码
        String loginCode = dataEntity.getString("textfield_pwd");

        Map<String, Object> map = new HashMap<>(16);

        // The entered password goes under the key newPwd, together with the employee id resolved
        // by getEmployeeId.
        map.put("newPwd", loginCode);
        map.put("employeeId",this.getEmployeeId());


        ApiResult apiResult = SalaryPwdHelper.authenticatePassword(map);
        boolean success = apiResult.getSuccess();

        // 置为错误状态
        SalaryPwdHelper.setControlField(this, "textfield_pwd", Boolean.FALSE);

        if (!success) {
            SalaryPwdHelper.setMessageValue(this, apiResult.getMessage());
        }

        return success;
    }

    /**
     * Prefers an "employeeid" custom parameter on the show parameter and falls back to the
     * employee service's item2 when that parameter is absent.
     */
    private Long getEmployeeId() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Long employeeId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("employeeid"));

        if (employeeId != null) {
            return employeeId;
        }

        Tuple<Boolean, Long> tuple = IEmployeeService.getInstance().getEmployeeInfo();
        return tuple.item2;
    }

    private boolean isPerm(String isSum) {
        boolean isHavePermission = PermissionHelper.isHaveSalarySlipPermission(this.getView(),
            isSum, null, "47150e89000000ac");
        if (isHavePermission) {
            return true;
        } else {
            // On refusal an error notification with isSum-dependent text is shown and false is
            // returned, which cancels relogin.
            this.getView().showErrorNotification(PermissionHelper.getSalarySlipNoPermTips(isSum));
            return false;
        }
    }

}
