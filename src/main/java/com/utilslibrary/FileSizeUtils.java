package com.utilslibrary;

import java.io.File;
import java.util.Locale;

/**
 * Sizes of files and folders as text, and emptying a folder.
 */
public class FileSizeUtils {

    private FileSizeUtils() {
    }

    /** Deletes everything inside the folder at path; the folder itself stays. */
    public static void deleteContents(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            delete(child);
        }
    }

    /** The bytes taken by the files and folders at the given paths, as text such as "1.5MB". */
    public static String formatTotalSize(String[] paths) {
        long total = 0;
        if (paths != null) {
            for (String path : paths) {
                if (path != null) {
                    total += sizeOf(new File(path));
                }
            }
        }
        return formatSize(total);
    }

    /** "0B", "512B", "1.50KB", "2.25MB", "1.00GB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.2f%s", size, units[unit]);
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
