/*
 * Shows one asset's details and lets the user fill in and submit an application to use it.
 * initData parses the asset JSON from the intent extra "data" and builds the picker choices: two
 * usage modes (a date-time range, or a day plus numbered periods 1 to 20). initView binds the
 * views and calls bindDetail to fill them, and loadPositionTree then requests the location tree,
 * whose reply is stored through onResult2 and setLocationTree. The pickers write shared fields
 * (applyMode, locationId, startClass, endClass and the chosen dates), which submitApply validates
 * and sends. A successful reply shows a dialog that closes the screen and posts an EventBus event.
 */
package com.calberio.ai.assetsmanage;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.utils.widget.DrawableUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.utils.DensityUtils;

public class AssetsApplyDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Unit labels passed to every time picker's setLabel. They stay empty strings unless initData
     * sees a Chinese locale, and secondUnit is never reassigned in this class.
     */
    String yearUnit = "";
    String monthUnit = "";
    String dayUnit = "";
    String hourUnit = "";
    String minuteUnit = "";
    String secondUnit = "";

    /**
     * Parsed from the intent extra in initData. It stays null if that parse throws JSONException,
     * and bindDetail then returns early.
     */
    private JSONObject applyData;
    /**
     * Read from the asset's "type" key. The value 3 hides the whole usage-period card in
     * updateCycleVisibility and skips the period checks in submitApply.
     */
    private int applyType;
    /**
     * Two entries: type 0 (date range) and type 1 (periods). Their index matches the picker row
     * index in showTypePicker.
     */
    private JSONArray typeOptions;
    /**
     * Twenty entries whose "type" is the period number 1 to 20, so index i holds period i + 1.
     */
    private JSONArray classOptions;
    /**
     * Null until the position-tree reply arrives; showLocationPicker shows nothing while it is
     * null.
     */
    private JSONArray locationTree;

    private String currentUserId; // 当前登录人Id
    private String applyId; // 此次申请id
    private String applyUserId;
    private String applyCount;
    /**
     * Set only by the location picker callback. While it is empty, submitApply stops with a
     * notice.
     */
    private String locationId; // 申请位置ID
    private int applyMode; // 0=日期区间，1=节次
    /**
     * These Date fields only preset the pickers to the last choice; submitApply sends the text of
     * the matching TextViews instead.
     */
    private Date useDate;
    /**
     * Period numbers from classOptions (1 to 20). The value 0 means not chosen yet, which the
     * start/end order checks and submitApply rely on.
     */
    private int startClass;
    private int endClass;
    private Date startDate;
    private Date endDate;
    private String remark;
    private String applyExtra;

    private ImageView coverImg;
    private TextView nameTv;
    private TextView codeTv;
    private TextView availableNumTv;

    private LinearLayout userLayout;
    private TextView userTv;
    private LinearLayout applyCountLayout;
    private EditText applyCountEdit;
    private LinearLayout applyLocationLayout;
    private TextView applyLocationTv;
    private LinearLayout applyCycleLayout;
    private TextView applyCycleTv;
    private LinearLayout useDateLayout;
    private LinearLayout useDateTitleLayout;
    private TextView useDateTv;
    private LinearLayout classStartLayout;
    private LinearLayout classStartTitleLayout;
    private TextView classStartTv;
    private LinearLayout classEndLayout;
    private LinearLayout classEndTitleLayout;
    private TextView classEndTv;
    private LinearLayout startDateLayout;
    private LinearLayout startDateTitleLayout;
    private TextView startDateTv;
    private LinearLayout endDateLayout;
    private LinearLayout endDateTitleLayout;
    private TextView endDateTv;
    private LinearLayout applyRemarkLayout;
    private EditText applyRemarkEdit;
    private TextView applyTv;

    /**
     * The 1dp border width in pixels, set in initView before any buildItemBackground call; it is 0
     * before that.
     */
    private int strokeWidth;

    /**
     * Background for each form row: light fill, grey border and the shared stroke width. It is
     * called separately for every row in initView.
     */
    private Drawable buildItemBackground() {
        return DrawableUtils.createBackground(context,
                4,
                Color.parseColor("#F5F7F8"),
                Color.parseColor("#E5E5E5"),
                strokeWidth
        );
    }

    private void initData() {
        // Outside a Chinese locale the unit fields stay empty, so the pickers show no unit labels.
        if (com.model.RequestParams.isChineseLocale(this)) {
            yearUnit = "年";
            monthUnit = "月";
            dayUnit = "日";
            hourUnit = "時";
            minuteUnit = "分";
        }
        try {
            typeOptions = new JSONArray();
            JSONObject t1 = new JSONObject();
            t1.put("name", getString(R.string.assets_date_type));
            t1.put("type", 0);
            JSONObject t2 = new JSONObject();
            t2.put("name", getString(R.string.assets_class_type));
            t2.put("type", 1);
            typeOptions.put(t1);
            typeOptions.put(t2);

            classOptions = new JSONArray();
            // Builds the 20 period choices. For example, i = 0 gives type 1 with the
            // assets_count_class text formatted with "1".
            for (int i = 0; i < 20; i++) {
                JSONObject classOption = new JSONObject();
                classOption.put("name", getString(R.string.assets_count_class, "" + (i + 1)));
                classOption.put("type", i + 1);
                classOptions.put(classOption);
            }
            // If this throws JSONException, the catch skips the rest of the block, so applyType
            // stays 0, applyId stays null and currentUserId is not read.
            applyData = new JSONObject(getIntent().getStringExtra("data"));
            applyType = applyData.optInt("type");
            applyId = applyData.optString("id");
            currentUserId = com.model.RequestParams.getInstance(this).getUserId();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the form in a fixed order (count, location, then the mode-specific fields), shows the
     * first failing notice and returns; only a fully valid form starts the request.
     */
    private void submitApply() {
        // These local Strings shadow the Date fields of the same names, so the formatted text
        // shown to the user is what gets sent.
        String useDate = useDateTv.getText().toString();
        String startDate = startDateTv.getText().toString();
        String endDate = endDateTv.getText().toString();
        applyCount = applyCountEdit.getText().toString();
        remark = applyRemarkEdit.getText().toString();

        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(applyCount)) {
            openNoticeLink(getString(R.string.assets_tips3));
            return;
        }

        if (TextUtils.isEmpty(locationId)) {
            openNoticeLink(getString(R.string.assets_tips4));
            return;
        }

        // Applications of type 3 have no usage period, so neither mode's fields are checked.
        if (applyType != 3) {
            if (applyMode == 0) {
                if (TextUtils.isEmpty(startDate)) {
                    openNoticeLink(getString(R.string.assets_tips1));
                    return;
                }
                if (TextUtils.isEmpty(endDate)) {
                    openNoticeLink(getString(R.string.assets_tips2));
                    return;
                }
            } else {
                if (TextUtils.isEmpty(useDate)) {
                    openNoticeLink(getString(R.string.assets_tips5));
                    return;
                }
                // The pickers only assign 1 to 20, so 0 here means no period was chosen.
                if (startClass == 0) {
                    openNoticeLink(getString(R.string.assets_tips6));
                    return;
                }
                if (endClass == 0) {
                    openNoticeLink(getString(R.string.assets_tips7));
                    return;
                }
            }
        }

        // The loading dialog is removed in onResult2 once any reply arrives.
        showLoading(DIALOG_LOADING);
        // The reply is handled by the TaskType_Asset_Apply_Application case in onResult2.
        HashMap<String, Object> params = com.model.RequestParams.buildAssetApplicationParams(applyUserId, applyId, currentUserId, applyCount, locationId,
                applyMode, useDate, startClass, endClass, startDate, endDate, remark, applyExtra);
        com.model.RequestParams.getInstance(this).startTask(params, this);

    }

    /**
     * Requests the asset position tree; the reply reaches setLocationTree through onResult2.
     */
    private void loadPositionTree() {
        HashMap<String, Object> params = com.model.RequestParams.buildPositionTreeParams();
        com.model.RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Shows either the start/end date rows or the use-date and period rows, according to
     * applyMode. For type 3 it hides the whole card and returns without touching the individual
     * rows.
     */
    private void updateCycleVisibility() {
        if (applyType == 3) {
            findViewById(R.id.cycle_content_layout).setVisibility(View.GONE);
            return;
        }
        if (applyMode == 0) {
            startDateLayout.setVisibility(View.VISIBLE);
            startDateTitleLayout.setVisibility(View.VISIBLE);
            endDateLayout.setVisibility(View.VISIBLE);
            endDateTitleLayout.setVisibility(View.VISIBLE);

            useDateLayout.setVisibility(View.GONE);
            useDateTitleLayout.setVisibility(View.GONE);
            classStartLayout.setVisibility(View.GONE);
            classStartTitleLayout.setVisibility(View.GONE);
            classEndLayout.setVisibility(View.GONE);
            classEndTitleLayout.setVisibility(View.GONE);
        } else {
            startDateLayout.setVisibility(View.GONE);
            startDateTitleLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
            endDateTitleLayout.setVisibility(View.GONE);

            useDateLayout.setVisibility(View.VISIBLE);
            useDateTitleLayout.setVisibility(View.VISIBLE);
            classStartLayout.setVisibility(View.VISIBLE);
            classStartTitleLayout.setVisibility(View.VISIBLE);
            classEndLayout.setVisibility(View.VISIBLE);
            classEndTitleLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Needs both the views bound by initView and the data from initData. It loads the cover
     * through Glide with a center crop, 4dp rounded corners, a solid placeholder and disk caching.
     * It also fills the text rows and sets the first typeOptions entry as the default mode.
     */
    private void bindDetail() {
        if (applyData == null) {
            return;
        }
        Glide.with(coverImg)
                .load(applyData.optString("coverUrl"))
                .centerCrop()
                .apply(new RequestOptions()
                        .transform(new CenterCrop(), new RoundedCorners(DensityUtils.dpToPx(context, 4.0F)))
                )
                .placeholder(DrawableUtils.createSolidBackground(context, Color.parseColor("#FAFAFA"), 4))
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(coverImg);
        nameTv.setText(applyData.optString("name"));
        codeTv.setText(applyData.optString("code"));
        // Shows the raw "availableNum" value followed by a localized suffix, for example "5 " plus
        // the assets_apply_cancount text.
        availableNumTv.setText(applyData.optString("availableNum") + " " + getString(R.string.assets_apply_cancount));
        userTv.setText(com.model.RequestParams.getInstance(this).getDisplayName2());
        // The first entry is type 0, so a new form starts in date-range mode with the date rows
        // visible.
        applyMode = typeOptions.optJSONObject(0).optInt("type");
        applyCycleTv.setText(typeOptions.optJSONObject(0).optString("name"));
        updateCycleVisibility();
    }

    /**
     * Changes the reply array in place before storing it. Each top-level node's children become a
     * "please choose" entry carrying the parent's own id, followed by the original children. For
     * example, parent id 7 with children A and B becomes [placeholder(7), A, B], so second-level
     * index 0 selects the parent itself.
     */
    private void setLocationTree(JSONArray data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject location = data.optJSONObject(i);
                JSONArray children = new JSONArray();
                JSONObject ca1 = new JSONObject();
                ca1.put("name", getString(R.string.assets_please_change));
                // Stored as an int here, but read back with optString in the picker, so the id
                // becomes "7" for the example above.
                ca1.put("id", location.optInt("id"));
                children.put(ca1);

                JSONArray children2 = location.optJSONArray("children");
                if (children2 != null) {
                    for (int j = 0; j < children2.length(); j++) {
                        JSONObject node = children2.optJSONObject(j);
                        children.put(node);
                    }
                }
                location.put("children", children);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Assigned only after every node is reshaped, so the picker never sees half-built children
        // lists.
        locationTree = data;
    }

    /**
     * Clears translucency and paints the status bar the same #FFDAA3 as the header. The
     * light-status-bar flag asks for dark status icons on that pale color.
     */
    private void setStatusBarStyle() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(
                Color.parseColor("#FFDAA3")
        );
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
    }

    private void showTypePicker() {
        if (typeOptions == null) {
            return;
        }
        // options1 is the chosen row index into typeOptions. Switching mode updates the visible
        // rows but leaves previously picked dates and periods in place.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, (options1, option2, options3, v) -> {
            JSONObject opt = typeOptions.optJSONObject(options1);
            applyCycleTv.setText(opt.optString("name"));
            applyMode = opt.optInt("type");
            updateCycleVisibility();
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();

        List<String> nameList = new ArrayList<>();
        for (int i = 0; i < typeOptions.length(); i++) {
            String name = typeOptions.optJSONObject(i).optString("name");
            nameList.add(name);
        }
        pvOptions.setPicker(nameList);
        pvOptions.show(); //弹出选择器
    }

    /**
     * The end period may not be below startClass; while no start is chosen, startClass is 0 and
     * any end passes. For example, with start 3, picking period 2 shows the notice and leaves
     * endClass unchanged.
     */
    private void showClassEndPicker() {
        if (classOptions == null) {
            return;
        }
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, (options1, option2, options3, v) -> {
            JSONObject opt = classOptions.optJSONObject(options1);
            int classType = opt.optInt("type");
            if (classType < startClass) {
                openNoticeLink(getString(R.string.assets_tips8));
                return;
            }
            classEndTv.setText(opt.optString("name"));
            // Reads the same "type" value already held in classType.
            endClass = opt.optInt("type");
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();

        List<String> nameList = new ArrayList<>();
        for (int i = 0; i < classOptions.length(); i++) {
            String name = classOptions.optJSONObject(i).optString("name");
            nameList.add(name);
        }
        pvOptions.setPicker(nameList);
        pvOptions.show(); //弹出选择器
    }

    /**
     * Mirror of showClassEndPicker: it lists the same 20 periods and applies the reverse order
     * check against endClass.
     */
    private void showClassStartPicker() {
        if (classOptions == null) {
            return;
        }
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, (options1, option2, options3, v) -> {
            JSONObject opt = classOptions.optJSONObject(options1);
            int classType = opt.optInt("type");
            // Rejects a start period after the current end. While no end is chosen, endClass is 0
            // and any start passes.
            if (endClass != 0 && classType > endClass) {
                openNoticeLink(getString(R.string.assets_tips8));
                return;
            }
            classStartTv.setText(opt.optString("name"));
            startClass = classType;
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();

        List<String> nameList = new ArrayList<>();
        for (int i = 0; i < classOptions.length(); i++) {
            String name = classOptions.optJSONObject(i).optString("name");
            nameList.add(name);
        }
        pvOptions.setPicker(nameList);
        pvOptions.show(); //弹出选择器
    }

    /**
     * Hides the keyboard, then opens a year-to-minute picker, preset to the last chosen end or to
     * the current time. The shown text is the formatDateTime output with ":00" appended for the
     * seconds the picker does not offer.
     */
    private void showEndDatePicker() {
        com.utils.CommonUtils.hideKeyboard(this);
        Calendar selectedDate = Calendar.getInstance(); //系统当前时间
        if (endDate != null) {
            selectedDate.setTime(endDate);
        }
        new TimePickerBuilder(this, (date, v) -> {//选中事件回调
            endDate = date;
            endDateTv.setText(com.utils.CommonUtils.formatDateTime(endDate) + ":00");
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build()
                .show();
    }

    /**
     * The picker is built before the null check, but with no tree yet the method returns without
     * showing it. The first column lists parent names and the second lists each parent's reshaped
     * children, including the placeholder at index 0.
     */
    private void showLocationPicker() {
        com.utils.CommonUtils.hideKeyboard(this);
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, (options1, option2, options3, v) -> {
            try {
                // Index 0 of the reshaped children is the placeholder, so picking it stores the
                // parent's id. Any other index stores that child's id.
                locationId = locationTree.optJSONObject(options1).optJSONArray("children").optJSONObject(option2).optString("id");
                String resValue;
                // The placeholder choice shows only the parent name; a real child shows
                // "Parent>Child".
                if (option2 == 0) {
                    resValue = locationTree.optJSONObject(options1).optString("name");
                } else {
                    resValue = locationTree.optJSONObject(options1).optString("name") + ">" +
                            locationTree.optJSONObject(options1).optJSONArray("children").optJSONObject(option2).optString("name");
                }
                applyLocationTv.setText(resValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        })
                .setTitleText("")
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .build();
        if (locationTree == null) {
            return;
        }
        List<String> options1Items = new ArrayList<>();
        List<List<String>> options2Items = new ArrayList<>();

        for (int i = 0; i < locationTree.length(); i++) {
            String name = locationTree.optJSONObject(i).optString("name");
            options1Items.add(name);

            JSONArray array = locationTree.optJSONObject(i).optJSONArray("children");
            // setLocationTree gives every node it reshapes a children array, so each parent
            // normally gets one sub-list and the two lists line up by index.
            if (array != null) {
                List<String> valueNames = new ArrayList<>();
                for (int j = 0; j < array.length(); j++) {
                    String valueName = array.optJSONObject(j).optString("name");
                    valueNames.add(valueName);
                }
                options2Items.add(valueNames);
            }
        }
        pvOptions.setPicker(options1Items, options2Items);
        pvOptions.show();
    }

    /**
     * Same flow as showEndDatePicker, writing startDate and its TextView instead.
     */
    private void showStartDatePicker() {
        com.utils.CommonUtils.hideKeyboard(this);
        Calendar selectedDate = Calendar.getInstance(); //系统当前时间
        if (startDate != null) {
            selectedDate.setTime(startDate);
        }
        new TimePickerBuilder(this, (date, v) -> {//选中事件回调
            startDate = date;
            startDateTv.setText(com.utils.CommonUtils.formatDateTime(startDate) + ":00");
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build()
                .show();
    }

    /**
     * Picks only year, month and day, since period mode needs a day rather than a time. The text
     * comes from formatDate without any seconds suffix.
     */
    private void showUseDatePicker() {
        com.utils.CommonUtils.hideKeyboard(this);
        Calendar selectedDate = Calendar.getInstance(); //系统当前时间
        if (useDate != null) {
            selectedDate.setTime(useDate);
        }

        new TimePickerBuilder(this, (date, v) -> {//选中事件回调
            useDate = date;
            useDateTv.setText(com.utils.CommonUtils.formatDate(date));
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setDate(selectedDate)
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setLabel(yearUnit, monthUnit, dayUnit, hourUnit, minuteUnit, secondUnit)
                .build()
                .show();
    }

    /**
     * Binds every view and styles the header and cards in the #FFDAA3 header color. It registers
     * this activity as the click listener for each interactive row.
     */
    private void initView() {
        setTopPaddingHeight(Color.parseColor("#FFDAA3"));
        findViewById(R.id.top_layout).setBackgroundColor(Color.parseColor("#FFDAA3"));
        findViewById(R.id.toolbar_line).setBackgroundColor(Color.parseColor("#FFDAA3"));
        TextView title = findViewById(R.id.title_tv);
        title.setText(R.string.assets_apply_detail);

        findViewById(R.id.back_btn).setOnClickListener(this);

        coverImg = findViewById(R.id.cover_img);
        nameTv = findViewById(R.id.name_tv);
        codeTv = findViewById(R.id.code_tv);
        availableNumTv = findViewById(R.id.available_num_tv);

        userLayout = findViewById(R.id.user_layout);
        userTv = findViewById(R.id.user_tv);

        applyCountLayout = findViewById(R.id.apply_count_layout);
        applyCountEdit = findViewById(R.id.apply_count_edit);

        applyLocationLayout = findViewById(R.id.apply_location_layout);
        applyLocationTv = findViewById(R.id.apply_location_tv);

        applyCycleLayout = findViewById(R.id.apply_cycle_layout);
        applyCycleTv = findViewById(R.id.apply_cycle_tv);

        useDateLayout = findViewById(R.id.use_date_layout);
        useDateTitleLayout = findViewById(R.id.use_date_title_layout);
        useDateTv = findViewById(R.id.use_date_tv);

        classStartLayout = findViewById(R.id.class_start_layout);
        classStartTitleLayout = findViewById(R.id.class_start_title_layout);
        classStartTv = findViewById(R.id.class_start_tv);

        classEndLayout = findViewById(R.id.class_end_layout);
        classEndTitleLayout = findViewById(R.id.class_end_title_layout);
        classEndTv = findViewById(R.id.class_end_tv);

        startDateLayout = findViewById(R.id.start_date_layout);
        startDateTitleLayout = findViewById(R.id.start_date_title_layout);
        startDateTv = findViewById(R.id.start_date_tv);

        endDateLayout = findViewById(R.id.end_date_layout);
        endDateTitleLayout = findViewById(R.id.end_date_title_layout);
        endDateTv = findViewById(R.id.end_date_tv);

        applyRemarkLayout = findViewById(R.id.apply_remark_layout);
        applyRemarkEdit = findViewById(R.id.apply_remark_edit);

        applyTv = findViewById(R.id.apply_tv);

        // Must run before the buildItemBackground calls below, which read strokeWidth.
        strokeWidth = DensityUtils.dpToPx(context, 1.0F);
        findViewById(R.id.base_content_layout).setBackground(
                DrawableUtils.createBackground(
                        context,
                        5,
                        Color.WHITE,
                        Color.parseColor("#EDEDED"),
                        strokeWidth
                )
        );
        findViewById(R.id.cycle_content_layout).setBackground(
                DrawableUtils.createBackground(
                        context,
                        5,
                        Color.WHITE,
                        Color.parseColor("#EDEDED"),
                        strokeWidth
                )
        );
        findViewById(R.id.remark_content_layout).setBackground(
                DrawableUtils.createBackground(
                        context,
                        5,
                        Color.WHITE,
                        Color.parseColor("#EDEDED"),
                        strokeWidth
                )
        );

        userLayout.setBackground(buildItemBackground());
        applyCountLayout.setBackground(buildItemBackground());
        applyLocationLayout.setBackground(buildItemBackground());
        applyCycleLayout.setBackground(buildItemBackground());
        useDateLayout.setBackground(buildItemBackground());
        classStartLayout.setBackground(buildItemBackground());
        classEndLayout.setBackground(buildItemBackground());
        startDateLayout.setBackground(buildItemBackground());
        endDateLayout.setBackground(buildItemBackground());
        applyRemarkLayout.setBackground(buildItemBackground());

        // Solid orange background for the submit button, with a large corner value of 50.
        applyTv.setBackground(DrawableUtils.createSolidBackground(
                context,
                Color.parseColor("#F38E26"),
                50
        ));

        applyCycleLayout.setOnClickListener(this);
        useDateLayout.setOnClickListener(this);
        classStartLayout.setOnClickListener(this);
        classEndLayout.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);
        endDateLayout.setOnClickListener(this);
        applyLocationLayout.setOnClickListener(this);
        applyTv.setOnClickListener(this);

        // Called last because it writes into the views bound above.
        bindDetail();
    }

    /**
     * Handles replies to both requests this screen sends. The base class runs first, and nothing
     * else happens if context is null.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object data) {
        super.onResult2(taskType, data);
        if (context == null) {
            return;
        }
        // Removed for every reply, including the position-tree reply that did not open it.
        removeDialog(DIALOG_LOADING);
        // Error replies show their message and stop; replies that are not a JSONObject are
        // ignored.
        if (data instanceof Error) {
            openNoticeLink(((Error) data).getMessage());
            return;
        }
        JSONObject result = null;
        if (data instanceof JSONObject) {
            result = (JSONObject) data;
        }
        if (result == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Asset_List_Tree_Position:
                // The location tree is read from the reply's "data" array and reshaped before it
                // is stored.
                setLocationTree(result.optJSONArray("data"));
                break;
            case TaskType_Asset_Apply_Application:
                // Success shows a confirmation dialog. Its confirm action closes this screen and
                // posts Event_Assets_Apply_List on the default EventBus for any subscribers.
                showMessageDialog(
                        getString(R.string.assets_apply_success), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                AssetsApplyDetailActivity.this.finish();
                                EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Apply_List));
                            }
                        }, null);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches by view id to the matching picker, to submitApply or to finish; ids not listed do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_date_layout:
                showStartDatePicker();
                break;
            case R.id.end_date_layout:
                showEndDatePicker();
                break;
            case R.id.use_date_layout:
                showUseDatePicker();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.apply_cycle_layout:
                showTypePicker();
                break;
            case R.id.class_start_layout:
                showClassStartPicker();
                break;
            case R.id.class_end_layout:
                showClassEndPicker();
                break;
            case R.id.apply_tv:
                submitApply();
                break;
            case R.id.apply_location_layout:
                showLocationPicker();
                break;

        }
    }

    /**
     * Order matters: initData must run before initView, because bindDetail reads applyData and
     * typeOptions. The location request goes out last, so the location picker shows nothing until
     * its reply has been stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_apply_detail);
        setBottomViewVisible(true);
        initData();
        initView();
        loadPositionTree();
    }
}
