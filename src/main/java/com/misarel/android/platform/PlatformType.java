/*
 * Maps platform name strings to the single HE_GLOBAL constant, ignoring case.
 */
package com.misarel.android.platform;

public enum PlatformType {
    HE_GLOBAL("heglobal");

    private String pfName;

    PlatformType(String pfName) {
        this.pfName = pfName;
    }

    public boolean matchPfName(String pfName) {
        return this.pfName.equalsIgnoreCase(pfName);
    }

    public String getPfName() {
        return pfName;
    }

    /**
     * Unmatched input, null included, falls back to HE_GLOBAL, so "HeGlobal" and "other" both
     * return it.
     */
    public static PlatformType platformTypeOf(String pfValue) {
        for (PlatformType pt : PlatformType.values()) {
            if (pt.matchPfName(pfValue)) {
                return pt;
            }
        }
        return HE_GLOBAL;
    }
}
