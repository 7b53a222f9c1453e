// Stands in for the SuperPlayer module's TCTimeUtil: seconds as mm:ss, or h:mm:ss from an hour on.
package com.tencent.liteav.demo.play.utils;

import java.util.Locale;

public class TCTimeUtil {
    public static String formattedTime(long seconds) {
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
