// Stand-in for the iFlytek MSC SDK (not served): holds the app context and the "key=value,..."
// login parameters given at start-up. Nothing is sent anywhere.
package com.iflytek.cloud;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class SpeechUtility {
    private static volatile SpeechUtility utility;

    private final Map<String, String> params = new LinkedHashMap<>();

    private SpeechUtility(Context context, String params) {
        if (params != null) {
            for (String pair : params.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    this.params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context, params);
        return utility;
    }

    /** The utility made by createUtility, or null before it. */
    public static SpeechUtility getUtility() {
        return utility;
    }

    @Override
    public String toString() {
        return "SpeechUtility" + params.keySet();
    }
}
