/*
 * Drives SmsUtil.sendAnimalTextMessage on Robolectric through each path a payment SMS can take:
 * the checks that cancel before any dialog, the confirm dialog's two buttons, and the sent
 * broadcast's result code. Each test starts from a ready SIM with operator "46000" and the texts
 * in locals. The main looper is idled after every step so posted work runs. cb is read only after
 * host.runGlTasks() has run the host's queued tasks.
 */
package com.misarel.AndroidClover.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.DialogHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Operator SMS: the checks, the confirm dialog, the send and the sent broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SmsUtilTest {
    private DialogHostActivity host;
    private CallRecorder cb;
    /**
     * Texts the send reads by key: the dialog title, message and button labels, and the toasts for
     * failure and success, which the tests check against the toast shown.
     */
    private final Map<String, String> locals = new HashMap<>();

    @Before
    public void setUp() {
        // setup() carries the activity through create, start and resume, so there is a resumed
        // activity for the dialog to attach to.
        host = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
        cb = new CallRecorder();
        locals.put("title", "Buy");
        locals.put("alert", "Send an SMS to pay?");
        locals.put("confirmLabel", "Send");
        locals.put("cancelLabel", "Cancel");
        locals.put("failMsg", "Payment failed");
        locals.put("succeedMsg", "Payment done");
        // The SIM state and operator that let the send reach its dialog; the cancel test changes
        // one of them at a time.
        setSim(TelephonyManager.SIM_STATE_READY, "46000");
    }

    private void setSim(int state, String operator) {
        TelephonyManager tm = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(state);
        shadowOf(tm).setSimOperator(operator);
    }

    private static void idle() {
        // Runs every task queued on the main looper; without it, posted dialogs, toasts and
        // broadcasts would not be delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog confirmDialog() {
        SmsUtil.sendAnimalTextMessage("10658888", "PAY 42", locals, cb);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Confirms the dialog, checks the message sent, and answers with the given sent result. */
    private void sendAndAnswer(int resultCode) throws Exception {
        AlertDialog dialog = confirmDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10658888", sms.getDestinationAddress());
        assertEquals("PAY 42", sms.getText());
        // Only a sent PendingIntent is passed, so no delivery report is asked for.
        assertNull(sms.getDeliveryIntent());
        // The radio reports the send through the sent PendingIntent, with its result code.
        Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
        assertEquals("sms_sent", sent.getAction());
        // An ordered broadcast carries resultCode to the receiver, which reads it as the outcome
        // of the send: here RESULT_OK leads to success and RESULT_ERROR_GENERIC_FAILURE to cancel.
        host.sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
        idle();
    }

    @Test
    public void confirmedSmsSentGivesAnOrderId() throws Exception {
        sendAndAnswer(Activity.RESULT_OK);
        assertEquals("Payment done", ShadowToast.getTextOfLatestToast());
        host.runGlTasks();
        assertEquals("[onSuccess]", cb.calls.toString());
        // The success data is a map whose orderId must be present and non-empty.
        String orderId = (String) ((Map<?, ?>) cb.data).get("orderId");
        assertTrue(orderId != null && !orderId.isEmpty());
    }

    @Test
    public void failedSendCancelsAndTheReceiverIsGone() throws Exception {
        sendAndAnswer(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        host.runGlTasks();
        assertEquals("[onCancel]", cb.calls.toString());
        // Each send owns one receiver for one result: a later broadcast reaches no one.
        host.sendOrderedBroadcast(new Intent("sms_sent").setPackage(host.getPackageName()),
                null, null, null, Activity.RESULT_OK, null, null);
        idle();
        assertEquals(0, host.runGlTasks());
    }

    @Test
    public void cancelInTheDialogSendsNothing() {
        confirmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        host.runGlTasks();
        assertEquals("[onCancel]", cb.calls.toString());
        // No recorded SMS params means the radio was never asked to send.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void airplaneModeOrNoChinaMobileSimCancelsAtOnce() {
        Settings.Global.putInt(host.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertCancelledWithoutDialog();
        // Airplane mode is switched back off before the next case, so each case trips exactly one
        // check.
        Settings.Global.putInt(host.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

        setSim(TelephonyManager.SIM_STATE_READY, "46001");
        assertCancelledWithoutDialog();

        setSim(TelephonyManager.SIM_STATE_ABSENT, "46000");
        assertCancelledWithoutDialog();
    }

    private void assertCancelledWithoutDialog() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        SmsUtil.sendAnimalTextMessage("10658888", "PAY 42", locals, cb);
        idle();
        // The same latest dialog before and after means no new dialog was shown; the check also
        // holds when both are null.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        host.runGlTasks();
        assertEquals("[onCancel]", cb.calls.toString());
        // Cleared so that each case's check sees only its own onCancel.
        cb.calls.clear();
    }
}
