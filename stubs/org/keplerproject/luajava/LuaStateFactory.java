/*
 * Stand-in for LuaJava's LuaStateFactory (org.keplerproject.luajava), which is not served: it
 * keeps the states it made, by index, as LuaJava does. The states hand on to luaj.
 */
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

public final class LuaStateFactory {
    private static final List<LuaState> states = new ArrayList<LuaState>();

    private LuaStateFactory() {
    }

    public static synchronized LuaState newLuaState() {
        LuaState L = new LuaState();
        states.add(L);
        return L;
    }

    public static synchronized LuaState getExistingState(int index) {
        return index >= 0 && index < states.size() ? states.get(index) : null;
    }
}
