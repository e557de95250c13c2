/*
 * Turns the page's edit fields into a bank-card change bill with a single entry. It saves the bill
 * in the approving status, attaches the panel files to it and starts its workflow. The card itself
 * is not written here: an existing card is only referenced from the entry, and no card means the
 * bill requests a new one.
 */
package kd.swc.hspp.business.bankcard.savestrategy;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hspp.business.bankcard.EditBillConstants;

/**
 * 审批：提交银行卡变更单（无银行卡为新增，有则为修改），进入审批
 */
public final class SubmitEditBillStrategy extends BaseSaveStrategy implements EditBillConstants {

    @Override
    public boolean dealData(IFormView view, DynamicObject dataEntity) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_EDITBILL);
        DynamicObject perBankCard = dataEntity.getDynamicObject("perbankcard");
        Date now = new Date();
        DynamicObject bill = helper.generateEmptyDynamicObject();
        // The bill number is YHKBG, then the current day as yyyyMMdd, then the count of all
        // existing bills plus one padded to four digits. With 41 existing bills, the suffix is
        // 0042.
        bill.set("billno", "YHKBG" + new SimpleDateFormat("yyyyMMdd").format(now)
            + String.format("%04d", helper.count(null) + 1));
        bill.set("createtime", now);
        bill.set("employee", dataEntity.get("employee"));
        // A null page card marks the bill as a new card; otherwise it is a change to that card.
        bill.set("edittype", perBankCard == null ? EDITTYPE_NEW : EDITTYPE_CHANGE);
        bill.set("billstatus", STATUS_APPROVING);
        DynamicObject entry = new DynamicObject("entryentity");
        entry.set("perbankcard", perBankCard);
        entry.set("modifybankaccount", dataEntity.getString("bankcardnumedit"));
        entry.set("modifybank", dataEntity.get("bankdepositedit"));
        entry.set("modifyreceivername", dataEntity.getString("usernameedit"));
        entry.set("modifyreltype", dataEntity.get("accountrelationedit"));
        entry.set("modifycardpurposemul",
            copyPurposes(dataEntity.getDynamicObjectCollection("cardpurposeedit"), "modifycardpurposemul"));
        entry.set("description", dataEntity.getString("descriptionedit"));
        bill.getDynamicObjectCollection("entryentity").add(entry);
        // Saving first yields the id on which both the attachment save and the workflow start are
        // keyed.
        bill = helper.saveOne(bill);
        String billId = bill.getString("id");
        AttachmentServiceHelper.saveAttachments(ENTITY_EDITBILL, billId, ATTACHMENT_PANEL, panelAttachments(view));
        WorkflowServiceHelper.startProcess(ENTITY_EDITBILL, billId);
        return true;
    }
}
