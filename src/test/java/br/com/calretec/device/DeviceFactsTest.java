/*
 * Checks device and app facts against the Robolectric runtime and pins the pipe-separated query
 * that RequestParams builds from them. The first two tests fix the query format: which setter or
 * named param maps to which numbered field, the order the fields come out in, and which values are
 * left out. The other tests show that DeviceInfo's answers need more than one source. A suspicious
 * package must be both listed in the saved session and installed. Call state counts only once
 * READ_PHONE_STATE is granted, or comes from an in-call audio mode.
 */
package br.com.calretec.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import br.com.calretec.data.PrefsStore;
import br.com.calretec.data.RequestParams;
import br.com.calretec.heartbeat.crypto.MidCrypt;
import br.com.calretec.heartbeat.utils.OFDException;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final OFDException errors = new OFDException(new PrefsStore(ctx));
    /**
     * DeviceInfo reads prefs through its own PrefsStore over the same context; the
     * suspicious-package test relies on a session saved through yet another PrefsStore being
     * visible here.
     */
    private final DeviceInfo device = new DeviceInfo(ctx, new PrefsStore(ctx), new MidCrypt(ctx), errors);
    private final AppInfo app = new AppInfo(ctx, errors);

    @Test
    public void factsFollowTheDeviceAndFillTheQuery() {
        assertEquals("35", device.getSdkVersion());
        assertEquals("1.0", app.getVersionName());
        RequestParams params = new RequestParams();
        params.setPackageName(app.getPackageName());
        params.setAppVersion(app.getVersionName());
        params.setDebuggable(false);
        params.setOsVersion(device.getOsVersion());
        params.setManufacturer(device.getManufacturer());
        params.setDeviceModel(device.getModel());
        params.setExtendedFlag(false);
        // The field order is fixed by buildQuery, not by the order of the setter calls: the app
        // version is set second but comes last as 2=1.0. Both false flags add nothing, and 3=30 is
        // present although no setter for it is called here.
        assertEquals("3|28=com.selsanix.ofd.host|1=" + Build.VERSION.RELEASE + "|3=30|6=" + Build.MODEL
                + "|7=" + Build.MANUFACTURER + "|2=1.0", params.buildQuery());
    }

    @Test
    public void queryRoutesNamedParamsFormatsCoordinatesAndDropsEmptyValues() {
        RequestParams params = new RequestParams();
        params.putParam("USER_PARAM1", "model");
        params.putParam("USER_PARAM2", "maker");
        params.putParam("USER_PARAM3", "1080x1920");
        params.putParam("USER_PARAM4", "pt-BR");
        params.putParam("CLIENT_NAME", "net");
        params.putParam("k", "v");
        params.setLatitude("-23.5");
        params.setLongitude("east");
        params.setLongitude(null);
        params.setOsVersion("");
        params.setPackageName(null);
        params.setDebuggable(true);
        params.setExtendedFlag(true);
        // USER_PARAM1 to USER_PARAM4 go to fields 6, 7, 8 and 32, CLIENT_NAME goes to 9, and any
        // other key goes to a trailing 5=key:value. Latitude -23.5 is written with five decimals
        // as 107=-23.50000. The longitude was last set to null and is left out, as are the empty
        // OS version and the null package. The two true flags give 56=1 and 63=262144.
        assertEquals("3|107=-23.50000|3=30|9=net|6=model|7=maker|8=1080x1920|32=pt-BR|56=1|63=262144|5=k:v",
                params.buildQuery());
    }

    @Test
    public void suspiciousPackageNeedsAListedInstalledPackage() {
        assertFalse(device.hasSuspiciousPackage());
        new PrefsStore(ctx).saveSession("c1", "{\"packages\":[\"com.example.rootcloak\"]}");
        // Listing the package in the saved session is not enough; it must also be installed before
        // the check turns true.
        assertFalse(device.hasSuspiciousPackage());
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.rootcloak";
        shadowOf(ctx.getPackageManager()).installPackage(pkg);
        assertTrue(device.hasSuspiciousPackage());
    }

    @Test
    public void anAppThatRequestsNoPermissionsReportsOnlyTheNotificationListener() {
        PackageInfo bare = new PackageInfo();
        bare.packageName = "com.example.bare";
        shadowOf(ctx.getPackageManager()).installPackage(bare);
        AppInfo bareApp = new AppInfo(new ContextWrapper(ctx) {
            @Override
            public String getPackageName() {
                return bare.packageName;
            }
        }, errors);
        // The package requests no permissions, yet the map still holds exactly one entry, the
        // notification listener, reported as denied.
        assertEquals(Map.of("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", "PERMISSION_DENIED"),
                bareApp.getPermissionStatuses());
    }

    @Test
    public void callStatusNeedsPermissionForTelephonyOrAnInCallAudioMode() {
        TelephonyManager telephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // An off-hook call state is ignored while READ_PHONE_STATE is not granted.
        assertFalse(device.isInCall());
        assertNull(device.getCallOrAudioStatus());

        shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(device.isInCall());
        assertEquals(Integer.valueOf(1), device.getCallOrAudioStatus());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Once telephony is idle again, the status is null until the audio mode is changed.
        assertNull(device.getCallOrAudioStatus());
        ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        // MODE_IN_CALL gives 1 here while the telephony state is idle; the permission is still
        // granted at this point.
        assertEquals(Integer.valueOf(1), device.getCallOrAudioStatus());
    }
}
