package br.com.calretec.calllog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller and call start of the last verification request sent.
 */
public class ClientVersionCache {
    private String callerId = "";
    private long timestamp;

    /**
     * Returns a new object; text that does not parse gives an empty one.
     */
    public ClientVersionCache parse(String json) {
        ClientVersionCache result = new ClientVersionCache();
        try {
            JSONObject object = new JSONObject(json);
            result.setCallerId(object.getString("c"));
            result.setTimestamp(object.getLong("t"));
        } catch (Exception ignored) {
        }
        return result;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("c", callerId);
        json.put("t", timestamp);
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
}
