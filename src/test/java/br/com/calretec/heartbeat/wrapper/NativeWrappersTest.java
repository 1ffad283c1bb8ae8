/*
 * Checks the native-backed wrappers against what the test can read for itself on this machine: su
 * binaries and a Superuser apk on disk, the /system mount options, the hypervisor CPU flag and
 * this process's TracerPid. Each expected value is rebuilt in Java from the same files, so the
 * assertions hold on any host, whether those traits are present or not. The digest test also
 * checks that IdentificatorImpl stores its two digests in DigestStore and that they match the
 * static getDigest calls.
 */
package br.com.calretec.heartbeat.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.com.calretec.data.DigestStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wrappers call libdigest (stubs/digest), whose answers must follow this machine. */
@RunWith(RobolectricTestRunner.class)
public class NativeWrappersTest {

    @Before
    public void loadLibrary() {
        // System.loadLibrary("digest") runs in IdentificatorImpl's static initializer.
        assertFalse("libdigest not loaded", IdentificatorImpl.getDigest(1).isEmpty());
    }

    private static List<String> lines(String path) {
        try {
            // ISO-8859-1 maps every byte to a character, so no file content makes decoding fail.
            return Files.readAllLines(Paths.get(path), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            // Any read error gives an empty list, which leaves the matching expectation below
            // false, so on a host without these /proc files the wrappers are expected to report
            // nothing.
            return Arrays.asList();
        }
    }

    @Test
    public void digestsAreStableAndCachedInTheStore() {
        Context ctx = RuntimeEnvironment.getApplication();
        DigestStore store = new DigestStore(ctx);
        // Reset first, so the digests come from the native code and not from values stored by an
        // earlier run.
        store.reset();
        IdentificatorImpl id = new IdentificatorImpl(ctx, store);
        String d1 = id.getDigest1();
        String d2 = id.getDigest2();
        System.out.println("NativeWrappersTest digest1=" + d1 + " digest2=" + d2);
        assertFalse(d1.isEmpty());
        assertFalse(d2.isEmpty());
        assertEquals(d1, store.getDigest1());
        assertEquals(d2, store.getDigest2());
        assertEquals(d1, IdentificatorImpl.getDigest(1));
        assertEquals(d2, IdentificatorImpl.getDigest(2));
        // A fresh instance with a fresh store gives the same first digest, so the value depends on
        // the machine and not on the store.
        assertEquals(d1, new IdentificatorImpl(ctx, new DigestStore(ctx)).getDigest1());
    }

    @Test
    public void rootChecksFollowTheFileSystem() {
        RootGiskWrapper root = new RootGiskWrapper();
        boolean su = false;
        for (String p : new String[] {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"}) {
            su |= new File(p).exists();
        }
        assertEquals(su, root.hasSuBinary());
        assertEquals(new File("/system/app/Superuser.apk").exists(), root.hasSuperUserApk());
        boolean rw = false;
        for (String line : lines("/proc/mounts")) {
            String[] f = line.split(" ");
            // The fields are device, mount point, type and options. Appending a comma makes
            // options of just rw match as well as rw,relatime, while ro,relatime does not.
            rw |= f.length > 3 && f[1].equals("/system") && (f[3] + ",").startsWith("rw,");
        }
        assertEquals(rw, root.hasRwSystem());
    }

    @Test
    public void emulatorTraitsFollowCpuinfo() {
        boolean hypervisor = false;
        for (String line : lines("/proc/cpuinfo")) {
            hypervisor |= line.startsWith("flags") && Arrays.asList(line.split("\\s+")).contains("hypervisor");
        }
        assertEquals(hypervisor, new EmulatorDetectionWrapper().listEmulatorTraits().contains("hypervisor"));
    }

    @Test
    public void debuggerAttachedFollowsTracerPid() {
        boolean traced = false;
        for (String line : lines("/proc/self/status")) {
            // TracerPid: is ten characters long; any value after it other than 0 means a tracer is
            // attached.
            traced |= line.startsWith("TracerPid:") && !line.substring(10).trim().equals("0");
        }
        assertEquals(traced, new DebugDetectionWrapper().isDebuggerAttached());
    }

    @Test
    public void antiTamperCheckRuns() {
        // Only checks that the call returns without throwing.
        new AntiTamperWrapper().checkTampering(RuntimeEnvironment.getApplication().getPackageName(),
                android.os.Process.myUid());
    }

    @Test
    public void dollyScanListsLoopback() {
        String payload = new DollyScannerWrapper().scan("req-1", "key", 0, 1, 1).getPayload();
        assertNotNull(payload);
        // The payload echoes the request id and lists the loopback interface lo.
        assertTrue(payload, payload.contains("\"req\":\"req-1\"") && payload.contains("\"lo\""));
    }
}
