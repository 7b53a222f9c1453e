// Stands in for TUICore's FileUtil: a byte count as a size text (B, KB, MB, GB).
package com.tencent.qcloud.tuicore.util;

import java.util.Locale;

public class FileUtil {
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
