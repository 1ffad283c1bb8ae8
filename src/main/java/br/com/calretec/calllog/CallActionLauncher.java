package br.com.calretec.calllog;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import br.com.calretec.data.CallHistoryStore;
import br.com.calretec.data.PrefsStore;
import br.com.calretec.heartbeat.calleridwatchlist.CallActionActivity;
import br.com.calretec.heartbeat.calleridwatchlist.CallActionActivityObserver;

public class CallActionLauncher {

    private final Context context;
    private final PrefsStore prefsStore;
    private final CallHistoryStore storage;
    private final CallActionLog callLog;

    public CallActionLauncher(final Context context, PrefsStore prefsStore, CallHistoryStore storage, CallActionLog callLog) {
        this.context = context;
        this.prefsStore = prefsStore;
        this.storage = storage;
        this.callLog = callLog;
    }

    /**
     * Decrypts with the content key from CallHistoryStore.
     */
    private String decryptContent(String htmlDataEnc) {
        String key = storage.getContentKey();
        return prefsStore.decrypt(htmlDataEnc, key);
    }

    /**
     * Exceptions are swallowed. If anything fails, nothing is shown and nothing is recorded.
     */
    public void showHtml(String htmlDataEnc) {

        try {

            String htmlData = decryptContent(htmlDataEnc);

            if (htmlData != null && !htmlData.isEmpty()) {

                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                String htmlDataBase64 = Base64.encodeToString(htmlData.getBytes(), Base64.NO_PADDING);

                // At most one CallActionActivity is shown at a time. Content that arrives while
                // one is open is dropped and not recorded.
                if (!CallActionActivityObserver.getInstance().isShowing()) {

                    Intent dialogIntent = new Intent(context, CallActionActivity.class);
                    dialogIntent.putExtra("HTML_CONTENT", htmlDataBase64);
                    // Needed to start an activity from a context that is not an Activity.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(dialogIntent);

                    // Recorded only after the activity was started.
                    callLog.record(htmlDataEnc);
                }
            }

        } catch (Exception ignore) {

        }

    }

}
