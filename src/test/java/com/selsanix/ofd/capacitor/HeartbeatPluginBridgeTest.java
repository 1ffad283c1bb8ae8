/*
 * Drives HeartbeatPlugin through Host the way page JavaScript would, and checks both the replies
 * and what the server recorded. An accepted start yields a sync id that stays the same across
 * calls and is sent with the heartbeat. After that, sendEvent reaches /event only when it carries
 * user params. A refused start returns the server's 403, and with no server at all the start
 * resolves with status 0.
 */
package com.selsanix.ofd.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The plugin's methods through Capacitor's real bridge, against stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatPluginBridgeTest {

    @Test
    public void echoLogsAndReturnsTheValue() {
        assertEquals("hi", new HeartbeatPlugin().echo("hi"));
        assertTrue(ShadowLog.getLogsForTag("Echo").stream().anyMatch(log -> "hi".equals(log.msg)));
    }

    @Test
    public void startSendsTheHeartbeatAndEventsReachTheServer() throws Exception {
        try (Host host = new Host(Host.DATA, true)) {
            assertEquals(200, host.call("start", "{\"clientId\":\"c1\"}").getInt("statusCode"));
            String syncId = host.call("getSyncID", "{}").getString("syncId");
            assertFalse(syncId.isEmpty());
            // The sync id is kept after the first call, not made anew on each call.
            assertEquals(syncId, host.call("getSyncID", "{}").getString("syncId"));

            Map<String, Object> heartbeat = host.recorded("/heartbeat", 0).get(0);
            assertEquals("c1", heartbeat.get("clientId"));
            assertEquals(syncId, heartbeat.get("syncId"));
            assertTrue((String) heartbeat.get("body"), ((String) heartbeat.get("body")).startsWith("3|28=com.selsanix.ofd.host|1="));

            JSONObject sent = host.call("sendEvent", "{\"userParams\":{\"USER_PARAM1\":\"x\",\"k\":\"v\"}}");
            assertEquals(0, sent.getInt("statusCode"));
            assertEquals("OK", sent.getString("message"));
            String event = (String) host.recorded("/event", 0).get(0).get("body");
            // USER_PARAM1 is routed to field 6 and the other key to the trailing 5=k:v, the same
            // routing RequestParams shows in DeviceFactsTest.
            assertTrue(event, event.contains("|6=x|") && event.endsWith("|5=k:v"));

            JSONObject refused = host.call("sendEvent", "{}");
            assertEquals(-1, refused.getInt("statusCode"));
            assertEquals("ERROR", refused.getString("message"));
            // An event without user params is refused before any request is sent, so /event still
            // holds one record.
            assertEquals(1, host.recorded("/event", 0).size());
        }
    }

    @Test
    public void startReportsTheServersRefusalOrItsAbsence() throws Exception {
        try (Host host = new Host(Host.DATA, true)) {
            assertEquals(403, host.call("start", "{\"clientId\":\"someone\"}").getInt("statusCode"));
            List<Map<String, Object>> refusals = host.recorded("/heartbeat", 0);
            assertEquals(403, ((Number) refusals.get(0).get("status")).intValue());
            // After a refused start, events are refused too.
            assertEquals(-1, host.call("sendEvent", "{\"userParams\":{\"k\":\"v\"}}").getInt("statusCode"));
        }
        try (Host host = new Host(Host.DATA, false)) {
            assertEquals(0, host.call("start", "{\"clientId\":\"c1\"}").getInt("statusCode"));
        }
    }
}
