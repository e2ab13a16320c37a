/*
 * Bridges the GSP login flow to one of several login platforms listed in resource config; init
 * loads each by reflection and keeps it in a map keyed by its configured name. init must run
 * first. After that, login(platformName), loginInUIThread and showChoosePlatformDialog pick a
 * current platform and call its login. The callback made by createLoginPlatformCallback passes
 * results on to gspBridgeCallback and tracks the logged-in flag. That flag, the current platform
 * and its name are shared state, and a second login is refused until a logout success clears the
 * flag.
 */
package com.misarel.gsp.android.he;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.misarel.gsp.android.R;
import com.misarel.gsp.android.bridge.GspBridge;
import com.misarel.gsp.android.config.GspResConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GspBridgeForHe extends GspBridge {
  /**
   * Immutable description of one choice button: the platform name used as the button tag, its
   * label, a drawable resource id for the icon, and the action run on click.
   */
  public static class ButtonInfo {
    private String name;
    private String displayName;
    private int icon;
    private Runnable onClickHandler;

    public ButtonInfo(String name, String displayName, int icon, Runnable onClickHandler) {
      this.name = name;
      this.displayName = displayName;
      this.icon = icon;
      this.onClickHandler = onClickHandler;
    }

    public int getIcon() {
      return icon;
    }

    public Runnable getOnClickHandler() {
      return onClickHandler;
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * Dialog that inflates the given layout and fills its layoutButtons LinearLayout with one button
   * per ButtonInfo, in list order.
   */
  private class ChooseDialog extends Dialog {
    private int resourceId;
    private List<ButtonInfo> buttonInfos;

    public ChooseDialog(Context context, int id, List<ButtonInfo> buttonInfos) {
      super(context);
      this.resourceId = id;
      this.buttonInfos = buttonInfos;
    }

    /**
     * The icon sits left of the label. setCompoundDrawables draws a drawable only within its own
     * bounds, so the 48 by 48 pixel bounds must be set first or the icon would not show.
     */
    private Button createButton(ButtonInfo buttonInfo) {
      Button button = new Button(getContext());
      Drawable drawable = getContext().getResources().getDrawable(buttonInfo.getIcon());
      drawable.setBounds(0, 0, 48, 48);
      button.setCompoundDrawables(drawable, null, null, null);
      button.setText(buttonInfo.getDisplayName());

      return button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must come before setContentView, since Android rejects window features requested after the
      // content is set.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(this.resourceId);
      LinearLayout layout = (LinearLayout) findViewById(R.id.layoutButtons);

      for (ButtonInfo item : buttonInfos) {
        final Runnable runnable = item.getOnClickHandler();

        Button button = createButton(item);
        button.setTag(item.getName());
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Dismisses before running the handler, so the dialog is already gone when the
            // platform login starts, even if that login throws.
            dismiss();
            runnable.run();
          }
        });

        layout.addView(button);
      }
    }
  }

  private static final String TAG = "GspBridgeForHe";
  /**
   * key: name of the login platform
   * value: the login platform
   */
  private Map<String, LoginPlatform> loginPlatformMap;

  /**
   * Set by every login path and not cleared on logout, so a later loginInUIThread reuses this
   * platform without asking again.
   */
  private LoginPlatform currentLoginPlatform;
  private String currentLoginPlatformName;
  /**
   * True only between a login success and a logout success reported by a platform callback;
   * failures and aborts leave it unchanged.
   */
  private boolean isLogin;

  /**
   * Builds one callback per platform that captures its configured name, so each result can be
   * tagged with the platform it came from.
   */
  LoginPlatform.LoginPlatformCallback createLoginPlatformCallback(
      final String platformName) {
    return new LoginPlatform.LoginPlatformCallback() {
      @Override
      public void onLoginSuccess(String userId, String token, String customJSON) {
        Log.i(TAG, "----GspBridgeForHe onLoginSuccess");
        isLogin = true;

        // Both ids get the platform name as a prefix. For example, platform qq with user 42 and
        // token abc gives qq:42 and qq:abc, while a null userId stays null.
        if (userId != null) {
          userId = platformName + ":" + userId;
        }
        token = platformName + ":" + token;

        gspBridgeCallback.onLoginSuccess(userId, token, customJSON);
      }

      @Override
      public void onLoginFailure() {
        gspBridgeCallback.onLoginFailure();
      }

      @Override
      public void onLoginAbort() {
        gspBridgeCallback.onLoginAbort();
      }

      @Override
      public void onLogoutSuccess() {
        isLogin = false;

        gspBridgeCallback.onLogoutSuccess();
      }

      @Override
      public void onLogoutFailure() {
        gspBridgeCallback.onLogoutFailure();
      }

      @Override
      public void onRefreshToken(String userId, String token, String customJSON) {
        // Token refresh is not relayed; this callback throws NoSuchMethodError if a platform calls
        // it.
        throw new NoSuchMethodError("Unsupport onRefreshToken on HE platform");
      }
    };
  }

  public String getCurrentLoginPlatformName() {
    return currentLoginPlatformName;
  }

  /**
   * Throws RuntimeException when config lists no platforms, or when any listed class cannot be
   * loaded, cast, instantiated or initialised. The first failure stops the loop, leaving only the
   * earlier platforms in the map.
   */
  @Override
  public void init() {
    String[] platforms = GspResConfig.getHeLoginPlatforms(activity);
    if (platforms.length == 0) {
      String msg = "No login platforms";
      Log.e(TAG, msg);
      throw new RuntimeException(msg);
    }

    loginPlatformMap = new HashMap<String, LoginPlatform>(platforms.length);
    for (String p : platforms) {
      // TODO: how to handle platform.init failure ?
      String name = GspResConfig.getHeLoginPlatformClassName(activity, p);
      try {
        // Class.newInstance needs a public no-argument constructor on each configured class.
        LoginPlatform platform = (LoginPlatform) Class.forName(name).newInstance();
        Log.i(TAG, "new " + name + " object");
        platform.init(activity, createLoginPlatformCallback(p));
        loginPlatformMap.put(p, platform);
      } catch (Exception e) {
        String msg = "Unable to find login platform:" + p + " for class:" + name;
        Log.e(TAG, msg);
        throw new RuntimeException(msg, e);
      }
    }

    isLogin = false;
  }

  /**
   * Rejects with onLoginFailure when a user is already logged in or the name has no map entry.
   * Otherwise it records the platform as current before posting its login to the UI thread.
   */
  public void login(String platformName) {
    if (isLogin) {
      Log.e(TAG, "User has login into platform:" + currentLoginPlatformName
          + ", please logout first");
      gspBridgeCallback.onLoginFailure();
      return;
    }

    LoginPlatform platform = loginPlatformMap.get(platformName);
    if (platform == null) {
      Log.e(TAG, "Unable to find platform:" + platformName);
      gspBridgeCallback.onLoginFailure();
      return;
    }

    currentLoginPlatform = platform;
    currentLoginPlatformName = platformName;

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        currentLoginPlatform.login();
      }
    });
  }

  /**
   * show choose platform dlg for user to select and then call the selected platform to
   * perform a login operation
   */
  protected void showChoosePlatformDialog() {
    // This reads the same config as init, so every name has a map entry. The chosen platform
    // becomes the current one, as in login(platformName).
    String[] platforms = GspResConfig.getHeLoginPlatforms(activity);
    List<ButtonInfo> buttonInfos = new ArrayList<ButtonInfo>(platforms.length);

    for (String item : platforms) {
      final LoginPlatform platform = loginPlatformMap.get(item);

      String displayName = platform.getDisplayName();
      int icon = platform.getIconResId();

      buttonInfos.add(new ButtonInfo(item, displayName, icon, new Runnable() {
        @Override
        public void run() {
          // This runs from the button's click listener, which is already on the UI thread, so
          // login is called directly.
          currentLoginPlatform = platform;
          currentLoginPlatformName = item;
          platform.login();
        }
      }));
    }

    ChooseDialog dlg = new ChooseDialog(activity, R.layout.gsp_he_login_platform_choose_dialog,
        buttonInfos);
    dlg.show();
  }

  /**
   * Picks the platform to log in with: the current one if one was chosen before, the only platform
   * when exactly one is configured, otherwise the user's choice from the dialog.
   */
  @Override
  protected void loginInUIThread() {
    if (isLogin) {
      Log.e(TAG, "User has login into platform:" + currentLoginPlatformName
          + ", please logout first");
      gspBridgeCallback.onLoginFailure();
      return;
    }

    if (currentLoginPlatform != null) {
      currentLoginPlatform.login();
      return;
    }

    if (loginPlatformMap.size() == 1) {
      for (Map.Entry<String, LoginPlatform> platformEntry : loginPlatformMap
          .entrySet()) {
        currentLoginPlatform = platformEntry.getValue();
        currentLoginPlatformName = platformEntry.getKey();
        currentLoginPlatform.login();

        break;
      }
    } else {
      showChoosePlatformDialog();
    }
  }

  /**
   * Logs out the current platform. With none current, it adopts the sole platform when exactly one
   * is configured; with several, it does nothing and sends no callback.
   */
  @Override
  protected void switchAccountInUIThread() {
    if (currentLoginPlatform != null) {
      Log.i(TAG, "currentLoginPlatform is not null, logout!");
      currentLoginPlatform.logout();
    } else {
      Log.i(TAG, "currentLoginPlatform is null, logout!");
      if (loginPlatformMap.size() == 1) {
        for (Map.Entry<String, LoginPlatform> platformEntry : loginPlatformMap
            .entrySet()) {
          Log.i(TAG, "entry.getKey()=" + platformEntry.getKey());
          currentLoginPlatform = platformEntry.getValue();
          currentLoginPlatformName = platformEntry.getKey();
          currentLoginPlatform.logout();

          break;
        }
      }
    }
  }

  @Override
  protected void exitInUIThread() {
    // No platform is asked to exit; the bridge only reports onNoSDKExit.
    gspBridgeCallback.onNoSDKExit();
  }
}
