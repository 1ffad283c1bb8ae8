package br.com.calretec.calllog;

import android.telephony.PhoneNumberUtils;

import br.com.calretec.data.PrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds a caller in the session's watchlist.
 */
public class WatchlistMatcher {
    private final PrefsStore store;

    public WatchlistMatcher(PrefsStore store) {
        this.store = store;
    }

    /**
     * The verdict of the first entry whose number is the caller's, or null when none is.
     */
    public CallVerdict findMatch(String callerId) {
        JSONArray watchlist = store.getSession().getWatchlist();
        for (int i = 0; i < watchlist.length(); i++) {
            JSONObject entry = watchlist.optJSONObject(i);
            if (entry != null && PhoneNumberUtils.compare(entry.optString("n"), callerId)) {
                return new CallVerdict(entry);
            }
        }
        return null;
    }
}
