package br.com.calretec.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import br.com.calretec.heartbeat.crypto.MidCrypt;
import br.com.calretec.usage.UsageTracker;
import br.com.calretec.util.SignatureVerifier;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the session that the server handed out at start, and the client it belongs to, in its own
 * preferences file. The app names the server in its manifest meta-data.
 */
public class PrefsStore {
    public static final String SERVER_URL_KEY = "br.com.calretec.SERVER_URL";

    private final Context context;
    private final SharedPreferences prefs;

    public PrefsStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("ofd_session", Context.MODE_PRIVATE);
    }

    public void saveSession(String clientId, String sessionJson) {
        prefs.edit().putString("client_id", clientId).putString("session", sessionJson).apply();
    }

    /**
     * A view of the kept session: each read sees the session kept at that moment.
     */
    public SessionState getSession() {
        return new SessionState(this);
    }

    /**
     * The kept session, or an empty one when none is kept or it does not parse.
     */
    JSONObject readSession() {
        try {
            return new JSONObject(prefs.getString("session", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getClientId() {
        return prefs.getString("client_id", "");
    }

    /**
     * The server's base address from the app's manifest meta-data, or "" when the app names none.
     */
    public String getServerUrl() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString(SERVER_URL_KEY, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decrypts Base64 text that MidCrypt encrypted under key.
     */
    public String decrypt(String enc, String key) {
        byte[] plain = new MidCrypt(context).decrypt(Base64.decode(enc, Base64.DEFAULT), key);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * True when the session's content for tag carries a valid signature under key. Each failure is
     * counted by the store's UsageTracker.
     */
    public boolean verify(String tag, String key) {
        SessionState session = getSession();
        boolean valid;
        try {
            byte[] signature = Base64.decode(session.getHtmlSignature(tag), Base64.DEFAULT);
            byte[] content = session.getHtml(tag).getBytes(StandardCharsets.UTF_8);
            valid = new SignatureVerifier().verify(signature, key, content);
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            UsageTracker.getInstance(this).record();
        }
        return valid;
    }
}
