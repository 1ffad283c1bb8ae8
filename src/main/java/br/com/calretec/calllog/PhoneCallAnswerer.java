package br.com.calretec.calllog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.PermissionChecker;

import br.com.calretec.heartbeat.utils.OFDException;
import br.com.calretec.util.CallAnswerer;

/**
 * Answers the ringing call only if ANSWER_PHONE_CALLS is granted. Without the permission, it does
 * nothing and reports nothing.
 */
public class PhoneCallAnswerer {
    private final Context context;
    private final CallAnswerer answerer;
    private final OFDException exceptionHandler;

    public PhoneCallAnswerer(final Context context, final OFDException exceptionHandler, CallAnswerer answerer) {
        this.context = context;
        this.exceptionHandler = exceptionHandler;
        this.answerer = answerer;
    }

    public void answerCall(){
        try {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                answerer.answerCall();
            }
        } catch (Exception e) {
            // Failures are reported as code 256 and not rethrown.
            exceptionHandler.reportError(e, "256");
        }
    }
}
