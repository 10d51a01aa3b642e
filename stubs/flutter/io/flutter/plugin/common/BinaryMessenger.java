// Stand-in for the Flutter embedding's BinaryMessenger: it keeps the handler set on each channel
// name, so that the Dart side (here the console and the tests) reaches it by that name.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Flutter's BinaryMessenger is an interface and has no such getter.
     */
    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}
