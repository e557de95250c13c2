/*
 * Writes the page's edit fields straight onto a personal bank card, creating the card when the
 * page has none yet. After saving, it strips the tax-declaration purpose from the employee's other
 * current cards if this card now carries it. It then stores the panel attachments under the card
 * id and, for an edited card, reloads the page values from the saved record. The call order
 * matters because the card id used by the later steps exists only after the first save.
 */
package kd.swc.hspp.business.bankcard.savestrategy;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 不审批：直接新增或修改银行卡
 */
public final class DirectSaveStrategy extends BaseSaveStrategy {

    @Override
    public boolean dealData(IFormView view, DynamicObject dataEntity) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_PERBANKCARD);
        long cardId = dataEntity.getLong("perbankcard.id");
        // An id of 0 means the page has no card, so a new record with default flags is built
        // instead of loading one.
        DynamicObject card = cardId == 0L ? newCard(dataEntity) : helper.queryOne(cardId);
        card.set("bankcardnum", dataEntity.getString("bankcardnumedit"));
        card.set("bankdeposit", dataEntity.get("bankdepositedit"));
        card.set("username", dataEntity.getString("usernameedit"));
        card.set("accountrelation", dataEntity.get("accountrelationedit"));
        card.set("cardpurpose", copyPurposes(dataEntity.getDynamicObjectCollection("cardpurposeedit"), "cardpurpose"));
        card.set("description", dataEntity.getString("descriptionedit"));
        // The value returned by saveOne replaces the local object, so later steps see the stored
        // id.
        card = helper.saveOne(card);
        // A new card gets its own id as boid. This needs a second save because the id only exists
        // after the first.
        if (cardId == 0L) {
            card.set("boid", card.getLong("id"));
            card = helper.saveOne(card);
        }
        // Checked on the saved card's purpose rows, comparing each base-data id with PURPOSE_TAX.
        boolean hasTax = card.getDynamicObjectCollection("cardpurpose").stream()
            .anyMatch(purpose -> purpose.getLong("fbasedataid_id") == PURPOSE_TAX);
        if (hasTax) {
            removeTaxPurpose(helper, card);
        }
        AttachmentServiceHelper.saveAttachments(ENTITY_PERBANKCARD, card.getLong("id"), ATTACHMENT_PANEL,
            panelAttachments(view));
        // Only an edited card refreshes the page. For a new card the page values are left as they
        // are.
        if (cardId != 0L) {
            showSaved(view.getModel(), card);
        }
        return true;
    }

    /**
     * Defaults for a new card: current version, not deleted, enable 1, status C and creation time
     * now. These flags make it one of the in-use cards that PerBankCardHelper.updatePaySetting
     * selects.
     */
    private static DynamicObject newCard(DynamicObject dataEntity) {
        DynamicObject card = new DynamicObject(ENTITY_PERBANKCARD);
        card.set("employee", dataEntity.get("employee"));
        card.set("iscurrentversion", Boolean.TRUE);
        card.set("enable", "1");
        card.set("status", "C");
        card.set("isdelete", Boolean.FALSE);
        card.set("createtime", new Date());
        return card;
    }

    /**
     * 人员的其他在用银行卡去掉个税申报用途
     */
    private static void removeTaxPurpose(SWCDataServiceHelper helper, DynamicObject card) {
        // Matches the employee's other current, non-deleted cards that still carry the tax
        // purpose. The id != condition keeps the card just saved out.
        QFilter filter = new QFilter("employee", "=", card.getLong("employee.id"))
            .and("cardpurpose.fbasedataid", "=", PURPOSE_TAX).and("iscurrentversion", "=", Boolean.TRUE)
            .and("isdelete", "=", Boolean.FALSE).and("id", "!=", card.getLong("id"));
        for (DynamicObject other : helper.query("cardpurpose", filter.toArray())) {
            // Rows are rebuilt through copyPurposes and the tax row is dropped from the copy, so
            // the other purposes remain. Each changed card is saved separately.
            DynamicObjectCollection purposes = copyPurposes(other.getDynamicObjectCollection("cardpurpose"), "cardpurpose");
            purposes.removeIf(row -> row.getLong("fbasedataid_id") == PURPOSE_TAX);
            other.set("cardpurpose", purposes);
            helper.saveOne(other);
        }
    }

    /**
     * 修改后页面仍打开：展示保存后的银行卡，且不再有未保存的修改
     */
    private static void showSaved(IDataModel model, DynamicObject card) {
        // Values are set between beginInit and endInit, so they load as initial data rather than
        // as user edits. setDataChanged(false) then clears the modified flag.
        model.beginInit();
        model.setValue("bankcardnum", card.get("bankcardnum"));
        model.setValue("bankdeposit", card.get("bankdeposit"));
        model.setValue("username", card.get("username"));
        model.setValue("accountrelation", card.get("accountrelation"));
        // The multi-select field is given an array of the base-data ids taken from the saved
        // purpose rows.
        model.setValue("cardpurpose", card.getDynamicObjectCollection("cardpurpose").stream()
            .map(purpose -> purpose.getLong("fbasedataid_id")).toArray());
        model.setValue("description", card.get("description"));
        model.endInit();
        model.setDataChanged(false);
    }
}
