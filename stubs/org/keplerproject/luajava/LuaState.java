/*
 * Stand-in for LuaJava's LuaState (org.keplerproject.luajava), which is not served: a real Lua
 * state run by luaj (org.luaj:luaj-jse), with LuaJava's value stack kept here. Indices count
 * from 1 at the bottom or from -1 at the top, as in Lua's C API.
 */
package org.keplerproject.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuajavaLib;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
    private final Globals globals = new Globals();
    private final List<LuaValue> stack = new ArrayList<LuaValue>();

    LuaState() {
        LoadState.install(globals);
        LuaC.install(globals);
    }

    /** Loads Lua's standard libraries and luajava into the globals. */
    public void openLibs() {
        globals.load(new JseBaseLib());
        globals.load(new PackageLib());
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new CoroutineLib());
        globals.load(new JseMathLib());
        globals.load(new JseIoLib());
        globals.load(new JseOsLib());
        globals.load(new AppLuajavaLib());
    }

    /** As in LuaJava, Lua's luajava finds classes with the application's class loader. */
    public static class AppLuajavaLib extends LuajavaLib {
        @Override
        protected Class classForName(String name) throws ClassNotFoundException {
            return Class.forName(name, true, LuaState.class.getClassLoader());
        }
    }

    /** This stand-in has no close(), so a state stays open. */
    public boolean isClosed() {
        return false;
    }

    public void getGlobal(String name) {
        stack.add(globals.get(name));
    }

    public void pushString(String str) {
        stack.add(LuaValue.valueOf(str));
    }

    public void pushBoolean(boolean b) {
        stack.add(LuaValue.valueOf(b));
    }

    public boolean isFunction(int idx) {
        return get(idx).isfunction();
    }

    public boolean isBoolean(int idx) {
        return get(idx).isboolean();
    }

    public boolean toBoolean(int idx) {
        return get(idx).toboolean();
    }

    public void pop(int n) {
        for (int i = 0; i < n; i++) {
            stack.remove(stack.size() - 1);
        }
    }

    /** Calls the function below the top nArgs values, which it pops with them, and pushes nResults results. */
    public void call(int nArgs, int nResults) {
        int base = stack.size() - nArgs - 1;
        LuaValue function = stack.get(base);
        LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[0]);
        stack.subList(base, stack.size()).clear();
        Varargs results = function.invoke(args);
        for (int i = 1; i <= nResults; i++) {
            stack.add(results.arg(i));
        }
    }

    private LuaValue get(int idx) {
        return stack.get(idx > 0 ? idx - 1 : stack.size() + idx);
    }
}
