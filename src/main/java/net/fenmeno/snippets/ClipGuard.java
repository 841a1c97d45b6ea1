/*
 * Clears a private snippet's clip from the clipboard after a user-chosen delay. arm stores a
 * SHA-256 of the copied text, a random clip label and a wall-clock deadline in the "clipguard"
 * preferences, then sets an alarm. When the alarm reaches onReceive, check confirms the clipboard
 * still holds that clip before clearing it, matching by text hash or else by label.
 */
package net.fenmeno.snippets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class ClipGuard extends BroadcastReceiver {
    /**
     * Ascending and parallel to NAMES; the order matters because callers look up a name with
     * Arrays.binarySearch on this array.
     */
    static final int[] CHOICES = {0, 30, 60, 120};
    static final String[] NAMES = {"Off", "30 seconds", "1 minute", "2 minutes"};
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("clipguard", Context.MODE_PRIVATE); }
    static int seconds(Context c) { return prefs(c).getInt("sec", 60); }
    static void setSeconds(Context c, int s) { prefs(c).edit().putInt("sec", s).apply(); }
    static String label(String id) { return "Snippet Vault private " + id; }
    static String sha(CharSequence s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { return ""; }
    }
    /** 1 ours, 0 not ours, -1 unknown/blocked. */
    static int decide(String text, String label, String hash, String id) {
        // Readable text is the stronger test, and the label is only the fallback.
        if (text != null) return sha(text).equals(hash) ? 1 : 0;
        if (label != null) return label.equals(id) ? 1 : 0;
        return -1;
    }
    static String arm(Context c, String text) {
        // Eight hex characters of a random UUID make each label differ per copy, so a clip left
        // from an earlier copy does not match by label.
        String id = UUID.randomUUID().toString().substring(0, 8);
        int s = seconds(c);
        prefs(c).edit().putString("hash", sha(text)).putString("label", label(id))
                .putLong("at", System.currentTimeMillis() + s * 1000L).putBoolean("pending", s > 0).apply();
        if (s > 0) {
            AlarmManager am = c.getSystemService(AlarmManager.class);
            // The fixed request code 7 and the same Intent mean each arm replaces the previous
            // alarm rather than adding one.
            PendingIntent pi = PendingIntent.getBroadcast(c, 7, new Intent(c, ClipGuard.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + s * 1000L, pi);
        }
        return label(id);
    }
    static boolean check(Context c) { // returns whether the clipboard was cleared
        SharedPreferences p = prefs(c);
        // The 500 ms slack lets an alarm that fires slightly before the stored deadline still
        // count.
        if (!p.getBoolean("pending", false) || System.currentTimeMillis() < p.getLong("at", 0) - 500) return false;
        ClipboardManager cm = c.getSystemService(ClipboardManager.class);
        String text = null, label = null;
        try {
            ClipData cd = cm.getPrimaryClip();
            if (cd != null && cd.getItemCount() > 0 && cd.getItemAt(0).getText() != null) text = cd.getItemAt(0).getText().toString();
            else if (cd != null) text = "";
        } catch (Exception ignored) {}
        try {
            ClipDescription d = cm.getPrimaryClipDescription();
            if (d != null && d.getLabel() != null) label = d.getLabel().toString();
        } catch (Exception ignored) {}
        // empty text is decided by the label alone
        int r = decide(text == null || !text.isEmpty() ? text : null, label, p.getString("hash", ""), p.getString("label", ""));
        if (r == -1) return false; // unknown yet: keep pending, the next check may know
        // Any definite answer ends the guard, so a clip the user copied since is never cleared by
        // a later check.
        p.edit().putBoolean("pending", false).apply();
        if (r == 1) {
            try { cm.clearPrimaryClip(); return true; } catch (Exception e) { return false; }
        }
        return false;
    }
    @Override public void onReceive(Context c, Intent in) { check(c); }
}
