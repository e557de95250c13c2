/*
 * Backs a mobile detail page where an employee views, adds, edits or deletes a personal bank card
 * and its attachments. After binding, the page checks view permission, fills the employee, and
 * loads an existing card (chosen by the opener's "bankcardid" parameter) into both read-only and
 * "edit" fields. Save, change and delete are gated by permission items in beforeDoOperation.
 * Delete and a dirty close first show a confirm dialog whose callback id matches the operation
 * key, so confirmCallBack finishes the work. Saving picks a strategy by audit status and then
 * refreshes the parent view. The page cache carries the card id between setAuditFlex and
 * viewEditBillDetail. A custom event feeds a card photo to OCR to fill the card number.
 */
package kd.swc.hspp.formplugin.web.perbankcard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.perbankcard.PerBankcardServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hspp.business.bankcard.PerBankCardConstants;
import kd.swc.hspp.business.bankcard.PerBankCardHelper;
import kd.swc.hspp.business.bankcard.savestrategy.BaseSaveStrategy;
import kd.swc.hspp.business.bankcard.savestrategy.DirectSaveStrategy;
import kd.swc.hspp.business.bankcard.savestrategy.SubmitEditBillStrategy;
import kd.swc.hspp.business.mservice.employee.IEmployeeService;
import kd.swc.hspp.business.mservice.ocr.IOcrService;
import kd.swc.hspp.business.mservice.ocr.entity.AlgoResultOrcData;
import kd.swc.hspp.business.mservice.ocr.entity.BankCardOrcInfo;
import kd.swc.hspp.business.mservice.salary.ISalaryPayService;
import kd.swc.hspp.business.permissions.PermissionHelper;

/**
 * Implements BeforeF7SelectListener itself, so registerListener can attach this same instance to
 * the bank field's picker.
 */
public final class PerBankCardDetailPlugin extends AbstractMobFormPlugin implements PerBankCardConstants,
    BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(PerBankCardDetailPlugin.class);

    /**
     * Service domain, service name and method used by deletePerBankCard to remove the card
     * remotely.
     */
    private static final String KEY_HSBS = "hsbs";
    private static final String KEY_PER_BANK_CARD_SERVICE = "IHSBSPerBankCardService";
    private static final String KEY_DELETE_PER_BANK_CARD = "deletePerBankCardResult";
    private static final Pattern PATTERN = Pattern.compile("[0-9]*");
    /**
     * These operation keys also serve as confirm callback ids for close and delete, which is how
     * confirmCallBack knows which dialog was answered.
     */
    private static final String DONOTHING_SAVE = "donothing_save";
    private static final String DONOTHING_CHANGE = "donothing_change";
    private static final String DONOTHING_DELETE = "donothing_delete";
    private static final String DONOTHING_CLOSE = "donothing_close";
    private static final String VIEWEDIT = "viewedit";
    /**
     * Page-cache key holding the loaded card id as a string; setAuditFlex writes it and
     * viewEditBillDetail reads it back.
     */
    private static final String SOURCEVID = "sourcevid";
    /**
     * Used both as an operation key and as the custom event name whose arguments carry the scanned
     * card picture.
     */
    private static final String ORC = "selectPic";
    private static final String BD_BEBANK = "bankdepositedit";
    /**
     * Save strategy keyed by audit status: TRUE submits an edit bill for approval, FALSE saves
     * directly. The map is immutable and built once, so both strategy instances are shared by
     * every page.
     */
    private static final Map<Boolean, BaseSaveStrategy> DEALDATAMAP = new ImmutableMap.Builder<Boolean, BaseSaveStrategy>()
        .put(Boolean.TRUE, new SubmitEditBillStrategy()).put(Boolean.FALSE, new DirectSaveStrategy()).build();

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The control key must exist on the form; the picker caption is then set in
        // beforeF7Select.
        BasedataEdit beBank = getView().getControl(BD_BEBANK);
        beBank.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        // Without the view permission item, setPagePermStatus handles the page and the early
        // return skips the employee default, card loading and tips.
        boolean havePermission =
            PermissionHelper.isHavePermission(getView(), "hspp_bankcardperview", "47150e89000000ac");
        PermissionHelper.setPagePermStatus(getView(), havePermission,
            ResManager.loadKDString("我的银行卡", "PerBankCardDetailPlugin_9", "swc-hspp-formplugin", new Object[0]),
            ResManager.loadKDString("查询", "PerBankCardDetailPlugin_11", "swc-hspp-formplugin", new Object[0]));
        if (!havePermission) {
            return;
        }
        // Only item2, the employee id, is used here; it becomes the default employee of the page.
        Tuple<Boolean, Long> tuple = IEmployeeService.getInstance().getEmployeeInfo();
        Long employeeId = tuple.item2;
        // 设置默认值
        getModel().setValue("employee", employeeId);
        // Id passed by the opening page; null or 0 means a new card, which setInitField handles in
        // its else branch.
        Long perBankCardId = (Long)getView().getFormShowParameter().getCustomParam("bankcardid");
        setInitField(perBankCardId);
        initTips();

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        // Only the bank field gets the custom caption; other pickers keep their default.
        if (BD_BEBANK.equals(propertyName)) {
            event.getFormShowParameter().setCaption(
                ResManager.loadKDString("收款银行", "PerBankCardDetailPlugin_8", "swc-hspp-formplugin", new Object[0]));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // Only a change to the editable purpose field triggers the check; all other fields are
            // ignored.
            case "cardpurposeedit":
                showHasTaxPurpose();
                break;
        }
    }

    /**
     * 包含个税申报用途提示
     */
    private void showHasTaxPurpose() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection cardpurposeedit = dataEntity.getDynamicObjectCollection("cardpurposeedit");
        // getDataEntity(true) returns the full entity so the multi-select entries are present for
        // the id match.
        boolean isHasTax = cardpurposeedit.stream().anyMatch(dynamicObject -> dynamicObject.getLong("fbasedataid_id") == PURPOSE_TAX);
        if (isHasTax) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perbankcard");
            long employeeId = dataEntity.getLong("employee.id");
            QFilter filter = new QFilter("employee", "=", employeeId);
            // The history filter limits the count to current versions, so older versions of the
            // same card are not counted.
            BaseDataHisHelper.addHisCurrFilter(filter);
            filter.and("cardpurpose.fbasedataid", "=", PURPOSE_TAX);
            filter.and("enable", "=", "1");
            filter.and("status", "=", "C");
            // isdelete为否
            filter.and("isdelete", "=", Boolean.FALSE);
            DynamicObject perBankCard = dataEntity.getDynamicObject("perbankcard");
            // When editing an existing card its own boid is excluded, so re-saving the card that
            // already holds the purpose raises no tip; for a new card every matching card counts.
            if (perBankCard != null) {
                filter.and("boid", "!=", perBankCard.getLong("id"));
            }
            int count = helper.count(filter.toArray());
            if (count > 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "该银行卡用途包括个税申报，原有用于个税申报的银行卡将会被取消个税申报用途。",
                    "PerBankCardDetailPlugin_16", "swc-hspp-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case DONOTHING_SAVE:
                // An empty card reference means a new card, so the create permission item is
                // checked; otherwise the modify item is checked.
                boolean isCreate = getModel().getValue("perbankcard") == null;
                String permItemName = isCreate
                    ? ResManager.loadKDString("新增", "PerBankCardDetailPlugin_10", "swc-hspp-formplugin", new Object[0])
                    : ResManager.loadKDString("修改", "PerBankCardDetailPlugin_12", "swc-hspp-formplugin", new Object[0]);
                String permItemId = isCreate ? "47156aff000000ac" : "4715a0df000000ac";
                boolean havePermission =
                    PermissionHelper.isHavePermission(getView(), "hspp_bankcardperview", permItemId);
                if (!havePermission) {
                    PermissionHelper.showNoPermTips(getView(),
                        ResManager.loadKDString("我的银行卡", "PerBankCardDetailPlugin_9", "swc-hspp-formplugin", new Object[0]),
                        permItemName);
                }
                // Cancels the save exactly when permission is missing, after the tip has been
                // shown.
                args.setCancel(!havePermission);
                break;
            case DONOTHING_CHANGE:
                havePermission =
                    PermissionHelper.isHavePermission(getView(), "hspp_bankcardperview", "4715a0df000000ac");
                if (!havePermission) {
                    PermissionHelper.showNoPermTips(getView(),
                        ResManager.loadKDString("我的银行卡", "PerBankCardDetailPlugin_9", "swc-hspp-formplugin", new Object[0]),
                        ResManager.loadKDString("修改", "PerBankCardDetailPlugin_12", "swc-hspp-formplugin", new Object[0]));
                }
                args.setCancel(!havePermission);
                break;
            case DONOTHING_CLOSE:
                // When the data is dirty the close is cancelled and a confirm dialog opens; a Yes
                // reply reaches closeDeal through confirmCallBack. When clean, the operation
                // continues and afterDoOperation calls closeDeal.
                args.setCancel(validateIsChanged());
                break;
            case DONOTHING_DELETE:
                havePermission =
                    PermissionHelper.isHavePermission(getView(), "hspp_bankcardperview", "4715e1f1000000ac");
                if (!havePermission) {
                    PermissionHelper.showNoPermTips(getView(),
                        ResManager.loadKDString("我的银行卡", "PerBankCardDetailPlugin_9", "swc-hspp-formplugin", new Object[0]),
                        ResManager.loadKDString("删除", "PerBankCardDetailPlugin_13", "swc-hspp-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 删除银行卡前提示
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(DONOTHING_DELETE);
                this.getView().showConfirm(
                    ResManager.loadKDString("确定删除？", "PerBankCardDetailPlugin_6", "swc-hspp-formplugin", new Object[0]),
                    ResManager.loadKDString("删除后银行卡实际停止使用时间受发薪周期影响，以薪资专员处理为准。",
                        "PerBankCardDetailPlugin_5", "swc-hspp-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener);
                break;
            case VIEWEDIT:
                // Either opens the pending edit bill or reloads both pages; see
                // viewEditBillDetail.
                viewEditBillDetail();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case DONOTHING_CHANGE:
                // Switching to edit status first lets the re-uploaded attachments appear in an
                // editable panel.
                getView().setStatus(OperationStatus.EDIT);
                uploadAttachment((Long)getView().getFormShowParameter().getCustomParam("bankcardid"));
                break;
            case DONOTHING_SAVE:
                dealPerBankCard();
                break;
            case DONOTHING_DELETE:
            case VIEWEDIT:
                // Both cases rebind the stored attachments for the card given by the opener, so
                // the panel shows the saved state again.
                bindAttachment((Long)getView().getFormShowParameter().getCustomParam("bankcardid"));
                break;
            case DONOTHING_CLOSE:
                closeDeal();
                break;
            case ORC:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        String eventName = customEventArgs.getEventName();
        switch (eventName) {
            case ORC:
                String eventArgs = customEventArgs.getEventArgs();
                // 只记录长度，不记录银行卡图片内容
                LOGGER.info("ORC RESULT length : {}", eventArgs == null ? 0 : eventArgs.length());
                JSONObject picJson = JSON.parseObject(eventArgs);
                // The base64 image arrives under "fileData"; CRLF line breaks are stripped before
                // it is sent to the OCR service.
                String imageBase64 = picJson.getString("fileData").replace("\r\n", "");
                // 扫描识别银行卡
                AlgoResultOrcData orcData =
                    IOcrService.getInstance().distinguishOcrImage("hsbs_perbankcard", "OPM-BankCard", imageBase64);
                ocrDataToPerBankCard(orcData);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case DONOTHING_CLOSE:
                // Only Yes acts; any other answer leaves the page open with its unsaved edits.
                if (MessageBoxResult.Yes == event.getResult()) {
                    closeDeal();
                }
                break;
            case DONOTHING_DELETE:
                if (MessageBoxResult.Yes == event.getResult()) {
                    deletePerBankCard();
                }
                break;
        }
    }

    /**
     * Rejects three cases with an error tip and leaves the form untouched: a null result, a
     * non-zero error code (showing the service's own description), and an empty card number.
     * Otherwise it fills only the editable card number field.
     */
    private void ocrDataToPerBankCard(AlgoResultOrcData orcData) {
        if (orcData == null) {
            getView().showErrorNotification(ResManager.loadKDString("未识别到银行账号，请重新扫描。",
                "PerBankCardDetailPlugin_7", "swc-hspp-formplugin", new Object[0]));
            return;
        } else if (orcData.getErrorCode() != 0) {
            getView().showErrorNotification(orcData.getDescription());
            return;
        }
        BankCardOrcInfo bankCardOrcInfo =
            JSON.parseObject(JSON.toJSONString(orcData.getData()), BankCardOrcInfo.class);
        String cardNo = bankCardOrcInfo.getCardNo();
        if (SWCStringUtils.isEmpty(cardNo)) {
            getView().showErrorNotification(ResManager.loadKDString("未识别到银行账号，请重新扫描。",
                "PerBankCardDetailPlugin_7", "swc-hspp-formplugin", new Object[0]));
            return;
        }
        // Spaces are removed from the recognised number, e.g. "1234 5678" becomes "12345678".
        getModel().setValue("bankcardnumedit", cardNo.replaceAll(" ", ""));

    }

    /**
     * 关闭的时候处理
     */
    private void closeDeal() {
        Long perBankCardId = getModel().getDataEntity().getLong("perbankcard.id");
        if (perBankCardId == 0L) {
            getView().close();
        } else {
            // 打开附件待编辑面板标识
            getView().getPageCache().put("attachment", "1");
            getView().updateView();
        }
    }

    /**
     * For an existing card, copies the stored values into both the confirmed fields and their
     * "edit" twins, then puts the page in view status. For a new card, it only sets defaults on
     * the edit fields.
     */
    private void setInitField(Long perBankCardId) {
        if (null != perBankCardId && perBankCardId != 0L) {
            SWCDataServiceHelper perBankCardHelper = new SWCDataServiceHelper("hsbs_perbankcard");
            QFilter idFilter = new QFilter("id", "=", perBankCardId);
            // 用途字段名称:cardpurpose 收款银行：bankdeposit
            DynamicObject perBankCardObj = perBankCardHelper.queryOne(
                "employee,bankcardnum,bankdeposit,username,accountrelation,cardpurpose,description,sourcevid",
                new QFilter[] {idFilter});
            // The purpose collection is read once and turned into an array of base-data ids for
            // both purpose fields.
            DynamicObjectCollection doc = perBankCardObj.getDynamicObjectCollection("cardpurpose");

            // 已确认部分
            getModel().setValue("bankcardnum", perBankCardObj.get("bankcardnum"));
            getModel().setValue("bankdeposit", perBankCardObj.get("bankdeposit"));
            getModel().setValue("username", perBankCardObj.get("username"));
            getModel().setValue("accountrelation", perBankCardObj.get("accountrelation"));
            getModel().setValue("cardpurpose",
                doc.stream().map(purpose -> purpose.getLong("fbasedataid_id")).toArray());
            getModel().setValue("description", perBankCardObj.get("description"));

            // 设置perBankCard
            getModel().setValue("perbankcard", perBankCardId);

            // 编辑状态
            getModel().setValue("bankcardnumedit", perBankCardObj.get("bankcardnum"));
            getModel().setValue("bankdepositedit", perBankCardObj.get("bankdeposit"));
            getModel().setValue("usernameedit", perBankCardObj.get("username"));
            getModel().setValue("accountrelationedit", perBankCardObj.get("accountrelation"));
            getModel().setValue("cardpurposeedit",
                doc.stream().map(purpose -> purpose.getLong("fbasedataid_id")).toArray());
            getModel().setValue("descriptionedit", perBankCardObj.get("description"));

            setAuditFlex(perBankCardId);

            // 设为查看态
            getView().setStatus(OperationStatus.VIEW);
            // Must follow all the setValue calls above; otherwise the filled values would count as
            // edits and closing would prompt a discard confirm.
            getModel().setDataChanged(false);
            getView().updateView("contentflex");
            // 绑定附件
            bindAttachment(perBankCardId);
        } else {
            DynamicObject perBankCard = getModel().getDataEntity();
            // Defaults the account holder name to the employee set in afterBindData.
            getModel().setValue("usernameedit", perBankCard.getString("employee.name"));
            DynamicObject accountRelation = perBankCard.getDynamicObject("accountrelationedit");
            // Keeps a default account relation only if it is enabled ("1") and in status "C";
            // otherwise the field is cleared.
            if (accountRelation == null || !"1".equals(accountRelation.getString("enable"))
                || !"C".equals(accountRelation.getString("status"))) {
                getModel().setValue("accountrelationedit", null);
            }
            getView().updateView("contentflex");
        }

    }

    /**
     * 将银行卡附件绑定到页面,更新界面时调用。
     *
     * @param perBankCardId 银行卡id
     */
    private void bindAttachment(Long perBankCardId) {
        if (perBankCardId == null || perBankCardId == 0L) {
            return;
        }
        AttachmentPanel attachment = getView().getControl("attachment");
        List<Map<String, Object>> boundAttachmentData = attachment.getAttachmentData();
        boundAttachmentData.forEach(attachment::remove);
        List<Map<String, Object>> attachmentData =
            AttachmentServiceHelper.getAttachments("hsbs_perbankcard", perBankCardId, "attachmentpanel", false);
        // 查询已有银行卡附件展现出来
        attachment.bindData(attachmentData);
    }

    /**
     * 将银行卡附件绑定到页面,点击修改时调用
     *
     * @param perBankCardId 银行卡id
     */
    private void uploadAttachment(Long perBankCardId) {
        if (perBankCardId == null || perBankCardId == 0L) {
            return;
        }

        AttachmentPanel attachment = getView().getControl("attachment");
        List<Map<String, Object>> attachmentData =
            AttachmentServiceHelper.getAttachments("hsbs_perbankcard", perBankCardId, "attachmentpanel", false);
        // 查询已有银行卡附件展现出来
        attachmentData.forEach(data -> {
            // Appends "-1" to each uid, e.g. "abc" becomes "abc-1", so the uploaded entries get
            // uids that differ from those the service returned.
            data.put("uid", String.valueOf(data.get("uid")) + "-1");
        });
        attachment.upload(attachmentData);
        getView().updateView("attachment");

    }

    private void setAuditFlex(Long perBankCardId) {
        // A non-zero bill id means the card has a pending edit bill, which shows the audit area.
        // The card id is cached here for viewEditBillDetail.
        Long billId = ISalaryPayService.getInstance().getPerBankCardEditBillIdByPerBankCardId(perBankCardId);
        getView().getPageCache().put(SOURCEVID, String.valueOf(perBankCardId));
        getView().setVisible(billId != 0L, "auditflex");
    }

    private void viewEditBillDetail() {
        String sourcevid = getView().getPageCache().get(SOURCEVID);
        // Reads back the id cached by setAuditFlex; a missing cache entry converts to null.
        Long perBankCardId = ObjectConverter.convert(sourcevid, Long.class, true);
        Long billId = ISalaryPayService.getInstance().getPerBankCardEditBillIdByPerBankCardId(perBankCardId);
        // With a pending bill, shows its detail form floating, read-only and keyed by the bill id.
        if (billId != null && billId != 0L) {
            // 打开单据详情页面
            MobileFormShowParameter parameter = new MobileFormShowParameter();
            parameter.setCustomParam("id", billId);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId("hspp_bankcardbilldetail");
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            getView().showForm(parameter);
        } else {
            // With no pending bill the audit area is stale, so the parent list is refreshed, this
            // page is reloaded from "bankcardid", and a message says there is no pending change.
            IFormView preBankCardView = getPreBankCardView();
            if (preBankCardView == null) {
                return;
            }
            // 俩个页面都刷新
            preBankCardView.invokeOperation("donothing_refresh");
            // Sends the parent view's queued actions to the client so its refresh appears.
            getView().sendFormAction(preBankCardView);
            setInitField((Long)getView().getFormShowParameter().getCustomParam("bankcardid"));
            getView().showMessage(
                ResManager.loadKDString("暂无审批中的变更记录。", "PerBankCardDetailPlugin_15", "swc-hspp-formplugin", new Object[0]));
        }

    }

    /**
     * 初始化提示
     */
    private void initTips() {
        // 获取提示
        List<String> promptString = (List<String>)SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
            "queryPromptForString",
            new Object[] {getModel().getDataEntityType().getName(), "labelap", getModel().getDataEntity()});
        String tipsValue = "";
        // Only the last returned prompt is kept; an empty list leaves the text empty.
        for (String entry : promptString) {
            tipsValue = entry;
        }

        // 获取不到提示，不展示
        this.getView().setVisible(SWCStringUtils.isNotEmpty(tipsValue), "flexdesc");
        Label label = this.getControl("labelap");
        label.setText(tipsValue);
    }

    /**
     * 提示是否要退出
     *
     * @return 是否修改过
     */
    private boolean validateIsChanged() {
        // Returns the dirty flag that beforeDoOperation uses to cancel the close; the confirm is
        // shown only when it is true.
        boolean dataChanged = getModel().getDataChanged();
        if (dataChanged) {
            // 银行卡关闭前提示
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(DONOTHING_CLOSE);
            this.getView().showConfirm(
                ResManager.loadKDString("确定退出？", "PerBankCardDetailPlugin_4", "swc-hspp-formplugin", new Object[0]),
                ResManager.loadKDString("若直接退出，将不会保存本次维护的银行卡信息。", "PerBankCardDetailPlugin_3", "swc-hspp-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener);
        }
        return dataChanged;
    }

    /**
     * 保存银行卡数据
     */
    private void dealPerBankCard() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // 获取是否审批策略
        Boolean auditStatus = PerBankcardServiceHelper.getAuditStatus();
        // 获取策略
        boolean isSuccess = DEALDATAMAP.get(auditStatus).dealData(getView(), dataEntity);
        if (isSuccess) {
            IFormView preBankCardView = getPreBankCardView();
            if (preBankCardView == null) {
                return;
            }
            OperateOption option = OperateOption.create();
            // Passes the audit status to the parent's refresh as "true" or "false" through the
            // option variable.
            option.setVariableValue("isNewShow", String.valueOf(auditStatus));
            // 俩个页面都刷新
            preBankCardView.invokeOperation("donothing_refresh", option);
            getView().sendFormAction(preBankCardView);
            // A direct save of an existing card keeps the page open and refreshes it. An audited
            // save, or any save of a new card, closes the page.
            if (!auditStatus && dataEntity.getLong("perbankcard.id") != 0L) {
                getView().updateView();
            } else {
                getView().close();
            }
        }

    }

    /**
     * 获取银行卡预览页面
     *
     * @return 银行卡预览页面
     */
    private IFormView getPreBankCardView() {
        // The parent view is the list page; when it is null, save and view-edit stop after their
        // own work without refreshing a parent.
        return getView().getParentView();
    }

    /**
     * 删除银行卡
     */
    private void deletePerBankCard() {
        // Works in a fixed order: first abandon any pending edit bill for the card, and only if
        // that succeeds call the remote delete with the id wrapped as a one-element dataList. The
        // pay setting may then be updated, and finally the home page is replaced.
        DynamicObject perBankCardDetail = getModel().getDataEntity();
        DynamicObject perBankCard = perBankCardDetail.getDynamicObject("perbankcard");
        Map<String, Object> map = new HashMap<>(16);
        map.put("id", perBankCardDetail.getLong("perbankcard.id"));
        OperationResult operationResult = PerBankCardHelper.abandonEditBill(perBankCard.getLong("id"));
        boolean success = operationResult.isSuccess();
        if (success) {
            Map<String, Object> bankcardParam = new HashMap<>(16);
            bankcardParam.put("dataList", Collections.singletonList(map));
            // 删除银行卡
            Map<String, Object> deleteresult = (Map<String, Object>)SWCMServiceUtils.invokeSWCService(KEY_HSBS,
                KEY_PER_BANK_CARD_SERVICE, KEY_DELETE_PER_BANK_CARD, new Object[] {bankcardParam});
            // A failed call shows its message and a returned result that reports failure shows that
            // result; both stop before the pay-setting step.
            if ((Boolean)deleteresult.getOrDefault("success", Boolean.FALSE)) {
                OperationResult delResult = (OperationResult)deleteresult.get("data");
                if (!delResult.isSuccess()) {
                    // 删除失败
                    getView().showOperationResult(delResult);
                    LOGGER.info("delete error,perBankCardId is : {}", perBankCard.getString("id"));
                    return;
                }
            } else {
                // 删除服务调用失败
                getView().showErrorNotification(String.valueOf(deleteresult.get("message")));
                return;
            }
            // 取消绑定后，判断是否需要更新
            if (PerBankcardServiceHelper.getUpdateSettingStatus()
                && !PerBankCardHelper.updatePaySetting(perBankCardDetail.getLong("employee.id"))) {
                LOGGER.info("updatePaySetting error");
            }
            embedPreView();
        } else {
            // 审核单作废失败
            getView().showOperationResult(operationResult);
        }
    }

    /**
     * 删除银行卡完成之后，嵌入预览页面
     */
    private void embedPreView() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("hspp_bankcardperview");
        parameter.getOpenStyle().setShowType(ShowType.ReplaceHomePage);
        getView().showForm(parameter);
    }

}
