/*
 * Keeps the latest 50 notification items in a static deque, newest first; add and snapshot lock
 * the class so the listener and readers never interleave.
 */
package dev.nikolas.systems;

import com.getcapacitor.JSArray;

import org.json.JSONObject;

import java.util.ArrayDeque;

/** Ultime notifiche ricevute dal listener, in memoria, la piu' recente in testa. */
public final class EdithNotificationStore {
    private static final int MAX = 50;
    private static final ArrayDeque<JSONObject> items = new ArrayDeque<>();

    private EdithNotificationStore() {}

    public static synchronized void add(JSONObject item) {
        if (item == null) return;
        items.addFirst(item);
        while (items.size() > MAX) items.removeLast();
    }

    /**
     * Walks from the newest, so limit 3 gives the three most recent; a limit of 0 or less gives an
     * empty array.
     */
    public static synchronized JSArray snapshot(int limit) {
        JSArray out = new JSArray();
        for (JSONObject o : items) {
            if (out.length() >= limit) break;
            out.put(o);
        }
        return out;
    }
}
