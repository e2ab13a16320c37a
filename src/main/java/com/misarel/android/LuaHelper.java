package com.misarel.android;

import android.util.Log;

import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

/**
 * Help define native function used by Lua
 */
public class LuaHelper {

    static final String TAG = LuaHelper.class.getName();
    static boolean hasInitLuaEnv = false;

    /**
     * init lua env
     */
    public static void initLuaEnv() {
        LuaState L = LuaStateFactory.newLuaState();
        L.openLibs();
        hasInitLuaEnv = true;
        Log.d(TAG, "initLuaEnv successfully");
    }

    /**
     * Passes crash info to the Lua function onAnimalCrashOccurred
     * @param crash_info
     * @return the boolean returned by the Lua handler, or true if it is unavailable
     */
    public static boolean callOnCrashOccurredHandler(final String crash_info) {
        if (hasInitLuaEnv) {
            try {
                final LuaState L = LuaStateFactory.getExistingState(0);
                if (L == null || L.isClosed()) {
                    return true;
                }
                L.getGlobal("onAnimalCrashOccurred");
                if (L.isFunction(-1)) {
                    L.pushString(crash_info);
                    L.pushBoolean(false);
                    L.call(2, 1);
                    boolean retVal = L.isBoolean(-1) ? L.toBoolean(-1) : true;
                    L.pop(1);
                    return retVal;
                }
                L.pop(1);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return true;
    }

    /**
     * Create an array of int inside java memory
     * @param n the length of the returned array
     * @return the array of int
     */
    public static int[] createIntArray(int n) {
        return new int[n];
    }

    /**
     * Create an array of double inside java memory
     * @param n the length of the returned array
     * @return the array of double
     */
    public static double[] createDoubleArray(int n) {
        return new double[n];
    }

    /**
     * Create an array of float inside java memory
     * @param n the length of the returned array
     * @return the array of float
     */
    public static float[] createFloatArray(int n) {
        return new float[n];
    }

    /**
     * Create an array of String inside java memory
     * @param n the length of the returned array
     * @return the array of string
     */
    public static String[] createStringArray(int n) {
        return new String[n];
    }

    public static void refreshFaqMessageCount(int count) {
        // intentionally does nothing
    }
}
