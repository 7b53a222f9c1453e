/*
 * Holds four boolean settings with a getter and setter each, all starting false. hasTags is
 * declared after its accessors, at the end of the class, but it is an ordinary private field like
 * the other three.
 */
package com.calberio.ai.bean;

public class DailyConfig {

    private boolean closeDaily;
    private boolean hasDaily;
    private boolean hasDailyInterested;

    public boolean isCloseDaily() {
        return closeDaily;
    }

    public void setCloseDaily(boolean closeDaily) {
        this.closeDaily = closeDaily;
    }

    public boolean isHasDaily() {
        return hasDaily;
    }

    public void setHasDaily(boolean hasDaily) {
        this.hasDaily = hasDaily;
    }

    public boolean isHasDailyInterested() {
        return hasDailyInterested;
    }

    public void setHasDailyInterested(boolean hasDailyInterested) {
        this.hasDailyInterested = hasDailyInterested;
    }

    public boolean isHasTags() {
        return hasTags;
    }

    public void setHasTags(boolean hasTags) {
        this.hasTags = hasTags;
    }

    private boolean hasTags;
}
