/*
 * Tests that private copies clear themselves: a delay chosen in the auto-clear dialog, a private
 * snippet tapped in the list, then time moved forward and either the alarm fired or focus
 * regained. Time advances by idling the main looper, and alarms are sent by hand from
 * ShadowAlarmManager's record. The last two tests call ClipGuard's arm, check and decide directly.
 */
package net.fenmeno.snippets;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Private copies clear themselves. Instrumented, so that the app's wall clock follows the looper's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.fenmeno.snippets")
public class ClipGuardTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records the alarms the app schedules so the tests can inspect and send them.
     */
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Moves the main looper's clock forward by ms milliseconds and runs any tasks that fall due.
     */
    static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Picks the auto-clear delay in the app and copies a private snippet from its list. */
    MainActivity copyPrivate(int choice) {
        Store.Snip s = UI.snip(app, "Pin", "4711");
        s.priv = true;
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        shadowOf(a).clickMenuItem(MainActivity.AUTO_CLEAR);
        // Row choice of the auto-clear dialog selects ClipGuard.CHOICES[choice]; list position 0
        // is then the only snippet, "Pin".
        UI.dialog().getListView().performItemClick(null, choice, choice);
        a.list.performItemClick(null, 0, 0);
        return a;
    }

    @Test public void privateCopyIsClearedByItsAlarm() throws Exception {
        copyPrivate(1);
        assertEquals(30, ClipGuard.seconds(app));
        ClipDescription d = app.getSystemService(ClipboardManager.class).getPrimaryClipDescription();
        assertTrue(d.getLabel().toString().startsWith("Snippet Vault private "));
        assertTrue(d.getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is set for exactly 30 s after the copy on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 30_000, alarm.triggerAtTime);
        later(30_000);
        // Sending the recorded operation after 30 s plays the role of the alarm going off.
        alarm.operation.send();
        UI.idle();
        assertFalse(app.getSystemService(ClipboardManager.class).hasPrimaryClip());
    }

    @Test public void clipCopiedOverItStaysAndEndsTheGuard() throws Exception {
        copyPrivate(2);
        // Another app now owns the clipboard, with a different label and text.
        UI.copyAsOtherApp(app, ClipData.newPlainText("other", "mine"));
        later(60_000);
        alarms.getNextScheduledAlarm().operation.send();
        UI.idle();
        // The guard leaves a clip it did not make.
        assertEquals("mine", UI.clip(app));
        UI.copyAsOtherApp(app, ClipData.newPlainText("again", "4711"));
        // Even the original text copied back under another label is no longer cleared, so the
        // earlier overwrite ended the guard.
        assertFalse(ClipGuard.check(app));
        assertEquals("4711", UI.clip(app));
    }

    @Test public void offSetsNoAlarm() {
        MainActivity a = copyPrivate(0);
        // Row 0 schedules no alarm, and ten minutes later regaining focus still leaves the text in
        // place.
        assertNull(alarms.getNextScheduledAlarm());
        later(600_000);
        a.onWindowFocusChanged(true);
        assertEquals("4711", UI.clip(app));
    }

    @Test public void focusRecheckClearsOverdueCopy() {
        MainActivity a = copyPrivate(3);
        later(119_000);
        a.onWindowFocusChanged(true);
        // At 119 s the delay chosen by row 3 has not yet passed, so regaining focus keeps the
        // copy.
        assertEquals("4711", UI.clip(app));
        later(1_000);
        a.onWindowFocusChanged(true);
        // One second later the same recheck clears it, without any alarm being sent.
        assertNull(UI.clip(app));
    }

    @Test public void checkWindowAndEmptyText() {
        ClipGuard.setSeconds(app, 30);
        String label = ClipGuard.arm(app, "");
        UI.copyAsOtherApp(app, ClipData.newPlainText(label, ""));
        // With a 30 s delay, check still refuses at 29.4 s but clears at 29.6 s.
        later(29_400);
        assertFalse(ClipGuard.check(app));
        later(200);
        assertTrue(ClipGuard.check(app));
    }

    /**
     * decide takes the current text, the current label, the armed text's sha and the armed label.
     * Matching text gives 1 whatever the label; other text with the armed label gives 0; no text
     * gives 1 with the armed label, 0 with another label, and -1 with no label.
     */
    @Test public void decide() {
        String h = ClipGuard.sha("x");
        assertEquals(1, ClipGuard.decide("x", "other", h, "L"));
        assertEquals(0, ClipGuard.decide("y", "L", h, "L"));
        assertEquals(1, ClipGuard.decide(null, "L", h, "L"));
        assertEquals(0, ClipGuard.decide(null, "M", h, "L"));
        assertEquals(-1, ClipGuard.decide(null, null, h, "L"));
    }
}
