/*
 * Lets the user build a weekly repeat rule and hands it back to the hosting activity as JSON. The
 * rule arrives as JSON in the fragment arguments and is unpacked into the seven weekday items, the
 * date labels and the switch. confirm() writes the same keys that restoreFromArguments reads into
 * the result Intent. Picker callbacks store chosen dates and times in fields and labels, and
 * confirm() reads the labels when it builds the result. weekItems holds every weekday's checked
 * state and times, and selectedDays and the range list are rebuilt from it each time a day is
 * toggled.
 */
package com.calberio.ai.calendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.community.widget.NoScrollListView;
import com.calberio.ai.widget.SwitchButton;
import com.model.RequestParams;
import com.utils.ToastUtils;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarRepeatFragment extends BaseFragment {

    private LinearLayout startTimeLayout;
    private TextView startTimeText;
    private LinearLayout repeatTypeLayout;
    private TextView repeatTypeText;
    private LinearLayout frequencyLayout;
    private GridView frequencyGrid;
    private LinearLayout rangeLayout;
    private SwitchButton rangeSwitch;
    private NoScrollListView rangeList;
    private LinearLayout startDateLayout;
    private TextView startDateText;
    private LinearLayout endDateLayout;
    private TextView endDateText;

    /**
     * Picker column labels used by every picker here and by the row listeners.
     * restoreFromArguments sets the year to minute labels for a Chinese locale; otherwise they
     * stay empty.
     */
    String yearUnit = "";
    String monthUnit = "";
    String dayUnit = "";
    String hourUnit = "";
    String minuteUnit = "";
    String secondUnit = "";

    /**
     * Dates last chosen in the repeat start and end pickers. They only set where those pickers
     * open; confirm() reads the labels instead.
     */
    private Date repeatStartDate;
    private Date repeatEndDate;

    /**
     * 重复类型结束方式
     * 0:无结束时间
     * 1:设置结束时间
     */
    private int endDateMode;

    /**
     * Shared start and end times used when per-day times are off. Each of the two pickers checks
     * against the other, so the start stays before the end.
     */
    private Date rangeStartDate;
    private Date rangeEndDate;

    /**
     * Created on first use in showRepeatTypeMenu and reused after that.
     */
    private CommonBottomMenuDialog repeatTypeDialog;

    /**
     * The checked weekdays in weekday order, rebuilt by updateSelectedDays. It backs the range
     * list and is what confirm() validates and exports.
     */
    private JSONArray selectedDays;

    private BaseAdapter weekAdapter;
    /**
     * Seven items, index 0 to 6, one per weekday, each with name, isCheck and optional startTime
     * and endTime. The index is the week number in the JSON, and the row listeners write times
     * back here by position.
     */
    JSONArray weekItems;

    private BaseAdapter rangeAdapter;

    /**
     * Stores the JSON as a fragment argument so it comes back with the fragment; a null or empty
     * value starts the form blank.
     */
    public static CalendarRepeatFragment newInstance(String selectDateJson) {
        CalendarRepeatFragment fragment = new CalendarRepeatFragment();
        Bundle args = new Bundle();
        args.putString("selectDateJson", selectDateJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built here in onCreate. initView must run before restoreFromArguments,
        // because restoring writes into weekItems, the adapters and the labels that initView sets
        // up.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_calendar_repeat, null);
        initView();
        restoreFromArguments();
    }

    /**
     * Fills the form from the argument JSON, if there is any.
     */
    private void restoreFromArguments() {
        // The units are set before the early return below, so the pickers get labels even when
        // there is nothing to restore.
        if (RequestParams.isChineseLocale(activity)) {
            yearUnit = "年";
            monthUnit = "月";
            dayUnit = "日";
            hourUnit = "時";
            minuteUnit = "分";
        }

        Bundle args = getArguments();
        String selectDateJson = args.getString("selectDateJson");
        if (TextUtils.isEmpty(selectDateJson)) {
            return;
        }

        try {
            JSONObject selectDateObj = new JSONObject(selectDateJson);
            int repeatType = selectDateObj.optInt("repeatType");
            // Only repeat type 3 is restored; any other type leaves the form blank. An empty
            // endDate leaves endDateMode at its default of 0 and shows the calendar_end_semester
            // label.
            if (repeatType == 3) {
                String startDate = selectDateObj.optString("startDate");
                String endDate = selectDateObj.optString("endDate");

                // The start date is parsed only to set where the picker opens; the label shows the
                // string exactly as given.
                repeatStartDate = CommonUtils.parseDate(startDate);
                startTimeText.setText(startDate);

                if (!TextUtils.isEmpty(endDate)) {
                    repeatEndDate = CommonUtils.parseDate(endDate);
                    repeatTypeText.setText(endDate);
                    endDateMode = 1;
                } else {
                    repeatTypeText.setText(R.string.calendar_end_semester);
                }

                String[] singleWeeks = getResources().getStringArray(R.array.weeks_single);
                JSONArray weeksJson = selectDateObj.optJSONArray("weeks");
                // Each entry's week value indexes weekItems directly, so it has to be 0 to 6. For
                // example, week 2 checks the third item and copies its times there, which keeps
                // them if the day is later toggled off and on.
                for (int i = 0; i < weeksJson.length(); i++) {
                    JSONObject weekObj = weeksJson.optJSONObject(i);
                    JSONObject item = weekItems.optJSONObject(weekObj.optInt("week"));
                    item.put("isCheck", true);
                    item.put("name", singleWeeks[weekObj.optInt("week")]);
                    item.put("startTime", weekObj.optString("startTime"));
                    item.put("endTime", weekObj.optString("endTime"));
                }
                // Redraw the grid, then rebuild selectedDays so that the range list shows the
                // restored days.
                weekAdapter.setData(weekItems);
                updateSelectedDays();

                int diffTime = selectDateObj.optInt("diffTime");
                // diffTime 1 means each day carries its own times, shown in the range list.
                // Otherwise all days share one range. In that mode confirm() writes the same times
                // into every entry, so the first entry's times stand for all of them.
                if (diffTime == 1) {
                    rangeSwitch.setChecked(true);
                    setRangeMode(true);
                } else {
                    String weekStartDate = weeksJson.optJSONObject(0).optString("startTime");
                    String weekEndDate = weeksJson.optJSONObject(0).optString("endTime");
                    rangeStartDate = CommonUtils.parseTime(weekStartDate);
                    rangeEndDate = CommonUtils.parseTime(weekEndDate);
                    startDateText.setText(weekStartDate);
                    endDateText.setText(weekEndDate);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds and styles the rows and builds both adapters. initWeekGrid has to come before
     * initRangeList, because updateSelectedDays, which initRangeList calls, walks weekItems.
     */
    private void initView() {
        startTimeLayout = rootView.findViewById(R.id.repeat_start_time_layout);
        startTimeText = rootView.findViewById(R.id.repeat_start_time_tv);

        repeatTypeLayout = rootView.findViewById(R.id.repeat_type_layout);
        repeatTypeText = rootView.findViewById(R.id.repeat_type_tv);

        frequencyLayout = rootView.findViewById(R.id.repeat_frequency_layout);
        frequencyGrid = rootView.findViewById(R.id.repeat_frequency_gridview);

        rangeLayout = rootView.findViewById(R.id.repeat_range_layout);
        rangeSwitch = rootView.findViewById(R.id.repeat_range_switch);
        rangeList = rootView.findViewById(R.id.repeat_range_list);

        startDateLayout = rootView.findViewById(R.id.repeat_start_date_layout);
        startDateText = rootView.findViewById(R.id.repeat_start_date_tv);

        endDateLayout = rootView.findViewById(R.id.repeat_end_date_layout);
        endDateText = rootView.findViewById(R.id.repeat_end_date_tv);

        startTimeLayout.setBackground(createStyleDrawable(STYLE_WHITE));
        repeatTypeLayout.setBackground(createStyleDrawable(STYLE_WHITE));
        frequencyLayout.setBackground(createStyleDrawable(STYLE_WHITE));
        rangeLayout.setBackground(createStyleDrawable(STYLE_WHITE));
        startDateLayout.setBackground(createStyleDrawable(STYLE_WHITE));
        endDateLayout.setBackground(createStyleDrawable(STYLE_WHITE));

        initWeekGrid();
        initRangeList();

        startTimeLayout.setOnClickListener(v -> showStartTimePicker());
        repeatTypeLayout.setOnClickListener(v -> showRepeatTypeMenu());
        // Toggling the switch only swaps which inputs are visible. Times already entered on either
        // side are kept.
        rangeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setRangeMode(isChecked));
        startDateLayout.setOnClickListener(v -> showRangeStartPicker());
        endDateLayout.setOnClickListener(v -> showRangeEndPicker());
    }

    private void initRangeList() {
        // The adapter has to exist before updateSelectedDays runs, since that method hands it the
        // rebuilt list.
        rangeAdapter = new SelectDateAdapter(this, activity);
        rangeList.setAdapter(rangeAdapter);

        updateSelectedDays();
    }

    private void initWeekGrid() {
        String[] weeks = getResources().getStringArray(R.array.weeks_single);
        weekItems = new JSONArray();
        // Builds the seven weekday items in order, named from weeks_single and all unchecked.
        for (int i = 0; i < 7; i++) {
            JSONObject weekObj = new JSONObject();
            try {
                weekObj.put("name", weeks[i]);
                weekObj.put("isCheck", false);
                weekItems.put(weekObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        weekAdapter = new BaseAdapter(activity) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.layout_calendar_day, null);
                }
                JSONObject obj = dataArray.optJSONObject(position);

                TextView nameTv = view.findViewById(R.id.name_tv);
                nameTv.setText(obj.optString("name"));

                // A checked day gets the STYLE_BLUE chip and an unchecked day gets the STYLE_GREY
                // chip.
                boolean isCheck = obj.optBoolean("isCheck");
                if (isCheck) {
                    nameTv.setBackground(createStyleDrawable(STYLE_BLUE));
                } else {
                    nameTv.setBackground(createStyleDrawable(STYLE_GREY));
                }

                // obj is the live weekItems entry, so a tap flips isCheck in place.
                // notifyDataSetChanged then recolours the chip, and updateSelectedDays rebuilds
                // the range list.
                nameTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            obj.put("isCheck", !obj.optBoolean("isCheck"));
                            notifyDataSetChanged();
                            updateSelectedDays();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                return view;
            }
        };
        frequencyGrid.setAdapter(weekAdapter);
        weekAdapter.setData(weekItems);
    }

    /**
     * Replaces selectedDays with new objects for the checked days only, in weekday order. Chinese
     * names come from the weeks array; otherwise English names are used, with index 0 as Sunday.
     * For example, with items 1 and 3 checked, the list is Monday (position 1) then Wednesday
     * (position 3). Because the objects are new on every call, the row listeners also write times
     * into weekItems, so a later rebuild does not lose them.
     */
    private void updateSelectedDays() {
        selectedDays = new JSONArray();

        String[] weeks;
        boolean isChinese = RequestParams.isChineseLocale(activity);
        if (isChinese) {
            weeks = getResources().getStringArray(R.array.weeks);
        } else {
            weeks = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        }
        for (int i = 0; i < weekItems.length(); i++) {
            JSONObject weekObj = weekItems.optJSONObject(i);
            boolean isCheck = weekObj.optBoolean("isCheck");
            if (isCheck) {
                try {
                    JSONObject selectObj = new JSONObject();
                    selectObj.put("position", i);
                    selectObj.put("name", weeks[i]);
                    selectObj.put("startTime", weekObj.optString("startTime"));
                    selectObj.put("endTime", weekObj.optString("endTime"));
                    selectedDays.put(selectObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        rangeAdapter.setData(selectedDays);
    }

    /**
     * 设置范围模式
     *
     * @param isRangeMode 是否为范围模式
     */
    private void setRangeMode(boolean isRangeMode) {
        // true shows the per-day list and hides the shared start and end rows; false does the
        // reverse.
        if (isRangeMode) {
            rangeList.setVisibility(View.VISIBLE);
            startDateLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
        } else {
            rangeList.setVisibility(View.GONE);
            startDateLayout.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 校验输入，并把重复设置作为结果返回
     */
    public void confirm() {
        // The checks run in order and stop at the first failure with a message: the repeat start
        // date, then at least one selected day, then the times for the current mode. The activity
        // gets no result until every check passes.
        JSONObject result = new JSONObject();
        try {
            String startTime = startTimeText.getText().toString();
            if (TextUtils.isEmpty(startTime)) {
                showMessage(getString(R.string.calendar_tips12));
                return;
            } else if (selectedDays.length() == 0) {
                showMessage(getString(R.string.calendar_tips13));
                return;
            }

            result.put("repeatType", 3);
            result.put("startDate", startTime);
            // Mode 0 exports an empty endDate, which restoreFromArguments reads back as having no
            // end. Mode 1 exports the label text set by showRepeatEndPicker or by restore.
            if (endDateMode == 0) {
                result.put("endDate", "");
            } else {
                result.put("endDate", repeatTypeText.getText().toString());
            }
            int diffTime = rangeSwitch.isChecked() ? 1 : 0;
            result.put("diffTime", diffTime);

            JSONArray weeksJson = new JSONArray();
            // Per-day mode: every selected day needs both times. The loop stops at the first day
            // missing one and puts that day's name into the message. For the same day, a missing
            // start is reported before a missing end.
            if (diffTime != 0) {
                boolean isFault = false;
                boolean isEndFault = false;
                String errorWeek = "";
                for (int i = 0; i < selectedDays.length(); i++) {
                    JSONObject selectObj = selectedDays.optJSONObject(i);
                    String weekStartTime = selectObj.optString("startTime");
                    String weekEndTime = selectObj.optString("endTime");
                    if (TextUtils.isEmpty(weekStartTime)) {
                        isFault = true;
                        errorWeek = selectObj.optString("name");
                        break;
                    } else if (TextUtils.isEmpty(weekEndTime)) {
                        isEndFault = true;
                        errorWeek = selectObj.optString("name");
                        break;
                    }

                    JSONObject weekObj = new JSONObject();
                    weekObj.put("week", selectObj.optInt("position"));
                    weekObj.put("startTime", selectObj.optString("startTime"));
                    weekObj.put("endTime", selectObj.optString("endTime"));
                    weeksJson.put(weekObj);
                }
                if (isFault) {
                    showMessage(String.format(getString(R.string.calendar_tips14), errorWeek));
                    return;
                } else if (isEndFault) {
                    showMessage(String.format(getString(R.string.calendar_tips15), errorWeek));
                    return;
                }
            } else {
                // Shared mode: both shared times are required, and they are copied into the entry
                // of every selected day.
                String startDate = startDateText.getText().toString();
                if (TextUtils.isEmpty(startDate)) {
                    showMessage(getString(R.string.calendar_tips8));
                    return;
                }
                String endDate = endDateText.getText().toString();
                if (TextUtils.isEmpty(endDate)) {
                    showMessage(getString(R.string.calendar_tips9));
                    return;
                }
                for (int i = 0; i < selectedDays.length(); i++) {
                    JSONObject selectObj = selectedDays.optJSONObject(i);
                    JSONObject weekObj = new JSONObject();
                    weekObj.put("week", selectObj.optInt("position"));
                    weekObj.put("startTime", startDate);
                    weekObj.put("endTime", endDate);
                    weeksJson.put(weekObj);
                }
            }
            result.put("weeks", weeksJson);

            // The result goes back under the same selectDateJson key that newInstance takes, and
            // then the activity closes.
            Intent data = new Intent();
            data.putExtra("selectDateJson", result.toString());
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static final int STYLE_WHITE = 1;
    static final int STYLE_GREY = 2;
    static final int STYLE_BLUE = 3;

    /**
     * Backgrounds for the form: STYLE_WHITE for the rows and list items, and STYLE_GREY and
     * STYLE_BLUE for unchecked and checked weekday chips. Any other value falls back to a plain
     * white round drawable.
     */
    public Drawable createStyleDrawable(int style) {
        switch (style) {
            case STYLE_WHITE:
                return DrawableUtils.createStrokeDrawable(activity, 8, Color.WHITE, Color.parseColor("#F5F5F5"), 2);
            case STYLE_GREY:
                return DrawableUtils.createRoundDrawable(activity, Color.parseColor("#CDCDCD"), 50);
            case STYLE_BLUE:
                return DrawableUtils.createRoundDrawable(activity, Color.parseColor("#1C84EC"), 50);
            default:
                return DrawableUtils.createRoundDrawable(activity, Color.WHITE, 8);
        }
    }

    public void showRangeEndPicker() {
        // An end time can only be picked once the shared start exists, because the callback
        // compares against it.
        if (rangeStartDate == null) {
            ToastUtils.show(getString(R.string.meeting_start_time_tip));
            return;
        }

        CommonUtils.hideKeyboard(activity);
        // The picker opens on the current end time, or on now if there is none yet.
        Calendar selectedDate = Calendar.getInstance();
        if (rangeEndDate != null) {
            selectedDate.setTime(rangeEndDate);
        }
        // Only the hour and minute columns are shown. A pick at or before the start is refused,
        // and so is one whose formatted text equals the start label; in both cases the old end
        // stays.
        new TimePickerBuilder(activity, (date, v) -> {
            //选中事件回调
            if (date.getTime() <= rangeStartDate.getTime()) {
                ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                return;
            } else if (startDateText.getText().toString().equals(CommonUtils.formatTime(date))) {
                ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                return;
            }
            rangeEndDate = date;
            endDateText.setText(CommonUtils.formatTime(date));
        }).setType(new boolean[]{false, false, false, true, true, false})// 分别对应年月日时分秒
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build()
                .show();
    }

    /**
     * Date-only picker for the repeat end date. Picking a date sets endDateMode to 1, so confirm()
     * exports the label text.
     */
    public void showRepeatEndPicker() {
        CommonUtils.hideKeyboard(activity);
        CommonUtils.hideKeyboard(activity);
        Calendar selectedDate = Calendar.getInstance();
        if (repeatEndDate != null) {
            selectedDate.setTime(repeatEndDate);
        }
        new TimePickerBuilder(activity, (date, v) -> {
            //选中事件回调
            endDateMode = 1;
            repeatEndDate = date;
            repeatTypeText.setText(CommonUtils.formatDate(date));
        }).setType(new boolean[]{true, true, true, false, false, false})// 分别对应年月日时分秒
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build()
                .show();
    }

    public void showRepeatTypeMenu() {
        // The dialog is built once. item1 opens the end date picker and item2 resets the end to
        // mode 0; any selection dismisses the dialog.
        if (repeatTypeDialog == null) {
            repeatTypeDialog = new CommonBottomMenuDialog(activity, R.layout.dialog_cal_rep_type);
            repeatTypeDialog.setItemSelectListener(itemId -> {
                switch (itemId) {
                    case R.id.dialog_item1:
                        showRepeatEndPicker();
                        break;
                    case R.id.dialog_item2:
                        endDateMode = 0;
                        repeatTypeText.setText(R.string.calendar_end_semester);
                        break;
                }
                repeatTypeDialog.dismiss();
            });
        }
        repeatTypeDialog.show();
    }

    public void showRangeStartPicker() {
        CommonUtils.hideKeyboard(activity);
        Calendar selectedDate = Calendar.getInstance();
        if (rangeStartDate != null) {
            selectedDate.setTime(rangeStartDate);
        }
        // Mirrors the end picker, except that no end is needed first. When an end exists, a start
        // at or after it, or one equal to the end label, is refused.
        new TimePickerBuilder(activity, (date, v) -> {
            //选中事件回调
            if (rangeEndDate != null && date.getTime() >= rangeEndDate.getTime()) {
                ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                return;
            } else if (endDateText.getText().toString().equals(CommonUtils.formatTime(date))) {
                ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                return;
            }
            rangeStartDate = date;
            startDateText.setText(CommonUtils.formatTime(date));
        }).setType(new boolean[]{false, false, false, true, true, false})// 分别对应年月日时分秒
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build()
                .show();
    }

    public void showStartTimePicker() {
        CommonUtils.hideKeyboard(activity);
        Calendar selectedDate = Calendar.getInstance();
        if (repeatStartDate != null) {
            selectedDate.setTime(repeatStartDate);
        }
        // Date-only picker. The formatted date goes to startTimeText, which confirm() reads and
        // requires to be non-empty.
        new TimePickerBuilder(activity, (date, v) -> {
            //选中事件回调
            repeatStartDate = date;
            startTimeText.setText(CommonUtils.formatDate(date));
        }).setType(new boolean[]{true, true, true, false, false, false})// 分别对应年月日时分秒
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build()
                .show();
    }
}
