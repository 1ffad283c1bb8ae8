package br.com.calretec.calllog;

import org.json.JSONObject;

/**
 * A watchlist entry's rule for a caller: whether the server must verify it, and its flag bits.
 */
public class CallVerdict {
    private final JSONObject entry;

    public CallVerdict(JSONObject entry) {
        this.entry = entry;
    }

    public boolean needsVerification() {
        return entry.optBoolean("v", false);
    }

    public int getFlags() {
        return entry.optInt("f", 0);
    }

    public int getReportFlags() {
        return entry.optInt("rf", 0);
    }
}
