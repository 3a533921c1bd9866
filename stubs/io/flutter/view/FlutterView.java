// Stand-in for the Flutter engine's v1 embedding (not served; an engine is not rebuilt).
// In place of the Flutter side, a caller hands a method call to a channel's handler with
// send(channel, call, result) and reads the answer from its Result; the calls the app makes on a
// channel with invokeMethod are kept in invokedCalls, in order.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterView extends View implements BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();
    public final List<String> invokedCalls = new ArrayList<>();

    public FlutterView(Context context) {
        super(context);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, MethodCall call) {
        invokedCalls.add(channel + " " + call.method + " " + call.arguments);
    }

    /** Hands a call to the channel's handler, as the Flutter side would; false if none is set. */
    public boolean send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMethodCall(call, result);
        return true;
    }
}
