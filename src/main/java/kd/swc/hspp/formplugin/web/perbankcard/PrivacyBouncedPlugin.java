/*
 * Shows a privacy confirmation dialog before bank card maintenance. On bind it writes an HTML
 * message built from the "privacyname" custom parameter into the "htmlap" control. The operations
 * open the privacy statement form with the same privacy detail and id, sign the privacy through
 * IPrivacyService and then ask the parent to refresh, or pass a disagree operation to the parent.
 * What happens after the user's choice is decided by the parent view, reached through
 * invokeOperation followed by sendFormAction.
 */
package kd.swc.hspp.formplugin.web.perbankcard;

import java.text.MessageFormat;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.swc.hspp.business.bankcard.PerBankCardConstants;
import kd.swc.hspp.business.mservice.privary.IPrivacyService;

/**
 * 银行卡维护隐私确认表单
 */
@Deprecated
public final class PrivacyBouncedPlugin extends AbstractMobFormPlugin implements PerBankCardConstants {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setPrivacyConfirm();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case "openprivacydetail":
                privacyViewDetailPage();
                break;
            case "donothing_agree":
                agreePrivacy();
                break;
            case "donothing_disagree":
                this.getView().getParentView().invokeOperation("donothing_disagree");
                // Without sendFormAction the operation queued on the parent would not reach the
                // client.
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            default:
                break;
        }
    }

    private void agreePrivacy() {
        Object privacyId = this.getView().getFormShowParameter().getCustomParam("privacyid");
        // Signing happens only when "privacyid" is a Long; any other value, including a missing
        // one, does nothing, not even a parent refresh.
        if (privacyId instanceof Long) {
            Tuple<Boolean, Object> result = IPrivacyService.getInstance().signPrivacy((Long) privacyId);
            if (!result.item1) {
                // The service's own message is shown when it returns one; otherwise a generic
                // "signing failed, try again later" text is used.
                String errMsg = result.item2 == null ? ResManager.loadKDString("签署失败，请稍后再试。", "PrivacyBouncedPlugin_0", "swc-hspp-formplugin",
                        new Object[0]) : String.valueOf(result.item2);
                this.getView().showErrorNotification(errMsg);
            }
            // The parent refresh runs after both a successful and a failed signing, so the parent
            // always re-reads the current sign state.
            this.getView().getParentView().invokeOperation("donothing_refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 设置隐私版本内容
     */
    private void setPrivacyConfirm() {
        Html html = this.getView().getControl("htmlap");
        String privacy = (String)this.getView().getFormShowParameter().getCustomParams().get("privacyname");
        // 最长限制15个字，如果超过15个只展示前15个
        if (privacy.length() > 15) {
            privacy = privacy.substring(0, 15) + "...";
        }
        // {0} and {2} wrap the message in a scrollable, word-breaking div, and {1} inserts the
        // possibly shortened privacy name as a highlighted span.
        String msg = MessageFormat.format(ResManager.loadKDString("{0}您维护的银行卡将用于薪资发放。请仔细阅读{1}。如您同意，点击“同意”可进行银行卡信息维护。{2}", "PrivacyBouncedPlugin_1", "swc-hspp-formplugin",
                new Object[0]),
                "<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%;color:#404040'>",
                "<span style='font-size:14px;color:#276FF5;margin-left: 5px;margin-right: 5px'>" + privacy + "</span>",
                "</div>");
        html.setConent(msg);
    }

    /**
     * 展示隐私详情
     */
    private void privacyViewDetailPage(){
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("hspp_privacystatement");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setStatus(OperationStatus.VIEW);
        // With "issigned" set to false, the statement form shows its agree and disagree buttons
        // instead of the back button, as PrivacyDetailPlugin.btnControl does.
        parameter.setCustomParam("issigned", false);
        parameter.setCustomParam("privacydetail", this.getView().getFormShowParameter().getCustomParams().get("privacydetail"));
        parameter.setCustomParam("privacyid", this.getView().getFormShowParameter().getCustomParams().get("privacyid"));
        this.getView().showForm(parameter);
    }

}
