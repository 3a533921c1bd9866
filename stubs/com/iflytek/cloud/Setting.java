// Stand-in for the iFlytek MSC SDK (not served): global switches. Location is never used here;
// the log switch turns the stand-in recognizer's session log on or off.
package com.iflytek.cloud;

public class Setting {
    private static volatile boolean locationEnable = true;
    private static volatile boolean showLog = true;

    public static void setLocationEnable(boolean enable) {
        locationEnable = enable;
    }

    public static void setShowLog(boolean show) {
        showLog = show;
    }

    static boolean isShowLog() {
        return showLog;
    }
}
