/*
 * Builds the list from two parts: the ladder levels, each stamped as a level row, followed by
 * content sections appended as replies arrive. Choosing a tag empties the sections and starts a
 * chain of tags/tag_data_list requests, one content type at a time; onResult2 advances
 * contentIndex after each success or failure, so the next type is asked only after the previous
 * reply. The check state lives in the level and tag JSON objects themselves, which
 * GrowthClassItemView reads back when drawing.
 */
package com.calberio.ai.community.growth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A skill ladder of a tag class: its levels with their tags, and the activities, courses and
 * goods of the checked level and tag. Opened with the ladder ("data", prepared by the detail
 * pages) or without it, when the levels come from tags/tag_level_list. Extras: "title",
 * "tagClassGroupId", "tagClassId".
 */
public class GrowthDetailActivity extends BaseActivity implements View.OnClickListener {

    /** Content types of tags/tag_data_list, in the order they are asked for. */
    private static final String[] CONTENT_TYPES = {"4", "5", "6"};
    /**
     * Every content request asks for page 1 with this many items.
     */
    private static final int PAGE_SIZE = 8;

    private GrowthDetailAdapter adapter;
    /**
     * Replaced by setLevels; it starts empty so showRows and selectTag work before any levels
     * arrive.
     */
    private JSONArray levels = new JSONArray();
    /**
     * The content sections shown below the levels; being final, it is emptied in place when the
     * tag changes.
     */
    private final JSONArray sections = new JSONArray();
    private String tagClassGroupId;
    private String tagClassId;
    private JSONObject checkedLevel;
    private JSONObject checkedTag;
    /**
     * Index into CONTENT_TYPES of the request in flight, 0 to 2; it also picks the section's view
     * type and title.
     */
    private int contentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_detail);
        findViewById(R.id.btn_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.nav_title)).setText(getIntent().getStringExtra("title"));
        tagClassGroupId = getIntent().getStringExtra("tagClassGroupId");
        tagClassId = getIntent().getStringExtra("tagClassId");
        adapter = new GrowthDetailAdapter(this);
        ((ListView) findViewById(R.id.list_view)).setAdapter(adapter);
        String data = getIntent().getStringExtra("data");
        // Without a ladder in the extras, the levels are fetched and set in onResult2; otherwise
        // the level at "currPosition" (0 by default) is shown at once.
        if (TextUtils.isEmpty(data)) {
            RequestParams.getInstance(this).startTask(RequestParams.tagLevelListParams(tagClassGroupId, tagClassId), this);
            return;
        }
        try {
            // Malformed ladder JSON is only logged, which leaves the list empty with no request
            // sent.
            setLevels(new JSONArray(data), getIntent().getIntExtra("currPosition", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the levels and loads the content of the level at the position, with its checked tag
     * (the first when none is checked).
     */
    private void setLevels(JSONArray levels, int position) {
        this.levels = levels;
        // A position outside the array gives null; then only the levels are shown and no content
        // is requested.
        JSONObject level = levels.optJSONObject(position);
        if (level == null) {
            showRows();
            return;
        }
        JSONObject tag = null;
        JSONArray tags = level.optJSONArray("tags");
        // If several tags are marked isCheck, the last one wins; with no tags array the tag stays
        // null and the request goes out with an empty tag id.
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (tags.optJSONObject(i).optBoolean("isCheck")) {
                tag = tags.optJSONObject(i);
            }
        }
        if (tag == null && tags != null) {
            tag = tags.optJSONObject(0);
        }
        selectTag(level, tag);
    }

    /** Checks the tag of the level, unchecks the others and reloads the content for it. */
    public void selectTag(JSONObject level, JSONObject tag) {
        try {
            // Levels and tags are compared by reference, so the arguments must be objects from
            // this levels array; equal objects from another parse would leave everything
            // unchecked.
            for (int i = 0; i < levels.length(); i++) {
                JSONObject l = levels.optJSONObject(i);
                l.put("isCheck", l == level);
                JSONArray tags = l.optJSONArray("tags");
                for (int t = 0; tags != null && t < tags.length(); t++) {
                    tags.optJSONObject(t).put("isCheck", tags.optJSONObject(t) == tag);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        checkedLevel = level;
        checkedTag = tag;
        // JSONArray has no clear, so sections are removed one by one from the front.
        while (sections.length() > 0) {
            sections.remove(0);
        }
        showRows();
        // A reply still due for the tag checked before would be taken for this tag's.
        RequestParams.getInstance(this).cancelRequest(ApiTask.TaskType.TaskType_Tags_Tag_Data_List, this);
        contentIndex = 0;
        requestContent();
    }

    private void requestContent() {
        RequestParams.getInstance(this).startTask(RequestParams.buildTagDataListParams(tagClassId, tagClassGroupId,
                levelId(), tagId(), CONTENT_TYPES[contentIndex], 1, PAGE_SIZE), this);
    }

    private String levelId() {
        // Prefers "levelId" and falls back to "id"; with no checked level the id is empty.
        return checkedLevel == null ? "" : checkedLevel.optString("levelId", checkedLevel.optString("id"));
    }

    private String tagId() {
        return checkedTag == null ? "" : checkedTag.optString("id");
    }

    /**
     * Rows are rebuilt on each call: every level object is itself stamped with the level view type
     * and placed before all collected sections.
     */
    private void showRows() {
        JSONArray rows = new JSONArray();
        try {
            for (int i = 0; i < levels.length(); i++) {
                levels.optJSONObject(i).put(GrowthDetailAdapter.CELL_VIEW_TYPE_KEY, GrowthDetailAdapter.VIEW_TYPE_1);
                rows.put(levels.optJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < sections.length(); i++) {
            rows.put(sections.optJSONObject(i));
        }
        adapter.setData(rows);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        // A failed content request is toasted and skipped, so the chain still moves on to the next
        // type; a failed level request ends after the toast.
        if (result instanceof Error) {
            showToast(((Error) result).getMessage());
            if (type == ApiTask.TaskType.TaskType_Tags_Tag_Data_List && ++contentIndex < CONTENT_TYPES.length) {
                requestContent();
            }
            return;
        }
        if (!(result instanceof JSONObject)) {
            return;
        }
        JSONObject json = (JSONObject) result;
        if (type == ApiTask.TaskType.TaskType_Tags_Tag_level_List) {
            JSONArray data = json.optJSONArray("data");
            int position = 0;
            // Starts at the last level flagged myLevel, or at the first when none is.
            for (int i = 0; data != null && i < data.length(); i++) {
                if (data.optJSONObject(i).optBoolean("myLevel")) {
                    position = i;
                }
            }
            setLevels(data == null ? new JSONArray() : data, position);
        } else if (type == ApiTask.TaskType.TaskType_Tags_Tag_Data_List) {
            JSONArray items = json.optJSONArray("results");
            // An empty result adds no section but still advances, e.g. no activities and some
            // courses shows only the course section.
            if (items != null && items.length() > 0) {
                JSONObject section = new JSONObject();
                try {
                    // The view type is VIEW_TYPE_6 plus the content index, and the title follows
                    // the same index: activity, curriculum, goods; the current ids are stored with
                    // the section.
                    section.put(GrowthDetailAdapter.CELL_VIEW_TYPE_KEY, GrowthDetailAdapter.VIEW_TYPE_6 + contentIndex);
                    section.put(GrowthDetailAdapter.ITEMS_KEY, items);
                    section.put(GrowthDetailAdapter.CATE_TITLE_TAG_KEY, getString(contentIndex == 0
                            ? R.string.community_related_activity : contentIndex == 1
                            ? R.string.community_related_curriculum : R.string.community_related_goods));
                    section.put("tagClassGroupId", tagClassGroupId);
                    section.put("tagClassId", tagClassId);
                    section.put("levelId", levelId());
                    section.put("tagDirectoryId", tagId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sections.put(section);
                showRows();
            }
            // Advancing here and in the error branch keeps one request going at a time until all
            // three types have been asked.
            if (++contentIndex < CONTENT_TYPES.length) {
                requestContent();
            }
        }
    }
}
