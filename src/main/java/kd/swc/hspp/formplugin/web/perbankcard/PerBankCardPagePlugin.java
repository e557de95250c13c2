/*
 * Fills a mobile card detail form from a "bankCardInfo" map that the opener passes as a custom
 * parameter. The form shows the bank name, holder name, card number, up to four purpose labels and
 * a background image chosen by bank name. beforeBindData renders the map once when the form opens.
 * The "donothing_refresh" operation re-queries the card by its "bankcardid", rebuilds the map with
 * PerBankCardHelper.getBankCardMap and renders it again; when the audit status is on, it also asks
 * the parent view to run its own refresh. The open operation shows the "hspp_perbankdetail" form
 * in view mode for the same card id.
 */
package kd.swc.hspp.formplugin.web.perbankcard;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.perbankcard.PerBankcardServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hspp.business.bankcard.PerBankCardConstants;
import kd.swc.hspp.business.bankcard.PerBankCardHelper;
import kd.swc.hspp.common.constants.BankCardStyleEnum;

/**
 * 个人银行卡详情页面
 */
public final class PerBankCardPagePlugin extends AbstractMobFormPlugin implements PerBankCardConstants {

    private static final String OPENBANKCARD = "donothing_openbankcard";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The map may be absent, for example when the form is opened without it;
        // setBankCardInfoToPage then returns without touching any control.
        Map<String, Object> perBankCardParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("bankCardInfo");
        this.setBankCardInfoToPage(perBankCardParam);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case OPENBANKCARD:
                Map<String, Object> perBankCardParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("bankCardInfo");
                // A missing "bankcardid" entry yields 0L, so the detail form is opened with id 0.
                embedViewDetailPage((Long) perBankCardParam.getOrDefault("bankcardid", 0L));
                break;
            case "donothing_refresh":
                refreshPage();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新界面
     */
    private void refreshPage() {
        Map<String, Object> perBankCardParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("bankCardInfo");
        Long perBankCardId = (Long) perBankCardParam.getOrDefault("bankcardid", 0L);
        // 查询银行卡信息
        SWCDataServiceHelper perBankCardHelper = new SWCDataServiceHelper("hsbs_perbankcard");
        QFilter idFilter = new QFilter("id", "=", perBankCardId);
        // Only these fields are loaded. getBankCardMap turns them into the same map shape the
        // opener passed, so setBankCardInfo reads identical keys on both paths.
        DynamicObject perBankCardObj = perBankCardHelper.queryOne("employee,bankcardnum,bankdeposit,username,accountrelation,cardpurpose,description", new QFilter[]{idFilter});
        // The fresh map replaces only the local variable. The form's stored custom parameter keeps
        // the values it was opened with, but its card id is unchanged, so later refreshes still
        // query the same card.
        perBankCardParam = PerBankCardHelper.getBankCardMap(perBankCardObj);
        this.setBankCardInfoToPage(perBankCardParam);
        //刷新父页面的银行卡列表
        Boolean auditStatus = PerBankcardServiceHelper.getAuditStatus();
        if (auditStatus) {
            IFormView preBankCardView = this.getView().getParentView();
            OperateOption option = OperateOption.create();
            // The list plugin's refresh reads this option as a string through Boolean.valueOf.
            // This branch runs only when the status is true, so it always passes "true", which
            // makes that page show its submitted-for-approval notification.
            option.setVariableValue("isNewShow", String.valueOf(auditStatus));
            preBankCardView.invokeOperation("donothing_refresh", option);
            // invokeOperation on another view only queues the operation; sendFormAction pushes it
            // to the client so the parent actually reloads.
            this.getView().sendFormAction(preBankCardView);
        }
    }

    /**
     * 打开银行卡详情
     * @param perBankCardId 个人银行卡ID
     */
    private void embedViewDetailPage(Long perBankCardId){
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("hspp_perbankdetail");
        parameter.setCustomParam("bankcardid", perBankCardId);
        // Floating over this page in VIEW status, so the detail is shown read-only.
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);
    }

    /**
     * 将银行卡信息设置到控件上
     */
    private void setBankCardInfoToPage(Map<String, Object> perBankCardParam) {
        if (perBankCardParam == null) {
            return;
        }
        setBankCardInfo(perBankCardParam);
    }

    /**
     * Missing keys show as empty text. When the map has no "cardpurpose" list the method stops
     * after the three labels, so the purpose slots and the background image keep whatever they
     * showed before.
     */
    private void setBankCardInfo(Map<String, Object> perBankCardParam) {
        String bankName = (String)perBankCardParam.getOrDefault("bankname", "");
        this.setLabelValue("bankname", bankName);
        this.setLabelValue("username", (String)perBankCardParam.getOrDefault("username", ""));
        this.setLabelValue("bankcardnum", (String)perBankCardParam.getOrDefault("bankcardnum", ""));
        List<String> cardPurposeList = (List<String>)perBankCardParam.get("cardpurpose");
        if (cardPurposeList == null){
            return;
        }
        setCardPurpose(cardPurposeList);
        setLogoAndBackgroundImg(bankName);
    }

    /**
     * 设置银行卡用途
     */
    private void setCardPurpose(List<String> cardPurposeList) {
        // All four slots are hidden first, so a shorter list after a refresh does not leave stale
        // labels from a longer one.
        this.getView().setVisible(false,"cardpurpose0");
        this.getView().setVisible(false,"cardpurpose1");
        this.getView().setVisible(false,"cardpurpose2");
        this.getView().setVisible(false,"cardpurpose3");
        // Entry i fills slot "cardpurpose"+i; for example, a two-entry list shows slots 0 and 1
        // and leaves slots 2 and 3 hidden.
        for (int index = 0;index < cardPurposeList.size();index ++){//银行卡用途从上向下排列
            this.setLabelValue("cardpurpose"+index,cardPurposeList.get(index));
            this.getView().setVisible(true,"cardpurpose"+index);
        }
        // Five or more purposes turn on the "cardpurposemore" indicator; exactly four does not.
        this.getView().setVisible(cardPurposeList.size() > 4,"cardpurposemore");
    }

    /**
     * 设置label的值
     */
    private void setLabelValue(String labKey, String value) {
        // A key with no control on this form is skipped silently instead of raising an error.
        Label label = this.getView().getControl(labKey);
        if (label != null) {
            label.setText(value);
        }
    }

    /**
     * 设置logo和背景图片
     */
    private void setLogoAndBackgroundImg(String bankName) {
        // The image address comes from BankCardStyleEnum by bank name and becomes the background
        // of the "contentflex" container, behind the labels.
        String imgUrl = BankCardStyleEnum.getBankCardImgByBankName(bankName);
        Container container = this.getView().getControl("contentflex");
        container.setBackgroundImg(imgUrl);
    }

}
