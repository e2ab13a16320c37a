/*
 * Maps the numeric login codes 8 and 10 to delegate class names and builds each delegate on first
 * request by reflection. APSManager.registerAuthor resolves a code with typeOf and stores the
 * cached delegate from getDelegate. Every constant uses the two-argument constructor, so the
 * helper class is always null.
 */
package com.misarel.hellolua.aps;

import com.misarel.android.platform.AuthorizeDelegate;
import com.misarel.android.utils.LogUtils;

public enum AuthorizeType {

    /*================== Login Type ===================*/
    Facebook(8, "com.misarel.gsp.android.facebook.FacebookAuthorizeDelegate"),
    Google(10, "com.misarel.android.googleplay.GoogleAuthorizeDelegate")

    ;

    private int type;
    private String delegateClazz;
    private String helperClazz;
    /**
     * Shared by every caller of this constant, because enum constants are singletons.
     */
    private AuthorizeDelegate delegate;

    AuthorizeType(int type, String delegateClazz) {
        this(type, delegateClazz, null);
    }

    AuthorizeType(int type, String delegateClazz, String helperClazz) {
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
     * Creation happens at most once under the constant's lock. If loading or instantiating fails,
     * the field stays null, so the next call tries again.
     */
    public AuthorizeDelegate getDelegate() {
        if (delegate == null && delegateClazz != null) {
            synchronized (this) {
                if (delegate == null) {
                    try {
                        LogUtils.i(this.getClass().getSimpleName(), "getDelegate " + delegateClazz);
                        delegate = (AuthorizeDelegate) Class.forName(delegateClazz).newInstance();
                    } catch (Exception e) {
                        LogUtils.e(this.getClass().getSimpleName(), "getDelegate exception:%s", e.toString());
                    }
                }
            }
        }
        return delegate;
    }

    /**
     * A linear scan over the constants; a code with no match returns null.
     */
    public static AuthorizeType typeOf(int type) {
        for (AuthorizeType authType : values()) {
            if (type == authType.getType()) {
                return authType;
            }
        }
        return null;
    }
}
