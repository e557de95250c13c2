/*
 * Maps a payslip login status to the PC page that handles it and opens that page inside the
 * container of the current payslip display view. The opened page receives the employee id from the
 * view's page cache, whether the view is the summary display, the caller's isPerm value and the
 * status code, so it can continue the same flow.
 */
package kd.swc.hspp.business.login;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hspp.common.constants.LoginStatusEnum;

/**
 * PC端工资条登录状态跳转
 */
public final class LoginStateService {

    /** 工资条展示页面中放子页面的容器 */
    private static final String TARGET_KEY = "flexpanelap";

    private static final String PAGE_SET = "hspp_pcpwdset";

    private static final String PAGE_LOGIN = "hspp_pcpwdlogin";

    private static final String PAGE_FORGET = "hspp_pcpwdforget";

    private LoginStateService() {
    }

    /**
     * 在展示页面中打开登录状态对应的页面
     *
     * @param view       工资条明细或汇总展示页面
     * @param fromPageId 发起跳转的页面标识
     * @param statusEnum 需要跳转到的登录状态
     */
    public static void loginPageJump(IFormView view, String fromPageId, LoginStatusEnum statusEnum) {
        String formId;
        // NEW opens password setup, LOGINING the login page and LOGINED_TOTAL the summary detail
        // page. Any other status opens the payslip detail page.
        switch (statusEnum) {
            case NEW:
                formId = PAGE_SET;
                break;
            case LOGINING:
                formId = PAGE_LOGIN;
                break;
            case RESET:
                // 忘记密码页面校验通过后重置密码，否则进入忘记密码页面
                formId = PAGE_FORGET.equals(fromPageId) ? PAGE_SET : PAGE_FORGET;
                break;
            case LOGINED_TOTAL:
                formId = "hspp_pcsalarytotaldetail";
                break;
            default:
                formId = "hspp_pcsalaryslipdetail";
                break;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("employeeid", view.getPageCache().get("employeeid"));
        // isSum is 1 only when the hosting view is the summary display page; otherwise it is 0.
        showParameter.setCustomParam("isSum", "hspp_pcsalarytotalshow".equals(view.getEntityId()) ? "1" : "0");
        showParameter.setCustomParam("isPerm", view.getFormShowParameter().getCustomParam("isPerm"));
        showParameter.setCustomParam("loginStatus", statusEnum.getCode());
        // Opened inside the container keyed flexpanelap of the current view, not as a separate
        // window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(TARGET_KEY);
        view.showForm(showParameter);
    }
}
