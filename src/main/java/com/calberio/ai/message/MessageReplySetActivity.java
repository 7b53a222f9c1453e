/*
 * Edits an auto-reply setting received as JSON in the "data" extra: an end date plus up to three
 * daily time ranges stored under replyConfigJson.hours. The result is returned through setResult.
 * If the incoming setting is marked open, its stored ranges are shown; otherwise default ranges
 * are requested from the server and arrive in onResult2. List rows edit and delete entries through
 * the adapter, the add button appends empty entries to replyHours, and save reads replyHours.
 * initView must run before loadData, which uses the adapter and the add button.
 */
package com.calberio.ai.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.TimeAreaDialog;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReplySetActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout replyValidLayout;
    private TextView replyValidText;
    private LinearLayout replyAreaLayout;
    private ListView timeAreaList;
    private LinearLayout addAreaLayout;

    private BaseAdapter adapter;
    /**
     * Null until loadData, the server response or the first add fills it. The add button is hidden
     * once it holds three or more entries (length > 2).
     */
    private JSONArray replyHours;

    private JSONObject replyData;
    /**
     * Must be set, from the input or the picker, before save accepts the form.
     */
    private Date replyEndDate;
    String yearUnit="", monthUnit="",dayUnit="",hourUnit="",minuteUnit="",secondUnit="";

    /**
     * Units are set before parsing, so the pickers are labelled whichever branch runs. The extra
     * is parsed into replyData, and an empty object is used if parsing fails.
     */
    private void loadData(){
        if(RequestParams.isChinese(this)){
            yearUnit="年";
            monthUnit="月";
            dayUnit="日";
            hourUnit="時";
        }
       try {
           replyData=new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            replyData=new JSONObject();
           e.printStackTrace();
        }
        // Example: a stored list with 3 ranges hides the add button, and one with 2 keeps it
        // visible. When the setting is not open, the stored values are ignored and defaults are
        // fetched instead.
        if(replyData.optBoolean("isOpen")){
            replyValidText.setText(replyData.optString("replyEndDate"));
            replyEndDate=CommonUtils.parseDateTime(replyData.optString("replyEndDate"));
            replyHours= replyData.optJSONObject("replyConfigJson").optJSONArray("hours");
            adapter.setData(replyHours);
            if(replyHours.length()>2){
                addAreaLayout.setVisibility(View.GONE);
            }else{
                addAreaLayout.setVisibility(View.VISIBLE);
            }
        }else{
            loadReplyConfig();
        }
    }
    /**
     * Shows the loading dialog and starts the request with this activity as the listener. The
     * reply is handled in onResult2, which also closes the dialog.
     */
    private void loadReplyConfig() {
        showDialog(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildImReplyTimePeriodParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * The end date is checked first. Then every range must have both a startTime and an endTime. A
     * row added with the add button but never filled fails this check, so [{09:00–12:00}, {}]
     * stops with tip2 and nothing is returned. Only the two time keys are copied into new objects,
     * so any other keys on an entry are dropped. A null or empty list saves an empty hours array.
     */
    private void save(){
        if(replyEndDate==null){
            openNoticeLink(getString(R.string.im_reply_tip1));
            return;
        }
        JSONArray hours= new JSONArray();
        boolean isNull=false;
        if(replyHours!=null&&replyHours.length()>0){
            for(int i = 0; i< replyHours.length(); i++) {
                JSONObject jsonObject= replyHours.optJSONObject(i);

                // The loop keeps going after an incomplete entry is found; the flag is only acted
                // on after all entries have been checked.
                if(TextUtils.isEmpty(jsonObject.optString("startTime"))||TextUtils.isEmpty(jsonObject.optString("endTime"))){
                    isNull=true;

                }else{
                    try {
                        JSONObject js=new JSONObject();
                        js.put("startTime",jsonObject.optString("startTime"));
                        js.put("endTime",jsonObject.optString("endTime"));
                        hours.put(js);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if(isNull){
            openNoticeLink(getString(R.string.im_reply_tip2));
            return;
        }
        // isOpen is forced to true, the end date is stored with formatDate, and replyConfigJson is
        // replaced as a whole, so other keys it held are lost.
        try {
            replyData.put("isOpen",true);
            replyData.put("replyEndDate",CommonUtils.formatDate(replyEndDate));
            replyData.put("replyConfigJson",new JSONObject().put("hours",hours));
            Intent intent = new Intent();
            intent.putExtra("data", replyData.toString ());
            setResult(RESULT_OK, intent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Only the date wheels are shown, and the chosen date is accepted without any range check. The
     * picker opens at the current value, or at today.
     */
    private void showDatePicker(){
        Calendar calendar = Calendar.getInstance();
        if (replyEndDate!=null)
            calendar.setTime(replyEndDate);
        new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                replyEndDate=date;
                replyValidText.setText(CommonUtils.formatDate(replyEndDate));
            }
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setDate(calendar)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build().show();

    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.right_btn).setOnClickListener(this);
        replyValidLayout= (LinearLayout) findViewById(R.id.reply_valid_layout);
        replyValidLayout.setBackground(DrawableUtils.getRoundDrawable(context, -1, 5));
        replyValidLayout.setOnClickListener(this);
        replyValidText= (TextView) findViewById(R.id.reply_valid_tv);
        replyAreaLayout= (LinearLayout) findViewById(R.id.reply_area_layout);
        replyAreaLayout.setBackground(DrawableUtils.getRoundDrawable(context, -1, 5));



        timeAreaList =(ListView) findViewById(R.id.listView);

        // Each row is labelled with its 1-based position, so the first entry shows "… 1". Entries
        // without a startTime, such as newly added empty ones, show a blank range.
        adapter = new BaseAdapter(context) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(MessageReplySetActivity.this.context).inflate(R.layout.item_reply_date_area, null);
                }
                // The item is captured as final, so the dialog callback writes straight into the
                // entry inside the list. notifyDataSetChanged then redraws the row with the new
                // range.
                final JSONObject item = dataArray.optJSONObject(position);
                TextView nameTv =(TextView) convertView.findViewById(R.id.item_name_tv);
                nameTv.setText(getString(R.string.im_reply_date_may)+" "+(position+1));
                TextView areaTv =(TextView) convertView.findViewById(R.id.reply_area_tv);
                if(item.has("startTime")){
                    areaTv.setText(item.optString("startTime")+" - "+item.optString("endTime"));
                }else{
                    areaTv.setText("");
                }


                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //选择时间区域dialog
                        TimeAreaDialog dialog= new TimeAreaDialog(MessageReplySetActivity.this.context);
                        dialog.setStartTime(item.optString("startTime"));
                        dialog.setEndTime(item.optString("endTime"));
                        dialog.setOnSelectedListener(new TimeAreaDialog.TimeAreaListener() {
                            @Override
                            public void onSelected(String startTime, String endTime) {
                                try {
                                    item.put("startTime",startTime);
                                    item.put("endTime",endTime);
                                    notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        dialog.show();
                    }
                });
                // After confirmation, the entry at this position is removed. Dropping below three
                // entries brings back the add button. Returning true consumes the long press.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showMessageDialog(getString(R.string.vod_tips1), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                dataArray.remove(position);
                                if(dataArray.length()<3) addAreaLayout.setVisibility(View.VISIBLE);
                                notifyDataSetChanged();
                            }
                        }, new MsgDialog.CancelListener() {
                            @Override
                            public void onClick() {

                            }
                        });
                        return true;

                    }
                });
                return convertView;
            }

        };
        timeAreaList.setAdapter(adapter);

        addAreaLayout= (LinearLayout) findViewById(R.id.reply_add_area_layout);
        addAreaLayout.setOnClickListener(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_reply_set);
        initView();
        loadData();
    }

    /**
     * The loading dialog is removed before the null and error checks, so it closes for every
     * outcome. An Error object is shown as a notice and stops processing.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        removeDialog(DIALOG_LOADING);
        if (obj == null)
            return;
        if (obj instanceof Error) {
            Error error = (Error) obj;
            openNoticeLink(error.getMessage());
            return;
        }
        JSONObject json=null;
        if(obj instanceof JSONObject){
            json=(JSONObject) obj;
        }
        switch (taskType) {

            case TaskType_IM_List_Reply_Time_Period://获取回复时间段
            {
                // The server's "data" array replaces replyHours. The add button uses the same
                // three-entry rule as loadData.
                replyHours= json.optJSONArray("data");
                adapter.setData(replyHours);
                if(replyHours.length()>2){
                    addAreaLayout.setVisibility(View.GONE);
                }else{
                    addAreaLayout.setVisibility(View.VISIBLE);
                }
                break;
            }



        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.right_btn:
                save();
                break;

            case R.id.reply_valid_layout:

                showDatePicker();
                break;
            case R.id.reply_add_area_layout:
                // Creates the list on first use and refuses to add when three entries already
                // exist. Example: at length 2, an empty object is added, the length becomes 3 and
                // the button hides. The adapter is then given the updated array.
                if(replyHours==null) replyHours=new JSONArray();

                if(replyHours.length()>2){
                    return;
                }
                replyHours.put(new JSONObject());
                if(replyHours.length()>2) addAreaLayout.setVisibility(View.GONE);
                adapter.setData(replyHours);
                break;


        }
    }
}
