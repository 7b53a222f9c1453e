/*
 * Lets the user pick gifts to exchange and forwards the picked set to ConvertConfirmActivity.
 * onCreate reads the intent extras, binds the header and confirm button, then builds a pager with
 * a single GiftConvertFragment and a one-title tab bar kept in step with it. The confirm handler
 * reads the gift items back from that fragment through getItems and forwards those with a positive
 * checkCount. updateCheckSummary is public so other code can refresh the picked count and points
 * labels.
 */
package com.calberio.ai.commentbank.gift;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.gift.fragment.GiftConvertFragment;
import com.calberio.ai.config.ImageLoader2;
import com.hjq.shape.view.ShapeTextView;
import com.utils.widget.FragmentAdapter;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 兑换礼品
 */
public class GiftConvertActivity extends BaseActivity {
    private String userId;
    private String yearId;
    /**
     * Shown as given in the header and also forwarded unchanged to the confirm screen.
     */
    private String currentPoints;

    private TextView pointsTv;
    private TextView checkCountTv;
    private TextView checkPointsTv;

    private TabBarView tabBarView;
    private ScrollViewPager viewPager;
    private ArrayList<Fragment> fragments;

    private void readIntentExtras(){
        userId = getIntent().getStringExtra("userId");
        yearId = getIntent().getStringExtra("yearId");
        currentPoints = getIntent().getStringExtra("currentPoints");

    }

    private void setupViewPager(){

        viewPager = (ScrollViewPager) findViewById(R.id.viewPager);

        /**
         * 可兑换
         */
        fragments = new ArrayList<Fragment>();
        // The pager holds exactly one page, the fragment for yearId; the confirm handler relies on
        // index 0 being this fragment.
        fragments.add(GiftConvertFragment.newInstance(yearId));

        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragments, null));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Swiping the pager moves the tab highlight to the same index.
                tabBarView.selectTab(arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

    }

    private void setupTabBar(){

        final ArrayList<String> tabTitles = new ArrayList<String>();
        tabTitles.add(getString(R.string.cb_gift_convert));

        tabBarView = (TabBarView) findViewById(R.id.tabBarView);
        // userType comes from BaseActivity; when it is 1 the tab row is hidden, while the pager
        // and its page stay.
        if(userType ==  1){
            findViewById(R.id.tab_layout).setVisibility(View.GONE);
        }

        tabBarView.setAdapter(new TabBarView.TabAdapter() {

            @Override
            public int getCount() {
                return tabTitles==null?0:tabTitles.size();
            }

            @Override
            public View getNormalView(int index, View convertView) {
                return createTabView(index,convertView,false);
            }

            @Override
            public View getSelectedView(int index, View convertView) {
                return createTabView(index,convertView,true);
            }

            public View createTabView(int index, View convertView, boolean hasfocus){
                if (convertView == null) {
                    convertView = View.inflate(GiftConvertActivity.this.context, R.layout.tabcell_commentbank, null);
                }

                ShapeTextView tvName = (ShapeTextView) ViewHolderUtil.get(convertView, R.id.tv_name);
                tvName.setText(tabTitles.get(index));
                // The selected tab gets a white fill with stroke width 2, the others a flat fill
                // with no stroke.
                if (hasfocus == true) {
                    tvName.getShapeDrawableBuilder().setSolidColor(Color.WHITE).setStrokeWidth(2).intoBackground();
                } else {
                    tvName.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#f0f0f0")).setStrokeWidth(0).intoBackground();
                }

                return convertView;

            }

            @Override
            public void onTabStateChanged(View convertView, boolean hasfocus) {

            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Tapping a tab moves the pager, which is why setupViewPager runs before this
                // method.
                viewPager.setCurrentItem(position);
            }
        });
        // The initial tab comes from the tab extra, default 0; if selectTab throws for that index,
        // tab 0 is selected instead.
        try {
            tabBarView.selectTab(getIntent().getIntExtra("tab", 0));
        } catch (Exception e) {
            tabBarView.selectTab(0);
        }

    }

    private void initView(){
        findViewById(R.id.back_btn).setOnClickListener((view -> finish()));

        ImageView userImg = findViewById(R.id.user_img);
        ImageLoader2.loadImage(getIntent().getStringExtra("headImg"),userImg,ImageLoader2.STYLE_HEAD);

        pointsTv  = findViewById(R.id.points_tv);
        pointsTv.setText(currentPoints);
        checkCountTv = findViewById(R.id.check_count_tv);
        checkPointsTv = findViewById(R.id.check_points_tv);

        findViewById(R.id.confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context,ConvertConfirmActivity.class);
                intent.putExtra("currentPoints",currentPoints);
                intent.putExtra("headImg",getIntent().getStringExtra("headImg"));

                JSONArray dataArray = new JSONArray();

                // totalCount sums checkCount over every item, but only items with a positive count
                // are forwarded; e.g. counts 0, 2 and 1 give totalCount 3 and an array of two
                // gifts.
                int totalCount = 0;

                // Index 0 is the only page added in setupViewPager.
                GiftConvertFragment fragment = (GiftConvertFragment) fragments.get(0);
                List<JSONObject> giftList = fragment.getItems();
                if(giftList!=null){

                    for(int i=0; i<giftList.size(); i++){
                        totalCount+=giftList.get(i).optInt("checkCount");
                        if(giftList.get(i).optInt("checkCount")>0){
                            dataArray.put(giftList.get(i));
                        }
                    }

                }

                // With nothing picked, a notice with tip39 is shown and the confirm screen is not
                // opened.
                if(totalCount<=0){
                    openNoticeLink(getString(R.string.commentbank_tip39));
                    return;
                }

                // Picked gifts travel as one JSON string of whole item objects, checkCount
                // included, which ConvertConfirmActivity parses back into an array.
                intent.putExtra("dataArray",dataArray.toString());
                startActivity(intent);

            }
        });
    }

    public void updateCheckSummary(String count,String points){
        // Does nothing until initView has bound the labels; count and points are inserted into
        // their format strings as given.
        if(checkCountTv!=null){

            checkCountTv.setText(getString(R.string.cb_check_gift_count,count));
            checkPointsTv.setText(getString(R.string.cb_check_gift_points,points));

        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_convert);
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        // readIntentExtras comes first because initView shows currentPoints and setupViewPager
        // needs yearId.
        readIntentExtras();
        initView();
        setupViewPager();
        setupTabBar();

    }
}
