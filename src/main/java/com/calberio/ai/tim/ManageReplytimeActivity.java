/*
 * Edits the instant-messaging auto-reply schedule: the weekdays it applies to, up to three time
 * ranges and an optional reply text. onCreate builds the weekday list and views, then requests the
 * stored setting; onResult2 passes that response to fillSetting, or closes the screen once a save
 * succeeds. weekList holds {name, id, isCheck} entries that the weekday dialog edits on a copy and
 * swaps in on confirm. hoursArray holds {startTime, endTime} entries that the hour list edits
 * through its adapter. Saving sends the checked weekday ids and the complete ranges, but refuses
 * to save while auto-reply is on with empty text.
 */
package com.calberio.ai.tim;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.SwitchButton;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.TimeAreaDialog;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageReplytimeActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Empty by default; initWeekList fills the first four only under a Chinese locale.
     */
    String yearUnit = "", monthUnit = "", dayUnit = "", hourUnit = "", minuteUnit = "", secondUnit = "";

    /**
     * Keeps the last response handed to fillSetting.
     */
    private JSONObject replySetting;
    /**
     * Shows the loading dialog before the request; onResult2 removes it whether the request
     * succeeds or fails.
     */
    private void saveSetting(String weeks, String hoursJson, int hasAutoReply, String autoReplyContent) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildImAutoReplySettingParams(weeks, hoursJson, hasAutoReply, autoReplyContent);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * onResult2 passes the result of this request to fillSetting, which needs weekList and the
     * views to exist already.
     */
    private void loadSetting() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildUserReplySettingParams("");
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Weekday ids come from initWeekList as position plus one, so if the first and third days are
     * checked, weeks becomes [1,3].
     */
    private void saveReplytime() {
        JSONArray weeks = new JSONArray();
        for (int i = 0; i<weekList.length();i++) {
            if (weekList.optJSONObject(i).optBoolean("isCheck")) {
                weeks.put(weekList.optJSONObject(i).optInt("id"));
            }
        }

        // A range with an empty startTime or endTime is dropped; this includes the empty object
        // the add button creates when no time was ever picked for it.
        JSONArray hoursJson = new JSONArray();
        if (hoursArray != null && hoursArray.length()>0) {
            for (int i = 0;i<hoursArray.length();i++) {
                JSONObject jsonObject = hoursArray.optJSONObject(i);
                if (TextUtils.isEmpty(jsonObject.optString("startTime"))
                        || TextUtils.isEmpty(jsonObject.optString("endTime"))) {
                    continue;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("startTime", jsonObject.optString("startTime"));
                    json.put("endTime", jsonObject.optString("endTime"));
                    hoursJson.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the arrays are built but before any request, so a failed check sends nothing
        // and leaves the screen open with a tip.
        if (switchButton.isChecked() && TextUtils.isEmpty(autoReplyEdit.getText().toString())) {
            openNoticeLink(getString(R.string.im_auto_reply_content_tips));
            return;
        }

        // hasAutoReply: 1 = on, 2 = off
        saveSetting(weeks.toString(), hoursJson.toString(), switchButton.isChecked() ? 1 : 2, autoReplyEdit.getText().toString());
    }

    /**
     * Only sets isCheck to true for ids found in the response; entries not listed keep whatever
     * flag they had.
     */
    private void fillSetting(JSONObject response) {
        replySetting = response;
        // Any exception, such as a missing or malformed weeks or hoursJson string, skips every
        // remaining step, so the switch and text stay unchanged.
        try {
            JSONArray weeks = new JSONArray(response.optString("weeks"));
            String weekStr = "";
            int checkedCount = 0;
            for (int i = 0;i<weeks.length();i++) {
                for (int j = 0;j<weekList.length();j++) {
                    JSONObject jsonObject = weekList.optJSONObject(j);
                    if (weeks.optInt(i) == jsonObject.optInt("id")) {
                        checkedCount++;
                        jsonObject.put("isCheck", true);
                        weekStr += jsonObject.optString("name") + ",";
                    }
                }
            }
            // The summary follows the same rule as the dialog's confirm button: blank for no
            // match, the every-day string for seven matches, otherwise names joined by commas with
            // the trailing comma cut off.
            if (TextUtils.isEmpty(weekStr)) {
                replyValidTv.setText("");
            } else if (checkedCount == 7) {
                replyValidTv.setText(R.string.im_every_day);
            } else {
                replyValidTv.setText(weekStr.substring(0, weekStr.length() - 1));
            }

            hoursArray = new JSONArray(response.optString("hoursJson"));
            hourAdapter.setData(hoursArray);
            // More than two ranges hides the add button, matching the three-range limit in
            // onClick.
            if (hoursArray.length()>2) {
                addAreaLayout.setVisibility(View.GONE);
            } else {
                addAreaLayout.setVisibility(View.VISIBLE);
            }

            if (response.optInt("hasAutoReply") == 1) {
                switchButton.setChecked(true);
            } else {
                switchButton.setChecked(false);
            }

            // Setting the text fires the TextWatcher, so the character counter also reflects the
            // loaded text.
            autoReplyEdit.setText(response.optString("autoReplyContent"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The loading dialog is removed before any early return, so null or error results still
        // clear it.
        removeDialog(DIALOG_LOADING);

        if (result == null) {
            return;
        }

        // Failures arrive as an Error object, and its message is shown to the user.
        if (result instanceof Error) {
            openNoticeLink(((Error) result).getMessage());
            return;
        }

        // Stays null when the result is not a JSONObject; fillSetting then fails inside its own
        // catch block.
        JSONObject response = null;
        if (result instanceof JSONObject) {
            response = (JSONObject) result;
        }
        switch (taskType) {
            case TaskType_IM_Get_User_Reply_Setting:
                fillSetting(response);
                break;

            case TaskType_IM_Save_User_Reply_Setting:
                // A successful save closes the screen without reloading.
                this.finish();
                break;
        }
    }

    /**
     * Shows a centred checklist of weekdays; edits are made on a copy, so Cancel or a tap outside
     * leaves weekList unchanged.
     */
    private void showWeekDialog() {
        Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_reply_time_week, null);
        dialogView.setBackground(DrawableUtils.createRoundRectDrawable(this, Color.WHITE, 8));
        ListView listView = dialogView.findViewById(R.id.listview);
        BaseAdapter weekAdapter = new BaseAdapter(this) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_replytime_week, null);
                }
                JSONObject jsonObject = dataArray.optJSONObject(i);
                TextView nameTv = view.findViewById(R.id.name_tv);
                nameTv.setText(jsonObject.optString("name"));

                ImageView checkbox = view.findViewById(R.id.checkbox);
                if (jsonObject.optBoolean("isCheck")) {
                    checkbox.setImageResource(R.drawable.icon_verify_checked);
                } else {
                    checkbox.setImageResource(R.drawable.icon_verify_uncheck);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Toggles the flag on the copy's entry and redraws the list so the
                            // checkbox icon follows.
                            jsonObject.put("isCheck", !jsonObject.optBoolean("isCheck"));
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                return view;
            }
        };
        listView.setAdapter(weekAdapter);
        // Copies each field into a new object so that toggling in the dialog does not touch
        // weekList before confirm.
        JSONArray beaks = new JSONArray();
        for (int i = 0;i<weekList.length();i++) {
            try {
                JSONObject tmp = weekList.optJSONObject(i);
                JSONObject json = new JSONObject();
                json.put("name", tmp.optString("name"));
                json.put("id", tmp.optInt("id"));
                json.put("isCheck", tmp.optBoolean("isCheck"));
                beaks.put(json);
            } catch (JSONException e) {
            }
        }
        weekAdapter.setData(beaks);

        TextView confirmBtn = dialogView.findViewById(R.id.confirm_btn);
        confirmBtn.setBackground(DrawableUtils.createRoundRectDrawable(this, Color.parseColor("#1C84EC"), 50));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // j counts checked days; all seven show the every-day string instead of a list of
                // names.
                String tmp = "";
                int j = 0;
                for (int i = 0;i<beaks.length();i++) {
                    if (beaks.optJSONObject(i).optBoolean("isCheck")) {
                        j++;
                        tmp += beaks.optJSONObject(i).optString("name") + ",";
                    }
                }
                if (j == 0) {
                    replyValidTv.setText("");
                } else if (j == 7) {
                    replyValidTv.setText(R.string.im_every_day);
                } else {
                    replyValidTv.setText(tmp.substring(0, tmp.length() - 1));
                }
                // The copy becomes weekList, so saveReplytime sends the confirmed choice.
                weekList = beaks;
                dialog.dismiss();
            }
        });

        TextView cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        cancelBtn.setBackground(DrawableUtils.createRoundRectDrawable(this, Color.parseColor("#EDEDED"), 50));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        DialogUtils.setDialogLayout(dialog, this, DensityUtils.dp2px(this, 280F), 17);
    }

    /**
     * hoursArray is created by fillSetting or lazily by the add button; weekList is built once in
     * initWeekList.
     */
    private JSONArray hoursArray, weekList;
    private BaseAdapter hourAdapter;
    private LinearLayout addAreaLayout;
    private EditText autoReplyEdit;
    private LinearLayout autoReplyLayout;
    private SwitchButton switchButton;
    private TextView replyValidTv, countTv;

    /**
     * Wires the header buttons, the weekday row, the time-range list and the auto-reply editor;
     * onClick handles all four clickable ids.
     */
    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.right_btn).setOnClickListener(this);

        LinearLayout replyValidLayout = findViewById(R.id.reply_valid_layout);
        replyValidLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.WHITE, 5));
        replyValidLayout.setOnClickListener(this);
        replyValidTv = findViewById(R.id.reply_valid_tv);

        LinearLayout replyAreaLayout = findViewById(R.id.reply_area_layout);
        replyAreaLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.WHITE, 5));
        listView = findViewById(R.id.listView);
        hourAdapter = new BaseAdapter(context) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_reply_date_area, null);
                }
                JSONObject jsonObject = dataArray.optJSONObject(i);

                TextView nameTv = view.findViewById(R.id.item_name_tv);
                // Labels are numbered from 1, so position 0 shows the label followed by 1.
                nameTv.setText(getString(R.string.im_reply_date_may) + " " + (i + 1));

                TextView timeAreaTv = view.findViewById(R.id.reply_area_tv);
                // New ranges start as empty objects, so their time text is blank until one is
                // picked.
                if (jsonObject.has("startTime")) {
                    timeAreaTv.setText(jsonObject.optString("startTime") + " - " + jsonObject.optString("endTime"));
                } else {
                    timeAreaTv.setText("");
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker starts at the entry's current times and writes the chosen
                        // pair into that same entry object before redrawing.
                        TimeAreaDialog areaDialog = new TimeAreaDialog(context);
                        areaDialog.setStartTime(jsonObject.optString("startTime"));
                        areaDialog.setEndTime(jsonObject.optString("endTime"));
                        areaDialog.setListener(new TimeAreaDialog.OnTimeSelectedListener() {
                            @Override
                            public void onTimeSelected(String startTime, String endTime) {
                                try {
                                    jsonObject.put("startTime", startTime);
                                    jsonObject.put("endTime", endTime);
                                    notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        areaDialog.show();
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // After confirmation, removes the pressed position; dropping below three
                        // entries shows the add button again.
                        showMessageDialog(getString(R.string.vod_tips1), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                dataArray.remove(i);
                                if (dataArray.length()<3) {
                                    addAreaLayout.setVisibility(View.VISIBLE);
                                }
                                notifyDataSetChanged();
                            }
                        }, new MsgDialog.CancelListener() {
                            @Override
                            public void onClick() {

                            }
                        });
                        // Returning true marks the long press as handled, so the short-click
                        // picker does not also open.
                        return true;
                    }
                });
                return view;
            }
        };
        listView.setAdapter(hourAdapter);
        addAreaLayout = findViewById(R.id.reply_add_area_layout);
        addAreaLayout.setOnClickListener(this);

        countTv = findViewById(R.id.string_count_tv);
        autoReplyLayout = findViewById(R.id.auto_reply_layout);
        switchButton = findViewById(R.id.switchButton);
        autoReplyEdit = findViewById(R.id.auto_edit);
        autoReplyLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.WHITE, 5));
        autoReplyEdit.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#F2F6F7"), 5));
        autoReplyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the current length through a formatted string, updated after every edit.
                countTv.setText(getString(R.string.im_chat_count, "" + editable.length()));
            }
        });
    }

    /**
     * Builds one unchecked entry per weekday string, with ids 1 to n in resource order;
     * saveReplytime sends these ids to the server.
     */
    private void initWeekList() {
        if (RequestParams.isChineseLocale(this)) {
            yearUnit = "年";
            monthUnit = "月";
            dayUnit = "日";
            hourUnit = "時";
        }

        String weekArr[] = getResources().getStringArray(R.array.weeks);
        weekList = new JSONArray();
        for (int i = 0; i< weekArr.length;i++) {
            try {
                JSONObject json = new JSONObject();
                json.put("name", weekArr[i]);
                json.put("id", i + 1);
                json.put("isCheck", false);
                weekList.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * initWeekList and initView run before loadSetting because fillSetting writes into weekList
     * and the views when the response arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_replytime);
        initWeekList();
        initView();
        loadSetting();
    }

    private ListView listView;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                this.finish();
                break;

            case R.id.right_btn:
                saveReplytime();
                break;

            case R.id.reply_valid_layout:
                showWeekDialog();
                break;

            case R.id.reply_add_area_layout:
                // Lazily created when no setting has been filled in, for example before the load
                // response arrives or after it failed.
                if (hoursArray == null) {
                    hoursArray = new JSONArray();
                }
                // at most three time areas
                if (hoursArray.length()>2) {
                    return;
                }
                // An empty object stands for a range that has no times yet; saveReplytime skips it
                // until both times are set.
                hoursArray.put(new JSONObject());
                if (hoursArray.length()>2) {
                    addAreaLayout.setVisibility(View.GONE);
                }
                hourAdapter.setData(hoursArray);
                break;
        }
    }
}
