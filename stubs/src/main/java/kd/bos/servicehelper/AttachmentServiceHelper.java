/*
 * Stand-in for the host platform's attachment service: the attachments of a record's panel are
 * rows of bos_attachment (entity, pk, panel, uid, name, url) in the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AttachmentServiceHelper {

    private static final String ATTACHMENT = "bos_attachment";

    private static final String[] FIELDS = {"uid", "name", "url"};

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : new SWCDataServiceHelper(ATTACHMENT).query("uid,name,url", filter(formId, pkId, attachKey))) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            for (String field : FIELDS) {
                attachment.put(field, row.get(field));
            }
            attachments.add(attachment);
        }
        return attachments;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey,
            boolean includeTemp) {
        return getAttachments(formId, pkId, attachKey);
    }

    /**
     * 将附件保存为记录某面板的全部附件（替换原有的）
     */
    public static void saveAttachments(String formId, Object pkId, String attachKey,
            List<Map<String, Object>> attachments) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ATTACHMENT);
        helper.deleteByFilter(filter(formId, pkId, attachKey));
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("entity", formId);
            row.set("pk", String.valueOf(pkId));
            row.set("panel", attachKey);
            for (String field : FIELDS) {
                row.set(field, attachment.get(field));
            }
            helper.saveOne(row);
        }
    }

    private static QFilter[] filter(String formId, Object pkId, String attachKey) {
        return new QFilter("entity", "=", formId).and("pk", "=", String.valueOf(pkId)).and("panel", "=", attachKey)
                .toArray();
    }
}
