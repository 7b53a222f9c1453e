package com.calberio.ai.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.DiaryCellFactory;

/**
 * Picks today's mood: n5..n1 then p1..p5, each with its icon and its name from mood_names (the
 * negative moods in the first half, the positive in the second). A tap reports the mood's id,
 * name and icon, and closes the dialog.
 */
public class MoodDialog extends Dialog {

    public interface MoodListener {
        void onMoodSelected(String moodId, String mood, Drawable drawable);
    }

    public interface OnMoodSelectedListener extends MoodListener {
    }

    private MoodListener listener;

    public MoodDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String[] names = context.getResources().getStringArray(R.array.mood_names);
        int half = names.length / 2;
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(5);
        grid.setBackgroundColor(Color.WHITE);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        grid.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < 2 * half; i++) {
            // i < half: n5, n4 .. n1 (names[4] .. names[0]); then p1 .. p5 (names[half] ..)
            final String moodId = i < half ? "n" + (half - i) : "p" + (i - half + 1);
            final String name = i < half ? names[half - 1 - i] : names[i];
            final Drawable icon = context.getResources().getDrawable(DiaryCellFactory.getMoodIcon(moodId));
            TextView item = new TextView(context);
            item.setText(name);
            item.setTextSize(12);
            item.setGravity(Gravity.CENTER);
            item.setPadding(pad, pad, pad, pad);
            item.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            item.setOnClickListener(v -> {
                dismiss();
                if (listener != null) {
                    listener.onMoodSelected(moodId, name, icon);
                }
            });
            grid.addView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(grid);
    }

    public void setMoodListener(MoodListener listener) {
        this.listener = listener;
    }

    public void setOnMoodSelectedListener(OnMoodSelectedListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        show();
    }
}
