/*
 * Keeps an opt-in, newest-first history of clipboard text in clips.json under the app's files
 * directory. When the "clipHistory" preference is on, capture reads the current clip and skips
 * sensitive, "Composed" and saved-snippet clips. It then passes the text through add, which
 * filters secret-looking text, deduplicates and caps the list before save rewrites the file. load
 * and save swallow errors, so a missing or corrupt file reads as an empty history, and turning
 * history off deletes the file.
 */
package net.fenmeno.snippets;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opt-in local clipboard history. Off by default. Clips that look like secrets (codes, card
 * numbers, password-shaped strings) are never stored.
 */
final class ClipHistory {

    static final class Clip {
        /**
         * t is the capture time in epoch milliseconds.
         */
        String text; long t;
        Clip(String text, long t) { this.text = text; this.t = t; }
    }

    static final int MAX = 30;
    static final int MAX_LEN = 5000;

    private ClipHistory() {}

    /** Loose guess at secrets that must not be stored in a persisted clipboard history. */
    static boolean looksSecret(String text) {
        // Null or blank text counts as secret, so add never stores an empty clip.
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return true;
        if (t.matches("\\d{4,8}")) return true;                       // OTP-length numbers
        // Spaces and hyphens are dropped first, so "1234 5678 9012 3456" becomes 16 digits and
        // matches.
        if (t.replaceAll("[\\s-]", "").matches("\\d{12,19}")) return true; // card-number-shaped
        if (!t.contains(" ") && t.length() >= 10 && t.length() <= 128) {
            int classes = 0;
            if (t.matches(".*[a-z].*")) classes++;
            if (t.matches(".*[A-Z].*")) classes++;
            if (t.matches(".*\\d.*")) classes++;
            if (t.matches(".*[^A-Za-z0-9].*")) classes++;
            // Example: "Hunter2024!" has lower, upper, digit and symbol classes, four in all, and
            // is secret. A URL or anything with "@" is let through even with three classes.
            if (classes >= 3) return !t.matches("(?i)https?://.*") && !t.contains("@");
        }
        return false;
    }

    /** Pure: newest-first list with a clip added (dedupe by text, secrets skipped, capped). */
    static List<Clip> add(List<Clip> current, String text, long now) {
        List<Clip> out = new ArrayList<>(current == null ? new ArrayList<>() : current);
        if (text == null) return out;
        // Truncation comes before the secret test and the dedupe, so a long clip is judged and
        // compared by its first 5000 characters.
        if (text.length() > MAX_LEN) text = text.substring(0, MAX_LEN);
        if (looksSecret(text)) return out;
        String t = text;
        out.removeIf(c -> c.text.equals(t));
        // A repeated clip moves to the front with the new time instead of appearing twice. With 30
        // entries already, a new one pushes the oldest out.
        out.add(0, new Clip(text, now));
        while (out.size() > MAX) out.remove(out.size() - 1);
        return out;
    }

    // --- storage ----------------------------------------------------------------------------

    static File file(Context c) { return new File(c.getFilesDir(), "clips.json"); }

    static List<Clip> load(Context c) {
        List<Clip> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(new String(Files.readAllBytes(file(c).toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // Entries that are not objects are skipped, and missing fields read as "" and 0.
                if (o != null) out.add(new Clip(o.optString("text"), o.optLong("t")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    static void save(Context c, List<Clip> clips) {
        try {
            JSONArray a = new JSONArray();
            for (Clip cl : clips) a.put(new JSONObject().put("text", cl.text).put("t", cl.t));
            Files.write(file(c).toPath(), a.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    static void clear(Context c) { file(c).delete(); }

    static boolean on(Context c) {
        return c.getSharedPreferences("snippets", Context.MODE_PRIVATE).getBoolean("clipHistory", false);
    }
    static void setOn(Context c, boolean v) {
        c.getSharedPreferences("snippets", Context.MODE_PRIVATE).edit().putBoolean("clipHistory", v).apply();
        if (!v) clear(c);
    }

    /** Read the clipboard and store its text if history is on. Skips sensitive clips,
     *  clips labelled "Composed" and the bodies of saved non-private snippets. */
    static void capture(Context c) {
        if (!on(c)) return;
        try {
            ClipboardManager cm = c.getSystemService(ClipboardManager.class);
            if (cm == null || !cm.hasPrimaryClip()) return;
            ClipData cd = cm.getPrimaryClip();
            if (cd == null || cd.getItemCount() == 0) return;
            ClipDescription d = cd.getDescription();
            // Copy.put marks private snippets with this extra, so they stay out of the history.
            if (d != null && d.getExtras() != null && d.getExtras().getBoolean("android.content.extra.IS_SENSITIVE", false)) return;
            if (d != null && "Composed".contentEquals(d.getLabel() == null ? "" : d.getLabel())) return;
            CharSequence cs = cd.getItemAt(0).getText();
            if (cs == null) return;
            // never capture what is already a saved snippet
            for (Store.Snip s : Store.all(c))
                if (!s.isPrivate() && cs.toString().equals(s.body)) return;
            List<Clip> cur = load(c);
            List<Clip> out = add(cur, cs.toString(), System.currentTimeMillis());
            // Writes only on a change. A secret or empty clip leaves the list as it was, while a
            // duplicate or capped insert keeps the size but gives a new head timestamp.
            if (out.size() != cur.size() || (!out.isEmpty() && !cur.isEmpty() && out.get(0).t != cur.get(0).t))
                save(c, out);
        } catch (Exception ignored) {}
    }
}
