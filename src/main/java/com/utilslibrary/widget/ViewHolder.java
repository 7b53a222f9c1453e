package com.utilslibrary.widget;

import android.view.View;

/**
 * The row lookup of ViewHolderUtil under the name some adapters use.
 */
public class ViewHolder {

    private ViewHolder() {
    }

    public static <T extends View> T get(View view, int id) {
        return ViewHolderUtil.get(view, id);
    }
}
