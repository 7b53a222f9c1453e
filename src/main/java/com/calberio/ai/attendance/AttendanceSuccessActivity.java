/*
 * Shows the outcome of a check-in: it reads the JSON passed in the "data" intent extra, fills the
 * user, time and status cards from its "vo" object, and closes itself after a countdown.
 * parseIntent must run before initView, which branches on user_type and status; initView starts a
 * rapid-test data request when rat_auth is 1, and the reply reaches onResult2 and is drawn by
 * showRatResult. startCountdown ticks once a second on the UI thread and calls finish at zero,
 * while the close and confirm buttons finish at once. onDestroy cancels the timer so no tick runs
 * after the screen is gone.
 */
package com.calberio.ai.attendance;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceSuccessActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The whole parsed "data" extra; it stays null when the extra cannot be parsed.
     */
    private JSONObject dataJson;
    /**
     * Nested "vo" object with the user and check-in details; when it is null, initView fills none
     * of the cards.
     */
    private JSONObject voJson;
    /**
     * user_type from the extra. A value of 1 reads a nested user object with camelCase keys, 2
     * selects the short status mapping, and a missing key gives 0.
     */
    private int userType6;
    /**
     * rat_auth from the extra; only the value 1 triggers requestRatData.
     */
    private int ratAuth;

    private ImageView avatarImg;

    private TextView userNameView;
    private TextView userTypeView;
    private LinearLayout dateCenterLayout;
    private TextView groupNameView;
    private TextView dateAreaView;
    private TextView date1View;
    private TextView date2View;
    private TextView dateStatusView;

    private LinearLayout descLayout;
    private TextView desc1View;
    private TextView desc2View;
    private TextView desc3View;
    private ImageView descStatusImg;

    private TextView countdownView;
    /**
     * Seconds left before closing; startCountdown replaces the initial 5 with the wait time from
     * AppPreferenceStore.
     */
    private int countdown = 5;
    /**
     * A daemon timer, so it does not by itself keep the process alive; it is cancelled when the
     * count reaches zero and in onDestroy.
     */
    private Timer timer;

    private TextView confirmView;

    /**
     * Id sent with the rapid-test request. It is set only from vo in initView, so it stays null
     * when vo is absent.
     */
    private String userId;

    /**
     * Shows the full wait first, then ticks every second after a one-second delay. With a stored
     * wait of 5, the label reads 5, 4, 3, 2, 1, and the fifth tick, five seconds in, reaches 0,
     * cancels the timer and finishes.
     */
    private void startCountdown() {
        countdown = AppPreferenceStore.getCheckInWaitTime(context);
        countdownView.setText(getString(R.string.atte_wait_back, countdown+""));
        timer = new Timer(true);
        TimerTask taskq = new TimerTask() {
            @Override
            public void run() {
                // Timer threads must not touch views, so each tick moves to the UI thread before
                // it changes countdown or the label.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countdown = countdown - 1;
                        if (countdown == 0) {
                            timer.cancel();
                            countdown = AppPreferenceStore.getCheckInWaitTime(context);
                            finish();
                        } else {
                            countdownView.setText(getString(R.string.atte_wait_back, countdown+""));
                        }
                    }
                });
            }
        };
        // The first run comes after one second, then one run every second; the label set above
        // covers that first second.
        timer.schedule(taskq, 1000, 1000);
    }

    /**
     * Fills the rapid-test box from the response. An empty uploadDate means nothing was submitted:
     * the box gets the #FFDAA3 background, the none icon and no temperature line. Otherwise,
     * detect 1 picks the #FEC7DA style and colors both texts #F7598F. Any other detect picks
     * #C3E2FF, adds a recovery note when recoveryer is 1, and colors only the temperature when it
     * rounds above 37.4.
     */
    private void showRatResult(JSONObject json) {
        descLayout.setVisibility(View.VISIBLE);
        desc1View.setText("是日冠狀病毒快測結果");
        String desc3Str = "";
        String desc2Str = "";
        if (TextUtils.isEmpty(json.optString("uploadDate"))) {
            descLayout.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#FFDAA3"), 4));
            descStatusImg.setImageResource(R.drawable.icon_rat_none);
            desc2Str = "未呈交檢測結果";
        } else {
            if (json.optInt("detect") == 1) {
                desc3Str = "體溫 " + json.optString("bodyTempe") + " ℃";
                desc2Str = "陽性";
                desc2View.setTextColor(Color.parseColor("#F7598F"));
                desc3View.setTextColor(Color.parseColor("#F7598F"));

                descLayout.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#FEC7DA"), 4));
                descStatusImg.setImageResource(R.drawable.icon_rat_yang);
            } else {
                desc3Str = "體溫 " + json.optString("bodyTempe") + " ℃";
                desc2Str = "陰性";
                if (json.optInt("recoveryer") == 1) {
                    desc2Str = "陰性" + "/3個月內康復者";
                }
                descLayout.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#C3E2FF"), 4));
                // Rounded to two places before the comparison: 37.41 stays 37.41 and is
                // highlighted, while 37.4 is not. A missing bodyTempe gives NaN, which
                // roundTo2Decimals turns into 0, so nothing is highlighted.
                double tempDouble = roundTo2Decimals(json.optDouble("bodyTempe"));
                if (tempDouble > 37.4) {
                    desc3View.setTextColor(Color.parseColor("#F7598F"));
                }
                descStatusImg.setImageResource(R.drawable.icon_rat_yin);
            }
        }
        desc2View.setText(desc2Str);
        desc3View.setText(desc3Str);

    }

    /**
     * Looks up every view and applies the rounded backgrounds, then fills the cards from voJson,
     * which parseIntent must already have set.
     */
    private void initView() {
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.check_img).setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#70b72a"), 50));

        findViewById(R.id.user_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#FFFFFF"), 4));
        findViewById(R.id.date_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#FFFFFF"), 4));
        findViewById(R.id.desc_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#C2E2FF"), 4));
        findViewById(R.id.desc_status_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#08000000"), 4));

        avatarImg = (ImageView) findViewById(R.id.user_img);

        userNameView = (TextView) findViewById(R.id.user_name_tv);
        userTypeView = (TextView) findViewById(R.id.user_type_tv);
        dateCenterLayout = (LinearLayout) findViewById(R.id.date_center_layout);
        groupNameView = (TextView) findViewById(R.id.group_name_tv);
        dateAreaView = (TextView) findViewById(R.id.date_area_tv);
        date1View = (TextView) findViewById(R.id.date1_tv);
        date2View = (TextView) findViewById(R.id.date2_tv);
        dateStatusView = (TextView) findViewById(R.id.date_status_tv);

        descLayout = (LinearLayout) findViewById(R.id.desc_layout);
        // Hidden until a rapid-test result arrives; showRatResult makes it visible.
        descLayout.setVisibility(View.GONE);
        desc1View = (TextView) findViewById(R.id.desc1_tv);
        desc2View = (TextView) findViewById(R.id.desc2_tv);
        desc3View = (TextView) findViewById(R.id.desc3_tv);
        descStatusImg = (ImageView) findViewById(R.id.desc_status_img);

        countdownView = (TextView) findViewById(R.id.countdown_tv);
        confirmView = (TextView) findViewById(R.id.confirm_tv);
        confirmView.setOnClickListener(this);

        userTypeView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#C7FAFB"), 50));
        confirmView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#1C84EC"), 50));
        descLayout.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#C2E2FF"), 4));

        if (voJson != null) {
            // Type 1 reads a nested user object and shows group, period and time range. Any other
            // type reads flat snake_case keys and shows only the check-in time.
            if (userType6 == 1) {
                JSONObject u_json = voJson.optJSONObject("user");
                userId = u_json.optString("id");
                ImageLoader2.loadImage(u_json.optString("headImg"), avatarImg, ImageLoader2.STYLE_HEAD);
                userNameView.setText(u_json.optString("name"));
                userTypeView.setText(R.string.account_set_teacher);
                userTypeView.setTextColor(Color.parseColor("#3088E6"));

                dateCenterLayout.setVisibility(View.VISIBLE);
                groupNameView.setVisibility(View.VISIBLE);
                groupNameView.setText(voJson.optString("groupsName"));
                dateAreaView.setText(voJson.optString("startTime") + "-" + voJson.optString("endTime"));

                date1View.setVisibility(View.VISIBLE);
                date1View.setText(voJson.optString("periodName"));
                // Status 2 or 4 labels the time as leaving and any other status as entering.
                // Status -1 then overwrites this with the bare time, so status -1 at hourTime
                // 08:05 shows just 08:05.
                if (voJson.optInt("status")==2 || voJson.optInt("status")==4) {
                    date2View.setText(voJson.optString("hourTime") + " " + getString(R.string.atte_leave));
                } else {
                    date2View.setText(voJson.optString("hourTime") + " " + getString(R.string.atte_enter));
                }
                if (voJson.optInt("status")==-1) {
                    date2View.setText(voJson.optString("hourTime"));
                }

            } else {
                // For these types vo itself is the user record, with the keys user_id, head_img
                // and classno.
                JSONObject u_json = voJson;
                userId = voJson.optString("user_id");
                ImageLoader2.loadImage(u_json.optString("head_img"), avatarImg, ImageLoader2.STYLE_HEAD);
                userNameView.setText(u_json.optString("name"));
                userTypeView.setText(getString(R.string.atte_student_number) + " " + u_json.optString("classno"));

                date2View.setText(voJson.optString("hour_time") + " " + getString(R.string.atte_checkin));
                dateStatusView.setVisibility(View.VISIBLE);
            }

            dateStatusView.setVisibility(View.VISIBLE);
            // Type 2 shows a badge only for status 1 or 3. Every other type, including 1 and a
            // missing type 0, also maps -1, 2 and 4. An unmatched status makes the badge
            // INVISIBLE, so its space stays.
            if (userType6 == 2) {
                switch (voJson.optInt("status")) {
                    case 1:
                        dateStatusView.setText(R.string.atte_attended);
                        dateStatusView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#99C81F"), 3));
                        break;
                    case 3:
                        dateStatusView.setText(R.string.atte_late);
                        dateStatusView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#ff83ac"), 3));
                        break;
                    default:
                        dateStatusView.setVisibility(View.INVISIBLE);
                        break;
                }
            } else {
                switch (voJson.optInt("status")) {
                    case 1:
                        dateStatusView.setText(R.string.atte_attended);
                        dateStatusView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#99C81F"), 3));
                        break;
                    case -1:
                        dateStatusView.setText(R.string.atte_checkin_repeat);
                        dateStatusView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#ff83ac"), 3));
                        break;
                    case 2:
                        dateStatusView.setText(R.string.atte_leave_school);
                        dateStatusView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#99C81F"), 3));
                        break;
                    case 3:
                        dateStatusView.setText(R.string.atte_late);
                        dateStatusView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#ff83ac"), 3));
                        break;
                    case 4:
                        dateStatusView.setText(R.string.atte_away);
                        dateStatusView.setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#ff83ac"), 3));
                        break;
                    default:
                        dateStatusView.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }

        // Runs after userId is set above, because the request sends it.
        if (ratAuth == 1) {
            requestRatData();
        }

    }

    //四捨五入
    private double roundTo2Decimals(double val) {
        // Rounds half up to two decimals, so 37.456 becomes 37.46. new BigDecimal(double) throws
        // for NaN or infinity, and the catch turns that into 0.
        try {
            BigDecimal bd = new BigDecimal(val);
            return bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    //解析intent参数
    private void parseIntent() {
        // On unparseable JSON, dataJson stays null, so voJson stays null and userType6 and ratAuth
        // stay 0. initView then fills no cards and sends no rapid-test request.
        try {
            dataJson = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (dataJson != null) {
            voJson = dataJson.optJSONObject("vo");
            userType6 = dataJson.optInt("user_type");
            ratAuth = dataJson.optInt("rat_auth");
        }
    }

    /**
     * onResult2 removes the loading dialog whatever the outcome.
     */
    private void requestRatData() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildRatDataParams(userId);
        RequestParams.getInstance(AttendanceSuccessActivity.this).startTask(params, this);
    }

    /**
     * An Error result opens a notice and stops. Only a JSONObject for the rapid-test task is
     * drawn; anything else is ignored.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        super.onResult2(taskType, object);
        removeDialog(DIALOG_LOADING);
        if (object instanceof Error) {
            openNoticeLink(((Error) object).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (object instanceof JSONObject) {
            jsonObject = (JSONObject) object;
        }
        if (jsonObject != null) {
            switch (taskType) {
                case TaskType_Rat_Get_Rat_Data:
                    showRatResult(jsonObject);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_success);

        setTopPaddingHeight(Color.parseColor("#F5F9FC"));

        // parseIntent fills voJson, userType6 and ratAuth, which initView reads, and initView
        // creates countdownView before startCountdown writes to it.
        parseIntent();
        initView();
        startCountdown();
    }

    /**
     * Overridden so every way out (the timer, close or confirm) plays the same transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks so a pending one cannot call finish after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Close and confirm both leave at once without waiting for the countdown.
        switch (v.getId()) {
            case R.id.close_btn:
            case R.id.confirm_tv:
                finish();
                break;
        }
    }
}
