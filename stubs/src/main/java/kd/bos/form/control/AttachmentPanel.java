/*
 * Stand-in for the host platform's AttachmentPanel: keeps the attachments the panel shows, each a
 * map (uid, name, url, ...); bound and uploaded ones alike.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> data = new ArrayList<>();

    public void bindData(List<Map<String, Object>> attachments) {
        data.addAll(attachments);
    }

    public void upload(List<Map<String, Object>> attachments) {
        data.addAll(attachments);
    }

    public boolean remove(Map<String, Object> attachment) {
        return data.remove(attachment);
    }

    /**
     * 面板上的附件（副本，可在遍历时移除）
     */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(data);
    }
}
