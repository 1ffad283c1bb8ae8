package br.com.calretec.calllog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-call throttling state. Each *Time field holds milliseconds, and each *ChangeTime field holds
 * the start time of the call that last triggered that action.
 */
public class CallStats {
    /**
     * Starts as "" rather than null, so callId.equals(...) comparisons do not throw.
     */
    private String callId = "";

    private long networkTime;
    private long screenTime;
    private long blockTime;

    private long networkChangeTime;
    private long screenChangeTime;
    private long blockChangeTime;
    private long callbackTime;
    private int callType;

    public long getBlockTime() {
        return blockTime;
    }

    /**
     * Returns a new object and leaves this one unchanged. Keys are read in order, so on bad or
     * missing input the result keeps the fields read before the failure and defaults after it.
     */
    public CallStats parse(String statsJson) {
        CallStats ret = new CallStats();

        try {
            JSONObject object = new JSONObject(statsJson);

            ret.setNetworkTime(object.getLong("n"));
            ret.setNetworkChangeTime(object.getLong("nct"));

            ret.setScreenTime(object.getLong("s"));
            ret.setScreenChangeTime(object.getLong("sct"));

            ret.setBlockTime(object.getLong("bc"));
            ret.setBlockChangeTime(object.getLong("bct"));

            ret.setCallbackTime(object.getLong("cbt"));
            ret.setCallId(object.getString("cid"));
            ret.setCallType(object.getInt("ct"));
        } catch (Exception ex) {
            //ignore
        }

        return ret;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setBlockTime(long blockTime) {
        this.blockTime = blockTime;
    }

    public long getBlockChangeTime() {
        return blockChangeTime;
    }

    public void setBlockChangeTime(long blockChangeTime) {
        this.blockChangeTime = blockChangeTime;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public long getCallbackTime() {
        return callbackTime;
    }

    public void setCallbackTime(long callbackTime) {
        this.callbackTime = callbackTime;
    }

    public int getCallType() {
        return callType;
    }

    public void setNetworkTime(long networkTime) {
        this.networkTime = networkTime;
    }

    public String getCallId() {
        return callId;
    }

    public void setNetworkChangeTime(long networkChangeTime) {
        this.networkChangeTime = networkChangeTime;
    }

    public long getNetworkTime() {
        return networkTime;
    }

    public void setScreenTime(long screenTime) {
        this.screenTime = screenTime;
    }

    public long getNetworkChangeTime() {
        return networkChangeTime;
    }

    public void setScreenChangeTime(long screenChangeTime) {
        this.screenChangeTime = screenChangeTime;
    }

    public long getScreenTime() {
        return screenTime;
    }

    public long getScreenChangeTime() {
        return screenChangeTime;
    }

    /**
     * Writes the same keys that parse() reads, so a saved object reads back with the same values.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("n", networkTime);
        json.put("nct", networkChangeTime);
        json.put("s", screenTime);
        json.put("sct", screenChangeTime);
        json.put("bc", blockTime);
        json.put("bct", blockChangeTime);
        json.put("cbt", callbackTime);
        json.put("cid", callId);
        json.put("ct", callType);

        return json.toString();
    }
}
