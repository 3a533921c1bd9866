// Stand-in for Tencent MTA's StatService (not served): an analytics service, not rebuilt. Each event
// goes to the device log under the tag "MTA", where it can be read.
package com.tencent.stat;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class StatService {
    static final String TAG = "MTA";

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
        Log.i(TAG, "event " + eventId + " " + properties);
    }

    public static void trackBeginPage(Context context, String page) {
        Log.i(TAG, "beginPage " + page);
    }

    public static void trackEndPage(Context context, String page) {
        Log.i(TAG, "endPage " + page);
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
        Log.i(TAG, "lifecycle callbacks of " + application.getPackageName());
    }
}
