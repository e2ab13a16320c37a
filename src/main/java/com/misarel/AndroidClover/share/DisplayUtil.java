/*
 * Static helpers built on the activity in MainActivityHolder.ACTIVITY. They read device facts
 * (package signatures, total memory, status bar height, cutout safe insets) and show toasts and
 * alert dialogs. Each UI method posts its work with runOnUiThread. Each dialog button or cancel
 * passes its IDialogCallback call to runOnGLThread rather than running it on the UI thread. The
 * holder's activity must be set before calling any method here except getSysMemory and
 * getCornerRadiusBottom.
 */
package com.misarel.AndroidClover.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.misarel.android.BaseActivity;
import com.misarel.android.MainActivityHolder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class DisplayUtil {
    private static String TAG = "DisplayUtil";

    /**
     * Looks up the signing certificates of the package named by param. If the package is not
     * installed, the NameNotFoundException is printed and packageInfo stays null, so the loop is
     * skipped and the method returns with no other effect.
     */
    public static void verifySignature(String param)
    {
        BaseActivity kMainActivity = MainActivityHolder.ACTIVITY;
        Context context = kMainActivity.getContext();
        String packageName = param;
        PackageInfo packageInfo = null;

        try {
            // GET_SIGNATURES is what makes the platform fill packageInfo.signatures; without that
            // flag the field is left null.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(packageInfo != null) {
            Signature[] signs = packageInfo.signatures;
            for(Signature sig : signs){
                sig.toCharsString();
            }
        }
    }

    /**
     * Returns total RAM in bytes from /proc/meminfo, whose first line has the form "MemTotal:
     * 3882924 kB". Splitting on runs of whitespace gives ["MemTotal:", "3882924", "kB"], and index
     * 1 is the kilobyte count, so 3882924 * 1024 = 3976114176 bytes. An IOException yields 0, but
     * a line that fails to parse throws NumberFormatException, which is not caught here.
     */
    public static long getSysMemory() {
        String filePath = "/proc/meminfo";
        String lineStr;
        try {
            FileReader fr = new FileReader(filePath);
            BufferedReader br = new BufferedReader(fr, 8192);
            lineStr = br.readLine();
            String[] strArray = lineStr.split("\\s+");
            long totalMemorySize = Long.parseLong(strArray[1]);
            br.close();
            // The product is computed as a long, so multiplying a large kilobyte count by 1024
            // does not wrap.
            return totalMemorySize * 1024;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Posted to the UI thread because the caller may be on another thread, and the toast has to be
     * created and shown there.
     */
    public static void toast(final String message) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivityHolder.ACTIVITY, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows an alert with one positive button. A tap calls onButton1Click, and cancelling, for
     * example with Back, calls onCancel. With a null callback the dialog still shows but reports
     * nothing.
     */
    public static void build1ButtonDialog(final String title, final String message, final String button1label,
                                          final IDialogCallback callback) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityHolder.ACTIVITY);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(button1label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The click arrives on the UI thread. The callback is handed on so it runs
                        // where runOnGLThread schedules it instead.
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onButton1Click();
                                }
                            }
                        });
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                            }
                        });
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Like build2ButtonDialog, but with a text field prefilled with input. The positive button
     * reports the edited text through onTextInput and then calls onButton1Click, in that order.
     * The negative button and cancel report onButton2Click and onCancel without the text.
     */
    public static void buildInputDialog(final String title, final String message, final String input, final String button1label, final String button2label,
                                          final IDialogCallback callback) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityHolder.ACTIVITY);
                builder.setTitle(title);
                builder.setMessage(message);

                final EditText inputEdit = new EditText(MainActivityHolder.ACTIVITY);
                inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                inputEdit.setText(input);
                builder.setView(inputEdit);
                
                builder.setPositiveButton(button1label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read here, on the UI thread, before posting, so the posted
                        // runnable carries only a String and never touches the EditText from the
                        // other thread.
                        final String resultInput = inputEdit.getText().toString();
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onTextInput(resultInput);
                                }
                                if (callback != null) {
                                    callback.onButton1Click();
                                }
                            }
                        });
                    }
                });
                builder.setNegativeButton(button2label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {

                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onButton2Click();
                                }
                            }
                        });
                    }

                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {

                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                            }
                        });
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Positive maps to onButton1Click, negative to onButton2Click and cancel to onCancel. A button
     * press dismisses the dialog without firing the cancel listener, so each user action yields a
     * single callback.
     */
    public static void build2ButtonDialog(final String title, final String message, final String button1label, final String button2label,
                                          final IDialogCallback callback) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityHolder.ACTIVITY);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(button1label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onButton1Click();
                                }
                            }
                        });
                    }
                });
                builder.setNegativeButton(button2label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {

                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onButton2Click();
                                }
                            }
                        });
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {

                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                            }
                        });
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns it in pixels as a
     * float. getIdentifier returns 0 when the name is not found, and the method then returns 0.
     */
    public static float getStatusBarHeight() {
        int resourceId = MainActivityHolder.ACTIVITY.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            Resources resources = MainActivityHolder.ACTIVITY.getResources();
            return resources.getDimension(resourceId);
        }
        return 0;
    }

    /**
     * Returns insets packed into a Rect: top holds the top inset, bottom holds the bottom inset,
     * and left and right are always 0. On API 28 and later the values come from the display
     * cutout; on older versions top is the status bar height and bottom is 0.
     */
    public static Rect getSafeArea(){
        int top = 0;
        int height = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.i(TAG, "getSafeArea P ");
            BaseActivity kMainActivity = MainActivityHolder.ACTIVITY;
            View decorView = ((Activity)kMainActivity.getContext()).getWindow().getDecorView();
            // getRootWindowInsets returns null while the decor view is not attached, and in that
            // case both insets stay 0 until the fallbacks below.
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    List<Rect> rects = displayCutout.getBoundingRects();
                    // Safe insets are read only when the cutout reports at least one bounding
                    // rect; otherwise top and height stay 0.
                    if (rects != null && rects.size() > 0) {
                        // 安全区域距离屏幕顶部的距离 SafeInsetTop
                        top = displayCutout.getSafeInsetTop();
                        // 安全区域距离屏幕底部的距离 SafeInsetBottom
                        height = displayCutout.getSafeInsetBottom();
                        Log.i(TAG, "getSafeArea P: top = " + top);
                    }
                }
            }
            if (height <= 0) {
                // A missing bottom inset falls back to getCornerRadiusBottom, which returns 0, so
                // height remains 0.
                height = getCornerRadiusBottom();
            }
            /// 适配 dp
            {
                WindowManager windowManager = (WindowManager) MainActivityHolder.ACTIVITY.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);

                float density  = dm.density;
                if (density > 0) {
                    // Converts the bottom inset from pixels to dp with truncation: 84 px at
                    // density 2.75 is about 30.5, stored as 30. The top inset is not converted and
                    // stays in pixels.
                    height = (int)(height / density);
                }
                Log.e("--------------", height + ", " + density);
            }
        } else {

            // Below API 28 there is no cutout API, so the status bar height, truncated to whole
            // pixels, is used as the top inset.
            int statusBarHeight = (int) getStatusBarHeight();
            Log.i(TAG, "getSafeArea statusBarHeight:" + statusBarHeight);
            Log.i(TAG, "getSafeArea other:");
            top = statusBarHeight;
        }
        Log.i(TAG, "getSafeArea:" + top + ", " + height);

        Rect rect = new Rect();
        // Rect.set takes left, top, right, bottom, so the two insets land in the top and bottom
        // fields.
        rect.set(0, top, 0, height);

        return rect;
    }

    /**
     * Bottom fallback for getSafeArea; it returns 0 on every device.
     */
    public static int getCornerRadiusBottom() {

        return 0;
    }
}
