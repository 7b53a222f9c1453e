/*
 * Static fields holding album selection paths, cached names and display flags, shared process-wide
 * without creating an instance.
 */
package com.calberio.ai.aialbum;

public class AlbumSettings {
    public static String[] selectedPaths;
    public static String lastAlbumTitle;
    public static boolean allowMultiSelect;
    public static boolean showHint;
    public static boolean singleChoice;
    public static boolean cropEnabled;
    public static String[] cachedNames;
}
