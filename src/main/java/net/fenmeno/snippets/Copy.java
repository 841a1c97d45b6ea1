package net.fenmeno.snippets;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.widget.Toast;

import java.time.LocalDateTime;
import java.util.Arrays;

/** Copies the snippet named by the "id" extra, or opens the app when the snippet needs it. */
public class Copy extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent in) {
        String id = in.getStringExtra("id");
        Store.Snip s = id == null ? null : Store.get(c, id);
        if (s == null) return;
        // needsApp is false only when no question, {clip} or {>title} remains, so filling with
        // null answers and null clip is complete here.
        if (needsApp(s)) { // private snippets, questions or dynamic placeholders: the app takes over
            c.startActivity(new Intent(c, MainActivity.class)
                    .putExtra("copy", id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return;
        }
        put(c, s, s.raw ? s.body : Fill.fill(s.body, LocalDateTime.now(), null, null));
    }
    static boolean needsApp(Store.Snip s) {
        return s.isPrivate()
                || (!s.raw && (!Fill.questions(s.body).isEmpty() || s.body.contains("{clip}") || s.body.contains("{>")));
    }
    /** Write text to the clipboard and record the use. */
    static void put(Context c, Store.Snip s, String text) {
        ClipboardManager cm = c.getSystemService(ClipboardManager.class);
        // arm runs before setPrimaryClip, so the hash, label and alarm exist before the private
        // clip is visible. Its label is what ClipGuard later matches.
        ClipData cd = ClipData.newPlainText(s.isPrivate() ? ClipGuard.arm(c, text) : s.title, text);
        if (s.isPrivate()) {
            PersistableBundle pb = new PersistableBundle();
            // ClipHistory also skips clips carrying this flag.
            pb.putBoolean("android.content.extra.IS_SENSITIVE", true); // hide the preview
            cd.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(cd);
        s.used++;
        s.lastUsed = System.currentTimeMillis();
        Store.save(c);
        QuickNote.draw(c);
        if (Build.VERSION.SDK_INT < 33) Toast.makeText(c, "Copied: " + s.title, Toast.LENGTH_SHORT).show();
        // On Android 13+ only the auto-clear gets a toast.
        if (s.isPrivate() && ClipGuard.seconds(c) > 0 && Build.VERSION.SDK_INT >= 33)
            Toast.makeText(c, "Private: clears from the clipboard in "
                    + ClipGuard.NAMES[Arrays.binarySearch(ClipGuard.CHOICES, ClipGuard.seconds(c))], Toast.LENGTH_SHORT).show();
    }
}
