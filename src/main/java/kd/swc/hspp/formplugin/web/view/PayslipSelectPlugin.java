/*
 * Card plugin for a payslip grid that listens for clicks on three controls, shows a different
 * image to users whose language is not Chinese, and can open a bill form in a new main tab.
 */
package kd.swc.hspp.formplugin.web.view;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.portal.pluginnew.GridCardPlugin;

public final class PayslipSelectPlugin extends GridCardPlugin {
    private static final String RECOVERY = "recovery";
    private static final String EMAIL_RECORD = "emailrecord";
    private static final String HIS_DATA_CLEAN = "hisdataclean";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click override only forwards events to the parent class, so these three keys get no
        // extra handling here.
        addClickListeners(RECOVERY, EMAIL_RECORD, HIS_DATA_CLEAN);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 图片国际化
        String sLang = RequestContext.get().getLang().name();
        // A language name such as "en_US" does not start with "zh_", so the image is swapped,
        // while "zh_CN" keeps the design-time image.
        if (!sLang.startsWith("zh_")) {
            Image image = this.getControl("imageap");
            if (image != null) {
                image.setUrl("/images/pc/other/biaoqian_sample.png");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    private void openBill(String openPage, String caption) {
        final BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(openPage);
        // The form opens as a new tab of the main page, titled by the caption argument.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(caption);
        getView().showForm(showParameter);
    }

}
