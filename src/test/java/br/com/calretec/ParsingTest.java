/*
 * Robolectric tests that fix how the SDK's config and payload types read their short-keyed JSON
 * and write it back. They check which keys switch a feature on, what a partial or broken input
 * leaves behind, and the exact JSON names Gson writes. Robolectric supplies Android's Build fields
 * and a working org.json.
 */
package br.com.calretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.os.Build;

import br.com.calretec.build.BuildInfo;
import br.com.calretec.calllog.BooleanResponse;
import br.com.calretec.calllog.CallStats;
import br.com.calretec.data.EnabledFlag;
import br.com.calretec.data.RemoteConfig;
import br.com.calretec.device.BuildIdInfoSource;
import br.com.calretec.device.BuildNameInfoSource;
import br.com.calretec.heartbeat.userinfo.UserInfoPayload;
import br.com.calretec.heartbeat.voice.VoiceStructure;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    @Test
    public void voiceStructureFillsFieldsAndDisablesOnAMissingKey() throws Exception {
        // Every key VoiceStructure reads, each with a different value, so a field read from the
        // wrong key shows up as a mismatch.
        JSONObject json = new JSONObject("{\"e\":true,\"as\":1,\"o\":2,\"ae\":3,\"sr\":4,\"br\":5,\"d\":6,"
                + "\"u\":\"http://u\",\"bu\":\"http://b\",\"pk\":\"key\",\"pki\":7,\"rto\":8,\"t\":{}}");
        VoiceStructure voice = new VoiceStructure().parse(json);
        assertTrue(voice.isEnabled());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, "http://u", "http://b", "key", 7, 8), Arrays.asList(
                voice.getStartDelay(), voice.getOffset(), voice.getAnswerDelay(), voice.getSampleRate(),
                voice.getBitRate(), voice.getDuration(), voice.getUrl(), voice.getBundleUrl(), voice.getPublicKey(),
                voice.getKeyIndex(), voice.getResponseTimeout()));
        assertNotNull(voice.getTiming());

        // With rto and t removed, parse turns the feature off. Fields read earlier, such as pki 7,
        // are kept, and timing is still not null.
        json.remove("rto");
        json.remove("t");
        VoiceStructure partial = new VoiceStructure().parse(json);
        assertFalse(partial.isEnabled());
        assertEquals(7, partial.getKeyIndex());
        assertNotNull(partial.getTiming());
    }

    @Test
    public void flagsReadTrueOnlyFromAValidAnswer() throws Exception {
        EnabledFlag flag = new EnabledFlag();
        JSONObject on = new JSONObject("{\"e\":true}");
        assertTrue(flag.parse(on).isEnabled());
        assertFalse(flag.parse(new JSONObject()).isEnabled());
        // Parsing again on the same EnabledFlag replaces its state: true, then false for an empty
        // object, true again, and false for null.
        assertTrue(flag.parse(on).isEnabled());
        assertFalse(flag.parse(null).isEnabled());

        BooleanResponse response = new BooleanResponse();
        // BooleanResponse reads its flag under key "1"; text that is not JSON gives false instead
        // of throwing.
        assertTrue(response.parse("{\"1\":true}").isEnabled());
        assertFalse(response.parse("not json").isEnabled());
    }

    @Test
    public void callStatsRoundTripAndKeepFieldsReadBeforeAFailure() throws Exception {
        String all = "{\"n\":1,\"nct\":2,\"s\":3,\"sct\":4,\"bc\":5,\"bct\":6,\"cbt\":7,\"cid\":\"c8\",\"ct\":9}";
        // With all nine keys present, toJson gives back the input string exactly, key order
        // included.
        assertEquals(all, new CallStats().parse(all).toJson());

        // s is missing, so n and nct keep 1 and 2, while sct stays 0 even though it is present,
        // and the call id stays empty.
        CallStats partial = new CallStats().parse("{\"n\":1,\"nct\":2,\"sct\":4}");
        assertEquals(Arrays.asList(1L, 2L, 0L, 0L, ""), Arrays.asList(partial.getNetworkTime(),
                partial.getNetworkChangeTime(), partial.getScreenTime(), partial.getScreenChangeTime(),
                partial.getCallId()));
    }

    @Test
    public void buildSourcesExposeIdAndDisplayAndRejectNull() {
        // ShadowBuild sets Build.ID for this test only. DISPLAY keeps Robolectric's default and is
        // compared with itself.
        ShadowBuild.setId("test-build-id");
        assertEquals("test-build-id", new BuildIdInfoSource(new BuildInfo()).getInfo());
        assertEquals(Build.DISPLAY, new BuildNameInfoSource(new BuildInfo()).getInfo());
        // Both sources refuse a null BuildInfo when constructed.
        assertThrows(IllegalArgumentException.class, () -> new BuildIdInfoSource(null));
        assertThrows(IllegalArgumentException.class, () -> new BuildNameInfoSource(null));
    }

    @Test
    public void payloadsSerialiseUnderTheirShortNames() {
        RemoteConfig config = new RemoteConfig();
        config.setReportEnabled(true);
        config.setSecret("sec");
        config.setTimeout(30L);
        Gson gson = new Gson();
        // The fields are written as s, t and 8R in that order, so renaming any of them changes
        // this string.
        assertEquals("{\"s\":\"sec\",\"t\":30,\"8R\":true}", gson.toJson(config));
        // The user info list is written under key "1".
        assertEquals("{\"1\":[\"a\"]}", gson.toJson(new UserInfoPayload(new ArrayList<>(Arrays.asList("a")))));
    }
}
