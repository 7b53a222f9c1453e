/*
 * Gathers a leave type, two dates and a reason, then posts them with the computed day count
 * through RequestParams. The type dialog stores the 1-based choice in leaveType. The date pickers
 * write yyyy-MM-dd text into the two labels, and submit reads it back, so the labels themselves
 * hold the dates. submit sends nothing without a type or when the day count is 0. onResult2 closes
 * the page only after a save succeeds; an error is shown in a dialog and the page stays open.
 */
package com.calberio.ai.attendance;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * A parent's leave application for the current child (atte/save_leave): a type from R.array.types,
 * sent as its 1-based position as the leave list reads it, the first and last day, the number of
 * days they span and a reason. RESULT_OK tells the caller to reload the leave list.
 */
public class LeaveApplyActivity extends BaseActivity {
    /**
     * One day in milliseconds, used to turn a date span into whole days.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * The same pattern pickDate writes into the labels, so text the pickers wrote parses back.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Stays 0 until a type is picked, and 0 blocks submit.
     */
    int leaveType;
    TextView typeText, startText, endText;
    EditText reasonEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_apply);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.leave_apply);
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        typeText = findViewById(R.id.leave_type_tv);
        startText = findViewById(R.id.start_date_tv);
        endText = findViewById(R.id.end_date_tv);
        reasonEdit = findViewById(R.id.reason_et);
        final String[] types = getResources().getStringArray(R.array.types);
        typeText.setOnClickListener(v -> new AlertDialog.Builder(this).setItems(types, (dialog, which) -> {
            // Stored 1-based, so the first entry is 1 and 0 keeps meaning none chosen.
            leaveType = which + 1;
            typeText.setText(types[which]);
        }).show());
        startText.setOnClickListener(v -> pickDate(startText));
        endText.setOnClickListener(v -> pickDate(endText));
        findViewById(R.id.btn_submit).setOnClickListener(v -> submit());
    }

    private void pickDate(final TextView target) {
        // The picker opens on today each time, not on the date already in the label.
        Calendar calendar = Calendar.getInstance();
        // DatePickerDialog months are 0-based, so month index 2 is written as 03.
        new DatePickerDialog(this, (view, year, month, day) -> target.setText(
                String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Days from the first to the last day, both counted; 0 when a date is missing or the last day
     * comes before the first.
     */
    static int countDays(SimpleDateFormat format, String start, String end) {
        try {
            long span = format.parse(end).getTime() - format.parse(start).getTime();
            // Both days count: the same day twice gives a span of 0 and so 1 day, and two days
            // apart gives 2 plus 1, so 3. Rounding absorbs a span an hour short or long, such as
            // one crossing a daylight-saving change.
            return span < 0 ? 0 : (int) Math.round(span / (double) DAY_MILLIS) + 1;
        } catch (ParseException e) {
            // A label without a parsable date lands here, and 0 makes submit refuse.
            return 0;
        }
    }

    void submit() {
        String start = startText.getText().toString();
        String end = endText.getText().toString();
        int days = countDays(dateFormat, start, end);
        // The count is computed first, but a missing type is reported before a date error.
        if (leaveType == 0) {
            showToast(getString(R.string.leave_type_empty));
            return;
        }
        if (days == 0) {
            showToast(getString(R.string.leave_date_error));
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("taskType", ApiTask.TaskType.TaskType_AtteSaveLeave);
        // Sent as a POST, for the user id RequestParams currently holds.
        params.put("isPost", true);
        params.put("params_user_id", RequestParams.getInstance(this).getUserId());
        params.put("params_type", leaveType);
        params.put("params_start_date", start);
        params.put("params_end_date", end);
        params.put("params_days", days);
        params.put("params_reason", reasonEdit.getText().toString());
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
        } else if (type == ApiTask.TaskType.TaskType_AtteSaveLeave && result != null) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
