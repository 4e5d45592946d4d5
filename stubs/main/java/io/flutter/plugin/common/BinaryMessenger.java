// Stand-in for Flutter's BinaryMessenger: routes method calls in memory between the app's MethodChannels
// and whoever plays the Dart side (the start command's console, a test), with no codec in between.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** The Dart side: receives every call the app makes on a channel. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** A call from Dart to the app's handler of that channel. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), result);
            } catch (RuntimeException e) {
                // as Flutter does: an exception in the handler is the call's error reply
                result.error("error", e.getMessage(), null);
            }
        }
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        if (dartSide != null) {
            // Runs at once on the calling thread; Flutter hands it to Dart to run later.
            dartSide.onMethodCall(channel, call);
        }
    }
}
