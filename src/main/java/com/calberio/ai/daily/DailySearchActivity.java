/*
 * Search screen that loads tag groups from the server and renders each group as a titled row of
 * tappable chips in a ZFlowLayout. Any way of searching, whether the keyboard search key or a chip
 * tap, opens CommunitySearchActivity with the keyword and finishes this activity. Loading goes
 * through RequestParams with this activity as the callback. onResult2 builds a history group and a
 * hot group, merges them with the server list into tagGroups, and calls showTagGroups. The history
 * group gets a clear icon that sends a delete request, and the delete result triggers a reload.
 * When the history chips take more than two lines, they are cut to a collapsed set plus an arrow
 * chip that expands them.
 */
package com.calberio.ai.daily;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.CommunitySearchActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ZFlowLayout;
import com.utilslibrary.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailySearchActivity extends BaseActivity {

    EditText searchInput;
    View clearButton;
    View searchButton;
    /**
     * Null until the first successful tag load. onClick uses that null state to decide whether to
     * fetch again.
     */
    JSONArray tagGroups;
    View tagLayout;

    /**
     * Must run before any tags are shown, because every chip click handler writes into
     * searchInput.
     */
    private void initView() {
        clearButton = findViewById(R.id.btn_del);
        searchButton = findViewById(R.id.btn_search);
        tagLayout = findViewById(R.id.tag_layout);
        searchInput = (EditText) findViewById(R.id.et_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Exactly one of the clear and search buttons is visible at a time: search while
                // the field is empty, clear otherwise.
                if (searchInput.getText().toString().equalsIgnoreCase("")) {
                    clearButton.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                }


            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Gives the keyboard a search key, whose action onEditorAction below handles.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other actions leaves them to the default handling.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    DialogUtils.hideKeyboard(DailySearchActivity.this);
                    // Input is trimmed, so whitespace-only text starts no search, yet the action
                    // is still reported as handled.
                    if (!TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                        Intent intent = new Intent(DailySearchActivity.this, CommunitySearchActivity.class);
                        intent.putExtra("keyword", searchInput.getText().toString().trim());
                        startActivity(intent);
                        // Finishing here means Back from the results skips this screen.
                        finish();
                    }

                    return  true;
                }
                return false;
            }

        });

    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object object) {
        super.onResult2(taskType, object);
        // The loading dialog shown by loadSearchTags or clearSearchHistory is removed for both
        // task types, whether the request succeeded or failed.
        removeDialog(DIALOG_LOADING);
        if(object instanceof Error){
            showToast(((Error) object).getMessage());
            return;
        }

        // Stays null for any non-JSONObject result, in which case the tags branch does nothing.
        JSONObject result = null;
        if(object instanceof JSONObject)
            result = (JSONObject)object;

        switch (taskType){

            case TaskType_GetDailyTagsParams: {
                if (result != null) {
                    JSONArray key_word_list = result.optJSONArray("key_word_list");
                    JSONArray hot_lsit = result.optJSONArray("hot_list");
                    // This local shadows the field, which is assigned only after the merge below.
                    JSONArray tagGroups = new JSONArray();

                    JSONObject history_object = new JSONObject();
                    try {
                        // This name is what later marks the history group: tags are read as plain
                        // strings and the clear icon plus collapsing apply only to a group with
                        // exactly this name.
                        history_object.put("name", "歷史記錄");
                        // If key_word_list is missing, org.json's put with null removes the key,
                        // so the group has a name but no tags and shows only its header.
                        history_object.put("tags", key_word_list);
                        tagGroups.put(history_object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject hot = new JSONObject();
                    try {
                        // Hot tags, like the server "list" groups, are read later as objects by
                        // their "name" field, unlike history strings.
                        hot.put("name", getString(R.string.hot));
                        hot.put("tags", hot_lsit);
                        tagGroups.put(hot);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONArray tags = result.optJSONArray("list");

                    // showTagGroups reads this field, not the local array, so the merged result
                    // must be stored before that call.
                    this.tagGroups = DialogUtils.mergeJsonArrays(tagGroups, tags);


                    showTagGroups();
                }
            }
            break;
            case TaskType_Keyword_Delete: {
                // After history is deleted, the whole tag set is fetched again and redrawn.
                loadSearchTags();
            }
            return;
            default:

                break;
        }
    }

    /**
     * Clears layout_flow and rebuilds every group, so reloading after a delete does not duplicate
     * rows.
     */
    private void showTagGroups(){
        // Returns before clearing, so an empty or missing result keeps the previously shown rows.
        if (tagGroups == null || tagGroups.length() == 0)
            return;

        LinearLayout flowLayout = (LinearLayout)findViewById(R.id.layout_flow);
        flowLayout.removeAllViews();

        for (int i = 0; i < tagGroups.length(); i++) {
            JSONObject jsonObject = tagGroups.optJSONObject(i);
            // Entries that are not JSON objects are skipped without adding a row.
            if (jsonObject == null)
                continue;

            View childLayout = View.inflate(this, R.layout.layout_daily_search_tag_item, null);
            TextView tvTagType = (TextView) childLayout.findViewById(R.id.tv_tag_type);
            String tagGroupName = jsonObject.optString("name");
            tvTagType.setText(tagGroupName);

            //流布局——列表
            JSONArray tags = jsonObject.optJSONArray("tags");
            final ZFlowLayout zFlowLayout = childLayout.findViewById(R.id.flowlayout);
            // A group with no tags still gets its header row added below, but no chips.
            if (tags != null && tags.length() > 0){
                final List<View> viewList = new ArrayList<>();
                //动态布局view
                for (int x=0;x<tags.length();x++){
                    TextView view = (TextView) LayoutInflater.from(DailySearchActivity.this).inflate(R.layout.layout_search_flow_item,
                            zFlowLayout, false);
                    if (jsonObject.optString("name").equals("歷史記錄")){
                        view.setText(tags.optString(x));
                    } else {
                        view.setText(tags.optJSONObject(x).optString("name"));
                    }
                    view.setBackground(DrawableUtils.roundRectDrawable(context, 5, Color.parseColor("#E8E9E8"), Color.parseColor("#f3f4f5"), 1));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The keyword is the chip's visible text, so a search uses exactly the
                            // label shown. An empty label starts nothing.
                            String key = ((TextView)v).getText().toString();
                            searchInput.setText(key);
                            searchInput.setSelection(key.length());
                            if (!TextUtils.isEmpty(key)) {
                                Intent intent = new Intent(DailySearchActivity.this, CommunitySearchActivity.class);
                                intent.putExtra("keyword", key);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                    //把标签添加进来，在传给flowlayout
                    viewList.add(view);
                }
                // The full list is set first. Collapsing can only be decided after layout, in the
                // listener below.
                zFlowLayout.setChildren(viewList);

                if (jsonObject.optString("name").equals("歷史記錄")){
                    childLayout.findViewById(R.id.clear_img).setVisibility(View.VISIBLE);
                    childLayout.findViewById(R.id.clear_img).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearSearchHistory();
                        }
                    });
                    // Waits until the flow layout has been laid out so its line counts are valid.
                    // Removing the listener first makes it run once.
                    zFlowLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            zFlowLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int lineCount = zFlowLayout.getLineCount();
                            int lineViewCount = zFlowLayout.getTwoLineViewCount();
                            int allCount = zFlowLayout.getExpandLineViewCount();
                            // With two lines or fewer, the full chip list set above stays as it
                            // is.
                            if (lineCount > 2) {
                                populateCollapsedTags(lineViewCount, allCount, tags, viewList, zFlowLayout);
                            }
                        }
                    });
                }

            }


            flowLayout.addView(childLayout);
        }

    }


    /**
     * The result arrives in onResult2 as TaskType_GetDailyTagsParams, which rebuilds tagGroups and
     * redraws the rows.
     */
    private void loadSearchTags() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.dailyTagsParams(true, true);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * The result arrives as TaskType_Keyword_Delete, which calls loadSearchTags, so the history
     * row disappears only after that reload.
     */
    private void clearSearchHistory() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.keywordDeleteParams();
        RequestParams.getInstance(this).startTask(params, this);

    }

    /**
     * Clearing the text also fires the watcher, which swaps back to the search button. Tags are
     * fetched again only if no load has succeeded yet.
     */
    public void onClick(View v) {
        if(v.getId() == R.id.btn_del){
            searchInput.setText("");
            tagLayout.setVisibility(View.VISIBLE);
            if (tagGroups == null) {
                loadSearchTags();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_daily_search);
        setTopPaddingHeight(Color.parseColor("#ededed"));

        initView();
        loadSearchTags();
        // Logs a search-screen event with an empty parameter bundle.
        logFirebaseEvent("search", new Bundle());
    }

    /**
     * Reuses the caller's view list: it is cleared, filled with the first count history tags, then
     * an arrow chip is appended. For example, count 6 gives 7 children: 6 tags and the arrow.
     */
    private void populateCollapsedTags(final int count, final int allCount, final JSONArray tags, final List<View> views, final ZFlowLayout zFlowLayout){
        views.clear();

        //动态布局view
        for (int x=0; x< count; x++){
            TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_search_flow_item,
                    zFlowLayout, false);
            // Tags are read as strings because this path is only taken for the history group.
            view.setText(tags.optString(x));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = ((TextView)v).getText().toString();
                    searchInput.setText(key);
                    searchInput.setSelection(key.length());
                    if (!TextUtils.isEmpty(key)) {
                        Intent intent = new Intent(DailySearchActivity.this, CommunitySearchActivity.class);
                        intent.putExtra("keyword", key);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            view.setBackground(DrawableUtils.roundRectDrawable(context, 5, Color.parseColor("#E8E9E8"), Color.parseColor("#f3f4f5"), 1));
            //把标签添加进来，在传给flowlayout
            views.add(view);
        }

        final TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_search_flow_item,
                zFlowLayout, false);

        Drawable drawable = getResources().getDrawable(R.drawable.icon_arrow_down);
        view.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null);
        // Empty text and zero padding leave only the icon visible. The arrow's own click handler
        // expands the list instead of searching.
        view.setText("");
        view.setPadding(0,0,0,0);
        view.setBackground(DrawableUtils.roundRectDrawable(context, 5, Color.parseColor("#E8E9E8"), Color.parseColor("#f3f4f5"), 1));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                populateExpandedTags(count, allCount, tags, views, zFlowLayout);
            }
        });
        views.add(view);
        // Replaces the full list set earlier with the collapsed set.
        zFlowLayout.setChildren(views);
    }

    /**
     * Rebuilds the same list with the first allCount tags and no arrow chip, so once expanded the
     * group does not collapse again. For example, allCount 10 gives 10 chips.
     */
    private void populateExpandedTags(final int count, final int allCount, final JSONArray tags, final List<View> views, final ZFlowLayout zFlowLayout) {

        views.clear();

        int size = allCount;
        //动态布局view
        for (int x=0; x< size; x++){

            TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_search_flow_item,
                    zFlowLayout, false);
            view.setText(tags.optString(x));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = ((TextView)v).getText().toString();
                    searchInput.setText(key);
                    searchInput.setSelection(key.length());
                    if (!TextUtils.isEmpty(key)) {
                        Intent intent = new Intent(DailySearchActivity.this, CommunitySearchActivity.class);
                        intent.putExtra("keyword", key);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            view.setBackground(DrawableUtils.roundRectDrawable(context, 5, Color.parseColor("#E8E9E8"), Color.parseColor("#f3f4f5"), 1));
            //把标签添加进来，在传给flowlayout
            views.add(view);
        }

        // Replaces the collapsed children, including the arrow chip, with the expanded set.
        zFlowLayout.setChildren(views);
    }

}
