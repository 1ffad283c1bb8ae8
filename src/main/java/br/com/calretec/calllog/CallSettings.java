package br.com.calretec.calllog;

import br.com.calretec.data.EnabledFlag;

import org.json.JSONObject;

/**
 * The session's call check settings. Missing values read as 0 or "".
 */
public class CallSettings {
    private final JSONObject data;

    public CallSettings(JSONObject data) {
        this.data = data;
    }

    public boolean isEnabled() {
        return new EnabledFlag().parse(data).isEnabled();
    }

    public int getExpiryMultiplier() {
        return data.optInt("em", 0);
    }

    public long getExpiryInterval() {
        return data.optLong("ei", 0L);
    }

    public int getFallbackFlags() {
        return data.optInt("ff", 0);
    }

    public long getAnswerMachineIntervalMs() {
        return data.optLong("ami", 0L);
    }

    public String getCryptoKey() {
        return data.optString("ck", "");
    }

    public String getClientToken() {
        return data.optString("tok", "");
    }

    public String getEndpoint() {
        return data.optString("url", "");
    }
}
