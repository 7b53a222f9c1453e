/*
 * Shows one student's sticker overview and gift record as two swipeable tabs, beneath a year
 * switcher and point totals. onCreate reads the user id, the cached year list and the starting
 * year, builds the header views and resolves the year. It then creates both fragments with that
 * year id and links the tab bar and the pager so that each follows the other. The arrow buttons
 * move yearIndex, re-read currentYear from the list and push the new id into both fragments. The
 * sticker fragment reports its statistics back through showPoints, and a gift-receive event
 * switches to the gift tab and reloads those statistics.
 */
package com.calberio.ai.commentbank.overview.sticker;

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
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.gift.GiftConvertActivity;
import com.calberio.ai.commentbank.gift.fragment.GiftRecordFragment;
import com.calberio.ai.config.ImageLoader2;
import com.hjq.shape.view.ShapeTextView;
import com.model.EventMessage;
import com.model.EventType;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.widget.FragmentAdapter;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverViewStickerStuActivity extends BaseActivity {
    private TextView lastTv;
    private TextView nextTv;
    private TextView yearTv;
    private JSONArray yearList;
    private JSONObject currentYear;
    /**
     * Position of currentYear inside yearList; the next arrow moves it toward 0 and the last arrow
     * toward the end of the list.
     */
    private int yearIndex;
    private String userId;
    private TabBarView tabBar;
    private ScrollViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private TextView amassPointsText;
    private TextView curPointsText;
    private TextView usedPointsText;
    private ImageView convertButton;

    private void readIntent() {
        userId = getIntent().getStringExtra("userId");
        yearList = CommentBankCache.yearList;
        try {
            // A missing or malformed yearObj extra is only logged, leaving currentYear null;
            // refreshYear then falls back to the first entry of the list.
            currentYear = new JSONObject(getIntent().getStringExtra("yearObj"));
        } catch (Exception e) {
            Logger.d(e.getMessage());
        }
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.viewPager);
        fragments = new ArrayList<>();
        // Fragment order must match the tab title order in initTabs, because pager positions and
        // tab positions are used interchangeably.
        fragments.add(OverViewStickerFragment.newInstance(getYearId(),userId));
        fragments.add(GiftRecordFragment.newInstance(getYearId(),userId));
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragments, null));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the tab highlight in step with swiping; the tab listener in initTabs
                // handles the reverse direction.
                tabBar.selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void initTabs() {
        List<String> tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.cb_sticker_overview));
        tabTitles.add(getString(R.string.cb_gift_overview));
        tabBar = findViewById(R.id.tabBarView);
        tabBar.setAdapter(new TabBarView.TabAdapter() {
            // convertView is inflated only the first time and reused afterwards. The selected tab
            // gets a white fill with a stroke width of 2; the others get a light grey fill and no
            // stroke.
            public View bindTab(int position, View convertView, boolean highlight) {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.tabcell_commentbank, null);
                }
                ShapeTextView tvName = (ShapeTextView) ViewHolderUtil.get(convertView, R.id.tv_name);
                tvName.setText(tabTitles.get(position));
                if (highlight) {
                    tvName.getShapeDrawableBuilder().setSolidColor(Color.WHITE).setStrokeWidth(2).intoBackground();
                } else {
                    tvName.getShapeDrawableBuilder().setSolidColor(Color.parseColor("#f0f0f0")).setStrokeWidth(0).intoBackground();
                }
                return convertView;
            }

            @Override
            public int getCount() {
                return tabTitles.size();
            }

            @Override
            public void onTabStateChanged(View itemView, boolean highlight) {
            }

            @Override
            public View getNormalView(int position, View itemView) {
                return bindTab(position, itemView, false);
            }

            @Override
            public View getSelectedView(int position, View itemView) {
                return bindTab(position, itemView, true);
            }
        });
        tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                viewPager.setCurrentItem(position);
            }
        });
        // The starting tab comes from the optional tab extra and defaults to 0, the sticker
        // overview.
        tabBar.selectTab(getIntent().getIntExtra("tab", 0));
    }

    /**
     * With needReselectYear true, currentYear is matched by numeric id against yearList and
     * replaced by the list's own object, and yearIndex records where it sits. If there is no
     * current year, it defaults to entry 0. With false, yearIndex has already been moved, so
     * currentYear is simply re-read at that index. A null yearList leaves currentYear unchanged.
     */
    private void refreshYear(boolean needReselectYear) {
        if (yearList != null) {
            if (needReselectYear) {
                for (int i = 0; i < yearList.length(); i++) {
                    if (currentYear != null && yearList.optJSONObject(i).optInt("id") == currentYear.optInt("id")) {
                        currentYear = yearList.optJSONObject(i);
                        yearIndex = i;
                    }
                }

                if (currentYear == null) {
                    currentYear = yearList.optJSONObject(0);
                    yearIndex = 0;
                }

            } else {
                currentYear = yearList.optJSONObject(yearIndex);
            }
        }
        if (currentYear != null) {
            yearTv.setText(currentYear.optString("start_year") + " - " + currentYear.optString("end_year"));
        }
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(((v) -> {
            finish();
        }));

        ImageView userImg = findViewById(R.id.user_img);
        ImageLoader2.loadImage(getIntent().getStringExtra("headImg"),userImg,ImageLoader2.STYLE_HEAD);
        yearTv = findViewById(R.id.year_tv);

        lastTv = findViewById(R.id.last_tv);
        nextTv = findViewById(R.id.next_tv);

        nextTv.setOnClickListener(((v) -> {
            // Index 0 is the limit in this direction, so the click is ignored there.
            if (yearIndex == 0) {
                return;
            }
            yearIndex -= 1;
            refreshYear(false);
            refreshFragments();
        }));

        lastTv.setOnClickListener(((v) -> {
            if (yearList == null) {
                return;
            }
            // Stops at the final entry: with 5 years, index 4 ignores further clicks.
            if (yearIndex >= yearList.length() - 1) {
                return;
            }
            yearIndex += 1;
            refreshYear(false);
            refreshFragments();
        }));

        // Must run after yearTv is found, since it writes the year label, and before
        // initViewPager, which builds the fragments from getYearId.
        refreshYear(true);

        amassPointsText = findViewById(R.id.amass_points_tv);
        curPointsText = findViewById(R.id.cur_points_tv);
        usedPointsText = findViewById(R.id.used_points_tv);
        convertButton = findViewById(R.id.convert_btn);

        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GiftConvertActivity.class);
                intent.putExtra("headImg", getIntent().getStringExtra("headImg"));
                intent.putExtra("userId", getIntent().getStringExtra("userId"));
                intent.putExtra("yearId", getYearId());
                // Passes the points text exactly as currently displayed, which is whatever
                // showPoints last set, or the view's initial text if no statistics have arrived.
                intent.putExtra("currentPoints", curPointsText.getText().toString());
                startActivity(intent);
            }
        });
    }

    public String getYearId(){
        // Without a resolved year, an empty id reaches the fragments and the convert screen.
        if(currentYear == null){
            return "";
        }
        return currentYear.optString("id");
    }

    /**
     * The sticker fragment reloads its statistics for the new year, while the gift fragment only
     * has the id set through setYearId.
     */
    public void refreshFragments(){
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i) instanceof OverViewStickerFragment) {
                ((OverViewStickerFragment)fragments.get(i)).onYearChanged(getYearId());
            }
            if(fragments.get(i) instanceof GiftRecordFragment){
                ((GiftRecordFragment)fragments.get(i)).setYearId(getYearId());
            }
        }
    }

    /**
     * Called by OverViewStickerFragment with its statistics response; a null object leaves the
     * previous totals in place.
     */
    public void showPoints(JSONObject obj) {
        if (obj != null) {
            amassPointsText.setText(CommonUtils.normalizeNumber(obj.optString("totalPoints")));
            curPointsText.setText(CommonUtils.normalizeNumber(obj.optString("currentPoints")));
            usedPointsText.setText(CommonUtils.normalizeNumber(obj.optString("usePoints")));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentbank_sticker_stu);
        setTopPaddingHeight(Color.parseColor("#F5FCE8"));
        // Order matters here. initView needs yearList and currentYear from readIntent, and
        // initViewPager needs the resolved year. initTabs comes last because its selection
        // listener moves the pager, which must already exist.
        readIntent();
        initView();
        initViewPager();
        initTabs();
    }

    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        switch (eventMessage.type) {
            case Event_Gift_Receive_List_Update:
                // Index 1 is the gift record tab. The sticker fragment's statistics are then
                // reloaded for the current year, so the point totals shown here follow the change.
                viewPager.setCurrentItem(1);
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i) instanceof OverViewStickerFragment) {
                        ((OverViewStickerFragment)fragments.get(i)).onYearChanged(getYearId());
                    }
                }
                break;
            default:
                break;
        }
    }
}
