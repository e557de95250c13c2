/*
 * Base of the bank-card save strategies. Each subclass turns the page's edit fields into stored
 * records: one writes the card directly and one submits a change bill. The shared helpers copy
 * multi-select purpose rows into a new row type and collect the page's attachments without
 * duplicates.
 */
package kd.swc.hspp.business.bankcard.savestrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.swc.hspp.business.bankcard.PerBankCardConstants;

/**
 * 银行卡保存策略：页面上“…edit”字段是用户维护的银行卡信息
 */
public abstract class BaseSaveStrategy implements PerBankCardConstants {

    /**
     * 保存页面维护的银行卡信息
     *
     * @param view 银行卡详情页面
     * @param dataEntity 页面数据
     * @return 是否成功
     */
    public abstract boolean dealData(IFormView view, DynamicObject dataEntity);

    /**
     * 复制多选基础资料行（fbasedataid、fbasedataid_id）为指定字段的行
     */
    protected static DynamicObjectCollection copyPurposes(DynamicObjectCollection source, String field) {
        // Returns a fresh collection of newly built rows, so source rows are never attached to the
        // target. An empty source gives an empty collection.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject purpose : source) {
            DynamicObject row = new DynamicObject(field);
            // Both fbasedataid and its id column fbasedataid_id are copied onto each new row.
            row.set("fbasedataid", purpose.get("fbasedataid"));
            row.set("fbasedataid_id", purpose.get("fbasedataid_id"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 附件面板上的附件，同一文件（url相同）只取一次
     */
    protected static List<Map<String, Object>> panelAttachments(IFormView view) {
        AttachmentPanel panel = view.getControl("attachment");
        Set<Object> urls = new HashSet<>();
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (Map<String, Object> attachment : panel.getAttachmentData()) {
            // HashSet.add returns false for a url already seen, so the first attachment per url
            // wins and list order is kept. Attachments without a url count as a single null url.
            if (urls.add(attachment.get("url"))) {
                attachments.add(attachment);
            }
        }
        return attachments;
    }
}
