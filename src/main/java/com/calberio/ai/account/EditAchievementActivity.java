/*
 * Runs the screen for creating or editing an achievement record. It fills the form from server
 * data, lets the user pick a year, category, talent points, prize icon and photos, and submits
 * everything as one request. onCreate parses the "data" extra into editingActivity, requests the
 * record (when editing) and the activity options, then builds the views. Responses arrive in
 * onResult2, which stores prizes and intelligences, fills the form and refreshes the approval
 * banner. Saving runs validateForm, then the inherited field choice, then onFieldsConfirmed, then
 * an optional upload in onActivityResult, and finally submitForm.
 */
package com.calberio.ai.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.photoalbum.GridSpacingItemDecoration2;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.BaseSwitchView;
import com.calberio.ai.widget.CategoryPopup;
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
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

public class EditAchievementActivity extends EditActivityActivity {
    /**
     * Both arrays come from the activity-options response: prizes feeds the prize-name dialog, and
     * intelligences feeds the category popup and the talent-point lookup. Both stay null until
     * that response arrives, and the code that uses them checks for null first.
     */
    private JSONArray prizes, intelligences = null;
    /**
     * The prize icons from the config's "prizeinfo.icons", with null entries left out. The
     * horizontal prize list shows these, and submitForm reads the icon at selectedPrize from here.
     */
    private JSONArray prizeIcons;
    /**
     * An index into prizeIcons. It starts at 0, so the first icon is highlighted and sent unless
     * the user taps another one or fillForm finds a matching icon.
     */
    private int selectedPrize;
    private BaseAdapter prizeAdapter;
    private PictureDialog pictureDialog;
    private RecyclerView recyclerView;
    private ArrayList<MediaBean> mediaList;
    private MediaGridAdapter mediaAdapter;
    /**
     * The cap on attached media. It is used for the adapter's maximum, the gallery's single or
     * multiple mode, and the limit in appendMedia.
     */
    private int maxSelectNum = 6;
    /**
     * Set the first time fillForm adds the record's stored images. Later calls to fillForm, such
     * as from the term row click, then do not add the same images again.
     */
    private boolean imgsLoaded = false;
    /**
     * The chosen category id. It is set by loadTalentPoints from the record's cate_id or by a tap
     * in the category popup. Once it is non-null, loadTalentPoints returns early, so a later
     * options or info response does not overwrite the user's choice.
     */
    private String cateId;

    /**
     * Calls the inherited hiding first. It then makes the five text fields non-focusable and sends
     * their taps to notOwnerClickListener, so someone who does not own the record cannot type into
     * them.
     */
    @Override
    protected void hideOwnerActions() {
        super.hideOwnerActions();

        findViewById(R.id.edit_achieve_name).setFocusable(false);
        findViewById(R.id.edit_achieve_name).setOnClickListener(notOwnerClickListener);
        findViewById(R.id.edit_type_name).setFocusable(false);
        findViewById(R.id.edit_type_name).setOnClickListener(notOwnerClickListener);
        findViewById(R.id.etext_awards).setFocusable(false);
        findViewById(R.id.etext_awards).setOnClickListener(notOwnerClickListener);
        findViewById(R.id.edit_org).setFocusable(false);
        findViewById(R.id.edit_org).setOnClickListener(notOwnerClickListener);
        findViewById(R.id.etext_address).setFocusable(false);
        findViewById(R.id.etext_address).setOnClickListener(notOwnerClickListener);
    }

    /**
     * Shows the loading dialog and requests the terms of the school year in termId. The reply
     * comes back in onResult2 as TaskType_SchoolTerm and is passed to showTermPicker.
     */
    private void loadSchoolTerm() {
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(RequestParams.schoolTermParams(termId), this);
    }

    /**
     * The selected ability ids joined with a comma after each one, trailing comma included.
     * submitForm sends it only when it is non-null.
     */
    private String talentPointIds;
    /** The school year whose terms are loaded. */
    private String termId;
    /**
     * The abilities last chosen, keyed by ability id. It is passed back to
     * SelectTalentPointActivity so that screen can show the earlier choice.
     */
    private HashMap<String, SelectTalentPointActivity.SelectedAbility> talentResults;

    /**
     * Reads the "results" map from either SelectTalentPointActivity or loadTalentPoints, rebuilds
     * talentPointIds, and shows the names. Ids keep one entry per ability, while names pass
     * through tempMap, so equal names appear once. For example, abilities 12 and 15, both named
     * "Art", give ids "12,15," (in map order) and the label "Art,". An empty or missing map clears
     * both to "".
     */
    private void applyTalentResults(Intent data) {
        talentResults = (HashMap<String, SelectTalentPointActivity.SelectedAbility>) data.getSerializableExtra("results");
        String ids = "";
        String names = "";

        if (talentResults != null && talentResults.size() > 0) {
            Iterator<Map.Entry<String, SelectTalentPointActivity.SelectedAbility>> iterator = talentResults.entrySet().iterator();
            Map<String, String> tempMap = new HashMap<>();
            while (iterator.hasNext()) {
                SelectTalentPointActivity.SelectedAbility entry = iterator.next().getValue();
                ids += entry.id + ",";
                tempMap.put(entry.name, entry.name);
            }

            Iterator<Map.Entry<String, String>> iterator1 = tempMap.entrySet().iterator();
            while (iterator1.hasNext()) {
                names += iterator1.next().getValue() + ",";
            }
        }
        talentPointIds = ids;

        ((TextView) findViewById(R.id.text_talent_point)).setText(names);
    }

    /**
     * Sets up the approval banners from activityInfo's "status". Status 0 keeps the default look.
     * Statuses 1, 2 and 3 each set a badge colour and text, and a tip that includes the year,
     * month and day cut from a date string. Any other status hides both banners. Each date is cut
     * at characters 0–3, 5–6 and 8–9, so a string shorter than ten characters throws. The try
     * blocks catch this and leave the tip text unchanged.
     */
    private void updateApprovalView() {

        View approvalLayout = findViewById(R.id.approval_layout);
        View approvalLayout2 = findViewById(R.id.approval_layout2);
        findViewById(R.id.del_pro);
        TextView tvMsg2 = (TextView) approvalLayout2.findViewById(R.id.tv_approval_tip);

        TextView tvApprovalStatus = (TextView) approvalLayout.findViewById(R.id.tv_activity_status);
        BaseSwitchView icon = (BaseSwitchView) approvalLayout.findViewById(R.id.switchview);
        icon.setStytleColor(Color.parseColor("#5392F1"));

        // With no record loaded yet (a new record, or before the info response), only the default
        // tip is set and the switch keeps its current state.
        if (activityInfo != null) {
            switch (activityInfo.optInt("status")) {
                case 0:
                    break;
                // Status 3 uses check_time for its date and the edit_activity_submit_jected text.
                case 3: {
                    icon.setSwitchStatus(true);
                    icon.setStytleColor(Color.parseColor("#E84F88"));
                    tvApprovalStatus.setText(getString(R.string.record_sign3));
                    tvApprovalStatus.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#E84F88"), 3));
                    tvMsg2.setTextColor(Color.parseColor("#E84F88"));

                    try {
                        String dateText = activityInfo.optString("check_time");

                        tvMsg2.setText(String.format(getString(R.string.edit_activity_submit_jected), dateText.substring(0, 4),
                                dateText.substring(5, 7), dateText.substring(8, 10)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    approvalLayout2.setBackgroundColor(Color.parseColor("#FEE0EC"));
                }
                break;
                // Status 1 takes its date from create_time rather than check_time.
                case 1: {
                    icon.setSwitchStatus(true);
                    tvApprovalStatus.setText(getString(R.string.diary_sign1));
                    tvApprovalStatus.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#5391F1"), 3));
                    tvMsg2.setTextColor(Color.parseColor("#5391F1"));
                    String dateText = activityInfo.optString("create_time");

                    try {
                        tvMsg2.setText(String.format(getString(R.string.edit_activity_submit_wait), dateText.substring(0, 4),
                                dateText.substring(5, 7), dateText.substring(8, 10)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    approvalLayout2.setBackgroundColor(Color.parseColor("#DEEEFF"));
                }
                break;
                // Status 2 hides the switch and moves the badge 15 dp in from the right to fill
                // the gap. The badge and tip texts then depend on whether the record's creator id
                // equals the current user's id, compared without case.
                case 2: {
                    icon.setVisibility(View.GONE);

                    boolean gotoSchool = activityInfo.optString("create_user_id").equalsIgnoreCase(RequestParams.getInstance(this).getUserId());

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvApprovalStatus.getLayoutParams();
                    layoutParams.rightMargin = DensityUtils.dp2px(this, 15.0F);
                    tvApprovalStatus.setLayoutParams(layoutParams);


                    tvApprovalStatus.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#17ABB1"), 3));

                    if (gotoSchool) {
                        TextView tvMsg = (TextView) approvalLayout.findViewById(R.id.tv_school_tip);
                        tvMsg.setText(getString(R.string.edit_arc_is_to_school));

                        tvApprovalStatus.setText(getString(R.string.record_sign1));
                    } else {
                        tvApprovalStatus.setText(getString(R.string.diary_sign2));

                        TextView tvMsg = (TextView) approvalLayout.findViewById(R.id.tv_school_tip);
                        tvMsg.setText(getString(R.string.edit_activity_school_build));
                    }

                    try {
                        String dateText = activityInfo.optString("check_time");

                        if (gotoSchool) {
                            tvMsg2.setText(String.format(getString(R.string.edit_activity_submit_pass), dateText.substring(0, 4),
                                    dateText.substring(5, 7), dateText.substring(8, 10)));
                        } else {
                            tvMsg2.setText(String.format(getString(R.string.edit_activity_submit_build), dateText.substring(0, 4),
                                    dateText.substring(5, 7), dateText.substring(8, 10)));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    tvMsg2.setTextColor(Color.parseColor("#17ABB1"));
                    approvalLayout2.setBackgroundColor(Color.parseColor("#C9EEF3"));
                }
                break;
                default: {
                    approvalLayout.setVisibility(View.GONE);
                    approvalLayout2.setVisibility(View.GONE);
                }
                break;
            }

            // Runs only when a record is loaded, after the banner matches its status.
            updateOwnerViews();
        } else {
            tvMsg2.setText(getString(R.string.edit_arc_is_to_school_tip));
        }
    }

    /**
     * Binds prizeIcons to the horizontal list. Each cell loads its icon URL and marks itself
     * selected when its index equals selectedPrize. A tap stores the new index and redraws every
     * cell, so exactly one cell shows as selected.
     */
    private void initPrizeList() {
        HorizontalListView listView = (HorizontalListView) findViewById(R.id.horizontalListView);
        prizeAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                // This stays at zero until initView has filled prizeIcons; initView calls this
                // method only after it has done so.
                return prizeIcons == null ? 0 : prizeIcons.length();
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = View.inflate(EditAchievementActivity.this, R.layout.listcell_trophy_new, null);
                }

                JSONObject obj = prizeIcons.optJSONObject(i);
                if (obj != null) {
                    ImageLoader2.loadImage(obj.optString("icon"), (ImageView) view.findViewById(R.id.item_img), 1);
                } else {
                    ((ImageView) view.findViewById(R.id.item_img)).setImageResource(0);
                }
                if (selectedPrize == i) {
                    view.findViewById(R.id.item_img).setSelected(true);
                } else {
                    view.findViewById(R.id.item_img).setSelected(false);
                }
                return view;
            }
        };
        listView.setAdapter(prizeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedPrize = i;
                prizeAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets up the horizontal media strip over mediaList, capped at maxSelectNum and sized from a
     * quarter of the screen width. Turning off change animations stops notifyDataSetChanged from
     * cross-fading every cell. The add cell opens the picture dialog, and a tap on an item opens
     * PhotoViewerActivity with the whole list and that item's position.
     */
    private void initMediaList() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.addItemDecoration(new GridSpacingItemDecoration2(DensityUtils.dp2px(context, 10.0F)));
        mediaList = new ArrayList<>();
        mediaAdapter = new MediaGridAdapter(context, mediaList);
        mediaAdapter.setMaxCount(maxSelectNum);
        mediaAdapter.setSizeOptions(true, ScreenUtils.getScreenWidth(context) / 4);
        mediaAdapter.setMode(7);
        recyclerView.setAdapter(mediaAdapter);
        mediaAdapter.setOnItemClickListener(new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onAddClick() {
                showPictureOptions();
            }

            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(context, PhotoViewerActivity.class);
                intent.putParcelableArrayListExtra("mediaList", getMediaList());
                intent.putExtra("position", position);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
            }
        });
    }

    /**
     * Checks, in order, that the achievement name (trimmed) and the event and prize names are not
     * empty. It shows a toast for the first empty one and stops there. Only the first field is
     * trimmed, so a value made only of spaces passes for the other two.
     */
    private boolean validateForm() {
        String value = ((EditText) findViewById(R.id.edit_achieve_name)).getText().toString().trim();
        if (value.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_arc_pname_tip));
            return false;
        }
        value = ((TextView) findViewById(R.id.edit_type_name)).getText().toString();
        if (value.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_arc_apname_tip));
            return false;
        }
        value = ((TextView) findViewById(R.id.etext_awards)).getText().toString();
        if (value.equalsIgnoreCase("")) {
            showToast(getString(R.string.edit_arc_aname_tip));
            return false;
        }
        return true;
    }

    /**
     * Opens the camera for a single image and passes what it returns to appendMedia. Cancelling
     * does nothing.
     */
    private void openCameraForMedia() {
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
     * Opens the system gallery for images. It uses multiple selection only when more than one slot
     * is left: with 6 allowed and 5 attached, one slot remains and the picker switches to single
     * mode.
     */
    private void openGalleryForMedia() {
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setSelectionMode(maxSelectNum - mediaAdapter.getData().size() > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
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
     * Turns picked files into MediaBean items on the UI thread, with 2 for video and 1 for image;
     * other MIME types are skipped without using a slot. It stops once existing plus new items
     * reach maxSelectNum. For example, with 4 attached and 5 picked, only the first 2 usable files
     * are added.
     */
    private void appendMedia(ArrayList<LocalMedia> result) {
        runOnUiThread(() -> {
            List<MediaBean> mediaBeans = new ArrayList<>();
            for (int i = 0; i < result.size(); i++) {
                if (mediaAdapter.getData().size() + mediaBeans.size() >= maxSelectNum) break;
                LocalMedia localMedia = result.get(i);
                int type;

                if (PictureMimeType.isHasVideo(localMedia.getMimeType()))
                    type = 2;
                else if (PictureMimeType.isHasImage(localMedia.getMimeType())) {
                    type = 1;
                } else {
                    continue;
                }
                MediaBean mediaBean = new MediaBean();
                mediaBean.setLocalMedia(localMedia);
                mediaBean.setMediaType(type);
                mediaBean.setName(localMedia.getFileName());
                mediaBean.setDuration(DateUtils.formatDurationTime(localMedia.getDuration()));
                mediaBeans.add(mediaBean);
            }

            mediaAdapter.getData().addAll(mediaBeans);
            mediaAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Copies a loaded record into the form. It matches the record's school year against the stored
     * years, its region against the config regions, and its prize icon against the config icons.
     * It also adds the record's images once and parses its start and end dates. Everything after
     * the three name fields runs only when the config is non-null.
     */
    private void fillForm(JSONObject activity) {
        ((EditText) findViewById(R.id.edit_achieve_name)).setText(activity.optString("name"));
        ((EditText) findViewById(R.id.edit_type_name)).setText(activity.optString("event_name"));
        ((EditText) findViewById(R.id.etext_awards)).setText(activity.optString("prize_name"));

        JSONObject config = RequestParams.getInstance(this).getConfig();
        if (config != null) {
            JSONArray termArray = new AppPreferenceStore().getYears(this);
            if (termArray != null && termArray.length() > 0) {
                for (int i = 0; i < termArray.length(); i++) {
                    JSONObject obj = termArray.optJSONObject(i);
                    // When the record's school year matches, it is used as termId, termInitialized
                    // is set, and its terms are requested. The loop stops at the first match.
                    if (obj != null && obj.optString("id").equals(activity.optString("base_school_year_id"))) {
                        termId = obj.optString("id");
                        String text = obj.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + obj.optString("end_year");
                        ((TextView) findViewById(R.id.text_year)).setText(text);
                        termInitialized = true;
                        loadSchoolTerm();
                        break;
                    }
                }
            }
            ((EditText) findViewById(R.id.edit_org)).setText(activity.optString("organization"));
            ((EditText) findViewById(R.id.etext_address)).setText(activity.optString("location"));
            JSONArray regions = config.optJSONArray("regions");
            if (regions != null && regions.length() > 0) {
                // There is no break here, so if several regions share the id, the last one sets
                // regionId and the label.
                for (int i = 0; i < regions.length(); i++) {
                    JSONObject obj = regions.optJSONObject(i);
                    if (obj != null && obj.optString("id").equals(activity.optString("activity_region_id"))) {
                        regionId = obj.optString("id");
                        ((TextView) findViewById(R.id.text_region)).setText(obj.optString("name"));
                    }
                }
            }

            if (!imgsLoaded) {
                imgsLoaded = true;
                // "imgs" holds comma-separated paths. Empty pieces are skipped below, so a
                // trailing comma adds no item.
                if (!activityInfo.optString("imgs").equalsIgnoreCase(""))
                    stringList = new ArrayList<String>(Arrays.asList(activityInfo.optString("imgs").split(",")));
                if (stringList != null && stringList.size() > 0) {
                    List<MediaBean> mediaBeans = new ArrayList<>();

                    for (String img : stringList) {
                        if (!TextUtils.isEmpty(img)) {
                            MediaBean mediaBean = new MediaBean();
                            mediaBean.setMediaType(1);
                            mediaBean.setPath(img);
                            // The display name is the text after the last "/": "a/b/c.jpg" gives
                            // "c.jpg", and a path with no slash is kept whole because lastIndexOf
                            // returns -1.
                            mediaBean.setName(img.substring(img.lastIndexOf("/") + 1, img.length()));
                            mediaBeans.add(mediaBean);
                        }
                    }
                    mediaAdapter.getData().addAll(mediaBeans);
                    mediaAdapter.notifyDataSetChanged();
                }
            }

            try {
                String beginDateString = activityInfo.optString("start_date");
                String endDateString = activityInfo.optString("end_date");

                // The dates are cut at the same positions as in updateApprovalView. A short or
                // missing date throws, and the catch leaves the date labels and any fields not yet
                // set unchanged.
                beginYear = Integer.parseInt(beginDateString.substring(0, 4));
                beginMonth = Integer.parseInt(beginDateString.substring(5, 7));
                beginDay = Integer.parseInt(beginDateString.substring(8, 10));
                endYear = Integer.parseInt(endDateString.substring(0, 4));
                endMonth = Integer.parseInt(endDateString.substring(5, 7));
                endDay = Integer.parseInt(endDateString.substring(8, 10));

                TextView beginTimeText = (TextView) findViewById(R.id.begin_time);
                TextView endTimeText = (TextView) findViewById(R.id.end_time);

                beginTimeText.setText(formatDate(beginYear, beginMonth, beginDay));
                endTimeText.setText(formatDate(endYear, endMonth, endDay));
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONObject prizeInfo = RequestParams.getInstance(this).getConfig().optJSONObject("prizeinfo");
            JSONArray iconArray = null;
            if (prizeInfo != null)
                iconArray = prizeInfo.optJSONArray("icons");
            if (iconArray != null && iconArray.length() > 0) {
                for (int i = 0; i < iconArray.length(); i++) {
                    JSONObject obj = iconArray.optJSONObject(i);
                    // The first config icon whose URL appears inside the record's prize_icon
                    // becomes the selection. If none match, selectedPrize keeps its previous
                    // value.
                    if (obj != null && activity.optString("prize_icon").contains(obj.optString("icon"))) {
                        selectedPrize = i;
                        break;
                    }
                }
                if (prizeAdapter != null)
                    prizeAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the category label and the talent-point selection for a loaded record. It needs
     * both activityInfo (the info response) and intelligences (the options response), so whichever
     * of the two arrives last does the work. It does nothing once cateId is set. The result is
     * passed through applyTalentResults, just like a result returned from the picker.
     */
    private void loadTalentPoints() {
        if (activityInfo == null || intelligences == null || cateId != null) return;

        talentPointIds = "";
        String abilitysIds = activityInfo.optString("abilitys_ids");
        HashMap<String, SelectTalentPointActivity.SelectedAbility> tempResult = new HashMap<>();
        for (int i = 0; i < intelligences.length(); i++) {
            JSONObject intelligence = intelligences.optJSONObject(i);
            JSONArray categoriesArray = null;
            JSONArray abilitiesArray = null;

            if (intelligence != null) {
                categoriesArray = intelligence.optJSONArray("cates");
                abilitiesArray = intelligence.optJSONArray("abilitys");
            }
            if (categoriesArray != null && categoriesArray.length() > 0) {
                for (int j = 0; j < categoriesArray.length(); j++) {
                    JSONObject cateObj = categoriesArray.optJSONObject(j);
                    // The category loop stops at the first matching cate in this intelligence, but
                    // later intelligences are still searched, so a later match overwrites cateId.
                    if (cateObj != null && cateObj.optString("id").equalsIgnoreCase(activityInfo.optString("cate_id"))) {
                        cateId = cateObj.optString("id");
                        TextView typeName = (TextView) findViewById(R.id.text_activity_type);
                        typeName.setText(cateObj.optString("name"));
                        break;
                    }
                }
            }

            if (abilitiesArray != null && abilitiesArray.length() > 0) {
                for (int j = 0; j < abilitiesArray.length(); j++) {
                    JSONObject abilityObj = abilitiesArray.optJSONObject(j);
                    // Both sides are wrapped in commas so ids match whole: for abilitys_ids
                    // "3,14", id "4" looks for ",4," in ",3,14," and fails, while "14" matches.
                    if (abilityObj != null && ("," + abilitysIds + ",").contains("," + abilityObj.optString("id") + ",")) {
                        SelectTalentPointActivity.SelectedAbility entry = new SelectTalentPointActivity.SelectedAbility();
                        entry.id = abilityObj.optString("id");
                        entry.name = abilityObj.optString("name");
                        tempResult.put(abilityObj.optString("id"), entry);
                    }
                }
            }
        }

        Intent data = new Intent();
        data.putExtra("results", tempResult);
        applyTalentResults(data);
    }

    /**
     * New records take the first stored year and show the save text. When editing, the save text
     * stays hidden. The term request is made only for the owner.
     */
    private void initView() {
        // The save text is hidden here and shown again below only for a new record.
        TextView topRightText = (TextView) findViewById(R.id.navbar_top_right_text);
        topRightText.setVisibility(View.GONE);
        JSONObject prizeInfo = RequestParams.getInstance(this).getConfig().optJSONObject("prizeinfo");

        if (prizeInfo != null) {
            JSONArray iconArray = prizeInfo.optJSONArray("icons");

            if (iconArray != null && iconArray.length() > 0) {
                // The config entries are copied into a fresh array so null entries can be left
                // out.
                prizeIcons = new JSONArray();
                for (int i = 0; i < iconArray.length(); i++) {
                    JSONObject obj = iconArray.optJSONObject(i);

                    if (obj != null) {
                        prizeIcons.put(obj);
                    }
                }
            }
        }

        if (editingActivity == null) {
            JSONArray termArray = new AppPreferenceStore().getYears(this);
            if (termArray != null && termArray.length() > 0) {
                JSONObject obj = termArray.optJSONObject(0);
                if (obj != null) {
                    termId = obj.optString("id");

                    String text = obj.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + obj.optString("end_year");
                    ((TextView) findViewById(R.id.text_year)).setText(text);

                    if (isOwner) {
                        termInitialized = true;
                        loadSchoolTerm();
                    }
                }
            }
            topRightText.setVisibility(View.VISIBLE);
        }

        // Tapping the header toggles the detail section and its arrow. On expanding, the scroll to
        // the bottom waits 200 ms so the scroll view can lay out the newly shown section first.
        View detailLayout = findViewById(R.id.ll_write_detail);
        findViewById(R.id.rl_click_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (detailLayout.getVisibility() == View.VISIBLE) {
                    detailLayout.setVisibility(View.GONE);
                    findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiala);
                } else {
                    findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiangshang);
                    detailLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrollView) findViewById(R.id.cententScrollView)).fullScroll(ScrollView.FOCUS_DOWN);//实现自动到底部
                        }
                    }, 200);
                }
            }
        });

        // Both lists are created before any response arrives, so prizeAdapter and mediaAdapter
        // exist by the time fillForm calls them.
        initPrizeList();
        initMediaList();

        findViewById(R.id.go_back).setBackgroundResource(com.calberio.ai.R.drawable.icon_prev_light);
        findViewById(R.id.navbar_top_title).requestFocus();
        findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#4A90E2"));
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.edit_arc_add_achieve_title));
        ((TextView)

                findViewById(R.id.navbar_top_title)).setTextColor(Color.parseColor("#FFFFFF"));
        topRightText.setText(getString(R.string.edit_arc_save));
        topRightText.setTextColor(Color.parseColor("#FFFFFF"));

        // Runs before the info response has arrived, which puts the banner in its initial state;
        // onResult2 calls it again once the record is loaded.
        updateApprovalView();
    }

    static class AchievementPair {
        String name;
        String id;
    }


    /**
     * Builds a list whose first item is the custom option, followed by each prize name. Choosing
     * the custom option makes the awards field a plain text input, removes its click handler,
     * clears it and opens the keyboard. Any other choice copies that prize name into the field.
     */
    private void showPrizeDialog() {
        String[] items = new String[prizes.length() + 1];
        items[0] = getString(R.string.edit_arc_custom);
        if (prizes != null && prizes.length() > 0) {
            for (int i = 0; i < prizes.length(); i++) {
                JSONObject obj = prizes.optJSONObject(i);
                if (obj != null) {
                    items[i + 1] = obj.optString("name");
                }
            }
        }
        AlertDialog prizeDialog = new AlertDialog.Builder(this).setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                EditText editAwards = (EditText) findViewById(R.id.etext_awards);

                if (i == 0) {
                    editAwards.setInputType(InputType.TYPE_CLASS_TEXT);
                    editAwards.setClickable(false);
                    editAwards.setOnClickListener(null);

                    editAwards.requestFocus();
                    editAwards.requestFocusFromTouch();
                    InputMethodManager manager = ((InputMethodManager) editAwards.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE));

                    manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    editAwards.setText("");
                } else {
                    editAwards.setText(items[i]);
                }
            }
        }).create();

        prizeDialog.show();
    }

    private ArrayList<AddActivityActivity.CateOption> categories;
    private CategoryPopup dialog;

    /**
     * Flattens every intelligence's "cates" into one list the first time it runs, then reuses it.
     * The popup is also created only once, at half the screen height, and later calls just show it
     * again. Picking a row closes the popup and sets cateId and the category label. Nothing
     * happens before the options response has set intelligences.
     */
    private void showCategoryDialog() {
        if (intelligences == null) return;
        if (categories == null) {
            categories = new ArrayList<>();

            for (int i = 0; i < intelligences.length(); i++) {
                JSONObject intelligence = intelligences.optJSONObject(i);
                JSONArray categoriesArray = null;
                if (intelligence != null) {
                    categoriesArray = intelligence.optJSONArray("cates");
                }
                if (categoriesArray != null && categoriesArray.length() > 0) {
                    for (int j = 0; j < categoriesArray.length(); j++) {
                        JSONObject cateObj = categoriesArray.optJSONObject(j);
                        if (cateObj != null) {
                            AddActivityActivity.CateOption cate = new AddActivityActivity.CateOption();
                            cate.cateId = cateObj.optString("id");
                            cate.cateName = cateObj.optString("name");
                            categories.add(cate);
                        }
                    }
                }
            }
        }

        if (dialog == null) {
            int height = getResources().getDisplayMetrics().heightPixels / 2;
            dialog = new CategoryPopup(this, new CategoryPopup.ItemAdapter() {
                @Override
                public View getItemView(final int position, View convertView) {
                    if (convertView == null) {
                        convertView = CategoryPopup.createItemView(EditAchievementActivity.this);
                        convertView.setBackgroundResource(R.drawable.click_bg);
                    }
                    ((TextView) convertView).setText(categories.get(position).cateName);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            cateId = categories.get(position).cateId;
                            TextView typeName = (TextView) findViewById(R.id.text_activity_type);
                            typeName.setText(categories.get(position).cateName);
                        }
                    });

                    return convertView;
                }

                @Override
                public int getItemCount() {
                    return categories == null ? 0 : categories.size();
                }
            }, 0, height);

            dialog.showPopup(0, height);
        } else {
            dialog.show();
        }
    }


    /**
     * Creates the picture dialog on first use. Its first item opens the camera, the second opens
     * the gallery, and the third only closes the dialog.
     */
    private void showPictureOptions() {
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(this);
            pictureDialog.setOnPictureItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onPictureItemClick(int id) {
                    if (id == R.id.dialog_item1) {
                        openCameraForMedia();
                    } else if (id == R.id.dialog_item2) {
                        openGalleryForMedia();
                    } else if (id == R.id.dialog_item3) {
                        pictureDialog.dismissDialog();
                    }
                }
            });
        }
        pictureDialog.showDialog();
    }

    /**
     * Re-checks the three required names, then builds one TaskType_ActivityAdd request from the
     * form and the inherited selections (region, term, field). Media paths are joined with a
     * trailing comma, and the icon at selectedPrize is sent as the prize icon. The status is "1"
     * when the switch is on and "0" otherwise. A record being edited sends its id with add_diary
     * "2"; a new one sends "2" when the intent's fromDiary flag is set and "1" otherwise.
     */
    private void submitForm() {
        String userId = RequestParams.getInstance(this).getCurrentUser().optString("userid");
        String achievementName = ((EditText) findViewById(R.id.edit_achieve_name)).getText().toString().trim();
        if (achievementName.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.edit_arc_pname_tip), Toast.LENGTH_SHORT).show();
            return;
        }

        String activityName = ((TextView) findViewById(R.id.edit_type_name)).getText().toString();
        if (activityName.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.edit_arc_apname_tip), Toast.LENGTH_SHORT).show();
            return;
        }

        String prizeName = ((TextView) findViewById(R.id.etext_awards)).getText().toString();
        if (prizeName.equalsIgnoreCase("")) {
            Toast.makeText(this, getString(R.string.edit_arc_aname_tip), Toast.LENGTH_SHORT).show();
            return;
        }

        String organization = ((EditText) findViewById(R.id.edit_org)).getText().toString().trim();
        String locationText = ((EditText) findViewById(R.id.etext_address)).getText().toString().trim();
        String imgServer = "";
        if (prizeIcons != null && prizeIcons.length() > 0 && prizeIcons.optJSONObject(selectedPrize) != null) {
            imgServer = prizeIcons.optJSONObject(selectedPrize).optString("icon");
        }

        String imgsServer = "";
        if (!getMediaList().isEmpty()) {
            for (MediaBean mediaBean : getMediaList()) {
                imgsServer += mediaBean.getPath() + ",";
            }
        }

        // Missing month or day defaults to 1; dates are sent as yyyy-MM-dd
        beginDate = null;
        String status = "0";
        // A year of 0 leaves the date null. A month or day of 0 is written back as 1 and padded,
        // so a month of 3 with a day of 0 becomes "-03-01" after the year.
        if (beginYear != 0) {
            if (beginMonth == 0) {
                beginMonth = 1;
            }
            if (beginDay == 0) {
                beginDay = 1;
            }
            beginDate = beginYear + "-" + (beginMonth < 10 ? "0" + beginMonth : String.valueOf(beginMonth)) + "-"
                    + (beginDay < 10 ? "0" + beginDay : String.valueOf(beginDay));
        }

        String endDate = null;
        if (endYear != 0) {
            if (endMonth == 0) {
                endMonth = 1;
            }
            if (endDay == 0) {
                endDay = 1;
            }
            endDate = endYear + "-" + (endMonth < 10 ? "0" + endMonth : String.valueOf(endMonth)) + "-"
                    + (endDay < 10 ? "0" + endDay : String.valueOf(endDay));
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("taskType", ApiTask.TaskType.TaskType_ActivityAdd);
        params.put("params_create_user.id", userId);
        params.put("params_prize_name", prizeName);
        params.put("params_activity_region.id", regionId);
        params.put("params_base_school_year.id", termId);
        if (((BaseSwitchView) findViewById(R.id.switchview)).isSwitchOn()) {
            status = "1";
        }
        params.put("params_prize_icon", imgServer);
        params.put("params_imgs", imgsServer);
        params.put("params_name", achievementName);
        params.put("params_event_name", activityName);
        params.put("params_school_term.id", selectedTermId);
        params.put("params_field.id", selectedFieldId);
        params.put("params_cate.id", cateId);
        if (talentPointIds != null) {
            params.put("params_abilitys_ids", talentPointIds);
        }
        params.put("params_organization", organization);
        params.put("params_start_date", beginDate);
        params.put("params_end_date", endDate);
        params.put("params_location", locationText);
        params.put("params_status", status);
        if (editingActivity != null) {
            params.put("params_activity_student_id", editingActivity.optString("id"));
            params.put("params_add_diary", "2");
        } else if (getIntent().getBooleanExtra("fromDiary", false)) {
            params.put("params_add_diary", "2");
        } else {
            params.put("params_add_diary", "1");
        }

        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Sends the current media list to Base64UploadActivity for upload. onActivityResult takes the
     * returned list and submits.
     */
    private void openMediaUpload() {
        Intent intent = new Intent(context, Base64UploadActivity.class);
        intent.putExtra("mediaList", getMediaList());
        startActivityForResult(intent, Base64UploadActivity.REQUEST_CODE);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    @Override
    protected ApiTask.TaskCallback getResultListener() {
        return this;
    }

    /**
     * Called after the inherited field choice is confirmed. With no media the form is submitted at
     * once; otherwise the upload runs first and submitForm follows in onActivityResult.
     */
    @Override
    public void onFieldsConfirmed() {
        super.onFieldsConfirmed();

        if (getMediaList().isEmpty()) {
            submitForm();
        } else {
            openMediaUpload();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 10029 is the request code that onAchieveClick uses to start
                // SelectTalentPointActivity.
                case 10029: { // talent point selected
                    if (data != null) {
                        applyTalentResults(data);
                    }
                }
                break;
                case Base64UploadActivity.REQUEST_CODE:
                    // The returned list replaces the adapter's data, and submitForm then joins the
                    // paths from this list into params_imgs.
                    ArrayList<MediaBean> mediaList = data.getParcelableArrayListExtra("mediaList");
                    mediaAdapter.setData(mediaList);
                    submitForm();
                    break;
            }
        }
    }

    /**
     * Falls back to a new empty list when the adapter holds no data, so callers can test isEmpty
     * or loop without a null check.
     */
    public ArrayList<MediaBean> getMediaList() {
        if (mediaAdapter.getData() == null) {
            return new ArrayList<>();
        }
        return mediaAdapter.getData();
    }
    
    @Override
    public void onResult2(ApiTask.TaskType tag, Object data) {
        // The loading dialogs are removed before the null check, so a null result still closes
        // them. An Error is shown as a message, and anything that is not a JSONObject leaves
        // result null. Tags not listed in the switch, such as the fields response requested in
        // onRightTextClick, are handled only by super.onResult2.
        super.onResult2(tag, data);

        removeDialog(DIALOG_LOADING);
        removeDialog(DIALOG_LOADING_FINISHABLE);
        JSONObject result = null;

        if (data == null) return;

        if (data instanceof Error) {
            showMessageDialog(((Error) data).getMessage(), null, null);
        } else {
            if (data instanceof JSONObject) {
                result = ((JSONObject) data);
            }

            switch (tag) {
                case TaskType_ActivityOption: {
                    if (result != null) {
                        prizes = result.optJSONArray("prizes");
                        intelligences = result.optJSONArray("intelligences");

                        // Stores the options and then tries to fill the talent points; that only
                        // succeeds if the record info has already arrived.
                        loadTalentPoints();
                    }
                }
                break;
                case TaskType_SchoolTerm: {
                    if (result != null) {
                        showTermPicker(result);
                    }
                }
                break;
                case TaskType_ActivityInfo: {
                    if (result != null) {
                        // The order matters: fillForm sets the dates, year and images,
                        // loadTalentPoints then fills the category, and updateApprovalView finally
                        // reflects the record's status.
                        activityInfo = result;
                        fillForm(activityInfo);
                        loadTalentPoints();

                        updateApprovalView();
                    }
                }
                break;
                case TaskType_ExperienceDel: {
                    Toast.makeText(this, getString(R.string.edit_arc_del_success), Toast.LENGTH_SHORT).show();
                    // After the toast, waits 500 ms before returning the deleted record's id, and
                    // the loaded record JSON when there is one, as an OK result, then closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("delId", editingActivity.optString("id"));
                            if (activityInfo != null) {
                                intent.putExtra("achieveJson", activityInfo.toString());
                            }
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }, 500);
                }
                break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing or unparsable "data" extra is caught and leaves editingActivity null, which
        // marks the screen as a new record. In that case the switch starts on, so a new record is
        // sent with status "1" unless the user turns it off.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_achievement);
        setTopPaddingHeight(Color.parseColor("#4A90E2"));

        try {
            editingActivity = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        getIntent().getStringExtra("activityId");

        if (editingActivity != null) {
            showLoading(DIALOG_LOADING);
            RequestParams.getInstance(this).startTask(RequestParams.activityInfoParams(editingActivity.optString("id")), this);
        } else {
            ((BaseSwitchView) findViewById(R.id.switchview)).setSwitchStatus(true);
        }

        // The options request is made for both new and edited records. initView runs straight
        // after, before either response comes back.
        showLoading(DIALOG_LOADING);
        RequestParams.getInstance(this).startTask(RequestParams.activityOptionParams(), this);


        initView();
    }

    /**
     * Runs validateForm first. It then requests the activity fields with "2" when fieldList is
     * still null, or shows the field popup straight away when the fields are already loaded.
     */
    public void onRightTextClick(View view) {
        if (!validateForm()) return;

        if (fieldList == null) {
            showLoading(DIALOG_LOADING);
            RequestParams.getInstance(this).startTask(RequestParams.buildActivityFieldsParams("2"), this);
        } else {
            showFieldPopup();
        }
    }

    @Override
    public void onAchieveClick(View view) {
        // Goes ahead once the year's terms have been set up, or when guardNotOwner() returns
        // false; otherwise nothing here runs.
        if (termInitialized || !guardNotOwner()) {
            super.onAchieveClick(view);

            switch (view.getId()) {
                case R.id.rl_talent_point: {
                    // This local cateId holds the category label's text, not the field. The check
                    // only makes sure a category has been chosen before the picker opens;
                    // this.cateId below is the id that gets passed on.
                    String cateId = ((TextView) findViewById(R.id.text_activity_type)).getText().toString();
                    if (cateId.equalsIgnoreCase("")) {
                        showToast(getString(R.string.edit_achievement_select_activity));
                        return;
                    }
                    if (intelligences != null && intelligences.length() > 0) {
                        Intent intent = new Intent(this, SelectTalentPointActivity.class);
                        intent.putExtra("intelligences", intelligences.toString());
                        if (talentResults != null) {
                            intent.putExtra("results", talentResults);
                        }
                        if (this.cateId != null) {
                            intent.putExtra("cateId", this.cateId);
                        }
                        startActivityForResult(intent, 10029);
                    }
                }
                break;
                case R.id.rl_activity_type: {
                    showCategoryDialog();
                }
                break;
                case R.id.year_layout: {
                    // Lists the stored years as "start to end". Choosing one sets termId and the
                    // year label; a missing entry throws and is caught, which leaves both
                    // unchanged.
                    JSONArray termArray = new AppPreferenceStore().getYears(this);
                    if (termArray != null && termArray.length() > 0) {
                        final String[] termList = new String[termArray.length()];
                        for (int i = 0; i < termArray.length(); i++) {
                            JSONObject obj = termArray.optJSONObject(i);
                            if (obj != null) {
                                termList[i] = obj.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + obj.optString("end_year");
                            }
                        }

                        new AlertDialog.Builder(this).setItems(termList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    termId = termArray.optJSONObject(i).optString("id");
                                    ((TextView) findViewById(R.id.text_year)).setText(termList[i]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create().show();
                    }
                }
                break;
                case R.id.term_layout: {
                    // If no year is set but a record is loaded, fillForm matches its year first,
                    // which also requests the terms. The request below follows in either case.
                    if (termId == null && activityInfo != null) {
                        fillForm(activityInfo);
                    }

                    loadSchoolTerm();
                }
                break;
                case R.id.etext_awards: {
                    // The prize dialog opens only after the options response has set prizes.
                    if (prizes != null) {
                        showPrizeDialog();
                    }
                }
                break;
            }
        }
    }


}
