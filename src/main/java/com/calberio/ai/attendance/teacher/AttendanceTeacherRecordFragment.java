/*
 * Shows a teacher's attendance records one calendar week at a time, with buttons to step back or
 * forward a week. currentDate is the shared state: getWeekStart and getWeekEnd derive the week's
 * first and last day from it, the date label shows that range, and each list refresh calls
 * loadData with those two dates. The reply comes back through onResult2, which hands the per-date
 * groups to showRecords to flatten for the adapter. newInstance must be used to create it, so the
 * userId argument exists when onCreate reads it.
 */
package com.calberio.ai.attendance.teacher;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both week buttons and as the callback target passed to
 * RequestParams.startTask.
 */
public class AttendanceTeacherRecordFragment extends BaseFragment implements View.OnClickListener {

    private ImageView lastBtn;
    private ImageView nextBtn;
    private FullListView listView;
    private TextView dateTv;
    private TextView emptyTv;
    /**
     * Any moment inside the week being shown; every range, label and button state is recomputed
     * from the week it falls in, and its time of day is carried along.
     */
    private Date currentDate;
    private AttendanceTeacherRecordAdapter adapter;
    private String userId;

    /**
     * Label for dateTv; it must be set again whenever currentDate changes, as both week-stepping
     * methods do.
     */
    private String getDateRangeText() {
        return getWeekStart().replace("-", ".") + " - " + getWeekEnd().replace("-", ".");
    }

    public static AttendanceTeacherRecordFragment newInstance(String userId) {
        AttendanceTeacherRecordFragment fragment = new AttendanceTeacherRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initArgs() {
        // The first week shown is the one that contains the present moment.
        currentDate = new Date();
        // getArguments is only populated when the fragment was built through newInstance.
        userId = getArguments().getString("userId");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initArgs runs before the view setup so that currentDate and userId are set before the
        // date label is built and the first refresh starts.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_attendance_teacher_record, null);
        initArgs();
        initView();
        initList();
        listView.startRefresh();
    }

    private void initList() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {


            }

            @Override
            public void onScroll(int index) {

            }

            @Override
            public void onRefresh() {

                // Each refresh reloads the whole selected week; paging is turned off in onResult2,
                // so onLoadMore has nothing to do.
                loadData(getWeekStart(), getWeekEnd());
            }

            @Override
            public void onLoadMore() {


            }
        });

        adapter = new AttendanceTeacherRecordAdapter(activity);
        adapter.setListener(new AttendanceTeacherRecordAdapter.RecordChangeListener() {
            @Override
            public void onSuccess() {
                // After the adapter reports a successful change to a record, the current week is
                // fetched again so the change is shown.
                listView.startRefresh();
            }
        });
        listView.setAdapter(adapter);

    }

    private void loadData(String start, String end) {

        // Sends userId and the week's first and last day as formatted by CommonUtils.formatDate;
        // the reply is handled in onResult2 under TaskType_My_Atte_List.
        HashMap<String, Object> tparams = RequestParams.buildMyAttendanceListParams(userId, start, end);
        RequestParams.getInstance(activity).startTask(tparams, this);
    }

    /**
     * Enables the next button only once a full day has passed after the shown week's last day,
     * measured at currentDate's time of day. Example: if the week ends on a Saturday and
     * currentDate's time is 10:00, the button becomes active only after 10:00 on the following
     * Sunday.
     */
    private void updateNextButton() {
        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6);
        if (c.getTime().getTime() + 86400000 < new Date().getTime()) {
            nextBtn.setOnClickListener(this);
            nextBtn.setBackground(DrawableUtils.getStrokeDrawable(activity, 32, Color.WHITE, Color.parseColor("#d6d6d6"), 1));
        } else {
            // With no listener, taps on the greyed button do nothing, so the user cannot step into
            // a week that has not finished.
            nextBtn.setOnClickListener(null);
            nextBtn.setBackground(DrawableUtils.getStrokeDrawable(activity, 32, Color.parseColor("#EEEFF0"), Color.parseColor("#EEEFF0"), 1));
        }
    }

    private void initView() {

        emptyTv = rootView.findViewById(R.id.null_tv);

        lastBtn = rootView.findViewById(R.id.last_btn);
        lastBtn.setBackground(DrawableUtils.getStrokeDrawable(activity, 32, Color.WHITE, Color.parseColor("#d6d6d6"), 1));
        lastBtn.setOnClickListener(this);
        nextBtn = rootView.findViewById(R.id.next_btn);
        // The button starts disabled because the first week shown contains the present moment.
        nextBtn.setBackground(DrawableUtils.getStrokeDrawable(activity, 32, Color.parseColor("#EEEFF0"), Color.parseColor("#D6D6D6"), 1));
        nextBtn.setOnClickListener(null);
        dateTv = rootView.findViewById(R.id.date_tv);
        dateTv.setText(getDateRangeText());

    }

    /**
     * Uses the default locale's first day of the week, so the start day depends on the device
     * locale; the time of day is kept from currentDate.
     */
    public String getWeekStart() {

        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());

        return CommonUtils.formatDate(c.getTime());
    }

    public String getWeekEnd() {

        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        // firstDayOfWeek + 6 can exceed SATURDAY, for example 8 when weeks start on MONDAY; the
        // default lenient Calendar resolves that to the Sunday that ends the same week.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6);

        return CommonUtils.formatDate(c.getTime());
    }

    /**
     * Flattens the per-date entries into one list. Each date's groups are appended in order, and
     * only a date's first group gets an items_title holding that date. Example: [{date: A, groups:
     * [g1, g2]}, {date: B, groups: [g3]}] becomes [g1 titled A, g2, g3 titled B]. Dates without a
     * groups array add nothing, and a null array gives an empty list.
     */
    public void showRecords(JSONArray arr) {

        JSONArray tarr = new JSONArray();

        if (arr != null) {

            for (int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.optJSONObject(i);

                JSONArray groups = jo.optJSONArray("groups");
                if (groups != null) {
                    for (int j = 0; j < groups.length(); j++) {

                        JSONObject obj = groups.optJSONObject(j);
                        if (j == 0) {
                            try {
                                obj.put("items_title", jo.optString("date"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        tarr.put(obj);
                    }

                }
            }

        }
        // The adapter gets a new array every time, even an empty one, so rows from the previous
        // week are replaced rather than kept.
        adapter.setData(tarr);

        if(tarr.length()>0){
            emptyTv.setVisibility(View.GONE);
        }else{
            emptyTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Steps back one day from the week's first day, which always lands in the previous week; the
     * time of day is kept. The label, the list and the next button are then updated from the new
     * date.
     */
    public void showPreviousWeek() {

        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        c.add(Calendar.DAY_OF_MONTH, -1);
        currentDate = c.getTime();
        dateTv.setText(getDateRangeText());
        listView.startRefresh();
        updateNextButton();
    }

    /**
     * The day after the week's last day is the first day of the following week.
     */
    public void showNextWeek() {

        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6);
        c.add(Calendar.DAY_OF_MONTH, 1);
        currentDate = c.getTime();
        dateTv.setText(getDateRangeText());
        listView.startRefresh();
        // Recomputed so the button greys out again once the shown week reaches the one still in
        // progress.
        updateNextButton();
    }

    /**
     * Stops the refresh indicator and disables load-more before looking at the reply. An Error is
     * shown as a message, and any result that is not a JSONObject is dropped. Only
     * TaskType_My_Atte_List replies reach showRecords.
     */
    @Override
    public void onResult2(ApiTask.TaskType tasktype, Object result) {
        super.onResult2(tasktype, result);
        // A reply that arrives while activity is null is ignored, since every branch below touches
        // views or activity.
        if (activity != null) {
            listView.stopRefresh();
            listView.setRemoreable(false);
            if (result instanceof Error) {
                listView.stopRefresh();
                Error t_result = (Error) result;
                showMessage(t_result.getMessage());
                return;
            }
            JSONObject jsonObject = null;
            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }
            if (jsonObject == null) {
                listView.stopRefresh();
                listView.setRemoreable(false);
                return;
            }


            switch (tasktype) {
                case TaskType_My_Atte_List:
                    // A missing "dates" array passes null, which showRecords turns into an empty
                    // list and the empty-state text.
                    showRecords(jsonObject.optJSONArray("dates"));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Both buttons share this listener; next_btn only gets here while updateNextButton has
        // attached the listener.
        switch (v.getId()) {
            case R.id.last_btn:
                showPreviousWeek();
                break;
            case R.id.next_btn:
                showNextWeek();
                break;
        }

    }
}
