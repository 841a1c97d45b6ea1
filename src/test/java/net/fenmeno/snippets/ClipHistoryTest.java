/*
 * Tests the opt-in clipboard history: captures happen when MainActivity regains focus after
 * another app has copied. Tests also cover the dialog that shows clips newest first and copies one
 * back, clearing, and deletion of the history file when the option is turned off. Further tests
 * cover which clips capture skips, looksSecret's cases, and add's size cap, deduplication and
 * length cut.
 */
package net.fenmeno.snippets;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The clipboard history. */
@RunWith(RobolectricTestRunner.class)
public class ClipHistoryTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Another app copies; then this app gains focus. */
    static void copiedElsewhere(ActivityController<MainActivity> c, ClipData cd) {
        c.windowFocusChanged(false);
        UI.copyAsOtherApp(c.get(), cd);
        // Regaining focus is what triggers MainActivity to run capture.
        c.windowFocusChanged(true);
    }

    static List<String> texts(List<ClipHistory.Clip> clips) {
        List<String> out = new ArrayList<>();
        for (ClipHistory.Clip c : clips) out.add(c.text);
        return out;
    }

    @Test public void optInCaptureShowCopyBackClear() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        shadowOf(a).clickMenuItem(MainActivity.HISTORY_ON);
        assertTrue(ClipHistory.on(app));
        copiedElsewhere(c, ClipData.newPlainText("x", "first note"));
        copiedElsewhere(c, ClipData.newPlainText("x", "second note"));
        shadowOf(a).clickMenuItem(MainActivity.HISTORY);
        AlertDialog d = UI.dialog();
        // Newest first: the second copy is listed above the first.
        assertEquals("second note", d.getListView().getItemAtPosition(0));
        assertEquals("first note", d.getListView().getItemAtPosition(1));
        d.getListView().performItemClick(null, 1, 1);
        assertEquals("first note", UI.clip(app));

        shadowOf(a).clickMenuItem(MainActivity.HISTORY);
        UI.press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(ClipHistory.load(app).isEmpty());

        copiedElsewhere(c, ClipData.newPlainText("x", "third note"));
        assertTrue(ClipHistory.file(app).exists());
        // Turning the option off deletes the stored file, and copies made afterwards are not
        // captured.
        shadowOf(a).clickMenuItem(MainActivity.HISTORY_ON);
        assertFalse(ClipHistory.on(app));
        assertFalse(ClipHistory.file(app).exists());
        copiedElsewhere(c, ClipData.newPlainText("x", "fourth note"));
        assertTrue(ClipHistory.load(app).isEmpty());
    }

    @Test public void captureSkips() {
        UI.snip(app, "Saved", "saved body");
        Store.Snip p = UI.snip(app, "Private", "private body");
        p.priv = true;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ClipHistory.setOn(app, true);
        ClipData sensitive = ClipData.newPlainText("x", "sensitive text");
        PersistableBundle pb = new PersistableBundle();
        pb.putBoolean("android.content.extra.IS_SENSITIVE", true);
        sensitive.getDescription().setExtras(pb);
        // Of these five, only the last is kept: 123456 looks secret, one is flagged sensitive, one
        // carries the label "Composed", and one equals a saved snippet's body.
        for (ClipData cd : new ClipData[] {ClipData.newPlainText("x", "123456"), sensitive,
                ClipData.newPlainText("Composed", "composed text"), ClipData.newPlainText("x", "saved body"),
                ClipData.newPlainText("x", "kept note")})
            copiedElsewhere(c, cd);
        // Position 1 is "Private", so this copy goes through the guard and must not enter the
        // history either.
        c.get().list.performItemClick(null, 1, 1); // a private copy of this app
        c.windowFocusChanged(false);
        c.windowFocusChanged(true);
        assertEquals(List.of("kept note"), texts(ClipHistory.load(app)));
    }

    @Test public void looksSecret() {
        for (String s : new String[] {"", "  ", "1234", "12345678", "4111 1111 1111 1111", "4111-1111-1111", "Abc12345xyz", "abc-def-12!"})
            assertTrue(s, ClipHistory.looksSecret(s));
        for (String s : new String[] {"123", "123456789", "hello world 12", "https://Ex.com/a1", "Ann@Example1.com", "abcdefghijk", "Ab1"})
            assertFalse(s, ClipHistory.looksSecret(s));
    }

    @Test public void add() {
        List<ClipHistory.Clip> l = new ArrayList<>();
        // After 32 adds, with the newest placed first, only MAX entries remain: clips 31 down to
        // 2, so the last index holds "clip 2".
        for (int i = 0; i < 32; i++) l = ClipHistory.add(l, "clip " + i, i);
        assertEquals(ClipHistory.MAX, l.size());
        assertEquals("clip 2", l.get(29).text);
        // Re-adding existing text moves it to the front with its new time, and the size stays 30,
        // since the older copy is dropped.
        l = ClipHistory.add(l, "clip 5", 99);
        assertEquals(List.of("clip 5", "clip 31"), texts(l.subList(0, 2)));
        assertEquals(30, l.size());
        assertEquals(99, l.get(0).t);
        String longText = "x y".repeat(2000);
        // The 6000-character text is cut to 5000, and the second text differs only after character
        // 5000. Both therefore cut to the same string and merge into one entry.
        l = ClipHistory.add(ClipHistory.add(List.of(), longText, 1), longText.substring(0, 5000) + "tail", 2);
        assertEquals(1, l.size());
        assertEquals(5000, l.get(0).text.length());
    }
}
