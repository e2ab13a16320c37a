/*
 * Runs Lua chunks in the shared LuaState to check LuaHelper's crash hook and the array helpers
 * that Lua scripts use to build Java arrays.
 */
package com.misarel.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LuaHelperTest {

    /** Runs a chunk of Lua in the state, as the game's scripts do. */
    private static void lua(String code) {
        // The chunk runs in the existing state 0, which each test sets up with initLuaEnv first.
        // load compiles the code into a function, and the second call runs that function with no
        // arguments and no results.
        LuaState L = LuaStateFactory.getExistingState(0);
        L.getGlobal("load");
        L.pushString(code);
        L.call(1, 1);
        L.call(0, 0);
    }

    @Test
    public void crashHandlerAsksTheLuaFunction() {
        LuaHelper.hasInitLuaEnv = false;
        // Without a Lua environment the answer is true.
        assertTrue(LuaHelper.callOnCrashOccurredHandler("boom")); // before init
        LuaHelper.initLuaEnv();
        lua("onAnimalCrashOccurred = nil");
        assertTrue(LuaHelper.callOnCrashOccurredHandler("boom"));
        lua("function onAnimalCrashOccurred(info, isNative) return isNative or info ~= 'boom' end");
        // For "boom" the Lua function returns false, so the handler answers false; "other" returns
        // true, and a function that returns no boolean also counts as true.
        assertFalse(LuaHelper.callOnCrashOccurredHandler("boom"));
        assertTrue(LuaHelper.callOnCrashOccurredHandler("other"));
        lua("function onAnimalCrashOccurred() end"); // no boolean answer
        assertTrue(LuaHelper.callOnCrashOccurredHandler("boom"));
    }

    @Test
    public void luaBuildsJavaArraysAndCallsTheBridgeTests() {
        PlainGameActivity.start();
        LuaHelper.initLuaEnv();
        // Lua indexes these Java arrays from 1: fs[1] and fs[2] fill the two elements, which Java
        // reads back as [1.5, 2.0].
        lua("local H = luajava.bindClass('com.misarel.android.LuaHelper')\n"
                + "local T = luajava.bindClass('com.misarel.android.LuaJavaTest')\n"
                + "local fs = H:createFloatArray(2); fs[1] = 1.5; fs[2] = 2\n"
                + "assert(T:arrayTest2(fs) == '[1.5, 2.0]')\n"
                + "local ss = H:createStringArray(1); ss[1] = 'x'; assert(ss[1] == 'x')\n"
                + "assert(H:createIntArray(3).length == 3 and H:createDoubleArray(0).length == 0)\n"
                + "assert(T:arrayTest1()[2] == 2.2 and T:add(1, 2) == 3)\n"
                + "assert(luajava.newInstance('com.misarel.android.LuaJavaTest$A', 5):showValue() == 5)\n"
                + "assert(T:convertTest():size() == 2)\n"
                + "T:callOnUIThread()");
        // The toast text checks that the call made from Lua ran through to the UI.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("invoke callOnUIThread:"));
    }
}
