/*
 * Validates a new salary slip password and its confirmation on a mobile form, and gates the
 * confirm operation. Each field change sends both values and a verify type to
 * SalaryPwdHelper.verify. That call marks the changed control and posts the helper's message when
 * the check fails. The confirm operation goes ahead only when three checks pass in turn:
 * SalaryPwdHelper reports the button enabled for this page id, the salary slip permission check
 * passes, and a full check of both fields succeeds. saveOrUpdatePassWord reads the same two fields
 * plus the hidden employee id and stores the password through SalaryPwdHelper.
 */
package kd.swc.hspp.formplugin.web.login;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hspp.business.login.SalaryPwdHelper;
import kd.swc.hspp.business.permissions.PermissionHelper;

/**
 * “设置密码”控件面板
 *
 */
public class SalaryPwdVerifyPlugin extends AbstractMobFormPlugin {

    /**
     * 新密码（密码控件）
     */
    private static final String TEXTFIELD_NEWPWD = "textfield_newpwd";
    /**
     * 确认密码（密码控件）
     */
    private static final String TEXTFIELD_VERIFYPWD = "textfield_verifypwd";
    /**
     * 确认按钮（按钮）
     */
    private static final String DONOTHING_CONFIRM = "donothing_confirm";

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        super.propertyChanged(args);
        // The key is the changed property's name, matched against the two password field keys;
        // changes to any other field do nothing here.
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case TEXTFIELD_NEWPWD:
                // verifyPassword has already marked the control with its result. On success the
                // field is marked valid once more; on failure the failure mark and message it set
                // stay in place.
                if (verifyPassword("1")) {
                    SalaryPwdHelper.setControlField(this, TEXTFIELD_NEWPWD, true);
                }
                break;
            case TEXTFIELD_VERIFYPWD:
                if (verifyPassword("2")) {
                    SalaryPwdHelper.setControlField(this, TEXTFIELD_VERIFYPWD, true);
                }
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
            case DONOTHING_CONFIRM:
                // The enable state is looked up by this view's page id. When it is off, confirm is
                // cancelled before any permission or password check runs.
                boolean flag = SalaryPwdHelper.isBtnEnable(this.getView().getPageId());
                if (!flag) {
                    args.setCancel(true);
                    return;
                } else {
                    String isSum = (String) this.getView().getFormShowParameter().getCustomParam("isSum");
                    // Short-circuit order: the full password check and its messages run only after
                    // permission passes, and either one failing falls through to the cancel below.
                    if (isPerm(isSum) && verifyPassword("3")) {
                        break;
                    }
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验密码，1校验新密码，2校验确认密码，其他校验全部
     */
    private Boolean verifyPassword(String type) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String newPassword = dataEntity.getString(TEXTFIELD_NEWPWD);
        String verifyPassword = dataEntity.getString(TEXTFIELD_VERIFYPWD);
        // Both values are sent with every verify type, so the helper always receives the full pair
        // whichever field is being checked.
        Map<String, String> map = new HashMap<>(16);
        map.put("newPwd", newPassword);
        map.put("verifyPwd", verifyPassword);
        map.put("verifyType", type);
        ApiResult verify = SalaryPwdHelper.verify(map);
        Boolean success = verify.getSuccess();
        if ("1".equals(type)) {
            SalaryPwdHelper.setControlField(this, TEXTFIELD_NEWPWD, success);
        } else if ("2".equals(type)) {
            SalaryPwdHelper.setControlField(this, TEXTFIELD_VERIFYPWD, success);
        } else {
            // Any type other than "1" or "2" marks a control only when its value is empty. For
            // example, a filled new password with an empty confirmation marks only the
            // confirmation control.
            if (SWCStringUtils.isEmpty(newPassword)) {
                SalaryPwdHelper.setControlField(this, TEXTFIELD_NEWPWD, success);
            }
            if (SWCStringUtils.isEmpty(verifyPassword)) {
                SalaryPwdHelper.setControlField(this, TEXTFIELD_VERIFYPWD, success);
            }
        }
        // The helper's message is written only on failure; a success leaves the message area as it
        // was.
        if (!success) {
            SalaryPwdHelper.setMessageValue(this, verify.getMessage());
        }
        return success;
    }

    /**
     * 保存或更新密码
     */
    boolean saveOrUpdatePassWord() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String newLoginCode = dataEntity.getString(TEXTFIELD_NEWPWD);
        String verifyLoginCode = dataEntity.getString(TEXTFIELD_VERIFYPWD);
        Map<String, Object> map = new HashMap<>(16);
        map.put("newPwd", newLoginCode);
        map.put("verifyPwd", verifyLoginCode);
        // Long.parseLong throws NumberFormatException when the hidden employee id field is empty
        // or not numeric, so that field must hold a numeric id before saving.
        String employeeId = dataEntity.getString("hidden_employeeid");
        map.put("employeeId", Long.parseLong(employeeId));
        ApiResult apiResult = SalaryPwdHelper.saveOrUpdateEmployeeIdPwd(map);
        boolean success = apiResult.getSuccess();
        if (!success) {
            SalaryPwdHelper.setMessageValue(this, apiResult.getMessage());
        } else {
            // 密码设置成功
            this.getView().showMessage(
                ResManager.loadKDString("设置密码成功", "SalaryPwdVerifyPlugin_5", "swc-hspp-formplugin", new Object[0]));
        }
        return success;
    }

    /**
     * 工资条权限校验
     */
    boolean isPerm(String isSum) {
        // Permission is checked with isSum from the form parameters and a fixed permission code.
        // On failure, the no-permission tip for that isSum is shown as an error notification, and
        // false is returned so the caller cancels.
        if (PermissionHelper.isHaveSalarySlipPermission(this.getView(), isSum, null, "47150e89000000ac")) {
            return true;
        }
        this.getView().showErrorNotification(PermissionHelper.getSalarySlipNoPermTips(isSum));
        return false;
    }
}
