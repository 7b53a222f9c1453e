/*
 * Public first-daily-use flag, initially true, and current version number, initially -1.
 */
package com.calberio.ai.bean;

public class AppVersion {
    public boolean isFirstUseDaily=true;
    public int currentVersion=-1;
    public AppVersion(){
    }
}
