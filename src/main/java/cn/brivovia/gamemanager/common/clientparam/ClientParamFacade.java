/*
 * Keeps client parameters in step with the server: fetch walks the reply's "params" object and
 * hands each entry to update, which saves changed values before calling the listeners registered
 * under that name on the fetching thread.
 */
package cn.brivovia.gamemanager.common.clientparam;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.base.log.Logger;

/**
 * Client parameters pushed by the server (/tclient/clientparam.html): fetch() stores each one in
 * ParamStore and tells the listeners registered for its name when its value changed.
 */
public class ClientParamFacade {
    private final Context context;
    /**
     * The name at index i belongs to the listener at index i, so both lists always change together
     * under this object's lock.
     */
    private final List<String> names = new ArrayList<String>();
    private final List<ParamChangeListener> listeners = new ArrayList<ParamChangeListener>();

    public ClientParamFacade(Context context) {
        this.context = context;
    }

    /**
     * Adding a listener twice, or under several names, gives one call per entry.
     */
    public synchronized void addListener(String name, ParamChangeListener listener) {
        names.add(name);
        listeners.add(listener);
    }

    public synchronized void removeListener(ParamChangeListener listener) {
        // Walks backwards so removing index i does not shift entries still to be checked; every
        // entry of the listener goes.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) == listener) {
                listeners.remove(i);
                names.remove(i);
            }
        }
    }

    /** Asks the server for the parameters (nothing changes when it cannot be reached). */
    public void fetch() {
        JSONObject reply = ApiUrls.requestUrl(ApiUrls.buildUrl(context, "/tclient/clientparam.html").toString(), null);
        JSONObject params = reply == null ? null : reply.optJSONObject("params");
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                // optString gives non-string values as text, e.g. a number 30 is stored as "30".
                update(name, params.optString(name));
            }
        }
    }

    void update(String name, String value) {
        // An unchanged value returns before saving or notifying, so repeated fetches only call
        // listeners on real changes.
        if (value.equals(ParamStore.get(name))) {
            return;
        }
        ParamStore.put(name, value);
        Logger.debug("client param changed: " + name + "=" + value);
        // Matches are copied under the lock and called outside it, so a listener may add or remove
        // listeners while being called.
        List<ParamChangeListener> targets = new ArrayList<ParamChangeListener>();
        synchronized (this) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(name)) {
                    targets.add(listeners.get(i));
                }
            }
        }
        for (ParamChangeListener listener : targets) {
            listener.onValueChanged(name, value);
        }
    }
}
