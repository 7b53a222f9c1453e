/*
 * Shows a paged list of on-demand videos fetched from the server, narrowed by a typed keyword and
 * an optional tag filter, and either opens a video in the player or, in selection mode, lets the
 * user check videos up to a limit and return them. The list view's refresh and load-more callbacks
 * set page and refreshing, then call requestVideoList. The response comes back in onResult2, which
 * replaces or appends videoList and hands it to the adapter. The keyword, the filter and the tag
 * close button each ask the list to refresh. Checked state lives as an "isCheck" flag on the video
 * JSON objects: the adapter's click handler sets it, and getCheckedJson collects it when the
 * activity finishes.
 */
package com.calberio.ai.vod;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.ToastUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.widget.RoundCornerImageView;

import com.utils.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodVideoListActivity extends BaseActivity implements View.OnClickListener {
    private FullListView listView;
    private VideoListAdapter adapter;
    /**
     * Every video loaded so far, in display order; null until the first successful response.
     */
    private JSONArray videoList;
    private TextView emptyText;
    /**
     * True while the pending request is a refresh of page 1, false for load-more; onResult2 uses
     * it to choose between replacing and appending.
     */
    private boolean refreshing;
    private int page=1;
    private int pageSize = 10;
    private TextView searchButton;
    private EditText searchEdit;
    private String keyword;
    /**
     * Read once from the "isCheck" intent extra; when true, row taps toggle selection instead of
     * opening the player.
     */
    private boolean selectMode;
    /**
     * Tag filter returned by VodSelectTagActivity; null means no filter, so no params_* keys are
     * sent.
     */
    private JSONObject filter;

    private TextView tagText;
    private ImageView tagCloseButton;

    private static final int REQUEST_SELECT_TAG = 101;
    /**
     * Builds a JSON array string of the loaded videos whose "isCheck" is true, in list order;
     * gives "[]" before anything has loaded.
     */
    private String getCheckedJson(){
        if(videoList==null){
            return new JSONArray().toString();
        }
        JSONArray checkedArray = new JSONArray();
        for (int i = 0; i < videoList.length(); i++) {
            if(videoList.optJSONObject(i).optBoolean("isCheck")){
                checkedArray.put(videoList.optJSONObject(i));
            }
        }
        return checkedArray.toString() ;
    }

    /**
     * Renders a length in seconds by formatting the millisecond count as a UTC time of day, so
     * epoch zero prints as zero. For example, 125 gives "02:05" and 3725 gives "01:02:05".
     * SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds.
     */
    public static String formatDuration(int seconds) {
        SimpleDateFormat dateFormat;

        if (seconds >= 3600) {
            // 如果时间超过一小时，使用 HH:mm:ss 格式
            dateFormat = new SimpleDateFormat("HH:mm:ss");
        } else {
            // 如果时间少于一小时，使用 mm:ss 格式
            dateFormat = new SimpleDateFormat("mm:ss");
        }

        // 设置为 UTC 时区，避免时区差异
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        // 使用 SimpleDateFormat 格式化时间
        return dateFormat.format(seconds * 1000);
    }

    private void initListView(){
        listView = findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        // The list view drives paging through these callbacks, and both of them feed
        // requestVideoList.
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onScroll(int firstVisibleItem) {

            }

            @Override
            public void onRefresh() {

                refreshing = true;
                // A refresh always restarts from the first page; onResult2 then replaces videoList
                // rather than merging into it.
                page = 1;
                requestVideoList();
            }

            @Override
            public void onLoadMore() {

                refreshing = false;
                // The page is advanced before the request; onResult2 steps it back if this
                // load-more fails.
                page++;
                requestVideoList();
            }
        });

        adapter = new VideoListAdapter(this);
        listView.setAdapter(adapter);
    }

    private void requestVideoList(){
        // Sends the current keyword, page and page size. The filter's four id lists are added only
        // when a tag filter is set, read with optString, so a missing key is sent as an empty
        // string.
        HashMap<String, Object> hashMap = RequestParams.createVideoListParams("", keyword, page, pageSize);
        if(filter!=null){
            hashMap.put("params_phaseCodes", filter.optString("phaseCodes"));
            hashMap.put("params_subjectIds", filter.optString("subjectIds"));
            hashMap.put("params_categoryIds", filter.optString("categoryIds"));
            hashMap.put("params_unitIds", filter.optString("unitIds"));
        }
        // The activity is passed as the callback target, so the reply arrives in onResult2.
        RequestParams.getInstance(this).startTask(hashMap,this);
    }

    private void initSearch(){
        searchEdit.setText("");

        // 监听内容变化的回调接口，目前不做任何处理。
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 在文本变化之前调用
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 在文本变化时调用
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 文本变化之后调用
            }
        });

        //设置为3，表示搜索键。用户输入或选择后的文本会触发这个输入法事件。
        // 这个操作告诉系统，当用户点击键盘上的搜索按钮时，应该触发一个事件。
        // 在搜索框EditText中，这通常用于执行搜索操作。
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // 设置文本输入类型为普通文本。
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        // The search IME action is the only trigger for a search. It stores the trimmed text as
        // the keyword used by every later request, including load-more pages, and then refreshes.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 处理搜索键的回调方法。
                // 如果用户点击了搜索键，可以执行相应的搜索操作。
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // 执行搜索操作：记录关键字并刷新列表。
                    keyword = searchEdit.getText().toString().trim();
                    listView.refresh();

                    // 隐藏输入法
                    CommonUtils.hideKeyboard(VodVideoListActivity.this);

                    // 返回 true 表示消耗掉本次事件，不再往下继续传递；返回 false 代表事件仍会继续往下继续。
                    return true;
                }
                // 如果不是搜索键，让系统继续处理其他事件。
                return false;
            }
        });
    }

    /**
     * Wires the header controls. initSearch must run after searchEdit has been looked up here.
     */
    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener(this);
        searchEdit = (EditText)findViewById(R.id.et_search);
        // Gives the search box a light grey rounded background built in code.
        searchEdit.setBackground(DrawableUtils.createRoundBackground(context, Color.parseColor("#f8f8f8"),20));
        searchButton = (TextView)findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);

        tagText = findViewById(R.id.tag_tv);
        findViewById(R.id.head_class_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VodVideoListActivity.this,VodSelectTagActivity.class);
                // The chosen tags come back through onActivityResult under REQUEST_SELECT_TAG.
                startActivityForResult(intent, REQUEST_SELECT_TAG);
            }
        });

        tagCloseButton = findViewById(R.id.check_tag_close);
        tagCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the tag also drops the filter, so the refresh that follows loads the
                // unfiltered list.
                tagText.setText("");
                tagCloseButton.setVisibility(View.GONE);
                filter = null;
                listView.refresh();
            }
        });

        emptyText = findViewById(R.id.null_tv);
        initSearch();
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        // The loading dialog and the list's loading indicator are cleared before the result is
        // checked, so they end on failure as well.
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        listView.finishLoading();

        // On an Error, the message is shown through openNoticeLink and the current list stays on
        // screen unchanged.
        if(result instanceof Error){
            Error error = (Error) result;
            // A failed load-more asks for the same page again next time.
            if(!refreshing && page > 1){
                page--;
            }
            openNoticeLink(error.getMessage());
            return;
        }

        JSONObject data = null;
        if(result instanceof JSONObject){
            data = (JSONObject)result;
        }

        if(data!=null){
            switch (taskType){
                case TaskType_Video_List:{
                    JSONArray list_data = data.optJSONArray("list");
                    if(refreshing){
                        // A refresh discards the previous array, so any isCheck flags on earlier
                        // items are lost.
                        videoList = list_data;
                    }
                    else {
                        // Load-more appends the new page through CommonUtils.mergeJsonArrays.
                        videoList = CommonUtils.mergeJsonArrays(videoList, list_data);
                    }

                    // A full page means more may exist. With pageSize 10, a reply of 10 items
                    // keeps load-more enabled, while 7 items or a missing "list" turns it off.
                    if (list_data!=null && list_data.length() >= pageSize) {
                        listView.setRemoreable(true);
                    } else {
                        listView.setRemoreable(false);
                    }

                    // The empty-state text depends on the whole accumulated list, not only the
                    // latest page.
                    if(videoList==null || videoList.length()<=0){
                        emptyText.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyText.setVisibility(View.GONE);
                    }

                    adapter.setData(videoList);
                }
                default:break;
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results leave the current filter in place.
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case REQUEST_SELECT_TAG:
                {
                    try {
                        // An empty or missing "data" extra changes nothing; malformed JSON is only
                        // logged, and the old filter stays.
                        if(!TextUtils.isEmpty(intent.getStringExtra("data"))) {
                            filter = new JSONObject(intent.getStringExtra("data"));
                            tagText.setText(filter.optString("checkString"));
                            // The close button is shown only for a non-empty "checkString". It is
                            // not hidden here when the string is empty.
                            if (!TextUtils.isEmpty(filter.optString("checkString"))) {
                                tagCloseButton.setVisibility(View.VISIBLE);
                            }
                            listView.refresh();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            // Finishes with RESULT_OK and the checked videos as a JSON array string under
            // "checkData"; if nothing is checked, this is "[]".
            case R.id.search_btn:
                Intent intent = new Intent();
                intent.putExtra("checkData", getCheckedJson());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 始终隐藏软键盘，键盘弹出时平移窗口内容。
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_vod_video_list);
        selectMode = getIntent().getBooleanExtra("isCheck", false);
        initView();
        initListView();
        // Triggers the first load once both the views and the adapter exist; initListView must run
        // before this.
        listView.refresh();
    }

    /**
     * Binds each video JSON object to a recycled row: cover, title, duration, author line, tag
     * chips, public badge and selection highlight.
     */
    private class VideoListAdapter extends BaseAdapter {

        public VideoListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view==null){
                // Only a new view is inflated; recycled rows keep their child views but are fully
                // rebound below.
                view = LayoutInflater.from(context).inflate(R.layout.listcell_message_video, null);
            }

            JSONObject item = dataArray.optJSONObject(i);

            LinearLayout contentLayout = view.findViewById(R.id.content_layout);
            LinearLayout topLayout = view.findViewById(R.id.top_layout);

            RoundCornerImageView imageView = view.findViewById(R.id.imageView);
            imageView.setRounds(DensityUtils.dpToPx(VodVideoListActivity.this.context, 8.0f));
            imageView.setAllRounds(true);
            TextView titleTv = view.findViewById(R.id.title_tv);
            TextView descTv = view.findViewById(R.id.desc_tv);
            TextView durationTv = view.findViewById(R.id.duration_tv);
            LinearLayout tagLayout = view.findViewById(R.id.tag_layout);
            ImageView typeView = view.findViewById(R.id.type_img);
            TextView authorTv = view.findViewById(R.id.author_tv);

            // The top section of the shared row layout is always hidden in this list, and the
            // content area is set to white.
            topLayout.setVisibility(View.GONE);
            contentLayout.setBackgroundColor(Color.WHITE);

            titleTv.setText(item.optString("fileName"));
            ImageLoader2.loadRoundedImage(item.optString("coverUrl"), imageView, DensityUtils.dpToPx(context, 5), R.drawable.bg_topic_hor_null);
            durationTv.setBackground(DrawableUtils.createRoundBackground(VodVideoListActivity.this.context, Color.parseColor("#55000000"), 2));
            // A missing duration reads as 0 and shows as "00:00".
            durationTv.setText(VodVideoListActivity.formatDuration(item.optInt("duration")));
            String author = "";
            // Prefers the author name in the UI language and falls back to the other language when
            // that one is empty.
            if(RequestParams.isChineseLocale(VodVideoListActivity.this.context)) {
                author = item.optString("createName_zh");
                if (TextUtils.isEmpty(author)) {
                    author = item.optString("createName_en");
                }
            }
            else {
                author = item.optString("createName_en");
                if (TextUtils.isEmpty(author)) {
                    author = item.optString("createName_zh");
                }
            }
            // Builds "author • view count plus a localised suffix • relative creation time", with
            // bullet separators.
            descTv.setText(author +  " \u2022 " + item.optString("pvCount") + VodVideoListActivity.this.context.getString(R.string.vod_seen_num) + " \u2022 " + CommonUtils.formatTimeAgo(VodVideoListActivity.this.context, item.optString("createTime")));

            if(item.optInt("isPublicVideo")==1){
                typeView.setVisibility(View.VISIBLE);
            }
            else {
                typeView.setVisibility(View.GONE);
            }

            // Tag chips: one for courseName when present, plus a single " ... " chip if
            // categoryList or unitList has any entries. The category and unit names themselves are
            // not shown.
            JSONArray tagList = new JSONArray();

            try {
                if(!TextUtils.isEmpty(item.optString("courseName"))){
                    JSONObject object = new JSONObject();
                    object.put("name", item.optString("courseName"));
                    tagList.put(object);
                }
                boolean isHave = false;
                if(item.optJSONArray("categoryList")!=null && item.optJSONArray("categoryList").length()>0){
                    isHave = true;
                }
                if(item.optJSONArray("unitList")!=null && item.optJSONArray("unitList").length()>0){
                    isHave = true;
                }

                if(isHave){
                    JSONObject object = new JSONObject();
                    object.put("name", " ... ");
                    tagList.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Recycled rows may still hold chips from an earlier item, so the container is emptied
            // before the new chips are added.
            tagLayout.removeAllViews();
            for (int j = 0; j < tagList.length(); j++) {
                TextView textView = new TextView(VodVideoListActivity.this.context);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                // Each chip gets 5dp horizontal and 1dp vertical padding, a rounded grey outline
                // and a 5dp right margin.
                textView.setPadding(DensityUtils.dpToPx(VodVideoListActivity.this.context, 5), DensityUtils.dpToPx(VodVideoListActivity.this.context, 1), DensityUtils.dpToPx(VodVideoListActivity.this.context, 5), DensityUtils.dpToPx(VodVideoListActivity.this.context, 1));
                textView.setBackground(DrawableUtils.createStrokeBackground(VodVideoListActivity.this.context, 25,  Color.parseColor("#E4E8ED"),0,1));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins( 0, 0, DensityUtils.dpToPx(VodVideoListActivity.this.context, 5), 0);
                textView.setLayoutParams(layoutParams);
                textView.setTextColor(Color.parseColor("#949494"));
                textView.setText(tagList.optJSONObject(j).optString("name"));
                tagLayout.addView(textView);
            }

            // Checked rows get a light blue background; all others get the click_bg drawable.
            if(item.optBoolean("isCheck")){
                view.setBackgroundColor(Color.parseColor("#c4e2ff"));
            }
            else {
                view.setBackgroundResource(R.drawable.click_bg);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap only toggles the flag on this item and redraws the
                    // list. Unchecking is always allowed.
                    if(VodVideoListActivity.this.selectMode){
                        try {
                            if(item.optBoolean("isCheck")){
                                item.put("isCheck", false);
                            }
                            else {
                                // Checked items are counted across videoList. A new check is
                                // allowed only below the "max" extra, which defaults to 0, so
                                // without that extra nothing can be checked. With max 3 and 3
                                // already checked, a toast shows the limit instead.
                                int checkNum = 0;
                                for (int i = 0; i < videoList.length(); i++) {
                                    if(videoList.optJSONObject(i).optBoolean("isCheck")) checkNum++;
                                }

                                if(checkNum < getIntent().getIntExtra("max", 0)) {
                                    item.put("isCheck", true);
                                }
                                else {
                                    ToastUtils.show(getString(R.string.photoalbum_most_video,""+ getIntent().getIntExtra("max", 0)));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        notifyDataSetChanged();
                        return;
                    }
                    // Outside selection mode, the whole video JSON is passed to the player under
                    // "data".
                    Intent intent = new Intent(VodVideoListActivity.this, SuperPlayerActivity.class);
                    intent.putExtra("data", item.toString());
                    intent.putExtra("isBackOpenWindows",false);
                    startActivity(intent);
                }
            });


            // Tapping the cover opens the player even in selection mode, because this handler does
            // not check selectMode.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VodVideoListActivity.this, SuperPlayerActivity.class);
                    intent.putExtra("data", item.toString());
                    intent.putExtra("isBackOpenWindows",false);
                    startActivity(intent);
                }
            });
            return view;
        }
    }
}
