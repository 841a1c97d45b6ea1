package net.fenmeno.snippets;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The snippets: one list in memory, loaded once per app from snippets.json in the files dir.
 * all and get hand out the live objects; save writes the list back.
 */
final class Store {
    static final class Snip {
        String id = UUID.randomUUID().toString(), title = "", body = "";
        boolean raw, priv;
        int used;
        long lastUsed;
        boolean isPrivate() { return priv; }
    }

    private static List<Snip> snips;
    static Context owner; // the application whose file snips holds

    private Store() {}

    static File file(Context c) { return new File(c.getFilesDir(), "snippets.json"); }

    static synchronized List<Snip> all(Context c) {
        // Keyed on the application, so a new app (or a test's fresh storage) loads its own file.
        if (owner != c.getApplicationContext()) {
            owner = c.getApplicationContext();
            snips = new ArrayList<>();
            try {
                snips = parse(new String(Files.readAllBytes(file(c).toPath()), StandardCharsets.UTF_8));
            } catch (Exception ignored) {} // no file yet
        }
        return snips;
    }

    static Snip get(Context c, String id) {
        for (Snip s : all(c)) if (s.id.equals(id)) return s;
        return null;
    }

    static synchronized void save(Context c) {
        try {
            Files.write(file(c).toPath(), json(c).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    /** The backup JSON: the same text that save writes. */
    static String json(Context c) {
        JSONArray a = new JSONArray();
        try {
            for (Snip s : all(c))
                a.put(new JSONObject().put("id", s.id).put("title", s.title).put("body", s.body).put("raw", s.raw)
                        .put("private", s.priv).put("used", s.used).put("lastUsed", s.lastUsed));
        } catch (Exception ignored) {}
        return a.toString();
    }

    /** Replaces every snippet with those of the backup JSON, and saves them; throws if it is not one. */
    static void restore(Context c, String json) throws Exception {
        List<Snip> in = parse(json);
        all(c).clear();
        all(c).addAll(in);
        save(c);
    }

    private static List<Snip> parse(String json) throws Exception {
        JSONArray a = new JSONArray(json);
        List<Snip> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Snip s = new Snip();
            s.id = o.getString("id");
            s.title = o.optString("title");
            s.body = o.optString("body");
            s.raw = o.optBoolean("raw");
            s.priv = o.optBoolean("private");
            s.used = o.optInt("used");
            s.lastUsed = o.optLong("lastUsed");
            out.add(s);
        }
        return out;
    }
}
