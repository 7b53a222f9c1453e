/*
 * Shows a daily topic. Any topic JSON in the intent is bound at once, and when an id extra was
 * passed the server reply binds the same views again and overwrites them. The five menu rows are
 * built once in onCreate. They read topicId only when tapped, so they use whichever id was
 * resolved from the extra or the JSON.
 */
package com.calberio.ai.daily;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.ActivityListActivity;
import com.calberio.ai.community.merchants.GoodsListActivity;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A topic's page: its title, picture and summary, and its lists: authors, links, activities,
 * courses and goods. Opened with the topic as JSON, its id, or both; with an id the topic is
 * loaded from topic/detail.
 */
public class DailyTopicDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These intent extra keys are shared by createIntent and onCreate.
     */
    private static final String EXTRA_TOPIC = "topic";
    private static final String EXTRA_ID = "id";

    /**
     * Taken from the id extra, or from the topic JSON's "id" when no id was passed. The menu rows
     * read it at tap time.
     */
    private String topicId;

    public static Intent createIntent(Context context, String topicJson) {
        // This passes a null id, so no topic/detail request is made and the page shows only the
        // given JSON.
        return createIntent(context, topicJson, null);
    }

    public static Intent createIntent(Context context, String topicJson, String id) {
        Intent intent = new Intent(context, DailyTopicDetailActivity.class);
        intent.putExtra(EXTRA_TOPIC, topicJson);
        intent.putExtra(EXTRA_ID, id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide btn_left, nav_title, tv_name, tv_intro, iv_head and menu_layout,
        // all looked up by id here.
        setContentView(R.layout.activity_sponsor_detail);
        findViewById(R.id.btn_left).setOnClickListener(this);
        topicId = getIntent().getStringExtra(EXTRA_ID);
        String json = getIntent().getStringExtra(EXTRA_TOPIC);
        if (!TextUtils.isEmpty(json)) {
            try {
                // Malformed JSON is only logged. The page then starts empty and relies on the
                // detail request, if an id was given.
                JSONObject topic = new JSONObject(json);
                bindTopic(topic);
                // An explicit id extra wins over the JSON's own id.
                if (TextUtils.isEmpty(topicId)) {
                    topicId = topic.optString("id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Rows appear in call order: authors, links, activities, courses, then goods.
        addMenu(R.string.community_related_channel, ActivityListActivity.CategoryType.Topic_Author);
        addMenu(R.string.community_related_article, ActivityListActivity.CategoryType.Topic_Link);
        addMenu(R.string.community_related_activity, ActivityListActivity.CategoryType.Topic_Activity);
        addMenu(R.string.community_related_curriculum, ActivityListActivity.CategoryType.Topic_Curriculum);
        addMenu(R.string.community_related_goods, null);
        // This checks the extra rather than topicId, so an id found only inside the JSON never
        // triggers a request.
        if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_ID))) {
            RequestParams.getInstance(this).startTask(RequestParams.dailyTopicDetailParams(topicId), this);
        }
    }

    /**
     * The title goes to both the nav bar and the header, and the picture comes from the "imgs"
     * field.
     */
    private void bindTopic(JSONObject topic) {
        ((TextView) findViewById(R.id.nav_title)).setText(topic.optString("title"));
        ((TextView) findViewById(R.id.tv_name)).setText(topic.optString("title"));
        ((TextView) findViewById(R.id.tv_intro)).setText(topic.optString("resume"));
        ImageLoader2.loadImage(topic.optString("imgs"), (ImageView) findViewById(R.id.iv_head));
    }

    /** A menu row opening one of the topic's lists; no list type means its goods. */
    private void addMenu(int titleRes, ActivityListActivity.CategoryType type) {
        ViewGroup menu = findViewById(R.id.menu_layout);
        View row = LayoutInflater.from(this).inflate(R.layout.item_community_tag, menu, false);
        ((TextView) row.findViewById(R.id.tv_name)).setText(titleRes);
        // The title is resolved once here, so the click builds its intent with the same string the
        // row shows.
        final String title = getString(titleRes);
        row.setOnClickListener(v -> {
            Intent intent;
            // A null type selects the goods list, which takes the title, the topic flag and
            // topic_id as extras instead of a list category.
            if (type == null) {
                intent = new Intent(this, GoodsListActivity.class);
                intent.putExtra(GoodsListActivity.EXTRA_TITLE, title);
                intent.putExtra(GoodsListActivity.EXTRA_IS_TOPIC, true);
                intent.putExtra("topic_id", topicId);
            } else {
                intent = ActivityListActivity.createIntentWithTopic(this, title, type, topicId);
            }
            startActivity(intent);
        });
        menu.addView(row);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left) {
            finish();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        // A failed request shows its message as a toast and leaves the views as they were.
        if (result instanceof Error) {
            showToast(((Error) result).getMessage());
            return;
        }
        // Only the detail task with a "data" object rebinds, and any other result is ignored.
        if (type == ApiTask.TaskType.TaskType_GetDailyTopicDetailParams && result instanceof JSONObject
                && ((JSONObject) result).optJSONObject("data") != null) {
            bindTopic(((JSONObject) result).optJSONObject("data"));
        }
    }
}
