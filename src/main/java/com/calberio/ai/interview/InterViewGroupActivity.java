/*
 * Shows the sign-in list for one group, using the group id, names and date label passed in by the
 * launching intent. A header shows the group's counts and has a control that signs in the whole
 * group after confirmation. The list is paged: a refresh resets to page one and replaces the
 * records, and load-more asks for the next page and appends it. The page, isRefresh and records
 * fields are shared between the list callbacks and onResult2, which routes each answer by task
 * type to the list, the header counts, or a new refresh after a batch sign-in.
 */
package com.calberio.ai.interview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.interview.adapter.InterViewUserAdapter;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterViewGroupActivity extends BaseActivity implements View.OnClickListener {

    private TextView dateText;
    private ImageView qrcodeButton;
    private ImageView msgButton;
    private ImageView searchButton;
    private FullListView listView;
    private InterViewUserAdapter adapter;
    private Date date;
    /**
     * One-based page number. It goes up on load-more, goes back to 1 on refresh, and is rolled
     * back when a load-more fails.
     */
    private int page = 1;
    /**
     * Also the threshold for paging: only a page of exactly this many records turns load-more on.
     */
    private int pageSize = 10;
    private View headView;
    /**
     * Set by whichever list callback ran last, and read when the page answer arrives to choose
     * between replacing and appending.
     */
    private boolean isRefresh;
    /**
     * Every record loaded since the last refresh, and the array the adapter is given each time.
     */
    private JSONArray records;

    private TextView allNumText;
    private TextView yesNumText;
    private TextView noNumText;

    private String groupId;
    private String sessionName;
    private String groupName;
    /**
     * Shown as received in the date label. No request on this screen sends it.
     */
    private String dateStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inter_view_group);
        readIntentExtras();
        initView();
        initHeadView();
        initListView();
        listView.startRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        listView.startRefresh();
    }

    private void readIntentExtras() {
        date = new Date();
        groupId = getIntent().getStringExtra("groupId");
        sessionName = getIntent().getStringExtra("sessionName");
        groupName = getIntent().getStringExtra("groupName");
        dateStr = getIntent().getStringExtra("dateStr");
    }

    private void initView() {
        ((TextView)findViewById(R.id.title_tv)).setText(groupName);
        ((TextView)findViewById(R.id.subtitle_tv)).setText(sessionName);
        findViewById(R.id.back_btn).setOnClickListener(this);
        qrcodeButton = findViewById(R.id.menu_qrcode);
        msgButton = findViewById(R.id.menu_msg);
        searchButton = findViewById(R.id.menu_search);

        qrcodeButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);

        qrcodeButton.setOnClickListener(this);
        msgButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        dateText = findViewById(R.id.date_tv);
        // The label comes straight from the intent and is not recomputed from a date.
        dateText.setText(dateStr);
    }

    private void initHeadView() {
        headView = LayoutInflater.from(context).inflate(R.layout.layout_interview_head, null);
        headView.findViewById(R.id.all_num_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.WHITE, 8));
        headView.findViewById(R.id.yes_num_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.WHITE, 8));
        headView.findViewById(R.id.no_num_layout).setBackground(DrawableUtils.createRoundedBackground(context, Color.parseColor("#FFEAF1"), 8));
        // The operate area, which holds the sign-in-all control, is made visible only on this
        // screen's header.
        headView.findViewById(R.id.operate_layout).setVisibility(View.VISIBLE);
        allNumText = headView.findViewById(R.id.all_num_tv);
        yesNumText = headView.findViewById(R.id.yes_num_tv);
        noNumText = headView.findViewById(R.id.no_num_tv);
        headView.findViewById(R.id.all_sign_in_tv).setOnClickListener(this);
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // isRefresh and page must be set before the requests go out, because onResult2
                // reads them when the page answer arrives.
                isRefresh = true;
                page = 1;
                reloadOverview();
                reloadGroupPage();
            }

            @Override
            public void onLoadMore() {
                // The page number moves forward before the request, so an error answer has to step
                // it back.
                isRefresh = false;
                page += 1;
                reloadGroupPage();
            }

            @Override
            public void onScrollStateChanged(int index) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        adapter = new InterViewUserAdapter(context);
        listView.setAdapter(adapter);
        listView.addHeadView(headView);
    }

    private void batchSignIn() {
        // The loading dialog opened here is closed at the top of onResult2, whatever the answer
        // is.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildBatchSignInParams(groupId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void reloadOverview() {
        // Keyed by group id with an empty date argument, so the counts cover the group instead of
        // one day.
        HashMap<String, Object> params = RequestParams.buildSignInOverviewParams(groupId,"");
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void reloadGroupPage() {
        // Uses the current page and pageSize fields, so callers set page before calling this.
        HashMap<String, Object> params = RequestParams.buildSignInGroupListParams(groupId, page, pageSize);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * optInt falls back to 0, so missing counts are shown as "0".
     */
    private void showOverview(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                int all = jsonObject.optInt("count");
                int yes = jsonObject.optInt("signInCount");
                int no = jsonObject.optInt("notSignInCount");
                allNumText.setText(all + "");
                yesNumText.setText(yes + "");
                noNumText.setText(no + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        // Any answer, including the batch sign-in answer, ends the refresh animation and closes
        // the loading dialog.
        listView.finishRefresh();
        if (result instanceof Error) {
            // A failed load-more steps page back so the next load-more asks for the same page
            // again. For example, if page 2 fails, page returns to 1 and the next load-more
            // requests 2. A failed refresh keeps page at 1.
            if (taskType == ApiTask.TaskType.TaskType_Admissions_Sign_In_Group_List && !isRefresh && page > 1) {
                page--;
            }
            Error error = (Error) result;
            openNoticeLink(error.getMessage());
        } else {
            JSONObject jsonObject = null;
            if (result instanceof JSONObject) {
                jsonObject = (JSONObject) result;
            }
            if (jsonObject != null)
                switch (taskType) {
                    case TaskType_Admissions_Sign_In_Group_List: {
                        JSONArray list = jsonObject.optJSONArray("records");

                        // A refresh replaces everything loaded before, and load-more appends the
                        // new page to the records already held.
                        if (isRefresh) {
                            records = list;
                        } else {
                            records = CommonUtils.mergeJsonArrays(records, list);
                        }
                        // a full page means there may be more to load
                        if (list != null && list.length() == pageSize) {
                            listView.setRemoreable(true);
                        } else {
                            listView.setRemoreable(false);
                        }
                        adapter.setData(records);
                    }
                    break;
                    case TaskType_Admissions_Sign_In_Overview: {
                        showOverview(jsonObject);
                    }
                    break;
                    case TaskType_Admissions_Sign_In_Batch_Sign_In: {
                        if (listView != null) {
                            // A completed batch sign-in triggers a full refresh, which reloads the
                            // header counts and page one of the list.
                            listView.startRefresh();
                        }
                    }
                    break;
                    default:
                        break;
                }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all_sign_in_tv:
                // Asks for confirmation first; only the confirm button sends the batch request,
                // and cancel does nothing.
                showMessageDialog(getString(R.string.iv_tips_checkin_all), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        batchSignIn();
                    }
                }, new MsgDialog.CancelListener() {
                    @Override
                    public void onClick() {

                    }
                });
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.menu_qrcode:
                Intent openCameraIntent = new Intent(this, MipcaActivityCapture.class);
                openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openCameraIntent.putExtra("getNotice", true);
                // Opens the same scanner as the day screen, with request code 1005 and the
                // getNotice extra.
                startActivityForResult(openCameraIntent, 1005);
                break;

            case R.id.menu_search:
                Intent search = new Intent(this, InterViewSearchActivity.class);
                startActivity(search);
                break;
            default:
                break;
        }
    }
}
