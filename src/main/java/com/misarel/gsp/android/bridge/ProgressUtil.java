/*
 * Shows and dismisses Android progress dialogs and can run work in the background behind one.
 * showAsync builds the AsyncTask first so that the dialog's cancel listener can reference it. It
 * then shows the dialog and passes both to ContextUtils.executeTask. doInBackground expects the
 * dialog as its first argument and closes it after the work ends.
 */
package com.misarel.gsp.android.bridge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.misarel.gsp.android.utils.ContextUtils;

public class ProgressUtil {

	public static void showAsync(final Activity context, int titleId, int messageId, final Runnable process) {
		final AsyncTask<ProgressDialog, Void, Void> task = new AsyncTask<ProgressDialog, Void, Void>() {

			@Override
			protected Void doInBackground(ProgressDialog... progress) {
				process.run();
				// show returns null when the dialog cannot be created, hence the check. Unlike
				// dismiss, cancel also fires the cancel listener, which calls task.cancel(true) on
				// this finishing task.
				if (progress[0] != null) progress[0].cancel();
				return null;
			}
		};

		ProgressDialog dlg = show(context, titleId, messageId, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Backing out of the dialog cancels the task with interruption. The process keeps
				// going unless it checks for interruption.
				task.cancel(true);
			}
		});

		ContextUtils.executeTask(task, dlg);
	}

	public static ProgressDialog show(final Context context, String title, String message) {
		try {
			ProgressDialog dlg = new ProgressDialog(context);
			dlg.setTitle(title);
			dlg.setMessage(message);
			dlg.setCancelable(true);
			dlg.show();
			return dlg;
		} catch (Exception ex) {
			Log.e("ProgressUtil", "Unable to show process dialog", ex);
			// Callers get null instead of an exception and must check before use.
			return null;
		}
	}

	public static ProgressDialog show(final Context context, int titleId, int messageId, DialogInterface.OnCancelListener listener) {
		try {
			ProgressDialog dlg = new ProgressDialog(context);
			dlg.setTitle(titleId);
			dlg.setMessage(context.getText(messageId));
			dlg.setCancelable(true);
			dlg.setOnCancelListener(listener);
			dlg.show();
			return dlg;
		} catch (Exception ex) {
			Log.e("ProgressUtil", "Unable to show process dialog", ex);
			return null;
		}
	}

	public static void dismiss(ProgressDialog dlg) {
		// Skips dialogs that are null, already closed or without a window. Any remaining dismiss
		// failure is only logged.
		if (dlg != null && dlg.isShowing() && dlg.getWindow() != null) {
			try {
				dlg.dismiss();
			} catch (Exception ex) {
				Log.e("ProgressUtil", "Unable to dismiss process dialog", ex);
			}
		}
	}

	private static final String TAG = "ProgressUtil";
}
