/*
 * Builds a dialog entirely in code: two 24-hour TimePickers side by side above a right-aligned
 * button row. The constructor seeds the pickers with full-day defaults, and setStartTime and
 * setEndTime parse a string into a picker through the same helper. On confirm, both pickers are
 * read and formatted once, and the same pair goes to each listener that is set, the
 * OnTimeSelectedListener first.
 */
package com.utils.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.calberio.ai.R;

import java.util.Locale;

/**
 * Picks a time range, start and end, each as "HH:mm" on a 24-hour clock. The confirm button
 * hands the pair to the listener and closes the dialog; cancel only closes it. A time that is
 * empty or not "H:mm" starts at 00:00 for the start and 23:59 for the end.
 */
public class TimeAreaDialog extends Dialog {

    /**
     * The two listener types have the same shape; either or both may be set, and both receive the
     * same strings.
     */
    public interface OnTimeSelectedListener {
        void onTimeSelected(String startTime, String endTime);
    }

    public interface TimeAreaListener {
        void onSelected(String startTime, String endTime);
    }

    private final TimePicker startPicker;
    private final TimePicker endPicker;
    private OnTimeSelectedListener listener;
    private TimeAreaListener onSelectedListener;

    public TimeAreaDialog(Context context) {
        super(context);
        // Removes the title bar; requestWindowFeature has to run before setContentView, which is
        // why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        startPicker = createPicker(context);
        endPicker = createPicker(context);
        setTime(startPicker, null, 0, 0);
        setTime(endPicker, null, 23, 59);
        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 splits the row evenly between the two pickers.
        pickers.addView(startPicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pickers.addView(endPicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(pickers);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button confirm = new Button(context);
        confirm.setText(R.string.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both strings are built before any listener runs, so both listeners get the same
                // values even if the first one changes the pickers.
                String start = format(startPicker);
                String end = format(endPicker);
                if (listener != null) {
                    listener.onTimeSelected(start, end);
                }
                if (onSelectedListener != null) {
                    onSelectedListener.onSelected(start, end);
                }
                // Dismisses only after the callbacks, so the listeners run while the dialog is
                // still showing.
                dismiss();
            }
        });
        buttons.addView(cancel);
        buttons.addView(confirm);
        root.addView(buttons);
        setContentView(root);
    }

    public void setStartTime(String time) {
        setTime(startPicker, time, 0, 0);
    }

    public void setEndTime(String time) {
        setTime(endPicker, time, 23, 59);
    }

    public void setListener(OnTimeSelectedListener listener) {
        this.listener = listener;
    }

    public void setOnSelectedListener(TimeAreaListener listener) {
        this.onSelectedListener = listener;
    }

    private static TimePicker createPicker(Context context) {
        TimePicker picker = new TimePicker(context);
        picker.setIs24HourView(true);
        return picker;
    }

    /**
     * Keeps the default unless the time matches one or two hour digits, two minute digits and
     * optional seconds; the seconds are ignored. Values past the clock are clamped, so "25:70"
     * sets 23:59 and "7:05:30" sets 07:05.
     */
    private static void setTime(TimePicker picker, String time, int defaultHour, int defaultMinute) {
        int hour = defaultHour;
        int minute = defaultMinute;
        if (time != null && time.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            String[] parts = time.split(":");
            hour = Math.min(23, Integer.parseInt(parts[0]));
            minute = Math.min(59, Integer.parseInt(parts[1]));
        }
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private static String format(TimePicker picker) {
        // Zero-pads to "HH:mm", so hour 9 and minute 5 become "09:05"; Locale.ENGLISH keeps ASCII
        // digits whatever the device locale.
        return String.format(Locale.ENGLISH, "%02d:%02d", picker.getHour(), picker.getMinute());
    }
}
