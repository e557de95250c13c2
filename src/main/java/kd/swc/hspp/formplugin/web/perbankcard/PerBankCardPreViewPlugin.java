/*
 * Builds the mobile bank card list for the current employee. On bind it resolves the employee id,
 * caches it in the page cache and queries that employee's current, undeleted cards, newest first.
 * For each card it adds a fixed-size flex panel keyed by the card id and opens the
 * "hspp_perbankcard" form inside that panel with the card's data as "bankCardInfo"; the
 * "bankcardsinfo" container metadata is then replaced in one step, or by an empty-state image and
 * label when there is no card. Later operations read the employee id back from the cache:
 * "donothing_refresh" rebuilds the list, may show the approval notice and re-checks the
 * change-record button, while other keys open the add-card form or the change-record view.
 */
package kd.swc.hspp.formplugin.web.perbankcard;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.control.SWCFlexPanelAp;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hspp.business.bankcard.PerBankCardConstants;
import kd.swc.hspp.business.bankcard.PerBankCardHelper;
import kd.swc.hspp.business.mservice.employee.IEmployeeService;
import kd.swc.hspp.business.mservice.salary.ISalaryPayService;

/**
 * 个人银行卡列表预览
 */
public final class PerBankCardPreViewPlugin extends AbstractMobFormPlugin implements PerBankCardConstants {

    private static final Log LOGGER = LogFactory.getLog(PerBankCardPreViewPlugin.class);

    // 空内容
    private final static String NULL_IMAGE = "/images/mobile/emotion/zanwuchaxunneirong_224_128.png";

    private static final String CREATECARD = "createcard";
    private static final String CLOSE_CALLBACK = "close_callback";

    @Override
    public void beforeBindData(EventObject e) {
        // 0L is the fallback when the employee service reports no employee; the card query then
        // finds nothing and the empty-state panel is shown.
        Long employeeId = 0L;
        Tuple<Boolean, Long> tuple = IEmployeeService.getInstance().getEmployeeInfo();
        if (tuple.item1) {
            employeeId = tuple.item2;
        }
        SWCPageCache cache = new SWCPageCache(this.getView());
        // Operations arrive in later requests, so refresh and the change-record view read the id
        // back from this cache instead of calling the employee service again.
        cache.put("employeeId", employeeId);

        setPerBankCardInfo(employeeId);
        setEditBill(employeeId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case "donothing_refresh":
                SWCPageCache cache = new SWCPageCache(this.getView());
                Long employeeId = cache.get("employeeId", Long.class);
                setPerBankCardInfo(employeeId);
                // The "isNewShow" option is set by the card detail page's refresh; when it is
                // absent, "false" is used and no notice appears.
                setEditBillMsg(Boolean.valueOf(formOperate.getOption().getVariableValue("isNewShow", "false")));
                setEditBill(employeeId);
                break;
            case CREATECARD:
                embedViewDetailPage();
                break;
            case "vieweditbill":
                SWCPageCache cacheViewBill = new SWCPageCache(this.getView());
                Long empId = cacheViewBill.get("employeeId", Long.class);
                viewEditBillPage(empId);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only CLOSE_CALLBACK is handled, and it closes this view; all other message box results
        // are ignored.
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CLOSE_CALLBACK:
                openParentView();
                break;
            default:
                break;
        }
    }

    private void setEditBill(Long employeeId) {
        // The "vieweditbill" button is visible only when the salary pay service reports a bank
        // card edit bill for this employee, and it is re-checked after every refresh.
        this.getView().setVisible(ISalaryPayService.getInstance().havePerBankCardEditBillByEmployeeId(employeeId), "vieweditbill");
    }

    private void setEditBillMsg(Boolean isNewShow){
        if (isNewShow){
            // The notification stays on screen for 5000 milliseconds.
            this.getView().showSuccessNotification(ResManager.loadKDString("银行卡已提交审批，可在变更记录中查看审批进度。","PerBankCardPreViewPlugin_6","swc-hspp-formplugin",
                    new Object[0]),5000);
        }
    }


    /**
     * 获取银行卡信息
     */
    private void setPerBankCardInfo(Long employeeId) {
        DynamicObject[] bankCards = this.getPerBankCardsByEmployeeId(employeeId);
        Label myPerBankCard = this.getControl("myperbankcard");
        // Locale.ROOT keeps number formatting independent of the user's locale; the count is the
        // number of rows returned, so three cards give "(3)".
        myPerBankCard.setText(String.format(Locale.ROOT,
                ResManager.loadKDString("我的银行卡 (%s)", "PerBankCardPreViewPlugin_0", "swc-hspp-formplugin", new Object[0]),
                bankCards.length));

        if (bankCards.length == 0) {
            FlexPanelAp noticeFlex = createBlankSalarySlipNotice();
            // The whole container is replaced, so card panels from an earlier build are discarded.
            this.getView().updateControlMetadata("bankcardsinfo", noticeFlex.createControl());
            return;
        }
        FlexPanelAp bankCardInfoAp = createParentFlexPanelAp();
        for (DynamicObject bankCard : bankCards) {
            // The panel key and the embedded form's target key are both the card id, which places
            // each card form inside its own panel.
            createBankCardPageFlex(bankCard, bankCardInfoAp);
            this.openPerBankCardForm(bankCard.getString("id"), bankCard);
        }
        // The container is replaced once with all the card panels, in the query's newest-first
        // order.
        this.getView().updateControlMetadata("bankcardsinfo", bankCardInfoAp.createControl());
    }

    /**
     * 将个人银行账号展示打开
     *
     * @param bankCardId
     * @param perBankCard 少数据
     */
    private void openPerBankCardForm(String bankCardId, DynamicObject perBankCard) {
        // Each card gets its own form instance, shown InContainer and aimed at the panel whose key
        // equals the card id.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setTargetKey(bankCardId);
        parameters.getOpenStyle().setShowType(ShowType.InContainer);
        parameters.setFormId("hspp_perbankcard");
        // The map is built only from the fields loaded by getPerBankCardsByEmployeeId; no further
        // query is made here.
        parameters.setCustomParam("bankCardInfo", PerBankCardHelper.getBankCardMap(perBankCard));
        this.getView().showForm(parameters);
    }

    private FlexPanelAp createBlankSalarySlipNotice() {
        // A column centred with 165px of top padding, holding the 224 by 128 image with the "no
        // bank card" label 13px below it.
        FlexPanelAp panelAp = new SWCFlexPanelAp.Builder("bankcardsinfo").setWrap(false).setDirection("column")
                .setAlignItems("center").setFontSize(14).setGrow(1)
                .setShrink(1).setPaddingTop("165px").build();

        ImageAp imageAp = new ImageAp();
        imageAp.setKey("imageap_notice");
        imageAp.setImageKey(NULL_IMAGE);
        imageAp.setWidth(new LocaleString("224px"));
        imageAp.setHeight(new LocaleString("128px"));
        panelAp.getItems().add(imageAp);

        LabelAp labelAp = new SWCLabelAp.Builder("labelap_notice").setFontSize(15)
                .setForeColor("#666666").setName(ResManager.loadKDString("暂无银行卡", "PerBankCardPreViewPlugin_1", "swc-hspp-formplugin",
                        new Object[0])).setMarginTop("13px").build();
        panelAp.getItems().add(labelAp);

        return panelAp;
    }

    private FlexPanelAp createParentFlexPanelAp() {
        // Keeping the "bankcardsinfo" key lets updateControlMetadata swap the existing container;
        // the cards stack in a column.
        return new SWCFlexPanelAp.Builder("bankcardsinfo").setWrap(false).setDirection("column")
                .setAlignItems("center").setGrow(1)
                .setShrink(1).setHeight("300px").build();
    }

    private void createBankCardPageFlex(DynamicObject perBankCard, FlexPanelAp bankCardAp) {
        String bankCardId = perBankCard.getString("id");

        // Each panel is 327 by 180 pixels with a 16px bottom margin and rounded corners; grow and
        // shrink are 0, so every card keeps the same size however many cards there are.
        FlexPanelAp panelAp = new SWCFlexPanelAp.Builder(bankCardId).setWidth("327px")
                .setHeight("180px").setMargin("0px", "0px", "16px", "0px")
                .setRadius("16px").setDirection("column")
                .setAlignItems("center")
                .setFontSize(14).setGrow(0).setShrink(0).build();

        bankCardAp.getItems().add(panelAp);
    }


    private DynamicObject[] getPerBankCardsByEmployeeId(Long employeeId) {
        SWCDataServiceHelper bankHelper = new SWCDataServiceHelper("hsbs_perbankcard");
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        // Only rows that are not deleted and are the current version are listed, so older versions
        // of a card do not appear as extra cards.
        QFilter deleteFilter = new QFilter("isdelete","=", "0");
        QFilter isCurrentVersionFilter=new QFilter("iscurrentversion","=", "1");
        return bankHelper.query("bankdeposit,bankcardnum,username,accountrelation,cardpurpose",
                new QFilter[]{employeeFilter,deleteFilter,isCurrentVersionFilter}, "createtime desc");
    }

    /**
     * 打开银行卡信息录入表单
     */
    private void embedViewDetailPage() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("hspp_perbankdetail");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // ADDNEW status with no card id opens the detail form for entering a new card.
        parameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(parameter);
    }

    private void viewEditBillPage(Long employeeId) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("hspp_bankcardbillperview");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setStatus(OperationStatus.VIEW);
        // The cached employee id is passed so the change-record form knows whose bills to show.
        parameter.setCustomParam("employeeId", employeeId);
        this.getView().showForm(parameter);
    }

    private void openParentView() {
        this.getView().close();
    }

}
