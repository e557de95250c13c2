/*
 * Stand-in for the host platform's short-message and e-mail channels: what is sent is recorded as
 * a row of msg_outbox (channel, receiver, content) in the in-memory store.
 */
package kd.bos.servicehelper.message;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class MessageServiceHelper {

    public static void sendShortMessage(String phone, String content) {
        record("sms", phone, content);
    }

    public static void sendEmail(String email, String title, String content) {
        record("email", email, title + ": " + content);
    }

    private static void record(String channel, String receiver, String content) {
        SWCDataServiceHelper outbox = new SWCDataServiceHelper("msg_outbox");
        DynamicObject row = outbox.generateEmptyDynamicObject();
        row.set("channel", channel);
        row.set("receiver", receiver);
        row.set("content", content);
        outbox.saveOne(row);
    }
}
