/*
 * Asks for legacy external-storage write permission through confirmation dialogs, and detects when
 * the system will no longer show its own prompt.
 */
package com.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.permissions.XXPermissions;

public class PermissionUtils {

    public static boolean requestStoragePermission(final Activity activity) {
        // Returns true at once on API 29 and above, or when the permission is already granted.
        // Otherwise it only shows the dialog and returns false, so any grant arrives later through
        // the activity's permission result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||  XXPermissions.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        MsgDialogHelper.showConfirmMsgDialog(activity, activity.getString(R.string.permission_tips13), new MsgDialog.ConfirmListener() {
            @Override
            public void onClick() {
                // When the system prompt can no longer appear, the user is offered the settings
                // screen through XXPermissions. Otherwise the standard request is made with
                // request code 2001, which the activity's onRequestPermissionsResult receives.
                if (isPermissionPermanentlyDenied(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    MsgDialogHelper.showMsgDialog(activity, activity.getString(R.string.permission_tips6), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            XXPermissions.startPermissionActivity(activity);
                        }
                    }, new MsgDialog.CancelListener() {
                        @Override
                        public void onClick() {

                        }
                    });


                } else {
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2001
                    );
                }
            }
        }, new MsgDialog.CancelListener() {
            @Override
            public void onClick() {

            }
        });
        return false;
    }

    public static boolean isPermissionPermanentlyDenied(Activity activity, String permission) {
        int selfPermissionState = ContextCompat.checkSelfPermission(activity, permission);
        // Counts as permanently denied when the permission is not granted and Android reports that
        // no rationale should be shown.
        return selfPermissionState != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
