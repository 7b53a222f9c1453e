/*
 * Screen for adding or editing a student activity record. It loads activity options (categories,
 * abilities, duties), fetches and fills an existing record when the intent carries one, and posts
 * the form to the server. Replies arrive in onResult2, which stores the option lists and calls
 * restoreAbilities and fillForm, so the saved category, talent points, year and images show up
 * whichever reply lands first. Saving runs validateForm, then a field list fetch or popup, then
 * onFieldsConfirmed, which calls submitActivity directly or first opens the media upload screen,
 * whose result then calls submitActivity. The selected term, region, field, dates and activityInfo
 * live in fields inherited from EditActivityActivity and are shared with the click and result
 * handlers below.
 */
package com.calberio.ai.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calberio.ai.R;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.photoalbum.GridSpacingItemDecoration2;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.CategoryPopup;
import com.calberio.ai.widget.DatePickerDialog2;
import com.calberio.ai.widget.PictureDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.DateUtils;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utils.PictureSelectorHelper;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddActivityActivity extends EditActivityActivity {
    /**
     * Id and display name pair for one category entry shown in the category popup, flattened from
     * the cates arrays of every intelligence.
     */
    static class CateOption {
        String cateId;
        String cateName;
    }

    /**
     * Built on the first showCatePicker call and reused afterwards, so its item list never changes
     * once created.
     */
    private CategoryPopup cateDialog;
    /**
     * Tracks whether the optional detail section is open, so each tap on rl_click_show toggles the
     * section.
     */
    private boolean detailExpanded = false;
    /**
     * Duty names from the options reply; stays null when the reply has no non-empty dutys array,
     * and the job picker then does nothing.
     */
    private ArrayList<String> jobNames = null;
    private RecyclerView recyclerView;
    private MediaGridAdapter mediaAdapter;
    private ArrayList<MediaBean> mediaList;
    /**
     * Upper limit on media items; openGallery uses it to cap how many new picks are kept.
     */
    private int maxMediaCount = 6;
    /**
     * Set the first time fillForm loads images, because fillForm can run again (after the info
     * reply and from the term click) and would otherwise add the same images twice.
     */
    private boolean mediaLoaded = false;
    private PictureDialog pictureDialog;
    /**
     * Selected abilities keyed by ability id, as returned by SelectTalentPointActivity or rebuilt
     * by restoreAbilities; it is passed back when the picker opens again.
     */
    private HashMap<String, SelectTalentPointActivity.SelectedAbility> selectedTalentPoints;
    /**
     * Comma-joined ability ids with a trailing comma, sent as params_abilitys_ids.
     */
    private String talentPointIds;
    /** The school year whose terms are loaded and sent. */
    private String pendingText;
    /**
     * Intelligence list from the options reply; each entry may hold cates and abilitys arrays,
     * which feed the category popup and the talent point restore.
     */
    private JSONArray intelligences = null;
    /**
     * Cached flat category list; null until the popup is first built.
     */
    private ArrayList<CateOption> cateOptions;
    /**
     * Category id chosen in the popup or restored from the record; sent as params_cate.id and also
     * passed to the talent point picker.
     */
    private String selectedCateId;

    /**
     * Reads the results map from the intent and rebuilds talentPointIds and the displayed names.
     * Ids are joined with a trailing comma. Names go through a map keyed by name first, so
     * duplicate names appear once. For example, abilities 3 and 7 both named Art give ids "3,7,"
     * (order follows HashMap iteration) and the text "Art,". A missing or empty map clears both
     * the ids and the text.
     */
    private void applyTalentPointResult(Intent data) {
        selectedTalentPoints = (HashMap<String, SelectTalentPointActivity.SelectedAbility>) data.getSerializableExtra("results");
        String ids = "";
        String names = "";
        if (selectedTalentPoints != null && selectedTalentPoints.size() > 0) {
            HashMap<String, String> typeNames2 = new HashMap<>();
            for (Map.Entry<String, SelectTalentPointActivity.SelectedAbility> entry : selectedTalentPoints.entrySet()) {
                SelectTalentPointActivity.SelectedAbility e = entry.getValue();
                ids += e.id + ",";
                typeNames2.put(e.name, e.name);
            }
            for (Map.Entry<String, String> entry : typeNames2.entrySet()) {
                names += entry.getValue() + ",";
            }
        }
        // Overwritten even when the map is empty, so an empty result clears any earlier selection.
        talentPointIds = ids;
        ((TextView) findViewById(R.id.text_talent_point)).setText(names);
    }


    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result2) {
        // The superclass handles the reply first; the switch below relies on state such as
        // activityInfo as the superclass leaves it.
        super.onResult2(taskType, result2);

        // An Error result shows its message and closes both kinds of loading dialog before
        // returning, so no branch below ever sees an error.
        if (result2 instanceof Error) {
            String message = ((Error) result2).getMessage();
            showMessageDialog(message, null, null);
            removeDialog(DIALOG_LOADING);
            removeDialog(DIALOG_LOADING_FINISHABLE);
            return;
        } else if (result2 == null) {
            removeDialog(DIALOG_LOADING);
            removeDialog(DIALOG_LOADING_FINISHABLE);
            return;
        }

        // Results that are not JSONObjects become null here, and each case then skips its work.
        JSONObject jsonObject = result2 instanceof JSONObject ? (JSONObject) result2 : null;

        switch (taskType) {
            case TaskType_ActivityOption:
                if (jsonObject != null) {
                    intelligences = jsonObject.optJSONArray("intelligences");
                    // Called here and again after the info reply, because restoring needs both
                    // intelligences and activityInfo, and the two replies can arrive in either
                    // order.
                    restoreAbilities();
                    // 从dutys数据中获取职位信息
                    JSONArray dutys = jsonObject.optJSONArray("dutys");
                    if (dutys != null && dutys.length() > 0) {
                        // Replaced only when dutys is non-empty, so an empty list keeps any
                        // earlier names.
                        jobNames = new ArrayList<>();
                        for (int i = 0; i < dutys.length(); i++) {
                            JSONObject duty = dutys.optJSONObject(i);
                            if (duty != null) {
                                jobNames.add(duty.optString("name"));
                            }
                        }
                    }
                }
                break;
            case TaskType_ActivityInfo:
                if (jsonObject != null) {
                    // Fills from the inherited activityInfo rather than from jsonObject.
                    fillForm(activityInfo);
                    restoreAbilities();


                }
                break;
            case TaskType_SchoolTerm:
                if (jsonObject != null) {
                    // Term reply goes to the superclass term picker; it follows the request sent
                    // from the term_layout click.
                    showTermPicker(jsonObject);
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: initView may click term_layout, which sends a term request,
        // before the media adapter exists. initRecyclerView must still run before fillForm touches
        // mediaAdapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_activity);
        setTopPaddingHeight(Color.parseColor("#C877C1"));
        try {
            // A missing or malformed data extra throws inside this try and is only printed,
            // leaving editingActivity as it was, so the screen stays in add mode.
            editingActivity = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (editingActivity != null) {
            // Edit mode: loads the full record by id; the reply reaches onResult2 as
            // TaskType_ActivityInfo.
            showLoading(DIALOG_LOADING);
            RequestParams.getInstance(this).startTask(RequestParams.buildActivityInfoParams(editingActivity.optString("id")), this);
        }
        initView();
        loadInitialData();
        initRecyclerView();

    }


    private void initView() {
        View topBg = findViewById(R.id.top_bg);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topBg.getLayoutParams();
        // The header height keeps a 184:375 ratio to the screen width; for example, a width of
        // 1080 gives 1080 * 184 / 375 = 529 pixels after integer division.
        layoutParams.height = getWindow().getWindowManager().getDefaultDisplay().getWidth() * 184 / 375;
        topBg.setLayoutParams(layoutParams);

        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        // Gives focus to the title so no edit field grabs focus and opens the keyboard when the
        // screen opens.
        findViewById(R.id.navbar_top_title).requestFocus();
        findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#C877C1"));
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.edit_arc_add_activity_title));
        ((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.parseColor("#FFFFFF"));
        TextView navbar_top_right_text = findViewById(R.id.navbar_top_right_text);
        navbar_top_right_text.setText(getString(R.string.edit_arc_save));
        navbar_top_right_text.setTextColor(Color.parseColor("#FFFFFF"));

        // 使用 getYears() 获取年份配置
        AppPreferenceStore store = new AppPreferenceStore();
        JSONArray years = store.getYears(AddActivityActivity.this);
        // Only new records get the first configured school year as the default; in edit mode
        // fillForm chooses the year from the record.
        if (editingActivity == null) {
            if (years != null && years.length() > 0) {
                JSONObject obj = years.optJSONObject(0);
                if (obj != null) {
                    pendingText = obj.optString("id");
                    String yearText = obj.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + obj.optString("end_year");
                    ((TextView) findViewById(R.id.text_year)).setText(yearText);
                    // 进入页面后默认选择学期（只执行一次）
                    if (!termInitialized) {
                        // The flag is set before performClick, so the owner guard at the top of
                        // onAchieveClick is skipped for this automatic click, and a second
                        // initView call would not repeat the request.
                        termInitialized = true;
                        findViewById(R.id.term_layout).performClick();
                    }
                }
            }
        }

        // Edit mode hides the save text. Add mode hides the delete control, since there is no
        // record to delete yet.
        if (editingActivity != null) {
            navbar_top_right_text.setVisibility(View.GONE);
        } else {
            findViewById(R.id.del_pro).setVisibility(View.GONE);
        }
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // 关闭条目变更动画，减少刷新闪烁
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        GridSpacingItemDecoration2 itemDecoration = new GridSpacingItemDecoration2(DensityUtils.dp2px(context, 10.0F));
        recyclerView.addItemDecoration(itemDecoration);

        // 初始化数据集合
        mediaList = new ArrayList<>();
        mediaAdapter = new MediaGridAdapter(context, mediaList);

        // The adapter gets the same limit that openGallery uses to trim picks.
        mediaAdapter.setMaxCount(maxMediaCount);

        // 条目尺寸为屏幕宽度的 1/4
        int displayWidth = ScreenUtils.getScreenWidth(context);
        // For example, a screen 1080 pixels wide gives 270-pixel items.
        mediaAdapter.setSizeOptions(true, displayWidth / 4);
        mediaAdapter.setMode(7);
        recyclerView.setAdapter(mediaAdapter);

        // 设置添加按钮点击事件
        mediaAdapter.setOnItemClickListener(new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onAddClick() {
                showMediaPicker();
            }

            @Override
            public void onItemClick(View view, int position) {
                // 单击预览图片
                Intent intent = new Intent(context, PhotoViewerActivity.class);
                // The preview gets the current media list and the tapped position, so it opens on
                // that item.
                intent.putParcelableArrayListExtra("mediaList", getMediaList());
                intent.putExtra("position", position);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
            }
        });
    }

    /**
     * 显示分类选择器
     */
    private void showCatePicker() {
        // Does nothing until the options reply has set intelligences.
        if (intelligences == null) return;

        // Categories are collected only once; later calls just show the existing popup, so changes
        // to intelligences after that are not reflected.
        if (cateOptions == null) {
            // 首次打开时，从intelligences中提取所有cates并保存
            cateOptions = new ArrayList<>();
            for (int i = 0; i < intelligences.length(); i++) {
                JSONObject intelligence = intelligences.optJSONObject(i);
                if (intelligence == null) continue;

                JSONArray cates = intelligence.optJSONArray("cates");
                if (cates == null || cates.length() <= 0) continue;

                for (int m = 0; m < cates.length(); m++) {
                    JSONObject cate = cates.optJSONObject(m);
                    if (cate == null) continue;

                    CateOption option = new CateOption();
                    option.cateId = cate.optString("id");
                    option.cateName = cate.optString("name");
                    cateOptions.add(option);
                }
            }

            // 使用 CategoryPopup 显示弹窗，高度设置为屏幕的50%
            int popupHeight = getResources().getDisplayMetrics().heightPixels / 2;
            cateDialog = new CategoryPopup(this, new CategoryPopup.ItemAdapter() {
                @Override
                public int getCount() {
                    if (cateOptions == null) return 0;
                    return cateOptions.size();
                }

                @Override
                public View getView(final int index, View view) {
                    // Rows are created once and then recycled; the click listener is set again
                    // each time, so it always uses the current index.
                    if (view == null) {
                        view = CategoryPopup.createItemView(AddActivityActivity.this);
                        view.setBackgroundResource(R.drawable.click_bg);
                    }

                    ((TextView) view).setText(cateOptions.get(index).cateName);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Stores the id for submission and the talent point picker, then
                            // closes the popup and shows the name.
                            selectedCateId = cateOptions.get(index).cateId;
                            cateDialog.dismiss();
                            ((TextView) findViewById(R.id.text_activity_type)).setText(cateOptions.get(index).cateName);
                        }
                    });

                    return view;
                }
            }, 0, popupHeight);
            cateDialog.showPopup();
        } else {
            cateDialog.show();
        }
    }

    /**
     * Rebuilds the saved category and talent point selection from activityInfo and intelligences.
     * It returns early until both are present, and once selectedCateId is set, so it does not
     * override a category the user picked. Ability ids come from the comma-separated abilitys_ids;
     * for example, "3,7" selects abilities 3 and 7 wherever they appear in any intelligence. The
     * result goes through applyTalentPointResult, the same path the picker uses.
     */
    private void restoreAbilities() {

        if (activityInfo == null) return;
        if (intelligences == null) return;
        if (selectedCateId != null) return;
        // Cleared before rebuilding, so ids from an earlier pass do not remain.
        talentPointIds = "";
        String activity_ability_ids = activityInfo.optString("abilitys_ids");
        ArrayList<String> abilityIds = null;
        try {
            abilityIds = new ArrayList<>(Arrays.asList(activity_ability_ids.split(",")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (abilityIds == null) {
            abilityIds = new ArrayList<>();
        }
        HashMap<String, SelectTalentPointActivity.SelectedAbility> hashMap_result = new HashMap<>();
        for (int i = 0; i < intelligences.length(); i++) {
            JSONObject intelligence = intelligences.optJSONObject(i);
            JSONArray abilities = null, cates = null;
            if (intelligence != null) {
                cates = intelligence.optJSONArray("cates");
                abilities = intelligence.optJSONArray("abilitys");
            }

            //查找已选的type(cate)并显示名称
            if (cates != null && cates.length() > 0) {
                for (int k = 0; k < cates.length(); k++) {
                    JSONObject cate = cates.optJSONObject(k);
                    if (cate == null) continue;
                    // The category id is compared without regard to case; the first match in each
                    // intelligence is taken.
                    if (cate.optString("id").equalsIgnoreCase(activityInfo.optString("cate_id"))) {
                        selectedCateId = cate.optString("id");
                        ((TextView) findViewById(R.id.text_activity_type)).setText(cate.optString("name"));
                        break;
                    }
                }
            }

            //收集已选的talent point (ability)
            if (abilities != null && abilities.length() > 0) {
                for (int k = 0; k < abilities.length(); k++) {
                    JSONObject ability = abilities.optJSONObject(k);
                    if (ability == null) continue;
                    // Ability ids are matched exactly against the split list.
                    if (abilityIds.contains(ability.optString("id"))) {
                        SelectTalentPointActivity.SelectedAbility entry = new SelectTalentPointActivity.SelectedAbility();
                        entry.id = ability.optString("id");
                        entry.name = ability.optString("name");
                        hashMap_result.put(ability.optString("id"), entry);
                    }
                }
            }
        }

        // The map is wrapped in an Intent so the picker's result handler can be reused unchanged.
        Intent data = new Intent();
        data.putExtra("results", hashMap_result);
        applyTalentPointResult(data);
    }

    private void loadInitialData() {
        // 使用 RequestParams 获取活动选项数据
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(RequestParams.activityOptionParams(), this);
    }

    /**
     * Checks, in order, the trimmed name, role, year text and selected term, and shows a toast for
     * the first one missing. Only the name is trimmed, so a role or year made of spaces passes.
     */
    private boolean validateForm() {
        // 验证活动名称
        String activityName = ((TextView) findViewById(R.id.add_activity_name)).getText().toString().trim();
        if (activityName.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_achievement_select_name));
            return false;
        }

        // 验证担任角色
        String activityJob = ((TextView) findViewById(R.id.text_add_activity_job)).getText().toString();
        if (activityJob.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_activity_select_role));
            return false;
        }

        // 验证学年
        String year = ((TextView) findViewById(R.id.text_year)).getText().toString();
        if (year.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_activity_select_year));
            return false;
        }

        // 验证学期
        if (selectedTermId == null || selectedTermId.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_activity_select_term));
            return false;
        }

        return true;
    }

    /**
     * 打开相机拍照
     */
    private void openCamera() {
        // Images only; every captured photo is appended without checking maxMediaCount.
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(PictureSelectorHelper.getLanguage(context))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        appendMedia(result);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * 打开系统相册
     * 最大选择数量为剩余可添加的数量
     */
    private void openGallery() {
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setSelectionMode(maxMediaCount - mediaAdapter.getData().size() > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Extra picks are dropped. For example, with 4 items present and 5 picked,
                        // free is 2 and only the first 2 are kept; a full list gives free 0 and
                        // keeps none.
                        int free = Math.max(0, maxMediaCount - mediaAdapter.getData().size());
                        appendMedia(new ArrayList<>(result.subList(0, Math.min(free, result.size()))));
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    public void onFieldsConfirmed() {
        super.onFieldsConfirmed();
        if (getMediaList().isEmpty()) {
            submitActivity();
        } else {
            openMediaEditor();
        }
    }

    /**
     * Save tap: after validation, the field list is fetched once with argument "1"; later taps
     * reuse fieldList and show the popup directly.
     */
    public void onRightTextClick(View view) {
        if (validateForm()) {
            if (fieldList == null) {
                showLoading(DIALOG_LOADING);
                RequestParams.getInstance(this).startTask(RequestParams.buildActivityFieldsParams("1"), this);
            } else {
                showFieldPopup();
            }
        }
    }

    @Override
    public void onAchieveClick(View view) {
        // Blocks clicks for non-owners through guardNotOwner, except the automatic term click from
        // initView, which sets termInitialized first.
        if (!termInitialized && guardNotOwner()) return;
        super.onAchieveClick(view);

        switch (view.getId()) {
            case R.id.rl_activity_type://选择项目类型
                showCatePicker();
                break;
            case R.id.rl_activity_job://选择担任职位
                if (jobNames != null && jobNames.size() > 0) {
                    final TextView text_add_activity_job = findViewById(R.id.text_add_activity_job);
                    // Offers the duty names; the selected text goes straight into the job field.
                    DatePickerDialog2 jobPickerDialog2 = new DatePickerDialog2(AddActivityActivity.this, 103, jobNames);
                    jobPickerDialog2.setOnSelectListener(new DatePickerDialog2.OnSelectListener() {
                        @Override
                        public void onSelect(String text) {
                            text_add_activity_job.setText(text);
                        }
                    });
                    jobPickerDialog2.showDialog();
                    // Preselects the current job in the list, or the first entry when the field is
                    // empty; a name not in the list leaves the index unset.
                    String selectedJob = text_add_activity_job.getText().toString();
                    if (!selectedJob.equalsIgnoreCase("")) {
                        for (String job : jobNames) {
                            if (job.equals(selectedJob)) {
                                jobPickerDialog2.setSelectedIndex(jobNames.indexOf(job));
                                break;
                            }
                        }
                    } else {
                        jobPickerDialog2.setSelectedIndex(0);
                    }
                }
                break;
            case R.id.rl_talent_point://选择天赋点
                // The talent point picker needs a category first, judged by the category text
                // being non-empty.
                if (((TextView) findViewById(R.id.text_activity_type)).getText().toString().equalsIgnoreCase("")) {
                    showToast(getString(R.string.edit_achievement_select_activity));
                } else {
                    if (intelligences != null && intelligences.length() > 0) {
                        Intent intent = new Intent(AddActivityActivity.this, SelectTalentPointActivity.class);
                        intent.putExtra("intelligences", intelligences.toString());
                        if (selectedTalentPoints != null) {
                            intent.putExtra("results", selectedTalentPoints);
                        }

                        if (selectedCateId != null) {
                            intent.putExtra("cateId", selectedCateId);
                        }

                        // Request code 10029 is matched in onActivityResult, which applies the
                        // returned selection.
                        startActivityForResult(intent, 10029);
                    }
                }
                break;
            case R.id.rl_click_show://点击展开
                if (detailExpanded) {
                    findViewById(R.id.ll_write_detail).setVisibility(View.GONE);
                    findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiala);
                    detailExpanded = false;
                } else {
                    findViewById(R.id.ll_write_detail).setVisibility(View.VISIBLE);
                    findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiangshang);
                    detailExpanded = true;
                    // 延迟滚动，等待布局调整完成
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ScrollView scrollView = findViewById(R.id.scrollView);
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 200);
                }
                break;
            case R.id.term_layout:
                // 学期
                if (pendingText == null && activityInfo != null) fillForm(activityInfo);
                showLoading(DIALOG_LOADING);
                HashMap<String, Object> params = RequestParams.schoolTermParams(pendingText);
                // Adds the whole-year flag to the term request; the reply is shown by
                // showTermPicker.
                params.put("params_isUse_whole_year", 1);
                RequestParams.getInstance(this).startTask(params, this);
                break;
            case R.id.year_layout:
                // 显示学年选择下拉菜单 - 使用 getYears() 获取年份配置
                AppPreferenceStore store = new AppPreferenceStore();
                final JSONArray years = store.getYears(AddActivityActivity.this);
                if (years != null && years.length() > 0) {
                    // Labels follow the years array by index; a null entry leaves a null label at
                    // that index.
                    final String[] yearText = new String[years.length()];
                    for (int i = 0; i < years.length(); i++) {
                        JSONObject year = years.optJSONObject(i);
                        if (year == null) continue;
                        yearText[i] = year.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + year.optString("end_year");
                    }
                    new AlertDialog.Builder(AddActivityActivity.this).setItems(yearText, new DialogInterface.OnClickListener() {

                        @Override

                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position

                            // of the selected item
                            try {
                                pendingText = years.optJSONObject(which).optString("id");
                                ((TextView) findViewById(R.id.text_year)).setText(yearText[which]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Changing the year clears the chosen term and its text, because terms
                            // are loaded per school year and must be picked again.
                            selectedTermId = null;
                            ((TextView) findViewById(R.id.text_term)).setText("");
                        }

                    }).create().show();
                }
                break;
        }
    }

    /**
     * Copies an activity record into the form. Dates are read as fixed-position substrings, for
     * example years at 0 to 4, months at 5 to 7 and days at 8 to 10; a short or non-numeric date
     * is printed and skipped. Year, region, images, organization and dates are filled only when
     * the request config is present. The school year comes from base_school_year_id when set, else
     * from the first configured year. Images load once per screen, guarded by mediaLoaded.
     */
    private void fillForm(JSONObject activity) {
        ((EditText) findViewById(R.id.add_activity_name)).setText(activity.optString("name"));
        ((TextView) findViewById(R.id.text_add_activity_job)).setText(activity.optString("duty_name"));

        ((EditText) findViewById(R.id.edit_class_num)).setText(activity.optString("class_num"));
        ((EditText) findViewById(R.id.edit_activity_cost)).setText(activity.optString("activity_cost"));
        ((EditText) findViewById(R.id.edit_activity_info)).setText(activity.optString("detail"));
        try {
            ((TextView) findViewById(R.id.text_year)).setText(activity.optString("start_date").substring(0, 4) + "-" + activity.optString("end_date").substring(0, 4));
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject config = RequestParams.getInstance(this).getConfig();
        if (config != null) {
            AppPreferenceStore store = new AppPreferenceStore();
            JSONArray years = store.getYears(this);
            if (years != null && years.length() > 0) {
                for (int i = 0; i < years.length(); i++) {
                    JSONObject itemData = years.optJSONObject(i);

                    // With a saved year id, the loop stops at the matching entry; without one,
                    // only index 0 is used.
                    if (!activity.optString("base_school_year_id").equalsIgnoreCase("")) {
                        if (itemData != null) {
                            if (itemData.optString("id").equals(activity.optString("base_school_year_id"))) {
                                pendingText = itemData.optString("id");
                                String yearText = itemData.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + itemData.optString("end_year");
                                ((TextView) findViewById(R.id.text_year)).setText(yearText);
                                break;
                            }
                        }
                    } else if (i == 0) {
                        if (itemData != null) {
                            pendingText = itemData.optString("id");
                            String yearText = itemData.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + itemData.optString("end_year");
                            ((TextView) findViewById(R.id.text_year)).setText(yearText);
                        }
                    }
                }
            }
            JSONArray regions = config.optJSONArray("regions");
            if (regions != null && regions.length() > 0) {
                for (int j = 0; j < regions.length(); j++) {
                    JSONObject region = regions.optJSONObject(j);
                    if (region != null) {
                        // No break, so if several regions share the id, the last one wins.
                        if (region.optString("id").equals(activity.optString("activity_region_id"))) {
                            regionId = region.optString("id");
                            ((TextView) findViewById(R.id.text_region)).setText(region.optString("name"));
                        }
                    }
                }
            }
            if (!mediaLoaded) {
                mediaLoaded = true;
                if (!activityInfo.optString("imgs").equalsIgnoreCase("")) {
                    stringList = new ArrayList<String>(Arrays.asList(activityInfo.optString("imgs").split(",")));
                }
                if (stringList != null && stringList.size() > 0) {
                    ArrayList<MediaBean> mediaBeanList = new ArrayList<>();
                    for (String imgUrl : stringList) {
                        if (!TextUtils.isEmpty(imgUrl)) {
                            MediaBean mediaBean = new MediaBean();
                            mediaBean.setMediaType(1);
                            mediaBean.setUrl(imgUrl);
                            // The file name is the text after the last slash, or the whole URL
                            // when it has no slash.
                            String fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1, imgUrl.length());
                            mediaBean.setFileName(fileName);
                            mediaBeanList.add(mediaBean);
                        }
                    }
                    // Saved images are added to the adapter's data as type 1 (image) with their
                    // remote URL.
                    mediaAdapter.getData().addAll(mediaBeanList);
                    mediaAdapter.notifyDataSetChanged();
                }
            }

            ((EditText) findViewById(R.id.edit_org)).setText(activity.optString("organization"));
            try {
                // For example, a start_date formatted as four-digit year, dash, two-digit month,
                // dash, two-digit day fills beginYear, beginMonth and beginDay.
                beginYear = Integer.parseInt(activity.optString("start_date").substring(0, 4));
                beginMonth = Integer.parseInt(activity.optString("start_date").substring(5, 7));
                beginDay = Integer.parseInt(activity.optString("start_date").substring(8, 10));
                ((TextView) findViewById(R.id.begin_time)).setText(formatDate(beginYear, beginMonth, beginDay));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                endYear = Integer.parseInt(activity.optString("end_date").substring(0, 4));
                endMonth = Integer.parseInt(activity.optString("end_date").substring(5, 7));
                endDay = Integer.parseInt(activity.optString("end_date").substring(8, 10));
                ((TextView) findViewById(R.id.end_time)).setText(formatDate(endYear, endMonth, endDay));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as cancelling, leave the form unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Base64UploadActivity.REQUEST_CODE:
                    // 处理媒体编辑器返回结果
                    ArrayList<MediaBean> resultList = data.getParcelableArrayListExtra("mediaList");
                    // 更新适配器中的媒体列表
                    mediaAdapter.setData(resultList);
                    submitActivity();
                    break;
                case 10029:
                    //返回选择天赋点
                    if (data != null) {
                        applyTalentPointResult(data);
                    }
                    break;
            }

        }
    }


    //----------------------------------------------------------------------------------------------


    /**
     * 显示添加图片对话框
     */
    private void showMediaPicker() {
        // The dialog is created once; its listener decides between camera, gallery and dismiss.
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(AddActivityActivity.this);
            pictureDialog.setOnItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onItemClick(int viewId) {
                    if (viewId == R.id.dialog_item1) {
                        // 拍照
                        openCamera();
                    } else if (viewId == R.id.dialog_item2) {
                        // 从相册选择
                        openGallery();
                    } else if (viewId == R.id.dialog_item3) {
                        // 取消
                        pictureDialog.dismissDialog();
                    }
                }
            });
        }
        pictureDialog.showDialog();
    }

    /**
     * Builds and sends the add request from the form. A zero month or day becomes 1 and is
     * zero-padded; for example, month 9 and day 0 give the suffix -09-01, and a zero year leaves
     * the date null. Image URLs are joined with a trailing comma, for example "a,b,". Edit mode
     * adds the record id and sets add_diary to "2"; in add mode, add_diary is "2" only when the
     * intent has fromDiary, otherwise "1".
     */
    private void submitActivity() {
        String user_id = RequestParams.getInstance(this).getCurrentUser().optString("userid");
        String name = ((TextView) findViewById(R.id.add_activity_name)).getText().toString().trim();
        String duty = ((TextView) findViewById(R.id.text_add_activity_job)).getText().toString();
        String year = ((TextView) findViewById(R.id.text_year)).getText().toString();

        // Checked again because this method is also reached from the upload result, not only after
        // validateForm.
        if (selectedTermId == null || selectedTermId.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_activity_select_term));
            return;
        }
        String organization = ((EditText) findViewById(R.id.edit_org)).getText().toString().trim();

        String class_num = ((EditText) findViewById(R.id.edit_class_num)).getText().toString().trim();
        String activity_cost = ((EditText) findViewById(R.id.edit_activity_cost)).getText().toString().trim();
        String detail = ((EditText) findViewById(R.id.edit_activity_info)).getText().toString().trim();
        String imgs = "";
        String start_date = null;
        beginDate = start_date;
        if (beginYear != 0) {
            if (beginMonth == 0) {
                beginMonth = 1;
            }
            if (beginDay == 0) {
                beginDay = 1;
            }
            start_date = beginYear + "-" + (beginMonth < 10 ? ("0" + beginMonth) : beginMonth) + "-" + (beginDay < 10 ? ("0" + beginDay) : beginDay);
            beginDate = start_date;
        }
        String end_date = null;
        if (endYear != 0) {
            if (endMonth == 0) {
                endMonth = 1;
            }
            if (endDay == 0) {
                endDay = 1;
            }
            end_date = endYear + "-" + (endMonth < 10 ? ("0" + endMonth) : endMonth) + "-" + (endDay < 10 ? ("0" + endDay) : endDay);
        }
        if (!getMediaList().isEmpty()) {
            for (MediaBean mediaBean : getMediaList()) {
                imgs += mediaBean.getUrl() + ",";
            }
        }

        HashMap<String, Object> params = new HashMap<>();
        // The same add task type is used for edits; params_activity_student_id below identifies an
        // existing record.
        params.put("taskType", ApiTask.TaskType.TaskType_ActivityAdd);
        params.put("params_create_user.id", user_id);
        params.put("params_name", name);
        params.put("params_duty_name", duty);
        params.put("params_activity_region.id", regionId);
        params.put("params_base_school_year.id", pendingText);
        if (imgs != null)
            params.put("params_imgs", imgs);
        params.put("params_school_term.id", selectedTermId);
        params.put("params_field.id", selectedFieldId);
        params.put("params_cate.id", selectedCateId);
        if (talentPointIds != null) {
            params.put("params_abilitys_ids", talentPointIds);
        }

        params.put("params_organization", organization);
        params.put("params_start_date", start_date);
        params.put("params_end_date", end_date);
        if (editingActivity != null) {
            params.put("params_activity_student_id", editingActivity.optString("id"));
            params.put("params_add_diary", "2");
        } else {
            if (getIntent().getBooleanExtra("fromDiary", false)) {
                params.put("params_add_diary", "2");
            } else {
                params.put("params_add_diary", "1");
            }
        }
        params.put("params_class_num", class_num);
        params.put("params_status", 0);
        params.put("params_activity_cost", activity_cost);
        params.put("params_detail", detail);

        // The reply arrives through onResult2 like the other tasks.
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(params, this);


    }

    /**
     * The current media list goes to the upload screen; its result comes back through
     * Base64UploadActivity.REQUEST_CODE in onActivityResult.
     */
    private void openMediaEditor() {
        Intent intent = new Intent(context, Base64UploadActivity.class);
        intent.putExtra("mediaList", getMediaList());
        startActivityForResult(intent, Base64UploadActivity.REQUEST_CODE);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    public ArrayList<MediaBean> getMediaList() {
        // Returns an empty list when the adapter has no data, so callers can loop and test isEmpty
        // without checking for null.
        if (mediaAdapter.getData() == null) {
            return new ArrayList<>();
        } else {
            return mediaAdapter.getData();
        }
    }

    /**
     * 处理选择的媒体文件
     *
     * @param result 选择的媒体文件列表
     */
    private void appendMedia(ArrayList<LocalMedia> result) {

        // Converts picked files into MediaBeans: video becomes type 2, image type 1, and any other
        // MIME type is skipped. The duration is stored as formatted text. The beans are added to
        // the adapter's data and the grid is refreshed.
        List<MediaBean> mediaBeanList = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            LocalMedia localMedia = result.get(i);
            int mimeType;
            if (PictureMimeType.isHasVideo(localMedia.getMimeType())) {
                // 视频
                mimeType = 2;
            } else if (PictureMimeType.isHasImage(localMedia.getMimeType())) {
                // 图片
                mimeType = 1;
            } else {
                continue;
            }
            MediaBean mediaBean = new MediaBean();
            mediaBean.setLocalMedia(localMedia);
            mediaBean.setMediaType(mimeType);
            mediaBean.setFileName(localMedia.getFileName());
            mediaBean.setDuration(DateUtils.formatDurationTime(localMedia.getDuration()));

            mediaBeanList.add(mediaBean);
        }

        mediaAdapter.getData().addAll(mediaBeanList);
        mediaAdapter.notifyDataSetChanged();
    }

    @Override
    protected ApiTask.TaskCallback getResultListener() {
        // Hands this screen to the superclass as the callback for its requests, so their replies
        // reach onResult2.
        return this;
    }

    @Override
    protected void hideOwnerActions() {
        super.hideOwnerActions();
        // Non-owners cannot type in the name or organization fields; tapping them goes to
        // notOwnerClickListener instead.
        findViewById(R.id.add_activity_name).setFocusable(false);
        findViewById(R.id.add_activity_name).setOnClickListener(notOwnerClickListener);
        findViewById(R.id.edit_org).setFocusable(false);
        findViewById(R.id.edit_org).setOnClickListener(notOwnerClickListener);
    }

}
