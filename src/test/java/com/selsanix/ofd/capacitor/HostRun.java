package com.selsanix.ofd.capacitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.calretec.heartbeat.calleridwatchlist.CallActionActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The run command (see README): starts stubs/server with its data file and the host app, then
 * takes its steps from -Dsteps, separated by ';': a plugin call ("start {...}", "getSyncID",
 * "sendEvent {...}"), "call NUMBER" (an incoming call as the phone system broadcasts it) or
 * "hangup". After each step it prints the reply, what the call led to, and what the server recorded.
 * Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AnsweringTelecom.class)
public class HostRun {
    private static final String EXAMPLE = "start {\"clientId\":\"c1\"}; getSyncID; getSyncID;"
            + " sendEvent {\"userParams\":{\"USER_PARAM1\":\"x\",\"k\":\"v\"}}; sendEvent {};"
            + " call +5511999990001; hangup; call +5511999990002; hangup; call +5511999990009; hangup;"
            + " start {\"clientId\":\"unknown\"}";

    @Test
    public void run() throws Exception {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        try (Host host = new Host(Host.DATA, true)) {
            int seen = 0;
            for (String step : System.getProperty("steps", EXAMPLE).split(";")) {
                step = step.trim();
                String[] parts = step.split(" ", 2);
                System.out.println("> " + step);
                int answered = Host.AnsweringTelecom.answered;
                if (parts[0].equals("call")) {
                    host.phoneState(TelephonyManager.EXTRA_STATE_RINGING, parts[1]);
                } else if (parts[0].equals("hangup")) {
                    host.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
                } else if (!step.isEmpty()) {
                    System.out.println("  reply: " + host.call(parts[0], parts.length > 1 ? parts[1] : "{}"));
                }
                for (Intent screen; (screen = shadowOf(host.app).getNextStartedActivity()) != null; ) {
                    ActivityController<CallActionActivity> shown = Robolectric.buildActivity(CallActionActivity.class, screen).setup();
                    ViewGroup content = shown.get().findViewById(android.R.id.content);
                    String data = shadowOf((WebView) content.getChildAt(0)).getLastLoadData().data;
                    System.out.println("  screen shown: " + new String(Base64.decode(data, Base64.NO_PADDING)));
                    shown.destroy(); // the user closes it
                }
                if (Host.AnsweringTelecom.answered > answered) {
                    System.out.println("  call answered");
                }
                Thread.sleep(300); // error reports go on their own threads
                List<Map<String, Object>> records = host.server.recorded();
                for (Map<String, Object> record : records.subList(seen, records.size())) {
                    System.out.println("  server received: " + gson.toJson(record));
                }
                seen = records.size();
            }
        }
    }
}
