/*
 * Callback contract for a load: start, error and finish notifications.
 */
package com.calberio.ai;

interface LoadCallback {
    void onLoadStart();
    void onLoadError();
    void finishLoading();
}
