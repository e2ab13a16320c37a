package com.misarel.gsp.android.bridge;

import com.misarel.gsp.android.payment.PaymentChannel;

/**
 * What the game gives the bridge: the login, logout, payment and exit results, the game data the
 * payment needs, and the game thread to deliver them on.
 */
public interface GspBridgeCallback extends GspBridge.LoginCallback, GspBridge.LogoutCallback,
        PaymentChannel.PaymentCallback, GspBridge.ExitCallback {

    /** The game's values for the given data keys (12 is the level), in the same order. */
    String[] getData(int[] keys);

    void postToGameThread(Runnable runnable);
}
