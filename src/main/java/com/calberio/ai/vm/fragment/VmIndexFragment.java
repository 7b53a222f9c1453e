/*
 * Builds the home tab of the points section: a header with avatar, greeting, class, points and a
 * notice banner, above a short preview of points history. Opening the fragment starts a pull
 * refresh, whose listener fires three requests (points, history and messages), and all three
 * report back to onResult2, which tells them apart by task type. Points are kept in
 * VMSession.points, so onResume here and other tabs show the latest value. The "more" link
 * switches the hosting activity to its second tab, and the code image opens VMCodeActivity.
 */
package com.calberio.ai.vm.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.vm.VMCodeActivity;
import com.calberio.ai.vm.VMIndexActivity;
import com.calberio.ai.vm.VMSession;
import com.calberio.ai.vm.adapter.VmMsgAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VmIndexFragment extends BaseFragment implements View.OnClickListener {
    FullListView listView;
    VmMsgAdapter adapter;
    JSONArray records;
    /**
     * True while a pull refresh is in flight, so a history response replaces the list instead of
     * appending to it.
     */
    boolean refreshing;

    private TextView classTv;
    private TextView nameTv;
    private ImageView headImg;
    private TextView pointsTv;
    private ImageView qrcodeImg;
    private LinearLayout noticeLayout;
    private TextView noticeTv;
    private TextView moreTv;

    int page = 1;
    int pageSize = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the views and the list listener must exist before startRefresh, which
        // runs onRefresh and sends the requests.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vm_index, null);
        setupTopLayout();
        initView();
        initList();
        listView.startRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the cached points at once, so a value updated on another screen appears on return
        // without a new request.
        pointsTv.setText(VMSession.points);
    }

    private void initList() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {

            @Override
            public void onCountChanged(int totalCnt) {

            }

            @Override
            public void onRefresh() {
                // Resetting page to 1 keeps a refresh that follows earlier load-more calls from
                // asking for a later page.
                page = 1;
                refreshing = true;
                loadPoints();
                loadHistory();
                loadMessages();
            }

            @Override
            public void onLoadMore() {
                // Only the history is paged; points and the notice are fetched on refresh only.
                refreshing = false;
                page++;
                loadHistory();
            }

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }

        });

        adapter = new VmMsgAdapter(activity);
        listView.setAdapter(adapter);
    }

    private void loadHistory() {
        HashMap<String, Object> params = RequestParams.buildFutureBotHistoryListParams(page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void loadMessages() {
        HashMap<String, Object> params = RequestParams.futureBotMessageListParams(page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void loadPoints() {
        HashMap<String, Object> params = RequestParams.futureBotPointsParams();
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void setupTopLayout() {
        LinearLayout topLayout = rootView.findViewById(R.id.top_layout);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
        int width = ScreenUtils.getScreenWidth(activity);
        // The header height is the status bar plus 383 dp converted to pixels, and the top padding
        // pushes its content below the status bar; for example, a 60 px status bar and 1149 px for
        // the dp part give 1209 px.
        int height = statusBarHeight + DensityUtils.dip2px(activity, 383);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        topLayout.setLayoutParams(layoutParams);
        topLayout.setPadding(0, statusBarHeight, 0, 0);
    }

    private void initView() {
        View back = rootView.findViewById(R.id.back_img);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        classTv = rootView.findViewById(R.id.class_tv);
        nameTv = rootView.findViewById(R.id.name_tv);
        headImg = rootView.findViewById(R.id.head_img);
        pointsTv = rootView.findViewById(R.id.points_tv);
        qrcodeImg = rootView.findViewById(R.id.qrcode_img);
        noticeLayout = rootView.findViewById(R.id.notice_layout);
        noticeTv = rootView.findViewById(R.id.notice_tv);
        moreTv = rootView.findViewById(R.id.more_tv);
        moreTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        moreTv.getPaint().setAntiAlias(true);// 抗锯齿
        moreTv.setOnClickListener(this);

        // Header values come from VMSession, so the session must be filled before this fragment is
        // created.
        ImageLoader2.loadRoundedImage(VMSession.headImg, headImg,
                DensityUtils.dip2px(activity, 8),
                R.drawable.loading_bg);
        nameTv.setText(VMSession.greeting);
        classTv.setText(VMSession.className);
        noticeLayout.setBackground(DrawableUtils.getRoundDrawable(activity, Color.parseColor("#FFBC33"), 8));
        qrcodeImg.setOnClickListener(this);
    }

    @Override
    public void onResult2(ApiTask.TaskType tt, Object result) {
        super.onResult2(tt, result);
        if (activity == null) {
            return;
        }
        removeDialogById(BaseActivity.DIALOG_LOADING);
        // Every response ends the refresh animation, including the points and message replies, so
        // the spinner stops at the first of the three replies.
        listView.onRefreshComplete();

        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());

        } else {
            JSONObject data = null;
            if (result instanceof JSONObject) {
                data = (JSONObject) result;
            }
            // A success result that is not a JSON object turns load-more off and drops the
            // response.
            if (data == null) {
                listView.setRemoreable(false);
                return;
            }
            switch (tt) {
                case TaskTyep_FutureBot_History_List:
                    JSONArray array = data.optJSONArray("records");
                    if (refreshing) {
                        records = array;
                    } else {
                        records = CommonUtils.mergeJsonArrays(records, array);
                    }
                    if (array != null && array.length() == pageSize) {
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }
                    // the index page only previews the first three records
                    if (array != null && array.length() > 3) {
                        records = new JSONArray();
                        for (int i = 0; i < 3; i++) {
                            records.put(array.optJSONObject(i));
                        }
                    } else {
                        records = array;
                    }
                    // Load-more is switched off after the size check above, so the preview never
                    // pages; for example, a full page of 10 records still shows only the first 3
                    // and no load-more row.
                    listView.setRemoreable(false);
                    adapter.setData(records);
                    break;
                case TaskType_FutureBot_Points:
                    // Stored in the shared session so onResume here and the record fragment can
                    // show it without fetching it again.
                    VMSession.points = data.optString("points");
                    pointsTv.setText(VMSession.points);
                    break;
                case TaskType_FutureBot_Mmessage_List:
                    JSONArray recordsArray = data.optJSONArray("records");
                    // Only the first message is shown; INVISIBLE, unlike GONE, keeps the banner's
                    // space, so the header layout does not shift when there are no messages.
                    if (recordsArray != null && recordsArray.length() > 0) {
                        noticeLayout.setVisibility(View.VISIBLE);
                        noticeTv.setText(recordsArray.optJSONObject(0).optString("content"));
                    } else {
                        noticeLayout.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cast requires the host to be VMIndexActivity; the activity decides what tab
            // index 1 shows.
            case R.id.more_tv:
                ((VMIndexActivity) activity).selectTab(1);
                break;
            case R.id.qrcode_img:
                startActivity(new Intent(activity, VMCodeActivity.class));
                break;
        }
    }
}
