/*
 * Shows the pages of one tip type as a full activity. It uses the same layout and paging scheme as
 * the dialog version, but loads images with Glide and is launched through showTips. showTips opens
 * the screen only for a stored tip that has not been shown while no advertisement is showing, and
 * then marks it as shown. onCreate reads the type from the intent, sets up the views and sends the
 * tip-list request with the activity as callback. onResult2 then fills the title and pages.
 */
package com.calberio.ai.tips;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollViewPage;
import com.calberio.ai.eshop.CommentWebActivity;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipsDetailPopUpActivity extends BaseActivity {


    private NoScrollViewPage viewPage;
    private TextView toolbarTitle;
    private TextView positionTv;
    /**
     * Read from the store using the "tipsType" extra. Null stops requestTipsPageList from sending
     * any request.
     */
    private JSONObject tipsConfig;
    private TextView gotoHelpTv;
    private String tipsType;

    /**
     * Needs the "tipsType" extra that showTips puts on the launch intent. If the extra is missing,
     * the store is queried with a null type.
     */
    private void loadTipsConfig() {
        this.tipsType = this.getIntent().getStringExtra("tipsType");

        AppPreferenceStore store = new AppPreferenceStore();
        tipsConfig = store.getAppTip(context, tipsType);
    }

    private void requestTipsPageList() {
        if (tipsConfig == null) return;
        HashMap<String, Object> params = RequestParams.buildTipsPageListParams("", tipsConfig.optString("positionCode"));
        // The activity is passed as the task callback, so the response comes back through the
        // onResult2 override below.
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * Does nothing for a null or empty array. Otherwise it builds one reusable view per record and
     * a dot row whose length equals the record count.
     */
    private void bindTipsPages(JSONArray records) {
        if (records == null || records.length() == 0) return;

        LayoutInflater inflater = LayoutInflater.from(context);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            View view = inflater.inflate(R.layout.layout_tips_detail_item, null);
            pages.add(view);
        }

        // With 4 records the label starts as "1/4" followed by the tips string.
        positionTv.setText("1" + "/" + pages.size() + " " + context.getString(R.string.tips_tips));

        viewPage = findViewById(R.id.viewPage);
        viewPage.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return pages == null ? 0 : pages.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = pages.get(position);

                JSONObject tipBean = records.optJSONObject(position);

                ImageView imageView = view.findViewById(R.id.imageView);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // The screen width in pixels is also used as the image height. With MATCH_PARENT
                // width on a full-width page this gives a square cover area.
                int width = wm.getDefaultDisplay().getWidth();
                // full width, height equal to the screen width
                int height = width;
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

                TextView titleTv = view.findViewById(R.id.title_tv);
                TextView detailTv = view.findViewById(R.id.desc_tv);

                // Glide shows bg_default while loading, and bg_banner_null when the load fails or
                // the URL is null. The image fades in with a cross-fade.
                Glide.with(context)
                    .load(tipBean.optString("cover"))
                    .placeholder(R.drawable.bg_default)
                    .error(R.drawable.bg_banner_null)
                    .fallback(R.drawable.bg_banner_null)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);

                titleTv.setText(tipBean.optString("name"));
                detailTv.setText(tipBean.optString("summary"));

                container.addView(view);
                return view;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }
        });

        // Builds the initial dot row with page 0 highlighted: 16×6 dp for the current page, 6×6 dp
        // for the others, and 2 dp margins on each side.
        LinearLayout indicator = findViewById(R.id.circleIndicator);
        indicator.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params;
            if (i == 0) {
                params = new LinearLayout.LayoutParams(
                    DensityUtils.dp2px(context, 16),
                    DensityUtils.dp2px(context, 6)
                );
                iv.setImageResource(R.drawable.icon_tips_dot_on);
            } else {
                params = new LinearLayout.LayoutParams(
                    DensityUtils.dp2px(context, 6),
                    DensityUtils.dp2px(context, 6)
                );
                iv.setImageResource(R.drawable.banner_dot_off);
            }

            params.leftMargin = DensityUtils.dp2px(context, 2);
            params.rightMargin = DensityUtils.dp2px(context, 2);
            indicator.addView(iv, params);
        }

        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The shown number is the zero-based position plus one, so index 3 of 4 shows
                // "4/4". The dot row is then rebuilt so the highlight moves to the selected page.
                positionTv.setText((position + 1) + "/" + pages.size() + " " + context.getString(R.string.tips_tips));

                indicator.removeAllViews();
                for (int i = 0; i < pages.size(); i++) {
                    ImageView iv = new ImageView(context);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams params;
                    if (i == position) {
                        params = new LinearLayout.LayoutParams(
                            DensityUtils.dp2px(context, 16),
                            DensityUtils.dp2px(context, 6)
                        );
                        iv.setImageResource(R.drawable.icon_tips_dot_on);
                    } else {
                        params = new LinearLayout.LayoutParams(
                            DensityUtils.dp2px(context, 6),
                            DensityUtils.dp2px(context, 6)
                        );
                        iv.setImageResource(R.drawable.banner_dot_off);
                    }

                    params.leftMargin = DensityUtils.dp2px(context, 2);
                    params.rightMargin = DensityUtils.dp2px(context, 2);
                    indicator.addView(iv, params);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Returns early for a null context. The screen opens only when a config exists, its "isShow"
     * flag is false, and CalberioApp.isAdvertiseShown is false. Once the activity has been started
     * the flag is saved as true, so later calls for the same type do nothing.
     */
    public static void showTips(Context context, String type) {

        if (context == null) return;

        AppPreferenceStore store = new AppPreferenceStore();

        JSONObject tipsConfig = store.getAppTip(context, type);

        if (tipsConfig != null && !tipsConfig.optBoolean("isShow") && !CalberioApp.isAdvertiseShown) {
            Intent intent = new Intent(context, TipsDetailPopUpActivity.class);
            intent.putExtra("tipsType", type);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // The slide-from-bottom transition can only be overridden through an Activity, so
            // other contexts get the default transition.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.activity_open_bottom, R.anim.activity_stay);
            }
            try {
                tipsConfig.put("isShow", true);
                store.saveAppTip(context, tipsConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void initView() {

        toolbarTitle = findViewById(R.id.toolbar_title);
        ImageView closeBtn = findViewById(R.id.close_btn);
        positionTv = findViewById(R.id.position_tv);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        gotoHelpTv = findViewById(R.id.goto_help_tv);
        gotoHelpTv.setBackground(
            DrawableUtils.createRoundDrawable(
                context,
                Color.parseColor("#eef1f3"),50)
        );
        // Opens the help page in CommentWebActivity, titled with the help-centre string.
        gotoHelpTv.setOnClickListener(v -> {
            Intent intent = new Intent(context, CommentWebActivity.class);
            intent.putExtra("url", com.model.AppConfig.local("https://help.example/"));
            intent.putExtra("title", context.getString(R.string.tips_help_center));
            context.startActivity(intent);
        });

    }

    /**
     * Dismisses the loading dialog before handling the result. Error results show their message. A
     * tip-list response sets the toolbar title from "tipsName" in the response rather than from
     * the stored config, then binds its "records".
     */
    @Override
    public void onResult2(ApiTask.TaskType task, Object result) {
        super.onResult2(task, result);

        removeDialog(DIALOG_LOADING);

        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
        } else {
            JSONObject resultObj = null;
            if (result instanceof JSONObject)
                resultObj = (JSONObject) result;

            if (resultObj != null) {
                switch (task) {
                    case TaskType_Tips_Page_List:
                        toolbarTitle.setText(resultObj.optString("tipsName"));
                        bindTipsPages(resultObj.optJSONArray("records"));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The order matters. loadTipsConfig must set tipsConfig before the request is built, and
     * initView must set toolbarTitle and positionTv before onResult2 can use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_detail_pop_up);
        // Sets the top padding area to a light grey that matches the toolbar.
        setTopPaddingHeight(Color.parseColor("#f8f8f8"));

        loadTipsConfig();

        initView();

        requestTipsPageList();
    }

}
