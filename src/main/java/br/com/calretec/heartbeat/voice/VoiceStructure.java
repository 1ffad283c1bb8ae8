package br.com.calretec.heartbeat.voice;

import br.com.calretec.config.TimingConfig;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice call verification settings, parsed from JSON.
 */
public class VoiceStructure {

    @SerializedName("e")
    private boolean enabled = false;
    @SerializedName("as")
    private int startDelay;
    @SerializedName("o")
    private int offset;
    @SerializedName("ae")
    private int answerDelay;
    @SerializedName("sr")
    private int sampleRate;
    @SerializedName("br")
    private int bitRate;
    @SerializedName("d")
    private int duration;
    @SerializedName("u")
    private String url;
    private String bundleUrl;
    @SerializedName("pk")
    private String publicKey;
    @SerializedName("pki")
    private int keyIndex;
    private int responseTimeout;
    private TimingConfig timing;

    public int getAnswerDelay() {
        return answerDelay;
    }

    /**
     * Fills this object from JSON and returns it for chaining. Missing or mistyped keys never
     * throw out of this method.
     */
    public VoiceStructure parse(JSONObject data) {

        try {

            // Keys are read in order. If one fails, the fields before it keep their values, later
            // ones keep their old values, and enabled is forced false.
            enabled = data.getBoolean("e");
            startDelay = data.getInt("as");
            offset = data.getInt("o");
            answerDelay = data.getInt("ae");
            sampleRate = data.getInt("sr");
            bitRate = data.getInt("br");
            duration = data.getInt("d");
            url = data.getString("u");
            // bundleUrl and responseTimeout have no @SerializedName, so only this method sets them
            // and Gson leaves them alone.
            bundleUrl = data.getString("bu");
            publicKey = data.getString("pk");
            keyIndex = data.getInt("pki");
            responseTimeout = data.getInt("rto");
        } catch (JSONException ex) {
            enabled = false;
        }

        // Timing is parsed on its own. A missing or bad "t" gives a default TimingConfig, so
        // getTiming() is non-null after parse.
        try {
            timing = new TimingConfig().parse(data.getJSONObject("t"));
        } catch (JSONException ex) {
            timing = new TimingConfig();
        }

        return this;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public int getDuration() {
        return duration;
    }

    public int getOffset() {
        return offset;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public int getResponseTimeout() {
        return responseTimeout;
    }

    public String getUrl() {
        return url;
    }

    public TimingConfig getTiming() {
        return timing;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
