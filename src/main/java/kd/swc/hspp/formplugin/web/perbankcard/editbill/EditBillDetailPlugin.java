/*
 * Shows one bank-card change bill on a mobile detail page. After data binding it checks the view
 * permission, then loads the bill whose id arrives in the "id" custom parameter through the salary
 * pay service. It fills the header fields, the approval records, the status label, the
 * entry-specific content, any failure message and the attachments. A new-card bill writes the new
 * values straight into model fields. A change bill rebuilds before/after label controls at runtime
 * and gives a changed value a different color from an unchanged one.
 */
package kd.swc.hspp.formplugin.web.perbankcard.editbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hspp.business.bankcard.EditBillConstants;
import kd.swc.hspp.business.bankcard.PerBankCardHelper;
import kd.swc.hspp.business.mservice.salary.ISalaryPayService;
import kd.swc.hspp.business.permissions.PermissionHelper;

/**
 * 变更通知单
 */
public final class EditBillDetailPlugin extends AbstractMobFormPlugin implements EditBillConstants {

    @Override
    public void afterBindData(EventObject e) {
        // The permission status is always applied to the page, but nothing further loads without
        // permission, so the page stays without bill data.
        boolean havePermission = PermissionHelper.isHavePermission(getView(),"hspp_bankcardperview","47150e89000000ac");
        PermissionHelper.setPagePermStatus(getView(),havePermission, ResManager.loadKDString("我的银行卡", "PerBankCardDetailPlugin_9", "swc-hspp-formplugin", new Object[0]),ResManager.loadKDString("查询", "PerBankCardDetailPlugin_11", "swc-hspp-formplugin", new Object[0]));
        if(!havePermission){
            return;
        }
        // The bill id comes only from the "id" custom parameter set by the opening page.
        Long billId = ObjectConverter.convert(getView().getFormShowParameter().getCustomParam("id"),Long.class,true);
        this.setInitField(billId);
    }

    /**
     * 初始化页面数据
     */
    private void setInitField(Long billId) {
        DynamicObject billData = ISalaryPayService.getInstance().getPerBankCardEditBillDetailById(billId);
        // When the service finds no bill, every field keeps its default and no approval,
        // attachment or label content is built.
        if (billData == null) {
            return;
        }
        String editType = billData.getString("edittype");
        this.getModel().setValue("billno", billData.getString("billno"));
        this.getModel().setValue("createtime", billData.getDate("createtime"));
        this.getModel().setValue("edittype", editType);

        // Approval records are looked up by the bill id in string form.
        this.setWfsRecord(String.valueOf(billId));

        // 隐藏单据状态
        List<String> statusList = new ArrayList<>(STATUSLIST);
        statusList.remove(billData.getString("billstatus"));
        this.getView().setVisible(Boolean.FALSE, statusList.stream().map(String::toLowerCase).toArray(String[]::new));

        // 添加变更记录fields
        DynamicObjectCollection entryEntity = billData.getDynamicObjectCollection("entryentity");
        // Only the first entry row feeds the view, and an empty entry collection skips the
        // new/change content entirely.
        if(CollectionUtils.isNotEmpty(entryEntity)){
            this.buildViewByEditType(editType, entryEntity.get(0));
        }

        String msg = billData.getString("failmsg");
        if (SWCStringUtils.isNotEmpty(msg)) {
            this.getView().showErrorNotification(msg);
        }
        // Refreshes the content container after the fields and rebuilt labels are set so the
        // client shows them.
        this.getView().updateView("contentflex");

        this.setAttachment(billId);
    }

    /**
     * 初始化附件
     */
    private void setAttachment(Long billId) {
        // Attachments are read from the "hsas_perbceditbill" form's "attachmentpanel" for this
        // bill and bound to this page's "attachment" control.
        List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments("hsas_perbceditbill", billId, "attachmentpanel");
        AttachmentPanel attachment = this.getView().getControl("attachment");
        attachment.bindData(attachmentData);
    }

    /**
     * 初始化审批记录
     */
    private void setWfsRecord(String billId) {
        ApprovalRecord approvalRecord = this.getControl("approvalrecord");
        // The records are fetched even when the page has no approval record control, and are only
        // used if that control exists.
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(billId);
        if (null != approvalRecord) {
            Map<String, Object> parameters = new HashMap<>(16);
            parameters.put("hideMoreChat", true);
            parameters.put("hideChat", "");
            parameters.put("isPC", "true");
            parameters.put("approvalIsNew", false);
            approvalRecord.setParameters(parameters);
            approvalRecord.setArData(allApprovalRecord);
        }
    }

    /**
     * 页面显隐控制
     * @param billDataEntry 单据分录
     */
    private void buildViewByEditType(String editType, DynamicObject billDataEntry) {
        // Dispatches on edittype. A type matching neither EDITTYPE_NEW nor EDITTYPE_CHANGE builds
        // no entry content, and both containers stay visible.
        Map<String, Consumer<DynamicObject>> editTypeMap = new HashMap<>(16);
        editTypeMap.put(EDITTYPE_NEW, this::buildViewEditTypeNew);
        editTypeMap.put(EDITTYPE_CHANGE, this::buildViewEditTypeEdit);
        Consumer<DynamicObject> function = editTypeMap.get(editType);
        if(function != null){
            function.accept(billDataEntry);
        }
    }

    /**
     * 新增
     * @param billDataEntry 单据分录
     */
    private void buildViewEditTypeNew(DynamicObject billDataEntry) {
        // A new card has no previous values, so the change container is hidden and the entry's new
        // values go into the plain model fields.
        this.getView().setVisible(Boolean.FALSE, "editflex");
        this.getModel().setValue("bankcardnum", billDataEntry.getString("modifybankaccount"));
        this.getModel().setValue("bankdeposit", billDataEntry.get("modifybank"));
        this.getModel().setValue("username", billDataEntry.getString("modifyreceivername"));
        this.getModel().setValue("accountrelation", billDataEntry.get("modifyreltype"));
        this.getModel().setValue("cardpurpose", billDataEntry.get("modifycardpurposemul"));
        this.getModel().setValue("description", billDataEntry.getString("description"));
    }

    /**
     * 编辑
     * @param billDataEntry 单据分录
     */
    private void buildViewEditTypeEdit(DynamicObject billDataEntry) {
        this.getView().setVisible(Boolean.FALSE, "newflex");

        DynamicObject bankCard = billDataEntry.getDynamicObject("perbankcard");
        // Without the referenced current bank card there is nothing to compare, so the change
        // labels stay as designed.
        if (bankCard == null) {
            return;
        }

        String modifyBankAccount = billDataEntry.getString("modifybankaccount");
        String bankCardNum = bankCard.getString("bankcardnum");
        // Each "after" label gets flag true when the new value equals the current one, so only
        // differing values get the second color. For example, current card "111" and new "222"
        // give false. The "before" label always passes true.
        this.setLabel("bankcardnumafter", bankCardNum.equals(modifyBankAccount), PerBankCardHelper.formattingBankCardNum(modifyBankAccount));
        this.setLabel("bankcardnumbefore", true, PerBankCardHelper.formattingBankCardNum(bankCardNum));

        // Ids are compared with Long.equals rather than ==, so boxed values outside the
        // small-value cache still compare by value.
        Long modifyBankId = billDataEntry.getLong("modifybank.id");
        Long bankId = bankCard.getLong("bankdeposit.id");
        this.setLabel("bankdepositafter", bankId.equals(modifyBankId), billDataEntry.getString("modifybank.name"));
        this.setLabel("bankdepositbefore", true, bankCard.getString("bankdeposit.name"));

        String modifyReceiverName = billDataEntry.getString("modifyreceivername");
        String userName = bankCard.getString("username");
        this.setLabel("usernameafter", userName.equals(modifyReceiverName), modifyReceiverName);
        this.setLabel("usernamebefore", true, userName);

        Long modifyRelTypeId = billDataEntry.getLong("modifyreltype.id");
        Long relationId = bankCard.getLong("accountrelation.id");
        this.setLabel("accountrelationafter", relationId.equals(modifyRelTypeId), billDataEntry.getString("modifyreltype.name"));
        this.setLabel("accountrelationbefore", true, bankCard.getString("accountrelation.name"));

        DynamicObjectCollection modifyCardpurposeCol = billDataEntry.getDynamicObjectCollection("modifycardpurposemul");
        DynamicObjectCollection cardpurposeCol = bankCard.getDynamicObjectCollection("cardpurpose");
        // Purposes are compared as id sets, so order and repeats don't count: current {1,2}
        // against new {2,1} is unchanged. The names are still shown in entry order, joined with "
        // ; ".
        Set<Long> modifyCardIdSet = modifyCardpurposeCol.stream().map(data -> data.getLong("fbasedataid_id")).collect(Collectors.toSet());
        List<String> modifyCardNameList = modifyCardpurposeCol.stream().map(data -> data.getString("fbasedataid.name")).collect(Collectors.toList());
        Set<Long> cardIdSet = cardpurposeCol.stream().map(data -> data.getLong("fbasedataid_id")).collect(Collectors.toSet());
        List<String> cardNameList = cardpurposeCol.stream().map(data -> data.getString("fbasedataid.name")).collect(Collectors.toList());
        this.setLabel("cardpurposeafter", cardIdSet.equals(modifyCardIdSet), String.join(" ; ",modifyCardNameList));
        this.setLabel("cardpurposebefore", true, String.join(" ; ",cardNameList));

        String modifyDescription = billDataEntry.getString("description");
        String description = bankCard.getString("description");
        // Description is compared through SWCStringUtils.equals rather than calling equals on a
        // possibly null value.
        this.setLabel("descriptionafter", SWCStringUtils.equals(description, modifyDescription), modifyDescription);
        this.setLabel("descriptionbefore", true, description);
    }

    /**
     * 设置描述值
     */
    private void setLabel(String key, boolean isEdit, String content) {
        // Builds fresh label metadata for the key with font size 14, then replaces the control's
        // metadata on the view. An empty content shows "-". The flag picks between the two
        // foreground colors.
        LabelAp label = new SWCLabelAp.Builder(key).setFontSize(14).build();
        label.setForeColor(isEdit ? "#212121" : "#276FF5");
        label.setName(SWCStringUtils.isNotEmpty(content) ? new LocaleString(content) : new LocaleString("-"));
        this.getView().updateControlMetadata(label.getKey(), label.createControl());
    }
}
