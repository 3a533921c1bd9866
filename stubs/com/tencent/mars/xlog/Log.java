// Stand-in for Tencent Mars xlog's Log (not served): writes through android.util.Log and appends each
// line, as plain text, to the app's day file files/xlog/TaoTao_yyyyMMdd.xlog, where the launch
// screen's log upload looks for it.
package com.tencent.mars.xlog;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        append("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        append("E", tag, msg);
    }

    /** Each line is written at once, so there is no buffer to flush. */
    public static void appenderFlush(boolean isSync) {
    }

    private static synchronized void append(String level, String tag, String msg) {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app == null) return;
            Date now = new Date();
            File dir = new File(app.getFilesDir(), "xlog");
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            File file = new File(dir, "TaoTao_" + new SimpleDateFormat("yyyyMMdd").format(now) + ".xlog");
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(new SimpleDateFormat("HH:mm:ss.SSS").format(now) + " " + level + "/" + tag + ": " + msg + "\n");
            }
        } catch (ReflectiveOperationException | IOException | ClassCastException e) {
            android.util.Log.w("xlog", "not written: " + e);
        }
    }
}
