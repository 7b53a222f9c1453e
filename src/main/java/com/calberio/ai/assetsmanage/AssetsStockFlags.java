/*
 * Static holder for one boolean, one string and one int, shared process-wide.
 */
package com.calberio.ai.assetsmanage;

public class AssetsStockFlags {

    public static boolean flag = false;
    public static String label;
    public static int count;
}
