/*
 * Declares an empty public class with no fields or methods.
 */
package com.misarel.android.platform;

public class PlatformHelper {
}
