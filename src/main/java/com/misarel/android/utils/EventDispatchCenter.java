package com.misarel.android.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands app events to the listeners registered under the event's name.
 */
public class EventDispatchCenter {

    /**
     * The game builds listeners as proxies, so this stays an interface.
     */
    public interface EventListener {
        void onEvent(String eventName, Object data);
    }

    private static EventDispatchCenter instance;

    private final Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();

    public static synchronized EventDispatchCenter getInstance() {
        if (instance == null) {
            instance = new EventDispatchCenter();
        }
        return instance;
    }

    public synchronized void addEventListener(String eventName, EventListener listener) {
        List<EventListener> list = listeners.get(eventName);
        if (list == null) {
            list = new ArrayList<EventListener>();
            listeners.put(eventName, list);
        }
        list.add(listener);
    }

    public void dispatchEvent(String eventName, Object data) {
        List<EventListener> list;
        synchronized (this) {
            List<EventListener> registered = listeners.get(eventName);
            if (registered == null) {
                return;
            }
            // A copy, so a listener may register another while the event is handed on.
            list = new ArrayList<EventListener>(registered);
        }
        for (EventListener listener : list) {
            listener.onEvent(eventName, data);
        }
    }
}
