/*
 * Static methods that return fixed values of several shapes, take arrays, add numbers and show
 * Toasts, giving a caller known results for checking how values and threads cross into Java.
 */
package com.misarel.android;

import android.widget.Toast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LuaJavaTest {
    public static double[] arrayTest1() {
        return new double[]{1.1, 2.2, 3.3};
    }

    public static String arrayTest2(float[] fs) {
        return Arrays.toString(fs);
    }

    public static class A {
        private int value = 0;
        public A(int v) {
            value = v;
        }

        public int showValue() {
            return value;
        }
    }

    /**
     * Returns a map with keys of two types. Integer 1 maps to an Object array of boxed 33, boxed
     * false and a map holding an int array and a non-ASCII string pair. "k" maps to a set holding
     * an empty map and Integer.MAX_VALUE.
     */
    public static Object convertTest() {
        Map<Object, Object> tmp = new HashMap<>();
        final int num = 33;
        final boolean yes = false;
        Map<String, Object> map = new HashMap<>();
        map.put("xx", new int[]{-1, 0, 1});
        map.put("哈哈", "呵呵");
        final Object array[] = new Object[] {num, yes, map};
        tmp.put(1, array);
        Set<Object> h = new HashSet<Object>();

        h.add(Collections.emptyMap());
        h.add(Integer.MAX_VALUE);
        tmp.put("k", h);
        return tmp;
    }

    public static double add(double a, double b) {
        return a + b;
    }

    /**
     * Uses MainActivityHolder.ACTIVITY as the context, so setActivity must have been called.
     * Toast.show needs a thread with a Looper, and the message shows the id of the thread that ran
     * it.
     */
    public static void callOnUIThread() {
        Toast.makeText(MainActivityHolder.ACTIVITY, "invoke callOnUIThread:" + Thread.currentThread().getId(), Toast.LENGTH_LONG).show();
    }

    public static int callOnUIThreadReturnInt() {
        Toast.makeText(MainActivityHolder.ACTIVITY, "invoke callOnUIThreadReturnInt:" + Thread.currentThread().getId(), Toast.LENGTH_LONG).show();
        return 1;
    }
}
