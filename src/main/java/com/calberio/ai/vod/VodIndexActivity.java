/*
 * Runs the video-on-demand index screen: a phase (grade) picker in the title, one tab page per
 * subject, and message and report buttons. onCreate builds the views and both popups, then sends a
 * home request and a phase-list request. onResult2 routes each JSON result: subject arrays go to
 * onSubjectsLoaded, which prepends built-in entries and rebuilds the tabs, pager and fragments
 * through setupTabs, and the phase list goes to showPhases, which picks a default phase and loads
 * videos. The fields subjects, phaseList, selectedId and phaseCode are shared by these callbacks,
 * the popup grids and the pager listener.
 */
package com.calberio.ai.vod;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.account.ProfileActivity;
import com.calberio.ai.attendance.StudyReportWebActivity;
import com.calberio.ai.tips.TipsDetailPopUpActivity;
import com.calberio.ai.vod.adapter.VodSingleAdapter;
import com.calberio.ai.vod.fragment.VodContentFragment;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.DropDownPopup;

import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodIndexActivity extends BaseActivity{

    /**
     * showPhases makes this visible and writes the chosen phase name into it; tapping it opens the
     * phase popup.
     */
    private TextView titleText;

    /**
     * Container that resetPager adds each new pager to, and the anchor view for both popups.
     */
    private  LinearLayout headerLayout;
    private ImageView messageBtn,reportBtn,subjectMoreBtn,searchBtn;
    private View messageDot;

    /**
     * Each array holds built-in entries followed by the server entries, so a grid or tab position
     * is an index into the matching array.
     */
    private JSONArray subjects,phaseList;
    private XTabLayout tab_layout;
    private ScrollViewPager pager;
    /**
     * fragments and tabTitles are parallel lists rebuilt by setupTabs; index i in both belongs to
     * subjects entry i.
     */
    private ArrayList<Fragment> fragments;
    private List<String> tabTitles;
    private DropDownPopup phasePopup;
    private VodSingleAdapter adapter;
    /**
     * Current phase filter, set by showPhases or a phase popup click, read by loadVideoList and
     * handed to each fragment when setupTabs runs.
     */
    private String selectedId,phaseCode;
    /**
     * No shown code changes these, so loadVideoList requests page 1 with 10 items.
     */
    private int page=1,pageSize=10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_index);
        setTopPaddingHeight(getColor(R.color.vod_bg));

        // initView must run before loadData, because the result handlers use the adapters, popups
        // and views it creates.
        initView();

        loadData();
        TipsDetailPopUpActivity.showTips(this, "Cloud_Vod");
    }

    /**
     * Sends the home request and the phase-list request; only loadHome shows the loading dialog,
     * and each result is handled on its own in onResult2.
     */
    private void loadData(){
        loadHome();
        RequestParams.getInstance(VodIndexActivity.this).startTask(RequestParams.createVideoPhaseListParams(), VodIndexActivity.this);
    }

    private DropDownPopup subjectPopup;
    private VodSingleAdapter subjectAdapter;
    /**
     * Builds the phase popup. Grid positions equal phaseList indexes because showPhases gives this
     * adapter phaseList as its data.
     */
    private void initPhasePopup() {
        @SuppressLint("InflateParams") final LinearLayout convertView = (LinearLayout) View.inflate(context,
                R.layout.dialog_vod_single, null);

        GridView grid_view =convertView.findViewById(R.id.grid_view) ;
        convertView.findViewById(R.id.view_null).setVisibility(View.GONE);

        adapter = new VodSingleAdapter(VodIndexActivity.this);

        grid_view.setAdapter(adapter);
        adapter.setOnItemClickListener(integer -> {
            phasePopup.dismiss();
            // Reads the clicked entry and makes it the current filter; only the video list is
            // reloaded, so fragments built earlier keep the selectedId and phaseCode they were
            // created with.
            JSONObject  obj= phaseList.optJSONObject(integer);
            titleText.setText(obj.optString("name"));
            selectedId = obj.optString("id");
            phaseCode = obj.optString("phase_code");
            loadVideoList();
        });

        /*
         * 设置需要显示的View的宽与高
         */
        phasePopup = new DropDownPopup(convertView,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // 使其聚集
        phasePopup.setFocusable(true);
        // 设置透明背景
        phasePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 设置允许在外点击消失
        phasePopup.setOutsideTouchable(true);
        phasePopup.setAnimationStyle(R.style.AnimBottom);

        // Restores full window opacity, undoing the 0.5 alpha set shortly after the popup opens.
        phasePopup.setOnDismissListener(() -> {

            final VodIndexActivity activity = VodIndexActivity.this;

            WindowManager.LayoutParams params = activity
                    .getWindow().getAttributes();
            params.alpha = 1f;
            activity.getWindow().setAttributes(params);
        });
        // Corner radius of 10 dp converted by DensityUtils; it fills the first four of the eight
        // corner values and the last four stay 0.
        int radii = DensityUtils.dp2px(context,10);

        View top_layout =convertView.findViewById(R.id.top_layout);
        top_layout.setBackground(DrawableUtils.getCornerDrawable(Color.parseColor("#F1F5FA"),new float[]{radii,radii,radii,radii,0,0,0,0}));
        convertView.findViewById(R.id.close_btn).setOnClickListener(v -> phasePopup.dismiss());

    }

    /**
     * Builds the subject popup in the same way as the phase popup, with a filter title and a fixed
     * height of 600 dp. Grid positions equal tab indexes because subjectAdapter and setupTabs both
     * use the subjects array.
     */
    private void initSubjectPopup(){
        @SuppressLint("InflateParams") final LinearLayout convertView = (LinearLayout) View.inflate(context,
                R.layout.dialog_vod_single, null);
        TextView textView = convertView.findViewById(R.id.title_tv);
        textView.setText(R.string.vod_filter);
        GridView grid_view =convertView.findViewById(R.id.grid_view) ;
        subjectAdapter = new VodSingleAdapter(VodIndexActivity.this);

        grid_view.setAdapter(subjectAdapter);
        subjectAdapter.setOnItemClickListener(integer -> {
            subjectPopup.dismiss();
            // Reads the pager field at click time, so it targets the pager most recently made by
            // resetPager; the page change then runs onPageSelected, which restyles the tabs and
            // moves the selected flag.
            pager.setCurrentItem(integer);
        });

        /*
         * 设置需要显示的View的宽与高
         */
        subjectPopup = new DropDownPopup(convertView,
                LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context,600));

        // 使其聚集
        subjectPopup.setFocusable(true);
        // 设置透明背景
        subjectPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 设置允许在外点击消失
        subjectPopup.setOutsideTouchable(true);
        subjectPopup.setAnimationStyle(R.style.AnimBottom);

        subjectPopup.setOnDismissListener(() -> {

            final VodIndexActivity activity = VodIndexActivity.this;

            WindowManager.LayoutParams params = activity
                    .getWindow().getAttributes();
            params.alpha = 1f;
            activity.getWindow().setAttributes(params);
        });
        int radii = DensityUtils.dp2px(context,10);

        View top_layout =convertView.findViewById(R.id.top_layout);
        top_layout.setBackground(DrawableUtils.getCornerDrawable(Color.parseColor("#F1F5FA"),new float[]{radii,radii,radii,radii,0,0,0,0}));
        convertView.findViewById(R.id.close_btn).setOnClickListener(v -> subjectPopup.dismiss());

    }

    private void loadSubjectList(String subject_id){
        // Loading id 1000 matches removeDialog(DIALOG_LOADING) in onResult2.
        showLoading(DIALOG_LOADING);
        HashMap<String,Object> params = RequestParams.getSubjectListParams(subject_id);
        RequestParams.getInstance(VodIndexActivity.this).startTask(params, VodIndexActivity.this);
    }

    /**
     * Requests videos for the current selectedId and phaseCode; the answer arrives in onResult2
     * like every request sent from this activity.
     */
    private void loadVideoList(){
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.getVideoListParams(selectedId,phaseCode, page, pageSize);
        RequestParams.getInstance(VodIndexActivity.this).startTask(params, VodIndexActivity.this);
    }

    private void loadHome() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.getVideoHomeParams();
        RequestParams.getInstance(VodIndexActivity.this).startTask(params, VodIndexActivity.this);
    }

    private void loadVideosFor(String subjectId) {
        showLoading(DIALOG_LOADING);
        // Adds the stored school code to the subject id in the request parameters.
        HashMap<String, Object> params = RequestParams.getSubjectVideoParams(subjectId, RequestParams.getInstance(VodIndexActivity.this).getSchoolCode());
        RequestParams.getInstance(VodIndexActivity.this).startTask(params, VodIndexActivity.this);
    }

    /**
     * Prepends an "all" entry with empty id and phase_code to the server list, selects a default
     * entry, feeds the phase grid and loads videos. For a non-1 userType whose user grade id
     * equals the id at position 2, index becomes 2 and that entry's name, id and phase_code become
     * current; otherwise index stays 0.
     */
    public void showPhases(JSONArray list){
        // A null list returns early, so no video request is sent.
        if (list==null)return;

        titleText.setVisibility(View.VISIBLE);
        phaseList = list;

        try {
            JSONObject json = new JSONObject();
            json.put("name",getString(R.string.eshop_all));
            json.put("id","");
            json.put("phase_code","");
            JSONArray array = new JSONArray();
            array.put(json);
            phaseList = CommonUtils.mergeJSONArray(array,phaseList);
            int index=0;
            // 默认选中用户所在年级
            if(userType!=1){
                JSONObject grade = RequestParams.getInstance(VodIndexActivity.this).getUserInfo().optJSONObject("grade");
                if(grade!=null){
                    String id = grade.optString("id");
                    // If several entries share the grade id, the last match wins; optString
                    // returns "" for a missing id, which equals the id of the prepended entry.
                    for(int i=0;i<phaseList.length();i++){
                        if(id.equals(phaseList.optJSONObject(i).optString("id")))index = i;
                    }
                }
            }
            // Flags the chosen entry so the adapter data carries the selection.
            phaseList.optJSONObject(index).put("selected",true);
            titleText.setText(phaseList.optJSONObject(index).optString("name"));
            selectedId= phaseList.optJSONObject(index).optString("id");
            phaseCode = phaseList.optJSONObject(index).optString("phase_code");

            adapter.setData(phaseList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sits outside the try block, so the video request is still sent if building the list
        // throws.
        loadVideoList();
    }

    /**
     * Only a count of exactly 0 hides the dot; any other value, including a negative one, shows
     * it.
     */
    private void updateMessageDot(int num){
        if(num == 0){
            messageDot.setVisibility(View.GONE);
        }else {
            messageDot.setVisibility(View.VISIBLE);
        }
    }

    private void initView(){
        headerLayout = findViewById(R.id.index_layout);
        titleText = findViewById(R.id.toolbar_title);

        searchBtn = findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(v -> startActivity(new Intent(context, VodSearchActivity.class)));

        messageDot =  findViewById(R.id.message_dot);
        messageDot.setBackground(DrawableUtils.getRoundDrawable(context,Color.RED,7));
        messageBtn = findViewById(R.id.message_btn);
        messageBtn.setOnClickListener(v -> startActivity(new Intent(context, VodMessageActivity.class)));
        reportBtn = findViewById(R.id.report_btn);
        // A view holds a single click listener, so the lambda set next replaces this one.
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        reportBtn.setOnClickListener(view -> {
            // With userType 1 the report web page opens; the URL is WEB_URL +
            // "AllReport?token=T&schoolCode=S", with the stored token and school code.
            if(userType ==1){
                Intent intent = new Intent(context, StudyReportWebActivity.class);
                intent.putExtra("title",getString(R.string.vod_study_report));
                intent.putExtra("url", AppConfig.WEB_URL +"AllReport?token="+ RequestParams.getInstance(context).getToken()+"&schoolCode="+RequestParams.getInstance(context).getSchoolCode());
                startActivity(intent);
            }else {
                Intent intent = new Intent(context, ProfileActivity.class);
                // Otherwise the profile screen opens, with item 2 as an extra only when
                // openProfileSecondItem() returns true.
                if (RequestParams.getInstance(context).openProfileSecondItem()) {
                    intent.putExtra("item",2);
                }
                startActivity(intent);
            }
        });


        titleText.setOnClickListener(view -> {
            // Shows the phase popup at the bottom, horizontally centred; its dismiss listener
            // later restores the window alpha.
            phasePopup.showAtLocation(headerLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // The window is dimmed 200 ms after the popup is shown, unless it was closed by then.
            // The handler is created on the UI thread inside the click.
            new Handler().postDelayed(() -> {
                if (phasePopup.isShowing()) {
                    // run() is called directly, so the dimming happens inside the delayed callback
                    // on the UI thread.
                    new DimWindowRunnable(VodIndexActivity.this).run();
                }
            }, 200);
        });

        subjectMoreBtn = findViewById(R.id.subject_more_btn);
        subjectMoreBtn.setOnClickListener(view -> {
            subjectPopup.showAtLocation(headerLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            new Handler().postDelayed(() -> {
                // Skipping the dim when the popup has already closed keeps the alpha of 1 that its
                // dismiss listener restored.
                if (!subjectPopup.isShowing()) {
                    return;
                }
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 0.5f;
                getWindow().setAttributes(params);
            }, 200);
        });

        tab_layout = findViewById(R.id.tab_layout);
        // Both popups are created here, before loadData sends any request, so their adapters exist
        // when results arrive.
        initPhasePopup();
        initSubjectPopup();
    }

    /**
     * Rewrites each tab's text and colours: the tab at selectPosition gets white text on a blue
     * rounded background, the rest get black on grey. It relies on every tab having the custom
     * view that setupTabs attached.
     */
    public void updateTabStyles(int selectPosition){
        for (int i = 0; i < tabTitles.size(); i++) {
            View view = tab_layout.getTabAt(i).getCustomView();
            TextView text = view.findViewById(R.id.text);
            text.setText(tabTitles.get(i));
            if (i == selectPosition) {
                text.setTextColor(Color.WHITE);
                text.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#00b3f5"), 20));

            } else {
                text.setTextColor(Color.BLACK);
                text.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#E4E8ED"), 20));

            }
        }
    }

    /**
     * Builds the tab list from the server subjects: a selected "recommend" entry, a "mine" entry
     * only when userType is 1, then "saved". With 3 server subjects that gives 6 entries for
     * userType 1 and 5 otherwise; a null array leaves only the built-in entries. Both home and
     * subject-list results come here, and each call rebuilds every tab.
     */
    public void onSubjectsLoaded(JSONArray subjects) {
        subjectMoreBtn.setVisibility(View.VISIBLE);
        this.subjects = subjects == null ? new JSONArray() : subjects;
        try {
            JSONObject json = new JSONObject();
            json.put("name", getString(R.string.vod_recommend));
            json.put("id", "");
            // Marks the first entry as selected, matching page 0, which the pager shows first.
            json.put("selected", true);
            JSONObject my = new JSONObject();
            my.put("name", getString(R.string.mine));
            my.put("id", "");

            JSONObject collect = new JSONObject();
            // The "saved" label is chosen by language here, not read from string resources.
            if(RequestParams.isChineseLanguage(VodIndexActivity.this)){
                collect.put("name", "收藏");
            }else {
                collect.put("name", "Saved");
            }
            collect.put("id", "");
            JSONArray array = new JSONArray();
            array.put(json);
            if(userType==1){
                array.put(my);
            }
            array.put(collect);
            this.subjects = CommonUtils.mergeJSONArray(array,this.subjects);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        subjectAdapter.setData(this.subjects);
        setupTabs();
    }

    /**
     * Serves fragments and tab titles by position from the activity fields; setupTabs creates a
     * new adapter each time it replaces those lists.
     */
    public class VodPagerAdapter extends FragmentPagerAdapter {
        public VodPagerAdapter(FragmentManager fm) {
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
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }

    /**
     * Replaces the pager: the old one is removed from headerLayout and every fragment in the
     * support FragmentManager is removed in one transaction, not only the pager's.
     */
    private void resetPager(){
        // 移除旧的ViewPager及其Fragment后重新创建
        if(pager!=null){
            headerLayout.removeView(pager);
            FragmentTransaction localFragmentTransaction = getSupportFragmentManager().beginTransaction();
            List fs = getSupportFragmentManager().getFragments();
            if (fs != null)
            {
                for (Object f : fs) {
                    localFragmentTransaction.remove((Fragment) f);
                }
                // commit() schedules the removal; it runs later on the main thread.
                localFragmentTransaction.commit();
            }
        }
        pager = new ScrollViewPager(VodIndexActivity.this);
        // A fresh id from the clock, cast to int (keeping its low 32 bits), makes
        // FragmentPagerAdapter's tags, which include the container id, differ from those of the
        // old pager.
        pager.setId((int) System.currentTimeMillis());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pager.setLayoutParams(params);
        headerLayout.addView(pager);

    }

    /**
     * Rebuilds everything in a fixed order: clear the tabs, start new lists, replace the pager,
     * create one fragment per subject, set the adapter, link the tabs, then attach custom views.
     * The custom views come last because removeAllTabs leaves no tabs until setupWithViewPager
     * recreates them from the adapter.
     */
    private void setupTabs(){
        tab_layout.removeAllTabs();
        tabTitles = new ArrayList<>();
        fragments = new ArrayList<>();
        resetPager();

        for (int i = 0; i < subjects.length(); i++) {
            VodContentFragment.CateType cate;
            // The category depends on position and matches the built-in entries from
            // onSubjectsLoaded. With userType 1: 0 is recommend, 1 is mine, 2 is saved, the rest
            // are subject lists; otherwise 0 is recommend, 1 is saved, the rest are subject lists.
            if(userType==1){
                if(i == 0){
                    cate = (VodContentFragment.CateType.Vod_Index_Recommend);
                }else if(i == 1){
                    cate = (VodContentFragment.CateType.Vod_Teacher_Mine);
                }else if(i == 2){
                    cate = (VodContentFragment.CateType.Vod_Index_Save);
                }else {
                    cate = (VodContentFragment.CateType.Vod_Index_List);
                }
            }else{
                if(i == 0){
                    cate = (VodContentFragment.CateType.Vod_Index_Recommend);
                }else if(i == 1){
                    cate = (VodContentFragment.CateType.Vod_Index_Save);
                }else {
                    cate = (VodContentFragment.CateType.Vod_Index_List);
                }
            }

            JSONObject  obj = subjects.optJSONObject(i);
            String subject_name = obj.optString("name");
            tabTitles.add(subject_name);
            String subject_id = obj.optString("id");
            // Each fragment gets the selectedId and phaseCode held at this moment; a later phase
            // change reaches fragments only when the tabs are rebuilt.
            fragments.add(VodContentFragment.newInstance(cate,selectedId,phaseCode,subject_id));
        }
        pager.setAdapter(new VodPagerAdapter(getSupportFragmentManager()));

        tab_layout.setupWithViewPager(pager);
        for (int i = 0; i < tabTitles.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_tab_item,null);
            TextView text = view.findViewById(R.id.text);
            text.setText(tabTitles.get(i));
            //默认选择第一个
            if (i == 0) {
                text.setTextColor(Color.WHITE);

                text.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#00b3f5"), 20));

            } else {
                text.setTextColor(Color.BLACK);
                text.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#E4E8ED"), 20));

            }
            tab_layout.getTabAt(i).setCustomView(view);
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab styles, the selected flags in subjects and the subject grid in
                // step with the visible page; every flag is cleared before the one at position is
                // set.
                updateTabStyles(position);
                try {
                    for (int i = 0; i < subjects.length(); i++) {
                        subjects.optJSONObject(i).put("selected",false);
                    }
                    subjects.optJSONObject(position).put("selected",true);
                    subjectAdapter.setData(subjects);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object object) {
        // The loading dialog is removed for every result, errors included, so each request that
        // showed it also closes it.
        super.onResult2(type, object);
        removeDialog(DIALOG_LOADING);
        if (object instanceof Error) {
            Error error = (Error) object;
            // An Error result passes its message to openNoticeLink and stops; results that are
            // neither Error nor JSONObject are ignored.
            openNoticeLink(error.getMessage());
            return;
        }
        JSONObject json = null;
        if (object instanceof JSONObject) {
            json = (JSONObject) object;
        }
        if (json != null) {
            switch (type) {
                case TaskType_Video_Home:
                    onSubjectsLoaded(json.optJSONArray("subjects"));
                    // optInt returns 0 when remindNum is missing, which hides the message dot.
                    updateMessageDot(json.optInt("remindNum"));
                    break;
                case TaskType_Video_SubjectList:
                    onSubjectsLoaded(json.optJSONArray("data"));
                    break;
                case TaskType_Video_PhaseList:
                    showPhases(json.optJSONArray("list"));
                    break;
                default:
                    break;
            }
        }
    }
}
