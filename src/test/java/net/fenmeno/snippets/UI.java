/*
 * Lets tests act like a user. They find the views of the newest dialog, press its buttons and run
 * the pending main-thread work, add snippets straight into Store and save them, and read or set
 * the system clipboard.
 */
package net.fenmeno.snippets;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: what a user sees and taps. */
final class UI {
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** The views of one type in the latest dialog, in screen order. */
    static <T extends View> List<T> views(Class<T> type) { return views(dialog().getWindow().getDecorView(), type, new ArrayList<>()); }

    /**
     * Walks the tree depth-first, adding a view before its children.
     */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /**
     * Draining the looper after the click lets the handlers' posted work finish before the test
     * asserts.
     */
    static void press(int button) { dialog().getButton(button).performClick(); idle(); }

    /**
     * Adds the snippet to the list Store.all returns and saves it at once, so a later start or
     * reread sees it.
     */
    static Store.Snip snip(Context c, String title, String body) {
        Store.Snip s = new Store.Snip();
        s.title = title;
        s.body = body;
        Store.all(c).add(s);
        Store.save(c);
        return s;
    }

    /**
     * Gives null when there is no clip, otherwise the first item's text as a string.
     */
    static String clip(Context c) {
        ClipData cd = c.getSystemService(ClipboardManager.class).getPrimaryClip();
        return cd == null ? null : String.valueOf(cd.getItemAt(0).getText());
    }

    /**
     * Sets the primary clip directly, as another app would.
     */
    static void copyAsOtherApp(Context c, ClipData cd) { c.getSystemService(ClipboardManager.class).setPrimaryClip(cd); }
}
