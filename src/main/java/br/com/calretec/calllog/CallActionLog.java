package br.com.calretec.calllog;

import br.com.calretec.data.HeartbeatStorage;
import br.com.calretec.data.NotificationRecord;

/**
 * Records each action screen shown, in the notification list.
 */
public class CallActionLog {
    private final HeartbeatStorage storage;

    public CallActionLog(HeartbeatStorage storage) {
        this.storage = storage;
    }

    public void record(String htmlDataEnc) {
        storage.addNotification(new NotificationRecord(htmlDataEnc, "call_action", System.currentTimeMillis()));
    }
}
