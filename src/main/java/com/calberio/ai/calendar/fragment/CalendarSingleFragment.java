/*
 * Lets the user pick one calendar day plus either an all-day flag or a start and end time, then
 * hands the choice back to the hosting activity as JSON. onCreate inflates the layout; initView
 * then wires the month calendar, both time pickers and the all-day switch, and only after that
 * does loadArguments pre-fill them from the JSON passed to newInstance. The chosen day lives only
 * in curDateTv, and the times live in startDate and endDate plus their labels. confirm checks
 * these and finishes the activity with the result, and the end-date button expects a
 * CalendarLocationSetActivity host.
 */
package com.calberio.ai.calendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.calendar.CalendarLocationSetActivity;
import com.calberio.ai.widget.SwitchButton;
import com.haibin.calendarview.CalendarView;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSingleFragment extends BaseFragment {
    private LinearLayout calendarLayout;
    private TextView curDateTv;//当前日期
    private TextView calendarDateTv;//年月
    private TextView endTv;//结束日期
    private ImageView lastMonthImg;
    private ImageView nextMonthImg;
    private CalendarView calendarView;
    private LinearLayout allDayLayout;
    private SwitchButton allDaySwitch;
    private LinearLayout startDateLayout;
    private LinearLayout endDateLayout;
    private TextView startDateTv;
    private TextView endDateTv;

    /**
     * Times picked in the pickers or restored from the arguments; null until then, and compared in
     * milliseconds to keep the end after the start.
     */
    private Date startDate = null;
    private Date endDate = null;
    /**
     * Wheel labels for the time pickers; loadArguments fills them for Chinese locales, and
     * secondUnit is never assigned, so it stays empty.
     */
    String yearUnit = "",  monthUnit = "",  dayUnit = "", hourUnit = "", minuteUnit = "", secondUnit = "";



    public static CalendarSingleFragment newInstance(String selectDateJson) {
        CalendarSingleFragment fragment = new CalendarSingleFragment();
        Bundle args = new Bundle();
        args.putString("selectDateJson", selectDateJson);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the views from initView, since it scrolls the calendar and writes the switch and
     * labels. The locale units are set even when there are no arguments.
     */
    private void loadArguments(){
        if (RequestParams.isChineseLocale(activity)){
            yearUnit = "年";
            monthUnit = "月";
            dayUnit = "日";
            hourUnit = "時";
            minuteUnit = "分";
        }
        String selectDateJson = getArguments().getString("selectDateJson");
        if(!TextUtils.isEmpty(selectDateJson)){
            try {
                JSONObject object = new JSONObject(selectDateJson);
                int repeatType = object.optInt("repeatType");
                // Only repeatType 1 is read; any other type leaves the calendar and time rows at
                // their defaults.
                if(repeatType == 1){
                    JSONArray dates = object.optJSONArray("dates");
                    // Only the first element of dates is used, even if more are present.
                    JSONObject singleDate = dates.optJSONObject(0);
                    Date date = CommonUtils.parseDate(singleDate.optString("date"));
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int year = calendar.get(Calendar.YEAR);
                    // java.util.Calendar months are 0-based and the calendar view's are 1-based,
                    // so March comes out as 2 + 1 = 3.
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    calendarView.scrollToCalendar(year, month, day);
                    int allDay = object.optInt("allDay");
                    if(allDay == 1){
                        allDaySwitch.setChecked(true);
                        setAllDay(true);
                    }else{
                        String startTime =singleDate.optString("startTime");
                        String endTime =singleDate.optString("endTime");
                        // Both Date fields and both labels are restored so the pickers open on the
                        // stored times and their range checks compare against them.
                        startDate = CommonUtils.parseTime(startTime);
                        endDate = CommonUtils.parseTime(endTime);
                        startDateTv.setText(startTime);
                        endDateTv.setText(endTime);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up views in rootView, so it must run after the inflate in onCreate.
     */
    private void initView(){
        calendarLayout = rootView.findViewById(R.id.single_calendar_layout);
        curDateTv = rootView.findViewById(R.id.single_cur_date_tv);
        calendarDateTv = rootView.findViewById(R.id.single_calendar_date_tv);
        lastMonthImg = rootView.findViewById(R.id.single_last_img);
        nextMonthImg = rootView.findViewById(R.id.single_next_img);
        endTv = rootView.findViewById(R.id.single_end_tv);
        endTv.setText("+ " + getString(R.string.calendar_end_date));
        calendarView = rootView.findViewById(R.id.single_calendar);
        allDayLayout = rootView.findViewById(R.id.single_allday_layout);
        allDaySwitch = rootView.findViewById(R.id.single_allday_switch);
        startDateLayout = rootView.findViewById(R.id.single_start_date_layout);
        startDateTv = rootView.findViewById(R.id.single_start_date_tv);
        endDateLayout = rootView.findViewById(R.id.single_end_date_layout);
        endDateTv = rootView.findViewById(R.id.single_end_date_tv);

        calendarLayout.setBackground(createBackground(1));
        endTv.setBackground(createBackground(2));
        allDayLayout.setBackground(createBackground(1));
        startDateLayout.setBackground(createBackground(1));
        endDateLayout.setBackground(createBackground(1));

        setupCalendar();

        lastMonthImg.setOnClickListener(v->{
            calendarView.scrollToPre(true);
        });

        nextMonthImg.setOnClickListener(v->{
            calendarView.scrollToNext(true);
        });

        startDateLayout.setOnClickListener(v->{
            showStartPicker();
        });

        endDateLayout.setOnClickListener(v->{
            showEndPicker();
        });

        allDaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setAllDay(isChecked));

        // Passes the currently selected day to the host's selectDateInMultiple; the cast fails for
        // any other host activity.
        endTv.setOnClickListener(v->{
            ((CalendarLocationSetActivity)activity).selectDateInMultiple(calendarView.getSelectedCalendar());
        });
    }

    /**
     * Checks in order the day, then (unless all-day) the start, then the end; the first empty one
     * shows a message and returns with no result set.
     */
    public void confirm() {
        JSONObject object = new JSONObject();
        try {
            String curDate = curDateTv.getText().toString();
            if(TextUtils.isEmpty(curDate)){
                showMessage(getString(R.string.calendar_tips10));
                return;
            }
            object.put("repeatType", 1);
            object.put("continuous", 0);
            // allDay is taken from the switch state, not from whether the time rows are visible.
            int allDay = allDaySwitch.isChecked() ? 1 : 0;
            object.put("allDay", allDay);

            JSONArray array = new JSONArray();

            if(allDay == 0 ){
                // Times are sent as the label text, in whatever form formatTime or the pre-fill
                // put there.
                String startTime = startDateTv.getText().toString();
                if(TextUtils.isEmpty(startTime)){
                    showMessage(getString(R.string.calendar_tips8));
                    return;
                }
                String endTime = endDateTv.getText().toString();
                if(TextUtils.isEmpty(endTime)){
                    showMessage(getString(R.string.calendar_tips9));
                    return;
                }
                JSONObject dateObj = new JSONObject();
                dateObj.put("date", curDate);
                dateObj.put("startTime", startTime);
                dateObj.put("endTime", endTime);
                array.put(dateObj);
                object.put("dates", array);
            }else{
                // All-day results carry a dates entry with only the day, no times.
                JSONObject dateObj = new JSONObject();
                dateObj.put("date", curDate);
                array.put(dateObj);
                object.put("dates", array);
            }


            // The result uses the same selectDateJson key that newInstance reads, so it can be fed
            // back in to edit the choice.
            Intent intent = new Intent();
            intent.putExtra("selectDateJson", object.toString());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /***
     * 生成背景图
     */
    public Drawable createBackground(int type){
        // Type 1 is the bordered background with corner value 8 used for the calendar and rows,
        // type 2 the bordered one with corner value 50 used for the end-date button; other values
        // give a white background without border.
        switch (type){
            case 1:
                return DrawableUtils.createStrokeDrawable(activity, 8,Color.WHITE,Color.parseColor("#F5F5F5"), 2);
            case 2:
                return DrawableUtils.createStrokeDrawable(activity, 50,Color.parseColor("#FAFBFC"),Color.parseColor("#F5F5F5"), 2);
            default:
                return DrawableUtils.createRoundDrawable(activity, Color.WHITE, 8);
        }
    }

    /**
     * Sets the month title for the current month and keeps it in step with scrolling: year and
     * month joined with the localized year and month strings in Chinese locales, otherwise
     * year-month text converted from the "yyyy-MM" to the "MMM-yyyy" pattern.
     */
    public void setupCalendar(){
        if (RequestParams.isChineseLocale(activity))
            calendarDateTv.setText(calendarView.getCurYear() + getString(R.string.year) + calendarView.getCurMonth()+ getString(R.string.month));
        else {
            String date = calendarView.getCurYear() + "-"
                    + ((String.valueOf(calendarView.getCurMonth()).length() == 0) ? "0" + calendarView.getCurMonth() : calendarView.getCurMonth());

            date = DialogUtils.convertDateFormat(date,"yyyy-MM","MMM-yyyy");

            calendarDateTv.setText(date);
        }
        calendarView.setOnMonthChangeListener((year, month) -> {
            if (RequestParams.isChineseLocale(activity))
                calendarDateTv.setText(year + getString(R.string.year) +month+ getString(R.string.month))
            ;else {
                String date = year + "-"
                        + ((String.valueOf(month).length() == 0) ? "0" + month : month);

                date = DialogUtils.convertDateFormat(date,"yyyy-MM","MMM-yyyy");

                calendarDateTv.setText(date);
            }
        });
        // This select listener is the only writer of curDateTv, so confirm sends whichever day the
        // calendar last reported.
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
                curDateTv.setText(formatDate(calendar.getYear(), calendar.getMonth(), calendar.getDay()));
            }

            @Override
            public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendarDate) {

            }
        });
    }

    /**
     * Pads month and day below 10 with a leading zero and leaves the year as given, so month 3 and
     * day 5 end in "-03-05", and month 11 and day 7 end in "-11-07".
     */
    public String formatDate(int year,int month,int day){
        String date = year + "-";

        if(month < 10){
            date += "0" + month + "-";
        }else{
            date += month + "-";
        }
        if(day <10){
            date += "0" + day;
        }else{
            date += day;
        }
        return date;
    }

    /**
     * Only toggles visibility; any picked start and end stay stored, and confirm ignores them
     * while the switch is on.
     */
    public void setAllDay(boolean isAllDay){
        if(!isAllDay){
            startDateLayout.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
        }else{
            startDateLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A start time must exist first because the end is checked against it. The picker shows only
     * the hour and minute wheels (the fourth and fifth type flags) and opens on the current end,
     * or the present time when none is set.
     */
    public void showEndPicker() {
        if (startDate == null) {
            ToastUtils.showToast(getString(R.string.meeting_start_time_tip));
            return;
        }
        CommonUtils.hideKeyboard(activity);

        Calendar selectedDate = Calendar.getInstance();
        Date date = endDate;

        if (date != null) {
            selectedDate.setTime(date);
        }

        TimePickerBuilder timePickerBuilder = new TimePickerBuilder(activity, (selectDate, view) -> {

            // Rejects an end that is not strictly later than startDate by millisecond value.
            if (selectDate.getTime() <= startDate.getTime()) {
                ToastUtils.showToast(getString(R.string.meeting_end_than_start_tip));
                return;
            }

            // Also rejects an end whose formatted text matches the start label, which catches the
            // same shown clock time even when the two Date values differ in parts formatTime does
            // not display.
            if(startDateTv.getText().toString().equals(CommonUtils.formatTime(selectDate))){ //开始时间，结束时间一致
                ToastUtils.showToast(getString(R.string.meeting_end_than_start_tip));
                return;
            }

            endDate = selectDate;
            endDateTv.setText(CommonUtils.formatTime(selectDate));
        }).setType(new boolean[]{false, false, false, true, true, false})
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm)).setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit);
        timePickerBuilder.build().show();
    }

    /**
     * Needs no earlier choice; it checks against the end only once an end exists, and opens on the
     * current start or the present time.
     */
    public void showStartPicker() {
        CommonUtils.hideKeyboard(activity);
        Calendar selectedDate = Calendar.getInstance();
        Date date = startDate;
        if (date != null) {
            selectedDate.setTime(date);
        }
        TimePickerBuilder timePickerBuilder = new TimePickerBuilder(activity, (selectDate, view) -> {
            // A start at or after the current end is refused, so moving the start later past the
            // end requires moving the end first.
            if (endDate != null && selectDate.getTime() >= endDate.getTime()) {
                ToastUtils.showToast(getString(R.string.meeting_end_than_start_tip));
                return;
            }

            // Same text comparison as in the end picker, this time against the end label.
            if(endDateTv.getText().toString().equals(CommonUtils.formatTime(selectDate))){ //开始时间，结束时间一致
                ToastUtils.showToast(getString(R.string.meeting_end_than_start_tip));
                return;
            }

            startDate = selectDate;
            startDateTv.setText(CommonUtils.formatTime(selectDate));
        }).setType(new boolean[]{false, false, false, true, true, false})
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm)).setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit);
        timePickerBuilder.build().show();
    }

    /**
     * initView must come before loadArguments, because loadArguments writes into the views that
     * initView finds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_calendar_singel,null);
        initView();
        loadArguments();
    }
}
