/*
 * Shows the privacy statement text passed in by the opener in the page's htmlap control.
 */
package kd.swc.hspp.business.mservice.privary;

import kd.bos.form.IFormView;
import kd.bos.form.control.Html;

/**
 * 隐私声明页面帮助类
 */
public class PrivacyServiceHelper {

    /**
     * 将打开方传入的隐私声明内容（privacydetail）展示在页面上
     */
    public void setContent(IFormView view) {
        Object detail = view.getFormShowParameter().getCustomParam("privacydetail");
        Html html = view.getControl("htmlap");
        // A missing privacydetail parameter renders as empty content; any other value is shown
        // through toString.
        html.setConent(detail == null ? "" : detail.toString());
    }
}
