/*
 * Static wrapper over one private preferences file; put is package-private, so writes come from
 * this package, such as ClientParamFacade.update.
 */
package cn.brivovia.gamemanager.common.clientparam;

import android.content.Context;
import android.content.SharedPreferences;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;

/**
 * The client parameters last received from the server, kept in their own preferences file.
 */
public class ParamStore {
    static final String PREFS_NAME = "client_params";

    static SharedPreferences prefs() {
        // Looked up on every call, so the application instance must exist before any read or
        // write.
        return BrivoViaClientApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String get(String name) {
        return prefs().getString(name, null);
    }

    /** A missing or non-numeric value gives defValue. */
    public static long getLong(String name, long defValue) {
        try {
            return Long.parseLong(get(name));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    static void put(String name, String value) {
        // commit writes synchronously, so the value is saved before listeners are told.
        prefs().edit().putString(name, value).commit();
    }
}
