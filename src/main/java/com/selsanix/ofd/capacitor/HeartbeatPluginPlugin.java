/*
 * Bridges JavaScript calls to the Heartbeat library as a Capacitor plugin. Each method reads its
 * input from the PluginCall, passes the application context to the library, and answers with a
 * JSObject keyed by the shared constants. start answers asynchronously from the library's
 * callback, while getSyncID and sendEvent resolve before returning. No method rejects its call, so
 * outcomes travel in the statusCode field.
 */
package com.selsanix.ofd.capacitor;

import br.com.calretec.heartbeat.Event;
import br.com.calretec.heartbeat.Heartbeat;
import br.com.calretec.heartbeat.StartCallback;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;

@CapacitorPlugin(name = "HeartbeatPlugin")
public class HeartbeatPluginPlugin extends Plugin {

    /**
     * Key names shared with the JavaScript side for inputs and result fields.
     */
    public static final String CLIENT_ID_KEY = "clientId";
    public static final String SYNC_ID_KEY = "syncId";
    public static final String USER_PARAMS_KEY = "userParams";
    public static final String STATUS_CODE_KEY = "statusCode";
    public static final String MESSAGE_KEY = "message";

    private HeartbeatPlugin implementation = new HeartbeatPlugin();

    @PluginMethod
    public void start(PluginCall call) {
        String clientId = call.getString(CLIENT_ID_KEY);
        // The call is answered only from here, once the library reports back.
        StartCallback callback = new StartCallback() {
            @Override
            public void onSuccess(int statusCode) {
                JSObject result = new JSObject();
                result.put(STATUS_CODE_KEY, statusCode);
                call.resolve(result);
            }

            @Override
            public void onFailure(int statusCode) {
                JSObject result = new JSObject();
                result.put(STATUS_CODE_KEY, statusCode);
                call.resolve(result);
            }
        };

        Heartbeat.start(getContext().getApplicationContext(), clientId, callback);
    }

    @PluginMethod
    public void getSyncID(PluginCall call) {
        String syncID = Heartbeat.getSyncID(getContext().getApplicationContext());

        JSObject result = new JSObject();
        result.put(SYNC_ID_KEY, syncID);
        call.resolve(result);
    }

    @PluginMethod
    public void sendEvent(PluginCall call) {
        final JSObject result = new JSObject();
        try {
            Event event = new Event(getContext().getApplicationContext());

            JSObject userParams = call.getObject(USER_PARAMS_KEY);
            Iterator<String> iterator = userParams.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Each value is read as a string, so the event carries only string parameters.
                String value = userParams.getString(key);
                event.addParameter(key, value);
            }
            event.sendEvent();
            result.put(STATUS_CODE_KEY, 0);
            result.put(MESSAGE_KEY, "OK");
        } catch(Exception e) {
            result.put(STATUS_CODE_KEY, -1);
            result.put(MESSAGE_KEY, "ERROR");
        }

        call.resolve(result);
    }
}
