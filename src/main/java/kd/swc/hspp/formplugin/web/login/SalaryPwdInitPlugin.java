/*
 * Handles the mobile salary-slip password initialisation page, with the password itself saved by
 * the inherited saveOrUpdatePassWord. preOpenForm refuses to open the page when the isPerm and
 * isSum custom parameters fail the salary-slip permission check. beforeBindData resolves the
 * current employee and shows an error page when no hsbs_employee row matches. Otherwise it stores
 * the id on the show parameter and in hidden_employeeid, then shows either the set-password panel
 * or the login panel depending on whether a password record exists. After a successful confirm the
 * inputs are cleared and the login panel replaces the set panel.
 */
package kd.swc.hspp.formplugin.web.login;

import java.util.EventObject;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hspp.business.login.SalaryPwdHelper;
import kd.swc.hspp.business.mservice.employee.IEmployeeService;
import kd.swc.hspp.business.permissions.PermissionHelper;

public final class SalaryPwdInitPlugin extends SalaryPwdVerifyPlugin {

    private static final String TEXTFIELD_NEWPWD = "textfield_newpwd";

    private static final String TEXTFIELD_VERIFYPWD = "textfield_verifypwd";

    private static final String DONOTHING_CONFIRM = "donothing_confirm";

    private static final String IMAGE_NOT_CERT = "/images/mobile/emotion/zwkf_280_160.png";


    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        String isPerm = (String) args.getFormShowParameter().getCustomParam("isPerm");
        String isSum = (String) args.getFormShowParameter().getCustomParam("isSum");
        // The check combines the show parameter with both custom params; when it fails, opening is
        // cancelled and the message text depends on isSum.
        boolean isHavePermission = PermissionHelper.isHaveSalarySlipPermission(args.getFormShowParameter(),
                isSum, isPerm ,"47150e89000000ac");

        if (!isHavePermission) {
            args.setCancel(true);
            args.setCancelMessage(PermissionHelper.getSalarySlipNoPermTips(isSum));
        }
    }
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);

        // 是否有工资单权限
        boolean isHavePermission = PermissionHelper.salarySlipIsHavePermission(getView(),"47150e89000000ac");
        if (!isHavePermission) {
            return;
        }

        Tuple<Boolean, Long> tuple = IEmployeeService.getInstance().getEmployeeInfo();
        // Uses item2 without looking at item1; the hsbs_employee lookup below is what decides
        // whether the page proceeds.
        Long employeeId = tuple.item2;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_employee");
        DynamicObject employeeHr = helper.queryOne("id,globalperson.id",
                new QFilter[] {new QFilter("id", "=", employeeId)});
        // When no employee row matches, an error page with the fixed image is shown and the rest
        // of the setup, including the button flag, is skipped.
        if (employeeHr == null) {
            String msg = ResManager.loadKDString("您没有使用许可，无法访问，请联系管理员。",
                    "SalaryPwdInitPlugin_0", "swc-hspp-formplugin");
            PermissionHelper.setErrorPageInfo(getView(), msg, IMAGE_NOT_CERT, Boolean.TRUE);
            return;
        }


        // 设置确认按钮为可点击状态
        SalaryPwdHelper.setPageBtnEnableCache(this.getView().getPageId(), Boolean.TRUE);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The id is put on the show parameter in its String form, and into hidden_employeeid as a
        // Long.
        formShowParameter.setCustomParam("employeeid", String.valueOf(employeeId));

        getModel().setValue("hidden_employeeid", employeeId);

        // 是否初始化和状态控制
        Boolean isExist = SalaryPwdHelper.isEmployeeIdExist(employeeId);

        // 设置初始化控件可见性
        this.getView().setVisible(!isExist, "flexset");

        this.getView().setVisible(isExist, "flexlogin");

        this.getView().setVisible(Boolean.TRUE, "flexpanelap_init",  "flexpanelap_tip",
                "flexpanelap_inpwd", "flexpanelap_newpwd" , "flexpanelap_but");


    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // 操作标识
        String formOp = ((FormOperate) args.getSource()).getOperateKey();
        switch (formOp) {
            // 确认初始化
            case DONOTHING_CONFIRM:

                // 校验密码
                boolean isSuccess = this.saveOrUpdatePassWord();

                if (!isSuccess) {
                    return;
                }

                //清除输入的内容
                clearInput();
                this.getView().setVisible(Boolean.FALSE, "flexset");
                this.getView().setVisible(Boolean.TRUE, "flexlogin");

                break;
            default:
                break;
        }

    }

    /**
     * 清除输入卡页面输入的内容
     */
    private void clearInput(){
        // beginInit and endInit keep the clears from raising change events; updateView then pushes
        // the empty values to the client.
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
