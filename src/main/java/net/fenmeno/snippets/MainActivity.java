/*
 * Shows the stored snippets as a list of titles and lets the user copy, add, edit and delete them,
 * set clipboard options, browse clipboard history, and back up or restore the whole list. A tap
 * fills the snippet from references, a questions dialog, the current time and the current
 * clipboard, then hands the text to Copy.put. A long tap opens the editor, which writes straight
 * into the live objects from Store.all before saving. Each change ends in refresh, which rebuilds
 * the list and redraws the quick note. Backups go through the system document picker, and the
 * password waits in a field until the picker answers.
 */
package net.fenmeno.snippets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** The snippet list, its editor, the questions screen, settings, history and backups. */
public class MainActivity extends Activity {
    /**
     * These menu item ids double as request codes for startActivityForResult, so onActivityResult
     * tells a backup from a restore by comparing against BACK_UP and RESTORE.
     */
    static final int ADD = 1, AUTO_CLEAR = 2, HISTORY_ON = 3, HISTORY = 4, BACK_UP = 5, RESTORE = 6;

    /**
     * Package-visible; the tests click and count its rows directly.
     */
    ListView list;
    /**
     * Set in the backup password callback just before the picker starts, and read in
     * onActivityResult once the user has chosen where to save.
     */
    private char[] password; // for the backup file being picked

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        list = new ListView(this);
        // The position indexes Store.all at click time, which matches the row because refresh
        // builds the titles from that same list in the same order.
        list.setOnItemClickListener((p, v, i, id) -> copy(Store.all(this).get(i)));
        list.setOnItemLongClickListener((p, v, i, id) -> { edit(Store.all(this).get(i)); return true; });
        setContentView(list);
        refresh();
        // Only on a fresh start; when the activity is recreated with saved state, the launch
        // intent would otherwise copy the same snippet a second time.
        if (state == null) copyExtra(getIntent());
    }

    @Override protected void onNewIntent(Intent in) {
        super.onNewIntent(in);
        // A running activity receives later "copy" intents here rather than through onCreate.
        copyExtra(in);
    }

    /** Copy hands over a snippet that needs the app in the "copy" extra. */
    private void copyExtra(Intent in) {
        String id = in.getStringExtra("copy");
        // A missing extra or an id with no matching snippet leaves the clipboard untouched, as
        // copyExtraNamingNoSnippetDoesNothing checks.
        Store.Snip s = id == null ? null : Store.get(this, id);
        if (s != null) copy(s);
    }

    /** In front the app may read the clipboard. */
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Losing focus does nothing; only regaining it rechecks.
        if (!focus) return;
        // Runs before capture, so history reads the clipboard as the guard leaves it.
        ClipGuard.check(this);
        ClipHistory.capture(this);
    }

    void refresh() {
        List<String> titles = new ArrayList<>();
        for (Store.Snip s : Store.all(this)) titles.add(s.title);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // Redrawn on every refresh, so the notification's actions follow edits, deletes and
        // restores.
        QuickNote.draw(this);
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not dp.
        l.setPadding(48, 16, 48, 0);
        return l;
    }

    private EditText input(LinearLayout form, String hint, String text, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(text);
        e.setInputType(type);
        form.addView(e);
        return e;
    }

    private CheckBox check(LinearLayout form, String text, boolean on) {
        CheckBox b = new CheckBox(this);
        b.setText(text);
        b.setChecked(on);
        form.addView(b);
        return b;
    }

    /** The editor: a new snippet when s is null. */
    void edit(Store.Snip s) {
        LinearLayout form = column();
        EditText title = input(form, "Title", s == null ? "" : s.title, InputType.TYPE_CLASS_TEXT);
        EditText body = input(form, "Body", s == null ? "" : s.body,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // New snippets start with both boxes unticked.
        CheckBox raw = check(form, "Raw", s != null && s.raw);
        CheckBox priv = check(form, "Private", s != null && s.isPrivate());
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(s == null ? "Add snippet" : "Edit snippet")
                .setView(form)
                .setPositiveButton("Save", (d, w) -> {
                    // An existing snippet is changed in place, because Store hands out its live
                    // objects; only a new one has to be appended.
                    Store.Snip t = s == null ? new Store.Snip() : s;
                    t.title = title.getText().toString();
                    t.body = body.getText().toString();
                    t.raw = raw.isChecked();
                    t.priv = priv.isChecked();
                    if (s == null) Store.all(this).add(t);
                    changed();
                })
                .setNegativeButton("Cancel", null);
        // Delete is offered only for an existing snippet. Snip does not override equals, so remove
        // finds this exact object.
        if (s != null) b.setNeutralButton("Delete", (d, w) -> { Store.all(this).remove(s); changed(); });
        b.show();
    }

    private void changed() {
        // Saved before refresh, so the file already matches by the time the list and notification
        // are redrawn.
        Store.save(this);
        refresh();
    }

    /** Fills the snippet, asking its questions first when it has any, and copies it. */
    void copy(Store.Snip s) {
        // Raw snippets skip references and questions; BackupTest's raw body "pin {x}" would be
        // copied as it stands.
        if (s.raw) { Copy.put(this, s, s.body); return; }
        // A reference resolves to the body of the first snippet whose title matches
        // case-insensitively, or null when none does. In CopyFlowTest, "{>SIGN}" pulls in the
        // "Sign" body "Regards, {?name}".
        String body = Fill.refs(s.body, t -> {
            for (Store.Snip o : Store.all(this)) if (o.title.equalsIgnoreCase(t)) return o.body;
            return null;
        });
        // Fields are collected after references are expanded, so questions inside a referenced
        // body are asked too; that is how "name" from "Sign" joins tone, file, urgent and n.
        List<Fill.Field> fields = Fill.fields(body);
        Map<String, String> answers = new HashMap<>();
        // With no questions the snippet is filled and copied at once, with no dialog and an empty
        // answer map.
        if (fields.isEmpty()) { fill(s, body, answers); return; }
        LinearLayout form = column();
        // Readers are only run when OK is pressed, so answers reflect the widgets at that moment;
        // Cancel runs none and nothing is copied.
        List<Runnable> read = new ArrayList<>();
        for (Fill.Field f : fields) {
            if (f.type.equals("yes")) {
                // A yes/no question is a checkbox carrying its own text, so it gets no separate
                // label.
                CheckBox b = check(form, f.name, false);
                // Stored as the words "yes" or "no", not as a boolean.
                read.add(() -> answers.put(f.name, b.isChecked() ? "yes" : "no"));
                continue;
            }
            TextView label = new TextView(this);
            label.setText(f.name);
            form.addView(label);
            if (f.type.equals("choice")) {
                Spinner sp = new Spinner(this);
                sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, f.choices));
                form.addView(sp);
                read.add(() -> answers.put(f.name, String.valueOf(sp.getSelectedItem())));
            } else {
                EditText e = input(form, f.name, "", inputType(f.type));
                read.add(() -> answers.put(f.name, e.getText().toString()));
            }
        }
        // Wrapped so that a long list of questions can scroll inside the dialog.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        new AlertDialog.Builder(this).setTitle(s.title).setView(scroll)
                .setPositiveButton("OK", (d, w) -> {
                    for (Runnable r : read) r.run();
                    fill(s, body, answers);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Chooses the keyboard for each question type; any other type, "filename" included, falls back
     * to plain text.
     */
    private static int inputType(String type) {
        switch (type) {
            case "number": return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case "url": return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            case "date": return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
            default: return InputType.TYPE_CLASS_TEXT;
        }
    }

    private void fill(Store.Snip s, String body, Map<String, String> answers) {
        ClipData cd = getSystemService(ClipboardManager.class).getPrimaryClip();
        // Null when the clipboard is empty or its first item holds no text.
        CharSequence clip = cd == null || cd.getItemCount() == 0 ? null : cd.getItemAt(0).getText();
        // The time and the clipboard are read only now, after the questions are answered, so the
        // copy reflects the moment of confirmation.
        Copy.put(this, s, Fill.fill(body, LocalDateTime.now(), clip == null ? null : clip.toString(), answers));
    }

    @Override public boolean onCreateOptionsMenu(Menu m) {
        m.add(0, ADD, 0, "Add");
        m.add(0, AUTO_CLEAR, 0, "Auto-clear");
        m.add(0, HISTORY_ON, 0, "Clipboard history").setCheckable(true);
        m.add(0, HISTORY, 0, "History");
        m.add(0, BACK_UP, 0, "Back up");
        m.add(0, RESTORE, 0, "Restore");
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu m) {
        // Runs before each display of the menu, so the tick reflects the stored setting even when
        // it was changed elsewhere.
        m.findItem(HISTORY_ON).setChecked(ClipHistory.on(this));
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ADD: edit(null); return true;
            case AUTO_CLEAR:
                new AlertDialog.Builder(this).setTitle("Auto-clear private copies")
                        .setSingleChoiceItems(ClipGuard.NAMES,
                                Arrays.binarySearch(ClipGuard.CHOICES, ClipGuard.seconds(this)), (d, i) -> {
                                    ClipGuard.setSeconds(this, ClipGuard.CHOICES[i]);
                                    d.dismiss();
                                })
                        .show();
                return true;
            case HISTORY_ON:
                ClipHistory.setOn(this, !ClipHistory.on(this));
                // Reads the setting back instead of trusting the toggle, so the tick shows what
                // was actually stored.
                item.setChecked(ClipHistory.on(this));
                return true;
            case HISTORY: history(); return true;
            case BACK_UP:
                // Backup asks for the password first and opens the picker only after OK, so
                // cancelling the password dialog never starts it.
                askPassword(pw -> {
                    password = pw;
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, "snippets.snv"), BACK_UP);
                });
                return true;
            case RESTORE:
                // Restore runs the other way round: the file is picked first, and the password is
                // asked for in onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"), RESTORE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The history, newest first; a tap copies a clip back. */
    private void history() {
        // The text array follows the order that load returns; ClipHistoryTest shows the newest
        // clip first.
        List<ClipHistory.Clip> clips = ClipHistory.load(this);
        String[] texts = new String[clips.size()];
        for (int i = 0; i < texts.length; i++) texts[i] = clips.get(i).text;
        new AlertDialog.Builder(this).setTitle("Clipboard history")
                .setItems(texts, (d, i) -> getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("History", texts[i])))
                .setNeutralButton("Clear", (d, w) -> ClipHistory.clear(this))
                .show();
    }

    /**
     * Only OK hands the password on; Cancel drops it and the caller's action never runs.
     */
    private void askPassword(Consumer<char[]> then) {
        LinearLayout form = column();
        EditText pw = input(form, "Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle("Backup password").setView(form)
                .setPositiveButton("OK", (d, w) -> then.accept(pw.getText().toString().toCharArray()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, or one that returns no document, ends both flows silently.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == BACK_UP) {
            // "wt" truncates the chosen file, so a shorter backup leaves none of an older file's
            // bytes at its end.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                // Seals the same JSON text that Store.save writes to snippets.json.
                out.write(Crypto.seal(Store.json(this), password));
                toast("Backed up " + Store.all(this).size() + " snippets");
            } catch (Exception e) {
                toast("Backup failed: " + e.getMessage());
            }
        } else if (request == RESTORE) {
            askPassword(pw -> {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    // Store.restore parses before clearing anything, so an unreadable payload
                    // leaves the current snippets in place.
                    Store.restore(this, Crypto.open(in.readAllBytes(), pw));
                    refresh();
                    toast("Restored " + Store.all(this).size() + " snippets");
                } catch (IllegalArgumentException e) {
                    toast("Restore failed: " + e.getMessage());
                } catch (Exception e) {
                    // Any other failure, including a bad authentication tag from a wrong password,
                    // gets this single generic message.
                    toast("Restore failed: wrong password or a damaged backup");
                }
            });
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
