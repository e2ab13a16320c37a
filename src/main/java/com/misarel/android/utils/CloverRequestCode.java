package com.misarel.android.utils;

/**
 * 应用中常用的请求码.
 */
public final class CloverRequestCode {

    /**
     * 从相册选择图片时的请求码.
     */
    public static final int SelectImageFromPhotoAlum = 10000;

    /**
     * 优酷视频播放请求码
     */
    public static final int YOUKU_PLAYER_REQUEST = 400001;

}
