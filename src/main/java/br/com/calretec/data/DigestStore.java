package br.com.calretec.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches the device digests in their own preferences file. They cannot live in HeartbeatPrefs,
 * whose key is made from them.
 */
public class DigestStore {
    private static final String DIGEST_1 = "d1";
    private static final String DIGEST_2 = "d2";
    private static final String TIMESTAMP = "ts";

    private final SharedPreferences prefs;

    public DigestStore(Context context) {
        this.prefs = context.getSharedPreferences("ofd_dg", Context.MODE_PRIVATE);
    }

    /**
     * Null until a digest is stored.
     */
    public String getDigest1() {
        return prefs.getString(DIGEST_1, null);
    }

    public void setDigest1(String digest) {
        store(DIGEST_1, digest);
    }

    public String getDigest2() {
        return prefs.getString(DIGEST_2, null);
    }

    public void setDigest2(String digest) {
        store(DIGEST_2, digest);
    }

    /**
     * When the first digest was stored; 0 before that.
     */
    public long getTimestamp() {
        return prefs.getLong(TIMESTAMP, 0L);
    }

    /**
     * One entry per stored digest, with its name and value.
     */
    public List<Map<String, String>> getEntries() {
        List<Map<String, String>> entries = new ArrayList<>();
        for (String name : new String[]{DIGEST_1, DIGEST_2}) {
            String value = prefs.getString(name, null);
            if (value != null) {
                Map<String, String> entry = new HashMap<>();
                entry.put("name", name);
                entry.put("value", value);
                entries.add(entry);
            }
        }
        return entries;
    }

    public void reset() {
        prefs.edit().clear().apply();
    }

    private void store(String name, String digest) {
        SharedPreferences.Editor editor = prefs.edit().putString(name, digest);
        if (!prefs.contains(TIMESTAMP)) {
            editor.putLong(TIMESTAMP, System.currentTimeMillis());
        }
        editor.apply();
    }
}
