/*
 * Shows each native dialog and the toast on a host activity, acts on it like a user would and
 * checks what reaches the callback. Dialog results are queued for the GL thread: host.runGlTasks
 * runs them, and assertOnGlThread checks that nothing arrived before and exactly the expected
 * calls after. The main looper is idled after each action so that posted dialog work has run
 * before checking.
 */
package com.misarel.AndroidClover.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.misarel.android.utils.DialogUtil;
import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.DialogHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** The native dialogs and toast that the game calls: DisplayUtil and DialogUtil. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private DialogHostActivity host;
    private CallRecorder cb;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
        cb = new CallRecorder();
    }

    private static void idle() {
        // Runs everything posted to the main looper, including dialog creation and button
        // handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shown() {
        // The dialog is created by posted work, so the looper must run before the latest dialog is
        // read.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static void back(AlertDialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Sends a full press, key down then key up, because some of these dialogs act on the
        // release.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Nothing reaches the callback until the GL thread runs; then exactly the expected calls. */
    private void assertOnGlThread(String... expected) {
        assertEquals(Collections.emptyList(), cb.calls);
        host.runGlTasks();
        assertEquals(Arrays.asList(expected), cb.calls);
        // Clearing the record lets the next step of the same test start empty.
        cb.calls.clear();
    }

    @Test
    public void toastShowsTheMessage() {
        DisplayUtil.toast("saved");
        // The toast is posted, so it shows only after idling.
        idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneButtonDialogReportsTheButtonAndCancel() {
        DisplayUtil.build1ButtonDialog("Title", "Message", "OK", cb);
        AlertDialog dialog = shown();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // A button click dismisses the dialog and reports onButton1Click.
        assertOnGlThread("onButton1Click");

        DisplayUtil.build1ButtonDialog("Title", "Message", "OK", cb);
        // Back on the one-button dialog reports onCancel.
        back(shown());
        assertOnGlThread("onCancel");
    }

    @Test
    public void twoButtonDialogReportsEachButtonAndCancel() {
        DisplayUtil.build2ButtonDialog("Title", "Message", "Yes", "No", cb);
        click(shown(), DialogInterface.BUTTON_POSITIVE);
        assertOnGlThread("onButton1Click");

        DisplayUtil.build2ButtonDialog("Title", "Message", "Yes", "No", cb);
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertOnGlThread("onButton2Click");

        DisplayUtil.build2ButtonDialog("Title", "Message", "Yes", "No", cb);
        // Cancelling in code reports onCancel, the same as a back press.
        shown().cancel();
        idle();
        assertOnGlThread("onCancel");
    }

    @Test
    public void inputDialogHandsOverTheEditedTextBeforeButton1() {
        DisplayUtil.buildInputDialog("Name", "Your name", "Ann", "OK", "Cancel", cb);
        AlertDialog dialog = shown();
        // The input dialog's custom view is the EditText itself, preset with the default text Ann.
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals("Ann", edit.getText().toString());
        edit.setText("Bob");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The edited text arrives as onTextInput before onButton1Click.
        assertOnGlThread("onTextInput Bob", "onButton1Click");

        DisplayUtil.buildInputDialog("Name", "Your name", "Ann", "OK", "Cancel", cb);
        // The negative button reports onButton2Click and passes no text.
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertOnGlThread("onButton2Click");

        DisplayUtil.buildInputDialog("Name", "Your name", "Ann", "OK", "Cancel", cb);
        back(shown());
        assertOnGlThread("onCancel");
    }

    @Test
    public void alertDialogYesNoAndTheSecondBackRelease() {
        DialogUtil.alertDialog("Quit?", "Yes", "No", cb);
        click(shown(), DialogInterface.BUTTON_POSITIVE);
        assertOnGlThread("onSuccess");
        // Yes reports onSuccess without data.
        assertNull(cb.data);

        DialogUtil.alertDialog("Quit?", "Yes", "No", cb);
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertOnGlThread("onCancel");

        DialogUtil.alertDialog("Quit?", "Yes", null, cb);
        AlertDialog dialog = shown();
        // A null negative label hides that button.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        back(dialog);
        // The first back release is swallowed: the dialog stays and nothing is reported.
        assertTrue(dialog.isShowing());
        // runGlTasks returns 0, so the first release queued nothing.
        assertEquals(0, host.runGlTasks());
        back(dialog);
        assertFalse(dialog.isShowing());
        assertOnGlThread("onCancel");
    }

    @Test
    public void simpleAlertDialogButtonAndBack() {
        DialogUtil.simpleAlertDialog("Got it", cb);
        AlertDialog dialog = shown();
        // The simple dialog's only view is its button, labelled with the given text.
        Button button = (Button) shadowOf(dialog).getView();
        assertEquals("Got it", button.getText().toString());
        button.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertOnGlThread("onSuccess");

        DialogUtil.simpleAlertDialog("Got it", cb);
        dialog = shown();
        back(dialog);
        // As in alertDialog, the first back release leaves the dialog up and reports nothing.
        assertTrue(dialog.isShowing());
        assertEquals(0, host.runGlTasks());
        back(dialog);
        assertFalse(dialog.isShowing());
        assertOnGlThread("onCancel");
    }

    @Test
    public void dialogWithEditorHandsOverTheText() {
        DialogUtil.dialogWithEditor("Rename", "OK", "Cancel", "old", cb);
        AlertDialog dialog = shown();
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals("old", edit.getText().toString());
        edit.setText("new");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertOnGlThread("onSuccess");
        // The edited text arrives as the callback's data together with onSuccess.
        assertEquals("new", cb.data);

        // A null initial text is accepted, and the negative button reports onCancel.
        DialogUtil.dialogWithEditor("Rename", "OK", "Cancel", null, cb);
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertOnGlThread("onCancel");

        DialogUtil.dialogWithEditor("Rename", "OK", "Cancel", null, cb);
        dialog = shown();
        back(dialog);
        // The editor dialog also swallows the first back release, and only the second one cancels.
        assertTrue(dialog.isShowing());
        back(dialog);
        assertFalse(dialog.isShowing());
        assertOnGlThread("onCancel");
    }
}
