/*
 * Handles the answer to the POST_NOTIFICATIONS request from AccountSetActivity: a grant needs
 * nothing more, and a denial sends the user to the app's notification settings page.
 */
package com.calberio.ai.account;

import androidx.annotation.NonNull;

import com.hjq.permissions.OnPermissionCallback;

import java.util.List;

class NotificationPermissionCallback implements OnPermissionCallback {
    final AccountSetActivity parent ;

    NotificationPermissionCallback(final AccountSetActivity parent) {
        this.parent = parent;
    }

    @Override
    public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
        return ;
    }

    @Override
    public void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
        // Runs the interface's default denial handling before opening settings.
        OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);

        parent.openNotificationSettings();

        return ;
    }
}
