/*
 * Accepts the ringing call through the system TelecomManager service.
 */
package br.com.calretec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telecom.TelecomManager;

/**
 * Answers the ringing call through the TelecomManager. The caller checks ANSWER_PHONE_CALLS.
 */
public class CallAnswerer {
    private final Context context;

    public CallAnswerer(Context context) {
        this.context = context;
    }

    /**
     * Lint is silenced because this method does not check the permission itself. Without
     * ANSWER_PHONE_CALLS, acceptRingingCall throws a SecurityException.
     */
    @SuppressLint("MissingPermission")
    public void answerCall() {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        telecomManager.acceptRingingCall();
    }
}
