/*
 * Builds a Robolectric host app for the plugin and drives it the way its page would. The
 * constructor grants phone permissions, gives the Bridge a WebView package to check, builds a
 * BridgeActivity and, when asked, starts the server on SERVER_PORT. call posts a message to the
 * androidBridge JavaScript interface and polls the WebView's last evaluated script for a reply
 * carrying the same callback id. phoneState broadcasts a call state and waits on the SDK's
 * executor, and recorded filters the server's log by path. close stops the server, which frees the
 * fixed port for the next Host.
 */
package com.selsanix.ofd.capacitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host app of the tests and the run command: Capacitor's stock BridgeActivity with the plugin
 * (assets/capacitor.plugins.json), the permissions its user granted, and stubs/server on the
 * address the host manifest names.
 */
public class Host implements AutoCloseable {
    public static final int SERVER_PORT = 18089;
    public static final Path DATA = Paths.get("stubs/server/data.json");

    /**
     * Null when the host was built with serverUp false, so recorded and anything else that reads
     * it need a running server.
     */
    public final server.StubServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    private final Bridge bridge;
    /**
     * Counts up from 1 for each host, so every call's reply can be told apart by its callback id.
     */
    private int callbackId;

    public Host(Path data, boolean serverUp) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS);
        // Robolectric has no WebView provider; the Bridge checks its version
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup takes the activity through create, start and resume, after which the Bridge and
        // its WebView exist.
        bridge = Robolectric.buildActivity(BridgeActivity.class).setup().get().getBridge();
        server = serverUp ? new server.StubServer(data, SERVER_PORT) : null;
        if (serverUp) {
            server.start();
        }
    }

    /**
     * Sends a plugin call as the page's JavaScript does and returns the data it resolves with.
     */
    public JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
                + id + "\",\"pluginId\":\"HeartbeatPlugin\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Polls every 10 ms for up to 20 s; idling the main looper runs the work the bridge posted
        // to it, and that is how the reply script gets evaluated.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The reply script passes one JSON object as its call argument. The text between
                // the first '(' and the last ')' is that object, and its data member is what the
                // plugin resolved with.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("data");
            }
        }
        throw new AssertionError("no reply to " + method);
    }

    /**
     * Plays the phone system's broadcast of a call state, then waits for the SDK's work.
     */
    public void phoneState(String state, String number) throws Exception {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        // instance is static, so the owner is null; its executor field holds a wrapper whose own
        // executor field is the ExecutorService.
        Object heartbeat = field(br.com.calretec.heartbeat.Heartbeat.class, null, "instance");
        Object work = field(br.com.calretec.heartbeat.Heartbeat.class, heartbeat, "executor");
        ((ExecutorService) field(work.getClass(), work, "executor")).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * What the server recorded at path since record number from.
     */
    public List<Map<String, Object>> recorded(String path, int from) {
        List<Map<String, Object>> all = server.recorded();
        // server.recorded returns a new list, so cutting and filtering it leave the server's log
        // untouched. from is clamped to the size, so from 7 on 5 records gives an empty list
        // rather than an error.
        all = all.subList(Math.min(from, all.size()), all.size());
        all.removeIf(r -> !path.equals(r.get("path")));
        return all;
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Robolectric's TelecomManager, counting the calls answered.
     */
    @Implements(TelecomManager.class)
    public static class AnsweringTelecom extends ShadowTelecomManager {
        /**
         * Static, so the count runs across every Host in the process; callers compare it before
         * and after a step.
         */
        public static int answered;

        @Override
        @Implementation
        protected void acceptRingingCall() {
            // Replaces the shadow's handling with a count, so answering a ringing call only raises
            // answered.
            answered++;
        }
    }
}
