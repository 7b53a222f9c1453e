/*
 * Shows a paged list of video messages filtered by the read state passed to newInstance, and opens
 * the linked programme or video when a row's button is tapped. onCreate reads that state, builds
 * the list and adapter, and calls startRefresh on the list; the list's onRefresh and onLoadMore
 * callbacks drive refreshFirstPage and nextPage, which share the page and refreshing fields. Every
 * response comes back through onResult2, which replaces or appends to messages, decides whether
 * more pages can load, and toggles the empty label. Tapping a row sends a mark-read request and,
 * after a short delay, hides that row's unread dot locally.
 */
package com.calberio.ai.vod.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.vod.SuperPlayerActivity;
import com.calberio.ai.vod.VodProgrammeDetailActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ExpandableLayout;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodMessageFragment extends BaseFragment {

    private FullListView listView;
    private BaseAdapter adapter;
    private JSONArray messages;
    private TextView emptyTv;
    /**
     * Pages are 1-based; page is changed before each request so the request parameters carry the
     * new value.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * True for a first-page load and false for load-more; onResult2 uses it to choose replace or
     * append, and to decide whether a failure rolls page back.
     */
    private boolean refreshing;

    /**
     * Filled from the "isRead" argument in onCreate and sent with every list request.
     */
    private int readState = 0;

    /**
     * onCreate calls getArguments() without a null check, so the fragment must be built through
     * this method.
     */
    public static VodMessageFragment newInstance(int state) {
        VodMessageFragment fragment = new VodMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("isRead", state);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 获取消息列表
     */
    private void requestMessages() {
        // The list response arrives in onResult2 as TaskType_Video_Message_List.
        HashMap<String, Object> params = RequestParams.createVideoMessageListParams(readState, page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * 标记消息读取状态
     */
    private void requestMarkRead(String messageId, String userId, String studentId) {
        HashMap<String, Object> params = RequestParams.createMessageReadStatusParams(messageId, userId, studentId);
        // Only list responses get a case in onResult2, so a successful mark-read response changes
        // nothing there; a failed one only shows its error message.
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * 刷新第一页
     */
    private void refreshFirstPage() {
        // Resetting page and setting refreshing before the request makes the response replace the
        // whole list instead of appending to it.
        page = 1;
        refreshing = true;
        requestMessages();
    }

    /**
     * 获取下一页
     */
    private void nextPage() {
        // The page is advanced before the response arrives; if the request fails, onResult2 steps
        // it back. For example, a failed request for page 3 returns page to 2, so the next
        // load-more asks for page 3 again.
        page++;
        refreshing = false;
        requestMessages();
    }

    private void initView() {
        listView = rootView.findViewById(R.id.listView);
        emptyTv = rootView.findViewById(R.id.null_tv);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onRefresh() {
                refreshFirstPage();
            }

            @Override
            public void onLoadMore() {
                nextPage();
            }

            @Override
            public void onStateChanged(int state) {

            }
        });
        adapter = new BaseAdapter(activity) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    // Recycled row views skip inflation, so every field below is set again on each
                    // bind.
                    view = LayoutInflater.from(activity).inflate(R.layout.item_vod_message, null);
                }

                final JSONObject item = dataArray.optJSONObject(position);
                // Rows without a "user" object get no mark-read request and no change to the read
                // dot.
                final JSONObject user = item.optJSONObject("user");

                view.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundedDrawable(activity, 5, Color.WHITE, Color.parseColor("#ededed"), 1));
                TextView btn = view.findViewById(R.id.see_detail_tv);
                btn.setBackground(DrawableUtils.createRoundedDrawable(activity, 2, 0, Color.parseColor("#08b8bf"), 1));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // data_type 13 opens the programme detail with dataId as "id"; 11 and 12
                        // open the player with a JSON string such as {"id":"<dataId>"} as "data";
                        // any other type leaves intent null, so nothing opens and nothing is
                        // marked read.
                        int type = item.optInt("data_type");
                        Intent intent = null;
                        switch (type) {
                            case 13:
                                intent = new Intent(getActivity(), VodProgrammeDetailActivity.class);
                                intent.putExtra("id", item.optString("dataId"));
                                break;
                            case 12:
                            case 11:
                                try {
                                    JSONObject playData = new JSONObject();
                                    playData.put("id", item.optString("dataId"));
                                    intent = new Intent(getActivity(), SuperPlayerActivity.class);
                                    intent.putExtra("data", playData.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                        if (intent != null) {
                            startActivity(intent);
                            // The local flag is set 200 ms after the request is sent, without
                            // waiting for its response, so the dot disappears even if the server
                            // call fails.
                            if (user != null) {
                                requestMarkRead(item.optString("id"), user.optString("userId"), user.optString("studentUserId"));
                                // The Handler is created on the click's thread, the main thread,
                                // so the delayed notifyDataSetChanged runs where view updates are
                                // allowed.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The change is made in place on the row's user
                                            // object, so the rebind that follows reads isRead as
                                            // true and hides the dot.
                                            user.put("isRead", true);
                                            notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 200);
                            }
                        }
                    }
                });

                ImageView imgView = (ImageView) view.findViewById(R.id.message_image);
                // Types 11 and 12, the ones that open the player, show no image; other types load
                // the "img" URL with bg_banner_null as the placeholder.
                if (item.optInt("data_type") == 11 || item.optInt("data_type") == 12) {
                    imgView.setVisibility(View.GONE);
                } else {
                    imgView.setVisibility(View.VISIBLE);
                    String imgUrl = item.optString("img");
                    ImageLoader2.loadRoundedImage(imgUrl, imgView, 0, R.drawable.bg_banner_null);
                }

                ExpandableLayout expandableLayout = (ExpandableLayout) view.findViewById(R.id.text_content);
                expandableLayout.setTextGravity(Gravity.LEFT);
                expandableLayout.setBackgroundColor(Color.WHITE);
                expandableLayout.setTextColor(Color.parseColor("#282828"));
                expandableLayout.setVisibility(View.VISIBLE);
                expandableLayout.setIsPush(true);
                expandableLayout.setTextGravity(Gravity.LEFT);
                expandableLayout.setText(item.optString("content"));

                //时间
                TextView timeText = (TextView) view.findViewById(R.id.channel_resume_tv);
                String timeAgo = CommonUtils.formatTimeAgo(activity, item.optString("create_time"));
                // Shows the relative time from create_time, a space, then fileName.
                timeText.setText(timeAgo + " " + item.optString("fileName"));
                if (user != null) {
                    View readDot = view.findViewById(R.id.read_dot);
                    // optBoolean returns false when isRead is absent, so such rows show the unread
                    // dot.
                    if (user.optBoolean("isRead")) {
                        readDot.setVisibility(View.GONE);
                    } else {
                        readDot.setVisibility(View.VISIBLE);
                    }
                }
                // Both branches set visibility because a recycled view may carry the previous
                // row's state; only the first row shows the top line.
                if (position == 0) {
                    view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.top_line).setVisibility(View.GONE);
                }
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // This runs for every response, errors and mark-read included, so the list's loading
        // indicator always stops.
        listView.onLoadComplete();
        if (result instanceof Error) {
            // Only a failed load-more rolls page back; a failed refresh leaves page at 1.
            if (taskType == ApiTask.TaskType.TaskType_Video_Message_List && !refreshing) {
                page--;
            }
            showMessage(((Error) result).getMessage());
        } else {
            JSONObject json = null;
            // A result that is neither an Error nor a JSONObject is ignored after the loading
            // indicator stops.
            if (result instanceof JSONObject) {
                json = (JSONObject) result;
            }
            if (json != null) {
                switch (taskType) {
                    case TaskType_Video_Message_List:
                        JSONArray msgs = json.optJSONArray("data");
                        if (refreshing) {
                            messages = msgs;
                        } else {
                            // Load-more appends the new page's items to those already shown.
                            messages = CommonUtils.mergeJsonArrays(messages, msgs);
                        }
                        // With pageSize 10, a reply of 10 items enables load-more and a reply of 7
                        // disables it; if exactly 10 items remain, one more empty page is fetched
                        // before load-more is disabled.
                        if (msgs != null && msgs.length() == pageSize) {
                            listView.setRemoreable(true);
                        } else {
                            listView.setRemoreable(false);
                        }
                        listView.onLoadComplete();
                        adapter.setData(messages);

                        // The empty label reflects the merged list, not only the latest page.
                        if (messages == null || messages.length() <= 0) {
                            emptyTv.setVisibility(View.VISIBLE);
                        } else {
                            emptyTv.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readState = getArguments().getInt("isRead");
        // The view is built in onCreate instead of onCreateView, so rootView and listView exist
        // before startRefresh is called.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_message, null);
        initView();
        listView.startRefresh();
    }

}
