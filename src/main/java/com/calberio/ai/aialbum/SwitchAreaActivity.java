/*
 * Lets the user pick classes or teachers from a server list and returns the checked entries to the
 * caller. The intent's type extra sets the mode, which decides the title and which list onCreate
 * requests; onResult2 stores the list, pre-checks entries whose ids appear in the checkData extra,
 * and fills the adapter. Checks are kept as a boolean check field on the JSON items themselves,
 * read by the adapter rows, the label strip built by refreshCheckedLabels and the count. Done
 * returns the checked items as a JSON string in the data extra with RESULT_OK.
 */
package com.calberio.ai.aialbum;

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

public class SwitchAreaActivity extends BaseActivity {
    /**
     * Values of the type extra; any other value leaves the title unset and loads nothing.
     */
    public static final int TYPE_CLASS = 1, TYPE_TEACHER = 2;
    private int type;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * dataArray is the full server list and holds the checks that get returned; filteredArray is
     * only what the adapter shows while a search is active.
     */
    private JSONArray dataArray, filteredArray;
    private TextView searchBtn;
    private EditText searchEdit;
    private LinearLayout checkedLabelLayout;

    /**
     * Must run before initView and the loads in onCreate, which branch on type; a missing extra
     * gives 0.
     */
    private void readType() {
        type = getIntent().getIntExtra("type", 0);
    }

    private void initView() {
        TextView doneTv = findViewById(R.id.right_tv);
        doneTv.setText(R.string.calendar_done);
        doneTv.setBackground(DrawableUtils.roundedBackground(this, Color.parseColor("#1C84EC"), 50));
        doneTv.setOnClickListener(v -> submitSelection());
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        if (type == TYPE_CLASS) {
            TextView titleTv = findViewById(R.id.title_tv);
            titleTv.setText(R.string.album_tips7);
        }
        if (type == TYPE_TEACHER) {
            TextView titleTv = findViewById(R.id.title_tv);
            titleTv.setText(R.string.album_tips8);
        }
        searchEdit = findViewById(R.id.search_edit);
        searchEdit.setBackground(DrawableUtils.roundedBackground(this, Color.parseColor("#10555555"), 40));
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit by case-sensitive substring match on name, and clearing
                // the box shows the full list again; before the list has loaded, a non-empty
                // search changes nothing.
                String key = searchEdit.getText().toString();
                if (TextUtils.isEmpty(key)) {
                    adapter.setData(dataArray);
                } else {
                    if (dataArray != null) {
                        filteredArray = new JSONArray();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.optJSONObject(i);
                            String name = object.optString("name");
                            if (name.contains(key)) {
                                filteredArray.put(object);
                            }
                        }
                        adapter.setData(filteredArray);
                    }
                }
            }
        });
        searchBtn = findViewById(R.id.search_btn);
        searchBtn.setBackground(DrawableUtils.roundedBackground(this, Color.WHITE, 40));
        checkedLabelLayout = findViewById(R.id.checked_label_layout);
        // The adapter is created here, and onCreate calls initView before starting a load, so
        // results always find it.
        initListView();
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        // The adapter keeps the activity so that a row tap can rebuild the label strip.
        adapter = new SwitchAreaAdapter(this, this);
        listView.setAdapter(adapter);
    }

    private void loadClasses() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildClassListParams();
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * In class mode the grade list fills the picker.
     */
    private void loadGrades() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.gradeListParams();
        RequestParams.getInstance(context).startTask(params, this);
    }

    private void loadTeachers() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.schoolTeachersParams();
        RequestParams.getInstance(context).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);

        // The dialog is removed for every result before the error check.
        removeDialog(DIALOG_LOADING);

        if (result instanceof Error) {
            Error err = (Error) result;
            openNoticeLink(err.getMessage());
            return;
        }

        JSONObject object = null;
        if (result instanceof JSONObject) {
            object = (JSONObject) result;
        }

        if (object != null) {
            switch (taskType) {
                // All three list types are handled the same way: the array under data replaces
                // dataArray.
                case TaskType_School_Teachers:
                case TaskType_Grade_List:
                case TaskType_Class_List:
                    dataArray = object.optJSONArray("data");
                    try {
                        // Pre-checks entries whose id matches one in checkData, comparing ids as
                        // strings; e.g. checkData [{id:5}] checks the item whose id is 5 or "5".
                        // If the extra cannot be parsed, the catch leaves everything unchecked and
                        // the list is still shown.
                        String checkData = getIntent().getStringExtra("checkData");
                        JSONArray checkedDataArray = new JSONArray(checkData);
                        if (dataArray != null && checkedDataArray.length() > 0) {
                            for (int i = 0; i < checkedDataArray.length(); i++) {
                                JSONObject item = checkedDataArray.optJSONObject(i);
                                String id = item.optString("id");
                                for (int j = 0; j < dataArray.length(); j++) {
                                    JSONObject o = dataArray.optJSONObject(j);
                                    String id1 = o.optString("id");
                                    if (id.equals(id1)) {
                                        o.put("check", true);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Labels are rebuilt after the checks are applied, so preselected items appear
                    // in the strip at once.
                    adapter.setData(dataArray);
                    refreshCheckedLabels();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_area);
        setTopPaddingHeight(Color.parseColor("#F1F5FA"));
        readType();
        initView();
        // Class mode loads the grade list.
        if (type == TYPE_CLASS) {
            loadGrades();
        }
        if (type == TYPE_TEACHER) {
            loadTeachers();
        }
    }

    /**
     * With nothing checked, shows the mode's prompt and stays open. Otherwise it walks the full
     * dataArray rather than the filtered view, so items checked outside the current search are
     * returned too, each tagged with a type field set to the mode.
     */
    private void submitSelection() {
        if (countChecked() == 0) {
            if (type == TYPE_CLASS) {
                openNoticeLink(getString(R.string.album_tips7));
            }
            if (type == TYPE_TEACHER) {
                openNoticeLink(getString(R.string.album_tips8));
            }
            return;
        }

        JSONArray dataArray = new JSONArray();
        for (int i = 0; i < this.dataArray.length(); i++) {
            JSONObject object = this.dataArray.optJSONObject(i);
            if (object.optBoolean("check")) {
                try {
                    object.put("type", type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataArray.put(object);
            }
        }

        Intent data = new Intent();
        // The caller reads the result as a JSON array string under data.
        data.putExtra("data", dataArray.toString());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Counts items whose check flag is true; returns 0 when the list has not loaded.
     */
    public int countChecked() {
        int count = 0;
        if (dataArray == null) {
            return count;
        }
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject object = dataArray.optJSONObject(i);
            boolean check = object.optBoolean("check");
            if (check) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rebuilds the strip from scratch on each call, one label per checked item in list order; runs
     * after loading and after every check change made from the list or from a label.
     */
    public void refreshCheckedLabels() {
        if (dataArray == null) {
            return;
        }
        checkedLabelLayout.removeAllViews();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.optJSONObject(i);
            if (item.optBoolean("check")) {
                View view = LayoutInflater.from(context).inflate(R.layout.layout_checked_teacher_label,
                        null);
                view.findViewById(R.id.label_layout).setBackground(DrawableUtils.roundedBackgroundWithStroke(this, 48,
                        Color.WHITE, Color.parseColor("#F5F5F5"), 1));
                TextView nameTv = view.findViewById(R.id.name_tv);
                nameTv.setText(item.optString("name"));
                // Removing a label unchecks its item, redraws the list rows and rebuilds the
                // strip, which drops this label.
                view.findViewById(R.id.delete_img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            item.put("check", false);
                            adapter.notifyDataSetChanged();
                            refreshCheckedLabels();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                checkedLabelLayout.addView(view);
            }
        }
    }

}
