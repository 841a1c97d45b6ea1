/*
 * Runs backup and restore through MainActivity's menu, its password dialog and the document
 * picker's result under Robolectric, and separately tests Crypto's sealing rules. The picker is
 * simulated by answering the activity's next started intent with RESULT_OK and a file Uri inside a
 * temporary folder.
 */
package net.fenmeno.snippets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Encrypted backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Expects the password dialog to be the one currently open.
     */
    static void password(String pw) {
        UI.views(EditText.class).get(0).setText(pw);
        UI.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The user picks the file in the document picker that the app started. */
    static void pick(MainActivity a, String action, Uri uri) {
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(action, asked.getAction());
        // Delivering the result calls onActivityResult with the request code the app used.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static void restore(MainActivity a, Uri uri, String pw) {
        shadowOf(a).clickMenuItem(MainActivity.RESTORE);
        // Mirrors the app's order: the file is picked first, then the password is given.
        pick(a, Intent.ACTION_OPEN_DOCUMENT, uri);
        password(pw);
    }

    @Test public void backUpAndRestore() throws Exception {
        UI.snip(app, "Plain", "hello {date}");
        Store.Snip p = UI.snip(app, "Secret", "pin {x}");
        p.priv = true;
        p.raw = true;
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Uri uri = Uri.fromFile(tmp.newFile("snippets.snv"));
        shadowOf(a).clickMenuItem(MainActivity.BACK_UP);
        // Backup runs the other way round: the password comes first, then the file.
        password("pw1");
        pick(a, Intent.ACTION_CREATE_DOCUMENT, uri);
        // Taken after the backup, so it is exactly the JSON that was sealed.
        String saved = Store.json(app);

        Store.all(app).clear();
        // Empties both memory and snippets.json, so anything present afterwards must come from the
        // restore.
        Store.save(app);
        restore(a, uri, "wrong");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("wrong password"));
        // A failed restore leaves the empty store as it was.
        assertTrue(Store.all(app).isEmpty());

        restore(a, uri, "pw1");
        // Identical JSON shows that ids, flags and use counts all survive the round trip.
        assertEquals(saved, Store.json(app));
        assertEquals(2, a.list.getCount());
        // Forces Store.all to reload from snippets.json, proving the restore was saved to disk and
        // not only kept in memory.
        Store.owner = null;
        Store.Snip back = Store.all(app).get(1);
        assertEquals("pin {x}", back.body);
        assertTrue(back.raw && back.isPrivate());
    }

    @Test public void notABackupLeavesSnippets() throws Exception {
        UI.snip(app, "Keep", "k");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        File f = tmp.newFile("other.txt");
        // Eighty bytes of plain text that Crypto.open rejects with IllegalArgumentException.
        java.nio.file.Files.writeString(f.toPath(), "[]".repeat(40));
        restore(a, Uri.fromFile(f), "pw");
        assertEquals("Restore failed: Not a Snippet Vault backup", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Store.all(app).size());
    }

    @Test public void cryptoRules() throws Exception {
        char[] pw = "pw".toCharArray();
        byte[] blob = Crypto.seal("{\"a\":1}", pw);
        assertEquals("{\"a\":1}", Crypto.open(blob, pw));
        // Sealing the same text twice gives different bytes, so each seal is randomized.
        assertFalse(Arrays.equals(blob, Crypto.seal("{\"a\":1}", pw)));
        // A single flipped bit must always fail. Only byte 3 may fail the format check with
        // IllegalArgumentException; bytes 10, 25 and the last byte must fail the authentication
        // tag.
        for (int i : new int[] {3, 10, 25, blob.length - 1}) {
            byte[] bad = blob.clone();
            bad[i] ^= 1;
            try {
                Crypto.open(bad, pw);
                fail("byte " + i);
            } catch (IllegalArgumentException e) {
                assertEquals(3, i);
            } catch (javax.crypto.AEADBadTagException expected) {}
        }
        try {
            // A 47-byte prefix of a valid backup is rejected as not a backup at all.
            Crypto.open(Arrays.copyOf(blob, 47), pw);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Not a Snippet Vault backup", e.getMessage());
        }
    }
}
