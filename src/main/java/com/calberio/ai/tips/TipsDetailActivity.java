/*
 * Shows one tip as a set of swipeable pages with a dot indicator and an "n/total" counter.
 * onCreate reads the tip array and the chosen index from the launching intent, titles the toolbar
 * with that tip's name, and requests the tip's pages. onResult2 then passes the returned "records"
 * to showTipsPage, which builds one page per record. On the last page a button appears that
 * relaunches this activity on the next tip in the array, wrapping back to the first, and finishes
 * the current screen.
 */
package com.calberio.ai.tips;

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
import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollViewPage;
import com.calberio.ai.eshop.CommentWebActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsDetailActivity extends BaseActivity {
    /**
     * Array received from the list screen, in its order: banners first, then records.
     */
    private JSONArray dataList;
    /**
     * Index of the shown tip in dataList; it is 0 when the intent carries no "position" extra.
     */
    private int position;
    private JSONObject currentTip;

    private TextView rightBtn;
    private NoScrollViewPage viewPage;
    private LinearLayout nextTipsLayout;
    private TextView positionTv;

    private void parseIntent(){
        try {
            // A parse failure is only logged, which leaves dataList and currentTip null, so
            // loadTipDetail sends no request.
            dataList = new JSONArray(getIntent().getStringExtra("dataList"));
            position = getIntent().getIntExtra("position",0);
            if(dataList != null && dataList.length() > 0){
                // optJSONObject returns null for an index outside the array, which also leaves
                // currentTip null.
                currentTip = dataList.optJSONObject(position);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadTipDetail(){
        // Without a current tip no request is made, and the pager is never filled.
        if(currentTip == null) return;
        HashMap<String, Object> params = RequestParams.buildTipsPageListParams(currentTip.optString("id"),"");
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void showTipsPage(JSONArray jsonArray){
        // Empty or missing records leave the pager, counter and indicator as they were.
        if(jsonArray == null || jsonArray.length() == 0) return;

        LayoutInflater inflater = LayoutInflater.from(context);
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // One page view is inflated per record up front; instantiateItem binds each one to its
            // record and attaches it when the pager asks.
            views.add(inflater.inflate(R.layout.layout_tips_detail_item, null));

        }

        // With a single page, the first page is also the last, so the next button is shown at
        // once. onPageSelected takes over afterwards, since ViewPager does not report the initial
        // page.
        if (views.size() == 1) nextTipsLayout.setVisibility(View.VISIBLE);
        else nextTipsLayout.setVisibility(View.INVISIBLE);

        // The counter starts at "1/N" for the first page.
        positionTv.setText(1 + "/" + views.size() + " " + getString(R.string.tips_tips));

        viewPage = (NoScrollViewPage)findViewById(R.id.viewPage);
        viewPage.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                if ( null == views) {
                    return 0;
                } else {
                    return views.size();
                }
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // The same view object is returned for a position each time; destroyItem only
                // detaches it, so it can be attached again later.
                View view = views.get(position);
                JSONObject tip = jsonArray.optJSONObject(position);

                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Screen width in pixels, used as the image height to make it square.
                int width = wm.getDefaultDisplay().getWidth();
                // square image: height equals the screen width
                LinearLayout.LayoutParams imageView_Params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, width);
                imageView.setLayoutParams(imageView_Params);
                TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
                TextView desc_tv = (TextView) view.findViewById(R.id.desc_tv);

                Glide.with(context).load(tip.optString("cover"))
                        .placeholder(R.drawable.bg_default)
                        .error(R.drawable.bg_banner_null)
                        .fallback(R.drawable.bg_banner_null)
                        .transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

                title_tv.setText(tip.optString("name"));
                desc_tv.setText(tip.optString("summary"));

                container.addView(view);
                return view;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                // Each page is keyed by its own view, the object returned from instantiateItem.
                return view == o;
            }

        });

        LinearLayout CircleIndicator = (LinearLayout) findViewById(R.id.circleIndicator);
        CircleIndicator.removeAllViews();
        // Indicator dots: the selected dot is 16x6 dp with the "on" image, every other dot is 6x6
        // dp, and each has 2 dp margins on both sides.
        for (int i = 0; i < views.size(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = null;
            if (i == 0) {
                params = new LinearLayout.LayoutParams(DensityUtils.dp2px(context, 16), DensityUtils.dp2px(context, 6));
                imageView.setImageResource(R.drawable.icon_tips_dot_on);
            } else {
                params = new LinearLayout.LayoutParams(DensityUtils.dp2px(context, 6), DensityUtils.dp2px(context, 6));
                imageView.setImageResource(R.drawable.banner_dot_off);
            }
            params.leftMargin = DensityUtils.dp2px(context, 2);
            params.rightMargin = DensityUtils.dp2px(context, 2);
            CircleIndicator.addView(imageView, params);
        }

        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so selecting index 2 of 5 pages shows "3/5".
                positionTv.setText(position + 1 + "/" + views.size() + " " + getString(R.string.tips_tips));

                // The next-tip button is visible only on the last page.
                if (position == views.size() - 1) nextTipsLayout.setVisibility(View.VISIBLE);
                else nextTipsLayout.setVisibility(View.INVISIBLE);

                // All dots are rebuilt on each selection, so the wide dot moves to the selected
                // page.
                CircleIndicator.removeAllViews();
                for (int i = 0; i < views.size(); i++) {
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams params = null;
                    if (i == position) {
                        params = new LinearLayout.LayoutParams(DensityUtils.dp2px(context, 16), DensityUtils.dp2px(context, 6));
                        imageView.setImageResource(R.drawable.icon_tips_dot_on);
                    } else {
                        params = new LinearLayout.LayoutParams(DensityUtils.dp2px(context, 6), DensityUtils.dp2px(context, 6));
                        imageView.setImageResource(R.drawable.banner_dot_off);
                    }
                    params.leftMargin = DensityUtils.dp2px(context, 2);
                    params.rightMargin = DensityUtils.dp2px(context, 2);
                    CircleIndicator.addView(imageView, params);
                }
            }
        });

    }

    private void initView(){
        // If no tip could be read, the toolbar keeps whatever title the layout has.
        if (currentTip != null) {
            ((TextView) findViewById(R.id.toolbar_title)).setText(currentTip.optString("name"));
        }
        rightBtn = (TextView) findViewById(R.id.right_btn);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommentWebActivity.class);
                intent.putExtra("url",com.model.AppConfig.local("https://help.example/"));
                intent.putExtra("title",context.getString(R.string.tips_help_center));
                context.startActivity(intent);
            }
        });

        nextTipsLayout = (LinearLayout)findViewById(R.id.next_tips_layout);
        nextTipsLayout.setBackground(DrawableUtils.getRoundRectDrawable(context,Color.parseColor("#1c84ec"),20));
        nextTipsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,TipsDetailActivity.class);
                // Moves to the next tip in dataList and wraps at the end: with 4 tips and position
                // 3, it sends position 0. finish() closes this screen so the back stack does not
                // grow with each step.
                if(position < dataList.length() - 1){
                    intent.putExtra("position",position + 1);
                }else {
                    intent.putExtra("position",0);
                }
                intent.putExtra("dataList",dataList.toString());
                startActivity(intent);
                finish();
            }
        });

        positionTv = (TextView) findViewById(R.id.position_tv);
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        removeDialog(DIALOG_LOADING);

        // Same handling as the list screen: an error only shows a dialog, and non-JSONObject
        // results are ignored.
        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
            return;
        }
        JSONObject jsonObject = null;

        if (result instanceof  JSONObject) {
            jsonObject = (JSONObject) result;
        }
        if (jsonObject == null ) return;
        switch (type) {
            case TaskType_Tips_Page_List:
                JSONArray records = jsonObject.optJSONArray("records");
                // A missing "records" key gives null here, which showTipsPage ignores.
                showTipsPage(records);
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips_detail);
        setTopPaddingHeight(Color.parseColor("#f8f8f8"));
        this.loadingLight = true;

        // parseIntent must come first because initView and loadTipDetail both read currentTip.
        parseIntent();

        initView();

        loadTipDetail();
    }
}
