/*
 * Shows one user's details and the list of gifts passed in through the intent, and lets the user
 * tick gifts before confirming that they were received. Ticking state lives as an "isCheck" flag
 * written straight into each gift's JSON object, so the row taps, the select-all toggle, the
 * confirm handler and submitReceive all read and write the same flags. Confirming sums the ticked
 * quantities, asks for confirmation, then sends the comma-joined ids of the ticked gifts. The
 * reply arrives in onResult2, which on success reports RESULT_OK and closes the screen.
 */
package com.calberio.ai.commentbank.gift;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollListView;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.hjq.shape.view.ShapeTextView;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.MsgDialogHelper;
import com.utils.widget.BaseAdapter;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftReceiveUpdateActivity extends BaseActivity {
    /**
     * Parsed from the "user" extra; when null, initView leaves the confirm and select-all buttons
     * without click handlers.
     */
    private JSONObject user;
    private TextView nameTv;
    private TextView numberTv;
    private TextView switchTv;
    private ImageView headImg;
    private TextView updateTv;
    private NoScrollListView listView;
    private BaseAdapter adapter;
    /**
     * Gift objects from the "giftArray" extra; each object's "isCheck" boolean is added or flipped
     * in place as the user ticks rows.
     */
    private JSONArray giftArray;
    private TextView allSelectTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_receive_update);
        // Parsing must run before initView and initListView, because both read user and giftArray.
        parseArguments();
        initView();
        initListView();
    }

    private void parseArguments() {
        try {
            // Both extras are parsed in one try block, so a failure on the first one also leaves
            // giftArray unset.
            user = new JSONObject(getIntent().getStringExtra("user"));
            giftArray = new JSONArray(getIntent().getStringExtra("giftArray"));
        } catch (JSONException e) {
            Logger.debug(e.getMessage());
        }
    }

    private void initListView() {
        listView = findViewById(R.id.listview);
        adapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(GiftReceiveUpdateActivity.this.context, R.layout.item_cb_gift_list, null);
                }
                JSONObject item = dataArray.optJSONObject(position);
                View line = convertView.findViewById(R.id.line);
                // The divider under each row is hidden only on the last row.
                if (position == dataArray.length() - 1) {
                    line.setVisibility(View.GONE);
                } else {
                    line.setVisibility(View.VISIBLE);
                }
                ImageView coverImg = convertView.findViewById(R.id.cover_img);
                TextView nameTv = convertView.findViewById(R.id.name_tv);
                TextView countTv = convertView.findViewById(R.id.count_tv);
                TextView pointsTv = convertView.findViewById(R.id.points_tv);
                ImageView checkImg = convertView.findViewById(R.id.check_img);
                ShapeTextView statusTv = convertView.findViewById(R.id.status_tv);
                // This screen always hides the row's status badge and points and always shows the
                // checkbox.
                statusTv.setVisibility(View.GONE);
                checkImg.setVisibility(View.VISIBLE);
                if (item.optBoolean("isCheck")) {
                    checkImg.setImageResource(R.drawable.check_box_selected);
                } else {
                    checkImg.setImageResource(R.drawable.check_box_unselected);
                }
                // The listener is set again on every bind because a recycled convertView would
                // otherwise keep the listener of the item it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A missing "isCheck" reads as false, so the first tap sets it to
                            // true; the full refresh redraws the checkbox images, and the label
                            // update keeps select-all in step.
                            item.put("isCheck", !item.optBoolean("isCheck"));
                            adapter.notifyDataSetChanged();
                            updateSelectAllText();
                        } catch (JSONException e) {
                            Logger.debug(e.getMessage());
                        }
                    }
                });
                pointsTv.setVisibility(View.GONE);
                ImageLoader.loadImage(coverImg, item.optString("picture"), new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.TRANSPARENT), 4);
                nameTv.setText(item.optString("giftName"));
                // A quantity of 3 shows as "x3"; a missing "num" shows as "x0".
                countTv.setText("x" + item.optInt("num"));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        adapter.setData(giftArray);
    }

    /**
     * Joins the ids of the ticked gifts with commas, for example ticked ids 7 and 9 build "7,9,"
     * and then "7,9".
     */
    private void submitReceive() {
        String idStr = "";
        for (int i = 0; i < giftArray.length(); i++) {
            JSONObject item = giftArray.optJSONObject(i);
            if (item.optBoolean("isCheck")) {
                idStr = idStr + item.optString("id") + ",";
            }
        }
        // The trailing comma is cut only when something was added, since substring with length
        // minus one on an empty string would throw.
        if (!TextUtils.isEmpty(idStr)) {
            idStr = idStr.substring(0, idStr.length() - 1);
        }
        // Dialog id 1000 must match the removeDialog in onResult2.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.giftTeacherConfirmParams(idStr, user.optString("id"));
        // The activity is passed as the callback, so the reply is delivered to onResult2.
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * The label reads cancel only when every gift is ticked; an empty array leaves isAll true and
     * also shows cancel.
     */
    private void updateSelectAllText() {
        if (giftArray != null) {
            boolean isAll = true;
            for (int i = 0; i < giftArray.length(); i++) {
                JSONObject object = giftArray.optJSONObject(i);
                if (!object.optBoolean("isCheck")) {
                    isAll = false;
                }
            }
            if (isAll) {
                allSelectTv.setText(R.string.cancel);
            } else {
                allSelectTv.setText(R.string.commentbank_select_all);
            }
        }
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ShapeLinearLayout contentLayout = findViewById(R.id.content_layout);
        // Sets the outlined card's border width to 2 dp.
        contentLayout.getShapeDrawableBuilder().setStrokeWidth(DensityUtils.dp2px(context, 2.0F)).intoBackground();
        nameTv = findViewById(R.id.name_tv);
        numberTv = findViewById(R.id.number_tv);
        switchTv = findViewById(R.id.switch_tv);
        headImg = findViewById(R.id.head_img);
        updateTv = findViewById(R.id.update_tv);
        allSelectTv = findViewById(R.id.all_select_tv);
        // setFlags replaces every paint flag, so anti-aliasing is switched back on in the next
        // line.
        allSelectTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        allSelectTv.getPaint().setAntiAlias(true);
        if (user != null) {
            nameTv.setText(user.optString("name"));
            numberTv.setText(user.optString("classNo"));
            ImageLoader.loadAvatar(headImg, user.optString("headImg"));
            updateTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Counts quantities, not rows: ticked gifts with num 2 and num 3 give 5, and
                    // that number appears in the confirmation text.
                    int count = 0;
                    for (int i = 0; i < giftArray.length(); i++) {
                        JSONObject object = giftArray.optJSONObject(i);
                        if (object.optBoolean("isCheck")) {
                            count += object.optInt("num");
                        }
                    }
                    // With nothing ticked, or with only ticked gifts whose num is 0, a notice is
                    // shown and no request is sent.
                    if (count == 0) {
                        openNoticeLink(getString(R.string.commentbank_tip35));
                        return;
                    }
                    MsgDialogHelper.showConfirmDialog(context, getString(R.string.commentbank_tip38, count + ""), getString(R.string.cb_confirm_receive), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            submitReceive();
                        }
                    }, new MsgDialog.CancelListener() {
                        @Override
                        public void onClick() {
                        }
                    });

                }
            });
            allSelectTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (giftArray == null) {
                        return;
                    }
                    // First pass checks whether every gift is ticked; the second pass unticks all
                    // of them if so and otherwise ticks all, for example 2 of 3 ticked makes all 3
                    // ticked.
                    boolean isAll = true;
                    for (int i = 0; i < giftArray.length(); i++) {
                        JSONObject object = giftArray.optJSONObject(i);
                        if (!object.optBoolean("isCheck")) {
                            isAll = false;
                        }
                    }
                    for (int i = 0; i < giftArray.length(); i++) {
                        try {
                            if (isAll) {
                                giftArray.optJSONObject(i).put("isCheck", false);
                            } else {
                                giftArray.optJSONObject(i).put("isCheck", true);
                            }
                        } catch (JSONException e) {
                            Logger.debug(e.getMessage());
                        }
                    }
                    adapter.notifyDataSetChanged();
                    updateSelectAllText();
                }
            });
        }
        // Sets the starting label from the incoming flags, and runs even when user is null.
        updateSelectAllText();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // A reply that arrives after the activity has closed is ignored, so no dialog is removed
        // or shown on a dead window.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The loading dialog is removed before the result is examined, so it closes on success and
        // on failure alike.
        removeDialog(DIALOG_LOADING);
        if (result != null) {
            // An Error result shows its message and leaves the screen open with the ticks
            // unchanged.
            if (result instanceof Error) {
                String message = ((Error) result).getMessage();
                showMessageDialog(message, null, null);
            } else {
                JSONObject response = null;
                if (result instanceof JSONObject) {
                    response = (JSONObject) result;
                }
                if (response != null) {
                    switch (taskType) {
                        // Only the confirm task is handled; the result code is set only when the
                        // user accepts the success message.
                        case TaskType_Commentbank_Gift_Teacher_Confirm:
                            showMessageDialog(getString(R.string.commentbank_tip41), new MsgDialog.ConfirmListener() {
                                @Override
                                public void onClick() {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }, null);
                            break;
                    }
                }
            }
        }
    }

}
