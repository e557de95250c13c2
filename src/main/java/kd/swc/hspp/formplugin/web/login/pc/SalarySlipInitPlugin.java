/*
 * Handles the PC page where the salary slip password is first set or reset. On bind, a reset
 * clears the hint label, while in other states an employee who already has a password is sent to
 * the login state. Each field change runs a single-field check through SalaryPwdHelper.verify. The
 * login operation runs the permission check, a full check of both fields and the save, in that
 * order, then jumps the parent show page to the login state with a success message. A successful
 * save also calls a remote service to clear the employee's cached adjustment-confirmation state.
 */
package kd.swc.hspp.formplugin.web.login.pc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hspp.business.login.SalaryPwdHelper;
import kd.swc.hspp.common.constants.LoginStatusEnum;

/**
 * PC端修改密码
 */
public final class SalarySlipInitPlugin extends AbstractSalarySlipPlugin {

    /**
     * 新密码（密码控件）
     */
    private static final String TEXTFIELD_NEWPWD = "newpwd";
    /**
     * 确认密码（密码控件）
     */
    private static final String TEXTFIELD_VERIFYPWD = "verifypwd";
    /**
     * 确认按钮
     */
    private static final String LOGIN = "login";

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        Long employeeId = this.getEmployeeId();
        // The loginStatus parameter is cast to Integer and mapped back to the enum to tell a reset
        // apart from a first setting.
        Integer statusCode = (Integer) this.getView().getFormShowParameter().getCustomParam("loginStatus");
        LoginStatusEnum statusEnum = LoginStatusEnum.getLoginStatusByCode(statusCode);
        // A reset always shows the form and only replaces the hint label with a single space. Only
        // in other states does an existing password skip straight to login.
        if (LoginStatusEnum.RESET == statusEnum) {
            // 重置密码时，清空提示语
            SalaryPwdHelper.setLabelValue(this, "labelap", " ");
        } else if (SalaryPwdHelper.isEmployeeIdExist(employeeId)) {
            // 设置过密码时，不需要设置密码页面，直接跳转登录页面
            this.jumpPage(LoginStatusEnum.LOGINING);
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case TEXTFIELD_NEWPWD:
                verifyPassword("1");
                break;
            case TEXTFIELD_VERIFYPWD:
                verifyPassword("2");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String formOp = ((FormOperate) args.getSource()).getOperateKey();

        switch (formOp) {
            // Short-circuit order matters: the password is saved only after permission passes with
            // isSum "0" and both fields pass the full check. Any failure cancels the operation and
            // leaves this page open.
            case LOGIN:
                // 设置密码成功后跳转到登录状态
                if (this.isPerm("0") && verifyPassword("3") && saveOrUpdatePassWord()) {
                    this.jumpPage(LoginStatusEnum.LOGINING, ResManager.loadKDString("设置密码成功", "SalarySlipInitPlugin_0",
                            "swc-hspp-formplugin", new Object[0]));
                } else {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 验证密码
     * @param verifyType 验证类型，1表示验证输入的新密码，2表示验证输入的确认密码，3表示验证所有密码
     */
    private boolean verifyPassword(String verifyType) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String newLoginCode = dataEntity.getString(TEXTFIELD_NEWPWD);
        String verifyLoginCode = dataEntity.getString(TEXTFIELD_VERIFYPWD);
        Map<String, String> map = new HashMap<>(16);
        map.put("newPwd", newLoginCode);
        map.put("verifyPwd", verifyLoginCode);
        map.put("verifyType", verifyType);
        ApiResult verify = SalaryPwdHelper.verify(map);
        boolean success = verify.getSuccess();
        // Types "1" and "2" always mark their own field. Other types mark only the fields that are
        // empty: both empty marks both, and none empty marks none.
        if ("1".equals(verifyType)) {
            this.getView().showFieldTip(this.showValidateTip(success, TEXTFIELD_NEWPWD));
        } else if ("2".equals(verifyType)) {
            this.getView().showFieldTip(this.showValidateTip(success, TEXTFIELD_VERIFYPWD));
        } else {
            if (SWCStringUtils.isEmpty(newLoginCode)) {
                this.getView().showFieldTip(this.showValidateTip(success, TEXTFIELD_NEWPWD));
            }
            if (SWCStringUtils.isEmpty(verifyLoginCode)) {
                this.getView().showFieldTip(this.showValidateTip(success, TEXTFIELD_VERIFYPWD));
            }
        }
        if (!success) {
            // Every failing type shows the helper's message as an error notification.
            this.getView().showErrorNotification(verify.getMessage());
        }
        return success;
    }

    /**
     * 设置/修改密码
     */
    private boolean saveOrUpdatePassWord() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String newLoginCode = dataEntity.getString(TEXTFIELD_NEWPWD);
        String verifyLoginCode = dataEntity.getString(TEXTFIELD_VERIFYPWD);
        Map<String, Object> map = new HashMap<>(16);
        map.put("newPwd", newLoginCode);
        map.put("verifyPwd", verifyLoginCode);
        // The employee id comes from getEmployeeId: the employeeid parameter if present, otherwise
        // the current user's lookup.
        map.put("employeeId", this.getEmployeeId());
        ApiResult apiResult = SalaryPwdHelper.saveOrUpdateEmployeeIdPwd(map);
        boolean success = apiResult.getSuccess();
        if (!success) {
            this.getView().showErrorNotification(apiResult.getMessage());
        } else {
            // Reached only after a successful save. String.valueOf turns a null id into the text
            // "null" before the remote cache-clearing call.
            Map<String, Object> parameterMap = new HashMap<>(16);
            parameterMap.put("hrPersonId", String.valueOf(getEmployeeId()));

            // 重置密码后清除调薪确认缓存
            DispatchServiceHelper.invokeBizService("swc", "hcdm",
                    "IAdjConfirmBillService", "salarySplitResetPWDClearAdjConfirmCache", new Object[]{parameterMap});
        }
        return success;
    }


}
