/*
 * Maps share codes 3 and 6 to delegate class names and builds each delegate once by reflection on
 * first request. APSManager's registerShare methods resolve codes through typeOf and store the
 * cached delegate. Only PHONE also receives package names there.
 */
package com.misarel.hellolua.aps;

import com.misarel.android.platform.ShareDelegate;
import com.misarel.android.utils.LogUtils;

public enum ShareType {
    PHONE(3, "com.misarel.AndroidClover.share.PhoneShareDelegate"),
    FACEBOOK(6, "com.misarel.gsp.android.facebook.FacebookShareDelegate");

    private int type;
    private String delegateClazz;
    private String helperClazz;
    private ShareDelegate delegate;

    ShareType(int type, String delegateClazz) {
        this(type, delegateClazz, null);
    }

    ShareType(int type, String delegateClazz, String helperClazz) {
        this.type = type;
        this.delegateClazz = delegateClazz;
        this.helperClazz = helperClazz;
    }

    public int getType() {
        return type;
    }

    public String getDelegateClazz() {
        return delegateClazz;
    }

    public String getHelperClazz() {
        return helperClazz;
    }

    /**
     * Built under this constant's lock on first use. If the class cannot be loaded, null is
     * returned and the next call tries again.
     */
    public ShareDelegate getDelegate() {
        if (delegate == null && delegateClazz != null) {
            synchronized (this) {
                if (delegate == null) {
                    try {
                        delegate = (ShareDelegate) Class.forName(delegateClazz).newInstance();
                    } catch (Exception e) {
                        LogUtils.e(this.getClass().getSimpleName(), "getDelegate exception:%s", e.toString());
                    }
                }
            }
        }
        return delegate;
    }

    /**
     * Linear scan of the two constants; any code other than 3 or 6 gives null.
     */
    public static ShareType typeOf(int type) {
        for (ShareType shareType : values()) {
            if (type == shareType.getType()) {
                return shareType;
            }
        }
        return null;
    }
}
