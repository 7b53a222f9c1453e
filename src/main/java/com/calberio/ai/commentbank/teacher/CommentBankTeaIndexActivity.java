/*
 * Runs the comment bank's teacher home screen. It checks the login, fills the user header, fetches
 * the school-year list and the teacher's index flags, and shows a two-page pager of comment
 * history and class groups for the chosen year. Setup is driven by network replies: onCreate or
 * onNewIntent send requests with this activity as the callback, and onResult2 branches on the task
 * type to build the year controls, pager and tab bar once the year list arrives. When opened with
 * the isWidget extra, a widget-config request first decides between the normal setup and a
 * blocking limit dialog. The chosen year lives in schoolYears, yearIndex and currentYear, and is
 * also written to CommentBankCache.
 */
package com.calberio.ai.commentbank.teacher;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.commentbank.gift.GiftReceiveActivity;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.fragment.ClassGroupFragment;
import com.calberio.ai.commentbank.fragment.CommentHistoryFragment;
import com.calberio.ai.commentbank.taskbank.TaskBankIndexActivity;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.hjq.shape.view.ShapeTextView;
import com.model.RequestParams;
import com.model.ApiTask;
import com.utils.ToastUtils;
import com.utils.widget.FragmentAdapter;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class CommentBankTeaIndexActivity extends BaseActivity {
    private TextView userClassTv, userNameTv;
    private ImageView userHeadImg;
    private LinearLayout wantZsLayout, taskBankLayout;
    private ImageView giftImg;
    private TextView yearTv, lastYearTv, nextYearTv;

    private ScrollViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private TabBarView tabBarView;
    /**
     * Year list from the school-years reply. It is null until that reply arrives, and stays null
     * if the reply has no data array.
     */
    private JSONArray schoolYears;
    private JSONObject currentYear;
    /**
     * Position of currentYear in schoolYears. It is sent to the launched screens as yearPosition.
     */
    private int yearIndex;
    /**
     * Read from the launching intent. It decides whether setup goes through the widget-config
     * check and whether the school-years reply opens CommentBankGroupActivity directly.
     */
    private boolean isWidget;
    /**
     * Stays false until the teacher-index reply sets it, so a tap on the write-comment entry
     * before that reply passes false.
     */
    private boolean batchSaveCommentConfig;

    /**
     * A userType of 0 stops setup: no views are bound and no request is sent. Confirming the
     * dialog calls toLogin for this activity.
     */
    private boolean checkLogin(){
        if(userType==0){
            showMessageDialog(getString(R.string.commentbank_tip22), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    CalberioApp.getInstance().toLogin(CommentBankTeaIndexActivity.this,false);
                }
            },null);
            return false;
        }
        return true;
    }
    /**
     * Builds the two pages in a fixed order, history then class group, which must match the tab
     * titles in initTabBar. The history page gets the current year id, or an empty string when no
     * year was resolved.
     */
    private void initViewPager(){
        String yearId = currentYear == null ? "" : currentYear.optString("id");
        ScrollViewPager viewPager = (ScrollViewPager) findViewById(R.id.viewPager);
        this.viewPager = viewPager;
        fragments = new ArrayList();
        fragments.add(CommentHistoryFragment.newInstance(yearId));
        fragments.add(new ClassGroupFragment());
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragments, null));
        // Keeps the tab bar in step with swipes. The tab listener in initTabBar does the reverse
        // direction.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /**
             * This method will be invoked when the current page is scrolled
             */
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            /**
             * This method will be invoked when a new page becomes selected.
             */
            @Override
            public void onPageSelected(int position) {
                getTabBar().selectTab(position);
            }

            /**
             * Called when the scroll state changes.
             */
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
    /**
     * Tab i stands for pager page i, so the two titles are added in the same order as the
     * fragments.
     */
    private void initTabBar(){
        ArrayList<String> titles = new ArrayList<String>();
        String message = getString(R.string.cb_zs_history);
        String zsText = getString(R.string.cb_class_group);
        titles.add(message);
        titles.add(zsText);
        tabBarView = findViewById(R.id.tabBarView);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public View getNormalView(int index, View convertView) {
                return createTabView(index, convertView, false);
            }

            @Override
            public View getSelectedView(int index, View convertView) {
                return createTabView(index, convertView, true);
            }

            @Override
            public void onTabStateChanged(View view, boolean selected) {
            }

            // Reuses convertView when given one and inflates the cell only otherwise. The selected
            // tab gets a white fill with a stroke width of 2, and an unselected tab gets a light
            // grey fill with no stroke.
            public View createTabView(int index, View convertView, boolean forSelect) {
                View tabView = convertView;
                if (tabView == null) {
                    tabView = View.inflate(context, R.layout.tabcell_commentbank, null);
                }
                ShapeTextView textView = (ShapeTextView) ViewHolderUtil.get(tabView, R.id.tv_name);
                textView.setText(titles.get(index));
                if (forSelect) {
                    textView.getShapeDrawableBuilder()
                            .setSolidColor(Color.WHITE)
                            .setStrokeWidth(2)
                            .intoBackground();
                } else {
                    textView.getShapeDrawableBuilder()
                            .setSolidColor(Color.parseColor("#f0f0f0"))
                            .setStrokeWidth(0)
                            .intoBackground();
                }

                return tabView;
            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // getViewPager() returns null until initViewPager has run, which is why onResult2
                // calls initViewPager before initTabBar.
                getViewPager().setCurrentItem(index);
            }
        });
        // Starts on the history tab.
        tabBarView.selectTab(0);
    }
    /**
     * Runs again on each school-years reply, so the listeners are simply replaced. The next button
     * moves to a lower index and the last button to a higher one. Each step reloads currentYear
     * from schoolYears and refreshes the pages.
     */
    private void initYearButtons(){
        yearTv = findViewById(R.id.year_tv);
        lastYearTv = findViewById(R.id.last_tv);
        nextYearTv = findViewById(R.id.next_tv);
        nextYearTv.setOnClickListener((view) -> {
            // Index 0 is the bound in this direction. For example, with three years and yearIndex
            // at 1, one tap moves to 0 and a second tap does nothing.
            if (yearIndex==0){
                return;
            }
            yearIndex--;
            updateCurrentYear(false);
            refreshFragments();
        });
        lastYearTv.setOnClickListener((view) -> {
            // No year list has been received, so there is nothing to step through.
            if (schoolYears==null){
                return;
            }
            // Stops at the final entry, and with an empty array at once.
            if (yearIndex>=schoolYears.length()-1){
                return;
            }
            yearIndex++;
            updateCurrentYear(false);
            refreshFragments();
        });

    }

    /**
     * Only this request shows the loading dialog. onResult2 removes it on every reply, including
     * the teacher-index one, so it can close before the years arrive.
     */
    private void requestSchoolYears(){
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(context).startTask(RequestParams.buildBaseSchoolYearsParams(),this);
    }
    /**
     * Sent without a loading dialog.
     */
    private void requestTeacherIndex(){
        RequestParams.getInstance(context).startTask(RequestParams.buildCommentbankIndexParams(),this);
    }

    private void requestWidgetConfig() {
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(context).startTask(RequestParams.buildCommentWidgetConfigParams(), this);
    }

    /**
     * Pushes the newly chosen year to the pages. It is only reached from the year buttons after
     * updateCurrentYear(false), so CommentBankCache.currentYear already holds the new year when
     * ClassGroupFragment.refresh() runs without an argument.
     */
    private void refreshFragments() {
        String yearId = currentYear.optString("id");
        if(fragments!=null){
            for (int i=0; i<fragments.size(); i++){
                if (fragments.get(i) instanceof CommentHistoryFragment){
                    ((CommentHistoryFragment)fragments.get(i)).setYearId(yearId);
                }
                if (fragments.get(i) instanceof ClassGroupFragment){
                    ((ClassGroupFragment)fragments.get(i)).refresh();
                }
            }
        }

    }

    /**
     * With isFirst, picks the entry whose hasCurrentYear is 1. The loop does not break, so if
     * several entries are flagged the last one wins. Without isFirst, it reloads the entry at
     * yearIndex.
     */
    private void updateCurrentYear(boolean isFirst){
        if (schoolYears!=null) {
            if (isFirst) {
                for (int i=0; i<schoolYears.length(); i++){
                    if(schoolYears.optJSONObject(i).optInt("hasCurrentYear")==1){
                        currentYear = schoolYears.optJSONObject(i);
                        yearIndex = i;
                    }
                }
                // The fallback only applies while no year has been chosen before, so a year kept
                // from an earlier call survives. For example, flags 0, 0, 0 on a first load give
                // index 0. With an empty array optJSONObject(0) is null, so currentYear stays null
                // and the label is left unchanged.
                if (currentYear==null){
                    currentYear = schoolYears.optJSONObject(0);
                    yearIndex = 0;
                }
            }else {
                currentYear = schoolYears.optJSONObject(yearIndex);
            }
        }
        // The label is start_year, a spaced dash, then end_year. The cache and label are only
        // written when a year exists.
        if(currentYear!=null){
            CommentBankCache.currentYear = currentYear;
            yearTv.setText(currentYear.optString("start_year")+" - "+currentYear.optString("end_year"));
        }
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch. The close icon, which also
     * finishes the activity, is the only way out.
     */
    private void showLimitDialog(JSONObject data){
        Dialog dialog = new Dialog(this, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.dialog_commentbank_limit, null);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        ImageView coverImg = contentView.findViewById(R.id.cover_img);
        TextView contentTv = contentView.findViewById(R.id.content_tv);
        TextView msgTv = contentView.findViewById(R.id.msg_tv);
        TextView connectTv = contentView.findViewById(R.id.connect_tv);
        contentTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentTv.setText(data.optString("content"));
        msgTv.setText(data.optString("msg"));
        ImageLoader.loadImage(coverImg,data.optString("img"));
        // optString yields an empty string for a missing key, so the connect link is hidden in
        // that case too.
        if (TextUtils.isEmpty(data.optString("url"))){
            connectTv.setVisibility(View.GONE);
        }else {
            connectTv.setVisibility(View.VISIBLE);
        }
        connectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parsing the link or starting the view intent can fail, for example when no app
                // handles the link. The failure becomes a toast and the dialog stays open.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(data.optString("url")));
                    startActivity(intent);
                }
                catch (Exception exp){
                    ToastUtils.show(getString(R.string.url_error));
                }
            }
        });
        View closeImg = contentView.findViewById(R.id.close_img);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        // The width is given in dp and converted to pixels before the window is sized and centred.
        int windowDsWidth = 300;
        windowDsWidth = DensityUtils.dp2px(this, windowDsWidth);

        DialogUtils.setWindowAttributes(dialog, this, windowDsWidth, Gravity.CENTER);

    }

    /**
     * Binds the header and the entry points. It runs once per setup path, before the year requests
     * go out.
     */
    private void initView(){
        if(RequestParams.isChineseLocale(context)){
            findViewById(R.id.logo_img).setVisibility(View.VISIBLE);
            findViewById(R.id.logo_en_img).setVisibility(View.GONE);
        }else {
            findViewById(R.id.logo_img).setVisibility(View.GONE);
            findViewById(R.id.logo_en_img).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.back_btn).setOnClickListener((view) -> {
            finish();
        });
        // 用户信息
        userClassTv = findViewById(R.id.user_class_tv);
        userNameTv = findViewById(R.id.user_name_tv);
        userHeadImg = findViewById(R.id.user_head_img);
        JSONObject data = RequestParams.getInstance(context).getCurrentUser();
        if (data!=null){
            // A Chinese locale always uses name_zh. Otherwise name_en is shown, falling back to
            // name_zh when name_en is empty or missing; for example, an empty name_en with name_zh
            // set shows name_zh.
            String name = RequestParams.isChineseLocale(context)?data.optString("name_zh"):(data.optString("name_en").equalsIgnoreCase("")?data.optString("name_zh"):data.optString("name_en"));
            userNameTv.setText(name);
            ImageLoader2.loadImage(data.optString("head_img"),userHeadImg,ImageLoader2.STYLE_HEAD);
            // The school name comes from a separate stored user record and is left unset when that
            // record is null.
            JSONObject extenData =RequestParams.getInstance(context).loadUserInfo();
            if (extenData!=null){
                userClassTv.setText(extenData.optString("school_name"));
            }
        }
        // 我想写评语
        wantZsLayout = findViewById(R.id.want_zs_layout);
        taskBankLayout = findViewById(R.id.task_bank_layout);
        wantZsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommentBankGroupActivity.class);
                // The index into schoolYears is passed, not the year id. The receiver must see the
                // same ordering, which is kept in CommentBankCache.yearList.
                intent.putExtra("yearPosition",yearIndex);
                intent.putExtra("batchSaveCommentConfig", batchSaveCommentConfig);
                startActivity(intent);
            }
        });
        taskBankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TaskBankIndexActivity.class);
                // Only the year index is passed here; the batch-save flag is not sent to this
                // screen.
                intent.putExtra("yearPosition",yearIndex);
                startActivity(intent);
            }
        });
        giftImg = findViewById(R.id.gift_img);
        giftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GiftReceiveActivity.class);
                startActivity(intent);
            }
        });

    }
    private ScrollViewPager getViewPager() {
        return viewPager;
    }

    private TabBarView getTabBar() {
        return tabBarView;
    }

    /**
     * Single callback for all three requests. A null result is ignored, an Error shows its
     * message, and any result that is not a JSONObject is dropped before the switch.
     */
    @Override
    public void onResult2(ApiTask.TaskType task, Object result){
        super.onResult2(task, result);
        removeDialog(DIALOG_LOADING);
        if (result==null){
            return;
        }
        if (result instanceof Error){
            String msg = ((Error)result).getMessage();
            showMessageDialog(msg,null,null);
            return;
        }
        JSONObject data = null;
        if(result instanceof JSONObject){
            data = (JSONObject)result;
        }
        if (data==null){
            return;
        }
        switch (task){
            // The order here matters. The year buttons must exist before updateCurrentYear writes
            // yearTv, the year must be resolved before initViewPager reads its id, and the pager
            // must exist before initTabBar. A missing data array leaves schoolYears null, so the
            // pager is built with an empty year id.
            case TaskType_Base_SchoolYears:{
                schoolYears = data.optJSONArray("data");
                CommentBankCache.yearList = schoolYears;
                initYearButtons();
                updateCurrentYear(true);
                initViewPager();
                initTabBar();
                // For a widget launch, the group screen opens right away with the resolved year
                // index.
                if(isWidget){
                    Intent intent = new Intent(context, CommentBankGroupActivity.class);
                    intent.putExtra("yearPosition",yearIndex);
                    startActivity(intent);
                }
            }
            break;
            case TaskType_Commentbank_Teacher_Index:{
                // The gift icon is only ever made visible here; no shown code hides it again.
                if (data.optBoolean("giftManager")){
                    giftImg.setVisibility(View.VISIBLE);
                }
                batchSaveCommentConfig = data.optBoolean("batchSaveCommentConfig");
            }
            break;
            case TaskType_Commentbank_Widget_Config:{
                // An open config runs the same setup as a normal launch. Otherwise only the limit
                // dialog is shown, and no views are bound and no requests are sent.
                if(data.optBoolean("open")) {
                    initView();
                    requestSchoolYears();
                    requestTeacherIndex();
                }else {
                    showLimitDialog(data);
                }
            }
            break;
            default:
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentbank_tea_index);
        loadingLight = true;
        // Without a login, nothing beyond the layout is set up.
        if (!checkLogin()){
            return;
        }
        isWidget = getIntent().getBooleanExtra("isWidget", false);
        // Widget launches hold back initView and both requests until the config reply allows them.
        if (isWidget) {
            requestWidgetConfig();
        } else {
            initView();
            requestSchoolYears();
            requestTeacherIndex();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only widget intents trigger work here: a new config check which, if open, reruns
        // initView and both requests, rebuilding the pages. A non-widget intent just clears
        // isWidget for later replies.
        isWidget = intent.getBooleanExtra("isWidget", false);
        if(isWidget){
            requestWidgetConfig();
        }
    }
}
