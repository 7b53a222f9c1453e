/*
 * Builds six menu rows in code before the sponsor detail request goes out, so the menu can be used
 * while the header is still loading. Each row keeps its own title and list type. Five rows open
 * ActivityListActivity for this sponsor, and the goods row opens GoodsListActivity. The detail
 * reply in onResult2 fills only the name, introduction and picture; an error reply shows a toast
 * and leaves the header as the layout drew it.
 */
package com.calberio.ai.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.merchants.GoodsListActivity;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.RequestParams;

import org.json.JSONObject;

/**
 * A sponsor's page (extra "id"): its name, picture and introduction from sponsor/detail, and its
 * lists: channels, new and recommended articles, new activities, recommended courses and goods.
 */
public class SponsorDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read once from the "id" extra and used by the detail request and by each menu row.
     */
    private String sponsorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor_detail);
        sponsorId = getIntent().getStringExtra("id");
        findViewById(R.id.btn_left).setOnClickListener(this);
        // Rows appear in the order they are added; the last one passes null as its type to mean
        // goods.
        addMenu(R.string.community_merchant, ActivityListActivity.CategoryType.SponsorMerchant);
        addMenu(R.string.community_new_artcle, ActivityListActivity.CategoryType.SponsorArticleNew);
        addMenu(R.string.community_article_recommend, ActivityListActivity.CategoryType.SponsorArticleRecommend);
        addMenu(R.string.community_activity_new, ActivityListActivity.CategoryType.SponsorActvityNew);
        addMenu(R.string.community_class_recommend, ActivityListActivity.CategoryType.SponsorClassRecommned);
        addMenu(R.string.community_related_goods, null);
        RequestParams.getInstance(this).startTask(RequestParams.sponsorDetailParams(sponsorId), this);
    }

    /** A menu row opening one of the sponsor's lists; no list type means its goods. */
    private void addMenu(int titleRes, ActivityListActivity.CategoryType type) {
        // Looked up on each call; each row is inflated against it to get layout params, then
        // appended.
        ViewGroup menu = findViewById(R.id.menu_layout);
        View row = LayoutInflater.from(this).inflate(R.layout.item_community_tag, menu, false);
        ((TextView) row.findViewById(R.id.tv_name)).setText(titleRes);
        // The title is resolved here so the list page gets the same text the row shows.
        final String title = getString(titleRes);
        row.setOnClickListener(v -> {
            Intent intent;
            if (type == null) {
                intent = new Intent(this, GoodsListActivity.class);
                intent.putExtra(GoodsListActivity.EXTRA_TITLE, title);
                intent.putExtra(GoodsListActivity.EXTRA_IS_SPONSOR, true);
                intent.putExtra(GoodsListActivity.EXTRA_SPONSOR_ID, sponsorId);
            } else {
                // The shared list page is told the sponsor and the kind of list; the last argument
                // is sent empty.
                intent = ActivityListActivity.createIntentWithSponsor(this, title, type, sponsorId, "");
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
        if (result instanceof Error) {
            showToast(((Error) result).getMessage());
            return;
        }
        // Other task types, and replies that are not JSON objects, are ignored.
        if (type == ApiTask.TaskType.TaskType_Sponsor_Detail && result instanceof JSONObject) {
            // The sponsor sits under "data"; without it the header stays as the layout drew it.
            JSONObject sponsor = ((JSONObject) result).optJSONObject("data");
            if (sponsor == null) {
                return;
            }
            ((TextView) findViewById(R.id.nav_title)).setText(sponsor.optString("name"));
            ((TextView) findViewById(R.id.tv_name)).setText(sponsor.optString("name"));
            ((TextView) findViewById(R.id.tv_intro)).setText(sponsor.optString("intro"));
            ImageLoader2.loadImage(sponsor.optString("head_img"), (ImageView) findViewById(R.id.iv_head));
        }
    }
}
