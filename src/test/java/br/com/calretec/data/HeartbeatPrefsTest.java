/*
 * Robolectric tests of HeartbeatPrefs against the real ofd_hb preferences file. They check that
 * values are written encrypted under derived keys and that plain older entries are migrated on
 * first read. They also check that number reads fall back to zero, that the notification list is
 * capped and searchable, and that empty storage reads as empty collections. raw opens the same
 * file directly to see what is actually stored.
 */
package br.com.calretec.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.calretec.heartbeat.crypto.MidCrypt;
import br.com.calretec.heartbeat.utils.OFDException;
import br.com.calretec.heartbeat.wrapper.IdentificatorImpl;
import br.com.calretec.util.CallBuffer;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HeartbeatPrefs keeps its state encrypted in "ofd_hb" and falls back safely. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatPrefsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences raw = ctx.getSharedPreferences("ofd_hb", Context.MODE_PRIVATE);
    /**
     * Built from the real collaborators, so keys and values pass through MidCrypt and the device
     * digests just as they do in the SDK.
     */
    private final HeartbeatPrefs prefs = new HeartbeatPrefs(ctx, new MidCrypt(ctx),
            new IdentificatorImpl(ctx, new DigestStore(ctx)), new CallBuffer(), new OFDException(new PrefsStore(ctx)));

    @Test
    public void valuesAreStoredEncryptedAndPlainEntriesMigrateOnFirstRead() {
        prefs.setClientId("client-42");
        assertEquals("client-42", prefs.getClientId());
        // Neither the plain key name nor the value appears in the file, and the single entry is
        // the encrypted one.
        assertFalse(raw.contains("ofd_hb_client_id"));
        assertFalse(raw.getAll().containsValue("client-42"));
        assertEquals(1, raw.getAll().size());

        // A plain entry written straight to the file. The first getRandomId returns it, stores it
        // encrypted and removes the plain key, which leaves two entries.
        raw.edit().putString("ofd_hb_random_id", "legacy-id").commit();
        assertEquals("legacy-id", prefs.getRandomId());
        assertFalse(raw.contains("ofd_hb_random_id"));
        assertFalse(raw.getAll().containsValue("legacy-id"));
        assertEquals(2, raw.getAll().size());
        // The second read finds the encrypted copy and returns the same value.
        assertEquals("legacy-id", prefs.getRandomId());
    }

    @Test
    public void longGetterReadsNumbersAndFallsBackOnText() {
        prefs.setConfigAttempt(1234L);
        assertEquals(1234L, prefs.getLastConfigAttempt());
        // Text that is not a number under the same key reads as 0 instead of throwing.
        prefs.putValue("ofd_last_config_update_attempt", "x");
        assertEquals(0L, prefs.getLastConfigAttempt());
    }

    @Test
    public void notificationsKeepFiftyNewestFirstAndFindTheLatest() {
        // 51 records alternate between odd and even texts, with times 1 to 51; the oldest, time 1,
        // is dropped to keep 50.
        for (int i = 1; i <= 51; i++) {
            prefs.addNotification(new NotificationRecord(i % 2 == 0 ? "even" : "odd", "tag", i));
        }
        LinkedList<NotificationEntry> list = prefs.getNotificationList();
        assertEquals(50, list.size());
        assertEquals(51L, list.getFirst().getTime());
        assertEquals(2L, list.getLast().getTime());
        // findNotification matches on text and tag, ignoring time, and returns the newest match:
        // 50 for even and 51 for odd. A different tag finds nothing.
        assertEquals(50L, prefs.findNotification(new NotificationRecord("even", "tag", 0)).getTime());
        assertEquals(51L, prefs.findNotification(new NotificationRecord("odd", "tag", 0)).getTime());
        assertNull(prefs.findNotification(new NotificationRecord("even", "other", 0)));
    }

    @Test
    public void collectionsReadAsEmptyWhenNothingIsStored() {
        // With nothing stored, each getter returns an empty collection, not null.
        assertTrue(prefs.getNotificationList().isEmpty());
        assertTrue(prefs.getCronIds().isEmpty());
        assertTrue(prefs.getPiCache().isEmpty());
        assertTrue(prefs.getActivities().isEmpty());
    }
}
