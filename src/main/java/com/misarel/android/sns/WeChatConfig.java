package com.misarel.android.sns;

/**
 * WeChat configs
 */
public final class WeChatConfig {
}
