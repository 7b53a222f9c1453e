/*
 * Hosts a calendar screen for choosing several days, either as separate taps or as one continuous
 * range, with an optional all-day flag or a shared start and end time of day. onCreate inflates
 * the layout, wires views and listeners in initView, and only then restores any earlier choice
 * from the "selectDateJson" argument in initSelection. Calendar listeners keep selectedDates and
 * the summary text in step with what is marked on the calendar. submitSelection validates those
 * fields, writes a JSON result with the same shape that initSelection reads, and finishes the host
 * activity with RESULT_OK.
 */
package com.calberio.ai.calendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calberio.ai.R;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.widget.SwitchButton;
import com.haibin.calendarview.CalendarView;
import com.model.RequestParams;
import com.utils.ToastUtils;
import com.utils.CommonUtils;
import com.utils.widget.calendarview.CustomMultiMonthView;
import com.utils.widget.calendarview.CustomMultiWeekView;
import com.utils.widget.calendarview.CustomRangeMonthView;
import com.utils.widget.calendarview.CustomRangeWeekView;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiDateSelectFragment extends BaseFragment {

    /**
     * Unit suffixes handed to the time picker's setLabel; they stay empty unless initSelection
     * finds a Chinese locale, and secondLabel is never filled.
     */
    String yearLabel = "";
    String monthLabel = "";
    String dayLabel = "";
    String hourLabel = "";
    String minuteLabel = "";
    String secondLabel = "";

    private LinearLayout continuousLayout;
    private SwitchButton continuousSwitch;
    private LinearLayout calendarLayout;
    private TextView curDateText;
    private TextView calendarDateText;
    private ImageView lastMonthImg;
    private ImageView nextMonthImg;
    private CalendarView calendarView;
    private LinearLayout allDayLayout;
    private SwitchButton allDaySwitch;
    private LinearLayout startDateLayout;
    private TextView startDateText;
    private LinearLayout endDateLayout;
    private TextView endDateText;
    private ImageView clearDateIcon;
    private View allDayShadow;
    private TextView tipsText;

    /**
     * Times of day picked in the two time pickers, or parsed back in initSelection; null until
     * set, and used only to check that end is later than start.
     */
    private Date startDate = null;
    private Date endDate = null;

    /**
     * Day strings in "yyyy-MM-dd" form for the current selection, rebuilt from the calendar by
     * each listener and read by submitSelection.
     */
    private JSONArray selectedDates;

    /**
     * The JSON travels under "selectDateJson", the same key submitSelection uses for the result
     * extra, so a saved result can be passed straight back in.
     */
    public static MultiDateSelectFragment newInstance(String selectDateJson) {
        MultiDateSelectFragment fragment = new MultiDateSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("selectDateJson", selectDateJson);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs after initView, because it reads and sets the views that initView looks up. Only input
     * with repeatType 2 is restored; other input, or a JSONException, leaves the empty default
     * selection.
     */
    private void initSelection() {
        if (RequestParams.isChineseLocale(activity)) {
            yearLabel = "年";
            monthLabel = "月";
            dayLabel = "日";
            hourLabel = "時";
            minuteLabel = "分";
        }

        selectedDates = new JSONArray();

        // An empty or missing string means there is nothing to restore and the calendar starts
        // blank.
        String selectDateJson = getArguments().getString("selectDateJson");
        if (!TextUtils.isEmpty(selectDateJson)) {
            try {
                JSONObject selectDateJSONObject = new JSONObject(selectDateJson);
                if (selectDateJSONObject.optInt("repeatType") == 2) {

                    JSONArray dates = selectDateJSONObject.optJSONArray("dates");
                    // In continuous mode only the first and last entries of "dates" are used, and
                    // the calendar fills the days between as a range.
                    if (selectDateJSONObject.optInt("continuous") == 1) {
                        continuousSwitch.setChecked(true);
                        setContinuousMode(true);
                        // Passing true hides the time rows, since continuous mode is treated as
                        // all-day by setContinuousMode.
                        setTimeRowsVisible(true);

                        String startCalendarStr = dates.optJSONObject(0).optString("date");
                        String endCalendarTr = dates.optJSONObject(dates.length()-1).optString("date");

                        Date startDate = CommonUtils.parseDate(startCalendarStr);
                        Calendar calendarS = Calendar.getInstance();
                        calendarS.setTime(startDate);
                        int startYear = calendarS.get(Calendar.YEAR);
                        // java.util.Calendar counts months from 0, so adding 1 gives the 1 to 12
                        // range that the calendar view and formatDate work with.
                        int startMonth = calendarS.get(Calendar.MONTH) + 1;
                        int startDay = calendarS.get(Calendar.DAY_OF_MONTH);
                        Date endDate = CommonUtils.parseDate(endCalendarTr);
                        Calendar calendarE = Calendar.getInstance();
                        calendarE.setTime(endDate);
                        int endYear = calendarE.get(Calendar.YEAR);
                        int endMonth = calendarE.get(Calendar.MONTH) + 1;
                        int endDay = calendarE.get(Calendar.DAY_OF_MONTH);
                        calendarView.setSelectCalendarRange(startYear, startMonth, startDay, endYear, endMonth, endDay);
                    } else {
                        // Each saved entry becomes one multi-select mark; the date part is parsed
                        // and split into year, month and day fields.
                        com.haibin.calendarview.Calendar[] calendars = new com.haibin.calendarview.Calendar[dates.length()];
                        for (int i = 0; i < dates.length(); i++) {

                            String calendarStr = dates.optJSONObject(i).optString("date");
                            Date date = CommonUtils.parseDate(calendarStr);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH) + 1;
                            int day = calendar.get(Calendar.DAY_OF_MONTH);

                            com.haibin.calendarview.Calendar calendarDate = new com.haibin.calendarview.Calendar();
                            calendarDate.setYear(year);
                            calendarDate.setMonth(month);
                            calendarDate.setDay(day);
                            calendars[i] = calendarDate;
                        }

                        calendarView.putMultiSelect(calendars);

                        // selectedDates is rebuilt from what the calendar actually holds after
                        // putMultiSelect, not from the input, so it matches the marks on screen.
                        selectedDates = new JSONArray();

                        for (int i = 0; i < calendarView.getMultiSelectCalendars().size(); i++) {
                            com.haibin.calendarview.Calendar date = calendarView.getMultiSelectCalendars().get(i);

                            selectedDates.put(formatDate(date.getYear(), date.getMonth(), date.getDay()));
                        }

                        // Non-empty summary text is also the flag that submitSelection checks
                        // first, so this branch decides whether a restored selection can be
                        // submitted.
                        if (calendarView.getMultiSelectCalendars().size() > 0) {
                            curDateText.setText(String.format(getString(R.string.calendar_selected_days), calendarView.getMultiSelectCalendars().size() + ""));
                            clearDateIcon.setVisibility(View.VISIBLE);
                        } else {
                            curDateText.setText("");
                            clearDateIcon.setVisibility(View.GONE);
                        }

                        if (selectDateJSONObject.optInt("allDay") == 1) {
                            allDaySwitch.setChecked(true);
                            setTimeRowsVisible(true);
                        } else {
                            // All entries share one time window on submit, so the first entry's
                            // startTime and endTime stand for the whole selection.
                            JSONObject dateObj = dates.optJSONObject(0);

                            String startTime = dateObj.optString("startTime");
                            String endTime = dateObj.optString("endTime");

                            startDate = CommonUtils.parseTime(startTime);
                            endDate = CommonUtils.parseTime(endTime);
                            startDateText.setText(startTime);
                            endDateText.setText(endTime);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the month header once for the current month, then keeps it in step through the
     * month-change listener.
     */
    private void setupCalendarListeners() {

        if (RequestParams.isChineseLocale(activity)) {
            calendarDateText.setText(calendarView.getCurYear() + getString(R.string.year) + calendarView.getCurMonth() + getString(R.string.month));
        } else {
            // Outside a Chinese locale the header is built as a year-month string and reformatted
            // by DialogUtils from "yyyy-MM" to "MMM-yyyy".
            String monthYear = calendarView.getCurYear() + "-" + (String.valueOf(calendarView.getCurMonth()).length() == 0 ? "0" + calendarView.getCurMonth() : calendarView.getCurMonth());
            String formatDateStr = DialogUtils.convertDateFormat(monthYear, "yyyy-MM", "MMM-yyyy");
            calendarDateText.setText(formatDateStr);
        }
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener() {
            @Override
            public void onMonthChange(int year, int month) {
                if (RequestParams.isChineseLocale(activity)) {
                    calendarDateText.setText(year + getString(R.string.year) + month + getString(R.string.month));
                } else {
                    String monthYear = year + "-" + (String.valueOf(month).length() == 0 ? "0" + month : month);
                    String formatDateStr = DialogUtils.convertDateFormat(monthYear, "yyyy-MM", "MMM-yyyy");
                    calendarDateText.setText(formatDateStr);
                }
            }
        });
        calendarView.setOnCalendarMultiSelectListener(new CalendarView.OnCalendarMultiSelectListener() {
            @Override
            public void onMultiSelect(com.haibin.calendarview.Calendar calendarDate, int curMonth, int curYear) {
                // Each tap rebuilds the whole list from the calendar's multi-select set rather
                // than adding or removing one day, so toggled-off days drop out.
                selectedDates = new JSONArray();

                for (int i = 0; i < calendarView.getMultiSelectCalendars().size(); i++) {
                    com.haibin.calendarview.Calendar date = calendarView.getMultiSelectCalendars().get(i);

                    selectedDates.put(formatDate(date.getYear(), date.getMonth(), date.getDay()));
                }

                if (calendarView.getMultiSelectCalendars().size() > 0) {
                    // The calendar_selected_days string receives the count as text, for example
                    // "3" when three days are marked.
                    curDateText.setText(String.format(getString(R.string.calendar_selected_days), calendarView.getMultiSelectCalendars().size() + ""));
                    clearDateIcon.setVisibility(View.VISIBLE);
                } else {
                    curDateText.setText("");
                    clearDateIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void onMultiSelectOutOfSize(com.haibin.calendarview.Calendar calendarDate, int pDaySize) {

            }

            @Override
            public void onCalendarMultiSelectOutOfRange(com.haibin.calendarview.Calendar calendarDate) {

            }
        });

        calendarView.setOnCalendarRangeSelectListener(new CalendarView.OnCalendarRangeSelectListener() {
            @Override
            public void onCalendarSelectOutOfRange(com.haibin.calendarview.Calendar calendarDate) {

            }

            @Override
            public void onSelectOutOfRange(com.haibin.calendarview.Calendar calendarDate, boolean isOutRange) {

            }

            @Override
            public void onCalendarRangeSelect(com.haibin.calendarview.Calendar calendarDate, boolean isEnd) {
                // The list is reset on every range callback; it is filled only when the range is
                // complete (isEnd true).
                selectedDates = new JSONArray();

                if (isEnd) {
                    List<com.haibin.calendarview.Calendar> selectDates = calendarView.getSelectCalendarRange();

                    for (int i = 0; i < selectDates.size(); i++) {
                        com.haibin.calendarview.Calendar date = selectDates.get(i);
                        selectedDates.put(formatDate(date.getYear(), date.getMonth(), date.getDay()));
                    }

                    // Shows the first and last day of the range, for example "first day - last
                    // day" for a three-day span. The middle days stay in selectedDates.
                    curDateText.setText(selectedDates.optString(0) + " - " + selectedDates.optString(selectedDates.length() - 1));
                    clearDateIcon.setVisibility(View.VISIBLE);
                } else {
                    // With only a start day picked, the summary is cleared, so submitSelection
                    // stops at its empty-text check until an end day is chosen.
                    curDateText.setText("");
                    clearDateIcon.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Looks up every view, gives the cards their backgrounds and attaches all listeners;
     * setupCalendarListeners needs calendarView and the text views already found.
     */
    private void initView() {
        continuousLayout = rootView.findViewById(R.id.multi_continuous_layout);
        continuousSwitch = rootView.findViewById(R.id.multi_continuous_switch);

        calendarLayout = rootView.findViewById(R.id.multi_calendar_layout);

        curDateText = rootView.findViewById(R.id.multi_cur_date_tv);
        calendarDateText = rootView.findViewById(R.id.multi_calendar_date_tv);
        lastMonthImg = rootView.findViewById(R.id.multi_last_img);
        nextMonthImg = rootView.findViewById(R.id.multi_next_img);
        calendarView = rootView.findViewById(R.id.multi_calendar);

        allDayLayout = rootView.findViewById(R.id.multi_allday_layout);
        allDaySwitch = rootView.findViewById(R.id.multi_allday_switch);
        startDateLayout = rootView.findViewById(R.id.multi_start_date_layout);
        startDateText = rootView.findViewById(R.id.multi_start_date_tv);
        endDateLayout = rootView.findViewById(R.id.multi_end_date_layout);
        endDateText = rootView.findViewById(R.id.multi_end_date_tv);
        clearDateIcon = rootView.findViewById(R.id.multi_clear_date);
        allDayShadow = rootView.findViewById(R.id.multi_allday_shadow_tv);
        tipsText = rootView.findViewById(R.id.multi_tips_tv);

        continuousLayout.setBackground(createBackground(1));
        calendarLayout.setBackground(createBackground(1));
        allDayLayout.setBackground(createBackground(1));
        startDateLayout.setBackground(createBackground(1));
        endDateLayout.setBackground(createBackground(1));
        tipsText.setBackground(createBackground(2));

        setupCalendarListeners();

        startDateLayout.setOnClickListener((view) -> {
            pickStartTime();
        });

        endDateLayout.setOnClickListener((view) -> {
            pickEndTime();
        });

        lastMonthImg.setOnClickListener((view) -> {
            calendarView.scrollToPre(true);
        });

        nextMonthImg.setOnClickListener((view) -> {
            calendarView.scrollToNext(true);
        });

        // Clears both selection modes, since either may hold marks. Unlike clearSelection,
        // selectedDates is left as is here.
        clearDateIcon.setOnClickListener((view -> {
            calendarView.clearMultiSelect();
            calendarView.clearSelectRange();
            curDateText.setText("");
            clearDateIcon.setVisibility(View.GONE);
        }));

        // Setting a listener makes the view clickable, so taps that land on it are taken here and
        // do nothing; it is shown only in continuous mode.
        allDayShadow.setOnClickListener((view) -> {

        });

        // Toggling the switch rebuilds the calendar for the new mode through setContinuousMode,
        // which also wipes the current marks.
        continuousSwitch.setOnCheckedChangeListener((view, isChecked) -> {
            setContinuousMode(isChecked);
        });

        allDaySwitch.setOnCheckedChangeListener((view, isChecked) -> {
            setTimeRowsVisible(isChecked);
        });
    }

    /**
     * Resets the calendar marks, summary text and selectedDates together, so the next submit sees
     * an empty selection.
     */
    public void clearSelection() {
        calendarView.clearMultiSelect();
        calendarView.clearSelectRange();
        curDateText.setText("");
        clearDateIcon.setVisibility(View.GONE);
        selectedDates = new JSONArray();
    }

    /**
     * Checks run in a fixed order, each showing a message and returning early: a selection must
     * exist, it must hold at least two days, and without all-day both times must be set.
     */
    public void submitSelection() {
        JSONObject allResult = new JSONObject();

        try {
            if (TextUtils.isEmpty(curDateText.getText().toString())) {
                showMessage(getString(R.string.calendar_tips10));
                return;
            }

            // A single day gives length 1 and is rejected with calendar_tips11; a multi-day range
            // passes.
            if (selectedDates.length() < 2) {
                showMessage(getString(R.string.calendar_tips11));
                return;
            }

            allResult.put("repeatType", 2);
            allResult.put("continuous", continuousSwitch.isChecked() ? 1 : 0);
            allResult.put("allDay", allDaySwitch.isChecked() ? 1 : 0);

            JSONArray datesArr = new JSONArray();
            // In all-day mode each entry carries only "date"; otherwise every entry also carries
            // the same startTime and endTime text.
            if (allDaySwitch.isChecked()) {
                for (int i = 0; i < selectedDates.length(); i++) {
                    JSONObject dateObj = new JSONObject();
                    dateObj.put("date", selectedDates.optString(i));
                    datesArr.put(dateObj);
                    allResult.put("dates", datesArr);
                }
            } else {
                String startTime = startDateText.getText().toString();

                if (TextUtils.isEmpty(startTime)) {
                    showMessage(getString(R.string.calendar_tips8));
                    return;
                }

                String endTime = endDateText.getText().toString();

                if (TextUtils.isEmpty(endTime)) {
                    showMessage(getString(R.string.calendar_tips9));
                    return;
                }

                for (int i = 0; i < selectedDates.length(); i++) {
                    JSONObject dateObj = new JSONObject();
                    dateObj.put("date", selectedDates.optString(i));
                    dateObj.put("startTime", startTime);
                    dateObj.put("endTime", endTime);

                    datesArr.put(dateObj);
                    allResult.put("dates", datesArr);
                }
            }

            Intent data = new Intent();

            // The result string has the shape initSelection parses: repeatType 2, continuous and
            // allDay as 0 or 1, and a "dates" array.
            data.putExtra("selectDateJson", allResult.toString());

            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1 gives the white card with a #F5F5F5 outline used on the setting rows, type 2 a plain
     * #F2F2F2 rounded block for the tips text, and any other value a white rounded block.
     */
    public Drawable createBackground(int type) {
        Drawable drawable;

        switch (type) {
            case 1:
                drawable = DrawableUtils.createStrokeDrawable(activity, 8, Color.WHITE, Color.parseColor("#F5F5F5"), 2);
                break;
            case 2:
                drawable = DrawableUtils.createRoundDrawable(activity, Color.parseColor("#F2F2F2"), 8);
                break;
            default:
                drawable = DrawableUtils.createRoundDrawable(activity, Color.WHITE, 8);
                break;
        }

        return drawable;
    }

    /**
     * Pads month and day to two digits and leaves the year as given. Month 3 and day 7 become "03"
     * and "07", while month 11 and day 25 stay "11" and "25".
     */
    public String formatDate(int year, int month, int day) {
        String dateStr = year + "-";

        if (month < 10) {
            dateStr = dateStr + "0" + month + "-";
        } else {
            dateStr = dateStr + month + "-";
        }

        if (day < 10) {
            dateStr = dateStr + "0" + day;
        } else {
            dateStr = dateStr + day;
        }

        return dateStr;
    }

    /**
     * The parameter means all-day, so true hides the start and end time rows and false shows them.
     */
    public void setTimeRowsVisible(boolean isAllDay) {
        if (!isAllDay) {
            startDateLayout.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
        } else {
            startDateLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Every switch of mode drops the summary and all marks, because a multi selection cannot carry
     * over into a range or the reverse.
     */
    public void setContinuousMode(boolean isContinuous) {
        curDateText.setText("");
        clearDateIcon.setVisibility(View.GONE);
        calendarView.clearSingleSelect();

        if (isContinuous) {
            calendarView.clearMultiSelect();
            // Range mode swaps in the range month and week views and forces all-day on; the shadow
            // view then covers taps meant for the all-day control.
            calendarView.setSelectRangeMode();
            calendarView.setMonthView(CustomRangeMonthView.class);
            calendarView.setWeekView(CustomRangeWeekView.class);
            allDaySwitch.setChecked(true);
            allDayShadow.setVisibility(View.VISIBLE);
        } else {
            calendarView.clearSelectRange();
            calendarView.setSelectMultiMode();
            calendarView.setMonthView(CustomMultiMonthView.class);
            calendarView.setWeekView(CustomMultiWeekView.class);
            allDayShadow.setVisibility(View.GONE);
        }

        // update() redraws the calendar with the new view classes and selection mode.
        calendarView.update();
    }

    /**
     * Starts a new range at the given day: any existing selection is cleared, and the calendar is
     * moved into continuous mode if needed.
     */
    public void onStartCalendarPicked(com.haibin.calendarview.Calendar calendarDate) {
        clearSelection();

        if (continuousSwitch.isChecked()) {
            calendarView.setSelectStartCalendar(calendarDate);
        } else {
            // Checking the switch sends the mode change through its listener, which rebuilds the
            // calendar; the start day is set only after the delay below.
            continuousSwitch.setChecked(true);

            // wait for the switch to rebuild the calendar in range mode
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    calendarView.setSelectStartCalendar(calendarDate);
                }
            }, 600);
        }
    }

    /**
     * A start time is required first, because every end time is checked against startDate.
     */
    public void pickEndTime() {
        if (startDate == null) {
            ToastUtils.show(getString(R.string.meeting_start_time_tip));
            return;
        }

        CommonUtils.hideKeyboard(activity);

        // The picker opens on the previous end time if one exists, otherwise on the current time.
        Calendar selectedDate = Calendar.getInstance();
        if (endDate != null)
            selectedDate.setTime(endDate);

        new TimePickerBuilder(activity, (date, v) -> {
            // The end must be strictly later than the start, so equal times are rejected as well.
            if (date.getTime() <= startDate.getTime()) {
                ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                return;
            }

            // The formatted texts are also compared, which rejects an end that shows the same time
            // as the start even if the stored values differ.
            if (startDateText.getText().toString().equals(CommonUtils.formatTime(date))) {
                ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                return;
            }

            endDate = date;

            endDateText.setText(CommonUtils.formatTime(date));
        })
                .setType(new boolean[]{false, false, false, true, true, false})// hour and minute columns only
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearLabel, monthLabel, dayLabel, hourLabel, minuteLabel, secondLabel)
                .build()
                .show();
    }

    /**
     * The start time can be picked before the end; the ordering check runs only once endDate
     * exists.
     */
    public void pickStartTime() {
        CommonUtils.hideKeyboard(activity);

        Calendar selectedDate = Calendar.getInstance();
        if (startDate != null)
            selectedDate.setTime(startDate);

        new TimePickerBuilder(activity, (date, v) -> {

            // Works like the check in pickEndTime from the other side: a start at or after the
            // current end is refused and the old start is kept.
            if (endDate != null && date.getTime() >= endDate.getTime()) {
                ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                return;
            }

            // Compares against the displayed end text, so a start that would show the same time as
            // the end is refused.
            if (endDateText.getText().toString().equals(CommonUtils.formatTime(date))) {
                ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                return;
            }

            startDate = date;

            startDateText.setText(CommonUtils.formatTime(date));
        })
                .setType(new boolean[]{false, false, false, true, true, false})// hour and minute columns only
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearLabel, monthLabel, dayLabel, hourLabel, minuteLabel, secondLabel)
                .build()
                .show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_calendar_multi, null);

        initView();

        initSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
