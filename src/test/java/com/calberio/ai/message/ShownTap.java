package com.calberio.ai.message;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.ScreenText;

/**
 * Taps a text on a screen as a finger would: the screen is laid out, the first shown text that
 * contains the words must have a size, and ScreenText.tap reaches the view around it that answers.
 */
public class ShownTap {
    public static void tap(Activity activity, String words) {
        tap(activity.getWindow().getDecorView(), words);
    }

    /** The same within a window's view, such as a dialog's. */
    public static void tap(View root, String words) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = shown(root, words);
        assertTrue("no shown text with a size: " + words, text != null && text.getWidth() > 0 && text.getHeight() > 0);
        ScreenText.tap(root, words);
    }

    /** The first shown text under the view that contains the words, or null. */
    public static TextView shown(View view, String words) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), words);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
