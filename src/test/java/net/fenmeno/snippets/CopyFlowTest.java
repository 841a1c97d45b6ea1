/*
 * Runs the copy path end to end through MainActivity's list and checks the resulting clipboard
 * text. A reference with a differently cased title, every question type, the {clip} placeholder
 * and an unknown "copy" extra are each covered. It also checks that only a confirmed copy raises
 * the snippet's use count.
 */
package net.fenmeno.snippets;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** Copy from the app, with references, the questions screen and {clip}. */
@RunWith(RobolectricTestRunner.class)
public class CopyFlowTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void tapAsksQuestionsAndCopies() {
        UI.snip(app, "Sign", "Regards, {?name}");
        // Questions come from both this body and the referenced "Sign" body; the test answers file
        // with "a/b:c", which comes out as "a-b-c".
        Store.Snip s = UI.snip(app, "Mail", "{>SIGN} {?tone: warm | cold} {?file: filename}{if urgent} now{/if} {?n: number}");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.list.performItemClick(null, 1, 1);
        List<String> labels = new ArrayList<>();
        for (TextView t : UI.views(TextView.class)) if (!(t instanceof EditText)) labels.add(t.getText().toString());
        assertTrue(labels.toString(), labels.containsAll(List.of("name", "tone", "file", "urgent", "n")));
        List<EditText> edits = UI.views(EditText.class);
        edits.get(0).setText("Ann");
        edits.get(1).setText("a/b:c");
        edits.get(2).setText("3");
        assertEquals(InputType.TYPE_CLASS_NUMBER, edits.get(2).getInputType() & InputType.TYPE_MASK_CLASS);
        // Choice index 1 of "warm | cold" is "cold".
        UI.views(Spinner.class).get(0).setSelection(1);
        UI.views(CheckBox.class).get(0).setChecked(true);
        UI.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Regards, Ann cold a-b-c now 3", UI.clip(app));
        // A confirmed copy counts once.
        assertEquals(1, s.used);

        a.list.performItemClick(null, 1, 1);
        UI.press(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the questions copies nothing and leaves the count at 1.
        assertEquals(1, s.used);
    }

    @Test public void clipIsFilledFromClipboard() {
        UI.snip(app, "Quote", "> {clip}");
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The clipboard is set after the activity starts, so {clip} must be read at copy time.
        UI.copyAsOtherApp(app, ClipData.newPlainText("x", "hello"));
        a.list.performItemClick(null, 0, 0);
        assertEquals("> hello", UI.clip(app));
    }

    @Test public void copyExtraNamingNoSnippetDoesNothing() {
        UI.snip(app, "Plain", "p");
        // "gone" names no snippet, so starting with this extra leaves the clipboard empty.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("copy", "gone")).setup();
        assertNull(UI.clip(app));
    }
}
