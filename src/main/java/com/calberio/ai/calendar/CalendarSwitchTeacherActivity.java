/*
 * Lets the user pick up to three teachers from the school's teacher list and returns them to the
 * calling activity. onCreate builds the views and starts the teacher request. onResult2 then
 * receives the list, checks the teachers passed in through the "checkData" extra, and hands the
 * list to TeacherListAdapter. The teachers array is shared state: list rows, the search filter and
 * the removable labels all read and set the same "check" flags on its JSONObjects, and
 * refreshCheckedLabels redraws the label strip after each change. The done button packs the
 * checked entries into the "data" result extra.
 */
package com.calberio.ai.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSwitchTeacherActivity extends BaseActivity {
    private EditText searchEdit;
    private ListView listView;
    private TeacherListAdapter adapter;
    /**
     * Holds the full list from the server and stays null until a successful response. It is the
     * only array whose check flags are counted and collected.
     */
    private JSONArray teachers;
    /**
     * Holds a subset of teachers made of the same JSONObject instances, so checking a row while a
     * filter is active also changes that entry in teachers.
     */
    private JSONArray filteredTeachers;
    private LinearLayout checkedLabelLayout;

    private void submitSelection() {
        // Refuses to return an empty result. This also covers the case where teachers is still
        // null, because getCheckedCount then reports 0.
        if(getCheckedCount() == 0){
            openNoticeLink(getString(R.string.calendar_please_select_teacher));
            return;
        }
        JSONArray data = new JSONArray();
        // Walks the full list rather than the filtered one, so teachers checked before the search
        // text changed are still included.
        for(int i=0; i<teachers.length(); i++){
            JSONObject teacher = teachers.optJSONObject(i);
            if(teacher.optBoolean("check")){
                data.put(teacher);
            }
        }
        Intent intent = new Intent();
        // The chosen objects are sent as one JSON array string, and each still carries its
        // "check": true field.
        intent.putExtra("data", data.toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        adapter = new TeacherListAdapter(this, this);
        listView.setAdapter(adapter);
    }

    private void loadTeachers(){
        // The dialog id must match removeDialog(DIALOG_LOADING) in onResult2, which runs on both
        // success and error.
        showLoading(DIALOG_LOADING);
        HashMap<String,Object> args = RequestParams.schoolTeachersParams();
        RequestParams.getInstance(this.context).startTask(args, this);
    }

    private void initView() {
        TextView rightTv = findViewById(R.id.right_tv);
        rightTv.setText(R.string.calendar_done);
        rightTv.setBackground(DrawableUtils.createRoundDrawable(this, Color.parseColor("#1C84EC"), 50));
        rightTv.setOnClickListener(view -> submitSelection());

        findViewById(R.id.back_btn).setOnClickListener(view -> finish());
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(R.string.calendar_select_teachers);

        searchEdit = findViewById(R.id.search_edit);
        searchEdit.setBackground(DrawableUtils.createRoundDrawable(this, Color.parseColor("#10555555"), 40));
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String filterText = searchEdit.getText().toString();
                // Filtering starts again from the full list on every edit, so clearing the box
                // shows every teacher again.
                if(TextUtils.isEmpty(filterText)){
                    adapter.setData(teachers);
                }
                else{
                    // Before the list has loaded, typing a search term leaves the list as it is.
                    if(teachers != null) {
                        filteredTeachers = new JSONArray();
                        for(int i=0; i<teachers.length(); i++){
                            JSONObject teacher = teachers.optJSONObject(i);
                            // Uses a plain case-sensitive substring match on the name; for example
                            // "an" matches "Dan" but not "Anne".
                            if(teacher.optString("name").contains(filterText)){
                                filteredTeachers.put(teacher);
                            }
                        }
                        adapter.setData(filteredTeachers);
                    }
                }
            }
        });

        TextView searchBtn = findViewById(R.id.search_btn);
        searchBtn.setBackground(DrawableUtils.createRoundDrawable(this, Color.WHITE, 40));

        checkedLabelLayout = findViewById(R.id.checked_label_layout);

        initListView();
    }


    /**
     * Counts "check" flags across the full list, not the filtered view. The adapter calls this to
     * cap selections at three.
     */
    public int getCheckedCount(){
        if(teachers == null) return 0;
        int ret = 0;
        for(int i = 0; i< teachers.length(); i++){
            JSONObject teacher = teachers.optJSONObject(i);
            if(teacher.optBoolean("check")){
                ret++;
            }
        }
        return ret;
    }

    /**
     * Rebuilds the label strip from scratch, one label per checked teacher in list order. It must
     * be called after every change to a check flag.
     */
    public void refreshCheckedLabels(){
        if(teachers == null) return;
        checkedLabelLayout.removeAllViews();
        for(int i = 0; i< teachers.length(); i++){
            JSONObject teacher = teachers.optJSONObject(i);
            if(teacher.optBoolean("check")) {
                View labelView = LayoutInflater.from(this.context).inflate(R.layout.layout_checked_teacher_label, null);
                View layout = labelView.findViewById(R.id.label_layout);
                layout.setBackground(DrawableUtils.createRoundStrokeDrawable(this, 48, Color.WHITE, Color.parseColor("#F5F5F5"), 1));
                TextView nameTv = labelView.findViewById(R.id.name_tv);
                nameTv.setText(teacher.optString("name"));
                labelView.findViewById(R.id.delete_img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Unchecking through a label changes the same object the list row
                            // shows, then refreshes both the list and the labels; the refresh
                            // re-enters this method and replaces the label that was clicked.
                            teacher.put("check", false);
                            adapter.notifyDataSetChanged();
                            refreshCheckedLabels();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                checkedLabelLayout.addView(labelView);
            }
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        removeDialog(DIALOG_LOADING);
        // An error is shown as a notice and leaves teachers unchanged.
        if (result instanceof Error) {
            openNoticeLink(((Error) result).getMessage());
        } else {
            JSONObject jsonObject = null;
            if(result instanceof JSONObject){
                jsonObject = (JSONObject)result;
            }
            if(jsonObject != null) {
                switch (type) {
                    case TaskType_School_Teachers:
                        // Replaces any earlier list; if the "data" key is missing, teachers
                        // becomes null.
                        teachers = jsonObject.optJSONArray("data");
                        try{
                            // Pre-check the teachers that were already selected by the caller
                            JSONArray checkedTeachers = new JSONArray(getIntent().getStringExtra("checkData"));
                            if(teachers != null && checkedTeachers.length() > 0){
                                for(int i=0; i<checkedTeachers.length(); i++){
                                    JSONObject checkedTeacher = checkedTeachers.optJSONObject(i);
                                    // Ids are compared as strings through optString, so a numeric
                                    // 5 and the string "5" match.
                                    String id = checkedTeacher.optString("id");
                                    for(int j=0; j<teachers.length(); j++){
                                        JSONObject teacher = teachers.optJSONObject(j);
                                        if(id.equals(teacher.optString("id"))) {
                                            teacher.put("check", true);
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            // A failure here only skips the pre-checking; the list is still shown
                            // by the lines after the catch.
                            e.printStackTrace();
                        }
                        // Hands the adapter the full list, even if search text was typed while the
                        // request was loading.
                        adapter.setData(teachers);
                        refreshCheckedLabels();
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_switch_teacher);
        setTopPaddingHeight(Color.parseColor("#F1F5FA"));
        // The views must exist before loadTeachers runs, because the response fills the adapter
        // and checkedLabelLayout.
        initView();
        this.loadTeachers();
    }
}
