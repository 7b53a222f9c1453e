package com.calberio.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Finds what a screen shows: the first TextView under a view whose text contains the words,
 * counting the rows a list's adapter makes (lists inside pagers aren't laid out here), or the
 * first view of a type in the tree; taps such a text or a view through Finger.tap. Also finds a
 * view in the dialogs shown and a fragment whose view is made, and opens the screen that a tap
 * started.
 */
public class ScreenText {
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView find(View view, String words) {
        return find(view, words, false, true);
    }

    /** The first shown text under a view that contains the words, among the views laid out (not a list adapter's new rows), or null. */
    public static TextView shown(View view, String words) {
        return find(view, words, true, false);
    }

    static TextView find(View view, String words, boolean shownOnly, boolean adapterRows) {
        if (shownOnly && view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words)) {
            return (TextView) view;
        }
        if (adapterRows && view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView found = find(list.getAdapter().getView(i, null, list), words, shownOnly, true);
                if (found != null) {
                    return found;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), words, shownOnly, adapterRows);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view with the id in the last shown dialog that still shows and holds one (a pop-up may open after it), or null. */
    public static View inShownDialog(int id) {
        View found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            found = dialog.isShowing() && dialog.findViewById(id) != null ? dialog.findViewById(id) : found;
        }
        return found;
    }

    /** The activity's fragment of the type whose view is made, or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Taps a view as a finger would (Finger.tap). */
    public static void tap(View shown) {
        Finger.tap(shown);
    }

    /** Taps, as a finger would, the text under a view that contains the words (Finger.tap). */
    public static void tap(View view, String words) {
        Finger.tap(view, words);
    }

    /**
     * Waits until the activity has started a screen of the type, past the others it started (a
     * tip, a first-use page), and opens that screen as Android would.
     */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent[] found = new Intent[1];
        SchoolServerSession.waitUntil(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Taps the main screen's tab at the position and gives back its page once made. */
    public static View tab(MainActivity main, int position) {
        main.tabBar.getTabView(position).performClick();
        SchoolServerSession.waitUntil(() -> main.currentFragment.getView() != null);
        return main.currentFragment.getView();
    }

    /** The row that the list's adapter makes for the first item showing the words, or null. */
    public static View row(AdapterView<?> list, String words) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row != null && find(row, words) != null) {
                return row;
            }
        }
        return null;
    }

    /** Whether a dialog that still shows holds a text with the words. */
    public static boolean dialogShows(String words) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), words) != null) {
                return true;
            }
        }
        return false;
    }
}
