/*
 * Privacy statement page. After bind, PrivacyServiceHelper fills in the content, and the
 * "issigned" custom parameter chooses between showing agree/disagree buttons and a back button.
 * Agreeing signs the privacy id, reports any failure and then opens "hspp_bankcardperview" in
 * place of the home page, whether or not signing succeeded. Disagreeing passes
 * "donothing_disagree" to the bank card view, which is either the direct parent or the grandparent
 * when this page was opened from the confirmation dialog, and then closes this page.
 */
package kd.swc.hspp.formplugin.web.perbankcard;

import java.util.EventObject;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.swc.hspp.business.bankcard.PerBankCardConstants;
import kd.swc.hspp.business.mservice.privary.IPrivacyService;
import kd.swc.hspp.business.mservice.privary.PrivacyServiceHelper;

/**
 * 隐私详情表单
 */
@Deprecated
public final class PrivacyDetailPlugin extends AbstractMobFormPlugin implements PerBankCardConstants {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PrivacyServiceHelper service = new PrivacyServiceHelper();
        service.setContent(this.getView());

        // The value is cast directly, so the opener must pass a Boolean, as PrivacyBouncedPlugin
        // does with false.
        Boolean isSigned = (Boolean)this.getView().getFormShowParameter().getCustomParam("issigned");
        this.btnControl(isSigned);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "donothing_agree":
                agreePrivacy();
                break;
            case "donothing_disagree":
                disagreePrivacy();
                break;
            default:
                break;
        }
    }

    private void agreePrivacy() {
        Object privacyId = this.getView().getFormShowParameter().getCustomParam("privacyid");
        if (privacyId instanceof Long) {
            Tuple<Boolean, Object> result = IPrivacyService.getInstance().signPrivacy((Long) privacyId);
            if (!result.item1) {
                String errMsg = result.item2 == null ? ResManager.loadKDString("签署失败，请稍后再试。", "PrivacyDetailPlugin_0", "swc-hspp-formplugin",
                        new Object[0]) : String.valueOf(result.item2);
                this.getView().showErrorNotification(errMsg);
            }
            // Reached after both success and failure of signing, but only when "privacyid" is a
            // Long.
            openPerBankCardView();
        }
    }

    private IFormView getPreBankCardView() {
        String entityId = this.getView().getParentView().getEntityId();
        // Only the entity id of the parent is checked; any other parent is taken to be the
        // confirmation dialog, which sits one level below the card view.
        if ("hspp_bankcardperview".equals(entityId)) {
            return this.getView().getParentView();
        } else {
            // 父页面是隐私弹框页面，再跳转一层
            return this.getView().getParentView().getParentView();
        }
    }

    private void disagreePrivacy() {
        IFormView preBankCardView = getPreBankCardView();
        preBankCardView.invokeOperation("donothing_disagree");
        this.getView().sendFormAction(preBankCardView);
        // This page closes only after the disagree operation has been queued and sent to the card
        // view.
        this.getView().close();
    }

    private void openPerBankCardView() {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("hspp_bankcardperview");
        showParameter.getOpenStyle().setShowType(ShowType.ReplaceHomePage);
        // The "requestBeforeClose" client parameter is set to TRUE on the card view that replaces
        // the home page.
        showParameter.setClientParam("requestBeforeClose", Boolean.TRUE);
        this.getView().showForm(showParameter);
    }

    private void btnControl(Boolean isSigned) {
        // Exactly one set of buttons is visible: agree/disagree while unsigned, back once signed.
        this.getView().setVisible(!isSigned, "btnok", "btnno");
        this.getView().setVisible(isSigned, "btnback");
    }
}
