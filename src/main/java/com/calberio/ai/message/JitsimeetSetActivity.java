/*
 * Lets the user edit a meeting's settings, which arrive as a JSON string in the "data" intent
 * extra, and returns the edited JSON as the activity result. onCreate binds the views in initView
 * and then fillForm parses the extra, fills the switches and text fields, and sets the startTime
 * and endTime dates. The two picker methods keep the start before the end and update both the Date
 * field and its displayed text. submit checks the form and writes the values back into
 * meetingData, but returns an empty JSON object instead when the main switch is off.
 */
package com.calberio.ai.message;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.SwitchButton;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JitsimeetSetActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private FrameLayout backButton;
    private TextView rightButton;

    private LinearLayout jitsiSwitchLayout;
    private SwitchButton jitsiSwitch;
    private LinearLayout selectTimeLayout;

    private EditText meetingNameEdit;
    private LinearLayout startDateLayout;
    private TextView startDateText;
    private LinearLayout endDateLayout;
    private TextView endDateText;

    private LinearLayout xslLayout;
    private SwitchButton xslSwitch;
    private LinearLayout passwordLayout;
    private SwitchButton passwordSwitch;

    private LinearLayout passwordInputLayout;
    private EditText passwordEdit;
    private LinearLayout skhzLayout;
    private SwitchButton skhzSwitch;


    private View passwordLine;

    /**
     * The caller's JSON. submit puts its values into this same object, so any keys it came with
     * that this screen does not edit are passed back unchanged in the result.
     */
    private JSONObject meetingData;
    /**
     * startTime and endTime stay null until fillForm parses a date or a picker sets one.
     * validateInput rejects submission while either is null, and showEndDatePicker will not open
     * while startTime is null.
     */
    private Date startTime =null;
    private Date endTime =null;
    /**
     * Labels for the picker wheels. They stay empty unless fillForm finds a Chinese locale, and
     * even then only year, month, day and hour get a unit, so minute and second are always
     * unlabelled.
     */
    String yearUnit="", monthUnit="",dayUnit="",hourUnit="",minuteUnit="",secondUnit="";
    /**
     * If the extra does not parse as JSON, an empty object is used, so every optString and
     * optBoolean below falls back to "" or false and the form starts blank.
     */
    private void fillForm(){
        try {
            meetingData=new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            meetingData=new JSONObject();
            e.printStackTrace();
        }
        // The main switch always starts on, whatever the incoming data says; only submit reads its
        // state.
        jitsiSwitch.setChecked(true);
        meetingNameEdit.setText(meetingData.optString("name"));
        passwordSwitch.setChecked(meetingData.optBoolean("isPassword"));
        // Visibility is set directly here to match the stored flag, so the screen opens in the
        // same state the password switch's listener would produce.
        if(meetingData.optBoolean("isPassword")){
            passwordInputLayout.setVisibility(View.VISIBLE);
            passwordLine.setVisibility(View.VISIBLE);
        }else{
            passwordInputLayout.setVisibility(View.GONE);
            passwordLine.setVisibility(View.GONE);
        }
        passwordEdit.setText(meetingData.optString("password"));

        // optString gives "" for a missing key, so the empty check skips both the text and the
        // parse. The text is shown exactly as stored, while startTime comes from parseMinuteDate;
        // if that returns null, the date is visible but validateInput still treats it as unset.
        String startDate= meetingData.optString("startDate");
        if(!TextUtils.isEmpty(startDate)){
            startDateText.setText(startDate);

            startTime= CommonUtils.parseMinuteDate(startDate);
        }

        String endDate= meetingData.optString("endDate");
        if(!TextUtils.isEmpty(endDate)){
            endDateText.setText(meetingData.optString("endDate"));
            endTime= CommonUtils.parseMinuteDate(endDate);
        }
        if(RequestParams.isChinese(this)){
            yearUnit="年";
            monthUnit="月";
            dayUnit="日";
            hourUnit="時";
        }
    }
    /**
     * Rejects a whole insertion when it contains any listed ASCII or full-width symbol. Returning
     * "" drops the entire inserted chunk, so pasting "ab#c" inserts nothing, while returning null
     * keeps the input as typed. setFilters replaces any filters already on the field.
     */
    public static void addNoSymbolFilter(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern pattern = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
                Matcher matcher = pattern.matcher(source.toString());
                if (matcher.find()) {
                    // 如果输入的字符包含非法符号，则返回空字符串
                    return "";
                }
                // 如果输入的字符合法，则返回null，不进行替换
                return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }
    /**
     * Looks up every view and routes the back, right and both date-row clicks to this activity's
     * onClick. Section containers get the shared rounded background.
     */
    private void initView() {
        titleView = (TextView) findViewById(R.id.title_tv);
        backButton = (FrameLayout) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        rightButton = (TextView) findViewById(R.id.right_btn);
        rightButton.setOnClickListener(this);
        jitsiSwitchLayout = (LinearLayout) findViewById(R.id.jitsi_switch_layout);
        jitsiSwitchLayout.setBackground(createRoundBackground());
        jitsiSwitch = (SwitchButton) findViewById(R.id.jitsi_switch_btn);
        // Left empty: the switch's state is only read when submit runs.
        jitsiSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
            }
        });
        selectTimeLayout = (LinearLayout) findViewById(R.id.select_time_layout);
        selectTimeLayout.setBackground(createRoundBackground());
        meetingNameEdit = (EditText) findViewById(R.id.meeting_name_edit);
        addNoSymbolFilter(meetingNameEdit);
        startDateLayout = (LinearLayout) findViewById(R.id.meeting_start_date_layout);
        startDateLayout.setOnClickListener(this);
        startDateText = (TextView) findViewById(R.id.meeting_start_date_tv);
        endDateLayout = (LinearLayout) findViewById(R.id.meeting_end_date_layout);
        endDateLayout.setOnClickListener(this);
        endDateText = (TextView) findViewById(R.id.meeting_end_date_tv);
        xslLayout = (LinearLayout) findViewById(R.id.xsl_layout);
        xslLayout.setBackground(createRoundBackground());
        xslSwitch = (SwitchButton) findViewById(R.id.xsl_switch_btn);
        xslSwitch.setOnCheckedChangeListener((view, isChecked) -> {
        });
        passwordLayout = (LinearLayout) findViewById(R.id.password_layout);
        passwordLayout.setBackground(createRoundBackground());
        passwordInputLayout = (LinearLayout) findViewById(R.id.password_input_layout);
        passwordEdit = (EditText) findViewById(R.id.password_input_edit);
        passwordLine = findViewById(R.id.password_line);
        passwordSwitch = (SwitchButton) findViewById(R.id.password_switch_btn);
        // Only shows or hides the password row and its divider. Text typed into passwordEdit stays
        // there while the row is hidden.
        passwordSwitch.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked) {
                passwordInputLayout.setVisibility(View.VISIBLE);
                passwordLine.setVisibility(View.VISIBLE);

            } else {
                passwordInputLayout.setVisibility(View.GONE);
                passwordLine.setVisibility(View.GONE);
            }
        });
        skhzLayout = (LinearLayout) findViewById(R.id.skhz_layout);
        skhzLayout.setBackground(createRoundBackground());
        skhzSwitch = (SwitchButton) findViewById(R.id.skhz_switch_btn);
        skhzSwitch.setOnCheckedChangeListener((view, isChecked) -> {
        });
    }

    /**
     * Checks run in order and the first failure shows its notice and stops. Example: with the
     * password switch on, "123" fails the length rule (3 < 4) with the same tip as an empty
     * password. With the switch off, the password is not checked. The name check only catches an
     * empty string, so a name of spaces passes.
     */
    private boolean validateInput(){
        if (TextUtils.isEmpty(meetingNameEdit.getText().toString())){
            openNoticeLink(getString(R.string.meeting_name_tip));
            return false;
        }
        if (startTime ==null){
            openNoticeLink(getString(R.string.meeting_start_time_tip));
            return false;
        }
        if (endTime ==null){
            openNoticeLink(getString(R.string.meeting_end_time_tip));
            return false;
        }
        if (passwordSwitch.isChecked()) {
            if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
                openNoticeLink(getString(R.string.meeting_password_tip));
                return false;
            }else{
                if (passwordEdit.getText().toString().length()<4) {
                    openNoticeLink(getString(R.string.meeting_password_tip));
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * With the main switch off, the result is a fresh empty JSON object, which discards everything
     * the caller passed in. Otherwise the result is only set when validateInput passes; on failure
     * the screen stays open.
     */
    public void submit() {
        if (!jitsiSwitch.isChecked()) {
            meetingData= new JSONObject();
            Intent intent = new Intent();
            intent.putExtra("data", meetingData.toString ());
            setResult(RESULT_OK, intent);
            finish();
            return;
        }else{
            if (validateInput()){
                try {
                    // "isOpen" is always true on this path. The dates are copied from the
                    // TextViews rather than from startTime and endTime, so they keep the minute
                    // format used for display. The password is written even when isPassword is
                    // false.
                    meetingData.put("isOpen",jitsiSwitch.isChecked());
                    meetingData.put("name", meetingNameEdit.getText().toString());
                    meetingData.put("startDate", startDateText.getText().toString());
                    meetingData.put("endDate", endDateText.getText().toString());
                    meetingData.put("isPassword", passwordSwitch.isChecked());
                    meetingData.put("password", passwordEdit.getText().toString());
                    Intent intent = new Intent();
                    intent.putExtra("data", meetingData.toString ());
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else
                return;
        }

    }
    /**
     * Needs a start time first. Otherwise it opens the picker at the current end time, or at the
     * current moment if no end time has been chosen yet.
     */
    public void showEndDatePicker(){
        if (startTime ==null){
            ToastUtils.show(getString(R.string.meeting_start_time_tip));
        }else {
            CommonUtils.hideKeyboard(this);
            Calendar calendar = Calendar.getInstance();
            if (endTime !=null)
                calendar.setTime(endTime);

            // The type array turns on the year, month, day, hour and minute wheels and turns off
            // seconds. setLabel uses the units chosen in fillForm.
            new TimePickerBuilder(this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // Rejects an end at or before the start. With a start of 10:00, choosing 10:00
                    // fails because the times are equal.
                    if(date.getTime()<=startTime.getTime()){
                        ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                        return;
                    }

                    // A second guard compares minute-formatted text. An end that formats to the
                    // same minute as the displayed start is refused even if its milliseconds are
                    // later.
                    if(startDateText.getText().toString().equals(CommonUtils.formatMinuteDate(date))){
                        ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                        return;
                    }
                    // The Date and the text are only updated after both guards pass, so a rejected
                    // choice leaves the previous end unchanged.
                    endTime = date;
                    endDateText.setText(CommonUtils.formatMinuteDate(date));
                }
            }).setType(new boolean[]{true, true, true, true, true, false}).setDate(calendar).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit).build().show();

        }
    }
    /**
     * Unlike the end picker, this has no precondition. It checks the new start against endTime
     * only when an end has already been chosen.
     */
    public void showStartDatePicker(){
        CommonUtils.hideKeyboard(this);
        Calendar calendar = Calendar.getInstance();
        if (startTime !=null)
            calendar.setTime(startTime);
        new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // A start at or after the end is refused. Example: with an end of 11:00, a start
                // of 11:00 or 11:30 is rejected.
                if(endTime !=null){
                    if(date.getTime()>=endTime.getTime()){
                        ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                        return;
                    }
                }

                // Same minute-text guard as the end picker, compared against the displayed end.
                if(endDateText.getText().toString().equals(CommonUtils.formatMinuteDate(date))){
                    ToastUtils.show(getString(R.string.meeting_end_than_start_tip));
                    return;
                }
                startTime = date;
                startDateText.setText(CommonUtils.formatMinuteDate(date));
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setDate(calendar).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit).build().show();
    }
    /**
     * Routes each registered view: back closes without setting a result, the right button submits,
     * and the two date rows open their pickers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.right_btn:
                submit();
                break;
            case R.id.meeting_start_date_layout:
                //选择开始时间
                showStartDatePicker();
                break;
            case R.id.meeting_end_date_layout:
                //选择结束时间
                showEndDatePicker();
                break;
        }
    }

    /**
     * initView must run before fillForm, because fillForm writes into the views that initView
     * looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jitsimeet_set);
        initView();
        fillForm();
    }

    /**
     * Used by initView for each section container, so all sections share the same rounded style.
     */
    public Drawable createRoundBackground() {
        return DrawableUtils.getRoundDrawable(context, -1, 5);
    }

}
