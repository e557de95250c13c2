/*
 * Decides whether the current user may view salary slips on mobile or PC pages, and shows the
 * no-permission panel when the user may not. The public checks pick a form entity from isSum and
 * pass it to checkPermission. That method reuses a yes/no answer given by the opener (isPerm) and
 * asks the platform only when there is none. The error helpers write into the controls labelerror,
 * imageerror and flexerror, and setPagePermStatus also toggles contentflex, so any form that uses
 * them needs those keys.
 */
package kd.swc.hspp.business.permissions;

import java.text.MessageFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 工资条相关权限校验
 */
public final class PermissionHelper {

    /**
     * Picture shown on the no-permission panel by salarySlipIsHavePermission and
     * setPagePermStatus.
     */
    private static final String IMAGE_NO_PERM = "/images/mobile/emotion/zwkf_280_160.png";

    private PermissionHelper() {
    }

    /**
     * 移动端工资条（isSum为1时薪资汇总）权限；isPerm为"1"/"0"时为打开方给出的结果，为空时询问平台。
     * 页面自身的isPerm只回答页面打开时的isSum（无则为"0"）
     */
    public static boolean isHaveSalarySlipPermission(FormShowParameter showParameter, String isSum, String isPerm,
            String permItemId) {
        // Only the text "1" selects the summary entity; null, "0" or any other text selects the
        // slip entity.
        String entity = "1".equals(isSum) ? "hspp_salaryslipdetailsum" : "hspp_mobsalaryslip";
        return checkPermission(showParameter, isSum, isPerm, entity, permItemId);
    }

    /**
     * Reads the show parameter from the view, so the page's own isSum and isPerm custom params
     * take part in the check.
     */
    public static boolean isHaveSalarySlipPermission(IFormView view, String isSum, String isPerm, String permItemId) {
        return isHaveSalarySlipPermission(view.getFormShowParameter(), isSum, isPerm, permItemId);
    }

    /**
     * PC端工资条（isSum为1时薪资汇总）权限
     */
    public static boolean isHavePcSalarySlipPermission(FormShowParameter showParameter, String isSum, String isPerm,
            String permItemId) {
        String entity = "1".equals(isSum) ? "hspp_pcsalarytotalshow" : "hspp_pcsalaryslipshow";
        return checkPermission(showParameter, isSum, isPerm, entity, permItemId);
    }

    public static boolean isHavePcSalarySlipPermission(IFormView view, String isSum, String isPerm, String permItemId) {
        return isHavePcSalarySlipPermission(view.getFormShowParameter(), isSum, isPerm, permItemId);
    }

    /**
     * 无工资条权限提示
     */
    public static String getSalarySlipNoPermTips(String isSum) {
        if ("1".equals(isSum)) {
            return ResManager.loadKDString("您没有“我的薪资汇总”的“查询”权限，请联系管理员。", "PermissionHelper_1",
                    "swc-hspp-business", new Object[0]);
        }
        return ResManager.loadKDString("您没有“我的工资条”的“查询”权限，请联系管理员。", "PermissionHelper_0",
                "swc-hspp-business", new Object[0]);
    }

    /**
     * 页面的工资条权限，无权限时显示错误页面
     */
    public static boolean salarySlipIsHavePermission(IFormView view, String permItemId) {
        // The page's own isSum decides both the entity checked and the tip shown, so the two
        // always match.
        String isSum = (String) view.getFormShowParameter().getCustomParam("isSum");
        // Passing null for isPerm lets checkPermission take the page's isPerm custom param,
        // because the isSum used here is the page's own.
        boolean isHavePermission = isHaveSalarySlipPermission(view, isSum, null, permItemId);
        if (!isHavePermission) {
            setErrorPageInfo(view, getSalarySlipNoPermTips(isSum), IMAGE_NO_PERM, Boolean.TRUE);
        }
        return isHavePermission;
    }

    /**
     * 显示错误页面：提示语、图片，isShow控制错误面板是否显示
     */
    public static void setErrorPageInfo(IFormView view, String message, String image, Boolean isShow) {
        Label label = view.getControl("labelerror");
        label.setText(message);
        Image imageAp = view.getControl("imageerror");
        imageAp.setUrl(image);
        // isShow is unboxed here, and TRUE shows the error panel.
        view.setVisible(isShow, "flexerror");
    }

    /**
     * 当前用户是否有实体的某权限项
     */
    public static boolean isHavePermission(IFormView view, String entity, String permItemId) {
        // Only the current user's id, the entity and the permission item reach the platform; the
        // view is not consulted.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), entity, permItemId);
    }

    /**
     * 按权限显示页面：有权限显示内容（contentflex），无权限显示错误面板及无权限提示
     */
    public static void setPagePermStatus(IFormView view, boolean havePermission, String entityName,
            String permItemName) {
        // Content is hidden whenever permission is missing, and only then is the error panel
        // filled. With permission the error panel is left as it was.
        view.setVisible(havePermission, "contentflex");
        if (!havePermission) {
            setErrorPageInfo(view, getNoPermTips(entityName, permItemName), IMAGE_NO_PERM, Boolean.TRUE);
        }
    }

    /**
     * 提示无某权限
     */
    public static void showNoPermTips(IFormView view, String entityName, String permItemName) {
        view.showErrorNotification(getNoPermTips(entityName, permItemName));
    }

    private static String getNoPermTips(String entityName, String permItemName) {
        // The pattern is first loaded as a localized resource; then {0} takes the entity name and
        // {1} the permission item name.
        return MessageFormat.format(ResManager.loadKDString("您没有“{0}”的“{1}”权限，请联系管理员。", "PermissionHelper_2",
                "swc-hspp-business", new Object[0]), entityName, permItemName);
    }

    private static boolean checkPermission(FormShowParameter showParameter, String isSum, String isPerm,
            String entity, String permItemId) {
        // True when both sides agree on being "1". For example, argument "0" with the page param
        // missing counts as non-summary on both sides and gives true, while argument "1" with the
        // page param missing gives false.
        boolean pageSum = "1".equals(isSum) == "1".equals(showParameter.getCustomParam("isSum"));
        // The page's isPerm is borrowed only when the caller gave none and the page was opened in
        // the same summary mode. A page opened with isPerm "1" and no isSum, checked with isSum
        // "1", gets null here and falls through to the platform.
        String answer = isPerm == null && pageSum ? (String) showParameter.getCustomParam("isPerm") : isPerm;
        // Any other answer, including null or empty text, is ignored, and the platform check below
        // decides.
        if ("1".equals(answer) || "0".equals(answer)) {
            return "1".equals(answer);
        }
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), entity, permItemId);
    }
}
