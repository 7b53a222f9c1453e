package com.utilslibrary.widget;

import android.view.View;

/**
 * Looks up a child of a list row by id, typed as the caller's variable.
 */
public class ViewHolderUtil {

    private ViewHolderUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        return (T) view.findViewById(id);
    }

    public static <T extends View> T findView(View view, int id) {
        return get(view, id);
    }

    public static <T extends View> T getView(View view, int id) {
        return get(view, id);
    }
}
