/*
 * Lists scanned asset items passed in as a JSON string and submits them as a receive or return
 * request. onCreate reads the intent extras, then initView sets the title, button text and list
 * data from scanType, where 0 means receive and 1 means return. The submit button builds a
 * stockId-only array and starts the matching request behind a loading dialog; onResult2 removes it
 * and, on success, shows a confirmation whose button posts Event_Assets_Detail_Status and
 * finishes. Each exit shown goes through finishWithResult, which returns RESULT_OK with the item
 * array and an isFinish flag.
 */
package com.calberio.ai.assetsmanage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.weight.AssetsReceiveReturnAdapter;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;

import com.utils.ScreenUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsReceiveReturnListActivity extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    private TextView titleTv;
    private TextView submitTv;
    private ImageView closeImg;
    private JSONArray bookArray;
    /**
     * 0 for receive, 1 for return; any other value leaves the title and button text unset by
     * initView and makes the submit button do nothing.
     */
    private int scanType;
    private String recordId,userId;
    private AssetsReceiveReturnAdapter adapter;

    private void initView(){
        titleTv = findViewById(R.id.title_tv);

        closeImg = findViewById(R.id.close_img);
        closeImg.setOnClickListener(this);
        submitTv = findViewById(R.id.submit_tv);
        submitTv.setBackground(DrawableUtils.createRoundDrawable(context,
                Color.parseColor("#1C84EC"),100));
        submitTv.setOnClickListener(this);

        listView = findViewById(R.id.listView);
        adapter = new AssetsReceiveReturnAdapter(this);
        listView.setAdapter(adapter);

        // Stays 0 when the array could not be parsed; with three items the title reads as the list
        // string followed by (3).
        int length = 0;
        if(bookArray != null) {
            length  = bookArray.length();
        }
        if(scanType == 0) {
            titleTv.setText(getString(R.string.assets_receive_list)+"("+length+")");
            submitTv.setText(R.string.assets_receive_confirm);
        }else if(scanType == 1) {
            titleTv.setText(getString(R.string.assets_return_list)+"("+length+")");
            submitTv.setText(R.string.assets_return_confirm);
        }
        adapter.setData(bookArray);
    }
    private void readIntentExtras() {
        // The array is parsed first: if the bookArray extra is missing or not valid JSON, the
        // exception skips the remaining reads, leaving recordId and userId null and scanType 0.
        try {
            bookArray = new JSONArray(getIntent().getStringExtra("bookArray"));
            recordId = getIntent().getStringExtra("id");
            userId = getIntent().getStringExtra("userId");
            scanType = getIntent().getIntExtra("scanType",0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void initStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.TRANSPARENT);

        findViewById(R.id.top_layout).setPadding(0, ScreenUtils.getStatusBarHeight(context),0,0);
    }
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Id 1000 matches the showLoading call in submitBorrow and submitReturn.
        removeDialog(DIALOG_LOADING);
        // Failed requests arrive as an Error object; its message is shown and no confirmation
        // follows.
        if(result instanceof Error) {
            openNoticeLink(((Error) result).getMessage());
            return;
        }
        boolean isJson = result instanceof JSONObject;
        switch (taskType) {
            case TaskType_Asset_Borrow:
            case TaskType_Asset_Return:
                // Both request types end in the same confirmation; only its confirm button posts
                // the event and closes the screen with isFinish true.
                showMessageDialog(getString(R.string.lib_submit_tip), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Detail_Status));
                        finishWithResult(true);
                    }
                },null);
                break;
        }
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the ACTION_DOWN half of a back press is consumed here, so the default back
            // handling does not close the screen without setting a result.
            if(event.getAction()==KeyEvent.ACTION_DOWN){
                finishWithResult(false);

                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.close_img:
                finishWithResult(false);
                break;
            case R.id.submit_tv:
                // Receive submits through the borrow request and return through the return
                // request.
                if(scanType == 0) {
                    submitBorrow();
                }else if(scanType == 1){
                    submitReturn();
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_receive_return_list);
        setTopPaddingHeight(Color.parseColor("#F1F5FA"));
        // Extras must be read before initView, which uses scanType and bookArray to set the title,
        // button and list.
        readIntentExtras();
        initView();
    }
    public void finishWithResult(boolean isFinish) {
        Intent intent = new Intent();
        // A null array is sent back as an empty one, the string [], so the caller gets parsable
        // JSON either way.
        intent.putExtra("dataArray", (bookArray == null ? new JSONArray() : bookArray).toString());
        intent.putExtra("isFinish", isFinish);
        // RESULT_OK is set on both the cancel and success paths; isFinish is what tells them
        // apart.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    public void submitBorrow() {
        // Each item is reduced to its stockId, so an item with stockId A1 and a name becomes an
        // object holding only stockId A1; a missing stockId becomes an empty string through
        // optString.
        JSONArray array = new JSONArray();
        if(bookArray != null) {
            for (int i = 0; i < bookArray.length(); i++) {
                JSONObject object = new JSONObject();
                try {
                    object.put("stockId", bookArray.optJSONObject(i).optString("stockId"));
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The loading dialog is shown and the request is sent even when the array is empty.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildAssetBorrowParams(recordId, userId, array.toString());
        RequestParams.getInstance(this).startTask(params, this);
    }
    public void submitReturn() {
        // Same stockId-only payload as submitBorrow; only the params builder differs.
        JSONArray array = new JSONArray();
        if(bookArray != null) {
            for (int i = 0; i < bookArray.length(); i++) {
                JSONObject object = new JSONObject();
                try {
                    object.put("stockId", bookArray.optJSONObject(i).optString("stockId"));
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.assetReturnParams(recordId, userId, array.toString());
        RequestParams.getInstance(this).startTask(params, this);
    }
}
