package br.com.calretec.heartbeat;

import android.content.Context;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import br.com.calretec.calllog.CallActionLauncher;
import br.com.calretec.calllog.CallActionLog;
import br.com.calretec.calllog.CallCheckTask;
import br.com.calretec.calllog.PhoneCallAnswerer;
import br.com.calretec.calllog.PhoneStateReceiver;
import br.com.calretec.calllog.SignedRequestSender;
import br.com.calretec.calllog.VerificationRequest;
import br.com.calretec.calllog.WatchlistMatcher;
import br.com.calretec.cipher.PayloadDecryptor;
import br.com.calretec.data.DigestStore;
import br.com.calretec.data.HeartbeatPrefs;
import br.com.calretec.data.PrefsStore;
import br.com.calretec.data.RequestParams;
import br.com.calretec.data.SessionState;
import br.com.calretec.device.AppInfo;
import br.com.calretec.device.DeviceInfo;
import br.com.calretec.heartbeat.crypto.MidCrypt;
import br.com.calretec.heartbeat.utils.OFDException;
import br.com.calretec.heartbeat.wrapper.IdentificatorImpl;
import br.com.calretec.keys.KeyProvider;
import br.com.calretec.net.RequestClient;
import br.com.calretec.util.Base64Codec;
import br.com.calretec.util.CallAnswerer;
import br.com.calretec.util.CallBuffer;
import br.com.calretec.util.PhoneNumberMatcher;
import br.com.calretec.util.SignatureVerifier;
import br.com.calretec.work.WorkExecutor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The SDK's entry point. It builds the object graph once per application (in an app, once per
 * process), sends the heartbeat that brings the session, and watches calls from then on.
 */
public final class Heartbeat {
    private static Heartbeat instance;

    private final Context context;
    private final PrefsStore prefsStore;
    private final OFDException errors;
    private final MidCrypt crypt;
    private final HeartbeatPrefs prefs;
    private final DeviceInfo deviceInfo;
    private final AppInfo appInfo;
    private final RequestClient client;
    private final WorkExecutor executor;
    private final PhoneStateReceiver receiver;
    private boolean receiverRegistered;

    private Heartbeat(final Context context) {
        this.context = context;
        prefsStore = new PrefsStore(context);
        errors = new OFDException(prefsStore);
        crypt = new MidCrypt(context);
        IdentificatorImpl identity = new IdentificatorImpl(context, new DigestStore(context));
        CallBuffer buffer = new CallBuffer();
        prefs = new HeartbeatPrefs(context, crypt, identity, buffer, errors);
        deviceInfo = new DeviceInfo(context, prefsStore, crypt, errors);
        appInfo = new AppInfo(context, errors);
        client = new RequestClient();
        executor = new WorkExecutor();

        PhoneNumberMatcher strings = new PhoneNumberMatcher();
        SignedRequestSender sender = new SignedRequestSender(new Base64Codec(), crypt, new SignatureVerifier(),
                new PayloadDecryptor(), client, errors, strings, buffer, identity, prefs, new KeyProvider(prefs),
                prefsStore, new VerificationRequest(), new HashMap<String, String>());
        final CallActionLauncher launcher = new CallActionLauncher(context, prefsStore, prefs, new CallActionLog(prefs));
        final PhoneCallAnswerer answerer = new PhoneCallAnswerer(context, errors, new CallAnswerer(context));

        CallCheckTask.CheckListener listener = new CallCheckTask.CheckListener() {
            @Override
            public void onSkipped() {
                answerer.answerCall();
            }

            @Override
            public void onSent(String notificationTag) {
                launcher.showHtml(prefsStore.getSession().getHtml(notificationTag));
            }

            @Override
            public void onReported(String reason, String callerId) {
                Event event = new Event(context);
                event.addParameter("reason", reason);
                event.addParameter("callerId", callerId);
                try {
                    event.sendEvent();
                } catch (IOException e) {
                    errors.reportError(e, "281");
                }
            }
        };
        CallCheckTask task = new CallCheckTask(executor, strings, errors, prefs, deviceInfo, appInfo, prefsStore,
                sender, new WatchlistMatcher(prefsStore), listener);
        receiver = new PhoneStateReceiver(prefs, task);
    }

    static synchronized Heartbeat get(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new Heartbeat(appContext);
        }
        return instance;
    }

    /**
     * Keeps the client id and sends the heartbeat on the SDK's thread. On 200 the answer is kept as
     * the session and calls are watched; any other status, or none, goes to onFailure.
     */
    public static void start(Context context, final String clientId, final StartCallback callback) {
        final Heartbeat heartbeat = get(context);
        heartbeat.executor.execute(new Runnable() {
            @Override
            public void run() {
                heartbeat.sendHeartbeat(clientId, callback);
            }
        });
    }

    /**
     * The install's id, made on first use.
     */
    public static String getSyncID(Context context) {
        return get(context).getSyncId();
    }

    private synchronized String getSyncId() {
        String syncId = prefs.getRandomId();
        if (syncId.isEmpty()) {
            syncId = UUID.randomUUID().toString();
            prefs.setRandomId(syncId);
        }
        return syncId;
    }

    private void sendHeartbeat(String clientId, StartCallback callback) {
        prefs.setClientId(clientId);
        prefs.setConfigAttempt(System.currentTimeMillis());

        RequestClient.Response response = post("/heartbeat", collectFacts());
        int status = response.getStatusCode();
        if (status != 200) {
            errors.reportError(new IOException("heartbeat answered " + status), "280");
            callback.onFailure(status);
            return;
        }

        keepSession(clientId, new String(response.getBody(), StandardCharsets.UTF_8));
        prefs.setLastConfigSucceed(System.currentTimeMillis());
        registerReceiver();
        callback.onSuccess(status);
    }

    /**
     * Stores the session, then what HeartbeatPrefs keeps from it, under the keys its getters read.
     */
    private void keepSession(String clientId, String sessionJson) {
        prefsStore.saveSession(clientId, sessionJson);
        SessionState session = prefsStore.getSession();
        prefs.putValue("ofd_c_k", session.getContentKey());
        prefs.putValue("ofd_r_ttl", String.valueOf(session.getRequestTtl()));
        prefs.putValue("ofd_d_r", String.valueOf(crypt.isCompromised()));

        JSONObject keys = session.getKeys();
        for (Iterator<String> names = keys.keys(); names.hasNext(); ) {
            String name = names.next();
            prefs.putValue(name, keys.optString(name));
        }
    }

    private synchronized void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
            receiverRegistered = true;
        }
    }

    /**
     * The device and app facts that DeviceInfo and AppInfo have a source for.
     */
    RequestParams collectFacts() {
        RequestParams params = new RequestParams();
        params.setPackageName(appInfo.getPackageName());
        params.setAppVersion(appInfo.getVersionName());
        params.setDebuggable(appInfo.isDebuggable());
        params.setOsVersion(deviceInfo.getOsVersion());
        params.setNetworkType(deviceInfo.getNetworkType());
        params.setManufacturer(deviceInfo.getManufacturer());
        params.setDeviceModel(deviceInfo.getModel());
        params.setExtendedFlag(deviceInfo.isSuspiciousEnvironment());
        return params;
    }

    void sendEvent(RequestParams params) throws IOException {
        int status = post("/event", params).getStatusCode();
        if (status != 200) {
            throw new IOException("event answered " + status);
        }
        prefs.setEventDispatchTime(System.currentTimeMillis());
    }

    /**
     * Posts the query to the server for this client and install, and gives back the answer.
     */
    private RequestClient.Response post(String path, RequestParams params) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Client-Id", prefs.getClientId());
        headers.put("X-Sync-Id", getSyncId());
        final RequestClient.Response[] answer = new RequestClient.Response[1];
        byte[] body = params.buildQuery().getBytes(StandardCharsets.UTF_8);
        client.post(prefsStore.getServerUrl() + path, headers, body, new RequestClient.Callback() {
            @Override
            public void onSuccess(RequestClient.Response response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(RequestClient.Response response) {
                answer[0] = response;
            }
        });
        return answer[0];
    }
}
