// Stand-in for XXPermissions (com.hjq.permissions): the result of a permission request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** Called with the permissions granted; all is true when every one asked for was granted. */
    void onGranted(List<String> permissions, boolean all);

    /** Called with the permissions denied; never is true when the platform will no longer ask. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
