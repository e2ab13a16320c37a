/*
 * Shows modal dialogs on behalf of code running off the UI thread and reports the user's choice
 * back on the GL thread. Each method posts a Runnable to MainActivityHolder.ACTIVITY's UI thread
 * and builds a non-cancelable AlertDialog there. Every callback.onSuccess or onCancel call is
 * wrapped in runOnGLThread, so callers never receive a result synchronously. All three dialogs
 * share the same back-key rule, which relies on an isInit flag owned by each posted Runnable and
 * so by one dialog.
 */
package com.misarel.android.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;

public class DialogUtil {

    public static InvokeCallback shareCallback;

    public static void main(String[] args) {
    }

    //创建alert dialog
    // 弹出对话框不同的选项将调用不同的callback，使用InvokeCallback的onSuccess和onCancel分别响应yesButton和noButton按钮事件
    public static void alertDialog(final String message, final String yesButton, final String noButton, final InvokeCallback callback) {
        // Returns as soon as the Runnable is queued, so the "end" log below marks the post and not
        // the dialog's close. callback is used on every button and back path, so it must not be
        // null.
        Log.i("DialogUtil", "alertDialog enter.");
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            // Stays false until the first back-key release is seen; the key listener below reads
            // and sets it for the lifetime of this one dialog.
            private boolean isInit = false;

            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityHolder.ACTIVITY, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                // setCancelable(false) stops the back key from closing the dialog by itself, so
                // the key listener below is the only back-key exit.
                builder.setMessage(message)
                        .setCancelable(false).setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The standard AlertDialog button already dismisses the dialog;
                                // this hop only moves onSuccess(null) onto the GL thread.
                                MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                                    public void run() {
                                        callback.onSuccess(null);
                                    }
                                });


                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                // Only the release of back is handled. The first release after
                                // showing is consumed with no effect, and every later release
                                // dismisses the dialog and posts onCancel. Key-down events and
                                // other keys return false and get default handling.
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                    if (isInit) {
                                        dialog.dismiss();
                                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                                            public void run() {
                                                callback.onCancel();
                                            }

                                        });
                                    }
                                    isInit = true;
                                    return true;
                                }
                                return false;
                            }
                        });
                // With a null noButton no negative button is added, which leaves the positive
                // button and the back key as the only exits.
                if (noButton != null)
                    builder.setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                                public void run() {
                                    callback.onCancel();
                                }
                            });
                        }
                    });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        Log.i("DialogUtil", "alertDialog end.");
    }

    /**
     * Shows a dialog whose whole content is one button labeled yesButton. Pressing it dismisses
     * the dialog and posts onSuccess(null), while back follows the same two-release rule as
     * alertDialog.
     */
    public static void simpleAlertDialog(final String yesButton, final InvokeCallback callback) {
        Log.i("DialogUtil", "alertDialog enter.");
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            private boolean isInit = false;

            public void run() {
                // A plain Button serves as the content view instead of a dialog button, so
                // pressing it does not dismiss the dialog on its own.
                Button btn = new Button(MainActivityHolder.ACTIVITY);
                btn.setText(yesButton);
                btn.setPadding(10, 10, 10, 10);
                btn.setGravity(Gravity.CENTER);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityHolder.ACTIVITY, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                builder.setCancelable(false).setView(btn)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                    if (isInit) {
                                        dialog.dismiss();
                                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                                            public void run() {
                                                callback.onCancel();
                                            }
                                        });
                                    }
                                    isInit = true;
                                    return true;
                                }
                                return false;
                            }
                        });
                // Declared final and created before the click listener is set, so the listener can
                // dismiss this exact dialog.
                final AlertDialog alert = builder.create();
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The dismiss must be explicit here; without it the non-cancelable dialog
                        // would stay on screen after onSuccess is posted.
                        alert.dismiss();
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            public void run() {
                                callback.onSuccess(null);
                            }
                        });
                    }
                });
                alert.show();
            }
        });

        Log.i("DialogUtil", "alertDialog end.");
    }

    public static void dialogWithEditor(final String message, final String yesButton, final String noButton, final String defaultValue, final InvokeCallback callback) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            private boolean isInit = false;

            public void run() {
                // A null defaultValue leaves the field empty; otherwise the field starts with that
                // text.
                final EditText et = new EditText(MainActivityHolder.ACTIVITY);
                et.setFocusable(true);
                if (null != defaultValue)
                    et.setText(defaultValue);

                // Unlike the other two methods, this builder is created without an explicit theme,
                // so the activity's default dialog theme applies.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityHolder.ACTIVITY);
                builder.setView(et);

                builder.setMessage(message).setCancelable(false).setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            public void run() {
                                // onSuccess receives the editor's text as a String, which may be
                                // empty; the cancel paths pass nothing.
                                callback.onSuccess(et.getText().toString());
                            }
                        });
                    }
                }).setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            public void run() {
                                callback.onCancel();
                            }
                        });
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // The back-key rule is the same as in alertDialog: the first release is
                        // swallowed, and later releases dismiss the dialog and post onCancel.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            if (isInit) {
                                dialog.dismiss();
                                MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                                    public void run() {
                                        callback.onCancel();
                                    }

                                });
                            }
                            isInit = true;
                            return true;
                        }
                        return false;
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
}
