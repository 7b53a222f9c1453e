/*
 * Shows a paged, pull-to-refresh list of videos in one of three modes (own, received or public),
 * fixed by the "pageType" argument. onCreate builds the view, wires the tag-filter header and the
 * list, and starts a refresh. The list's refresh and load-more callbacks set page and isRefresh,
 * then loadVideoList sends a request with this fragment as callback. onResult2 uses the same page
 * and isRefresh to replace or append rows before handing dataArray to the adapter. The tag
 * picker's result (json) and the host activity's keyword narrow every later request.
 */
package com.calberio.ai.vod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.FileSizeUtils;
import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodListFragment extends BaseFragment {

    private FullListView listView;
    private VodVideoAdapter adapter;
    /**
     * Rows currently shown, read by position in getView; replaced on refresh, appended to on
     * load-more, and null until the first successful result.
     */
    private JSONArray dataArray;

    private TextView tagTv, nullTv;
    private ImageView checkTagClose;
    private static final int REQUEST_CODE_SELECT_TAG = 101;
    /**
     * Filter chosen in the tag picker, or null for no filter; its id fields are copied into each
     * request by loadVideoList.
     */
    private JSONObject json;
    /**
     * One-based page to request: reset to 1 on refresh, raised before load-more, and lowered again
     * when a load-more fails.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Tells onResult2 whether the response replaces dataArray or is merged onto it.
     */
    private boolean isRefresh = false;
    /**
     * Read from the arguments in onCreate; any value other than the first two constants selects
     * the public-list request in loadVideoList.
     */
    private int pageType;
    public static final int TYPE_VIDEO_LIST = 1;
    public static final int TYPE_RECEIVE_VIDEO_LIST = 2;

    public static final int TYPE_PUBLIC_VIDEO_LIST = 3;
    /**
     * Search text taken from the host activity on Event_Video; null until that event arrives.
     */
    private String keyword;

    /**
     * The type goes into the arguments bundle rather than a field, because onCreate reads it from
     * there and Android restores arguments when it recreates the fragment.
     */
    public static VodListFragment newInstance(int type) {
        VodListFragment fragment = new VodListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageType", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Formats seconds as mm:ss, or as HH:mm:ss from one hour up
    public static String formatDuration(int second) {
        SimpleDateFormat dateFormat = null;
        // SimpleDateFormat formats a millisecond time value, so seconds are scaled: 125 becomes
        // 125000.
        long min = second * 1000;
        if (second >= 3600) {
            dateFormat = new SimpleDateFormat("HH:mm:ss");

        } else {
            dateFormat = new SimpleDateFormat("mm:ss");
        }
        // GMT keeps the device offset out of the result: 125000 ms prints as 02:05, and 3725
        // seconds prints as 01:02:05 with the hour pattern.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return dateFormat.format(min);
    }

    /**
     * Binds one video row per entry of the fragment's dataArray; the click handler opens the
     * player and clears the unread mark.
     */
    private class VodVideoAdapter extends BaseAdapter {

        public VodVideoAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Recycled rows keep the previous item's state, so every view below is reset on
                // each bind.
                view = LayoutInflater.from(context).inflate(R.layout.item_message_video, null);
            }
            // This local json is the row's data and hides the fragment's filter field of the same
            // name inside getView and the click listener.
            JSONObject json = dataArray.optJSONObject(position);
            ImageView imageView = view.findViewById(R.id.imageView);
            TextView titleTv = view.findViewById(R.id.title_tv);
            TextView countTv = view.findViewById(R.id.desc_tv);
            TextView durationTv = view.findViewById(R.id.duration_tv);
            LinearLayout tagLayout = view.findViewById(R.id.tag_layout);

            View readDot = view.findViewById(R.id.read_dot);
            ImageView typeImg = view.findViewById(R.id.type_img);
            TextView unameTv = view.findViewById(R.id.author_tv);


            // The unread dot is only managed for received and public lists; a play_status of 1
            // shows it, and a click on the row clears it.
            if (pageType == TYPE_RECEIVE_VIDEO_LIST || pageType == TYPE_PUBLIC_VIDEO_LIST) {
                if (json.optInt("play_status") == 1) {
                    readDot.setVisibility(View.VISIBLE);
                } else {
                    readDot.setVisibility(View.GONE);
                }
            }

            titleTv.setText(json.optString("fileName"));
            // createTime is shown as sent; fileSize is passed through FileSizeUtils, so a missing
            // value prints as the formatting of 0.
            countTv.setText(json.optString("createTime") + "   " + FileSizeUtils.formatSize(json.optLong("fileSize")));
            ImageLoader2.loadRoundedImage(json.optString("coverUrl"), imageView, DensityUtils.dp2px(context, 5f), R.drawable.bg_topic_hor_null);
            durationTv.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#55000000"), 2));
            // duration is in seconds, e.g. 3725 shows as 01:02:05.
            durationTv.setText(formatDuration(json.optInt("duration")));


            // Picks the creator name field matching the app language.
            if (RequestParams.isChinese(activity)){
                unameTv.setText(json.optString("createName_zh"));
            }else {
                unameTv.setText(json.optString("createName_en"));
            }

            if (json.optInt("isPublicVideo") == 1){
                typeImg.setImageResource(R.drawable.icon_vod_public);
            }else {
                typeImg.setImageResource(R.drawable.icon_vod_private);

            }
            // Collect phase, course, categories and units as tag labels
            JSONArray jsonArray = new JSONArray();
            try {
                if (!TextUtils.isEmpty(json.optString("phaseNames"))) {
                    JSONObject phJson = new JSONObject();
                    phJson.put("name", json.optString("phaseNames"));
                    jsonArray.put(phJson);
                }

                if (!TextUtils.isEmpty(json.optString("courseName"))) {
                    JSONObject corJson = new JSONObject();
                    corJson.put("name", json.optString("courseName"));
                    jsonArray.put(corJson);
                }

                if (json.optJSONArray("categoryList") != null && json.optJSONArray("categoryList").length() > 0) {
                    for (int i = 0; i < json.optJSONArray("categoryList").length(); i++) {
                        JSONObject cateJson = new JSONObject();
                        cateJson.put("name", json.optJSONArray("categoryList").optString(i));
                        jsonArray.put(cateJson);
                    }
                }
                if (json.optJSONArray("unitList") != null && json.optJSONArray("unitList").length() > 0) {
                    for (int i = 0; i < json.optJSONArray("unitList").length(); i++) {
                        JSONObject unitJson = new JSONObject();
                        unitJson.put("name", json.optJSONArray("unitList").optString(i));
                        jsonArray.put(unitJson);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Clears chips left over from the recycled row before adding this row's labels.
            tagLayout.removeAllViews();
            for (int i = 0; i < jsonArray.length(); i++) {
                TextView textView = new TextView(context);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                textView.setPadding(DensityUtils.dp2px(context, 5f), DensityUtils.dp2px(context, 1f), DensityUtils.dp2px(context, 5f), DensityUtils.dp2px(context, 1f));
                textView.setBackground(DrawableUtils.getStrokeDrawable(context, 2, 0,
                        Color.parseColor("#949494"), 1));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, DensityUtils.dp2px(context, 5f), 0);
                textView.setLayoutParams(layoutParams);
                textView.setTextColor(Color.parseColor("#949494"));
                textView.setText(jsonArray.optJSONObject(i).optString("name"));


                tagLayout.addView(textView);
            }

            // The else branch must set click_bg, or a recycled row would keep the highlight of a
            // checked item.
            if (json.optBoolean("isCheck")) {
                view.setBackgroundColor(Color.parseColor("#c4e2ff"));
            } else {
                view.setBackgroundResource(R.drawable.click_bg);

            }


            // The listener is rebuilt on each bind so that it captures this row's json and not one
            // from an earlier position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SuperPlayerActivity.class);
                    // The player gets the whole row as a JSON string, and the public flag is added
                    // only in the public mode.
                    intent.putExtra("data", json.toString());
                    intent.putExtra("isBackOpenWindows", false);
                    if (pageType == TYPE_PUBLIC_VIDEO_LIST){
                        intent.putExtra("isPublicVideo", "1");
                    }
                    startActivity(intent);
                    // Clears the unread flag in the same object that dataArray holds, so the
                    // redraw hides the dot; no request reports it here.
                    if (json.optInt("play_status") == 1) {
                        try {
                            json.put("play_status", 0);
                            notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            return view;
        }
    }

    private void initListView() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // The list drives paging through these callbacks; scroll and item-click events are ignored
        // because each row sets its own click listener.
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                isRefresh = true;
                page = 1;
                loadVideoList();
            }

            @Override
            public void onLoadMore() {
                isRefresh = false;
                // The page number advances before the request is sent, so loadVideoList asks for
                // the page after the last one loaded.
                page++;
                loadVideoList();
            }

            @Override
            public void onScroll(int lastItem) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // The adapter is attached with no data; rows appear only after onResult2 calls setData.
        adapter = new VodVideoAdapter(activity);
        listView.setAdapter(adapter);
    }

    /**
     * Builds the request for the current mode, page and keyword, then adds the filter ids when a
     * tag filter is set; keys missing from the filter are sent as empty strings by optString.
     */
    private void loadVideoList() {
        HashMap<String, Object> params;
        if (pageType == TYPE_VIDEO_LIST) {
            params = RequestParams.createVideoListParams("", keyword, page, pageSize);
        } else if (pageType == TYPE_RECEIVE_VIDEO_LIST) {
            params = RequestParams.buildReceiveVideoListParams("", keyword, page, pageSize);
        } else {
            params = RequestParams.videoPublicListParams("", keyword, page, pageSize);

        }
        if (json != null) {
            params.put("phaseCodes", json.optString("phaseCodes"));
            params.put("subjectIds", json.optString("subjectIds"));
            params.put("categoryIds", json.optString("categoryIds"));
            params.put("unitIds", json.optString("unitIds"));
        }

        // The response comes back through onResult2, because this fragment is passed as the
        // callback.
        RequestParams.getInstance(activity).startTask(params, this);
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialogById(BaseActivity.DIALOG_LOADING);

        listView.stopRefresh();
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            // Undoing the increment made by onLoadMore makes the next load-more ask for the same
            // page again; a failed refresh keeps page at 1 and leaves the old rows on screen.
            if (!isRefresh && page > 1) {
                page--;
            }
            return;
        }

        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        if (json != null) {
            switch (taskType) {
                case TaskType_Video_List:
                case TaskType_Video_Receive_Video_List:
                case TaskType_Video_Public_Video_list:

                    JSONArray arr = json.optJSONArray("list");
                    // On a refresh the new page replaces all rows, and becomes null if the
                    // response has no "list" array.
                    if (isRefresh) {
                        dataArray = arr;
                    } else {
                        dataArray = CommonUtils.mergeJsonArrays(dataArray, arr);
                    }
                    // A short page marks the end: with pageSize 10, a reply of 7 rows turns
                    // load-more off, while exactly 10 leaves it on and the next empty reply turns
                    // it off.
                    if (arr == null || arr.length() < pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }

                    if (dataArray != null && dataArray.length() > 0) {
                        nullTv.setVisibility(View.GONE);
                    } else {
                        nullTv.setVisibility(View.VISIBLE);
                    }


                    adapter.setData(dataArray);
                    // Posts Event_Video_Status with this class as payload after each list update.
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Video_Status, getClass()));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_TAG:
                    try {
                        if (!TextUtils.isEmpty(data.getStringExtra("data"))) {
                            // A new filter replaces the old one fully; the close icon appears only
                            // for a non-empty label, and a list refresh follows.
                            json = new JSONObject(data.getStringExtra("data"));
                            tagTv.setText(json.optString("checkString"));
                            if (!TextUtils.isEmpty(json.optString("checkString"))) {
                                checkTagClose.setVisibility(View.VISIBLE);
                            }
                            listView.startRefresh();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_grllery, null);
        pageType = getArguments().getInt("pageType");

        rootView.findViewById(R.id.head_class_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, VodSelectTagActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT_TAG);
            }
        });
        tagTv = rootView.findViewById(R.id.tag_tv);
        checkTagClose = rootView.findViewById(R.id.check_tag_close);
        // Clearing json makes the next request go out without filter ids, and the list is
        // refreshed at once.
        checkTagClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagTv.setText("");
                checkTagClose.setVisibility(View.GONE);
                json = null;
                listView.startRefresh();
            }
        });

        // Must be found before the first result arrives, because onResult2 toggles it on every
        // response.
        nullTv = rootView.findViewById(R.id.null_tv);


        initListView();
        listView.startRefresh();
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case Event_Video:
                keyword = ((VodVideoGrlleryActivity)activity).getKeyword();
                // The check covers an event that arrives before onCreate has created the list.
                if (listView != null) {
                    listView.startRefresh();
                }

                break;
            default:
                break;
        }
    }
}
