/*
 * Builds the screen where a user writes a new comment record, or edits an existing one, for one or
 * more students. The record can hold free text, tags chosen from server-sent groups, up to four
 * photos or videos, an optional referenced question, a sticker and per-item star ratings. onCreate
 * reads the intent extras into fields, builds the views and two reusable bottom popups (students
 * and tags), then requests the tag list and the page configuration. Every server reply comes back
 * through onResult2, which switches on the task type and fills shared fields such as tagListData,
 * classList, studentList, stickerList, subjectList and starList. pageType decides which sections
 * are visible and which numeric praise type goes to the server. Publishing submits at once when no
 * media are attached; otherwise it uploads through CosDSUploadActivity first and submits from
 * onActivityResult with the returned list.
 */
package com.calberio.ai.commentbank;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.commentbank.adapter.StudentListAdapter;
import com.calberio.ai.commentbank.student.CommentBankStuDetailActivity;
import com.calberio.ai.community.widget.NoScrollListView;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.cos.CosDSUploadActivity;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.dreamstarter.util.FullyGridLayoutManager;
import com.calberio.ai.eshop.specsdialog.FlowLayout;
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
import com.utils.Logger;
import com.utils.PictureSelectorHelper;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;
import com.utilslibrary.widget.DropDownPopup;

import com.utils.widget.GridSpacingDecoration;
import de.greenrobot.event.EventBus;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener;
import com.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import per.wsj.library.AndRatingBar;

/**
 * Relies on BaseActivity for context, userType, showLoading/removeDialog, showMessageDialog,
 * openNoticeLink and the onResult2 network callback, none of which are declared here. Only
 * onResult2 and onActivityResult feed external results back into this class's state.
 */
public class CommentBankAddActivity extends BaseActivity {

    /**
     * The three values of the "pageType" extra. initView uses them to choose the visible sections.
     * requestStudentInfo and submitComment turn them into a different server code: PERSONAL
     * becomes 3 or 4 depending on userType, COMMENT becomes 2 and SUBJECT becomes 1.
     */
    public static final int PAGE_TYPE_PERSONAL = 0;
    public static final int PAGE_TYPE_COMMENT = 1;
    public static final int PAGE_TYPE_SUBJECT = 2;
    /**
     * Falls back to PAGE_TYPE_PERSONAL when the launching intent carries no "pageType" extra.
     */
    private int pageType;
    /**
     * classId and groupsId start from the intent, or from the stored comment when editing.
     * requestStudentList and requestStudentInfo overwrite them from currentClass so that one is
     * filled and the other is the empty string. commentId and subjectId are only set in edit mode.
     */
    private String commentId, classId, groupsId, userId, subjectId;
    /**
     * True when an existing comment is edited. Its JSON then comes in the "data" extra, the
     * student selector is hidden and the stored students are kept.
     */
    private boolean isEdit;
    private TextView selectStuTv;
    private LinearLayout headImgLayout;
    private TextView nameTv, classTv;
    private FlowLayout tagLayout;
    private TextView tagNullTv;
    private BaseAdapter tagAdapter;
    private TextView tagList;
    private LinearLayout textContentLayout;
    private LinearLayout photoLayout;
    private EditText contentEdit;
    /**
     * selectedStudents and selectedTags are guaranteed non-null after parseIntentData. Each is
     * rebuilt from the "isCheck" flags when its popup is confirmed. tagListData is the grouped tag
     * list from the server, where each group carries its own "tag_list" array.
     */
    private JSONArray selectedStudents, selectedTags, tagListData;
    /**
     * Backs the media grid. In edit mode it is seeded with stored image paths. After an upload it
     * is replaced by the list that CosDSUploadActivity returns, and submitComment reads each
     * item's path from it.
     */
    private ArrayList<MediaBean> mediaList;
    private MediaGridAdapter mediaAdapter;
    private RecyclerView recyclerView;
    /**
     * Request codes matched in onActivityResult for the upload, question-tips and sticker screens.
     */
    private final int requestCodeCosUpload = 102;
    private final int requestCodeTips = 103;
    private final int requestCodeSticker = 104;
    private TextView publishTv;
    /**
     * Caps attached media at four. The adapter's maximum and the trimming of gallery results both
     * use this value.
     */
    private final int maxImageCount = 4;
    private final int gridSpanCount = 4;
    /**
     * 600 seconds, applied both to camera video recording and to the duration filter of the system
     * gallery picker.
     */
    private final int maxVideoSeconds = 600;
    /**
     * Evaluates to 10240 and is passed unchanged to the picker's maximum file size setting, so its
     * unit is whatever that library expects.
     */
    private final int maxFileSize = 1024 * 10;
    private boolean isSelectable = true;
    private RelativeLayout parentLayout;
    private View placeholderView;
    private ImageView parentHeadImg;
    private TextView parentNameTv, parentMainTv;
    private YCRefreshView refreshView;
    private TextView selectCountTv;
    /**
     * Header views of the student popup, shown for the current class and filled by
     * updateClassInfo.
     */
    ImageView coverImg;
    TextView coverTv;
    TextView titleTv;
    TextView subtitleTv;
    private DropDownPopup stuPopup;
    /**
     * Position of currentClass within classList. The popup's previous and next buttons keep it
     * between 0 and classList.length() - 1.
     */
    private int classIndex;
    private JSONArray classList;
    private JSONObject currentClass;
    private StudentListAdapter studentAdapter;
    /**
     * Stays null until the first student-list reply arrives, and showStudentDialog uses that null
     * to decide whether to fetch first. Each entry carries an "isCheck" flag that the popup
     * toggles, plus "g_classno" added when it loads.
     */
    private ArrayList<JSONObject> studentList;
    /**
     * The edited comment as parsed from the "data" extra. initView reads its text, and the config
     * reply reads its questionId and starList.
     */
    private JSONObject commentData;
    private BaseAdapter tagListAdapter;
    private DropDownPopup tagPopup;
    private ListView tagListView;
    private TextView tagCountTv;
    /**
     * The tag request from onCreate only fills the cache. Any later tag reply comes from
     * showTagDialog having no data yet, so that reply opens the popup.
     */
    private boolean isFirstTagLoad = true;
    private LinearLayout tipsReferLayout;
    private TextView tipsReferTv;
    /**
     * questionList comes from the config reply and is handed to the tips screen. tipsReferObj is
     * the chosen question, and its id is sent on personal pages.
     */
    private JSONArray questionList;
    private JSONObject tipsReferObj;
    private LinearLayout stickerLayout;
    private ImageView stickerImg;
    /**
     * stickerList comes from the config reply. selectedSticker is either the first sticker of the
     * edited comment or the one picked on the sticker screen.
     */
    private JSONArray stickerList;
    private JSONObject selectedSticker;
    private LinearLayout subjectLayout;
    private TextView subjectTv;
    private JSONArray subjectList;
    private JSONObject selectedSubject;
    private LinearLayout pointsLayout;
    private NoScrollListView pointsListView;
    private BaseAdapter pointsAdapter;
    /**
     * starList feeds the rating rows. maxStar is the total number of stars allowed across all
     * rows, taken from "recordMaxStar".
     */
    private JSONArray starList;
    private int maxStar;
    private CommonBottomMenuDialog bottomMenuDialog;
    /**
     * Both are set by the config reply. stickerSwitch also decides whether a new comment sends its
     * sticker, and peerContentSwitch decides whether the text box shows.
     */
    private boolean stickerSwitch;
    private boolean peerContentSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentbank_add);
        parseIntentData();
        initView();
        initStudentDialog();
        initTagDialog();
        initRecyclerView();
        updateStudentHeader();
        updateTagView();
        updateMediaAdapter();
        // The first tag reply only caches data because isFirstTagLoad is still true. The call that
        // follows sends the configuration request, whose reply sets up the questions, stickers,
        // subjects, stars and switches.
        requestTagList();
        requestStudentInfo();

    }

    private void parseIntentData() {
        // Reads the intent extras and, in edit mode, the stored comment. It leaves
        // selectedStudents and selectedTags non-null and mediaList empty or filled with the stored
        // images.
        pageType = getIntent().getIntExtra("pageType", PAGE_TYPE_PERSONAL);
        classId = getIntent().getStringExtra("classId");
        groupsId = getIntent().getStringExtra("groupsId");
        // userId comes from the shared CommentBankCache student. It stays null when no student is
        // cached, and it is passed as-is to the save request.
        if (CommentBankCache.currentStudent != null) {
            userId = CommentBankCache.currentStudent.optString("id");
        }
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        // When the extra is absent or is not valid JSON the constructor throws, the catch only
        // logs it, and selectedSubject stays null until the config reply or the picker sets it.
        try {
            selectedSubject = new JSONObject(getIntent().getStringExtra("subjectObj"));
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
        mediaList = new ArrayList<>();
        selectedStudents = new JSONArray();
        selectedTags = new JSONArray();
        // In edit mode the stored comment's classId, groupsId and subjectId replace the intent
        // values. selectedTags becomes null when the comment has no "tag_list"; that case is reset
        // further down.
        if (isEdit) {
            try {
                commentData = new JSONObject(getIntent().getStringExtra("data"));
                classId = commentData.optString("classId");
                groupsId = commentData.optString("groupsId");
                subjectId = commentData.optString("subjectId");
                commentId = commentData.optString("id");
                selectedTags = commentData.optJSONArray("tag_list");
                JSONArray stickerArray = commentData.optJSONArray("stickerList");
                if (stickerArray != null && stickerArray.length() > 0) {
                    // Only the first sticker of the stored comment is kept as the current
                    // selection.
                    selectedSticker = stickerArray.optJSONObject(0);
                }
                // Each stored image becomes a type-1 MediaBean holding only its path. That path is
                // what submitComment sends again when nothing is re-uploaded.
                JSONArray imgArray = commentData.optJSONArray("img_list");
                if (imgArray != null) {
                    for (int i = 0; i < imgArray.length(); i++) {
                        MediaBean mb = new MediaBean();
                        mb.setType(1);
                        mb.setPath(imgArray.optJSONObject(i).optString("path"));
                        mediaList.add(mb);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A "studentObj" extra preselects a single student. When "class_short_name" is empty,
        // "classNo" is copied into it so updateStudentHeader has a class label to show.
        if (!CommonUtils.isEmpty(getIntent().getStringExtra("studentObj"))) {
            try {
                JSONObject stuObj = new JSONObject(getIntent().getStringExtra("studentObj"));
                if (CommonUtils.isEmpty(stuObj.optString("class_short_name"))) {
                    stuObj.put("class_short_name", stuObj.optString("classNo"));
                }
                selectedStudents.put(stuObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (selectedStudents == null) {
            selectedStudents = new JSONArray();
        }
        // optJSONArray returns null for a missing "tag_list". This keeps selectedTags non-null for
        // the length() calls in updateTagView, showTagDialog and submitComment.
        if (selectedTags == null) {
            selectedTags = new JSONArray();
        }
    }

    /**
     * Binds the views and click handlers and builds the inline adapters for selected tags and star
     * ratings. It then shows or hides sections by pageType. The sticker and text sections stay
     * hidden here, and the config reply turns them on later.
     */
    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        selectStuTv = findViewById(R.id.select_stu_tv);
        // userType 1 uses one label for the selector and every other userType uses the alternative
        // string. initStudentDialog applies the same rule to the popup title.
        if (userType == 1) {
            selectStuTv.setText(R.string.commentbank_select_student);
        } else {
            selectStuTv.setText(R.string.commentbank_select_classmate);
        }
        selectStuTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStudentDialog();
            }
        });
        headImgLayout = findViewById(R.id.headimg_layout);
        nameTv = findViewById(R.id.name_tv);
        classTv = findViewById(R.id.class_tv);

        tagNullTv = findViewById(R.id.tag_null_tv);
        tagList = findViewById(R.id.select_tag_tv);
        tagList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagDialog();
            }
        });
        tagLayout = findViewById(R.id.tag_layout);
        tagLayout.setVerticalSpacing(DensityUtils.dp2px(context, 8));
        // Renders the confirmed tags as filled chips. Its data is always selectedTags, set through
        // updateTagView.
        tagAdapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.item_commentbank_tag, null);
                }
                JSONObject obj = dataArray.optJSONObject(position);
                TextView nameTv = convertView.findViewById(R.id.name_tv);
                nameTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1C84EC"), 24));
                nameTv.setTextColor(Color.WHITE);
                nameTv.setText(obj.optString("name"));
                return convertView;
            }
        };
        tagLayout.setAdapter(tagAdapter);

        contentEdit = findViewById(R.id.content_edit);
        textContentLayout = findViewById(R.id.text_content_layout);
        // Prefills the text box with the stored comment's text when editing.
        if (commentData != null) {
            contentEdit.setText(commentData.optString("comment"));
        }

        tipsReferLayout = findViewById(R.id.tips_refer_layout);
        tipsReferTv = findViewById(R.id.tips_refer_tv);
        tipsReferTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tips screen always gets a JSON array: an empty one if the config reply has
                // not delivered questionList yet. The chosen question comes back under
                // requestCodeTips.
                Intent it = new Intent(context, CommmentBankTipsActivity.class);
                if (questionList == null) {
                    questionList = new JSONArray();
                }
                it.putExtra("tipsReferArray", questionList.toString());
                startActivityForResult(it, requestCodeTips);
            }
        });

        stickerLayout = findViewById(R.id.sticker_layout);
        stickerImg = findViewById(R.id.sticker_img);
        if (selectedSticker != null) {
            ImageLoader.loadImage(stickerImg, selectedSticker.optString("picture"), null, 4);
        }
        stickerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stickerList is passed only once loaded. The screen returns a position that
                // onActivityResult uses as an index into this same stickerList.
                Intent it = new Intent(context, CommentBankStickerActivity.class);
                if (stickerList != null) {
                    it.putExtra("stickerList", stickerList.toString());
                }
                startActivityForResult(it, requestCodeSticker);
            }
        });

        publishTv = findViewById(R.id.publish_tv);
        publishTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#B55DCE"), 40));
        publishTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing needs at least one selected student. With no media it saves directly;
                // with media it uploads first, and the save runs from onActivityResult after the
                // upload returns RESULT_OK.
                if (selectedStudents.length() == 0) {
                    openNoticeLink(getString(R.string.commentbank_tip1));
                } else {
                    if (mediaAdapter.getData().size() == 0) {
                        submitComment();
                    } else {
                        openCosUpload();
                    }
                }
            }
        });

        parentLayout = findViewById(R.id.parent_layout);
        placeholderView = findViewById(R.id.placeholder_view);

        subjectLayout = findViewById(R.id.subject_layout);
        subjectTv = findViewById(R.id.subject_tv);
        subjectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubjectPicker();
            }
        });

        pointsLayout = findViewById(R.id.points_layout);
        pointsListView = findViewById(R.id.points_listview);
        // Each row is one starList item. The row writes its "num" back into that same JSONObject,
        // so submitComment reads the current ratings through pointsAdapter.getData() without a
        // separate copy.
        pointsAdapter = new BaseAdapter(context) {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                convertView = View.inflate(context, R.layout.item_commentbank_points, null);
                JSONObject obj = dataArray.optJSONObject(position);
                ImageView coverImg = convertView.findViewById(R.id.cover_img);
                TextView ratingTv = convertView.findViewById(R.id.rating_tv);
                AndRatingBar ratingBar = convertView.findViewById(R.id.ratingBar);
                ImageLoader.loadImage(coverImg, obj.optString("icon"));
                ratingTv.setText(obj.optString("name"));
                ratingBar.setRating(obj.optInt("num"));
                // A tap at the very left edge clears the rating
                ratingBar.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Worked example: on a 500 px bar with 5 stars, a release at x = 8 gives 8
                        // / 500 × 5 = 0.08, which is below 0.1, so "num" becomes 0. Returning true
                        // keeps the bar from treating that release as its own rating.
                        float ratingWidth = v.getWidth();
                        float touchX = event.getX();
                        float touchPercent = touchX / ratingWidth;
                        float rating = touchPercent * ratingBar.getNumStars();
                        if (rating < 0.1F) {
                            try {
                                obj.put("num", 0);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            notifyDataSetChanged();
                            return true;
                        }
                    }
                    return false;
                });
                ratingBar.setOnRatingChangeListener(new AndRatingBar.OnRatingChangeListener() {
                    @Override
                    public void onRatingChanged(AndRatingBar ratingBar, float rating, boolean fromUser) {
                        // The new rating is truncated to an int and checked against the shared
                        // budget. With maxStar 10 and rows at 3, 4 and 2 (total 9), moving the 4
                        // to 5 gives 9 − 4 + 5 = 10 and is accepted, while moving it to 6 gives 11
                        // and is refused. On refusal, notifyDataSetChanged redraws the old value
                        // from "num" and the limit tip is shown.
                        int starNum = (int) rating;
                        int starTotal = 0;
                        for (int i = 0; i < dataArray.length(); i++) {
                            starTotal += dataArray.optJSONObject(i).optInt("num");
                        }
                        if (starTotal - obj.optInt("num") + starNum > maxStar) {
                            notifyDataSetChanged();
                            openNoticeLink(getString(R.string.commentbank_tip27, maxStar + ""));
                            return;
                        }
                        try {
                            obj.put("num", starNum);
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                // Tints the bar with the item's "color". If the string is missing or cannot be
                // parsed, the exception is ignored and the bar keeps its default tint.
                try {
                    ratingBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(obj.optString("color"))));
                } catch (Exception e) {

                }
                return convertView;
            }
        };
        pointsListView.setAdapter(pointsAdapter);

        // Every optional section starts hidden and each page type turns on its own set. The
        // sticker and text sections are decided later by the config reply in onResult2.
        photoLayout = findViewById(R.id.photo_layout);
        photoLayout.setVisibility(View.GONE);
        textContentLayout.setVisibility(View.GONE);
        stickerLayout.setVisibility(View.GONE);
        if (pageType == PAGE_TYPE_PERSONAL) {
            ((TextView) findViewById(R.id.title_tv)).setText(R.string.cb_zs_my);
            selectStuTv.setVisibility(View.GONE);
            stickerLayout.setVisibility(View.GONE);
            subjectLayout.setVisibility(View.GONE);
            pointsLayout.setVisibility(View.GONE);
            tipsReferLayout.setVisibility(View.VISIBLE);
            photoLayout.setVisibility(View.VISIBLE);
            // For userType 3 the personal page shows the logged-in user's card from the stored
            // user info. A Chinese locale uses "name_zh". Otherwise "name_en" is used, falling
            // back to "name_zh" when "name_en" is empty.
            if (userType == 3) {
                parentLayout.setVisibility(View.VISIBLE);
                placeholderView.setVisibility(View.VISIBLE);
                JSONObject userObj = RequestParams.getInstance(this).loadUserInfo();
                if (userObj != null) {
                    JSONObject userJson = userObj.optJSONObject("user");
                    parentHeadImg = (ImageView) findViewById(R.id.parent_head_img);
                    parentNameTv = (TextView) findViewById(R.id.parent_name_tv);
                    parentMainTv = (TextView) findViewById(R.id.parent_main_tv);
                    if (userJson != null) {
                        ImageLoader2.loadImage(userJson.optString("head_img"), parentHeadImg, ImageLoader2.STYLE_HEAD);
                        String nameStr = RequestParams.isChineseLocale(context) ?
                                userJson.optString("name_zh") :
                                userJson.optString("name_en").equalsIgnoreCase("") ?
                                        userJson.optString("name_zh") :
                                        userJson.optString("name_en");
                        parentNameTv.setText(nameStr);
                        String userTypeStr = RequestParams.getInstance(context).isMaster() ? getString(R.string.user_type_main_parent) : getString(R.string.user_type_parent);
                        parentMainTv.setText(userTypeStr);
                    }
                }
            } else {
                parentLayout.setVisibility(View.GONE);
                placeholderView.setVisibility(View.GONE);
            }
        } else if (pageType == PAGE_TYPE_COMMENT) {
            if (isEdit) {
                ((TextView) findViewById(R.id.title_tv)).setText(R.string.commentbank_comment_edit);
            } else {
                ((TextView) findViewById(R.id.title_tv)).setText(R.string.commentbank_comment_add);
                // A new comment opens student selection at once. Because studentList is still
                // null, this only starts the class-list request; the popup appears after the class
                // reply and the student reply that follows it.
                showStudentDialog();
            }
            tipsReferLayout.setVisibility(View.GONE);
            parentLayout.setVisibility(View.GONE);
            placeholderView.setVisibility(View.GONE);
            subjectLayout.setVisibility(View.GONE);
            pointsLayout.setVisibility(View.GONE);
            photoLayout.setVisibility(View.GONE);

        } else if (pageType == PAGE_TYPE_SUBJECT) {
            if (isEdit) {
                ((TextView) findViewById(R.id.title_tv)).setText(R.string.commentbank_comment_edit);
            } else {
                ((TextView) findViewById(R.id.title_tv)).setText(R.string.commentbank_comment_add);
            }
            tipsReferLayout.setVisibility(View.GONE);
            parentLayout.setVisibility(View.GONE);
            placeholderView.setVisibility(View.GONE);
            subjectLayout.setVisibility(View.VISIBLE);
            pointsLayout.setVisibility(View.VISIBLE);
            photoLayout.setVisibility(View.VISIBLE);
            if (selectedSubject != null) {
                subjectTv.setText(selectedSubject.optString("name"));
            }
            // A new subject comment fetches students right away using the intent's classId and
            // groupsId, since currentClass is still null. The reply then opens the popup.
            if (!isEdit) {
                requestStudentList();
            }
        }
        // Editing keeps the stored recipients, so the selector is hidden on every page type.
        if (isEdit) {
            selectStuTv.setVisibility(View.GONE);
        }
    }

    /**
     * Shows up to four overlapping 40 dp avatars. The first three are student head images and the
     * fourth slot is a menu icon; each one after the first is pulled left by a third of the size.
     * Example: six students give three faces plus the icon, the count text for 6, and a hidden
     * class label.
     */
    private void updateStudentHeader() {
        int imgSize = DensityUtils.dp2px(this, 40);
        headImgLayout.removeAllViews();
        if (selectedStudents == null || selectedStudents.length() == 0) {
            nameTv.setText("");
            classTv.setText("");
        } else {
            for (int i = 0; i < selectedStudents.length(); i++) {
                if (i < 4) {
                    JSONObject imgObj = selectedStudents.optJSONObject(i);
                    ImageView userImg = new ImageView(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgSize, imgSize);
                    if (i < 3) {
                        ImageLoader2.loadImage(imgObj.optString("headImg"), userImg, ImageLoader2.STYLE_HEAD);
                    } else {
                        userImg.setImageResource(R.drawable.ic_commentbank_list_menu);
                        userImg.setBackground(DrawableUtils.createRoundDrawable(this, Color.WHITE, 50));
                        userImg.setPadding(24, 24, 24, 24);
                    }
                    if (i != 0) {
                        lp.setMargins(-imgSize / 3, 0, 0, 0);
                    }
                    userImg.setLayoutParams(lp);
                    headImgLayout.addView(userImg);
                }
            }
            // A single student shows their own name and class label. Two or more students show
            // only the count.
            if (selectedStudents.length() == 1) {
                nameTv.setText(selectedStudents.optJSONObject(0).optString("name"));
                classTv.setText(selectedStudents.optJSONObject(0).optString("class_short_name"));
                classTv.setVisibility(View.VISIBLE);
            } else {
                nameTv.setText(getString(R.string.commentbank_student_count, selectedStudents.length() + ""));
                classTv.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Swaps the chip row and the empty-state text depending on whether selectedTags has entries,
     * then rebinds the chip adapter.
     */
    private void updateTagView() {
        if (selectedTags != null && selectedTags.length() != 0) {
            tagLayout.setVisibility(View.VISIBLE);
            tagNullTv.setVisibility(View.GONE);
        } else {
            tagLayout.setVisibility(View.GONE);
            tagNullTv.setVisibility(View.VISIBLE);
        }
        tagAdapter.setData(selectedTags);
    }


    /**
     * A four-column media grid with 8 dp spacing. Change animations are turned off so that the
     * full notifyDataSetChanged calls after media edits do not cross-fade every tile.
     */
    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler);
        FullyGridLayoutManager manager = new FullyGridLayoutManager(this, gridSpanCount, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(gridSpanCount,
                DensityUtil.dip2px(this, 8), false));
        mediaAdapter = new MediaGridAdapter(context, mediaList);
        mediaAdapter.setMaxCount(maxImageCount);
        mediaAdapter.setMode(6);
        recyclerView.setAdapter(mediaAdapter);
        mediaAdapter.setOnItemClickListener(new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                // Tapping a tile opens the photo viewer with the whole list and the tapped
                // position. The add tile opens the camera, video and gallery menu instead.
                Intent intent = new Intent(context, PhotoViewerActivity.class);
                intent.putParcelableArrayListExtra("mediaList", mediaAdapter.getData());
                intent.putExtra("position", position);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);

            }

            @Override
            public void onAddClick() {
                showPhotoMenu();
            }
        });
    }

    /**
     * Builds the student popup once for reuse by showStudentDialog. On subject pages the class
     * switcher rows are hidden, because that list comes from the page's fixed class and group ids
     * rather than from classList.
     */
    private void initStudentDialog() {
        LinearLayout dialogLayout = (LinearLayout) View.inflate(context, R.layout.dialog_commentbank_select_stu, null);
        selectCountTv = dialogLayout.findViewById(R.id.select_count_tv);
        TextView cancelTv = dialogLayout.findViewById(R.id.cancel_tv);
        TextView confirmTv = dialogLayout.findViewById(R.id.confirm_tv);
        TextView topTitleTv = dialogLayout.findViewById(R.id.top_title_tv);
        if (userType == 1) {
            topTitleTv.setText(R.string.commentbank_select_student);
        } else {
            topTitleTv.setText(R.string.commentbank_select_classmate);
        }

        coverImg = dialogLayout.findViewById(R.id.cover_img);
        coverTv = dialogLayout.findViewById(R.id.cover_tv);
        titleTv = dialogLayout.findViewById(R.id.title_tv);
        subtitleTv = dialogLayout.findViewById(R.id.subtitle_tv);
        if (pageType == PAGE_TYPE_SUBJECT) {
            dialogLayout.findViewById(R.id.line1).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.line2).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.class_layout).setVisibility(View.GONE);
        }
        TextView lastTv = dialogLayout.findViewById(R.id.last_tv);
        TextView nextTv = dialogLayout.findViewById(R.id.next_tv);
        // The previous and next buttons stop at the first and last entries of classList. Each step
        // loads the neighbouring class's students without resetting the index.
        lastTv.setOnClickListener(v -> {
            if (classIndex == 0) return;
            classIndex--;
            updateClassInfo(false);
        });
        nextTv.setOnClickListener(v -> {
            if (classIndex == classList.length() - 1) return;
            classIndex++;
            updateClassInfo(false);
        });

        cancelTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#EEF1F3"), 48));
        confirmTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#B55DCE"), 48));

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stuPopup.dismiss();
            }
        });
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming with nothing checked shows a tip and keeps the popup open. Otherwise
                // selectedStudents is rebuilt from the checked entries in studentList order.
                // Cancelling leaves selectedStudents unchanged even though the flags may differ;
                // showStudentDialog re-derives the flags from selectedStudents the next time it
                // opens.
                int checkCount = 0;
                if (studentList != null) {
                    for (int i = 0; i < studentList.size(); i++) {
                        if (studentList.get(i).optBoolean("isCheck")) {
                            checkCount++;
                        }
                    }
                }
                if (checkCount == 0) {
                    openNoticeLink(getString(R.string.commentbank_tip1));
                } else {
                    selectedStudents = new JSONArray();
                    if (studentList != null) {
                        for (int i = 0; i < studentList.size(); i++) {
                            if (studentList.get(i).optBoolean("isCheck")) {
                                selectedStudents.put(studentList.get(i));
                            }
                        }
                    }
                    updateStudentHeader();
                    stuPopup.dismiss();
                }
            }
        });
        // Checks every loaded student and sets the counter to the full list size.
        dialogLayout.findViewById(R.id.all_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (studentList != null) {
                    for (int i = 0; i < studentList.size(); i++) {
                        try {
                            studentList.get(i).put("isCheck", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    studentAdapter.notifyDataSetChanged();
                    selectCountTv.setText(getString(R.string.commentbank_select_tip, studentList.size() + ""));
                }
            }
        });
        // Lays the students out in a three-column grid with 8 dp spacing and shows the no-data
        // layout when the adapter is empty.
        refreshView = dialogLayout.findViewById(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3, LinearLayout.VERTICAL, false);
        GridSpacingDecoration gridSpacingDecoration = new GridSpacingDecoration(DensityUtils.dp2px(context, 8));
        refreshView.addItemDecoration(gridSpacingDecoration);
        refreshView.setLayoutManager(gridLayoutManager);

        studentAdapter = new StudentListAdapter(context);
        studentAdapter.setEditMode(true);
        refreshView.setAdapterWithProgress(studentAdapter);
        refreshView.setEmptyView(R.layout.layout_no_data);
        studentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only taps on a row's content area recount the checked students across
                // studentList and refresh the counter.
                if (view.getId() == R.id.content_layout) {
                    int count = 0;
                    for (int i = 0; i < studentList.size(); i++) {
                        if (studentList.get(i).optBoolean("isCheck")) {
                            count++;
                        }
                    }
                    selectCountTv.setText(getString(R.string.commentbank_select_tip, count + ""));
                }
            }
        });

        stuPopup = new DropDownPopup(dialogLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        stuPopup.setFocusable(true);
        stuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        stuPopup.setOutsideTouchable(true);
        stuPopup.setAnimationStyle(R.style.AnimBottom);
        // Setting alpha back to 1 on dismiss returns the activity window to full opacity.
        stuPopup.setOnDismissListener(() -> {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
        });
    }

    /**
     * Builds the tag popup once. Confirming requires at least one checked tag across all groups
     * and rebuilds selectedTags from the checked tags in group order.
     */
    private void initTagDialog() {
        LinearLayout dialogLayout = (LinearLayout) View.inflate(context, R.layout.dialog_commentbank_select_tag, null);
        tagCountTv = dialogLayout.findViewById(R.id.tag_select_count_tv);
        TextView cancelTv = dialogLayout.findViewById(R.id.cancel_tv);
        TextView confirmTv = dialogLayout.findViewById(R.id.confirm_tv);

        cancelTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#EEF1F3"), 48));
        confirmTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1C84EC"), 48));

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagPopup.dismiss();
            }
        });
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checkCount = 0;
                if (tagListData != null) {
                    for (int i = 0; i < tagListData.length(); i++) {
                        JSONArray array = tagListData.optJSONObject(i).optJSONArray("tag_list");
                        if (array != null) {
                            for (int j = 0; j < array.length(); j++) {
                                if (array.optJSONObject(j).optBoolean("isCheck")) {
                                    checkCount++;
                                }
                            }
                        }
                    }
                }
                if (checkCount == 0) {
                    openNoticeLink(getString(R.string.commentbank_tip5));
                } else {
                    selectedTags = new JSONArray();
                    if (tagListData != null) {
                        for (int i = 0; i < tagListData.length(); i++) {
                            JSONArray array = tagListData.optJSONObject(i).optJSONArray("tag_list");
                            if (array != null) {
                                for (int j = 0; j < array.length(); j++) {
                                    if (array.optJSONObject(j).optBoolean("isCheck")) {
                                        selectedTags.put(array.optJSONObject(j));
                                    }
                                }
                            }
                        }
                    }
                    updateTagView();
                    tagPopup.dismiss();
                }
            }
        });

        EditText searchEdit = dialogLayout.findViewById(R.id.search_edit);
        searchEdit.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#0d000000"), 20));
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search keeps every group but filters its tags by a case-sensitive substring
                // match on "name". Example: "ra" keeps "Brave" and drops "Kind". The kept tag
                // objects are the same instances as in tagListData, so toggling one in the
                // filtered view also updates what confirm reads. An empty query restores the full
                // list.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchStr = searchEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(searchStr)) {
                        tagListAdapter.setData(tagListData);
                    } else {
                        JSONArray searchArray = new JSONArray();
                        if (tagListData != null) {
                            for (int i = 0; i < tagListData.length(); i++) {
                                try {
                                    JSONObject listObj = new JSONObject();
                                    listObj.put("name", tagListData.optJSONObject(i).optString("name"));
                                    JSONArray tagArray = tagListData.optJSONObject(i).optJSONArray("tag_list");
                                    JSONArray listArray = new JSONArray();
                                    if (tagArray != null) {
                                        for (int j = 0; j < tagArray.length(); j++) {
                                            JSONObject child = tagArray.optJSONObject(j);
                                            if (child.optString("name").contains(searchStr)) {
                                                listArray.put(child);
                                            }
                                        }
                                    }
                                    listObj.put("tag_list", listArray);
                                    searchArray.put(listObj);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        tagListAdapter.setData(searchArray);
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // The search button applies the same filter as the keyboard's search action and then hides
        // the keyboard.
        TextView searchTv = dialogLayout.findViewById(R.id.search_btn);
        searchTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.WHITE, 20));
        searchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchStr = searchEdit.getText().toString().trim();
                if (TextUtils.isEmpty(searchStr)) {
                    tagListAdapter.setData(tagListData);
                } else {
                    JSONArray searchArray = new JSONArray();
                    if (tagListData != null) {
                        for (int i = 0; i < tagListData.length(); i++) {
                            try {
                                JSONObject listObj = new JSONObject();
                                listObj.put("name", tagListData.optJSONObject(i).optString("name"));
                                JSONArray tagArray = tagListData.optJSONObject(i).optJSONArray("tag_list");
                                JSONArray listArray = new JSONArray();
                                if (tagArray != null) {
                                    for (int j = 0; j < tagArray.length(); j++) {
                                        JSONObject child = tagArray.optJSONObject(j);
                                        if (child.optString("name").contains(searchStr)) {
                                            listArray.put(child);
                                        }
                                    }
                                }
                                listObj.put("tag_list", listArray);
                                searchArray.put(listObj);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    tagListAdapter.setData(searchArray);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        tagListView = dialogLayout.findViewById(R.id.listView);
        // Each group row gets its own chip adapter, created at bind time. The chip colours follow
        // each tag's "isCheck" flag.
        tagListAdapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.item_commentbank_taglist, null);
                }
                JSONObject obj = dataArray.optJSONObject(position);
                TextView titleTv = convertView.findViewById(R.id.title_tv);
                titleTv.setText(obj.optString("name"));
                FlowLayout tagLayout = convertView.findViewById(R.id.tag_layout);
                tagLayout.setVerticalSpacing(DensityUtils.dp2px(context, 8));
                BaseAdapter tagAdapter = new BaseAdapter(context) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup viewGroup) {
                        if (convertView == null) {
                            convertView = View.inflate(context, R.layout.item_commentbank_tag, null);
                        }
                        JSONObject obj = dataArray.optJSONObject(position);
                        TextView nameTv = convertView.findViewById(R.id.name_tv);
                        nameTv.setText(obj.optString("name"));
                        if (obj.optBoolean("isCheck")) {
                            nameTv.setTextColor(Color.WHITE);
                            nameTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1C84EC"), 24));
                        } else {
                            nameTv.setTextColor(Color.parseColor("#646464"));
                            nameTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#F0F0F0"), 24));
                        }
                        nameTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The count always runs over all of tagListData, including tags
                                // hidden by a search, so the limit of five applies across every
                                // group. Example: with five checked, tapping an unchecked tag does
                                // nothing, while tapping a checked one clears it and the counter
                                // shows 4.
                                try {
                                    int count = 0;
                                    for (int i = 0; i < tagListData.length(); i++) {
                                        JSONArray array = tagListData.optJSONObject(i).optJSONArray("tag_list");
                                        if (array != null) {
                                            for (int j = 0; j < array.length(); j++) {
                                                if (array.optJSONObject(j).optBoolean("isCheck")) {
                                                    count++;
                                                }
                                            }
                                        }
                                    }
                                    // At most 5 tags can be checked; unchecking is always allowed
                                    if (count < 5 || obj.optBoolean("isCheck")) {
                                        obj.put("isCheck", !obj.optBoolean("isCheck"));
                                        if (obj.optBoolean("isCheck")) {
                                            tagCountTv.setText(getString(R.string.commentbank_tip4, (count + 1) + ""));
                                            nameTv.setTextColor(Color.WHITE);
                                            nameTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#1C84EC"), 24));
                                        } else {
                                            tagCountTv.setText(getString(R.string.commentbank_tip4, (count - 1) + ""));
                                            nameTv.setTextColor(Color.parseColor("#646464"));
                                            nameTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#F0F0F0"), 24));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        return convertView;
                    }
                };
                tagLayout.setAdapter(tagAdapter);
                tagAdapter.setData(obj.optJSONArray("tag_list"));
                return convertView;
            }
        };
        tagListView.setAdapter(tagListAdapter);

        tagPopup = new DropDownPopup(dialogLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tagPopup.setFocusable(true);
        tagPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tagPopup.setOutsideTouchable(true);
        tagPopup.setAnimationStyle(R.style.AnimBottom);
    }

    /**
     * Loads the student list on first use and returns; the reply then calls this method again.
     * Before showing, each student's "isCheck" flag is set by whether its id appears in
     * selectedStudents, so flags from a cancelled session are discarded.
     */
    private void showStudentDialog() {
        CommonUtils.hideSoftKeyboard(this);
        if (pageType == PAGE_TYPE_SUBJECT) {
            if (studentList == null) {
                requestStudentList();
                return;
            } else {
                if (selectedStudents != null && selectedStudents.length() > 0) {
                    selectCountTv.setText(getString(R.string.commentbank_select_tip, selectedStudents.length() + ""));
                    for (int i = 0; i < studentList.size(); i++) {
                        String id = studentList.get(i).optString("id");
                        boolean isCheck = false;
                        for (int j = 0; j < selectedStudents.length(); j++) {
                            if (id.equals(selectedStudents.optJSONObject(j).optString("id"))) {
                                isCheck = true;
                            }
                        }
                        try {
                            studentList.get(i).put("isCheck", isCheck);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    selectCountTv.setText(getString(R.string.commentbank_select_tip, "0"));
                }
            }
        } else {
            if (studentList == null) {
                requestClassList();
                return;
            } else {
                if (selectedStudents != null && selectedStudents.length() > 0) {
                    // On class-based pages, the saved selection is only mirrored when the first
                    // selected student belongs to the class on show, which is checked through its
                    // "g_classno". For another class the counter shows 0 and the flags are not
                    // touched.
                    if (currentClass.optString("id").equals(selectedStudents.optJSONObject(0).optString("g_classno"))) {
                        selectCountTv.setText(getString(R.string.commentbank_select_tip, selectedStudents.length() + ""));
                        for (int i = 0; i < studentList.size(); i++) {
                            String id = studentList.get(i).optString("id");
                            boolean isCheck = false;
                            for (int j = 0; j < selectedStudents.length(); j++) {
                                if (id.equals(selectedStudents.optJSONObject(j).optString("id"))) {
                                    isCheck = true;
                                }
                            }
                            try {
                                studentList.get(i).put("isCheck", isCheck);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        selectCountTv.setText(getString(R.string.commentbank_select_tip, "0"));
                    }
                } else {
                    selectCountTv.setText(getString(R.string.commentbank_select_tip, "0"));
                }
            }
        }

        studentAdapter.notifyDataSetChanged();
        // Anchors the popup to the bottom of the content layout.
        stuPopup.showAtLocation((View) findViewById(R.id.content_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Without tag data, this only fetches it; the reply then calls this method again to show the
     * popup. With data, the counter starts at selectedTags.length() and each tag's flag is set by
     * id membership in selectedTags.
     */
    private void showTagDialog() {
        CommonUtils.hideSoftKeyboard(this);
        if (tagListData == null) {
            requestTagList();
        } else {
            tagCountTv.setText(getString(R.string.commentbank_tip4, selectedTags.length() + ""));
            if (tagListData != null) {
                for (int i = 0; i < tagListData.length(); i++) {
                    JSONArray array = tagListData.optJSONObject(i).optJSONArray("tag_list");
                    if (array != null) {
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject obj = array.optJSONObject(j);
                            String id = obj.optString("id");
                            boolean isCheck = false;
                            for (int k = 0; k < selectedTags.length(); k++) {
                                if (id.equals(selectedTags.optJSONObject(k).optString("id"))) {
                                    isCheck = true;
                                }
                            }
                            try {
                                obj.put("isCheck", isCheck);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            tagListAdapter.notifyDataSetChanged();
            tagPopup.showAtLocation((View) findViewById(R.id.content_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * The picker's first-column index maps straight into subjectList. That list ends with the
     * "other" entry (id 0) added by the config reply. When subjectList is still null the picker
     * has no entries.
     */
    private void showSubjectPicker() {
        CommonUtils.hideSoftKeyboard(this);
        OptionsPickerView pvOptions = new OptionsPickerBuilder(context, (options1, op2, op3, v) -> {
            selectedSubject = subjectList.optJSONObject(options1);
            subjectTv.setText(selectedSubject.optString("name"));
        })
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setTitleText(getString(R.string.commentbank_tip18))
                .build();
        List<String> list = new ArrayList<>();
        if (subjectList != null) {

            for (int i = 0; i < subjectList.length(); i++) {
                list.add(subjectList.optJSONObject(i).optString("name"));
            }
        }
        pvOptions.setPicker(list);
        pvOptions.show();
    }

    /**
     * The menu dialog is created once and reused. Each choice starts its picker and then closes
     * the dialog.
     */
    private void showPhotoMenu() {
        if (bottomMenuDialog == null) {
            bottomMenuDialog = new CommonBottomMenuDialog(context, R.layout.dialog_commentbank_select_pic);
            bottomMenuDialog.setItemSelectListener(id -> {
                if (id == R.id.dialog_camera) {
                    openCamera();
                }
                if (id == R.id.dialog_video) {
                    openVideoCamera();
                }
                if (id == R.id.dialog_picture) {
                    openGallery();
                }
                bottomMenuDialog.dismiss();
            });
        }
        bottomMenuDialog.show();
    }

    /**
     * Hands the current media to the upload screen. Its RESULT_OK reply, under
     * requestCodeCosUpload, replaces mediaList and triggers submitComment.
     */
    private void openCosUpload() {
        ArrayList<MediaBean> selectList = mediaAdapter.getData();
        Intent intent = new Intent(context, CosDSUploadActivity.class);
        intent.putExtra("mediaList", selectList);
        intent.putExtra("isAlbum", true);
        startActivityForResult(intent, requestCodeCosUpload);
        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
    }

    private void openCamera() {
        PictureSelector.create(this).openCamera(SelectMimeType.ofImage())
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        handleLocalMedia(result);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Single selection is used when only one slot is left. Returned items are trimmed to the free
     * slots: with three media already attached, remain is 1, so picking three keeps only the
     * first.
     */
    private void openGallery() {
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setSelectionMode(maxImageCount - mediaAdapter.getData().size() > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
                .setSelectMaxFileSize(maxFileSize)
                .setSelectMaxDurationSecond(maxVideoSeconds)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        int remain = Math.max(0, maxImageCount - mediaAdapter.getData().size());
                        handleLocalMedia(new ArrayList<>(result.subList(0, Math.min(remain, result.size()))));
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }


    private void openVideoCamera() {
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofVideo())
                .setRecordVideoMaxSecond(maxVideoSeconds)
                .setVideoThumbnailListener(PictureSelectorHelper.createVideoThumbnailListener())
                .setLanguage(PictureSelectorHelper.getLayoutMode(context))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        handleLocalMedia(result);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Fills in any missing width or height by reading the image or video file. It then builds
     * MediaBeans on the UI thread (type 2 for video, type 1 for image) and appends them to the
     * adapter's data.
     */
    private void handleLocalMedia(ArrayList<LocalMedia> result) {
        for (LocalMedia localMedia : result) {
            if (localMedia.getWidth() == 0 || localMedia.getHeight() == 0) {
                if (PictureMimeType.isHasImage(localMedia.getMimeType())) {
                    MediaExtraInfo imageSize = MediaUtils.getImageSize(context, localMedia.getPath());
                    localMedia.setWidth(imageSize.getWidth());
                    localMedia.setHeight(imageSize.getHeight());
                } else if (PictureMimeType.isHasVideo(localMedia.getMimeType())) {
                    MediaExtraInfo videoSize = MediaUtils.getVideoSize(context, localMedia.getPath());
                    localMedia.setWidth(videoSize.getWidth());
                    localMedia.setHeight(videoSize.getHeight());
                }
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<MediaBean> selectList = new ArrayList<>();
                for (int i = 0; i < result.size(); i++) {
                    LocalMedia localMedia = result.get(i);
                    int type;
                    if (PictureMimeType.isHasVideo(localMedia.getMimeType())) {
                        type = 2;
                    } else if (PictureMimeType.isHasImage(localMedia.getMimeType())) {
                        type = 1;
                    } else {
                        return;
                    }
                    MediaBean mediaBean = new MediaBean();
                    mediaBean.setLocalMedia(localMedia);
                    mediaBean.setType(type);
                    mediaBean.setFileName(localMedia.getFileName());
                    mediaBean.setDuration(DateUtils.formatDurationTime(localMedia.getDuration()));
                    selectList.add(mediaBean);
                }
                mediaAdapter.getData().addAll(selectList);
                mediaAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * isReset restarts at the first class. A class with "type" 2 shows its short name as text; any
     * other type shows its icon. The header text is updated, the spinner starts and that class's
     * students are requested.
     */
    private void updateClassInfo(boolean isReset) {
        if (classList == null || classList.length() == 0) {
            return;
        }
        if (isReset) {
            classIndex = 0;
        }
        currentClass = classList.optJSONObject(classIndex);
        if (currentClass != null) {
            if (currentClass.optInt("type") == 2) {
                coverImg.setVisibility(View.GONE);
                coverTv.setVisibility(View.VISIBLE);
                coverTv.setText(currentClass.optString("shortName"));
            } else {
                coverImg.setVisibility(View.VISIBLE);
                coverTv.setVisibility(View.GONE);
                ImageLoader.loadImage(coverImg, currentClass.optString("icon"), null, 100);
            }
            titleTv.setText(currentClass.optString("name"));
            subtitleTv.setText(getString(R.string.cb_user_unit, currentClass.optString("studentCount")));
            refreshView.setRefreshing(true);
            requestStudentList();
        }
    }

    private void updateMediaAdapter() {
        mediaAdapter.setData(mediaList);
    }

    private void requestTagList() {
        showLoading(DIALOG_LOADING);
        RequestParams params = RequestParams.getInstance(this);
        HashMap<String, Object> hashMap = RequestParams.buildCommentTagListParams();
        params.startTask(hashMap, this);
    }

    private void requestClassList() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> hashMap = RequestParams.commentbankStudentClassListParams();
        RequestParams.getInstance(context).startTask(hashMap, this);
    }

    /**
     * Derives the ids from currentClass: "type" 2 sends its "classId" with an empty groupsId, and
     * any other type sends an empty classId with its own "id" as groupsId. With no currentClass,
     * as on subject pages, the existing classId and groupsId are used.
     */
    private void requestStudentList() {
        if (currentClass != null) {
            if (currentClass.optInt("type") == 2) {
                classId = currentClass.optString("classId");
                groupsId = "";
            } else {
                classId = "";
                groupsId = currentClass.optString("id");
            }
        }
        HashMap<String, Object> hashMap = RequestParams.commentbankStudentListParams(classId, groupsId);
        hashMap.put("params_sort", 0);
        RequestParams.getInstance(this).startTask(hashMap, this);
    }

    /**
     * Sends the configuration request using the same id derivation as requestStudentList. The
     * local pageType shadows the field and holds the server code: personal pages send 3 for
     * userType 3 and 4 for userType 2, or 0 for other user types; comment pages send 2 and subject
     * pages send 1.
     */
    private void requestStudentInfo() {
        showLoading(DIALOG_LOADING);
        if (currentClass != null) {
            if (currentClass.optInt("type") == 2) {
                classId = currentClass.optString("classId");
                groupsId = "";
            } else {
                classId = "";
                groupsId = currentClass.optString("id");
            }
        }
        int pageType = 0;
        if (this.pageType == PAGE_TYPE_PERSONAL) {
            if (userType == 3) {
                pageType = 3;
            }
            if (userType == 2) {
                pageType = 4;
            }
        } else if (this.pageType == PAGE_TYPE_COMMENT) {
            pageType = 2;
        } else if (this.pageType == PAGE_TYPE_SUBJECT) {
            pageType = 1;
        }
        HashMap<String, Object> hashMap = RequestParams.buildCommentConfigParams(classId, groupsId, pageType);
        RequestParams.getInstance(this).startTask(hashMap, this);
    }

    /**
     * Collects everything into one save request. Student ids are joined with commas and the
     * trailing comma is dropped, so ids a and b become "a,b,", then "a,b". Tags are reduced to
     * their ids, media to their paths, and the ratings are summed.
     */
    private void submitComment() {
        String commentStr = contentEdit.getText().toString();
        String studentIds = "";
        for (int i = 0; i < selectedStudents.length(); i++) {
            studentIds = studentIds + selectedStudents.optJSONObject(i).optString("id") + ",";
        }
        if (!CommonUtils.isEmpty(studentIds)) {
            studentIds = studentIds.substring(0, studentIds.length() - 1);
        }
        JSONArray tagArray = new JSONArray();
        for (int i = 0; i < selectedTags.length(); i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", selectedTags.optJSONObject(i).optString("id"));
                tagArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONArray imgArray = new JSONArray();
        for (int i = 0; i < mediaList.size(); i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("path", mediaList.get(i).getPath());
                imgArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONArray pointsArray = pointsAdapter.getData();
        int allPoints = 0;
        if (pointsArray != null && pointsArray.length() > 0) {
            for (int i = 0; i < pointsArray.length(); i++) {
                allPoints += pointsArray.optJSONObject(i).optInt("num");
            }
        }
        // If the text, tags, media, question, sticker and star total are all empty, only a tip is
        // shown and nothing is sent, so the loading dialog is never opened.
        if (TextUtils.isEmpty(commentStr) && selectedTags.length() == 0 && mediaList.isEmpty() && tipsReferObj == null && selectedSticker == null && allPoints == 0) {
            openNoticeLink(getString(R.string.commentbank_tip29));
        } else {
            showLoading(DIALOG_LOADING);
            HashMap<String, Object> hashMap = RequestParams.commentbankSaveCommentParams(commentId, userId, classId, groupsId, commentStr, studentIds, tagArray.toString(), imgArray.toString());
            int pageType = 0;
            if (this.pageType == PAGE_TYPE_PERSONAL) {
                if (userType == 3) {
                    pageType = 3;
                }
                if (userType == 2) {
                    pageType = 4;
                }
                // A referenced question's id is sent only from personal pages.
                if (tipsReferObj != null) {
                    hashMap.put("params_questionId", tipsReferObj.optString("id"));
                }
            } else if (this.pageType == PAGE_TYPE_COMMENT) {
                pageType = 2;
                // A new comment sends its sticker only while stickerSwitch is on. An edited
                // comment always sends the selected sticker.
                if (selectedSticker != null) {
                    if (!isEdit) {
                        if (stickerSwitch) {
                            hashMap.put("params_stickerIds", selectedSticker.optString("id"));
                        }
                    } else {
                        hashMap.put("params_stickerIds", selectedSticker.optString("id"));
                    }
                }
            } else if (this.pageType == PAGE_TYPE_SUBJECT) {
                pageType = 1;
                if (selectedSticker != null) {
                    if (!isEdit) {
                        if (stickerSwitch) {
                            hashMap.put("params_stickerIds", selectedSticker.optString("id"));
                        }
                    } else {
                        hashMap.put("params_stickerIds", selectedSticker.optString("id"));
                    }
                }
                if (selectedSubject != null) {
                    hashMap.put("params_subjectId", selectedSubject.optString("id"));
                }
                // Every rating row is sent as an id and "num" pair. "num" is written through
                // optString, so it goes out as a string.
                if (pointsArray != null && pointsArray.length() > 0) {
                    JSONArray starJson = new JSONArray();
                    for (int i = 0; i < pointsArray.length(); i++) {
                        JSONObject subjectObj = pointsArray.optJSONObject(i);
                        JSONObject json = new JSONObject();
                        try {
                            json.put("id", subjectObj.optString("id"));
                            json.put("num", subjectObj.optString("num"));
                            starJson.put(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    hashMap.put("params_starJson", starJson.toString());
                }
            }
            // The praise type holds the server code derived above: 1, 2, 3 or 4, or 0 for personal
            // pages with other user types.
            hashMap.put("params_praiseType", pageType);
            RequestParams.getInstance(this).startTask(hashMap, this);
        }
    }

    /**
     * Handles every request started in this class. It stops the refresh spinner and loading dialog
     * first, then ignores null data, shows Error messages, and dispatches JSON replies by task
     * type. Replies that arrive after the activity is finishing are dropped.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object data) {
        super.onResult2(taskType, data);
        if (isFinishing() || isDestroyed()) {
            return;
        }
        refreshView.setRefreshing(false);
        removeDialog(DIALOG_LOADING);
        if (data == null) {
            return;
        }
        if (data instanceof Error) {
            showMessageDialog(((Error) data).getMessage(), null, null);
            return;
        }
        JSONObject jsonObject = null;
        if (data instanceof JSONObject) {
            jsonObject = (JSONObject) data;
        }
        if (jsonObject != null) {
            switch (taskType) {
                // Each student is tagged with the current class id as "g_classno" for the check in
                // showStudentDialog. When currentClass is null, as on subject pages, the put
                // throws inside the try and the student is kept without it. The reply then opens
                // the popup.
                case TaskType_Commentbank_Student_List -> {
                    JSONArray studentArray = jsonObject.optJSONArray("data");
                    studentList = new ArrayList<>();
                    if (studentArray != null) {
                        for (int i = 0; i < studentArray.length(); i++) {
                            JSONObject object = studentArray.optJSONObject(i);
                            try {
                                object.put("g_classno", currentClass.optString("id"));
                            } catch (Exception e) {

                            }
                            studentList.add(object);
                        }
                    }
                    studentAdapter.clear();
                    studentAdapter.addAll(studentList);
                    showStudentDialog();
                }
                // A new class list always restarts at its first class, which in turn requests that
                // class's students.
                case TaskType_Commentbank_Student_ClassList -> {
                    classList = jsonObject.optJSONArray("data");
                    updateClassInfo(true);
                }
                // Caches the groups and rebinds the popup list. Only replies after the first one
                // go on to open the popup.
                case TaskType_Commentbank_Type_Tag_List -> {
                    tagListData = jsonObject.optJSONArray("data");
                    tagListAdapter.setData(tagListData);
                    if (isFirstTagLoad) {
                        isFirstTagLoad = false;
                    } else {
                        showTagDialog();
                    }
                }
                // For userType 1, confirming the success message broadcasts a list refresh and
                // closes the screen. Other user types open the cached student's detail screen
                // first, and userType 2 also gets its own message and tab 2.
                case TaskType_Commentbank_Save_Comment -> {
                    if (userType == 1) {
                        showMessageDialog(getString(R.string.commentbank_tip8), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                EventBus.getDefault().post(new EventMessage(EventType.Event_Commentbank_List_Update, this.getClass()));
                                finish();
                            }
                        }, null);
                    } else {
                        showMessageDialog(
                                userType == 2 ? getString(R.string.commentbank_tip19) : getString(R.string.commentbank_tip8),
                                new MsgDialog.ConfirmListener() {
                                    @Override
                                    public void onClick() {
                                        Intent it = new Intent(context, CommentBankStuDetailActivity.class);
                                        if (CommentBankCache.currentStudent != null) {
                                            it.putExtra("studentObj", CommentBankCache.currentStudent.toString());
                                        }
                                        if (userType == 2) {
                                            it.putExtra("tab", 2);
                                        }
                                        startActivity(it);
                                        EventBus.getDefault().post(new EventMessage(EventType.Event_Commentbank_List_Update, this.getClass()));
                                        finish();
                                    }
                                }, null);
                    }
                }
                // Configuration reply. It fills the question, sticker and subject lists, the star
                // rows and budget, and the two switches that show or hide the sticker and text
                // sections.
                case TaskType_Commentbank_Comment_Config -> {
                    questionList = jsonObject.optJSONArray("questionList");
                    // The saved question is restored only in personal mode, by matching questionId
                    // against the returned list.
                    if (pageType == PAGE_TYPE_PERSONAL) {
                        String questionId = "";
                        if (commentData != null) {
                            questionId = commentData.optString("questionId");
                        }
                        if (questionList != null && questionList.length() > 0 && !CommonUtils.isEmpty(questionId)) {
                            for (int i = 0; i < questionList.length(); i++) {
                                if (questionId.equals(questionList.optJSONObject(i).optString("id"))) {
                                    tipsReferObj = questionList.optJSONObject(i);
                                    tipsReferTv.setText(tipsReferObj.optString("content"));
                                }
                            }
                        }
                    }
                    // An "other" subject with id 0 is always appended after the server's subjects,
                    // so subjectList is never empty.
                    stickerList = jsonObject.optJSONArray("stickerList");
                    subjectList = jsonObject.optJSONArray("subjectList");
                    if (subjectList == null) {
                        subjectList = new JSONArray();
                    }
                    try {
                        JSONObject other = new JSONObject();
                        other.put("id", 0);
                        other.put("name", getString(R.string.cb_other));
                        subjectList.put(other);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // When editing a subject comment, the stored subjectId picks the matching
                    // entry. Without one, index 0 is chosen: the first server subject, or "other"
                    // when the server sent none.
                    if (pageType == PAGE_TYPE_SUBJECT && isEdit) {
                        if (!CommonUtils.isEmpty(subjectId)) {
                            for (int i = 0; i < subjectList.length(); i++) {
                                if (subjectId.equals(subjectList.optJSONObject(i).optString("id"))) {
                                    selectedSubject = subjectList.optJSONObject(i);
                                    subjectTv.setText(selectedSubject.optString("name"));
                                }
                            }
                        } else {
                            selectedSubject = subjectList.optJSONObject(0);
                            subjectTv.setText(selectedSubject.optString("name"));
                        }
                    }
                    // Editing prefers the comment's own starList, with its saved "num" values, and
                    // falls back to the server's list. A new comment always uses the server's
                    // list.
                    if (isEdit) {
                        if (commentData != null) {
                            starList = commentData.optJSONArray("starList");
                            if (starList == null) {
                                starList = jsonObject.optJSONArray("starList");
                            }
                        }
                    } else {
                        starList = jsonObject.optJSONArray("starList");
                    }
                    pointsAdapter.setData(starList);
                    // optInt gives 0 when "recordMaxStar" is absent. Then any rating above zero
                    // exceeds the budget and is refused by the rating listener.
                    maxStar = jsonObject.optInt("recordMaxStar");
                    stickerSwitch = jsonObject.optBoolean("stickerSwitch");
                    // Personal pages skip this block, so their sticker section stays hidden.
                    if (pageType == PAGE_TYPE_SUBJECT || pageType == PAGE_TYPE_COMMENT) {
                        if (!stickerSwitch) {
                            stickerLayout.setVisibility(View.GONE);
                        } else {
                            stickerLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    // Personal pages for userType 3 always show the text box. Every other case
                    // follows "peerContentSwitch".
                    if (pageType == PAGE_TYPE_PERSONAL && userType == 3) {
                        textContentLayout.setVisibility(View.VISIBLE);
                    } else {
                        peerContentSwitch = jsonObject.optBoolean("peerContentSwitch");
                        if (!peerContentSwitch) {
                            textContentLayout.setVisibility(View.GONE);
                        } else {
                            textContentLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Only RESULT_OK replies are handled. An upload reply replaces mediaList with the returned
     * beans and saves at once. A tips reply parses the chosen question. A sticker reply indexes
     * stickerList by the returned position, which defaults to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == requestCodeCosUpload) {
                mediaList = data.getParcelableArrayListExtra("mediaList");
                mediaAdapter.setData(mediaList);
                submitComment();
            }
            if (requestCode == requestCodeTips) {
                try {
                    tipsReferObj = new JSONObject(data.getStringExtra("tipsReferObj"));
                    tipsReferTv.setText(tipsReferObj.optString("content"));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            if (requestCode == requestCodeSticker) {
                int position = data.getIntExtra("position", 0);
                selectedSticker = stickerList.optJSONObject(position);
                ImageLoader.loadImage(stickerImg, selectedSticker.optString("picture"), null, 4);
            }
        }
    }
}
