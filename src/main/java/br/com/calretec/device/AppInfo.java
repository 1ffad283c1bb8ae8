/*
 * Reports facts about the running app itself: its debug flag, version, install and update times,
 * package name, the grant status of each permission, whether one of its notification listeners is
 * enabled, and whether its process is in the foreground. Package metadata is fetched once and
 * cached in packageInfo for the version and time getters, while the permission map does its own
 * lookup with permission data. Failures are swallowed, so getters return false, "", 0 or a partial
 * map, and several first pass the exception to errorReporter with a code string.
 */
package br.com.calretec.device;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import br.com.calretec.heartbeat.utils.OFDException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AppInfo {
    /**
     * Filled lazily by getPackageInfo and reused afterwards; it holds no permission data because
     * it is fetched with flags 0.
     */
    private PackageInfo packageInfo;
    private Context context;
    private OFDException errorReporter;
    /**
     * Secure setting whose value lists the enabled notification listener components, separated by
     * colons.
     */
    private final String notificationListenersKey = "enabled_notification_listeners";
    /**
     * Key under which getPermissionStatuses records the notification listener state, since that
     * access is switched on in settings rather than granted at runtime.
     */
    private final String notificationPermission = "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE";

    public AppInfo(Context context, OFDException errorReporter) {
        this.context = context;
        this.errorReporter = errorReporter;
    }

    /**
     * Fetches and caches on first use; a NameNotFoundException leaves the cache null, so the next
     * call tries again.
     */
    private PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        if (packageInfo == null) {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        return packageInfo;
    }

    public boolean isDebuggable() {
        boolean isDebuggable = false;
        try {
            // Tests the FLAG_DEBUGGABLE bit of the application flags; any nonzero result means the
            // app is built debuggable.
            isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }catch (Exception e) {
            errorReporter.reportError(e, "131");
        }

        return isDebuggable;
    }

    public String getVersionName() {
        try {
            return this.getPackageInfo().versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields an empty version name without a call to errorReporter.
            return "";
        }
    }

    public long getFirstInstallTime() {
        try {
            // Milliseconds since the epoch as PackageInfo reports it; 0 is returned on failure.
            return this.getPackageInfo().firstInstallTime;
        } catch(Exception e) {
            errorReporter.reportError(e, "132");
            return 0;
        }
    }

    public long getLastUpdateTime() {
        try {
            return this.getPackageInfo().lastUpdateTime;
        } catch(Exception e) {
            errorReporter.reportError(e, "133");
            return 0;
        }
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public HashMap<String, String> getPermissionStatuses() {
        HashMap<String,String> permissions = new HashMap<>();
        try {
            // A separate lookup with GET_PERMISSIONS is needed because the cached packageInfo was
            // fetched without permission data.
            String[] requestedPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // An app that requests no permissions gets a null array.
            if (requestedPermissions == null) requestedPermissions = new String[0];

            // Runtime grants exist only from Android 6; on older releases requested permissions
            // were granted at install, so all are recorded as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String requestedPermission : requestedPermissions) {
                    boolean isGranted = context.checkSelfPermission(requestedPermission) == PackageManager.PERMISSION_GRANTED;
                    permissions.put(requestedPermission, isGranted ? "PERMISSION_GRANTED" : "PERMISSION_DENIED");
                }
            } else {
                for (String requestedPermission : requestedPermissions) {
                    permissions.put(requestedPermission, "PERMISSION_GRANTED");
                }
            }
            // Added after the loops, so it overwrites any entry with the same name from the
            // requested list.
            permissions.put(notificationPermission, isNotificationListenerEnabled() ? "PERMISSION_GRANTED" : "PERMISSION_DENIED");
        } catch(PackageManager.NameNotFoundException e) {
            errorReporter.reportError(e, "014");
        }

        return permissions;
    }

    public boolean isNotificationListenerEnabled() {
        String pkgName = context.getPackageName();
        String flat = Settings.Secure.getString(context.getContentResolver(), notificationListenersKey);
        if (!TextUtils.isEmpty(flat)) {
            // Each entry is a flattened component name, e.g. "com.example/.Listener:br.x/.Svc"
            // splits into two entries, and with pkgName "br.x" the second matches and true is
            // returned.
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // Unparsable entries come back null and are skipped.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isAppInForeground() {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfo = manager.getRunningAppProcesses();
            final String pkg = context.getPackageName();

            // Only a process named exactly like the package and marked IMPORTANCE_FOREGROUND
            // counts; a secondary process such as "pkg:remote" does not match.
            for (ActivityManager.RunningAppProcessInfo app : procInfo) {
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && app.processName.equals(pkg)) {
                    return true;
                }
            }
        } catch (NullPointerException e) {}
        // Reached when no process matched, or when a null manager or process list threw the caught
        // NullPointerException.
        return false;
    }
}
