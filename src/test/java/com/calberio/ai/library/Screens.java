package com.calberio.ai.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.Finger;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;

import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * What a screen shows and starts, for the library, asset, supervision, interview, comment bank,
 * PMI and campaign tests: its texts with every row of its lists, the row that shows a text, the
 * screen it started, the entry picked on a picker, and a screen left by its back button.
 */
public class Screens {

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static Intent next(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The next screen started for a result (plain starts stand in the same list: they are passed over). */
    public static Intent nextForResult(Activity from) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(from).getNextStartedActivityForResult();
        } while (started != null && started.requestCode < 0);
        assertNotNull("nothing started for a result", started);
        return started.intent;
    }

    /** The texts of the visible views of a screen, with every row of its lists. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                collect(adapter.getView(i, null, (ViewGroup) view), texts);
            }
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                collect(holder.itemView, texts);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the innermost list row (an adapter's view) that shows the text. */
    public static boolean clickRow(View view, String text) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, (ViewGroup) view);
                List<String> texts = new ArrayList<>();
                collect(row, texts);
                if (texts.contains(text)) {
                    if (!clickRow(row, text) && !row.performClick()) {
                        ((AdapterView<?>) view).performItemClick(row, i, i);
                    }
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRow(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Picks an entry of an option picker's first wheel (turned where it is: a finger can't swipe a wheel here) and taps Confirm. */
    public static void pick(Dialog picker, int entry) {
        ScreenText.find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(entry);
        Finger.tap(withText(picker, picker.getContext().getString(R.string.confirm)));
    }

    /** Leaves a screen by its back button, back to the screen beneath. */
    public static void leave(Activity screen, Activity beneath) {
        Finger.tap(screen.findViewById(R.id.back_btn));
        Finger.back(beneath, screen);
    }

    /** The texts of the first row of the screen's lists that holds all the words, once one does. */
    public static List<String> row(Activity screen, String... words) {
        List<List<String>> found = new ArrayList<>();
        SchoolServerSession.waitUntil(() -> {
            found.clear();
            rows(screen.getWindow().getDecorView(), found);
            found.removeIf(row -> !row.containsAll(List.of(words)));
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static void rows(View view, List<List<String>> rows) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(list.getAdapter().getView(i, null, list), texts);
                rows.add(texts);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    public static View withText(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
    }

    public static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
