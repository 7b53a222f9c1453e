package com.calberio.ai.vod;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.vod.adapter.VodSingleAdapter;
import com.calberio.ai.vod.fragment.VodContentFragment;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.DropDownPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodListActivity extends BaseActivity {
    private TextView toolbarTitle;
    private XTabLayout tabLayout;
    private ScrollViewPager viewPager;
    private List<String> tabTitles;
    private ArrayList<Fragment> fragments;
    private ImageView recordBtn, subjectMoreBtn;
    private VodSingleAdapter filterAdapter;
    private DropDownPopup filterPopup;
    private String phaseId, phaseCodes;
    private VodCateType cateType;
    private JSONArray subjects;
    public static final String EXTRA_CATE_TYPE = "cateType";
    public enum VodCateType{
        Vod_Hot_Video,Vod_Hot_Programme,Vod_New_Video,Vod_New_Programe,Vod_Receive_Video
    }


    /**
     * Must run after setContentView, since it looks up the toolbar title, and before initView,
     * which reads cateType to decide whether recordBtn shows.
     */
    private void readIntentExtras(){
        Intent intent = getIntent();

        TextView title = (TextView)findViewById(R.id.toolbar_title);
        title.setText(intent.getStringExtra("title"));
        phaseId = getIntent().getStringExtra("phaseId");
        phaseCodes = getIntent().getStringExtra("phaseCodes");

        // Callers must pass EXTRA_CATE_TYPE. setupTabs switches on this value, and a switch on a
        // null enum throws NullPointerException.
        cateType = (VodCateType) getIntent().getSerializableExtra(EXTRA_CATE_TYPE);
    }
    private void initFilterPopup(){
        View view = (LinearLayout)View.inflate(context, R.layout.dialog_vod_single, null);
        TextView titleTv = view.findViewById(R.id.title_tv);
        titleTv.setText(R.string.vod_filter);
        GridView gridView = view.findViewById(R.id.grid_view);
        filterAdapter = new VodSingleAdapter(VodListActivity.this);
        gridView.setAdapter(filterAdapter);
        // A grid position equals a pager position because filterAdapter and the pages are both
        // built from the same subjects array, in the same order.
        filterAdapter.setOnItemClickListener(new VodSingleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                filterPopup.dismiss();
                viewPager.setCurrentItem(position);

            }
        });

        filterPopup = new DropDownPopup(view, ViewGroup.LayoutParams.MATCH_PARENT, com.utils.DensityUtils.dpToPx(context,600f));
        filterPopup.setFocusable(true);
        // A background drawable, here fully transparent, is set so that together with
        // setOutsideTouchable a touch outside can dismiss the popup.
        filterPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterPopup.setOutsideTouchable(true);
        filterPopup.setAnimationStyle(R.style.AnimBottom);
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // restore the window brightness dimmed while the popup was shown
                WindowManager.LayoutParams lp = VodListActivity.this.getWindow().getAttributes();
                lp.alpha = 1.0f;
                VodListActivity.this.getWindow().setAttributes(lp);
            }
        });

        float radius = com.utils.DensityUtils.dpToPx(context,10f);
        View topLayout = view.findViewById(R.id.top_layout);
        int color = Color.parseColor("#F1F5FA");

        // round only the top corners
        float[] radiusArr2 = {radius,radius,radius,radius
                ,0f,0f,0f,0f};
        topLayout.setBackground(DrawableUtils.createCornerDrawable(color, radiusArr2));

        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterPopup.dismiss();
            }
        });
    }
    private void requestVodList(){
        // Dialog id 1000 must match the removeDialog(DIALOG_LOADING) in onResult2.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.getVodListParams(phaseId, phaseCodes, 1, 10);
        RequestParams.getInstance(this).startTask(params, this);
    }
    /**
     * Pages come straight from the fragments list and titles from tabTitles. The two lists are
     * built in parallel, so they must keep the same length and order.
     */
    public class VodListPagerAdapter extends FragmentPagerAdapter {
        public VodListPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }
    /**
     * Rebuilds titles, pages and filter data from subjects on every call. It needs subjects to be
     * non-null with a JSONObject at every index, and initFilterPopup must already have created
     * filterAdapter.
     */
    private void setupTabs(){
        subjectMoreBtn.setVisibility(View.VISIBLE);
        tabLayout.removeAllTabs();
        viewPager.removeAllViews();

        tabTitles = new ArrayList<>();
        fragments = new ArrayList<>();
        filterAdapter.setData(subjects);

        for (int i = 0; i < subjects.length(); i++) {
            JSONObject item = subjects.optJSONObject(i);
            tabTitles.add(item.optString("name"));
            VodContentFragment.CateType cateType = null;
            switch (this.cateType){
                case Vod_Hot_Video:
                    cateType = VodContentFragment.CateType.Vod_Hot_Video;
                    break;
                case Vod_Hot_Programme:
                    cateType = VodContentFragment.CateType.Vod_Hot_Programme;
                    break;
                case Vod_New_Video:
                    cateType = VodContentFragment.CateType.Vod_New_Video;
                    break;
                case Vod_New_Programe:
                    cateType = VodContentFragment.CateType.Vod_New_Programe;
                    break;
                case Vod_Receive_Video:
                    cateType = VodContentFragment.CateType.Vod_Receive_Video;
                    break;

            }
            fragments.add(VodContentFragment.newInstance(cateType,phaseId, phaseCodes,item.optString("id")));
        }
        // The adapter is set only after fragments is filled, because getCount reads its size.
        VodListPagerAdapter homeCateAdapter = new VodListPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(homeCateAdapter);
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabTitles.size(); i++) {
            View tab = LayoutInflater.from(this).inflate(R.layout.layout_tab_item,null);
            TextView tabText = tab.findViewById(R.id.text);
            tabText.setText(tabTitles.get(i));

            // Tab 0 starts highlighted to match the "all" entry that setSubjects marks selected.
            // The colours here must stay in sync with updateTabSelection.
            if(i==0){
                tabText.setTextColor(Color.WHITE);
                Drawable selectedTab = DrawableUtils.createRoundDrawable(context, Color.parseColor("#00b3f5"), 20);
                tabText.setBackground(selectedTab);
            }else{
                tabText.setTextColor(Color.BLACK);
                Drawable normalTab = DrawableUtils.createRoundDrawable(context, Color.parseColor("#E4E8ED"), 20);
                tabText.setBackground(normalTab);
            }
            tabLayout.getTabAt(i).setCustomView(tab);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                updateTabSelection(i);
                try {
                    // Clears every flag before setting one, so exactly one subject is marked
                    // selected, at the new page index.
                    for(int j = 0;j<subjects.length();j++){
                        subjects.optJSONObject(j).put("selected",false);
                    }
                    subjects.optJSONObject(i).put("selected",true);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }
    /**
     * Restyles every tab, not only the old and new ones, so only the tab at position ends up with
     * the highlighted colours.
     */
    public void updateTabSelection(int position) {

        for (int i = 0; i < tabTitles.size(); i++) {
            View tabIcon = tabLayout.getTabAt(i).getCustomView();
            TextView tabText = tabIcon.findViewById(R.id.text);
            tabText.setText(tabTitles.get(i));

            if(i==position){
                tabText.setTextColor(Color.WHITE);
                Drawable selectedTab = DrawableUtils.createRoundDrawable(context, Color.parseColor("#00b3f5"), 20);
                tabText.setBackground(selectedTab);

            }else{
                tabText.setTextColor(Color.BLACK);
                Drawable normalTab = DrawableUtils.createRoundDrawable(context, Color.parseColor("#E4E8ED"), 20);
                tabText.setBackground(normalTab);
            }
        }
    }
    private void initView(){
        toolbarTitle = findViewById(R.id.toolbar_title);
        recordBtn = findViewById(R.id.record_btn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VodListActivity.this.context, VodRecordActivity.class) ;
                startActivity(intent);
            }
        });

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);
        // The record button shows only for the two "hot" categories, so cateType must already be
        // read from the intent.
        if(cateType==VodCateType.Vod_Hot_Video||cateType==VodCateType.Vod_Hot_Programme)
            recordBtn.setVisibility(View.VISIBLE);
        subjectMoreBtn = findViewById(R.id.subject_more_btn);
        subjectMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterPopup.showAtLocation((View) findViewById(R.id.index_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                // dim the window once the popup animation has started
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!filterPopup.isShowing()) {
                            return;
                        }
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 0.5f;
                        getWindow().setAttributes(lp);
                    }
                }, 200);
            }
        });
        // Creates filterAdapter here, before any response arrives, because setupTabs and the page
        // listener below both use it.
        initFilterPopup();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                updateTabSelection(i);
                try {
                    for(int j = 0;j<subjects.length();j++){
                        subjects.optJSONObject(j).put("selected",false);
                    }
                    subjects.optJSONObject(i).put("selected",true);
                    // Pushes the changed selection flags into the filter grid so it shows the same
                    // subject as the pager.
                    filterAdapter.setData(subjects);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object object) {

        // The loading dialog is removed for every result, including errors and results that are
        // not a JSONObject, which are otherwise ignored.
        removeDialog(DIALOG_LOADING);
        if (object instanceof Error) {
            openNoticeLink(((Error) object).getMessage());
        } else {
            JSONObject result = object instanceof JSONObject ? (JSONObject) object : null;
            if (result!=null){
                switch (type){
                    case TaskType_Video_SubjectList:{
                        // The subject list lives under "data" here but under "subjects" for
                        // TaskType_Video_Home.
                        setSubjects(result.optJSONArray("data"));
                        setupTabs();
                        break;
                    }
                    case TaskType_Video_Home:{
                        setSubjects(result.optJSONArray("subjects"));
                        break;
                    }
                }
            }
        }
    }
    private void requestVodBySubject(String id){
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.getVodSubjectParams(id, RequestParams.getInstance(this).getSchoolCode());
        RequestParams.getInstance(this).startTask(params, this);
    }
    public void setSubjects(JSONArray data){
        // Assigned before the merge, so if building the "all" entry throws, subjects keeps the raw
        // data without that entry.
        this.subjects  = data;
        try {
            // prepend an "all" entry, selected by default
            JSONArray allArr = new JSONArray();
            JSONObject allObj = new JSONObject();
            allObj.put("name",getString(R.string.eshop_all));
            // An empty id is what the page for the "all" entry passes to VodContentFragment. Every
            // real subject sits one index later than in data; for example, data[0] becomes page 1.
            allObj.put("id","");
            allObj.put("selected",true);
            allArr.put(allObj);
            this.subjects = CommonUtils.mergeJSONArrays(allArr, this.subjects);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setupTabs();
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: the layout must exist before readIntentExtras and initView look up views,
        // and the request goes last so its result finds filterAdapter and viewPager ready.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_list);
        setTopPaddingHeight(getColor(R.color.vod_bg));
        readIntentExtras();
        initView();
        requestVodList();
    }
}
