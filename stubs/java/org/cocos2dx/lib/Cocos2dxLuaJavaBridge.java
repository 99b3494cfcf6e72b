/*
 * Stand-in for the Cocos2d-x Lua bridge. There is no Lua VM: each call is logged with its handle
 * or name and its argument, so a run shows what the game's Lua would receive.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "LuaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "call function " + luaFunctionId + " with \"" + value + "\"");
        return 0;
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i(TAG, "call global " + luaFunctionName + " with \"" + value + "\"");
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "release function " + luaFunctionId);
        return 0;
    }
}
