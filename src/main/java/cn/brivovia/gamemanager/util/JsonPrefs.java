/*
 * Keeps one JSON object as a string in the application's shared preferences under a store key. The
 * object is never cached, so save and removeEntry each reread it through readJson, change it and
 * pass it to write. All public methods are static synchronized on the class, so two saves to the
 * same key on different threads cannot interleave and drop each other's entries.
 */
package cn.brivovia.gamemanager.util;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object kept in the app preferences as a string under a store key.
 */
public class JsonPrefs {

    /** The stored object (empty, never null, when there is none). */
    public static synchronized JSONObject readJson(String storeKey) {
        // A key that was never written gives null here, which falls through to the empty object
        // below.
        String text = BrivoViaClientApplication.getInstance().getPreferences().getString(storeKey, null);
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                // a broken value counts as none
            }
        }
        return new JSONObject();
    }

    /** Merges the entries into the stored object. */
    public static synchronized void save(Map entries, String storeKey) {
        JSONObject json = readJson(storeKey);
        try {
            for (Iterator it = entries.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // Keys go through String.valueOf, so an Integer key 5 is stored as "5"; an entry
                // already under that name is replaced, and others are kept.
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } catch (JSONException e) {
            // If any put fails, nothing is written, so the stored object keeps its earlier state
            // instead of a partial merge.
            return;
        }
        write(json, storeKey);
    }

    public static synchronized void removeEntry(String entryKey, String storeKey) {
        JSONObject json = readJson(storeKey);
        // Writes only when the entry was present, so removing an absent key costs no preference
        // write.
        if (json.remove(entryKey) != null) {
            write(json, storeKey);
        }
    }

    private static void write(JSONObject json, String storeKey) {
        // commit writes synchronously and the caller still holds the class lock, so the next read
        // sees this value.
        BrivoViaClientApplication.getInstance().getPreferences().edit().putString(storeKey, json.toString()).commit();
    }
}
