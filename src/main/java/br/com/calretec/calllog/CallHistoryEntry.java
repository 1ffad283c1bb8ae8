package br.com.calretec.calllog;

/**
 * The active call, kept as JSON through Gson.
 */
public class CallHistoryEntry {
    private String callerId;
    private long beginTime;

    public CallHistoryEntry() {
    }

    public CallHistoryEntry(String callerId, long beginTime) {
        this.callerId = callerId;
        this.beginTime = beginTime;
    }

    public String getCallerId() {
        return callerId;
    }

    public long getBeginTime() {
        return beginTime;
    }
}
