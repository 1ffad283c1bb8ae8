/*
 * Runs the plugin through Host with a data file whose session turns error reporting on or off,
 * then triggers a refused heartbeat after an accepted one. When reporting is on, the report
 * reaches /crash with the code 280, the exception message and a stack trace cut to the session's
 * length limit. When it is off, only the code is printed to standard error and nothing reaches
 * /crash.
 */
package br.com.calretec.heartbeat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsanix.ofd.capacitor.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An error the SDK meets (a refused heartbeat) after a session was kept.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Before
    public void freshProcess() throws Exception {
        // the first OFDException of a process fixes the session for all; each test is a new app
        Field shared = OFDException.class.getDeclaredField("sharedConfig");
        shared.setAccessible(true);
        // The field is static, so a null owner is passed; clearing it lets the next OFDException
        // take the session served by this test's host.
        shared.set(null, null);
    }

    private static Path data(boolean enabled) throws Exception {
        JSONObject data = new JSONObject(Files.readString(Host.DATA));
        // e switches reporting on or off, and m, here 120, is the trace length the first test
        // expects.
        data.getJSONObject("session").put("report", new JSONObject().put("e", enabled).put("m", 120));
        return Files.writeString(Files.createTempFile("data", ".json"), data.toString());
    }

    @Test
    public void enabledReportReachesTheServerWithItsCodeAndCutTrace() throws Exception {
        try (Host host = new Host(data(true), true)) {
            host.call("start", "{\"clientId\":\"c1\"}");
            // The first start, for a listed client, keeps a session; the second, for an unknown
            // client, is refused with 403 and raises the error being reported.
            assertEquals(403, host.call("start", "{\"clientId\":\"someone\"}").getInt("statusCode"));

            List<Map<String, Object>> crashes = host.recorded("/crash", 0);
            // The report is sent off the calling thread, so the test polls every 50 ms for up to
            // 10 s.
            for (long end = System.currentTimeMillis() + 10000; crashes.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                crashes = host.recorded("/crash", 0);
            }
            Map<?, ?> report = (Map<?, ?>) crashes.get(0).get("report");
            assertEquals("280", report.get("message"));
            assertEquals("heartbeat answered 403", report.get("exceptionMessage"));
            String trace = (String) report.get("stackTrace");
            assertEquals(120, trace.length());
            assertTrue(trace, trace.startsWith("java.io.IOException: heartbeat answered 403"));
        }
    }

    @Test
    public void disabledReportSendsNothingButPrintsTheCode() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (Host host = new Host(data(false), true)) {
            host.call("start", "{\"clientId\":\"c1\"}");
            // Standard error is swapped only after the accepted start, so only output from the
            // refused call is captured; the sleep below gives the asynchronous handling time to
            // print.
            System.setErr(new PrintStream(printed, true));
            host.call("start", "{\"clientId\":\"someone\"}");
            Thread.sleep(1000);

            assertTrue(printed.toString().contains("OFDHB:280"));
            assertEquals(0, host.recorded("/crash", 0).size());
        } finally {
            System.setErr(err);
        }
    }
}
