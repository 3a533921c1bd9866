// Stand-in for the Flutter engine's v1 embedding (not served; an engine is not rebuilt).
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
