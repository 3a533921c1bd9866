// Stand-in for Tencent MTA's StatConfig (not served): keeps the settings the app gives it.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

public class StatConfig {
    private static boolean debugEnable;
    private static String installChannel;

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static void setInstallChannel(Context context, String channel) {
        installChannel = channel;
        Log.i(StatService.TAG, "installChannel " + channel + (debugEnable ? " (debug)" : ""));
    }
}
