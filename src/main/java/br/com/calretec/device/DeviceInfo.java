/*
 * Gathers device, OS, storage, network, proxy, telephony and call-state facts, each through its
 * own public getter. Shared helpers feed several getters: getActiveNetworkInfo backs
 * getNetworkType and isNetworkConnected, getExternalCacheDirPath backs the external cache byte
 * counts, and getSystemProxy with the exclusion and PAC helpers builds getProxyData. Checks
 * against stored session data go through prefsStore and crypto, both supplied to the constructor.
 * Most getters catch their own exceptions and fall back to "", 0, false or null, and many report
 * the exception to errorReporter with a code string; no call order between getters is required.
 */
package br.com.calretec.device;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.Context.CONNECTIVITY_SERVICE;
import static android.content.Context.TELEPHONY_SERVICE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import androidx.core.content.PermissionChecker;

import br.com.calretec.data.PrefsStore;
import br.com.calretec.heartbeat.crypto.MidCrypt;
import br.com.calretec.heartbeat.utils.OFDException;
import br.com.calretec.profile.ProfileData;
import br.com.calretec.usage.UsageTracker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DeviceInfo {

    private final Context context;
    /**
     * Supplies the session's package list and the UsageTracker read by isSuspiciousEnvironment.
     */
    private final PrefsStore prefsStore;
    private final OFDException errorReporter;
    /**
     * Consulted by hasSuspiciousPackage and isSuspiciousEnvironment.
     */
    private final MidCrypt crypto;

    public DeviceInfo(final Context context, final PrefsStore prefsStore, final MidCrypt crypto, OFDException errorReporter) {
        this.context = context;
        this.prefsStore = prefsStore;
        this.crypto = crypto;
        this.errorReporter = errorReporter;
    }

    private boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Calls the static checkSelfPermission(Context, String) of the named compat class through
     * reflection, only for READ_PHONE_STATE, so whichever support library is present can be used;
     * the boxed result is parsed back to an int.
     */
    private int checkPermissionReflective(String className) {
        int status;
        try {
            Class<?> compatClass = Class.forName(className);
            Method checkSelfPermission = compatClass.getMethod("checkSelfPermission", Context.class, String.class);
            status = Integer.parseInt(checkSelfPermission.invoke(null, context, READ_PHONE_STATE).toString());
        } catch (Exception e) {
            // -999 marks any failure, e.g. the class is absent, and getSimSerialNumber uses it to
            // decide whether to try the next class name.
            status = -999;
        }

        return status;
    }

    /**
     * Null covers both no active network and a failure getting the connectivity service, so
     * callers need only a null check.
     */
    private NetworkInfo getActiveNetworkInfo() {
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            return connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops null and empty entries; e.g. ["", "localhost"] gives ["localhost"], while [""] or a
     * null proxy gives null rather than an empty list.
     */
    private List<String> getProxyExclusions(ProxyInfo proxyInfo) {
        List<String> exclusions = new ArrayList<>();
        if (proxyInfo != null) {
            for (String ex : proxyInfo.getExclusionList()) {
                if (ex != null && !ex.isEmpty()) {
                    exclusions.add(ex);
                }
            }
        }
        return exclusions.isEmpty() ? null : exclusions;
    }

    private String getPacUrl(ProxyInfo proxyInfo) {
        if (proxyInfo != null) {
            final String scheme = proxyInfo.getPacFileUrl().getScheme();
            final String encodedSchemeSpecificPart = proxyInfo.getPacFileUrl().getEncodedSchemeSpecificPart();
            if (scheme != null && !scheme.isEmpty() && encodedSchemeSpecificPart != null && !encodedSchemeSpecificPart.isEmpty()) {
                return String.format("%s:%s", scheme, encodedSchemeSpecificPart);
            }
        }
        return null;
    }

    private String getExternalCacheDirPath(){
        String externalCachePath = null;
        File[] externalCaches = context.getExternalCacheDirs();
        // Only the second entry, a secondary external volume, is used; with zero or one entries,
        // or a null second entry, the path stays null.
        if(externalCaches.length > 1){
            File externalCache = externalCaches[1];
            if(externalCache != null){
                externalCachePath = externalCache.getPath();
            }
        }
        return externalCachePath;
    }

    public boolean hasSuspiciousPackage() {
        try {
            // Stops at the first package crypto flags; an empty list gives false.
            for (String pkg : prefsStore.getSession().getSuspiciousPackages()) {
                if (crypto.isFlagged(pkg)) {
                    return true;
                }
            }
        } catch (IOException | JSONException e) {
            // Reading the session can fail with IO or JSON errors; these are reported and the
            // method answers false.
            errorReporter.reportError(e, "008");
        }
        return false;
    }

    public boolean isAdbEnabled() {
        // The default of 0 makes a missing setting count as disabled.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
    }

    public boolean isEmulator(){
        // Case-insensitive match on "generic" anywhere in the build fingerprint; a fingerprint
        // without it is not treated as an emulator.
        return Build.FINGERPRINT.toLowerCase().contains("generic");
    }

    public String getBuildFingerprint() {
       String fingerprint = "";
        try{
            fingerprint = Build.FINGERPRINT;
        }catch (Exception e) {
            errorReporter.reportError(e, "125");
        }
        return fingerprint;
    }

    public String getAndroidId(){
        String androidId = "";
        try {
            // The setting can come back null when absent; only an exception keeps the "" default.
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }catch (Exception e){
            errorReporter.reportError(e, "124");
        }
        return androidId;
    }

    public String getSdkVersion(){
        String sdkVersion = "";
        try {
            sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        }catch (Exception e){
            errorReporter.reportError(e, "121");
        }
        return sdkVersion;
    }

    public String getOsVersion(){
        return Build.VERSION.RELEASE;
    }

    public String getDefaultSmsPackage(){
        return Telephony.Sms.getDefaultSmsPackage(context);
    }

    public long getExternalFreeBytes() {
        try {
            // Measures the primary external storage root; any failure is reported and yields 0.
            String rootPath = Environment.getExternalStorageDirectory().getPath();
            StatFs statFS = new StatFs(rootPath);
            return statFS.getFreeBytes();
        } catch (Exception e) {
            errorReporter.reportError(e, "127");
            return 0L;
        }
    }

    public long getExternalCacheFreeBytes() {
        try {
            long freeBytes = 0;
            String externalCachePath = getExternalCacheDirPath();

            // Returns 0 unless primary external storage is mounted and a secondary cache path
            // exists; a StatFs failure on that path is reported and also yields 0.
            if(this.isExternalStorageMounted() && externalCachePath != null){
                StatFs statFs = new StatFs(externalCachePath);
                freeBytes = statFs.getFreeBytes();
            }

            return freeBytes;

        } catch (Exception e) {
            errorReporter.reportError(e, "129");
            return 0L;
        }
    }

    public String getBuildHost() {
        String buildHost = "";
        try {
            // A null Build.HOST leaves the "" default.
            if (Build.HOST != null) {
                buildHost = Build.HOST;
            }

        } catch (Exception e) {
            errorReporter.reportError(e, "134");
        }
        return buildHost;
    }

    public String getSubscriberId() {
        String subscriberId = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
            int sdkVersion = Build.VERSION.SDK_INT;

            // Android 10+
            if (sdkVersion >= Build.VERSION_CODES.Q) {
                return subscriberId;
            }

            // Android 6 to 9: without the phone-state permission, "" is returned.
            if (sdkVersion >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(READ_PHONE_STATE) != PERMISSION_GRANTED) return subscriberId;
            }
            // Reached below Android 6, where permissions are granted at install, or on 6 to 9 with
            // READ_PHONE_STATE granted.
            subscriberId = telephonyManager.getSubscriberId();
        } catch (Exception e) {
            errorReporter.reportError(e, "130");
        }
        return subscriberId;
    }

    public String getWifiMacAddress(){
        String wifiMacAddress = "";

        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            // A missing Wi-Fi service or connection info throws, which is reported and leaves "".
            wifiMacAddress = info.getMacAddress();
        } catch (Exception e) {
            errorReporter.reportError(e, "136");
        }

        return wifiMacAddress;

    }

    /**
     * Returns the manufacturer for the device
     * @return the manufacturer for the device
     */
    public String getManufacturer(){
        return Build.MANUFACTURER;
    }

    /**
     * Returns the end-user-visible model name for the device.
     * @return String representing the device model
     */
    public String getModel(){
        return Build.MODEL;
    }

    public String getNetworkType() {
        String network = "";

        try {
            final NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
            // No active network or a disconnected one yields "NOT_CONNECTED"; a connected network
            // that is neither Wi-Fi nor mobile, e.g. Ethernet, leaves "".
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "WIFI";
                } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    final int subType = activeNetworkInfo.getSubtype();
                    // Maps the mobile subtype to a generation label; a subtype not listed, such as
                    // 0, comes back as its number, here "0".
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            return "2G";
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case 19:
                            return "4G";
                        case TelephonyManager.NETWORK_TYPE_NR:
                            return "5G";
                        default:
                            return "" + subType;
                    }
                }
            } else {
                network = "NOT_CONNECTED";
            }
        } catch (Exception e) {}

        // Any exception is swallowed without reporting and the current value, normally "", is
        // returned.
        return network;
    }

    protected ProxyInfo getSystemProxy() {
        try {
            // From Android 6 the HTTP proxy of the active network's link properties is used; older
            // releases fall back to the JVM http.proxyHost and http.proxyPort properties.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = conn.getActiveNetwork();
                if (network != null) {
                    LinkProperties linkProperties = conn.getLinkProperties(network);
                    if (linkProperties != null) {
                        return linkProperties.getHttpProxy();
                    }
                }
            } else {
                final String host = System.getProperty("http.proxyHost");
                final String port = System.getProperty("http.proxyPort");
                if (host != null && port != null) {
                    // A non-numeric port throws NumberFormatException, which is swallowed so the
                    // method returns null.
                    return ProxyInfo.buildDirectProxy(host, Integer.parseInt(port));
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    public ProfileData getProxyData() {
        try {
            // Proxy data is built only while a network is connected; otherwise, with no proxy, or
            // on any exception, null is returned.
            if(isNetworkConnected()) {
                ProxyInfo proxy = getSystemProxy();
                if (proxy != null) {
                    ProfileData data = new ProfileData();
                    data.setHost(proxy.getHost());
                    // The port is stored as text, e.g. 8080 becomes "8080"; exclusions and PAC URL
                    // may be null.
                    data.setPort(String.valueOf(proxy.getPort()));
                    data.setExclusions(getProxyExclusions(proxy));
                    data.setPacUrl(getPacUrl(proxy));
                    return data;
                }
            }
        } catch (Exception e) {}

        return null;
    }

    public String getSimSerialNumber() {
       String simSerialNumber = "";
        try{
            int sdkVersion = Build.VERSION.SDK_INT;

            int readPhoneStatePermission;
            String className;

            // Android 10+
            if (sdkVersion >= Build.VERSION_CODES.Q) {
                return simSerialNumber;
            }

            // The AndroidX compat class is tried first, and the older support library class is
            // tried only when the first attempt returned the -999 marker.
            className = "androidx.core.app.ActivityCompat";
            readPhoneStatePermission = this.checkPermissionReflective(className);

            if (readPhoneStatePermission == -999) {
                className = "android.support.v4.app.ActivityCompat";
                readPhoneStatePermission = this.checkPermissionReflective(className);
            }

            // If neither class loads the status stays -999, which never equals PERMISSION_GRANTED,
            // so the serial stays "".
            boolean canReadPhoneState = readPhoneStatePermission == PERMISSION_GRANTED;
            if(canReadPhoneState){
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
                // A null serial keeps the "" default.
                if(telephonyManager.getSimSerialNumber() != null) {
                    simSerialNumber = telephonyManager.getSimSerialNumber();
                }
            }
        }catch (Exception e){
            errorReporter.reportError(e, "135");
        }
        return simSerialNumber;
    }

    public long getTotalStorageBytes() {
        long internalStorageBytes = 0L;

        try {
            String rootPath = Environment.getRootDirectory().getAbsolutePath();
            StatFs rootStat = new StatFs(rootPath);

            String downloadCachePath = Environment.getDownloadCacheDirectory().getPath();
            StatFs downloadCacheStat = new StatFs(downloadCachePath);

            String dataPath = Environment.getDataDirectory().getAbsolutePath();
            StatFs dataStat = new StatFs(dataPath);

            // The total is the sum of the system, data and download cache filesystems; e.g. 4 GB +
            // 50 GB + 1 GB gives 55 GB.
            internalStorageBytes = rootStat.getTotalBytes() + dataStat.getTotalBytes();
            return internalStorageBytes + downloadCacheStat.getTotalBytes();
        } catch (Exception e) {
            errorReporter.reportError(e, "126");
            return 0L;
        }
    }

    public long getExternalCacheTotalBytes() {
        try {
           long totalBytes = 0;
            String externalCachePath = getExternalCacheDirPath();

            // Same guard as getExternalCacheFreeBytes: 0 unless storage is mounted and a secondary
            // cache path exists.
            if(this.isExternalStorageMounted() && externalCachePath != null){
                StatFs statFs = new StatFs(externalCachePath);
                totalBytes = statFs.getTotalBytes();
            }

            return totalBytes;

        } catch (Exception e) {
            errorReporter.reportError(e, "128");
            return 0L;
        }
    }

    public boolean isNetworkConnected() {
        boolean isNetworkConnected = false;
        try {
            NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
            // Uses the same null-or-disconnected rule as getNetworkType, so both agree on when
            // there is no connection.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                isNetworkConnected = true;
            }
        } catch (Exception e) {}
        return isNetworkConnected;
    }

    /**
     * Check if developer options are enabled on the device
     * @return isDevelopmentSettingsEnabled
     */
    public boolean isDevelopmentSettingsEnabled(){
        // The default of 0 makes a missing setting read as disabled.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0;
    }

    public boolean isSuspiciousEnvironment(){
       UsageTracker usageTracker = UsageTracker.getInstance(prefsStore);
       // Crypto reporting compromise is checked first and short-circuits; otherwise any usage
       // count above 0 marks the environment as suspicious.
       return crypto.isCompromised() || usageTracker.getCount() > 0;
    }

    //status de chamada (telefonia ou VoIP)
    public Integer getCallOrAudioStatus(){
        Integer status = null;

        boolean isInCall = this.isInCall();
        boolean isAudioInCall = this.isAudioInCallMode();

        // Either a telephony call or an in-call audio mode counts; the result is 1 or null, never
        // 0, so callers must treat null as not in a call.
        if(isInCall || isAudioInCall){
            status = 1;
        }

        return status;
    }

    //status em chamada
    public boolean isInCall() {
        boolean isInCall = false;

        try {
            // Without READ_PHONE_STATE the call state is not read and false is returned.
            if (PermissionChecker.checkSelfPermission(context, READ_PHONE_STATE) == PermissionChecker.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
                // A missing telephony service is treated as idle.
                final int callState = telephonyManager != null ? telephonyManager.getCallState() : TelephonyManager.CALL_STATE_IDLE;

                // Only OFFHOOK, an active or dialing call, counts; a ringing phone does not.
                if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    isInCall = true;
                }
            }
        } catch (Exception e) {
            errorReporter.reportError(e, "235");
            isInCall = false;
        }

        return isInCall;
    }

    public boolean isAudioInCallMode() {
        boolean isAudioInCallMode = false;

        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // MODE_IN_COMMUNICATION covers VoIP-style audio and MODE_IN_CALL covers telephony
                // calls, matching the call-or-VoIP status above.
                if ((audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) || (audioManager.getMode() == AudioManager.MODE_IN_CALL)) {
                    isAudioInCallMode = true;
                }
            }
        } catch (Exception e) {
            errorReporter.reportError(e, "241");
            isAudioInCallMode = false;
        }

        return isAudioInCallMode;
    }
}
