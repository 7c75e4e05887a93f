// Stand-in of the Capacitor runtime's PluginCall (its Android runtime can't be had here): the options that the
// web code passed, and the receiver that the host hands in for the call's outcome ("resolve", "reject" or "error").
package com.getcapacitor;

import java.util.function.BiConsumer;

public class PluginCall {

    private final JSObject data;
    private final BiConsumer<String, Object> receiver;

    public PluginCall(JSObject data, BiConsumer<String, Object> receiver) {
        this.data = data;
        this.receiver = receiver;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve(JSObject data) {
        receiver.accept("resolve", data);
    }

    public void reject(String message) {
        receiver.accept("reject", message);
    }

    public void error(String message) {
        receiver.accept("error", message);
    }
}
