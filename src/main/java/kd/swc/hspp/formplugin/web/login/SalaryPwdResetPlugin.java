/*
 * Runs the mobile salary-slip password reset page, relying on the inherited saveOrUpdatePassWord
 * to validate and store the new password. When permission holds, beforeBindData writes the current
 * employee id as text into hidden_employeeid, and afterBindData enables the confirm flag. A
 * successful confirm disables the button and redirects to initialisation. It then clears the
 * fields and asks the hcdm business service to clear its adjustment-confirmation cache for that
 * employee.
 */
package kd.swc.hspp.formplugin.web.login;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.swc.hspp.business.login.SalaryPwdHelper;
import kd.swc.hspp.business.mservice.employee.IEmployeeService;
import kd.swc.hspp.business.permissions.PermissionHelper;

public final class SalaryPwdResetPlugin extends SalaryPwdVerifyPlugin {

    private static final String TEXTFIELD_NEWPWD = "textfield_newpwd";

    private static final String TEXTFIELD_VERIFYPWD = "textfield_verifypwd";

    private static final String DONOTHING_CONFIRM = "donothing_confirm";


    @Override
    public void beforeBindData(EventObject event) {

        super.beforeBindData(event);

        // 是否有工资单权限
        boolean isHavePermission = PermissionHelper.salarySlipIsHavePermission(getView(),"47150e89000000ac");
        if (!isHavePermission) {
            return;
        }

        Tuple<Boolean, Long> tuple = IEmployeeService.getInstance().getEmployeeInfo();

        // 人员ID
        Long employeeId = tuple.item2;

        // Stored as text; the same field value is later passed as hrPersonId to the hcdm service.
        this.getModel().setValue("hidden_employeeid",String.valueOf(employeeId));

    }

    @Override
    public void afterBindData(EventObject event) {

        // 设置确认按钮为可点击状态
        SalaryPwdHelper.setPageBtnEnableCache(this.getView().getPageId(), Boolean.TRUE);
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // 操作标识
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        switch (formOp) {
            // 确认重置
            case DONOTHING_CONFIRM:

                // 校验密码
                boolean isSuccess = this.saveOrUpdatePassWord();

                // A failed save leaves the flag, the button and the inputs unchanged so the user
                // can retry.
                if (!isSuccess) {
                    return;
                }

                // 设置确认按钮为不可用状态
                SalaryPwdHelper.setPageBtnEnableCache(this.getView().getPageId(), Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE, "btnconfirm");
                // 重定向到密码初始化页面
                SalaryPwdHelper.redirectPageByFormId(this, "hspp_mobpwdinit");
                //清除输入的内容
                this.clearInput();
                Map<String, Object> parameterMap = new HashMap<>(16);
                // hidden_employeeid is read after clearInput; clearInput empties only the two
                // password fields, so the id is still present.
                parameterMap.put("hrPersonId", getModel().getValue("hidden_employeeid"));
                // Calls salarySplitResetPWDClearAdjConfirmCache on IAdjConfirmBillService in the
                // swc/hcdm application, passing the map as its single argument.
                DispatchServiceHelper.invokeBizService("swc", "hcdm", "IAdjConfirmBillService",
                        "salarySplitResetPWDClearAdjConfirmCache", new Object[] { parameterMap });
                break;
            default:
                break;
        }

    }

    /**
     * 清除输入卡页面输入的内容
     */
    private void clearInput(){
        this.getModel().beginInit();

        // 清空新密码
        this.getModel().setValue(TEXTFIELD_NEWPWD, "");
        // 清空验证密码
        this.getModel().setValue(TEXTFIELD_VERIFYPWD, "");

        this.getModel().endInit();

        this.getView().updateView(TEXTFIELD_NEWPWD);
        this.getView().updateView(TEXTFIELD_VERIFYPWD);

        // 设置输入框 无错误状态
        SalaryPwdHelper.setControlField(this, TEXTFIELD_NEWPWD, Boolean.TRUE);
        SalaryPwdHelper.setControlField(this, TEXTFIELD_VERIFYPWD, Boolean.TRUE);
    }
}
