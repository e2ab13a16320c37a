package com.misarel.AndroidClover.share;

/**
 * Told of each location update. The game builds it as a proxy, so it stays an interface.
 */
public interface LocationInterface {
    void onLocationChanged(double longitude, double latitude);
}
