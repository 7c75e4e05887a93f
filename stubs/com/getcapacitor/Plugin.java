// Stand-in of the Capacitor runtime's Plugin (its Android runtime can't be had here): what the plugin calls, and
// for the host side a way to hand in the Context and to add an event listener.
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

    private Context context;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public void load() {
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    protected boolean hasListeners(String eventName) {
        return listeners.containsKey(eventName);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    // The plugin retains events only while someone listens, so the stand-in keeps none.
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, new ArrayList<>())) {
            listener.accept(data);
        }
    }
}
