/*
 * Shows the competition and award part of a record with a photo grid capped by maxSelectNum, lets
 * the user edit it, and saves it through a server request. onCreate reads string extras and an
 * award list from PmiData, builds the views, then fills them from a JSON "data" extra: it resolves
 * competition and award names from their ids, turns stored photo URLs into grid items, and hides
 * sections according to hasCompetition, hasAward and notEdit. Photos come from the camera or the
 * system gallery through PictureSelector and are appended to the adapter's list. Saving goes
 * straight to the save request when no photos are held. Otherwise it goes through
 * CosDSUploadActivity, whose returned list supplies the URLs, and onResult2 handles the reply. The
 * fields carry the current selection between the pickers, the add dialog and the save request.
 */
package com.calberio.ai.pmi;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.cos.CosDSUploadActivity;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.dreamstarter.util.FullyGridLayoutManager;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.MediaExtraInfo;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.DateUtils;
import com.luck.picture.lib.utils.DensityUtil;
import com.luck.picture.lib.utils.MediaUtils;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.PictureSelectorHelper;
import com.utils.widget.DrawableUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.DensityUtils;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

/**
 * Fields such as projectCompetition, projectCompetitionId, awardsId and awardsName start from the
 * "data" extra, are changed by the pickers and the add dialog, and are read by uploadMedia when
 * the request is built.
 */
public class PmiMatchDetailActivity extends BaseActivity {


    private LinearLayout oneItemLayout;
    private LinearLayout twoItemLayout;
    private LinearLayout competitionLayout;
    private EditText competitionEdit;
    private LinearLayout awardsLayout;
    private TextView awardsTv;
    private TextView lastTv;
    private TextView saveTv;
    private JSONObject data;
    private JSONArray competitionItems; // 竞赛项目
    private String projectCompetition;  // 竞赛项目名称
    private String projectCompetitionId; // 竞赛项目id
    private JSONArray awards; // 获奖情况
    private String awardsId; // 获奖情况id
    private String awardsName; // 获奖情况name
    private boolean hasCompetition; // 是否有参与竞赛相关内容
    private boolean hasAward; // 是否有获奖情况相关内容
    private boolean really; // 是否真实
    private String content; // 该活动的实现内容
    private CommonBottomMenuDialog menuDialog;
    private String typeCode;
    private String classId;
    private String organization;
    private String areaCode;
    private String startDateStr;
    private String endDateStr;
    private String hour;
    private String schoolYearId;
    private String schoolTermId;
    private String name;
    private String competitionPhotoJson; // 竞赛的照片
    /**
     * Request code for CosDSUploadActivity; onActivityResult compares against it through
     * this.requestCode because its parameter has the same name.
     */
    private final int requestCode = 102;

    private RecyclerView recyclerView;
    private MediaGridAdapter adapter;
    private List<MediaBean> mediaList;
    private TextView photoNumTv;
    private boolean notEdit;
    /**
     * Starts at 5; in read-only mode loadCompetitionData lowers it to the number of stored photos.
     */
    private int maxSelectNum = 5;


    /**
     * The order matters. loadIntentData creates mediaList before initRecyclerView hands it to the
     * adapter. initView and initRecyclerView must run before loadCompetitionData, which writes
     * into competitionEdit, awardsTv, photoNumTv and the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pmi_match_detail);
        loadIntentData();
        initTitleBar();
        initUserInfo();
        initView();
        initRecyclerView();
        loadCompetitionData();
    }

    /**
     * Used by both the camera and the gallery callbacks. It fills in missing width and height by
     * reading the file, then appends the results to the grid on the UI thread.
     */
    private void processSelectedMedia(ArrayList<LocalMedia> result) {
        for (LocalMedia media : result) {
            // Only items reporting a zero dimension are measured. Items that are neither image nor
            // video keep their zero size and are skipped later.
            if (media.getWidth() == 0 || media.getHeight() == 0) {
                if (PictureMimeType.isHasImage(media.getMimeType())) {
                    MediaExtraInfo imageExtraInfo = MediaUtils.getImageSize(context, media.getPath());
                    media.setWidth(imageExtraInfo.getWidth());
                    media.setHeight(imageExtraInfo.getHeight());
                } else if (PictureMimeType.isHasVideo(media.getMimeType())) {
                    MediaExtraInfo videoExtraInfo = MediaUtils.getVideoSize(context, media.getPath());
                    media.setWidth(videoExtraInfo.getWidth());
                    media.setHeight(videoExtraInfo.getHeight());
                }
            }
        }
        // The adapter and photoNumTv are views, so the list update is posted to the UI thread in
        // case the picker callback arrives elsewhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<MediaBean> list = new ArrayList<>();
                for (int i = 0; i < result.size(); i++) {
                    LocalMedia media = result.get(i);
                    // Unknown mime types are dropped, so the count shown can be lower than the
                    // number of items picked.
                    if (!PictureMimeType.isHasVideo(media.getMimeType()) && !PictureMimeType.isHasImage(media.getMimeType())) {
                        continue;
                    }
                    // 2 = video, 1 = image
                    int mediaType = PictureMimeType.isHasVideo(media.getMimeType()) ? 2 : 1;
                    MediaBean bean = new MediaBean();
                    bean.setLocalMedia(media);
                    bean.setType(mediaType);
                    bean.setFileName(media.getFileName());
                    bean.setDuration(DateUtils.formatDurationTime(media.getDuration()));
                    list.add(bean);
                }
                adapter.getData().addAll(list);
                adapter.notifyDataSetChanged();

                // The counter shows the adapter's total against the cap. For example, two stored
                // photos plus one new pick, with a cap of 5, gives the arguments "3" and "5".
                photoNumTv.setText(getString(R.string.pmi_photo_num, "" + adapter.getData().size(), "" + maxSelectNum));
            }
        });

    }

    /**
     * Blue pill for the save button. The radius of 50 is passed as raw pixels, not converted from
     * dp.
     */
    private Drawable createSaveButtonBackground() {

        int backgroundColor = Color.parseColor("#1C84EC");
        int radiusPx = 50;
        Drawable drawable = DrawableUtils.createRoundDrawable(context,
                backgroundColor, radiusPx);
        return drawable;
    }

    /**
     * Grey card behind the competition and award fields, with a 4-pixel radius and a 1dp stroke
     * converted to pixels.
     */
    private Drawable createCardBackground() {
        int backgroundColor = Color.parseColor("#F5F7F8");
        int strokeColor = Color.parseColor("#08000000");
        int radiusPx = 4;
        int strokeWidthPx = DensityUtils.dp2px(this, 1.0F);
        Drawable drawable = DrawableUtils.createRoundStrokeDrawable(context,
                radiusPx, backgroundColor, strokeColor, strokeWidthPx);
        return drawable;
    }

    /**
     * White card used for the two outer sections, with an 8-pixel radius and a 1dp light grey
     * stroke.
     */
    private Drawable createLightCardBackground() {
        int backgroundColor = Color.WHITE;
        int strokeColor = Color.parseColor("#F5F5F5");
        int radiusPx = 8;
        int strokeWidthPx = DensityUtils.dp2px(this, 1.0F);
        Drawable drawable = DrawableUtils.createRoundStrokeDrawable(context,
                radiusPx, backgroundColor, strokeColor, strokeWidthPx);
        return drawable;
    }

    /**
     * Gathers the values that are later passed unchanged to RequestParams.pmiSaveParams. Any extra
     * that is missing stays null.
     */
    private void loadIntentData() {
        // The list must exist before initRecyclerView builds the adapter around it.
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }
        // If the award config fails to parse, the error is only logged and awards stays null. The
        // award picker then opens with an empty list, and loadCompetitionData skips the name
        // lookup.
        try {
            //加载获奖配置数据
            JSONObject config = PmiData.parseJson();
            awards = config.optJSONArray("awards");
        } catch (Exception e) {
            e.printStackTrace();
        }
        name = getIntent().getStringExtra("name");
        content = getIntent().getStringExtra("content");
        typeCode = getIntent().getStringExtra("typeCode");
        classId = getIntent().getStringExtra("classId");
        organization = getIntent().getStringExtra("organization");
        areaCode = getIntent().getStringExtra("areaCode");
        startDateStr = getIntent().getStringExtra("startDateStr");
        endDateStr = getIntent().getStringExtra("endDateStr");
        hour = getIntent().getStringExtra("hour");
        schoolYearId = getIntent().getStringExtra("schoolYearId");
        schoolTermId = getIntent().getStringExtra("schoolTermId");
        // When true, every edit entry point returns early (add photo, competition picker, award
        // picker), and loadCompetitionData hides the save button.
        notEdit = getIntent().getBooleanExtra("notEdit", false);

    }

    /**
     * Builds a three-column grid with 8dp spacing around the adapter that shares mediaList.
     */
    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler);

        // 1 = vertical orientation
        FullyGridLayoutManager manager = new FullyGridLayoutManager(this,
                3, 1, false);

        recyclerView.setLayoutManager(manager);
        RecyclerView.ItemAnimator animatior = recyclerView.getItemAnimator();
        // Turning off change animations keeps items from cross-fading each time
        // notifyDataSetChanged runs after a pick.
        if (animatior != null) {
            ((SimpleItemAnimator) animatior).setSupportsChangeAnimations(false);
        }
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3,
                DensityUtil.dip2px(this, 8.0F), false));
        adapter = new MediaGridAdapter(context, mediaList);
        adapter.setMaxCount(maxSelectNum);
        adapter.setMode(6);
        adapter.setHideDelete(notEdit);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onAddClick() {
                if (notEdit) {
                    return;
                }
                showPicSelectMenu();
            }

            // Opens the viewer on the tapped item and passes the whole current list plus the
            // tapped index.
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(context, PhotoViewerActivity.class);
                intent.putParcelableArrayListExtra("mediaList",
                        adapter.getData());
                intent.putExtra("position", position);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
            }
        });
    }

    private void initTitleBar() {
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(R.string.pmi_awards_input);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Fills the header from the current user. optString gives an empty string for a missing key,
     * so the text can show just the separator.
     */
    private void initUserInfo() {
        ImageView headImg = findViewById(R.id.user_img);
        TextView userNameTv = findViewById(R.id.user_name_tv);
        TextView descTv = findViewById(R.id.user_desc_tv);

        RequestParams params = RequestParams.getInstance(context);
        JSONObject user = params.getCurrentUser();

        ImageLoader2.loadImage(params.getHeadImg(), headImg, ImageLoader2.STYLE_HEAD);

        userNameTv.setText(params.getDisplayName());
        descTv.setText(user.optString("school_name") + "．" + user.optString("class_shortname"));
    }

    /**
     * Makes the save call. result is either the list returned by the upload page or the adapter's
     * empty list. A null or empty result produces "[]" as the photo JSON.
     */
    private void uploadMedia(ArrayList<MediaBean> result) {
        JSONArray ja = new JSONArray();
        if (result != null) {
            try {
                for (int i = 0; i < result.size(); i++) {
                    MediaBean media = result.get(i);
                    // Only each item's URL is stored, so every entry needs a URL from the upload
                    // step or from the saved data.
                    ja.put(media.getUrl());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        competitionPhotoJson = ja.toString();
        // The 1000 id pairs with removeDialog in onResult2.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.pmiSaveParams(name, content, typeCode, null, classId, organization,
                areaCode, startDateStr, endDateStr, hour, schoolYearId, schoolTermId, projectCompetition,
                projectCompetitionId, awardsId, awardsName, competitionPhotoJson);
        // When a saved record was passed in, its id is sent as params_id alongside the fields.
        if (data != null) {
            params.put("params_id", data.optString("id"));
        }
        // The activity is the callback, so the reply arrives in onResult2, which also removes the
        // loading dialog shown above.
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Opens the camera for images only. The shot goes through processSelectedMedia, and cancelling
     * changes nothing.
     */
    private void openCamera() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(PictureSelectorHelper.getLayoutMode(this))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        processSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }


    /**
     * Picks images from the system gallery. The second setSelectionMode call replaces the first,
     * so multiple choice is offered only while more than one slot is free.
     */
    private void openGallery() {
        // selection mode 2 = multiple
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setSelectionMode(maxSelectNum - adapter.getData().size() > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // The system gallery takes no count cap, so picks beyond the remaining slots are dropped.
                        int remain = Math.max(maxSelectNum - adapter.getData().size(), 0);
                        // Trims from the end. For example, with a cap of 5, 3 photos held and 4
                        // picked, remain is 2, so the last 2 picks are removed.
                        while (result.size() > remain) {
                            result.remove(result.size() - 1);
                        }
                        processSelectedMedia(result);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Fills the form from the JSON "data" extra. A missing or malformed extra is caught and
     * logged, data stays null, and the method returns before any view is filled.
     */
    private void loadCompetitionData() {
        try {
            String json = getIntent().getStringExtra("data");
            data = new JSONObject(json);
            competitionItems = data.optJSONArray("competitionItems");
            projectCompetition = data.optString("projectCompetition");
            projectCompetitionId = data.optString("projectCompetitionId");
            awardsId = data.optString("awardsId");
            awardsName = data.optString("awardsName");
            //加载已经保存的照片信息
            competitionPhotoJson = data.optString("competitionPhotoJson");

            hasCompetition = data.optBoolean("hasCompetition");
            hasAward = data.optBoolean("hasAward");
            really = data.optBoolean("really");

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null) {
            return;
        }
        // With a list of known competitions, the text field stops taking typing and becomes a tap
        // target for the picker. Without a list it stays a plain editable field.
        if (competitionItems != null && competitionItems.length() > 0) {
            competitionEdit.setFocusableInTouchMode(false);
            competitionEdit.setFocusable(false);
            competitionEdit.clearFocus();
            competitionEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (notEdit) {
                        return;
                    }
                    showCompetitionPicker();
                }
            });
            competitionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (notEdit) {
                        return;
                    }
                    showCompetitionPicker();
                }
            });
            // Replaces the stored name with the one from the list whose id matches. If several
            // entries match, the last one wins.
            if (!TextUtils.isEmpty(projectCompetitionId)) {
                for (int i = 0; i < competitionItems.length(); i++) {
                    if (projectCompetitionId.equals(competitionItems.optJSONObject(i).optString("id"))) {
                        projectCompetition = competitionItems.optJSONObject(i).optString("name");
                    }
                }
            }
        }
        competitionEdit.setText(projectCompetition);
        // Award names are looked up in the config list from loadIntentData, not in the "data"
        // extra, using the same last-match rule.
        if (awards != null && awards.length() > 0) {
            if (!TextUtils.isEmpty(awardsId)) {
                for (int i = 0; i < awards.length(); i++) {
                    if (awardsId.equals(awards.optJSONObject(i).optString("id"))) {
                        awardsName = awards.optJSONObject(i).optString("name");
                    }
                }
            }
        }
        awardsTv.setText(awardsName);
        // A missing competitionPhotoJson gives an empty string, which makes the JSONArray
        // constructor throw. The error is caught, and the grid and counter stay as they were.
        try {
            JSONArray photos = new JSONArray(competitionPhotoJson);
            for (int i = 0; i < photos.length(); i++) {
                MediaBean media = new MediaBean();
                // Stored entries are URLs and are marked as images (type 1). They carry no
                // LocalMedia.
                media.setType(1);
                media.setUrl(photos.optString(i));
                mediaList.add(media);
            }
            adapter.getData().addAll(mediaList);
            adapter.notifyDataSetChanged();

            photoNumTv.setText(getString(R.string.pmi_photo_num, "" + mediaList.size(), "" + maxSelectNum));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // In read-only mode the cap is lowered to the photo count so the grid holds exactly what
        // was saved. With no photos, the whole photo card is hidden.
        if (notEdit) {
            saveTv.setVisibility(View.GONE);
            if (adapter.getData() != null && adapter.getData().size() > 0) {
                maxSelectNum = adapter.getData().size();
                adapter.setMaxCount(maxSelectNum);
                adapter.notifyDataSetChanged();
            } else {
                twoItemLayout.setVisibility(View.GONE);
            }
        }

        // Neither flag set hides the whole first card. Otherwise only the missing half is hidden,
        // and the divider line goes with the award half.
        if (!hasCompetition && !hasAward) {
            oneItemLayout.setVisibility(View.GONE);
        } else if (!hasCompetition || !hasAward) {
            if (!hasCompetition) {
                findViewById(R.id.competition_title_layout).setVisibility(View.GONE);
                findViewById(R.id.competition_layout).setVisibility(View.GONE);
            }
            if (!hasAward) {
                findViewById(R.id.line).setVisibility(View.GONE);
                findViewById(R.id.awards_title_layout).setVisibility(View.GONE);
                findViewById(R.id.awards_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The menu is built once and reused. The video option is hidden, and any choice dismisses it.
     */
    private void showPicSelectMenu() {
        if (menuDialog == null) {
            menuDialog = new CommonBottomMenuDialog(context, R.layout.dialog_select_pic);
            menuDialog.getDialog().findViewById(R.id.dialog_video).setVisibility(View.GONE);
            menuDialog.setItemSelectListener(id -> {
                if (id == R.id.dialog_camera) {
                    openCamera();
                } else if (id == R.id.dialog_picture) {
                    openGallery();
                }
                menuDialog.dismiss();
            });
        }
        menuDialog.show();
    }

    /**
     * A choice updates awardsId and the label. awardsName is taken from the label when saving.
     */
    private void showAwardsPicker() {
        CommonUtils.hideKeyboard(this);
        OptionsPickerView pickerView = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                awardsId = awards.optJSONObject(options1).optString("id");
                awardsTv.setText(awards.optJSONObject(options1).optString("name"));
            }
        }).setCancelText(this.getString(R.string.cancel))
                .setSubmitText(this.getString(R.string.confirm))
                .build();

        List<String> list = new ArrayList<>();
        if (awards != null) {
            for (int i = 0; i < awards.length(); i++) {
                list.add(awards.optJSONObject(i).optString("name"));
            }
        }
        pickerView.setPicker(list);
        pickerView.show();
    }

    /**
     * The picker lists every competition name and then one extra "add" entry at the end.
     */
    private void showCompetitionPicker() {
        CommonUtils.hideKeyboard(this);
        OptionsPickerView pickerView = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // the last entry is "add competition"
                if (options1 == competitionItems.length()) {
                    showAddCompetitionDialog();
                    return;
                }
                projectCompetitionId = competitionItems.optJSONObject(options1).optString("id");

                // Only the id field and the text are updated here. projectCompetition is read back
                // from competitionEdit when saving.
                competitionEdit.setText(competitionItems.optJSONObject(options1).optString("name"));
            }
        }).setCancelText(this.getString(R.string.cancel))
                .setSubmitText(this.getString(R.string.confirm))
                .build();

        List<String> list = new ArrayList<>();
        if (competitionItems != null) {
            for (int i = 0; i < competitionItems.length(); i++) {
                list.add(competitionItems.optJSONObject(i).optString("name"));
            }
        }
        list.add(getString(R.string.pmi_add_match));
        pickerView.setPicker(list);
        pickerView.show();
    }

    /**
     * Lets the user type a competition that is not in the list.
     */
    private void showAddCompetitionDialog() {
        PmiCompetitionDialog dialog = new PmiCompetitionDialog(this);
        dialog.setListener(new PmiCompetitionDialog.OnConfirmListener() {
            @Override
            public void onClick(String content) {
                // Empty input shows a tip and leaves the dialog open.
                if (TextUtils.isEmpty(content)) {
                    openNoticeLink(getString(R.string.pmi_tips11));
                    return;
                }
                // The id is cleared so the typed name is saved without pointing at a listed
                // competition.
                projectCompetitionId = "";
                projectCompetition = content;
                competitionEdit.setText(projectCompetition);
                dialog.dismiss();
            }
        });
        dialog.showCentered();
    }


    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            openNoticeLink(((Error) result).getMessage());
        } else {
            JSONObject jo = result instanceof JSONObject ? (JSONObject) result : null;
            if (jo != null) {
                switch (type) {
                    case TaskType_Pmi_Save:
                        // Posts an event so list screens can refresh. After the message is
                        // confirmed, the detail screen and this screen are closed and the history
                        // screen is opened.
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Pmi_List, this.getClass()));
                        showMessageDialog(getString(R.string.pmi_tips13), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                CalberioApp.getInstance().finishActivityByClassName(PmiDetailActivity.class.getName());
                                finish();
                                startActivity(new Intent(context, PmiHistoryActivity.class));
                            }
                        }, null);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Sends the adapter's list to the upload screen. Its result comes back through
     * onActivityResult and is saved there.
     */
    private void openUploadPage() {
        ArrayList<MediaBean> list = adapter.getData();
        Intent intent = new Intent(context, CosDSUploadActivity.class);
        intent.putExtra("mediaList", list);
        intent.putExtra("isAlbum", true);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    private void initView() {
        oneItemLayout = findViewById(R.id.one_item_layout);
        twoItemLayout = findViewById(R.id.two_item_layout);
        competitionLayout = findViewById(R.id.competition_layout);
        competitionEdit = findViewById(R.id.competition_edit);
        awardsLayout = findViewById(R.id.awards_layout);
        awardsTv = findViewById(R.id.awards_tv);
        lastTv = findViewById(R.id.last_tv);
        saveTv = findViewById(R.id.save_tv);
        photoNumTv = findViewById(R.id.photo_num_tv);
        // The counter starts at "0" and is rewritten once stored photos load or new ones are
        // picked.
        photoNumTv.setText(getString(R.string.pmi_photo_num, "0", "" + maxSelectNum));
        oneItemLayout.setBackground(createLightCardBackground());
        twoItemLayout.setBackground(createLightCardBackground());
        competitionLayout.setBackground(createCardBackground());
        awardsLayout.setBackground(createCardBackground());

        // 创建带圆角的背景
        int backgroundColor = Color.parseColor("#EEF1F3");
        int radiusPx = 50;
        Drawable drawable = DrawableUtils.createRoundDrawable(context,
                backgroundColor, radiusPx);
        lastTv.setBackground(drawable);
        saveTv.setBackground(createSaveButtonBackground());


        awardsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notEdit) {
                    return;
                }
                showAwardsPicker();
            }
        });

        lastTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The text shown in competitionEdit and awardsTv is copied into the fields first, since
        // uploadMedia sends the fields.
        saveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectCompetition = competitionEdit.getText().toString();
                awardsName = awardsTv.getText().toString();
                ArrayList<MediaBean> result = adapter.getData();
                // With no photos there is nothing to upload, so the save request is sent at once.
                if (result == null || result.size() == 0) {
                    uploadMedia(result);
                    return;
                }
                openUploadPage();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the upload screen does nothing, and the user can press save again.
        if (resultCode == RESULT_OK) {
            if (requestCode == this.requestCode) {
                // The returned list should hold the uploaded items with their URLs, and it
                // replaces the adapter's list as the source of competitionPhotoJson.
                ArrayList<MediaBean> result = data.getParcelableArrayListExtra("mediaList");
                uploadMedia(result);
            }
        }
    }
}
