/*
 * Shows a list of tips fetched from the server, with an auto-playing banner carousel in the list
 * header and a button that opens a help page in a web screen. onCreate builds the views and then
 * loadTips starts an asynchronous request, whose response comes back in onResult2. There "records"
 * fill the list adapter and "banners" fill the carousel. onResult2 also rebuilds dataList as all
 * banners followed by all records. Tapping a list row or a banner opens TipsDetailActivity with
 * that whole array as a string, plus the index of the tapped tip within it.
 */
package com.calberio.ai.tips;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.eshop.CommentWebActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.RoundCornerImageView;
import com.utils.widget.banner.Banner;
import com.utils.DensityUtils;
import com.utils.widget.banner.listener.OnBannerClickListener;
import com.utils.widget.banner.loader.BannerImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipsActivity extends BaseActivity {

    /**
     * Header inflated once in initView and placed above the list rows; onResult2 later finds the
     * banner inside it, so initView must run before any response is handled.
     */
    private View headView;
    private TextView nullTv;
    private TextView gotoHelpTv;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Combined sequence handed to the detail screen: every banner first, then every record, in
     * response order. It stays null until the first list response is handled, and indices into
     * this array, not adapter rows, are what get sent as "position".
     */
    private JSONArray dataList;

    /**
     * Passes this activity as the callback, so the response is delivered to onResult2 with
     * TaskType_Tips_List.
     */
    private void loadTips(){
        HashMap<String, Object> params = RequestParams.buildTipsListParams();
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void initView(){
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.tips_title);

        nullTv = (TextView) findViewById(R.id.null_tv);

        gotoHelpTv = (TextView) findViewById(R.id.goto_help_tv);
        // Rounded background with a light grey fill; the last argument is handed to DrawableUtils
        // as the rounding size.
        gotoHelpTv.setBackground(DrawableUtils.getRoundRectDrawable(context,Color.parseColor("#eef1f3"),50));
        gotoHelpTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommentWebActivity.class);
                intent.putExtra("url",com.model.AppConfig.local("https://help.example/"));
                intent.putExtra("title",context.getString(R.string.tips_help_center));
                context.startActivity(intent);
            }
        });

        listView = (ListView)findViewById(R.id.listView);

        // Inflated with no parent because addHeaderView attaches it; the header's own title view
        // is hidden, leaving the banner area.
        headView = View.inflate(this, R.layout.layout_head_tips_list, null);
        headView.findViewById(R.id.titleView).setVisibility(View.GONE);
        listView.addHeaderView(headView);


        // Rows are bound from the adapter's dataArray, which onResult2 fills with the "records"
        // array, and a recycled convertView is reused when the ListView supplies one.
        adapter = new BaseAdapter(this){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(TipsActivity.this.context).inflate(
                            R.layout.item_tips_list, null);
                }
                // ListView leaves its header out of the positions it gives the adapter, so this
                // position indexes records directly.
                JSONObject tip = this.dataArray.optJSONObject(position);

                RoundCornerImageView imageView = (RoundCornerImageView) convertView.findViewById(R.id.imageView);
                imageView.setRounds(DensityUtils.dp2px(TipsActivity.this.context,8));
                imageView.setAllRounds(true);
                TextView title_tv = (TextView) convertView.findViewById(R.id.title_tv);
                TextView desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                TextView label_tv = (TextView) convertView.findViewById(R.id.label_tv);
                TextView new_tv = (TextView) convertView.findViewById(R.id.new_tv);

                title_tv.setText(tip.optString("name"));
                desc_tv.setText(tip.optString("summary"));

                // A missing or empty "tag" hides the label with INVISIBLE, which keeps its space
                // in the row, unlike new_tv below, which uses GONE.
                if(TextUtils.isEmpty(tip.optString("tag"))){
                    label_tv.setVisibility(View.INVISIBLE);
                }else {
                    label_tv.setVisibility(View.VISIBLE);
                    label_tv.setText(tip.optString("tag"));
                    label_tv.setBackground(DrawableUtils.getStrokeRectDrawable(TipsActivity.this.context,20,0, Color.parseColor("#C6C6C6"),1));
                }

                // Glide shows bg_default while loading, and bg_article_null when the load fails or
                // the model is null.
                Glide.with(TipsActivity.this).load(tip.optString("cover"))
                        .placeholder(R.drawable.bg_default)
                        .error(R.drawable.bg_article_null)
                        .fallback(R.drawable.bg_article_null)
                        .transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

                // optBoolean treats a missing "isnew" as false, so the badge is removed from the
                // layout with GONE.
                if(tip.optBoolean("isnew")) {
                    new_tv.setBackground(DrawableUtils.getRoundRectDrawable(TipsActivity.this.context,Color.parseColor("#7eb900"),40));
                    new_tv.setVisibility(View.VISIBLE);
                }
                else new_tv.setVisibility(View.GONE);

                // A new listener is set on every bind, so a recycled row always opens the tip it
                // currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TipsActivity.this.context,TipsDetailActivity.class);
                        // Finds the tapped record in dataList by matching "id". Because banners
                        // come first, the index is the record's row plus the banner count: with 2
                        // banners, row 0 is sent as position 2. When ids repeat, the last match
                        // wins. With no match, no "position" extra is put and the detail screen
                        // falls back to 0.
                        if(TipsActivity.this.dataList != null && TipsActivity.this.dataList.length() > 0){
                            for (int i = 0; i < TipsActivity.this.dataList.length(); i++) {
                                if(tip.optString("id").equals(TipsActivity.this.dataList.optJSONObject(i).optString("id"))){
                                    intent.putExtra("position",i);
                                }
                            }
                        }
                        // The whole array goes along as a JSON string, so the detail screen can
                        // step on to the next tip without another list request.
                        intent.putExtra("dataList",TipsActivity.this.dataList.toString());
                        startActivity(intent);
                    }
                });
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        removeDialog(DIALOG_LOADING);

        // A failed request only shows its message in a dialog; the list, banner and dataList keep
        // their earlier state.
        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
            return;
        }
        JSONObject jsonObject = null;

        if (result instanceof  JSONObject) {
            jsonObject = (JSONObject) result;
        }
        // Results that are not a JSONObject are ignored without any message.
        if (jsonObject == null ) return;
        switch (type) {
            case TaskType_Tips_List:
                JSONArray records = jsonObject.optJSONArray("records");
                JSONArray banners = jsonObject.optJSONArray("banners");
                // records is handed over as-is, even when the key is missing and optJSONArray
                // returns null.
                adapter.setData(records);

                Banner banner = (Banner) headView.findViewById(R.id.banner);
                if(banners != null && banners.length() > 0){
                    banner.setVisibility(View.VISIBLE);
                    banner.setAutoPlay(true);
                    // 10000 ms, so each slide stays for ten seconds.
                    banner.setDelayTime(10000);
                    banner.setBannerStyle(1);
                    banner.setImageLoader(new BannerImageLoader() {
                        @Override
                        public void displayImage(Context context, Object url, ImageView imageView) {
                            // Stops when CalberioApp reports this activity as dead, because Glide
                            // refuses to start a load for an activity that has been destroyed.
                            if (CalberioApp.isActivityDead(TipsActivity.this)) return;
                            Glide.with(TipsActivity.this).load((String) url)
                                    .placeholder(R.drawable.bg_default)
                                    .error(R.drawable.bg_banner_null)
                                    .fallback(R.drawable.bg_banner_null)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(TipsActivity.this.context, 8))))
                                    .into(imageView);
                        }
                    });
                    List<String> getUrl=new ArrayList<>();
                    // No titles are ever added, so the banner receives an empty title list.
                    List<String> getTitle = new ArrayList<>();

                    for (int i = 0; i < banners.length(); i++) {
                        // Only the "banner" image URL is kept; slide index i stays equal to index
                        // i in banners, and the click listener below depends on that.
                        getUrl.add(banners.optJSONObject(i).optString("banner"));
                    }

                    banner.setOnBannerClickListener(new OnBannerClickListener() {
                        @Override
                        public void onBannerClick(int position) {
                            Intent intent = new Intent(context,TipsDetailActivity.class);
                            if(dataList != null && dataList.length() > 0){
                                for (int i = 0; i < dataList.length(); i++) {
                                    // position is the slide index, so this matches the tapped
                                    // banner's id against dataList. That array is read at click
                                    // time, after it has been rebuilt below, and since banners sit
                                    // at its front the match is normally index position.
                                    if(banners.optJSONObject(position).optString("id").equals(dataList.optJSONObject(i).optString("id"))){
                                        intent.putExtra("position",i);
                                    }
                                }
                            }
                            intent.putExtra("dataList",dataList.toString());
                            startActivity(intent);
                        }
                    });

                    banner.setImages(getUrl);
                    banner.setBannerTitles(getTitle);
                    banner.start();
                }else {
                    banner.setVisibility(View.GONE);
                }

                // banners first, then the list records, so positions match the detail pager
                dataList = new JSONArray();
                if(banners != null && banners.length() > 0){
                    for (int i = 0; i < banners.length(); i++) {
                        dataList.put(banners.optJSONObject(i));
                    }
                }
                if(records != null && records.length() > 0){
                    for (int i = 0; i < records.length(); i++) {
                        dataList.put(records.optJSONObject(i));
                    }
                }
                // dataList was just created, so it is empty only when neither banners nor records
                // had any items; the empty-state text is shown in that case.
                if(dataList == null || dataList.length() == 0){
                    nullTv.setVisibility(View.VISIBLE);
                }else {
                    nullTv.setVisibility(View.GONE);
                }

                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.loadingLight = true;
        setContentView(R.layout.activity_tips);
        setTopPaddingHeight(Color.parseColor("#f8f8f8"));

        // initView must come before loadTips so the adapter and headView exist when onResult2
        // runs.
        initView();

        loadTips();
    }
}
