package br.com.calretec.calllog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import br.com.calretec.data.HeartbeatStorage;

/**
 * Follows the phone state: a ringing or off-hook call is kept as the active call (a call already
 * kept goes on with its begin time), idle clears it, and each change runs the call check.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private final HeartbeatStorage storage;
    private final CallCheckTask task;

    public PhoneStateReceiver(HeartbeatStorage storage, CallCheckTask task) {
        this.storage = storage;
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            storage.clearHeartbeatCache();
        } else if (state != null) {
            CallHistoryEntry active = storage.getHeartbeatCacheData();
            if (active == null || (number != null && !number.equals(active.getCallerId()))) {
                storage.saveHeartbeatCache(new CallHistoryEntry(number, System.currentTimeMillis()));
            }
        }
        task.execute();
    }
}
