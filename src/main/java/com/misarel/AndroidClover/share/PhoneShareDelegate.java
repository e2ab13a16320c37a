/*
 * Carries out share requests from the platform layer by building ACTION_SEND intents and opening
 * the system chooser from the activity held in MainActivityHolder. The image shares and all
 * package-targeted shares first go through doShareWithCheckPermissions. It calls the wrapped
 * success callback at once when no permission is needed; otherwise it starts
 * CheckPermissionsActivity with the callback stored on it. For images, the success path reads the
 * source from the network, a file or the assets, rewrites it as a JPEG under the app's external
 * files directory and attaches a file or FileProvider URI. The package-targeted variants rely on
 * setPackageNames having been called: they build one intent per package, offer the first as the
 * chooser target and pass the rest as extra initial choices.
 */
package com.misarel.AndroidClover.share;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.platform.ShareDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhoneShareDelegate implements ShareDelegate {

    /**
     * Read once from MainActivityHolder.ACTIVITY when the delegate is constructed. Several methods
     * read MainActivityHolder.ACTIVITY at call time instead, so the two can differ if the holder
     * changes later.
     */
    private final Context context = MainActivityHolder.ACTIVITY;
    /**
     * Target packages for the *WithPackageNames shares. While this is null or empty, those shares
     * stop after the permission step and open no chooser.
     */
    private String[] packageNames = null;

    private static final String TAG = PhoneShareDelegate.class.getCanonicalName();

    private static final String FULL_PATH_PREFIX_HTTP = "http:/";
    private static final String FULL_PATH_PREFIX_HTTPS = "https:/";
    /**
     * These two prefixes are compared case-sensitively and are stripped by length: "apk:/" is 5
     * characters and "assets/" is 7, the offsets used in readImageFromFile.
     */
    private static final String FULL_PATH_PREFIX_APK = "apk:/";
    private static final String FULL_PATH_PREFIX = "assets/";

    public String[] getPackageNames() {
        return packageNames;
    }

    @Override
    public void setPackageNames(String[] packageNames) {
        this.packageNames = packageNames;
    }

    /**
     * An empty array counts as already granted: the callback, if any, gets onSuccess(null)
     * synchronously on the caller's thread, so the share continues inside the caller's try block.
     * Otherwise the callback is parked in a static field of CheckPermissionsActivity before that
     * activity starts, so a second request made before the first finishes replaces the first
     * callback.
     */
    private void doShareWithCheckPermissions(String[] permissions, InvokeCallback callback) {
        if (permissions.length == 0) {
            Log.i(TAG, "Empty permission");
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        CheckPermissionsActivity.callback = callback;
        Intent i = new Intent(MainActivityHolder.ACTIVITY, CheckPermissionsActivity.class);
        // The permissions are passed as a String[] extra under the key "permission".
        i.putExtra("permission", permissions);
        MainActivityHolder.ACTIVITY.startActivity(i);
    }

    /**
     * Blocks the calling thread on the network read. Returns null on any IOException, including a
     * malformed URL, and also when the downloaded bytes are not an image BitmapFactory can decode.
     */
    private Bitmap readImageFromURL(String url) {
        Bitmap bmp = null;
        try {
            URL image_url = new URL(url);

            InputStream is = image_url.openStream();
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException ignored) {
        }

        return bmp;
    }

    /**
     * filePath must be non-null. "http:/" or "https:/" in any case goes to the network, a leading
     * "/" is read as an absolute file, and anything else is an asset name with an optional "apk:/"
     * or "assets/" prefix. Returns null when the source can't be opened or decoded.
     */
    private Bitmap readImageFromFile(String filePath) {
        if (filePath.toLowerCase(Locale.US).startsWith(FULL_PATH_PREFIX_HTTP)
                || filePath.toLowerCase(Locale.US).startsWith(FULL_PATH_PREFIX_HTTPS)) {
            return readImageFromURL(filePath);
        }

        Bitmap bmp = null;
        try {
            InputStream istr = null;
            // A leading slash is the only test for an absolute path; anything else is looked up
            // inside the APK assets.
            if (filePath.startsWith("/")) {
                istr = new FileInputStream(filePath);
            } else {
                String realPath = filePath;
                if (filePath.startsWith(FULL_PATH_PREFIX_APK)) {
                    // Example: "apk:/img/a.png" and "assets/img/a.png" both become "img/a.png",
                    // while "img/a.png" is opened unchanged.
                    realPath = filePath.substring(5);
                } else if (filePath.startsWith(FULL_PATH_PREFIX)) {
                    realPath = filePath.substring(7);
                }
                istr = MainActivityHolder.ACTIVITY.getAssets().open(realPath);
            }
            // decodeStream returns null for data it can't decode, which callers treat the same as
            // a failure to open.
            bmp = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            Log.e("WeChat", "readImageFromFile error:filePath=" + filePath, e);
        }
        return bmp;
    }

    /**
     * Returns null if the image can't be read or the share file can't be written. The target file
     * name is fixed, so two shares in flight write to the same file.
     */
    private Uri imgPathToUri(String imgPath) {
        Log.i(TAG, "imgPath: " + imgPath);
        Bitmap bitmap = readImageFromFile(imgPath);
        // Nothing is written to disk when the source can't be read.
        if (bitmap == null) return null;
        // The result of mkdirs is not checked; if the directory still doesn't exist, opening the
        // output stream below fails and null is returned.
        File shareDir = new File(context.getExternalFilesDir(null), "share");
        if (!shareDir.exists()) {
            shareDir.mkdirs();
        }
        File tmpIconFile = new File(shareDir, "clover_share_img.jpeg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpIconFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // Quality 100 is the highest JPEG setting. JPEG has no alpha channel, so transparent areas
        // of the source are not kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Below N a plain file URI is handed out, matching the READ_EXTERNAL_STORAGE request that
        // getNeedPermissions makes only below N. From N on, a FileProvider content URI is used;
        // getUriForFile throws IllegalArgumentException if the file isn't under a path configured
        // for that authority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(tmpIconFile);
        } else {
            return FileProvider.getUriForFile(context, "com.misarel.clover.global.fileprovider", tmpIconFile);
        }
    }

    /**
     * Returns an empty array from N on, which makes doShareWithCheckPermissions succeed at once
     * without starting CheckPermissionsActivity.
     */
    private String[] getNeedPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            return new String[]{};
        }
    }

    /**
     * Shares the single image named by params "image" through a chooser titled by params "title".
     * Exceptions thrown inside onSuccess are caught by this try only when onSuccess runs
     * synchronously, that is, when getNeedPermissions returns an empty array.
     */
    @Override
    public void shareImage(boolean withCallback, final Map<String, String> params, final InvokeCallback callback) {
        try {
            Log.i(TAG, "start share image!!!! params=" + params.toString());
            doShareWithCheckPermissions(getNeedPermissions(), new InvokeCallback() {
                @Override
                public void onSuccess(Object data) {
                    Intent share_intent = new Intent();
                    // setFlags replaces all flags; the read grant lets the receiving app open the
                    // content URI attached below.
                    share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share_intent.setType("image/*");
                    share_intent.setAction(Intent.ACTION_SEND);
                    String title = params.get("title");
                    String description = params.get("text");
                    String thumb = params.get("thumb");
                    Context appContext = MainActivityHolder.ACTIVITY;
                    String imgString = params.get("image");
                    // The image download or file read and the JPEG write happen here, on whichever
                    // thread delivers onSuccess.
                    Uri imgUri = imgPathToUri(imgString);
                    // A null URI means the image couldn't be read or written; no chooser is shown
                    // and code 0 is reported.
                    if (imgUri == null) {
                        callback.onError(0, "uriString is null");
                        return;
                    }
                    share_intent.putExtra(Intent.EXTRA_STREAM, imgUri);

                    // This path never calls callback.onSuccess; opening the chooser ends the
                    // share.
                    appContext.startActivity(Intent.createChooser(share_intent, title));
                }

                @Override
                public void onError(int errCode, String message) {
                    callback.onError(errCode, message);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            });
        } catch (Exception e) {
            callback.onError(0, e.getMessage());
        }
    }

    /**
     * Prepares the image the same way as shareImage, but offers it only to the apps in
     * packageNames.
     */
    @Override
    public void shareImageWithPackageNames(boolean withCallback, final Map<String, String> params, final InvokeCallback callback) {
        try {
            Log.i(TAG, "start share image!!!! params=" + params.toString());

            doShareWithCheckPermissions(getNeedPermissions(), new InvokeCallback() {
                @Override
                public void onSuccess(Object data) {
                    String imgString = params.get("image");

                    // Checked before any image work. This exit shows a toast and calls no callback
                    // method.
                    if (packageNames == null || packageNames.length <= 0) {
                        Toast.makeText(context, "Can't find app to share", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // One URI is built and shared by every per-package intent, so the image is
                    // written only once.
                    Uri imgUri = imgPathToUri(imgString);
                    if (imgUri == null) {
                        callback.onError(0, "uriString is null");
                        return;
                    }

                    List<Intent> intentList = new ArrayList<>();
                    for (String packageName : packageNames){
                        Log.i(TAG,"share package name : " + packageName);
                        Intent share_intent=new Intent(Intent.ACTION_SEND);
                        share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share_intent.setType("image/*");
                        String title=params.get("title");
                        String description=params.get("text");
                        String thumb = params.get("thumb");
                        share_intent.putExtra(Intent.EXTRA_STREAM,imgUri);

                        share_intent.setPackage(packageName);
                        intentList.add(share_intent);
                    }

                    // The emptiness check above guarantees remove(0) has an element. Example:
                    // packageNames {A, B, C} gives a chooser whose main target is the A intent,
                    // with the B and C intents passed as EXTRA_INITIAL_INTENTS.
                    Intent chooser = Intent.createChooser(intentList.remove(0), params.get("title"));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                    context.startActivity(chooser);
                }

                @Override
                public void onError(int errCode, String message) {
                    callback.onError(errCode, message);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            });
        } catch (Exception e) {
            callback.onError(0, e.getMessage());
        }
    }

    /**
     * Builds the same image intent as shareImage, attaching only params "image" and using params
     * "title" as the chooser title.
     */
    @Override
    public void shareImageLink(boolean withCallback, final Map<String, String> params, final InvokeCallback callback) {
        try {
            Log.i(TAG, "start share image and link!!!! params=" + params.toString());

            doShareWithCheckPermissions(getNeedPermissions(), new InvokeCallback() {
                @Override
                public void onSuccess(Object data) {
                    Intent share_intent = new Intent();
                    share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share_intent.setType("image/*");
                    share_intent.setAction(Intent.ACTION_SEND);
                    String title = params.get("title");
                    String description = params.get("text");
                    String thumb = params.get("thumb");
                    Context appContext = MainActivityHolder.ACTIVITY;
                    String imgString = params.get("image");
                    Uri imgUri = imgPathToUri(imgString);
                    if (imgUri == null) {
                        callback.onError(0, "uriString is null");
                        return;
                    }
                    share_intent.putExtra(Intent.EXTRA_STREAM, imgUri);

                    appContext.startActivity(Intent.createChooser(share_intent, title));
                }

                @Override
                public void onError(int errCode, String message) {
                    callback.onError(errCode, message);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            });
        } catch (Exception e) {
            callback.onError(0, e.getMessage());
        }
    }

    /**
     * Like shareImageWithPackageNames, except that an empty packageNames returns silently without
     * the toast.
     */
    @Override
    public void shareImageLinkWithPackageNames(boolean withCallback, final Map<String, String> params, final InvokeCallback callback) {
        try {
            Log.i(TAG, "start share image and link!!!! params=" + params.toString());

            doShareWithCheckPermissions(getNeedPermissions(), new InvokeCallback() {
                @Override
                public void onSuccess(Object data) {
                    String title = params.get("title");
                    if (packageNames == null || packageNames.length <= 0) {
                        return;
                    }

                    String imgString = params.get("image");

                    Uri imgUri = imgPathToUri(imgString);
                    if (imgUri == null) {
                        callback.onError(0, "uriString is null");
                        return;
                    }

                    List<Intent> intentList = new ArrayList<>();
                    for (String packageName : packageNames) {
                        Intent share_intent = new Intent();
                        share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share_intent.setType("image/*");
                        share_intent.setAction(Intent.ACTION_SEND);
                        String description = params.get("text");
                        String thumb = params.get("thumb");
                        share_intent.putExtra(Intent.EXTRA_STREAM, imgUri);

                        share_intent.setPackage(packageName);
                        intentList.add(share_intent);
                    }

                    Intent chooser = Intent.createChooser(intentList.remove(0), title);
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                    context.startActivity(chooser);
                }

                @Override
                public void onError(int errCode, String message) {
                    callback.onError(errCode, message);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            });
        } catch (Exception e) {
            callback.onError(0, e.getMessage());
        }
    }

    /**
     * Sends params "text" as EXTRA_TEXT with no permission step. The callback is used only if
     * building or starting the chooser throws.
     */
    @Override
    public void shareText(boolean withCallback, Map<String, String> map, InvokeCallback callback) {
        try {
            Log.i(TAG, "start share text!!!! params=" + map.toString());

            Intent share_intent = new Intent();
            share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share_intent.setType("text/plain");
            share_intent.setAction(Intent.ACTION_SEND);
            String title = map.get("title");
            String description = map.get("text");
            String thumb = map.get("thumb");
            Context appContext = MainActivityHolder.ACTIVITY;
            share_intent.putExtra(Intent.EXTRA_TEXT, description);
            appContext.startActivity(Intent.createChooser(share_intent, title));
        } catch (Exception e) {
            callback.onError(0, e.getMessage());
        }
    }

    /**
     * Builds one text/plain intent per package with params "text" as EXTRA_TEXT. No image is read,
     * yet the request still passes through the permission step.
     */
    @Override
    public void shareTextWithPackageNames(boolean withCallback, final Map<String, String> params, final InvokeCallback callback) {
        try {
            Log.i(TAG, "start share text!!!! params=" + params.toString());

            doShareWithCheckPermissions(getNeedPermissions(), new InvokeCallback() {
                @Override
                public void onSuccess(Object data) {
                    String title = params.get("title");
                    if (packageNames == null || packageNames.length <= 0) {
                        return;
                    }

                    List<Intent> intentList = new ArrayList<>();
                    for (String packageName:packageNames){
                        Intent share_intent=new Intent();
                        share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share_intent.setType("text/plain");
                        share_intent.setAction(Intent.ACTION_SEND);
                        String description=params.get("text");
                        String thumb = params.get("thumb");
                        share_intent.putExtra(Intent.EXTRA_TEXT,description);

                        share_intent.setPackage(packageName);
                        intentList.add(share_intent);
                    }

                    // Example: with packages {A, B}, A is the chooser target and B is offered as
                    // an initial intent.
                    Intent chooser = Intent.createChooser(intentList.remove(0), title);
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,intentList.toArray(new Parcelable[]{}));
                    context.startActivity(chooser);
                }

                @Override
                public void onError(int errCode, String message) {
                    callback.onError(errCode, message);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            });
        } catch (Exception e) {
            callback.onError(0, e.getMessage());
        }
    }

    /**
     * Shares only params "link" as plain text, with the chooser titled by params "title". Any
     * exception is logged with its stack trace before being reported.
     */
    @Override
    public void shareLink(boolean withCallback, Map<String, String> map, InvokeCallback callback) {
        try {
            Log.i(TAG, "start share link!!!! params=" + map.toString());

            String title = map.get("title");
            String description = map.get("text");
            String thumb = map.get("thumb");
            String link = map.get("link");

            Intent share_intent = new Intent();
            share_intent.setType("text/plain");
            share_intent.setAction(Intent.ACTION_SEND);
            Context appContext = MainActivityHolder.ACTIVITY;
            share_intent.putExtra(Intent.EXTRA_TEXT, link);
            appContext.startActivity(Intent.createChooser(share_intent, title));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            callback.onError(0, e.getMessage());
        }
    }

    /**
     * Unlike shareLink, this sends an image. Params "thumb" is read through imgPathToUri, so it
     * follows the same http, absolute-file and asset rules as an image path.
     */
    @Override
    public void shareLinkWithPackageNames(boolean withCallback, final Map<String, String> params, final InvokeCallback callback) {
        try {
            Log.i(TAG, "start share link!!!! params=" + params.toString());

            doShareWithCheckPermissions(getNeedPermissions(), new InvokeCallback() {
                @Override
                public void onSuccess(Object data) {
                    String title = params.get("title");
                    if (packageNames == null || packageNames.length <= 0) {
                        return;
                    }

                    String thumb = params.get("thumb");
                    Uri imgUri = imgPathToUri(thumb);
                    if (imgUri == null) {
                        callback.onError(0, "uriString is null");
                        return;
                    }


                    List<Intent> intentList = new ArrayList<>();

                    for (String packageName : packageNames){
                        String description = params.get("text");
                        String link = params.get("link");

                        Intent share_intent = new Intent();
                        share_intent.setType("image/*");
                        share_intent.setAction(Intent.ACTION_SEND);
                        // FLAG_ACTIVITY_NEW_TASK is added to the read grant here; because setFlags
                        // replaces existing flags, both must be given in one call.
                        share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The title goes in EXTRA_SUBJECT, the link in EXTRA_TEXT and the text
                        // under the custom key "Kdescription", which only a receiver that looks
                        // for that key will read.
                        share_intent.putExtra("Kdescription", description);
                        share_intent.putExtra(Intent.EXTRA_STREAM, imgUri);
                        share_intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        share_intent.putExtra(Intent.EXTRA_TEXT, link);

                        share_intent.setPackage(packageName);

                        intentList.add(share_intent);
                    }

                    Intent chooser = Intent.createChooser(intentList.remove(0), title);
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                    context.startActivity(chooser);
                }

                @Override
                public void onError(int errCode, String message) {
                    callback.onError(errCode, message);
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            });
        } catch (Exception e) {
            callback.onError(0, e.getMessage());
        }
    }

    @Override
    public void sendInviteMessage(List<String> friends, Map<String, String> params, InvokeCallback callback) {
    }
}
