/*
 * Shows the details of one calendar item without a visible screen of its own. onCreate hides the
 * top view and asks the server for the detail using the intent's "id" and "date". onResult2 then
 * shows the detail in a dialog, titled with the "title" extra, whose dismissal closes the
 * activity. A server error shows a message whose confirm button also closes it.
 */
package com.calberio.ai;

import android.app.Dialog;
import android.os.Bundle;

import com.calberio.ai.calendar.dialog.CalendarDetailDialog;
import com.model.ApiTask;
import com.model.RequestParams;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 日程提醒弹窗
 */
public class CalendarTipsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_tips);
        setTopViewVisible(false);
        setTopViewVisible(false);
        loadDetail();

    }


    @Override
    public void onResult2(ApiTask.TaskType type, Object obj) {
        super.onResult2(type, obj);
        // The loading dialog is removed for success and error results alike.
        removeDialog(DIALOG_LOADING);
        if (obj instanceof Error) {
            showMessageDialog(((Error) obj).getMessage(), () -> finish(), null);
        } else {
            JSONObject jsonObject = null;
            // A result that is neither an Error nor a JSONObject shows nothing and leaves the
            // activity open.
            if (obj instanceof JSONObject) {
                jsonObject = (JSONObject) obj;
            }
            if (jsonObject != null) {
                switch (type) {
                    case TaskType_Calendar_Detail:
                        showDetailDialog(jsonObject.toString());
                        break;
                }

            }
        }
    }

    public void loadDetail() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.createCalendarDetailParams(getIntent().getStringExtra("id"),
                getIntent().getStringExtra("date"));
        RequestParams.getInstance(this).startTask(params, this);
    }

    public void showDetailDialog(String object) {
        Dialog calendarDetailDialog = new CalendarDetailDialog(CalendarTipsActivity.this, object, getIntent().getStringExtra("title"));
        // Closing the dialog also ends the activity, so dismissing the details returns straight to
        // the previous screen.
        calendarDetailDialog.setOnDismissListener(dialog -> finish());
        calendarDetailDialog.show();
    }
}
