package br.com.calretec.data;

import br.com.calretec.calllog.CallSettings;
import br.com.calretec.report.ReportSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session the server hands out at start, read from PrefsStore at each call.
 */
public class SessionState {
    private final PrefsStore store;

    SessionState(PrefsStore store) {
        this.store = store;
    }

    /**
     * A named object of the session, empty when it is missing.
     */
    public JSONObject getSection(String name) {
        JSONObject section = store.readSession().optJSONObject(name);
        return section != null ? section : new JSONObject();
    }

    public ReportSettings getReportSettings() {
        return new ReportSettings(this);
    }

    public boolean isDebugEnabled() {
        return store.readSession().optBoolean("debug", false);
    }

    public CallSettings getCallSettings() {
        return new CallSettings(getSection("call"));
    }

    /**
     * Throws JSONException when the session lists no packages.
     */
    public List<String> getSuspiciousPackages() throws IOException, JSONException {
        JSONArray array = store.readSession().getJSONArray("packages");
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            packages.add(array.getString(i));
        }
        return packages;
    }

    public String getContentKey() {
        return store.readSession().optString("contentKey", "");
    }

    public long getRequestTtl() {
        return store.readSession().optLong("ttl", 0L);
    }

    /**
     * The keys handed out by name.
     */
    public JSONObject getKeys() {
        return getSection("keys");
    }

    public JSONArray getWatchlist() {
        JSONArray watchlist = store.readSession().optJSONArray("watchlist");
        return watchlist != null ? watchlist : new JSONArray();
    }

    /**
     * The encrypted HTML for an action tag, "" when the session has none.
     */
    public String getHtml(String tag) {
        return getHtmlPart(tag, "d");
    }

    public String getHtmlSignature(String tag) {
        return getHtmlPart(tag, "s");
    }

    private String getHtmlPart(String tag, String part) {
        JSONObject html = getSection("html").optJSONObject(tag);
        return html != null ? html.optString(part, "") : "";
    }
}
