/*
 * Base class for the PC salary slip password pages. It refuses to open a page without salary slip
 * permission, resolves the employee id, and moves the hosting show page to another login state.
 * jumpPage does not switch pages itself: it packs the target state, a message and this page's
 * entity id into an operation option. It then invokes the parent's jumppage operation, which
 * SalarySlipShowPlugin reads back. Subclasses use showValidateTip to mark fields and isPerm to
 * guard their operations.
 */
package kd.swc.hspp.formplugin.web.login.pc;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.swc.hspp.business.mservice.employee.IEmployeeService;
import kd.swc.hspp.business.permissions.PermissionHelper;
import kd.swc.hspp.common.constants.LoginStatusEnum;

public class AbstractSalarySlipPlugin extends AbstractFormPlugin {

    /**
     * These keys are shared with the parent show page, which reads the same option variables back,
     * so both sides must use identical keys.
     */
    static final String JUMP_PAGE = "jumppage";
    static final String PAGE_ID = "pageId";
    static final String MSG = "msg";

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);

        FormShowParameter formShowParameter = args.getFormShowParameter();
        String isPerm = (String) formShowParameter.getCustomParam("isPerm");
        String isSum = (String) args.getFormShowParameter().getCustomParam("isSum");
        // Both flags are read from the show parameters of the form being opened and passed on with
        // the fixed permission code.
        boolean isHavePermission = PermissionHelper.isHavePcSalarySlipPermission(formShowParameter, isSum, isPerm,
                "47150e89000000ac");

        // 无权限时取消打开并提示
        if (!isHavePermission) {
            // Cancelling here stops the page from opening and shows the no-permission tip for the
            // given isSum instead.
            args.setCancel(true);
            args.setCancelMessage(PermissionHelper.getSalarySlipNoPermTips(isSum));
        }
    }

    /**
     * 获取参数中的员工id，没有则根据当前用户获取
     *
     * @return 员工id
     */
    protected Long getEmployeeId() {
        //优先从参数里面取员工id
        Long employeeId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("employeeid"));

        // An explicit employeeid parameter takes precedence over the lookup by current user.
        if (employeeId != null) {
            return employeeId;
        }

        //不存在则通过当前用户获取员工id
        Tuple<Boolean, Long> tuple = IEmployeeService.getInstance().getEmployeeInfo();
        // Only the id part of the tuple is returned; the Boolean item is not consulted here.
        return tuple.item2;
    }

    /**
     * 跳转页面
     *
     * @param statusEnum 需要跳转到的登录状态
     */
    void jumpPage(LoginStatusEnum statusEnum) {
        jumpPage(statusEnum, "");
    }

    /**
     * 跳转页面
     *
     * @param statusEnum 需要跳转到的登录状态
     * @param msg        页面提示消息
     */
    void jumpPage(LoginStatusEnum statusEnum, String msg) {
        IFormView parentView = this.getView().getParentView();
        // Without a parent view, or under any parent other than the detail or summary show page,
        // the call returns silently and no jump happens.
        if (parentView == null) {
            return;
        }
        // 只在工资条明细或汇总页面下才进行页面跳转
        if (!"hspp_pcsalaryslipshow".equals(parentView.getEntityId())
            && !"hspp_pcsalarytotalshow".equals(parentView.getEntityId())) {
            return;
        }
        OperateOption option = OperateOption.create();
        // 当前页面标识
        option.setVariableValue(PAGE_ID, this.getView().getEntityId());
        // 页面提示消息
        option.setVariableValue(MSG, msg);
        // 需要跳转到的登录状态
        option.setVariableValue("loginStatus", String.valueOf(statusEnum.getCode()));
        parentView.invokeOperation(JUMP_PAGE, option);
        // sendFormAction pushes the changes that the invoked operation made on the parent view, so
        // they reach the client.
        this.getView().sendFormAction(parentView);
    }

    /**
     * 控件校验提示
     *
     * @param isSuccess 提示成功与否
     * @param field     校验的字段
     * @return 提示字段
     */
    FieldTip showValidateTip(boolean isSuccess, final String field) {
        // Only the success flag and field key are set, with no text, so callers show any error
        // text through a separate notification.
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isSuccess);
        fieldTip.setFieldKey(field);
        return fieldTip;
    }

    /**
     * 工资条权限校验
     */
    boolean isPerm(String isSum) {
        if (PermissionHelper.isHavePcSalarySlipPermission(this.getView(), isSum, null, "47150e89000000ac")) {
            return true;
        }
        this.getView().showErrorNotification(PermissionHelper.getSalarySlipNoPermTips(isSum));
        return false;
    }
}
