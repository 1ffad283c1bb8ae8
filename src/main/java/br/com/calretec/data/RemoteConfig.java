/*
 * Holds configuration values that Gson maps from JSON fields with short names such as "s", "cb" or
 * "cf0". Every field is boxed, so a field missing from the JSON stays null rather than becoming 0
 * or false. The class declares setters but no getters.
 */
package br.com.calretec.data;

import com.google.gson.annotations.SerializedName;

public class RemoteConfig {
    /**
     * Gson matches on the annotation value, so a Java field can be renamed freely, but changing
     * the value breaks the mapping to the JSON.
     */
    @SerializedName("s")
    private String secret;
    @SerializedName("b")
    private String bundle;
    @SerializedName("c")
    private String channel;
    @SerializedName("l")
    private Integer limit;
    @SerializedName("f")
    private Integer frequency;
    @SerializedName("t")
    private Long timeout;
    @SerializedName("p")
    private Boolean pushEnabled;
    @SerializedName("cb")
    private Integer callbackCount;
    @SerializedName("cf0")
    private Integer configFlag0;
    @SerializedName("cf1")
    private Integer configFlag1;
    /**
     * No setter declares a different name, so the annotation value, not the field name, is what
     * appears in the JSON.
     */
    @SerializedName("8R")
    private Boolean reportEnabled;

    public void setReportEnabled(Boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
    }

    public void setConfigFlag0(Integer configFlag0) {
        this.configFlag0 = configFlag0;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public void setPushEnabled(Boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public void setConfigFlag1(Integer configFlag1) {
        this.configFlag1 = configFlag1;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCallbackCount(Integer callbackCount) {
        this.callbackCount = callbackCount;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
