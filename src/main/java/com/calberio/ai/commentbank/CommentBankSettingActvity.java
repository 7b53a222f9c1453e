/*
 * Edits the praise and classmate visibility switches and the publicity close time, either for one
 * comment bank (the "id" extra) or for all classes at once (the "is_all" extra). onCreate reads
 * the extras, binds the views, then requests the matching config. onResult2 stores the response in
 * config, and showConfig pushes it into the switches and the close-time text. Save sends the
 * switch states and closeTime through the single or batch save request. On success it shows a
 * message whose confirm button closes the screen. Both save paths do nothing until a config has
 * loaded.
 */
package com.calberio.ai.commentbank;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.SwitchButton;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class CommentBankSettingActvity extends BaseActivity {

    private LinearLayout zsMyLayout;
    private LinearLayout cbFriendLayout;
    private SwitchButton zsMySwitch;
    private SwitchButton cbFriendSwitch;

    private TextView tipsTv;//公示时间
    private TextView updateDateTv;

    private TextView titleTv;
    private TextView saveTv;

    /**
     * Chooses between the batch and single request for loading, for saving, and for the title.
     */
    private boolean isAllClass;
    private String commentBankId;
    /**
     * Null until a get-config request returns a JSON object. Both save methods return early while
     * it is null.
     */
    private JSONObject config;
    /**
     * Set by showConfig or by the date picker, and sent formatted on every save.
     */
    private Date closeTime;

    private void loadBatchConfig(){
        // Dialog id 1000 must match the removeDialog call in onResult2, which closes it.
        showLoading(DIALOG_LOADING);
        // The batch request carries no bank id, unlike loadConfig.
        HashMap<String, Object> params = RequestParams.buildGetBatchCommentConfigParams();
        RequestParams.getInstance(context).startTask(params,this);
    }

    private void loadConfig(){
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildGetCommentConfigParams(commentBankId);
        RequestParams.getInstance(context).startTask(params,this);
    }

    /**
     * Sends the loaded config's own id together with the bank id. Each switch is mapped to 1 when
     * checked and 0 otherwise.
     */
    private void saveConfig(){
        if(config == null){
            return;
        }
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildSaveCommentConfigParams(
                 config.optString("id"),
                 commentBankId,
                 CommonUtils.formatDateTime(closeTime),
                 zsMySwitch.isChecked() ?1:0,
                 cbFriendSwitch.isChecked() ?1:0);

        RequestParams.getInstance(context).startTask(params,this);
    }

    private void showConfig(){
        if(config != null){
            // Only the value 1 turns a switch on; a missing field or any other number leaves it
            // off.
            zsMySwitch.setChecked(config.optInt("praiseStatus")==1);
            cbFriendSwitch.setChecked(config.optInt("classmateStatus")==1);
            String closeTimeStr = config.optString("closeTime");

            // The raw server string is shown first and is replaced below by the formatted
            // closeTime when one is available.
            tipsTv.setText(getString(R.string.commentbank_tip17,closeTimeStr));

            // A blank close time defaults to one hour from now. For example, opening the screen at
            // 14:20 gives 15:20.
            if(CommonUtils.isBlank(closeTimeStr)){
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.add(Calendar.MINUTE, 60);
                this.closeTime = calendar.getTime();
            }else{
                this.closeTime = CommonUtils.parseDateMinute(closeTimeStr);
            }


            // closeTime can only be null here when parseDateMinute returned null. In that case the
            // raw text set above stays.
            if(closeTime!=null){
                tipsTv.setText(getString(R.string.commentbank_tip17,CommonUtils.formatDateTime(closeTime)));
            }
        }
    }

    private void initView(){

        this.titleTv = (TextView) findViewById(R.id.title_tv);
        if(isAllClass){
            this.titleTv.setText(R.string.cb_all_class_set);
        }else{
            this.titleTv.setText(R.string.cb_setting);
        }
        findViewById(R.id.back_btn).setOnClickListener(view ->finish());
        zsMyLayout = (LinearLayout) findViewById(R.id.zs_my_layout);
        cbFriendLayout = (LinearLayout) findViewById(R.id.cb_friend_layout);

        zsMySwitch = (SwitchButton) findViewById(R.id.zs_my_switch);
        cbFriendSwitch = (SwitchButton) findViewById(R.id.cb_friend_switch);
        tipsTv = (TextView) findViewById(R.id.tips_tv);
        updateDateTv = (TextView) findViewById(R.id.update_date_tv);
        saveTv = (TextView) findViewById(R.id.save_tv);

        // Save goes to the batch or single request, matching the mode in which the config was
        // loaded.
        saveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAllClass){
                    saveBatchConfig();
                }else{
                    saveConfig();
                }
            }
        });

        updateDateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    private void readIntentExtras(){
        isAllClass = getIntent().getBooleanExtra("is_all",false);
        commentBankId = getIntent().getStringExtra("id");
    }

    /**
     * Gated on config like saveConfig, even though no value from config is sent.
     */
    private void saveBatchConfig(){
        if(config == null){
            return;
        }
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildBatchSaveCommentConfigParams(
                CommonUtils.formatDateTime(closeTime),
                zsMySwitch.isChecked() ?1:0,
                cbFriendSwitch.isChecked() ?1:0);
        RequestParams.getInstance(context).startTask(params,this);
    }



    /**
     * The picker starts at the current closeTime, or at now when none is set.
     */
    public void showDatePicker(){
        CommonUtils.hideKeyboard(this);

        Calendar calendar = Calendar.getInstance();
        if(closeTime!=null){
            calendar.setTime(closeTime);
        }

        new com.bigkoo.pickerview.builder.TimePickerBuilder(this, (date, v) -> {
            // A pick is accepted only if it is strictly later than the current moment. Otherwise a
            // notice is shown and closeTime stays unchanged.
            long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
            Calendar calendarTemp = Calendar.getInstance();
            calendarTemp.setTime(date);
            if(calendarTemp.getTimeInMillis() > currentTimeInMillis){
                closeTime = date;
                tipsTv.setText(getString(R.string.commentbank_tip17,CommonUtils.formatDateTime(date)));
            }else{
                openNoticeLink(getString(R.string.commentbank_tip42));
            }
        }).setType(new boolean[]{true,true,true,true,true,false})
                .setDate(calendar)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(null,null,null,"","","").build()
                .show();
    }




    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        if(result == null) return;

        if(result instanceof Error){
            showMessageDialog(((Error) result).getMessage(),null,null);
            return;
        }

        JSONObject object = null;

        if(result instanceof JSONObject){
            object = (JSONObject) result;
        }

        if(object == null){
            return;
        }

        switch (taskType){
            case TaskType_Commentbank_Teacher_GetBatchCommentConfig:
            case TaskType_Commentbank_Teacher_GetCommentConfig:{//获取配置
                // The response replaces config wholesale and is shown at once.
                config = object;
                showConfig();
                break;
            }
            case TaskType_Commentbank_Teacher_BatchSaveCommentConfig:
            case TaskType_Commentbank_Teacher_SaveCommentConfig:{//保存配置
                // A save result shows the success message, and confirming it closes the screen.
                showMessageDialog(getString(R.string.commentbank_tip8), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                }, null);
                break;
            }

            default:break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentbank_setting);
        setTopPaddingHeight(Color.parseColor("#FBEEFF"));
        readIntentExtras();
        initView();

        if(isAllClass){
            loadBatchConfig();
        }else{
            loadConfig();
        }
    }


}
