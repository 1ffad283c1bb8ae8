package br.com.calretec.calllog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller, call start and answer of the last verification request answered.
 */
public class ClientVersionCache {
    private String callerId = "";
    private long timestamp;
    private boolean enabled;

    /**
     * Returns a new object; text that does not parse gives an empty one.
     */
    public ClientVersionCache parse(String json) {
        ClientVersionCache result = new ClientVersionCache();
        try {
            JSONObject object = new JSONObject(json);
            result.setCallerId(object.getString("c"));
            result.setTimestamp(object.getLong("t"));
            result.setEnabled(object.optBoolean("e"));
        } catch (Exception ignored) {
        }
        return result;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("c", callerId);
        json.put("t", timestamp);
        json.put("e", enabled);
        return json.toString();
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
