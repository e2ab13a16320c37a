/*
 * Hosts the Cocos2d-x game as its only activity and connects it to the native library, the Gsp
 * bridge, login, ads, location, sensors and notification analytics. onCreate loads native code,
 * sets up the window and SDKs, and may run the debug-network and signature checks. The other
 * lifecycle callbacks forward to the same helpers. Incoming intents (deep links and notification
 * taps) are stored as one-shot values that game code later reads once through getUrlString and
 * getNotifcationExtraInfo. Static methods reach the running instance through
 * MainActivityHolder.ACTIVITY and run work on the UI thread, sending any result back on the GL
 * thread.
 */
package com.misarel.AndroidClover;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adjust.sdk.Adjust;
import com.misarel.AndroidClover.aps.SocialPlatformHelperProxy;
import com.misarel.AndroidClover.share.DisplayUtil;
import com.misarel.AndroidClover.share.LocationService;
import com.misarel.AndroidClover.share.NotificationUtil;
import com.misarel.AndroidClover.share.SensorService;
import com.misarel.android.ApplicationHelper;
import com.misarel.android.BaseActivity;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.googleplay.LoginPlatformForGoogle;
import com.misarel.android.qrcode.QRCodeManager;
import com.misarel.android.receiver.ScreenStateChangeBroadcastReceiver;
import com.misarel.android.utils.CloverRequestCode;
import com.misarel.android.utils.LogUtils;
import com.misarel.android.utils.PerformanceWatchUtil;
import com.misarel.android.utils.PrepackageUtils;
import com.misarel.gsp.android.CloverGspBridgeCallback;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.bridge.GspBridge;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.ironsource.IronSourceSDK;
import com.misarel.webview.EntryActivity;
import com.misarel.webview.Sdk_config;
import com.misarel.webview.Tab_config;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Fields shared between lifecycle callbacks and the static entry points. Static helpers cast
 * MainActivityHolder.ACTIVITY to this class, so they assume it holds this activity.
 */
public class MainActivity extends BaseActivity {

    private static final String LOG_TAG = MainActivity.class.getCanonicalName();

    /**
     * Stays true until buildLaunchLayout runs its default branch. onLuaStartup reads it to pick a
     * 2000 ms or 1000 ms delay before removing the splash.
     */
    private boolean multiSplash = true;

    /**
     * Each flag marks a value as fresh. The matching getter hands the value out once, then clears
     * the flag.
     */
    private boolean hasJustSetExtra, hasJustSetOpenUrl;
    private String notiExtra, tempOpenUrl;
    public final static int MSG_REQUEST_LOCATION = 1;
    static String hostIPAdress = "0.0.0.0";
    private String urlString;
    /**
     * Set in onCreate so that only the first onStart after creation reads the launch intent's URL.
     * Later URLs arrive through onNewIntent.
     */
    private boolean hasJustCreate;
    private ScreenStateChangeBroadcastReceiver mSscReceiver;

    //For CloverGsp
    protected GspBridge gspBridge;

    private PerformanceWatchUtil watchUtil;

    /**
     * watchUtil is built in the constructor so it exists before onCreate calls start() on it.
     */
    public MainActivity() {
        watchUtil = PerformanceWatchUtil.create(LOG_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Reports the launch intent's data URI to Adjust before anything else. onNewIntent does
        // the same for intents delivered later.
        Adjust.appWillOpenUrl(getIntent().getData(), getApplicationContext());

        watchUtil.start();
        // Runs before any native method here is called, since nativeIsLandScape and nativeIsDebug
        // are used further down.
        extractResAndLoadLibs(this);
        // requestWindowFeature must be called before any content view is set, so it and the
        // fullscreen flag come before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        checkPermission(true);

        super.onCreate(savedInstanceState);

        // The Gsp bridge is fetched, registered and initialised before the rest of setup. If any
        // step throws, the app's launch intent is started with CLEAR_TOP and this activity is
        // finished.
        try{
             //gspBridge init first
            GspEnvironment.getInstance().initNotification();
            gspBridge = GspEnvironment.getInstance().getBridge();

            gspBridge.registerCallback(MainActivityHolder.ACTIVITY, CloverGspBridgeCallback.getInstance());
            gspBridge.init();
        }catch (Exception e){
            Intent intent = this.getPackageManager()
                    .getLaunchIntentForPackage(this.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        hideSystemUI();

        // Consumed by the first onStart, which then calls setOpeningUrl for the launch intent.
        hasJustCreate = true;
        DCBridge.getInstance().setActivity(this);

        LoginPlatformForGoogle.getInstance().init(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The orientation comes from the native library: sensor landscape or sensor portrait, so
        // the screen can still flip 180 degrees.
        if (nativeIsLandScape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The CI service starts only when StartupConfig enables it and the build is not a
        // prepackage.
        if (StartupConfig.isCIServiceEnabled() && !StartupConfig.isPrePackage()) {
            ApplicationHelper.startCiService(this, StartupConfig.getCIServiceUrl());
            watchUtil.log("startCiService");
        }

        NotificationUtil.kMainActivity = this;
        PrepackageUtils.getInstance().isPrePackage = StartupConfig.isPrePackage();
        SensorService.getInstance().onCreate(this);
        LocationService.getInstance().onCreate(this);

        // Handles a notification tap that launched the activity. Taps that arrive while it is
        // running come through onNewIntent.
        processNotification_89( getIntent() );

        SocialPlatformHelperProxy.getInstance().onActivityCreate(savedInstanceState);
        IronSourceSDK.setMainActivity(this);
        IronSourceSDK.initSDK();

        // In debug mode, a device with no Wi-Fi or Ethernet connection gets a dialog. OK opens
        // Wi-Fi settings, finishes and ends the process; Cancel only dismisses it. The host
        // address is read either way.
        if (this.nativeIsDebug()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // start by debug mode
            if (this.isNetworkConnected() == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle("Warning");
                builder.setMessage("Please open WIFI for debuging..."
                );
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        finish();
                        System.exit(0);
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.setCancelable(true);
                builder.show();
            }

            hostIPAdress = this.getHostIpAddress();
        }

        // Only created here. onResume and onPause register and unregister it, and both check it
        // for null.
        mSscReceiver = new ScreenStateChangeBroadcastReceiver();

        watchUtil.stop();

        // Runs last, so the signature warning can appear over a fully initialised activity.
        testSignature();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // On Android 9 (API 28) and later, lets the window extend into display cutouts on the
        // short edges, matching the fullscreen immersive layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Mirrors the latest focus state. hideSystemUI checks it, so a delayed hide that runs after
     * focus is lost does nothing.
     */
    private boolean hasFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;
        // Immersive flags can be lost while focus is away, for example behind a dialog. They are
        // reapplied 200 ms after focus returns.
        if (hasFocus) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSystemUI();
                }
            }, 200);
        }
    }

    /**
     * Static entry point. Runs checkPermission on the current MainActivity and returns its answer.
     */
    public static boolean getAllPermission(boolean result){
        MainActivity activity = (MainActivity)MainActivityHolder.ACTIVITY;
        return activity.checkPermission(result);
    }

    /**
     * Below Android 8 (API 26) there is no per-app install-unknown-sources setting, so it returns
     * true. Otherwise it returns the current state. When the state is false and request is true,
     * it also opens the settings page for this package. The return value does not wait for the
     * user's choice.
     */
    public static boolean isHasInstallPermission(boolean request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MainActivity activity = (MainActivity) MainActivityHolder.ACTIVITY;
            boolean result = activity.getPackageManager().canRequestPackageInstalls();
            if( !result && request) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, 0);
            }
            return result;
        }
        return true;
    }

    /**
     * Returns whether this app may draw overlays. When it may not and request is true, it also
     * opens the overlay settings page for this package. The returned value is the state before
     * that page is shown.
     */
    public static boolean isHasOverlaysPermission(boolean request) {
        MainActivity activity = (MainActivity) MainActivityHolder.ACTIVITY;
        boolean result = Settings.canDrawOverlays(activity);
        if( !result && request) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 0);
        }
        return result;
    }

    private boolean checkPermission(boolean result){

        ArrayList<String> permissions = new ArrayList<String>();

        return true;
    }


    /**
     * Does nothing while the window lacks focus. With focus, it hides the status and navigation
     * bars in sticky immersive mode, so swiping shows them only briefly. The layout flags keep
     * content laid out as if the bars were absent.
     */
    private void hideSystemUI() {
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Compares the MD5 of the signing certificate with three accepted fingerprints.
     * equalsIgnoreCase lets the lowercase hex from encryptionMD5 match the uppercase table. If
     * none match, a dialog is shown whose Close button calls ApplicationHelper.exit.
     */
    public void testSignature() {
        String sign[] = new String[3];
        sign[0] = "A30FC7BBC2C91655E7470DCB85B43429";
        sign[1] = "86CC879DE7B5050A44380FF30B829121";
        sign[2] = "AE42E26624C1EFB7793622EC92C911D5";

        boolean flag = false;
        String signature = getSignature();
        for (int i = 0; i < 3; i++) {
            if (sign[i].equalsIgnoreCase(signature)) {
                flag = true;
            }
        }

        if (flag == false) {
            new AlertDialog.Builder(this, 5)
                    .setTitle("Warnning")
                    .setMessage("Your current game version is illegal. Please download the official version.")
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ApplicationHelper.exit();
                        }
                    }).show();
        }
    }

    /**
     * Returns the digest as lowercase hex with two characters per byte, so the 16 MD5 bytes give
     * 32 characters. For example, byte 0x0F gives "f", which is padded to "0f", and byte -1 masked
     * with 0xff gives 255, which is "ff". If MD5 is unavailable, the error is logged and an empty
     * string is returned.
     */
    private String encryptionMD5(byte[] source) {
        StringBuffer sb = new StringBuffer();
        // 得到一个信息摘要器
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // 把数据传给摘要器
            digest.update(source);
            // 通过摘要器计算获得数据的摘要
            byte[] result = digest.digest();
            // 一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方）
            for (int i = 0; i < result.length; i++) {
                // 把每一个byte做一个与运算0xff;
                int value = result[i] & 0xff;
                // 把十进制的值转换为十六进制
                String hexString = Integer.toHexString(value);
                if (hexString.length() == 1) {
                    // 如果是十六进制的0f,默认只显示f,此时需要补位
                    sb.append("0").append(hexString);
                } else {
                    sb.append(hexString);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(LOG_TAG, e.getMessage());
        }
        return sb.toString();
    }

    //获取签名信息
    public String getSignature() {
        // Only the first certificate in signatures is hashed. If the package lookup fails, the
        // error is logged and an empty string is returned.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                            getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature sig = packageInfo.signatures[0];
            return encryptionMD5(sig.toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(LOG_TAG, e.getMessage());
        }
        return "";
    }

    /**
     * When the APK's UUID differs from the one stored, caches are cleaned before the new UUID is
     * written. That order means an interrupted clean is redone on the next launch. Bundle version
     * handling and library loading run on every launch.
     */
    private void extractResAndLoadLibs(Context ctx) {
        if (ApplicationHelper.isApkUUidChanged(ctx)) {
            // clean caches
            ApplicationHelper.cleanCaches(ctx);
            // write uuid to file
            ApplicationHelper.writeApkUUid(ctx);
            // profile
            watchUtil.log("extractLibrary");
        }

        ApplicationHelper.handleBundleVersion(ctx);

        ApplicationHelper.loadLibrary(ctx, false);
        watchUtil.log("loadLibrary");
    }

    @Override
    protected void buildLaunchLayout(final FrameLayout fl) {
        // A null container leaves multiSplash true and launchImage null.
        if (null == fl) {
            return;
        }
        LogUtils.i(LOG_TAG, "buildLaunchLayout ... Platform:" + MainActivityHolder.PLATFORM.name());

        // Every platform takes the default branch. It adds a full-screen, white-backed splash
        // image scaled with FIT_CENTER and keeps a reference so removeLaunchImage can take it down
        // later.
        switch (MainActivityHolder.PLATFORM) {
            default:
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                ImageView iv = new ImageView(this);
                iv.setLayoutParams(lp);
                multiSplash = false;
                iv.setImageResource(R.drawable.launch_image);
                iv.setId(996);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setAdjustViewBounds(true);
                iv.setBackgroundColor(Color.WHITE);
                fl.addView(iv);
                launchImage = iv;
                break;
        }
        LogUtils.i(LOG_TAG, "~buildLaunchLayout ...");
    }

    private ImageView launchImage;

    /**
     * Detaches the splash from its parent if it has one, otherwise hides it. The field is then
     * cleared, so later calls do nothing.
     */
    private void removeLaunchImage() {
        if (null != launchImage) {
            ViewGroup vg = (ViewGroup) (launchImage.getParent());
            if (null != vg) {
                LogUtils.i(LOG_TAG, "vg.invalidate() ...");
                vg.removeView(launchImage);
                vg.invalidate();
                LogUtils.i(LOG_TAG, "vg.~invalidate() ...");
            } else {
                LogUtils.i(LOG_TAG, "launchImage.invalidate() ...");
                launchImage.setVisibility(View.INVISIBLE);
                launchImage.invalidate();
                LogUtils.i(LOG_TAG, "launchImage.~invalidate() ...");
            }
            launchImage = null;
        }
    }


    /**
     * Counts only Wi-Fi, and Ethernet where the platform defines TYPE_ETHERNET (read by
     * reflection; if absent it is skipped). So mobile data, no active network or no
     * ConnectivityManager all return false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();

            ArrayList<Integer> available_types = new ArrayList<Integer>();
            available_types.add(ConnectivityManager.TYPE_WIFI);
            try {
                available_types.add(ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET").getInt(null));
            } catch (NoSuchFieldException e) {
                // ignore
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            if (info != null) {
                if (available_types.contains(info.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getHostIpAddress() {
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        // ip is little-endian now use LITTLE ENDIAN HERE
        return ((ip & 0xff) + "." + (ip >>> 8 & 0xff) + "." + (ip >>> 16 & 0xff) + "." + (ip >>> 24 & 0xff));
    }

    public static String getLocalIpAddress() {
        return hostIPAdress;
    }

    /**
     * Called once the Lua side has started. It posts to the UI thread and removes the splash after
     * a delay: 2000 ms if multiSplash is still true, otherwise 1000 ms. Since buildLaunchLayout
     * clears multiSplash, the 1000 ms path is the usual one.
     */
    public void onLuaStartup() {
        LogUtils.i(LOG_TAG, "onLuaStartup ...");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.i(LOG_TAG, "onLuaStartup():runOnUiThread:run()");
                if (multiSplash) {
                    LogUtils.i(LOG_TAG, "multiSplash=true");
                    MainActivity.this.launchImage.setImageResource(R.drawable.launch_image);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.i(LOG_TAG, "replaceToHeSplash MainActivity.this.removeLaunchImage() ...");
                            MainActivity.this.removeLaunchImage();
                            LogUtils.i(LOG_TAG, "replaceToHeSplash MainActivity.this.~removeLaunchImage() ...");
                        }
                    }, 2000);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.i(LOG_TAG, "MainActivity.this.removeLaunchImage() ...");
                            MainActivity.this.removeLaunchImage();
                            LogUtils.i(LOG_TAG, "~MainActivity.this.removeLaunchImage ...");
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Runs the delayed UI work and, on the UI thread, the location request that LocationService
     * sends as MSG_REQUEST_LOCATION.
     */
    public Handler handler = new Handler() {
        // Only MSG_REQUEST_LOCATION is acted on. Other message codes are ignored, and the
        // Runnables posted with postDelayed run without reaching this method.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REQUEST_LOCATION) {
                LocationService.getInstance().requestLocationUpdate_UI();
            }
        }
    };

    /**
     * Reads the current intent, so callers must call setIntent first when a new intent arrives.
     * Only an ACTION_VIEW URI whose scheme is "happycloveren" (any case) is kept. Any other intent
     * stores null but still marks the value fresh.
     */
    private void setOpeningUrl() {
        hasJustSetOpenUrl = true;
        tempOpenUrl = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (null != uri) {
                String uriScheme = uri.getScheme();
                if (uriScheme != null && uriScheme.toLowerCase().equalsIgnoreCase("happycloveren")) {
                    tempOpenUrl = uri.toString();
                }
            }
        }
    }

    /**
     * Stores the push payload for one read by getNotifcationExtraInfo. A later call overwrites an
     * unread value.
     */
    private void setNotificationExtraInfo(String info) {
        hasJustSetExtra = true;
        notiExtra = info;
    }

    /**
     * One-shot read. The first call after setNotificationExtraInfo returns the stored extras and
     * clears the flag, and calls after that return null until the next notification tap.
     */
    public String getNotifcationExtraInfo() {
        if (hasJustSetExtra) {
            hasJustSetExtra = false;
            return notiExtra;
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The social helper proxy sees every result first. Then the first matching branch below
        // handles the result.
        super.onActivityResult(requestCode, resultCode, data);

        SocialPlatformHelperProxy.getInstance().onActivityResult(requestCode, resultCode, data);

        // complete payment
        if (requestCode == 400001
                && resultCode == 500001) {
            String cb = data.getStringExtra("result");
            return;
        }

        // Images picked from the photo album go to the QR code manager, which decodes them.
        if (requestCode == CloverRequestCode.SelectImageFromPhotoAlum) {
            QRCodeManager.get().onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Google sign-in result
        if (requestCode == LoginPlatformForGoogle.RC_SIGN_IN) {
            LoginPlatformForGoogle.getInstance().handleSignInResult(data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.i(LOG_TAG, "onStart ...");
        SocialPlatformHelperProxy.getInstance().onActivityStart();
        // hasJustCreate is reset before setOpeningUrl runs, so a stop and restart does not reread
        // the original launch URL.
        if (hasJustCreate) {
            hasJustCreate = false;
            setOpeningUrl();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        LogUtils.i(LOG_TAG, "onRestart ...");
        SocialPlatformHelperProxy.getInstance().onActivityRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Closes the Cocos2d-x soft keyboard when returning from the background.
        Cocos2dxGLSurfaceView.closeIMEKeyboard();

        LogUtils.i(LOG_TAG, "onResume ...");

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        SocialPlatformHelperProxy.getInstance().onActivityResume();
        QRCodeManager.get().onActivityResume();
        // Registering here and unregistering in onPause keeps each registration paired with
        // exactly one unregister.
        startScreenChangeListener();
        IronSourceSDK.onResume();
        LocationService.getInstance().onResume();
    }


    /**
     * Handles two kinds of tap independently, and one intent may carry both. For a local
     * notification (notiFlag), the event id is "local_<typeId>_<labelType>", with missing ints
     * read as 0; for example typeId 3 and labelType 0 give "local_3_0".
     */
    private void processNotification_89(Intent intentext){
        if( intentext != null ) {
            if (intentext.getBooleanExtra("notiFlag", false)) {
                int typeId = intentext.getIntExtra("typeId", 0);
                String timeStamp = intentext.getStringExtra("timeStamp");
                int labelType = intentext.getIntExtra("labelType", 0);

                Map<String, String> clickExtras = new HashMap<String, String>();
                clickExtras.put("timeStamp", timeStamp);
                LogUtils.i(LOG_TAG, "MainActivity=onResume=sendClickNotiInfo==typeId:" + typeId + "------timeStamp:" + timeStamp);
                GspDcAgent.getInstance().dcOnclickNotification_89("local_" + typeId + "_" + labelType, clickExtras);
            }
            // For a push message (msg present), the event id is "<id>_<nid>". A missing string
            // joins as "null", so id "7" with no nid gives "7_null". The extras string is then
            // stored for the game to read once.
            String msg = intentext.getStringExtra("msg");
            if (msg != null) {
                // Dispatch Event Click Notification Massage
                String notificationId = intentext.getStringExtra("id");
                String takeId = intentext.getStringExtra("nid");
                String platform = intentext.getStringExtra("src");
                String ext = intentext.getStringExtra("extras");

                Log.i("GspNotification", "Resume by Click Notification Massage. " + "dcOnclickNotification_89(" + notificationId + "_" + takeId + ") src=" + platform + " message=" + msg);

                Map<String, String> clickExtras = new HashMap<String, String>();
                clickExtras.put("src", platform);
                clickExtras.put("extras", ext);
                GspDcAgent.getInstance().dcOnclickNotification_89(notificationId + "_" + takeId, clickExtras);

                // Enroll android clover notification extra intent
                this.setNotificationExtraInfo(ext);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because setOpeningUrl reads getIntent(), and without it the
        // old launch URL would be parsed again.
        setIntent(intent);
        LogUtils.d(LOG_TAG, "onNewIntent" + intent.getData());
        setOpeningUrl();
        processNotification_89( intent );
        SocialPlatformHelperProxy.getInstance().onActivityNewIntent(intent);
        Adjust.appWillOpenUrl(intent.getData(), getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        SocialPlatformHelperProxy.getInstance().onActivityPause();
        QRCodeManager.get().onActivityPause();
        stopScreenChangeListener();
        IronSourceSDK.onPause();
        LocationService.getInstance().onPause();
    }

    @Override
    public void onStop() {
        // The proxy is notified before super in onStop and onDestroy, so it still works against a
        // live activity.
        SocialPlatformHelperProxy.getInstance().onActivityStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        SocialPlatformHelperProxy.getInstance().onActivityDestroy();

        super.onDestroy();
    }

    /**
     * One-shot read. The first call after setOpeningUrl returns the stored URL, which may be null.
     * Every later call returns null and also overwrites urlString, so a value set with
     * setUrlString is not kept.
     */
    public String getUrlString() {
        if (hasJustSetOpenUrl) {
            urlString = tempOpenUrl;
            hasJustSetOpenUrl = false;
        } else {
            urlString = null;
        }
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    /**
     * Implemented in the native library that extractResAndLoadLibs loads.
     */
    private native static boolean nativeIsDebug();

    private native static boolean nativeIsLandScape();

    /**
     * Listens for screen on, screen off and user unlock while the activity is in the foreground.
     */
    private void startScreenChangeListener() {
        if (mSscReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(mSscReceiver, filter);
        }
    }

    private void stopScreenChangeListener() {
        if (mSscReceiver != null) {
            unregisterReceiver(mSscReceiver);
        }
    }

    /**
     * Builds "F:<availMem> A:<total> T:/<threshold>". availMem and threshold come from
     * ActivityManager in bytes; the total comes from DisplayUtil. For example, 1000, 4000 and 200
     * format as "F:1000 A:4000 T:/200".
     */
    public static String getMemoryInfo() {
        Activity activity = MainActivityHolder.ACTIVITY;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        long avaMem = memoryInfo.availMem;
        long sysTotalMem = DisplayUtil.getSysMemory();
        long threshold = memoryInfo.threshold;
        String str = "F:%d A:%d T:/%d";
        str = String.format(str, avaMem, sysTotalMem, threshold);
        return str;
    }

    /**
     * Opens FCWebView on the UI thread with the given url as the "url" extra.
     */
    public static void openFansLike(final String url) {

        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivityHolder.ACTIVITY,FCWebView.class);
                intent.putExtra("url", url);
                MainActivityHolder.ACTIVITY.startActivity(intent);
            }
        });
    }

    /**
     * Builds an Sdk_config with one FAQ tab plus its button and bar drawables. It then starts
     * EntryActivity on the UI thread with that config and userInfo as extras.
     */
    public static void loadFC(final boolean isShequEnable, final int defaultTab, final String url, final String bindUrl,
                              final HashMap<String,Object> userInfo) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG,"isShequEnable="+isShequEnable +" defaultTab="+defaultTab+" url="+url+" bindUrl="+bindUrl);
                Log.i(LOG_TAG,"userInfo="+userInfo.toString());
                Sdk_config config = new Sdk_config();

                ArrayList<Tab_config> tabiconlist = new ArrayList<>();
                Tab_config tabConfig = new Tab_config();
                tabConfig.setTab_url("http://support.example/fans/faq.php");
                tabConfig.setNoselect_bgm(R.drawable.kf);
                tabConfig.setSelected_bgm(R.drawable.ku2);
                tabConfig.setTab_top_bgm(R.drawable.upkf);
                tabiconlist.add(tabConfig);
                config.setTab_configs(tabiconlist);
                config.setIs_post(true);
                config.setBack_btn_id(R.drawable.faq_return);
                config.setClose_btn_id(R.drawable.guanbi);
                config.setTop_bar_bg(R.mipmap.titleee);

                Log.i(LOG_TAG,"FC sdk userInfo="+userInfo.toString());
                Intent intent = new Intent(MainActivityHolder.ACTIVITY,EntryActivity.class);
                intent.putExtra("userInfo", userInfo);
                intent.putExtra("sdk_config",config);
                MainActivityHolder.ACTIVITY.startActivity(intent);
            }
        });
    }

    /**
     * Sets the clipboard on the UI thread as a plain-text clip. Any failure is only logged, and
     * the caller gets no result.
     */
    public static void setClipboardData(final String text) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager) MainActivityHolder.ACTIVITY.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("text", text);
                    cm.setPrimaryClip(clipData);
                } catch (Exception e) {
                    LogUtils.i(LOG_TAG, "set clipboard failed");
                }
            }
        });
    }

    /**
     * luaFunction is the handle of a Lua callback. The clipboard is read on the UI thread and the
     * callback is invoked on the GL thread, where Lua runs. An empty clipboard, a clip without
     * text or any other exception all deliver "" to the callback.
     */
    public static void getClipboardData(final int luaFunction) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager) MainActivityHolder.ACTIVITY.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = cm.getPrimaryClip();
                    final String text = clipData.getItemAt(0).getText().toString();
                    MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunction, text);
                        }
                    });
                } catch (Exception e) {
                    MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunction, "");
                        }
                    });
                }
            }
        });

    }

    /**
     * Starts a fresh MainActivity in a new, cleared task, then kills the current process, so the
     * game comes back up in a new process with static state reset.
     */
    public static void restart() {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivityHolder.ACTIVITY, MainActivity.class);
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MainActivityHolder.ACTIVITY.startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }
}
