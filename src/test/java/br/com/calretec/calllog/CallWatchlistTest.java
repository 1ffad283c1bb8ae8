/*
 * End-to-end Robolectric tests of the caller watchlist. Each test starts the SDK through the Host
 * harness and fires a phone-state broadcast. It then checks the /verify and /event requests the
 * harness server recorded, the activity that was started and how many calls were answered. The
 * cases cover a listed, a trusted and an unlisted caller, repeats of the same call, a refused
 * verify, and an answer whose signature does not match.
 */
package br.com.calretec.calllog;

import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import br.com.calretec.data.HeartbeatPrefs;
import br.com.calretec.data.PrefsStore;
import br.com.calretec.heartbeat.Heartbeat;
import br.com.calretec.heartbeat.calleridwatchlist.CallActionActivity;

import com.selsanix.ofd.capacitor.Host;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A call, as the phone system broadcasts it, checked against the session's watchlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AnsweringTelecom.class)
public class CallWatchlistTest {
    /**
     * Numbers the test data treats differently: LISTED gets a false verify answer and a warning,
     * while TRUSTED gets a true one.
     */
    private static final String LISTED = "+5511999990001";
    private static final String TRUSTED = "+5511999990002";

    @Before
    public void noCallAnswered() {
        // The count is a static field of the shadow, so without this reset one test's answers
        // would carry into the next.
        Host.AnsweringTelecom.answered = 0;
    }

    private static Host started(Path data) throws Exception {
        Host host = new Host(data, true);
        // Every test needs a started session, so a start that does not return 200 stops the test
        // here.
        assertEquals(200, host.call("start", "{\"clientId\":\"c1\"}").getInt("statusCode"));
        return host;
    }

    /**
     * The HTML of the action screen started since the last look, or null when none was.
     */
    private static String screen(Host host) {
        // getNextStartedActivity consumes the intent, so each call sees only activities started
        // since the last one. The repeat checks rely on this to assert that nothing new appeared.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(CallActionActivity.class.getName(), intent.getComponent().getClassName());
        // Runs the activity through its lifecycle to destruction, so it is not left open for the
        // steps that follow.
        Robolectric.buildActivity(CallActionActivity.class, intent).setup().destroy();
        // The page travels Base64-encoded in the HTML_CONTENT extra.
        return new String(Base64.decode(intent.getStringExtra("HTML_CONTENT"), Base64.NO_PADDING));
    }

    @Test
    public void listedCallerIsVerifiedWarnedReportedAndAnsweredOnce() throws Exception {
        try (Host host = started(Host.DATA)) {
            host.phoneState(EXTRA_STATE_RINGING, LISTED);

            // The verify request carries the caller number under c, and the harness records the
            // answer it gave; false marks the listed caller.
            Map<String, Object> verify = host.recorded("/verify", 0).get(0);
            assertEquals(LISTED, ((Map<?, ?>) verify.get("request")).get("c"));
            assertEquals(false, verify.get("answer"));
            assertEquals("<html><body><p>Warning: suspicious caller.</p></body></html>", screen(host));
            String event = (String) host.recorded("/event", 0).get(0).get("body");
            // The event must name both the reason and the caller; assertTrue prints the body if it
            // does not.
            assertTrue(event, event.contains("reason:s207") && event.contains("callerId:" + LISTED));
            assertEquals(1, Host.AnsweringTelecom.answered);
            // Reads the private prefs of the Heartbeat singleton by reflection, to check that
            // exactly one notification was kept for the call.
            HeartbeatPrefs prefs = (HeartbeatPrefs) Host.field(Heartbeat.class, Host.field(Heartbeat.class, null, "instance"), "prefs");
            assertEquals(1, prefs.getNotificationList().size());

            // the same call a moment later: nothing is sent, shown or answered again
            int seen = host.server.recorded().size();
            // OFFHOOK without a number refers to the call already ringing. Because a notification
            // was kept and the default action interval applies, nothing new goes out.
            host.phoneState(EXTRA_STATE_OFFHOOK, null);
            assertEquals(seen, host.server.recorded().size());
            assertNull(screen(host));
            assertEquals(1, Host.AnsweringTelecom.answered);
        }
    }

    @Test
    public void trustedCallerTakesTheTrustedPath() throws Exception {
        try (Host host = started(Host.DATA)) {
            host.phoneState(EXTRA_STATE_RINGING, TRUSTED);

            // A true verify answer leads to the trusted screen and reason s206, and the call is
            // not answered.
            assertEquals(true, host.recorded("/verify", 0).get(0).get("answer"));
            assertEquals("<html><body><p>Trusted caller.</p></body></html>", screen(host));
            assertTrue(((String) host.recorded("/event", 0).get(0).get("body")).contains("reason:s206"));
            assertEquals(0, Host.AnsweringTelecom.answered);
        }
    }

    @Test
    public void unlistedCallerGetsOnlyTheFallbackAction() throws Exception {
        try (Host host = started(Host.DATA)) {
            host.phoneState(EXTRA_STATE_RINGING, "+5511999990009");

            // An unlisted number is never sent to /verify or reported; only the fallback screen
            // appears.
            assertEquals(0, host.recorded("/verify", 0).size());
            assertEquals(0, host.recorded("/event", 0).size());
            assertEquals("<html><body><p>Unknown caller.</p></body></html>", screen(host));
        }
    }

    @Test
    public void repeatedActionsForTheSameCallKeepItsAnswer() throws Exception {
        // no interval between repeated actions
        JSONObject data = new JSONObject(Files.readString(Host.DATA));
        // The change goes into a temp copy, so the shared Host.DATA stays unchanged for the other
        // tests.
        data.getJSONObject("session").getJSONObject("call").put("ami", 0);
        Path unthrottled = Files.writeString(Files.createTempFile("data", ".json"), data.toString());
        try (Host host = started(unthrottled)) {
            host.phoneState(EXTRA_STATE_RINGING, LISTED);
            assertEquals("<html><body><p>Warning: suspicious caller.</p></body></html>", screen(host));
            // Gives the second action a later timestamp than the first.
            Thread.sleep(5);

            host.phoneState(EXTRA_STATE_OFFHOOK, null);
            // Still one verify: the repeat reuses the stored answer, yet it shows the warning
            // again and sends a second s207 event.
            assertEquals(1, host.recorded("/verify", 0).size());
            assertEquals("<html><body><p>Warning: suspicious caller.</p></body></html>", screen(host));
            assertTrue(((String) host.recorded("/event", 0).get(1).get("body")).contains("reason:s207"));
        }
    }

    @Test
    public void refusedVerificationActsOnNothingAndLaterCallsAreStillChecked() throws Exception {
        // a session whose requests expire before they are sent: the server refuses them
        JSONObject data = new JSONObject(Files.readString(Host.DATA));
        data.getJSONObject("session").put("ttl", -60000);
        Path expiring = Files.writeString(Files.createTempFile("data", ".json"), data.toString());
        try (Host host = started(expiring)) {
            host.phoneState(EXTRA_STATE_RINGING, LISTED);

            // The harness records the 403 status; with no valid answer, no event, screen or call
            // answer follows.
            assertEquals(403, ((Number) host.recorded("/verify", 0).get(0).get("status")).intValue());
            assertEquals(0, host.recorded("/event", 0).size());
            assertNull(screen(host));
            assertEquals(0, Host.AnsweringTelecom.answered);

            // the same call again: it is checked again, and still nothing is acted on
            host.phoneState(EXTRA_STATE_OFFHOOK, null);
            // A refused check is not stored, so the repeat sends a second verify instead of
            // reusing a result.
            assertEquals(2, host.recorded("/verify", 0).size());
            assertEquals(0, host.recorded("/event", 0).size());
            assertNull(screen(host));

            // An unlisted number still gets the fallback screen, so the refusal did not stop the
            // watchlist for later calls.
            host.phoneState(EXTRA_STATE_RINGING, "+5511999990009");
            assertEquals("<html><body><p>Unknown caller.</p></body></html>", screen(host));
        }
    }

    @Test
    public void answerWithABadSignatureIsIgnored() throws Exception {
        // A second local server on a free port acts as the verify endpoint, returning a fixed body
        // with a signature header that does not match it.
        HttpServer forger = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        forger.createContext("/verify", exchange -> {
            byte[] body = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=".getBytes();
            exchange.getResponseHeaders().add("X-Signature", "c2lnbmF0dXJl");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        forger.start();
        try (Host host = started(Host.DATA)) {
            PrefsStore store = new PrefsStore(host.app);
            // The session kept in the ofd_session prefs is edited: its call url is pointed at the
            // local server and saved back for client c1, so the next verify goes there.
            JSONObject session = new JSONObject(host.app.getSharedPreferences("ofd_session", 0).getString("session", ""));
            session.getJSONObject("call").put("url", "http://127.0.0.1:" + forger.getAddress().getPort() + "/verify");
            store.saveSession("c1", session.toString());

            host.phoneState(EXTRA_STATE_RINGING, LISTED);

            // The unverifiable answer is dropped: no event, no screen and no call answered.
            assertEquals(0, host.recorded("/event", 0).size());
            assertNull(screen(host));
            assertEquals(0, Host.AnsweringTelecom.answered);

            host.phoneState(EXTRA_STATE_RINGING, "+5511999990009");
            assertEquals("<html><body><p>Unknown caller.</p></body></html>", screen(host));
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            forger.stop(0);
        }
    }
}
