package br.com.calretec.heartbeat;

import android.content.Context;

import br.com.calretec.data.RequestParams;

import java.io.IOException;

/**
 * An event for the server: the device and app facts, then the caller's parameters.
 */
public class Event {
    private final Heartbeat heartbeat;
    private final RequestParams params;

    public Event(Context context) {
        this.heartbeat = Heartbeat.get(context);
        this.params = heartbeat.collectFacts();
    }

    public void addParameter(String key, String value) {
        params.putParam(key, value);
    }

    /**
     * Throws when the server cannot be reached or does not accept the event.
     */
    public void sendEvent() throws IOException {
        heartbeat.sendEvent(params);
    }
}
