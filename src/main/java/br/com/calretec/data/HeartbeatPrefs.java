/*
 * Stores heartbeat values, such as timestamps, counters, cached JSON documents and a notification
 * list, in a private SharedPreferences file named "ofd_hb". Both key and value pass through
 * MidCrypt and Base64 first. Every typed getter goes through readString, directly or through
 * readLong, and every setter goes through writeString. Both encrypt the key name with a key built
 * from the device identity, so that identity must stay the same for stored values to be found
 * again. readString also moves any value still held under a plain key into the encrypted form.
 * Most failures are reported to the OFDException handler with a short code and turned into a
 * default, an empty collection or null.
 */
package br.com.calretec.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import br.com.calretec.calllog.CallHistoryEntry;
import br.com.calretec.calllog.CallStats;
import br.com.calretec.calllog.ClientVersionCache;
import br.com.calretec.network.AdvertisingCache;
import br.com.calretec.network.PhoneState;
import br.com.calretec.network.UserDataCache;
import br.com.calretec.util.CacheSerializer;
import br.com.calretec.util.CallBuffer;
import br.com.calretec.biometric.BiometricKeyTimes;
import br.com.calretec.activity.ApplicationActivity;
import br.com.calretec.cache.CachedHeartbeat;
import br.com.calretec.identity.DeviceIdentity;
import br.com.calretec.heartbeat.crypto.MidCrypt;
import br.com.calretec.heartbeat.nestedvirtualization.NestedVirtualizationResult;
import br.com.calretec.heartbeat.utils.OFDException;
import br.com.calretec.picache.PiCache;
import br.com.calretec.picache.PiCacheEntry;
import br.com.calretec.profile.ProfileData;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatPrefs implements HeartbeatStorage {
    /**
     * Receives caught failures together with a short code string; several getters and setters
     * catch silently and never reach it.
     */
    private final OFDException exceptionHandler;
    /**
     * Supplies the two halves that buildKey joins into the encryption key for every stored key
     * name and value.
     */
    private final DeviceIdentity identity;
    /**
     * Used only to turn a notification's key pair into the stored notification key.
     */
    private final CallBuffer encoder;
    private final SharedPreferences prefs;
    /**
     * Encrypts and decrypts both the stored key names and the values.
     */
    private final MidCrypt crypt;

    public HeartbeatPrefs(Context context, MidCrypt crypt, DeviceIdentity identity, CallBuffer encoder, OFDException exceptionHandler) {
        this.crypt = crypt;
        this.identity = identity;
        this.encoder = encoder;
        this.prefs = context.getSharedPreferences("ofd_hb", Context.MODE_PRIVATE);
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Reads through readString with the default given as text, so a missing entry parses back to
     * the default. A value that is not a number, say "abc", is reported and the default (0 for
     * every caller here) is returned.
     */
    private long readLong(String key, long defaultValue) {
        try {
            return Long.parseLong(readString(key, "" + defaultValue));
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "169");
            return defaultValue;
        }
    }

    /**
     * On failure this returns the caller's default, which readString passes on as the stored
     * value.
     */
    private String decryptValue(byte[] bytes, String defaultValue) {
        try {
            return new String(this.crypt.decrypt(bytes, buildKey()));
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "229");
            return defaultValue;
        }
    }

    /**
     * Arrays.toString turns {"a", "b"} into "[a, b]" (a null item becomes "null") before encoding.
     * The same pair always yields the same text, which findNotification relies on to match the key
     * that addNotification stored.
     */
    private String encodeItems(String[] items) {
        byte[] encoded = Arrays.toString(items).getBytes();
        return this.encoder.encode(encoded);
    }

    // Both key and value are encrypted and Base64-encoded before being stored.
    private void writeString(String key, String value) {
        // A null key or value is skipped silently: nothing is written and nothing is reported.
        if (key != null && value != null) {
            try {
                // Base64.NO_WRAP keeps the stored key one line with no trailing newline.
                // readString and removeEncrypted use the same flag; if they differ, lookups miss.
                String encKey = Base64.encodeToString(encryptValue(key), Base64.NO_WRAP);
                String encValue = Base64.encodeToString(encryptValue(value), Base64.NO_WRAP);

                // apply() makes the change visible to later reads at once but writes it to disk in
                // the background, so a crash right after can lose it.
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putString(encKey, encValue);
                editor.apply();
            } catch (Exception e) {
                this.exceptionHandler.reportError(e, "227");
            }
        }
    }

    /**
     * Every encrypted key name depends on this string. If either part changes, earlier entries can
     * no longer be found, because readString looks for a different encrypted name.
     */
    private String buildKey() {
        return this.identity.getKeyPrefix() + this.identity.getKeySuffix();
    }

    /**
     * Removes only the entry under the encrypted key name, not a copy still held under the plain
     * key.
     */
    private void removeEncrypted(String rawKey) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove(Base64.encodeToString(encryptValue(rawKey), Base64.NO_WRAP));
        editor.apply();
    }

    /**
     * On failure this reports the error and returns a zero-length array instead of throwing.
     */
    private byte[] encryptValue(String rawKey) {
        try {
            return this.crypt.encrypt(rawKey, buildKey());
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "228");
            return new byte[0];
        }
    }

    private boolean containsKey(String key) {
        return this.prefs.contains(key);
    }

    /**
     * Used by readString to drop a plain-key entry once its value has been copied to the encrypted
     * form.
     */
    private void removePlainKey(String key) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    @Override
    public long getProfileTime() {
        return readLong("p_d_t", 0L);
    }

    @Override
    public ProfileData getProfileData() {
        // Gson yields null for empty input, so when nothing is stored this returns null. Malformed
        // JSON also gives null, and that failure is not reported.
        try {
            String json = readString("p_d_d", "");
            return new Gson().fromJson(json, ProfileData.class);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getRetryCaz() {
        // Unlike readLong, a stored value that is not a number throws NumberFormatException out to
        // the caller. The same holds for every other getter here that calls Long.parseLong or
        // Long.valueOf directly.
        return Long.parseLong(readString("ofd_rtg_caz", "0"));
    }

    @Override
    public String getKnownSsids() {
        return readString("LAST_KNOWN_SSIDS_OBJ", "");
    }

    @Override
    public void clearAppState() {
        // Clearing removes the encrypted entry, so getAppState then parses an empty string.
        removeEncrypted("a_s");
    }

    @Override
    public long getEventDispatchTime() {
        return readLong("ofd_e_d_d", 0L);
    }

    @Override
    public long getErrorSendTime() {
        return readLong("last_error_handler_send_timestamp", 0L);
    }

    @Override
    public CachedHeartbeat getHeartbeatCache() {
        try {
            // Reads the same stored JSON that saveHeartbeatCache writes from a CallHistoryEntry,
            // mapped here onto CachedHeartbeat. getHeartbeatCacheData reads it as a
            // CallHistoryEntry instead.
            return new Gson().fromJson(readString("ofd_c_h_c_d", ""), CachedHeartbeat.class);
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "243");
            return null;
        }
    }

    @Override
    public long getRetryDbbf() {
        return Long.parseLong(readString("ofd_rtg_dbbf", "0"));
    }

    @Override
    public String getRandomId() {
        return readString("ofd_hb_random_id", "");
    }

    @Override
    public boolean isPowerOptimized() {
        // Boolean.parseBoolean is true only for "true", ignoring case; any other stored text reads
        // as false.
        return Boolean.parseBoolean(readString("s_c_u_p_o", String.valueOf(false)));
    }

    @Override
    public long getForegroundDelay() {
        try {
            // Unlike the other direct parses, a bad stored value is swallowed here and returns 0
            // without a report.
            return Long.parseLong(readString("f_g_d", "0"));
        } catch (Exception e) {
            return 0L;
        }
    }

    @Override
    public long getLastConfigSucceed() {
        return readLong("ofd_last_config_update_succeed", 0L);
    }

    @Override
    public List<Integer> getCronIds() {
        List<Integer> ids = new ArrayList<Integer>();
        // An empty stored string makes new JSONObject throw, which is reported and leaves the list
        // empty. If a later array item is not an int, the ids already added are still returned.
        String json = readString("ofd_hb_cron_ids_cache", "");

        try {
            JSONObject object = new JSONObject(json);
            JSONArray array = object.getJSONArray("cron_ids");

            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getInt(i));
            }
        } catch (JSONException | JsonParseException e) {
            this.exceptionHandler.reportError(e, "168");
        }

        return ids;
    }

    @Override
    public long getFrdMtct() {
        return Long.parseLong(readString("ofd_frd_mtct", "0"));
    }

    @Override
    public long getLastConfigAttempt() {
        return readLong("ofd_last_config_update_attempt", 0L);
    }

    @Override
    public void clearKnownSsids() {
        removeEncrypted("LAST_KNOWN_SSIDS_OBJ");
    }

    @Override
    public long getCellInfoUpdateTime() {
        return Long.parseLong(readString("cell_info_last_requested_update_timestamp", "0"));
    }

    @Override
    public long getPlainLastSent() {
        return readLong("p_l_s_t", 0L);
    }

    @Override
    public String getHeartbeatVersionInfo() {
        return readString("ofd_last_heartbeat_version_info", "");
    }

    @Override
    public long getSystemDelay() {
        try {
            return Long.parseLong(readString("s_c_d_d", "0"));
        } catch (Exception e) {
            return 0L;
        }
    }

    @Override
    public long getFrdLtct() {
        return Long.parseLong(readString("ofd_frd_ltct", "0"));
    }

    @Override
    public BiometricKeyTimes getBiometricKeyTimes() {
        // The default "[]" lets BiometricKeyTimes.fromJson parse an empty array when nothing is
        // stored.
        String json = readString("ofd_hb_cached_biometric_key_timestamps", "[]");

        try {
            return BiometricKeyTimes.fromJson(json);
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "171");
            return new BiometricKeyTimes();
        }
    }

    @Override
    public ManualTimestamps getManualTimestamps() {
        // Each of the four timestamps is read on its own, so any that is missing comes back as 0
        // while the others keep their values.
        ManualTimestamps result = new ManualTimestamps();

        result.setLastUpdate(readLong("last_manual_update_timestamp", 0L));
        result.setLastScanApps(readLong("last_manual_scanapps_timestamp", 0L));
        result.setLastClientEvent(readLong("last_manual_clientevent_timestamp", 0L));
        result.setLastEvent(readLong("last_manual_event_timestamp", 0L));

        return result;
    }

    @Override
    public ClientVersionCache getClientVersionCache() {
        String json = readString("v_c_c", "");
        return new ClientVersionCache().parse(json);
    }

    @Override
    public String getEventTimestamp() {
        // Returned as text, with the text "0" when nothing is stored.
        return readString("ofd_hb_event_timestamp", "0");
    }

    @Override
    public HashMap<String, PiCacheEntry> getPiCache() {
        HashMap<String, PiCacheEntry> result;

        try {
            // With nothing stored, Gson yields null and getEntries() throws NullPointerException.
            // That failure is reported and turns into an empty map.
            result = new Gson().fromJson(readString("ofd_pi_c_c", ""), PiCache.class).getEntries();
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "189");
            result = new HashMap<>();
        }

        return result;
    }

    @Override
    public void setEventDispatchTime(long time) {
        writeString("ofd_e_d_d", String.valueOf(time));
    }

    @Override
    public void savePhoneState(PhoneState state) {
        try {
            // Any failure here, including a null state, is swallowed with no report and nothing is
            // written.
            writeString("n_v_p_d", state.toJson());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void saveAdvertisingCache(AdvertisingCache cache) {
        try {
            writeString("n_v_g_a_c_t", cache.toJson());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void saveUserData(UserDataCache cache) {
        try {
            writeString("n_v_u_d", cache.toJson());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void saveBiometricKeyTimes(BiometricKeyTimes times) {
        try {
            writeString("ofd_hb_cached_biometric_key_timestamps", times.toJson());
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "170");
        }
    }

    @Override
    public void saveNestedVirtualization(NestedVirtualizationResult result) {
        try {
            // The stored text is what getNestedVirtualization later hands to
            // NestedVirtualizationResult's String constructor.
            writeString("e_c_d_r", result.toString());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void saveAppState(CallStats state) {
        try {
            writeString("a_s", state.toJson());
        } catch (Exception ignored) {
        }
    }

    public void saveHeartbeatCache(CallHistoryEntry entry) {
        try {
            // Written as a CallHistoryEntry through CacheSerializer. Both getHeartbeatCache and
            // getHeartbeatCacheData read this same key back.
            writeString("ofd_c_h_c_d", CacheSerializer.toJson(entry));
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "242");
        }
    }

    @Override
    public void saveClientVersionCache(ClientVersionCache cache) {
        try {
            writeString("v_c_c", cache.toJson());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void saveProfileData(ProfileData data) {
        try {
            writeString("p_d_d", new Gson().toJson(data));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void saveManualTimestamps(ManualTimestamps manual) {
        // Four separate writes, each with its own apply(). A failure in one is caught inside
        // writeString and does not stop the rest.
        writeString("last_manual_update_timestamp", "" + manual.getLastUpdate());
        writeString("last_manual_scanapps_timestamp", "" + manual.getLastScanApps());
        writeString("last_manual_clientevent_timestamp", "" + manual.getLastClientEvent());
        writeString("last_manual_event_timestamp", "" + manual.getLastEvent());
    }

    @Override
    public void addNotification(NotificationRecord record) {
        try {
            // Reads the whole list, changes it and writes it all back as one JSON document under
            // "n_list".
            LinkedList<NotificationEntry> entries = getNotificationList();
            NotificationEntry entry = new NotificationEntry();
            entry.setKey(encodeItems(new String[]{record.getPrimaryKey(), record.getSecondaryKey()}));
            entry.setTime(record.getTime());

            // Newest first, keeping at most 50 entries.
            entries.addFirst(entry);
            // With 50 entries stored, adding one makes 51 and this loop drops the oldest, leaving
            // 50. Adding the same key pair twice keeps both entries.
            while (entries.size() > 50) {
                entries.removeLast();
            }

            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();

            for (NotificationEntry item : entries) {
                JSONObject json = new JSONObject();
                json.put("key", item.getKey());
                json.put("time", item.getTime());
                array.put(json);
            }

            object.put("n_list", array);
            writeString("ofd_hb_cached_notification_list", object.toString());
        } catch (JSONException e) {
            this.exceptionHandler.reportError(e, "165");
        }
    }

    @Override
    public void setEventTimestamp(String timestamp) {
        writeString("ofd_hb_event_timestamp", timestamp);
    }

    @Override
    public void putValue(String key, String value) {
        // The caller's key is encrypted like the built-in ones, so a key equal to a built-in name
        // such as "ofd_c_k" replaces that value.
        writeString(key, value);
    }

    @Override
    public void savePiCache(HashMap<String, PiCacheEntry> cache) {
        try {
            Gson gson = new Gson();
            PiCache wrapper = new PiCache();
            wrapper.setEntries(cache);
            writeString("ofd_pi_c_c", gson.toJson(wrapper));
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "188");
        }
    }

    @Override
    public void saveCronIds(List<Integer> ids) {
        try {
            JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();

            for (Integer id : ids) {
                array.put(id);
            }

            object.put("cron_ids", array);
            writeString("ofd_hb_cron_ids_cache", object.toString());
        } catch (JSONException e) {
            this.exceptionHandler.reportError(e, "167");
        }
    }

    @Override
    public void setPlainFlag(boolean flag) {
        writeString("l_m_p", String.valueOf(flag));
    }

    @Override
    public long getTokenTimeDiff() {
        return Long.parseLong(readString("token_time_diff", "0"));
    }

    @Override
    public long getLastNotificationTime() {
        return readLong("ofd_l_pi_c_e_t", 0L);
    }

    @Override
    public NotificationEntry findNotification(NotificationRecord record) {
        // The target is rebuilt exactly as addNotification built it, so both must keep using
        // encodeItems with the same pair order.
        String target = encodeItems(new String[]{record.getPrimaryKey(), record.getSecondaryKey()});
        LinkedList<NotificationEntry> list = getNotificationList();
        NotificationEntry found = null;

        // The list is newest first, so the first match is the most recent entry for that pair;
        // null means no match.
        for (NotificationEntry entry : list) {
            if (entry.getKey().equals(target)) {
                found = entry;
                break;
            }
        }

        return found;
    }

    // A value still stored under its plain key is moved to the encrypted form on first read.
    public String readString(String key, String defaultValue) {
        try {
            // The encrypted name is computed before the plain check. The lookup works only if
            // encrypt gives the same bytes for the same key and identity on every call.
            String encKey = Base64.encodeToString(encryptValue(key), Base64.NO_WRAP);

            if (containsKey(key)) {
                // Migration example: if a plain "p_d_t" holds "5", it is removed, written again in
                // encrypted form and "5" is returned. Later calls take the encrypted branch. A
                // plain entry that is not a String makes getString throw, and the catch returns
                // the default.
                String value = this.prefs.getString(key, defaultValue);
                removePlainKey(key);
                writeString(key, value);
                return value;
            } else {
                if (containsKey(encKey)) {
                    String encoded = this.prefs.getString(encKey, defaultValue);
                    byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
                    // A decrypt failure is reported inside decryptValue and gives back the
                    // caller's default.
                    return decryptValue(bytes, defaultValue);
                }
                // Reached only when neither the plain nor the encrypted name exists.
                return defaultValue;
            }
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "226");
            return defaultValue;
        }
    }

    @Override
    public void setFrdMtct(long value) {
        writeString("ofd_frd_mtct", String.valueOf(value));
    }

    @Override
    public void setLastApplicationVersion(String version) {
        writeString("ofd_last_application_version_info", version);
    }

    @Override
    public void saveActivities(List<ApplicationActivity> activities) {
        try {
            String json = new Gson().toJson(activities);
            writeString("ofd_a_a_c", json);
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "215");
        }
    }

    @Override
    public void setPowerOptimized(boolean optimized) {
        writeString("s_c_u_p_o", String.valueOf(optimized));
    }

    @Override
    public NestedVirtualizationResult getNestedVirtualization() {
        try {
            String raw = readString("e_c_d_r", "");
            // With nothing stored, the constructor receives an empty string. If it throws, a
            // default instance is returned with no report.
            return new NestedVirtualizationResult(raw);
        } catch (Exception e) {
            return new NestedVirtualizationResult();
        }
    }

    @Override
    public String getLastApplicationVersion() {
        return readString("ofd_last_application_version_info", "");
    }

    @Override
    public void setRtgDxfl(long value) {
        writeString("ofd_rtg_dxfl", String.valueOf(value));
    }

    @Override
    public void setHeartbeatVersionInfo(String value) {
        writeString("ofd_last_heartbeat_version_info", value);
    }

    @Override
    public long getHeartbeatTimeSync() {
        return Long.parseLong(readString("ofd_hb_time_sync_last_time_saved", "0"));
    }

    @Override
    public void setTokenTimeDiff(long value) {
        writeString("token_time_diff", String.valueOf(value));
    }

    @Override
    public void setSystemLanguage(String language) {
        writeString("s_c_l", language);
    }

    public LinkedList<NotificationEntry> getNotificationList() {
        try {
            LinkedList<NotificationEntry> list = new LinkedList<>();
            // Before the first addNotification nothing is stored, so parsing "" fails. That
            // failure is reported as "166" and an empty list is returned.
            String json = readString("ofd_hb_cached_notification_list", "");
            JSONObject object = new JSONObject(json);
            JSONArray array = object.getJSONArray("n_list");

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                NotificationEntry entry = new NotificationEntry();
                entry.setKey(item.getString("key"));
                entry.setTime(item.getLong("time"));
                list.add(entry);
            }

            return list;
        } catch (JSONException | JsonParseException e) {
            this.exceptionHandler.reportError(e, "166");
            return new LinkedList<>();
        }
    }

    @Override
    public long getLastSentTime() {
        return readLong("ofd_l_s_t", 0L);
    }

    @Override
    public String getEncryptedValue(String key) {
        // Returns the decrypted text under any caller-chosen key, with an empty default, and is
        // the read side of putValue.
        return readString(key, "");
    }

    @Override
    public void setConfigAttempt(long value) {
        writeString("ofd_last_config_update_attempt", "" + value);
    }

    @Override
    public AdvertisingCache getNetworkCache() {
        String json = readString("n_v_g_a_c_t", "");
        return new AdvertisingCache().parse(json);
    }

    @Override
    public void setFrdTtct(long value) {
        writeString("ofd_frd_ttct", String.valueOf(value));
    }

    @Override
    public void setClientId(String id) {
        writeString("ofd_hb_client_id", id);
    }

    @Override
    public void clearHeartbeatCache() {
        try {
            // Removes the key shared by getHeartbeatCache and getHeartbeatCacheData, so both
            // return null afterwards.
            removeEncrypted("ofd_c_h_c_d");
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "244");
        }
    }

    @Override
    public void setLtctTime(long value) {
        writeString("ofd_l_pi_c_e_t", String.valueOf(value));
    }

    @Override
    public void setRandomId(String id) {
        writeString("ofd_hb_random_id", id);
    }

    @Override
    public PhoneState getPhoneState() {
        String json = readString("n_v_p_d", "");
        return new PhoneState().parse(json);
    }

    @Override
    public void setTimeSyncTime(long time) {
        writeString("ofd_hb_time_sync_last_time_saved", String.valueOf(time));
    }

    @Override
    public void setKnownSsids(String ssids) {
        writeString("LAST_KNOWN_SSIDS_OBJ", ssids);
    }

    @Override
    public String getSystemLanguage() {
        // Defaults to "pt" when no language has been saved.
        return readString("s_c_l", "pt");
    }

    @Override
    public void setRtgDdp(long value) {
        writeString("ofd_rtg_ddp", String.valueOf(value));
    }

    @Override
    public long getRtgDdp() {
        return Long.parseLong(readString("ofd_rtg_ddp", "0"));
    }

    @Override
    public void setRtgDmmomp(long value) {
        writeString("ofd_rtg_dmmomp", String.valueOf(value));
    }

    @Override
    public long getTsId() {
        // Long.valueOf gives a boxed Long that is unboxed on return.
        return Long.valueOf(readString("ofd_ts_id", "0"));
    }

    @Override
    public void setRtgIslfs(long value) {
        writeString("ofd_rtg_islfs", String.valueOf(value));
    }

    @Override
    public void clearProfileData() {
        try {
            removeEncrypted("p_d_d");
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setSystemDelay(long delay) {
        writeString("s_c_d_d", Long.toString(delay));
    }

    @Override
    public long getRtgIslfs() {
        return Long.parseLong(readString("ofd_rtg_islfs", "0"));
    }

    @Override
    public void setRetryCaz(long value) {
        writeString("ofd_rtg_caz", String.valueOf(value));
    }

    @Override
    public long getConfirmCalledTime() {
        return Long.parseLong(readString("token_time_confirm_called", "0"));
    }

    @Override
    public void setProfileTime(long time) {
        writeString("p_d_t", String.valueOf(time));
    }

    @Override
    public long getFrdDtct() {
        return Long.parseLong(readString("ofd_frd_dtct", "0"));
    }

    @Override
    public void setFrdLtct(long value) {
        writeString("ofd_frd_ltct", String.valueOf(value));
    }

    @Override
    public long getRtgLtct() {
        return Long.parseLong(readString("ofd_rtg_ltct", "0"));
    }

    @Override
    public void setRtgLtct(long value) {
        writeString("ofd_rtg_ltct", String.valueOf(value));
    }

    @Override
    public long getRtgDxfl() {
        return Long.parseLong(readString("ofd_rtg_dxfl", "0"));
    }

    @Override
    public void setConfirmCalledTime(long value) {
        writeString("token_time_confirm_called", String.valueOf(value));
    }

    @Override
    public long getFrdTtct() {
        return Long.parseLong(readString("ofd_frd_ttct", "0"));
    }

    @Override
    public void setTsId(long id) {
        writeString("ofd_ts_id", String.valueOf(id));
    }

    @Override
    public UserDataCache getNetworkUserData() {
        String json = readString("n_v_u_d", "");
        return new UserDataCache().parse(json);
    }

    @Override
    public void setFrdDtct(long value) {
        writeString("ofd_frd_dtct", String.valueOf(value));
    }

    @Override
    public CallStats getAppState() {
        String json = readString("a_s", "");
        return new CallStats().parse(json);
    }

    @Override
    public void setForegroundDelay(long delay) {
        try {
            writeString("f_g_d", Long.toString(delay));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setCellInfoUpdateTime(long value) {
        writeString("cell_info_last_requested_update_timestamp", String.valueOf(value));
    }

    @Override
    public boolean isPlainFlagSet() {
        // Reads back the flag saved by setPlainFlag; anything other than "true" counts as false.
        return Boolean.parseBoolean(readString("l_m_p", String.valueOf(false)));
    }

    @Override
    public long getRtgCap() {
        return Long.parseLong(readString("ofd_rtg_cap", "0"));
    }

    @Override
    public void setRtgCap(long value) {
        writeString("ofd_rtg_cap", String.valueOf(value));
    }

    @Override
    public CallHistoryEntry getHeartbeatCacheData() {
        try {
            return new Gson().fromJson(readString("ofd_c_h_c_d", ""), CallHistoryEntry.class);
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "243");
            return null;
        }
    }

    @Override
    public void setLastSentTime(long value) {
        writeString("ofd_l_s_t", String.valueOf(value));
    }

    @Override
    public List<ApplicationActivity> getActivities() {
        List<ApplicationActivity> result;

        try {
            Gson gson = new Gson();
            // With nothing stored, Gson yields a null array and Arrays.asList throws
            // NullPointerException. That failure is reported and gives an empty list. The result
            // is copied into an ArrayList so callers can add to or remove from it.
            ApplicationActivity[] array = gson.fromJson(readString("ofd_a_a_c", ""), ApplicationActivity[].class);
            result = new ArrayList<>(Arrays.asList(array));
        } catch (Exception e) {
            this.exceptionHandler.reportError(e, "216");
            result = new ArrayList<>();
        }

        return result;
    }

    @Override
    public void setLastErrorSendTime(long time) {
        writeString("last_error_handler_send_timestamp", "" + time);
    }

    @Override
    public long getRtgDmmomp() {
        return Long.parseLong(readString("ofd_rtg_dmmomp", "0"));
    }

    @Override
    public void setLastConfigSucceed(long value) {
        writeString("ofd_last_config_update_succeed", "" + value);
    }

    @Override
    public String getClientId() {
        return readString("ofd_hb_client_id", "");
    }

    @Override
    public void setRtgDbbf(long value) {
        writeString("ofd_rtg_dbbf", String.valueOf(value));
    }

    // The next three are written at start through putValue, under these same keys.
    @Override
    public String getContentKey() {
        return readString("ofd_c_k", "");
    }

    @Override
    public long getRequestTtl() {
        // Goes through readLong, so a missing or non-numeric value gives 0.
        return readLong("ofd_r_ttl", 0L);
    }

    @Override
    public boolean isRooted() {
        // False unless the stored text is "true", ignoring case.
        return Boolean.parseBoolean(readString("ofd_d_r", String.valueOf(false)));
    }
}
