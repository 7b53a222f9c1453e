/*
 * Shows the videos related to one detail item in a pull-to-refresh list, with a header built from
 * the detail JSON passed in as an argument. onCreate parses that JSON, inflates the layout, wires
 * up the list and header in initView, and starts the first request with the spinner showing.
 * Pull-to-refresh repeats the same request. onResult2 stops the spinner, replaces the adapter's
 * rows with the response list, and hides the header title when there are no rows.
 */
package com.calberio.ai.vod.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.vod.adapter.VodDetailRelatedAdapter;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import com.utils.widget.ycrefreshviewlib.inter.FooterViewCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodDetailRelatedFragment extends BaseFragment {
    private YCRefreshView refreshView;
    private JSONObject detailData;
    private TextView headTitleTv;
    private VodDetailRelatedAdapter relatedAdapter;

    public static VodDetailRelatedFragment newInstance(String detailData, String contentId) {
        VodDetailRelatedFragment fragment = new VodDetailRelatedFragment();
        Bundle args = new Bundle();
        args.putString("data", detailData);
        args.putString("id", contentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the argument is not valid JSON, detailData stays null and the header shows only
            // its static layout.
            detailData = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_index, null);
        initView();
        refreshRelatedData();
    }

    private void requestRelatedVideos() {
        // The id argument is read on every request, so each refresh asks for the same item.
        HashMap<String, Object> params = RequestParams.buildVideoShareListParams(getArguments().getString("id"));
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void refreshRelatedData() {
        refreshView.setRefreshing(true);
        requestRelatedVideos();
    }

    private void initView() {
        refreshView = rootView.findViewById(R.id.yc_refresh_view);
        refreshView.setLayoutManager(new LinearLayoutManager(activity));
        relatedAdapter = new VodDetailRelatedAdapter(activity);
        refreshView.setAdapterWithProgress(relatedAdapter);
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh calls the request directly, without calling setRefreshing first.
                requestRelatedVideos();
            }
        });
        // The header is a single view above the related rows. headTitleTv is captured when it is
        // bound so that onResult2 can toggle it later.
        relatedAdapter.addHeader(new FooterViewCreator() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return LayoutInflater.from(activity).inflate(R.layout.layout_vod_related_head, null);
            }

            @Override
            public void onBindView(View convertView) {
                // Captured before the null check so the title can still be toggled when the detail
                // data failed to parse.
                headTitleTv = convertView.findViewById(R.id.head_title);
                if (detailData == null) {
                    return;
                }
                TextView resumeTv = convertView.findViewById(R.id.resume_tv);
                resumeTv.setText(getString(R.string.vod_description) + detailData.optString("summary"));
                // An empty or missing summary falls back to the "none" text after the description
                // label.
                if (TextUtils.isEmpty(detailData.optString("summary"))) {
                    resumeTv.setText(getString(R.string.vod_description) + getString(R.string.vod_none));
                }
                ImageView userHeadImg = convertView.findViewById(R.id.user_head_img);
                TextView userNameTv = convertView.findViewById(R.id.user_name_tv);
                TextView userResumeTv = convertView.findViewById(R.id.user_resume_tv);
                // The creator name comes from the zh or en field depending on the app locale.
                if (RequestParams.isChineseLocale(activity)) {
                    userNameTv.setText(detailData.optString("createName_zh"));
                } else {
                    userNameTv.setText(detailData.optString("createName_en"));
                }
                userResumeTv.setText(detailData.optString("userSummary"));
                ImageLoader2.loadImage(detailData.optString("head_img"), userHeadImg, ImageLoader2.STYLE_HEAD);
                LinearLayout userLayout = convertView.findViewById(R.id.createUserLayout);
                userLayout.setBackground(DrawableUtils.createRoundedDrawable(activity, Color.parseColor("#f3f4f5"), 4));
            }
        });
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object ret) {
        super.onResult2(taskType, ret);
        refreshView.setRefreshing(false);
        if (ret instanceof Error) {
            showMessage(((Error) ret).getMessage());
        } else {
            JSONObject jsonObjectRet = null;
            if (ret instanceof JSONObject) {
                jsonObjectRet = (JSONObject) ret;
            }
            if (jsonObjectRet == null) {
                return;
            }
            switch (taskType) {
                case TaskType_Video_Share_List:
                    List<JSONObject> itemList = new ArrayList<>();
                    JSONArray shareList = jsonObjectRet.optJSONArray("list");
                    for (int i = 0; i < shareList.length(); i++) {
                        itemList.add(shareList.optJSONObject(i));
                    }
                    // Clear followed by addAll replaces the rows rather than appending them, since
                    // every request fetches the whole list.
                    relatedAdapter.clear();
                    relatedAdapter.addAll(itemList);
                    // Null until the header has been bound. The title is shown only when there are
                    // related rows.
                    if (headTitleTv != null) {
                        if (relatedAdapter.getAllData().size() == 0) {
                            headTitleTv.setVisibility(View.GONE);
                        } else {
                            headTitleTv.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    }
}
