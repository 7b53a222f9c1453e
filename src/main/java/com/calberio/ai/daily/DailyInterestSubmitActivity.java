/*
 * Shows a screen whose text has one phrase highlighted in red, and lets the user submit interest
 * in the daily feature. If the shared DailyConfig already says the user is interested, it opens
 * DailyActivity and closes itself, both on start and after a successful submit. The submit button
 * sends a request through RequestParams with this activity as the callback. On success, onResult2
 * sets the config flag, writes "1" into the cached user JSON and patches the loaded user info
 * according to the user type, then redirects.
 */
package com.calberio.ai.daily;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.DailyConfig;
import com.model.ApiTask;
import com.model.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyInterestSubmitActivity extends BaseActivity {

    /**
     * Set in onCreate before anything reads it, read by redirectIfInterested and onClick, and set
     * true in onResult2. Its flag alone decides whether this screen stays open.
     */
    DailyConfig dailyConfig;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.acivity_daily_interest_submit);
        // Must be assigned before redirectIfInterested at the end of onCreate and before any
        // click, since both read it without a null check.
        dailyConfig = RequestParams.getInstance(this).buildDailyConfig();

        TextView tvContent = findViewById(R.id.tv_content);
        String s = tvContent.getText().toString();
        String red = getResources().getString(R.string.daily_interest_submit_red);
        // indexOf finds only the first occurrence. If the layout text does not contain the phrase,
        // the result is -1 and the text is left as plain text.
        int idxStart = s.indexOf(red);
        if (idxStart != -1){
            SpannableString ss = new SpannableString(s);
            // The end index is exclusive: a phrase of length 3 found at index 4 colours characters
            // 4 to 6. 0xFFFF0000 is opaque red in ARGB.
            ss.setSpan(new ForegroundColorSpan(0xFFFF0000), idxStart, idxStart + red.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvContent.setText(ss);
        }

        // Runs after the layout is set, so an already-interested user is sent straight on before
        // interacting with this screen.
        redirectIfInterested();
    }

    /**
     * Does nothing while the flag is false. When it is true, finish() removes this activity so
     * that Back from DailyActivity does not return to it.
     */
    private void redirectIfInterested(){
        View view = findViewById(R.id.btn_submit);
        if (dailyConfig.isHasDailyInterested()){
            startActivity(new Intent(this, DailyActivity.class));
            finish();
        }
    }

    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.btn_submit){
            // Once the flag is true, further taps send no request, so the submit cannot be
            // repeated.
            if (!dailyConfig.isHasDailyInterested()) {
                // Dialog id 1000 must match the removeDialog(DIALOG_LOADING) call in onResult2.
                showLoading(DIALOG_LOADING);
                // Passing this as the callback routes the response to onResult2, which dismisses
                // the loading dialog.
                RequestParams.getInstance(this).startTask(RequestParams.dailyInterestSubmitParams(), this);
            }
        } else if (vid == R.id.btn_close){
            finish();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        super.onResult2(taskType, object);

        // The dialog is removed before the error check, so it closes on both failure and success.
        removeDialog(DIALOG_LOADING);
        // On failure the flag stays false, so the user can tap submit again.
        if(object instanceof Error){
            showToast(((Error) object).getMessage());
            return;
        }

        switch (taskType){
            case TaskType_GetDailyInterestSubmit:{
                // Set first so that redirectIfInterested at the end of this case sees true and
                // leaves.
                dailyConfig.setHasDailyInterested(true);

                //更新用户信息
                JSONObject user = RequestParams.getInstance(this).getCurrentUser();
                // The flag is stored as the string "1", the same form used in every write below.
                try {
                    user.put("has_daily_interested", "1");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The shape of this JSON depends on the user type: a "user" object, plus a
                // "students" array for some types.
                JSONObject params = RequestParams.getInstance(this).loadUserInfo();
                try {
                    int currentUserType = RequestParams.getInstance(this).getUserType();
                    // Types 1 and 5 set the flag on "user". Type 2 also sets it on the first
                    // student. Type 3 rebuilds "students". Any other type leaves params unchanged.
                    switch (currentUserType)
                    {
                        case 1:
                        {
                            params.optJSONObject("user").put("has_daily_interested", "1");
                        }
                        break;
                        case 2:
                        {
                            params.optJSONObject("user").put("has_daily_interested", "1");
                            params.optJSONArray("students").optJSONObject(0).put("has_daily_interested", "1");
                        }
                        break;
                        case 3:
                        {
                            // When there is no "students" array, the block is skipped and params
                            // stays as loaded.
                            JSONArray children = params.optJSONArray("students");
                            JSONArray childrenNew = new JSONArray();
                            if (children != null) {
                                for (int i = 0; i < children.length(); i++) {

                                    JSONObject item = children.optJSONObject(i);
                                    // optInt returns 0 when "default" is absent, so only children
                                    // marked exactly 1 receive the "user" object.
                                    if (item.optInt("default") == 1) {
                                        item.put("user", params.optJSONObject("user"));
                                    }
                                    childrenNew.put(item);
                                }
                                // Replaces the array with the rebuilt one, keeping the original
                                // order.
                                params.put("students", childrenNew);

                            }
                        }
                        break;
                        case 5:
                        {
                            params.optJSONObject("user").put("has_daily_interested", "1");
                        }
                        break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The flag is now true, so this starts DailyActivity and finishes this screen.
                redirectIfInterested();
            }
            break;
            // Responses for other task types are ignored.
            default:

                break;
        }
    }
}
