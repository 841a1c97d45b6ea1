/*
 * Drives MainActivity, Store, QuickNote and Copy together under Robolectric, acting through the
 * dialog helpers in UI and checking two outputs: the list's titles and the action titles of the
 * quick-note notification. Store keeps its state statically, so clearing Store.owner stands for a
 * restart and makes the next read come from storage.
 */
package net.fenmeno.snippets;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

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

/** Keep snippets, the quick note, copy from the quick note. */
@RunWith(RobolectricTestRunner.class)
public class SnippetsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Reads titles through the list's adapter positions, in display order.
     */
    static List<String> titles(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.list.getCount(); i++) out.add((String) a.list.getItemAtPosition(i));
        return out;
    }

    /**
     * Returns an empty list when there is no quick note or it has no actions.
     */
    List<String> actions() {
        List<String> out = new ArrayList<>();
        Notification n = shadowOf(nm).getNotification(QuickNote.ID);
        if (n != null && n.actions != null) for (Notification.Action x : n.actions) out.add(x.title.toString());
        return out;
    }

    @Test public void addEditDeleteAndRestart() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The add dialog's first text field is the title, the second the body; the two checkboxes
        // later read back as raw and private.
        shadowOf(a).clickMenuItem(MainActivity.ADD);
        List<EditText> fields = UI.views(EditText.class);
        fields.get(0).setText("Greeting");
        fields.get(1).setText("Hello {date}");
        List<CheckBox> boxes = UI.views(CheckBox.class);
        boxes.get(0).setChecked(true);
        boxes.get(1).setChecked(true);
        UI.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Greeting"), titles(a));
        // Adding a snippet is enough to show it as a quick-note action.
        assertEquals(List.of("Greeting"), actions());

        // A long press on row 0 reopens the dialog prefilled, so changing only the title leaves
        // the body as it was.
        a.list.getOnItemLongClickListener().onItemLongClick(a.list, null, 0, 0);
        UI.views(EditText.class).get(0).setText("Hi");
        UI.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Hi"), titles(a));

        Store.owner = null; // a restart: the next start reads the file
        MainActivity b = Robolectric.setupActivity(MainActivity.class);
        assertEquals(List.of("Hi"), titles(b));
        Store.Snip s = Store.all(b).get(0);
        assertTrue(s.raw && s.isPrivate());
        assertEquals("Hello {date}", s.body);

        b.list.getOnItemLongClickListener().onItemLongClick(b.list, null, 0, 0);
        // The neutral button deletes; with no snippets left the quick note is cancelled, and a
        // reread confirms the deletion was saved.
        UI.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(List.of(), titles(b));
        assertNull(shadowOf(nm).getNotification(QuickNote.ID));
        Store.owner = null;
        assertTrue(Store.all(app).isEmpty());
    }

    @Test public void noteOrdersByUseThenLatestAndShowsThree() {
        Store.Snip a = UI.snip(app, "a", "1"), b = UI.snip(app, "b", "2"), c = UI.snip(app, "c", "3"), d = UI.snip(app, "d", "4");
        // Ordering is by use count, highest first, with ties going to the larger lastUsed: c(2,
        // 5), b(2, 0), d(1); a has the fewest uses and falls outside the three shown.
        b.used = 2; c.used = 2; c.lastUsed = 5; d.used = 1;
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(List.of("c", "b", "d"), actions());
        // Tapping the note itself opens an activity.
        assertTrue(shadowOf(nm).getNotification(QuickNote.ID).contentIntent.isActivity());
    }

    @Test public void noteActionCopiesPlainSnippet() throws Exception {
        UI.snip(app, "first", "x");
        Store.Snip s = UI.snip(app, "Today", "Day {{ {iso}");
        Robolectric.setupActivity(MainActivity.class);
        // Action 1 is expected to be "Today"; copying it moves it ahead of "first", as the later
        // action order checks.
        shadowOf(nm).getNotification(QuickNote.ID).actions[1].actionIntent.send();
        UI.idle();
        // The doubled brace collapses to one and {iso} uses the real clock, so the expected date
        // is taken from LocalDate.now().
        assertEquals("Day { " + java.time.LocalDate.now(), UI.clip(app));
        assertEquals(List.of("Today", "first"), actions());
        Store.owner = null;
        // The rereaded use count shows the copy saved the count change.
        assertEquals(1, Store.get(app, s.id).used);
    }

    @Test public void noteActionHandsQuestionsToApp() throws Exception {
        Store.Snip s = UI.snip(app, "Ask", "Dear {?name}");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        // A body with a question cannot be copied from the notification; the app is started with
        // the snippet id in "copy", and nothing reaches the clipboard yet.
        shadowOf(nm).getNotification(QuickNote.ID).actions[0].actionIntent.send();
        UI.idle();
        Intent in = shadowOf(app).getNextStartedActivity();
        assertEquals(s.id, in.getStringExtra("copy"));
        assertNull(UI.clip(app));
        c.newIntent(in); // the app is on top: SINGLE_TOP hands it the intent
        UI.views(EditText.class).get(0).setText("Ann");
        UI.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Dear Ann", UI.clip(app));
    }

    @Test public void needsAppBranches() {
        Store.Snip s = new Store.Snip();
        s.body = "{date} {{?x}}";
        // Dates and escaped questions alone can be copied directly.
        assertFalse(Copy.needsApp(s));
        // Questions, blocks, {clip} and references each need the app unless the snippet is raw.
        for (String body : new String[] {"{?x}", "{if x}y{/if}", "{clip}", "{>other}"}) {
            s.body = body;
            assertTrue(body, Copy.needsApp(s));
            s.raw = true;
            assertFalse(body, Copy.needsApp(s));
            s.raw = false;
        }
        // A private snippet needs the app even when raw.
        s.priv = true;
        s.raw = true;
        assertTrue(Copy.needsApp(s));
    }
}
