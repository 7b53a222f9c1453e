package com.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a view of a window for the soft keyboard: when the visible part of the window shrinks
 * by more than a quarter of the screen the keyboard counts as shown, with that height, and when it
 * grows back as hidden.
 */
public class KeyboardObserver {

    public interface OnKeyboardListener {
        void onKeyboardShown(int height);
        void onKeyboardHidden();
    }

    private final View rootView;
    private OnKeyboardListener listener;
    private boolean shown;

    public KeyboardObserver(View view) {
        this.rootView = view;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                check();
            }
        });
    }

    public void setOnKeyboardListener(OnKeyboardListener listener) {
        this.listener = listener;
    }

    private void check() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = rootView.getRootView().getHeight();
        int keyboardHeight = screenHeight - visible.bottom;
        boolean nowShown = screenHeight > 0 && keyboardHeight > screenHeight / 4;
        if (nowShown == shown) {
            return;
        }
        shown = nowShown;
        if (listener == null) {
            return;
        }
        if (nowShown) {
            listener.onKeyboardShown(keyboardHeight);
        } else {
            listener.onKeyboardHidden();
        }
    }
}
