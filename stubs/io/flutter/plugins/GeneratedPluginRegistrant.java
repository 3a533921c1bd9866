// Stand-in for the Flutter engine's v1 embedding (not served; an engine is not rebuilt).
// The app has no Flutter plugins to register.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterActivity activity) {
    }
}
