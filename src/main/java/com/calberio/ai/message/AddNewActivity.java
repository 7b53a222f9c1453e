/*
 * Builds the screen for writing a new diary entry or editing a saved one. A non-null diaryData,
 * parsed from the "data" extra, selects edit mode and prefills the form. The user picks a
 * category, question, date, time spent, mood, photos, and optional activity, achievement, match or
 * address cells; most pickers are separate screens whose results come back through
 * onActivityResult and update shared fields. Committing runs onAddNewClick, which sends attached
 * media through the Base64 upload screen before submitDiary builds the request, possibly after an
 * image upload. Network answers arrive in onResult2, and a successful save opens the share dialog,
 * whose grid and cancel choices post Event_Add_Diary on EventBus and close the screen.
 */
package com.calberio.ai.message;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.account.AddActivityActivity;
import com.calberio.ai.account.EditAchievementActivity;
import com.calberio.ai.bean.DiaryRule;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.bean.ShareToolEntity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.diary.DiaryQuestionActivity;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.photoalbum.GridSpacingItemDecoration2;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.share.ShareHelper;
import com.calberio.ai.widget.DatePickerDialog2;
import com.calberio.ai.widget.PictureDialog;
import com.calberio.ai.widget.TimeSpentTypeView;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.DateUtils;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.timer.CountTimer;
import com.utils.PictureSelectorHelper;
import com.utils.widget.GridViewPager;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.StaticGridView;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All form state lives in the fields below and is read only when submitDiary builds the request,
 * so each picker only has to update its field and the matching cell view.
 */
@SuppressLint({ "UseSparseArrays", "InflateParams", "Recycle", "HandlerLeak","SimpleDateFormat" })
public class AddNewActivity extends BaseActivity {

	// Homework mode (timeSpentMode 1) uses HOMEWORK_THRESHOLD and every other category uses
	// DEFAULT_THRESHOLD; slider positions at or above the threshold color the time label with
	// selectedColor, lower ones with another fixed color.
	static final int HOMEWORK_THRESHOLD = 7;
	static final int DEFAULT_THRESHOLD = 3;
	private LinearLayout contentLayout;
	private ViewGroup matchView;
	private ViewGroup addressView;
	private ViewGroup moodView;
	private ViewGroup achievementView;
	private ViewGroup activityView;
	private String addressName;
	private String addressDetail;
	private String subjectIds;
	// Stay 0 until an address result arrives; closing the address cell resets them to 0.
	private double latitude = 0;
	private double longitude = 0;
	private String moodId;
	private String prizeRankingCode;
	private String prizeRankingName;
	private String prizeIconCode;
	private String prizeName;
	private String prizeIconUrl;
	// achievementId and activityId are kept mutually exclusive by the two select methods; both are
	// sent as activity_student_id, and achievementId is written second in submitDiary.
	private String achievementId;
	private String activityId;
	// A non-empty value without ".jpg" is uploaded first by submitDiary, and the name returned by
	// the upload then replaces it.
	private String positionImage;
	// Category "0" hides the time-spent group and makes submitDiary send 0 as the time; a cateCode
	// containing "A" switches the form to homework mode.
	private String categoryId = "0";
	private String cateCode = "0";
	// Sentinel meaning no specific question; while questionId holds it, no diary_question.id is
	// sent and restored question titles are not shown.
	private static final String RANDOM_QUESTION_ID = "random";
	private String questionId = RANDOM_QUESTION_ID;
	private TimeSpentTypeView timeSpentView;
	private String diaryDate;
	private GridViewPager moodPager;
	private CountTimer countTimer;
	private View emptyView;
	private Dialog dialog;
	// Non-null only when editing; its presence decides which dirty flag is set, whether back asks
	// before discarding, and whether the request carries an id.
	private JSONObject diaryData;
	private JSONObject achievementObject;
	// Kept from the loaded diary so onDateClick can read the dates in their cell_data.
	private JSONObject activityCell;
	private JSONObject achievementCell;
	private ArrayList<Object> selectedObjects = null;
	private ArrayList<String> selectedNames = null;
	private int timeSpentThreshold = DEFAULT_THRESHOLD;
	private int selectedColor = Color.parseColor("#fc94ba");
	// 0 is the default slider, 1 the ten-step homework slider whose values come from
	// time_lengths_ten.
	private int timeSpentMode = 0;
	// Sent as time_length in mode 0 or homework_time in mode 1; the slider listener rewrites it on
	// each move.
	private String timeLength = "1";
	// mood_res, mood_names and mood_ids are read with the same index, so they must list moods in
	// the same order.
	private TypedArray moodDrawables;//添加不同心情的图片
	private String[] moodNames;//添加不同心情的名字
	private String[] moodIds;//添加不同心情的id
	private String[] timeLengthLabels;
	private String[] timeSpentLabels;
	private String[] timeSpentTenLabels;
	private int[] sliderSteps = new int[5];
	// Horizontal offsets of the ten slider positions, filled in onCreate and used to place the
	// label above the thumb in mode 1.
	private int[] sliderPositions = new int[10];
	// Once a cell of this kind exists, its form-bar button no longer opens the picker; the close
	// buttons reset these flags.
	private boolean addressSet = false;
	private boolean moodSet = false;
	private boolean matchSet = false;
	private boolean moodVisible = false;
	private boolean publicShare = true;
	private PictureDialog pictureDialog;
	// edited is set instead of changed while editing; only changed decides whether back asks
	// before discarding a new entry.
	private boolean edited = false; //编辑过
	private boolean changed = false; //改变
	private RecyclerView photoList;
	private ArrayList<MediaBean> mediaList;
	private MediaGridAdapter mediaAdapter;
	// Guards onResult2 so only an upload started by submitDiary resumes the submission.
	private boolean uploadingPhoto = false;

	// Ids given with setId to the cells inflated at runtime, so one CellClickListener class can
	// tell them apart.
	private static final int CELL_ID_MATCH = 10001;
	private static final int CELL_ID_ADDRESS = 10002;
	private static final int CELL_ID_MOOD = 10003;
	private static final int CELL_ID_ACTIVITY = 10004;
	private static final int CELL_ID_ACHIEVEMENT = 10005;

	// The achieve_json object of the loaded diary, sent back unchanged in submitDiary; deleting
	// the match cell clears it.
	private JSONObject achieveJson;
	boolean isFromHomework = false;
	private String cachedUrl;
	private LinkedList shareItems;
	// Icons in the order of the share_item string array; initShareItems indexes this array by
	// position, so share_item must not have more entries than it.
	private Integer[] shareIcons = {
			R.drawable.share_fb,
			R.drawable.share_wechat,

			R.drawable.share_wcgroup,
	};
	private Dialog shareDialog;
	JSONObject shareData;

	// Image URLs of the loaded diary; the first one becomes the image of a platform share.
	private ArrayList<String> diaryImageUrls = new ArrayList<>();
	// Upper bound on attached media, applied by the adapter and by handleLocalMedia and
	// openSystemGallery.
	private int maxMediaCount = 10;
	private String shareTitle;
	List<String> imageUrls = new ArrayList<>();

	// With an achievement attached, only a tip is shown, since one diary holds either an activity
	// or an achievement. Otherwise the activity picker opens with request code 10030, getting the
	// current activityId when one exists; onActivityResult passes the answer to showActivityCell.
	private void openActivitySelect() {
		if (achievementId != null){
			openNoticeLink(getString(R.string.addnew_select_activity_tip));
		}else {
			Intent intent = new Intent(this, AddActivityActivity.class);
			intent.putExtra("fromDiary", true);
			intent.putExtra("requestCode", 10030);
			if (activityId != null) {
				intent.putExtra("activityId", activityId);
			}
			startActivityForResult(intent, 10030);
		}
	}


	private void openAddressSelect() {
		DialogUtils.hideKeyboard(this);
	}

	// Used in edit mode: walks the loaded diary's cell array and restores cell_type 16 as the
	// activity cell and 17 as the achievement cell. The raw cells are kept for onDateClick, and
	// the null beginDate leaves the date set by fillFromDiary untouched.
	private void showActivityCells() {
		if (diaryData != null) {
			JSONArray cells = diaryData.optJSONArray("cell");
			if (cells != null && cells.length() > 0) {
				for (int i = 0; i < cells.length(); i++) {
					JSONObject cell = cells.optJSONObject(i);
					if (cell != null) {
						if (cell.optInt("cell_type") == 16) {
							activityCell = cell;
							showActivityCell(false, cell.optString("mtitle"), cell.optString("stitle"), cell.optString("activity_student_id"), null);
						} else if (cell.optInt("cell_type") == 17) {
							achievementCell = cell;
							showActivityCell(true, cell.optString("mtitle"), cell.optString("stitle"), cell.optString("activity_student_id"), null);
						}
					}
				}
			}
		}
	}

	// Rebuilds the share grid entries from the share_item names, pairing each with the icon at the
	// same index in shareIcons; clearing first keeps repeated calls from duplicating entries.
	private void initShareItems() {
		if (shareItems == null) {
			shareItems = new LinkedList();
		}
		shareItems.clear();
		String[] shareNames = getResources().getStringArray(R.array.share_item);
 
		for (int i = 0; i < shareNames.length; i++) {
			ShareToolEntity shareToolEntity = new ShareToolEntity();
			shareToolEntity.setName(shareNames[i]);
			shareToolEntity.setResId(shareIcons[i]);
			shareItems.add(shareToolEntity);

		}
	}

	// Sets up the horizontal media strip. It must run before anything adds to mediaAdapter's data,
	// which is why onCreate calls it right after setContentView.
	private void initPhotoList() {
		photoList = findViewById(R.id.recycler);
		photoList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		RecyclerView.ItemAnimator itemAnimator = photoList.getItemAnimator();
		if (itemAnimator != null) {
			((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
		}
		photoList.addItemDecoration(new GridSpacingItemDecoration2(DensityUtils.dp2px(context, 10)));
		mediaList = new ArrayList<>();
		mediaAdapter = new MediaGridAdapter(context, mediaList);
		mediaAdapter.setMaxCount(maxMediaCount);
		mediaAdapter.setMode(7);
		// Each thumbnail is sized to a quarter of the screen width.
		mediaAdapter.setSizeOptions(true, ScreenUtils.getScreenWidth(context) / 4);
		photoList.setAdapter(mediaAdapter);

		// The add tile opens the camera or gallery chooser; tapping an item opens the photo viewer
		// in edit mode at that position with the current media list.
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

	// Resets the slider to the default mode and wires its listener, which rewrites timeLength and
	// the header label. The view's width is the screen width minus 35dp, the same width onCreate
	// divides into sliderPositions, so label offsets line up with the thumbs.
	private void initTimeSpent() {
		timeSpentThreshold = DEFAULT_THRESHOLD;
		timeSpentMode = 0;
		timeSpentView = (TimeSpentTypeView) findViewById(R.id.timespent);
		timeSpentView.setWidth(getResources().getDisplayMetrics().widthPixels - DensityUtils.dp2px(this, 35));
		timeSpentView.setOnTimeSpentTypeChangeListener(new TimeSpentTypeView.OnTimeSpentTypeChangeListener() {
			@Override public void onTypeChanged(int type) {
				// Only a new entry counts slider moves as a change; in edit mode no dirty flag is
				// set here.
				if (diaryData == null)
					changed = true;
				if (timeSpentMode == 0) {
					// Mode 0 stores the position plus one as timeLength. Mode 1 stores the matching
					// entry of time_lengths_ten, which therefore needs at least ten entries.
					timeLength = "" + (type + 1);
					((TextView) findViewById(R.id.textview_timespent_head)).setText(timeSpentLabels[type]);
					// Mode 0 keeps the label centered above the slider.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					findViewById(R.id.textview_timespent_head).setLayoutParams(params);
				} else {
					if (timeSpentMode == 1) {
						((TextView) findViewById(R.id.textview_timespent_head)).setText(timeSpentTenLabels[type]);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// Mode 1 places the label over the chosen thumb: the first and last
						// positions pin it to the parent edges, the others center it on
						// sliderPositions[type] and shift it by 5dp.
						switch (type) {
							case 0:
								params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
								break;
							case 9:
								params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								break;
							default:
								// Example: if sliderPositions[4] is 440 and the label is 60 px
								// wide, the left margin is 440 - 30 plus 5dp in pixels.
								params.leftMargin = sliderPositions[type] - (((TextView) findViewById(R.id.textview_timespent_head)).getWidth() / 2) + DensityUtils.dp2px(AddNewActivity.this, 5);
								break;
						}

						timeLength = timeLengthLabels[type];
						findViewById(R.id.textview_timespent_head).setLayoutParams(params);
					}
				}
				// Example: in mode 1 with threshold 7, positions 7 to 9 use selectedColor; in mode
				// 0 with threshold 3, positions 3 and above do.
				if (type >= timeSpentThreshold) {
					((TextView) findViewById(R.id.textview_timespent_head)).setTextColor(selectedColor);
				} else {
					((TextView) findViewById(R.id.textview_timespent_head)).setTextColor(Color.parseColor("#77b6ff"));
				}
			}
		});
		timeSpentView.setProgressColor(selectedColor);
	}
	// Takes one photo with the camera; the result goes through handleLocalMedia like gallery
	// picks, and cancelling changes nothing.
	private void openCameraCapture() {
		PictureSelector.create(this)
				.openCamera(SelectMimeType.ofImage())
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

	private void openSystemGallery() {
		// Opens the system gallery for images. The second setSelectionMode call is the one in
		// effect: multiple selection only when more than one slot is free, e.g. 10 allowed and 9
		// held leaves 1 slot and single mode. handleLocalMedia still trims picks beyond the free
		// slots.
		PictureSelector.create(this)
				.openSystemGallery(SelectMimeType.ofImage())
				.setSelectionMode(SelectModeConfig.MULTIPLE)
				.setSelectionMode(maxMediaCount - getMediaList().size() > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
				.forSystemResult(new OnResultCallbackListener<LocalMedia>() {
					@Override
					public void onResult(ArrayList<LocalMedia> result) {
						handleLocalMedia(result);

					}

					@Override
					public void onCancel() {

					}
				});

	}



	// Collapses the mood grid and its divider; most click handlers call it first so an open grid
	// closes when another action starts. Does nothing while the grid is hidden.
	private void hideMoodGrid() {
		if (moodPager != null && moodVisible) {
			moodVisible = false;
			moodPager.setVisibility(View.GONE);
			findViewById(R.id.line_mood).setVisibility(View.GONE);
		}
	}

	// Shared by edit-mode restore and by the results of request codes 1035 and 10030: achievement
	// true fills the achievement cell, false the activity cell. Each cell view is inflated and
	// appended to contentLayout only once; later calls only update its texts. A non-empty
	// beginDate also becomes the diary date.
	private void showActivityCell(boolean achievement, String title, String subTitle, String id, String beginDate) {
		if (beginDate != null && !beginDate.equalsIgnoreCase("")) {
			setDiaryDate(beginDate);
		}
		if (achievement) {
			achievementId = id;
			// The achievement cell lights the form_active3 icon, the same one the match cell uses.
			findViewById(R.id.form_active3).setBackgroundResource(R.drawable.form_icon_3_actived);
			if (achievementView == null) {
				achievementView = (ViewGroup) View.inflate(this, R.layout.addnew_itemcell_achievement, null);
				achievementView.setId(CELL_ID_ACHIEVEMENT);
				achievementView.setOnClickListener(new CellClickListener());
				contentLayout.addView(achievementView, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this, 55)));
				DialogUtils.hideKeyboard(this);
			}
			((TextView) achievementView.findViewById(R.id.tv_name)).setText(title);
			// Example: subtitle "abcdefgh" shows as "abcde..."; five characters or fewer are shown
			// whole.
			if (subTitle.length() > 5) {
				subTitle = subTitle.substring(0, 5) + "...";
			}

			((TextView) achievementView.findViewById(R.id.tv_value)).setText(subTitle);
		} else {
			activityId = id;
			findViewById(R.id.form_active_activity).setBackgroundResource(R.drawable.form_icon_8_actived);
			if (activityView == null) {
				activityView = (ViewGroup) View.inflate(this, R.layout.addnew_itemcell_activity, null);
				activityView.setId(CELL_ID_ACTIVITY);
				activityView.setOnClickListener(new CellClickListener());
				contentLayout.addView(activityView, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this, 55)));
				DialogUtils.hideKeyboard(this);
			}
			((TextView) activityView.findViewById(R.id.tv_name)).setText(title);
			if (subTitle.length() > 5) {
				subTitle = subTitle.substring(0, 5) + "...";
			}

			((TextView) activityView.findViewById(R.id.tv_value)).setText(subTitle);
		}

	}

	// Stores the raw value for submitDiary, even when it is empty or malformed, and updates the
	// header only when it splits on '-' into at least three parts. Example: parts year, 03 and 07
	// put the year in its own view and, in a Chinese locale, 03 and 07 into the
	// addnew_custom_date_md format; other locales reformat the value with the MMM-dd pattern.
	private void setDiaryDate(String beginDate) {
		this.diaryDate = beginDate;
		if (!DialogUtils.isEmpty(beginDate)) {
			if (beginDate.contains("-")) {
				String[] tmpDate = beginDate.split("-");
				if (tmpDate != null && tmpDate.length >= 3) {
					((TextView) findViewById(R.id.textview_year)).setText(tmpDate[0]);

					String formattedDate;

					if (RequestParams.isChineseLocale(this)) {
						formattedDate = String.format(getResources().getString(R.string.addnew_custom_date_md), tmpDate[1], tmpDate[2]);
					} else {
						formattedDate = DialogUtils.formatDate(beginDate, "yyyy-MM-dd","MMM-dd ");
					}

					((TextView) findViewById(R.id.textview_date)).setText(formattedDate);
				}
			}

		}
	}

	// Searches the cached two-level category JSON (cates, each with subcates) for the id and
	// applies the first matching subcategory's icon, name and header color, then returns. A
	// missing, unparseable or unmatched cache leaves the header as it is. Id "0" hides the
	// time-spent group, in line with submitDiary sending 0 for that category.
	private void loadCategoryName(final String cateId) {
		String json = AppPreferenceStore.getDiaryCategory(this);
		JSONArray topArray = null;
		try {
			JSONObject o = new JSONObject(json);
			topArray = o.optJSONArray("cates");
		} catch (Exception e) {
		}

		if (topArray != null && topArray.length() != 0) {
			for (int i = 0; i < topArray.length(); i++) {
				JSONObject job = topArray.optJSONObject(i);

				if (job != null && job.has("subcates")) {
					JSONArray cArray = job.optJSONArray("subcates");

					if (cArray != null && cArray.length() != 0) {
						for (int j = 0; j < cArray.length(); j++) {
							JSONObject cJob = cArray.optJSONObject(j);

							if (cJob != null && cJob.has("id") && cJob.optString("id").equalsIgnoreCase(cateId)) {
								if (cateId.equalsIgnoreCase("0")) {
									findViewById(R.id.group_timespent).setVisibility(View.GONE);
								} else {
									findViewById(R.id.group_timespent).setVisibility(View.VISIBLE);
								}

								ImageLoader2.loadImage(cJob.optString("icon"), (ImageView) findViewById(R.id.imageview_activity),1);
								((TextView) findViewById(R.id.text_activity)).setText(cJob.optString("name"));

								// The stored color has no leading '#', so one is prepended before
								// parsing.
								findViewById(R.id.group_top).setBackgroundColor(Color.parseColor("#" + cJob.optString("color")));
								return;
							}
						}
					}
				}
			}
		}
	}

	// A question passed in the intent is used directly; otherwise the questions for the current
	// category are fetched, and applyQuestion picks one when onResult2 receives
	// TaskType_DiaryQuestions, which also removes the loading dialog.
	private void requestQuestion() {
		if (getIntent().hasExtra("questionId")) {
			questionId = getIntent().getStringExtra("questionId");
			((TextView) findViewById(R.id.textview_question)).setText(getIntent().getStringExtra("questionName"));
		} else {
			String userId = "" + RequestParams.getInstance(this).getUserId();
			showLoading(DIALOG_LOADING_FINISHABLE);
			RequestParams.getInstance(this).startTask(RequestParams.diaryQuestionsParams(userId, categoryId), this);
		}
	}

	// Picks a random group from data and takes the first question of that group as questionId and
	// question text. Example: with 3 groups nextInt(3) yields 0, 1 or 2; a chosen group whose
	// questions array is empty leaves the current question unchanged.
	private void applyQuestion(JSONObject job) {
		if (job != null) {
			if (job.has("data")) {
				JSONArray data = job.optJSONArray("data");
				if (data != null && data.length() != 0) {
					int index;
					if (data.length() == 1) {
						index = 0;
					} else {
						index = new Random().nextInt(data.length());
					}

					job = data.optJSONObject(index);
					if (job != null && job.has("questions")) {
						data = job.optJSONArray("questions");
						if (data != null && data.length() != 0) {
							job = data.optJSONObject(0);
							if (job != null) {
								questionId = job.optString("id");
								((TextView) findViewById(R.id.textview_question)).setText(job.optString("question"));
							}
						}
					}
				}
			}
		}
	}

	// Restores cells of the loaded diary: type 12 fills the match cell, 13 the text body and
	// question title, 14 the address cell; other types are skipped, and 16 and 17 belong to
	// showActivityCells. A null argument falls back to diaryData's cell array, so diaryData must
	// be non-null when called that way.
	private void renderCells(JSONArray cells) {
		if (cells == null && diaryData.has("cell")) {
			cells = diaryData.optJSONArray("cell");
		}

		if (cells != null && cells.length() > 0) {
			for (int i = 0; i < cells.length(); i++) {
				JSONObject cell = cells.optJSONObject(i);
				switch (cell.optInt("cell_type")) {
					case 12:
						prizeName = cell.optString("mtitle");
						if (diaryData != null) {
							// Prize codes are read from the diary's top level, while prize and
							// ranking names come from the cell itself.
							prizeRankingCode = diaryData.optString("match_prize_code");
							prizeIconCode = diaryData.optString("match_prize_icon_code");
						}
						prizeRankingName = cell.optString("stitle");

						// A missing cell_data throws inside the try and leaves prizeIconUrl at its
						// previous value.
						try {
							JSONObject cdata = cell.optJSONObject("cell_data");
							prizeIconUrl = cdata.optString("icon");
						} catch (Exception e) {
						}

						if (matchView == null) {
							matchView = (ViewGroup) View.inflate(this, R.layout.addnew_itemcell_match, null);
							matchView.setId(CELL_ID_MATCH);
							matchView.setOnClickListener(new CellClickListener());
							contentLayout.addView(matchView, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this, 75)));
							DialogUtils.hideKeyboard(this);
						}

						ImageLoader2.loadImage(prizeIconUrl, (ImageView) matchView.findViewById(R.id.ico_left),1);
						((TextView) matchView.findViewById(R.id.text_rankingvalue)).setText(prizeRankingName);
						((TextView) matchView.findViewById(R.id.text_matchvalue)).setText(prizeName);
						matchSet = true;
						findViewById(R.id.form_active3).setBackgroundResource(R.drawable.form_icon_3_actived);
						break;
					case 13:
						((EditText) findViewById(R.id.editview)).setText(cell.optString("mtitle"));
						Editable text = ((EditText) findViewById(R.id.editview)).getText();
						// Moves the cursor to the end of the restored text.
						if (Objects.nonNull(text)) {
							Selection.setSelection(text, text.length());
						}
						// fillFromDiary has already read question_id before calling this, so the
						// stored title is shown only when a specific question was restored.
						if (!questionId.equalsIgnoreCase(RANDOM_QUESTION_ID)) {
							((TextView) findViewById(R.id.textview_question)).setText(cell.optString("stitle"));
						}
						break;
					case 14:
						addressName = cell.optString("mtitle");
						addressDetail = cell.optString("stitle");

						if (addressView == null) {
							addressView = (ViewGroup) View.inflate(this, R.layout.addnew_itemcell_address, null);
							addressView.setId(CELL_ID_ADDRESS);
							addressView.setOnClickListener(new CellClickListener());
							addressView.findViewById(R.id.ico_left).setBackgroundResource(R.drawable.form_icon_2);
							contentLayout.addView(addressView, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this, 55)));
						}

						((TextView) addressView.findViewById(R.id.text)).setText(addressName);
						DialogUtils.hideKeyboard(this);
						addressSet = true;
						findViewById(R.id.form_active2).setBackgroundResource(R.drawable.form_icon_2_actived);
						break;
				}
			}
		}
	}

	// Copies the loaded diary into the form in edit mode: date, mood, question, time-spent mode
	// and position, category header, subjects, cells and images. It relies on onCreate having
	// loaded the mood arrays and built timeSpentView and mediaAdapter beforehand.
	private void fillFromDiary() {
		if (diaryData.has("diary_date"))
			setDiaryDate(diaryData.optString("diary_date"));
		if (diaryData.has("moodid")) {
			String mId = diaryData.optString("moodid");

			// Mood ids are matched case-insensitively against mood_ids; an unknown id leaves no
			// mood selected.
			for (int i = 0; i < moodIds.length; i++) {
				if (moodIds[i].equalsIgnoreCase(mId)) {
					selectMood(i);
					break;
				}
			}
		}

		if (diaryData.has("question_id"))
			questionId = diaryData.optString("question_id");
		
		cateCode = diaryData.optString("cate_code");
		// A cate_code containing "A" switches to homework mode: threshold 7, the ten-step slider
		// and the visible subject row.
		if (cateCode.contains("A")) {
			timeSpentThreshold = HOMEWORK_THRESHOLD;
			timeSpentMode = 1;
			timeSpentView.setModeAndThreshold(timeSpentMode, timeSpentThreshold);
			findViewById(R.id.view_subline).setVisibility(View.VISIBLE);
			findViewById(R.id.group_sub).setVisibility(View.VISIBLE);
			if (diaryData.has("homework_time") && diaryData.optDouble("homework_time", 0) != 0) {
				// homework_time maps to a slider position by doubling and subtracting one: 1.5
				// gives (int) 3.0 - 1 = 2, and 0.5 gives 0.
				timeSpentView.selectPosition(this, (int) (diaryData.optDouble("homework_time") * 2) - 1);
			} else {
				timeSpentView.selectPosition(this, 0);
			}
		} else {
			timeSpentView.setProgressColor(selectedColor);
			timeSpentView.setModeAndThreshold(timeSpentMode, timeSpentThreshold);
			findViewById(R.id.view_subline).setVisibility(View.GONE);
			findViewById(R.id.group_sub).setVisibility(View.GONE);
			if (diaryData.has("time_length") && diaryData.optInt("time_length", 0) != 0) {
				// time_length is stored one-based, matching mode 0's listener, which sends
				// position plus one: a stored 3 selects position 2.
				timeSpentView.selectPosition(this, diaryData.optInt("time_length") - 1);
			} else {
				timeSpentView.selectPosition(this, 0);
			}

		}
		categoryId = diaryData.optString("cate_id");
		loadCategoryName(categoryId);
		if (diaryData.has("subject_ids")) {
			subjectIds = diaryData.optString("subject_ids");
			((TextView) findViewById(R.id.subject_name)).setText(diaryData.optString("subject_names"));
		}
		// 添加cell
		renderCells(null);
		// 添加图片
		if (diaryData.has("imgs")) {
			// Each stored image URL becomes an image-type MediaBean (type 1) with the URL as its
			// path.
			JSONArray array = diaryData.optJSONArray("imgs");
			ArrayList<MediaBean> list = new ArrayList<>();
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					MediaBean media = new MediaBean();
					media.setPath(array.optString(i));
					media.setMediaType(1);
					list.add(media);
				}
				mediaAdapter.getData().addAll(list);
			}

		}
	}

	//load图片
	private void loadIntentImage() {
		// With hasImg set, the url extra is appended as an image after any media already added by
		// the homework or edit path of onCreate.
		boolean hasImg = getIntent().getBooleanExtra("hasImg", false);

		if (!hasImg) {
			return;
		}
		String url = getIntent().getStringExtra("url");
		ArrayList<MediaBean> list = new ArrayList<>();
		MediaBean mediaBean = new MediaBean();
		mediaBean.setPath(url);
		mediaBean.setMediaType(1);
		list.add(mediaBean);
		mediaAdapter.getData().addAll(list);
	}

	// Shows the chosen mood in its cell, inflating and appending the cell once, closes the grid,
	// lights the mood icon and records moodId.
	private void selectMood(int index) {
		if (moodView == null) {
			moodView = (ViewGroup) View.inflate(this, R.layout.addnew_itemcell_addressmood, null);
			moodView.setId(CELL_ID_MOOD);
			moodView.setOnClickListener(new CellClickListener());
			contentLayout.addView(moodView, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this, 55)));
		}

		moodView.findViewById(R.id.ico_left).setBackgroundDrawable(moodDrawables.getDrawable(index));
		((TextView) moodView.findViewById(R.id.text)).setText(moodNames[index]);
		DialogUtils.hideKeyboard(this);
		findViewById(R.id.line_mood).setVisibility(View.GONE);
		moodPager.setVisibility(View.GONE);
		moodSet = true;
		findViewById(R.id.form_active4).setBackgroundResource(R.drawable.form_icon_4_actived);

		// If mood_ids is shorter than the other mood arrays, the exception is swallowed and moodId
		// keeps its previous value.
		try {
			moodId = moodIds[index];
		} catch (Exception e) {
		}
	}

	// Ends the share flow: posts Event_Add_Diary for the saved diary without a tag, dismisses the
	// dialog and finishes. The cancel button and both outcomes of the detail share come here.
	private void finishAfterShare() {
		EventBus.getDefault().post(new EventMessage(EventType.Event_Add_Diary, shareData));

		if (shareDialog != null) {
			shareDialog.dismiss();
		}

		// finish runs 500 ms later through a Handler on the main thread's looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 500);
	}

	// Runs last in onCreate. For userType 2 with the diary feature switched off, a message is
	// shown whose confirm closes the screen. Otherwise, on a login user's first visit,
	// firstDiaryAdd is cleared and saved before the tip is shown, so the tip appears once per
	// user.
	private void checkFirstUse() {
		if (!RequestParams.getInstance(context).isDiaryAddOn() && userType == 2) {
			showMessageDialog(context.getString(R.string.account_function_close), new MsgDialog.ConfirmListener() {
				@Override
				public void onClick() {
					finish();
				}
			}, null);
			return;
		}
		AppPreferenceStore preferenceStore = new AppPreferenceStore();
		FirstUse firstUse = preferenceStore.getFirstUse(context, RequestParams.getInstance(context).getLoginUserId());
		if (firstUse.firstDiaryAdd) {
			firstUse.firstDiaryAdd = false;
			new AppPreferenceStore().saveFirstUse(context, firstUse);
			showMessageDialog(context.getString(R.string.account_function_use_tips), new MsgDialog.ConfirmListener() {
				@Override
				public void onClick() {

				}
			}, null);
		}
	}

	// Builds the picture dialog once and reuses it: item 1 opens the camera, item 2 the gallery,
	// item 3 only dismisses.
	private void showPictureOptions() {
		if (pictureDialog == null) {
			pictureDialog = new PictureDialog(this);
			pictureDialog.setItemClickListener(new PictureDialog.OnPictureItemClickListener() {
				@Override
				public void onPictureItemClick(int id) {
					if (id == R.id.dialog_item1) {
						openCameraCapture();
					} else if (id == R.id.dialog_item2) {
						openSystemGallery();
					} else if (id == R.id.dialog_item3) {
						pictureDialog.dismiss();
					}
				}
			});
		}
		pictureDialog.show();
	}

	// Shares the saved diary as a web page: the description is the typed text, the image the first
	// image URL of the loaded diary (empty when creating), and the title the user's name with the
	// category header text. The link is the short-link base followed by the Base64 of the saved
	// diary's edit_id. An unknown platform key shares nothing.
	private void shareToPlatform(String platform) {
		if (((EditText) findViewById(R.id.editview)).getText() != null) {
			String shareDesc = ((EditText) findViewById(R.id.editview)).getText().toString();
			String shareImg = "";
			if (diaryImageUrls != null && diaryImageUrls.size() > 0) {
				shareImg = diaryImageUrls.get(0);
			}
			JSONObject dataObject = RequestParams.getInstance(this).getCurrentUser();
			String shareCode = shareData.optString("edit_id");
			String shareUrl = AppConfig.shortLinkBaseUrl + Base64.encodeToString(shareCode.getBytes(), Base64.DEFAULT);

			String title = getString(R.string.share_to_title, dataObject != null ? dataObject.optString("name") : "", ((TextView) findViewById(R.id.text_activity)).getText().toString());
			switch (platform) {
				case "Wechat":
					ShareHelper.shareWebpageToSession(context, shareUrl, title, shareDesc, shareImg);
					break;

				case "WechatMoments":
					ShareHelper.shareWebpageToTimeline(context, shareUrl, title, shareDesc, shareImg);
					break;
				case "Facebook":
					ShareHelper.shareToFacebook(context, shareUrl, title, shareDesc);
					break;
			}

		}

	}

	// Entry point after a successful save, with three outcomes: for userType 2 with sharing off, a
	// message whose confirm posts the event tagged notAnimal and finishes; on a user's first
	// share, a tip whose confirm calls this method again, now past the saved flag; otherwise the
	// share dialog itself.
	private void showShareDialog(JSONObject data) {
		if (!RequestParams.getInstance(this).isShareEnabled() && userType == 2) {
			showMessageDialog(context.getString(R.string.account_share_close), new MsgDialog.ConfirmListener() {
				@Override
				public void onClick() {
					EventMessage eventMessage = new EventMessage(EventType.Event_Add_Diary, data);
					eventMessage.setTag("notAnimal");
					EventBus.getDefault().post(eventMessage);
					finish();
				}
			}, null);
			return;
		}
		int userid = RequestParams.getInstance(this).getLoginUserId();
		AppPreferenceStore preferenceStore = new AppPreferenceStore();
		FirstUse firstUse = preferenceStore.getFirstUse(this, userid);
		if (firstUse.firstShare) {
			firstUse.firstShare = false;
			new AppPreferenceStore().saveFirstUse(this, firstUse);
			showMessageDialog(context.getString(R.string.account_share_tips), new MsgDialog.ConfirmListener() {
				@Override
				public void onClick() {
					showShareDialog(data);
				}
			}, null);
			return;
		}

		// shareToPlatform and finishAfterShare read shareData, so it is set before any dialog
		// listener can fire.
		shareData = data;
		// 数据源
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.ShareDialog);
		final View view = View.inflate(this, R.layout.share_from_to_center_layout, null);
		StaticGridView gridView = (StaticGridView) view.findViewById(R.id.my_gridview);
		// One column per share item puts all entries on a single row.
		gridView.setNumColumns(shareItems == null ? 0 : shareItems.size());
		TextView cancelTv = (TextView) view.findViewById(R.id.cancel);
		gridView.setAdapter(new ShareAdapter());

		alertDialogBuilder.setView(view);

		shareDialog = alertDialogBuilder.create();
		// An exception from show is only logged, and the remaining setup still runs.
		try {
			shareDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dialog can be left only through its own buttons: outside taps and back are ignored.
		shareDialog.setCanceledOnTouchOutside(false);
		shareDialog.setCancelable(false);
		cancelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishAfterShare();
			}
		});

		// The same link shareToPlatform builds, computed once for both copy actions.
		String shareUrl = AppConfig.shortLinkBaseUrl + Base64.encodeToString(data.optString("edit_id").getBytes(), Base64.DEFAULT);

		view.findViewById(R.id.item_copy_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(shareUrl);
				Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show();
			}
		});
		// Fetches the diary detail; the TaskType_DiaryDetail branch of onResult2 shares it and
		// ends through finishAfterShare, or finishes at once when the share title is empty.
		view.findViewById(R.id.item_dream_starter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLoading(DIALOG_LOADING);
				String code = data.optString("edit_id");
				RequestParams.getInstance(AddNewActivity.this).startTask(RequestParams.buildDiaryDetailParams(code), AddNewActivity.this);
			}
		});
		// Positions follow the order of share_item: 0 to 2 pick a platform, 3 copies the link.
		// Every tap then posts the event tagged notAnimal and finishes after 500 ms without
		// waiting for a share result.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						shareToPlatform("Facebook");
						break;
					case 1:
						shareToPlatform("Wechat");
						break;
					case 2:
						shareToPlatform("WechatMoments");
						break;
					case 3:
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(shareUrl);
						Toast.makeText(AddNewActivity.this, R.string.copy_success, Toast.LENGTH_SHORT).show();
						break;
				}

				EventMessage eventMessage = new EventMessage(EventType.Event_Add_Diary, data);
				eventMessage.setTag("notAnimal");
				EventBus.getDefault().post(eventMessage);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				}, 500);
			}
		});
	}

	// Builds and sends the create or update request from the form fields. It can run twice: a
	// positionImage without ".jpg" is uploaded first and this method returns, and onResult2 calls
	// it again with the uploaded name. The commit button disabled by onAddNewClick is re-enabled
	// only by an error or empty result.
	private void submitDiary() {
		if (positionImage != null && positionImage.length() > 0) {
			if (!positionImage.contains(".jpg")) {
				uploadingPhoto = true;
				uploadImage(positionImage);
				return;
			}
		}

		Map<String, Object> params = new HashMap<String, Object>();
		// Subjects go under base_subject_id only while the subject row is visible, which the
		// homework paths and "A" category codes turn on.
		if (findViewById(R.id.group_sub).getVisibility() == View.VISIBLE) {
			if (subjectIds != null && subjectIds.length() > 0) {
				params.put("base_subject_id", subjectIds);
			}
		}
		params.put("diary_date", getDiaryDate());
		// Mode 1 sends homework_time, mode 0 time_length, and category "0" sends 0; e.g. mode 0 at
		// slider position 2 sends "3".
		if (timeSpentMode == 1) {
			params.put("homework_time", categoryId.equalsIgnoreCase("0") ? 0 : timeLength);
		} else {
			params.put("time_length", categoryId.equalsIgnoreCase("0") ? 0 : timeLength);
		}

		// In edit mode the id marks an update, and the category comes from diaryData, which the
		// category picker keeps current by writing cate_id back.
		if (diaryData != null) {
			params.put("id", diaryData.optString("id"));
			params.put("diary_category.id", diaryData.optString("cate_id"));
		} else {
			params.put("diary_category.id", categoryId);
		}

		if (!questionId.equalsIgnoreCase(RANDOM_QUESTION_ID)) {
			params.put("diary_question.id", questionId);
		}
		String content = ((EditText) findViewById(R.id.editview)).getText().toString();
		if (content != null && content.length() > 0) {
			// The text is percent-encoded with Uri.encode; empty text is left out.
			params.put("content", Uri.encode(content));
		}
		ArrayList<MediaBean> mediaList = getMediaList();
		// imgNames joins media file names with commas and strips the trailing one: a.jpg and b.jpg
		// give "a.jpg,b.jpg"; an empty list sends an empty string.
		if (mediaList != null) {
			String imageNames = "";
			for (int i = 0; i < mediaList.size(); i++) {
				imageNames += mediaList.get(i).getFileName() + ",";
			}
			if (!TextUtils.isEmpty(imageNames))
				imageNames = imageNames.substring(0, imageNames.length() - 1);
			params.put("imgNames", imageNames);
		}
		if (addressName != null && addressName.length() > 0) {
			params.put("position_name", addressName);
			params.put("position_lat", latitude);
			params.put("position_lon", longitude);
			params.put("position_img", positionImage);
		}
		if (moodId != null && moodId.length() > 0) {
			params.put("moodid", moodId);
		}

		JSONObject userObject = RequestParams.getInstance(this).getCurrentUser();
		// Falls back to the literal "3" as user id when no current user is stored.
		params.put("diary.user.id", userObject != null ? userObject.optString("userid") : "3");

		params.put("input_role", RequestParams.getInstance(this).getUserType());
		// Both ids share one key; achievementId is written second, so it wins if both are set.
		if (activityId != null) {
			params.put("activity_student_id", activityId);
		}
		if (achievementId != null) {
			params.put("activity_student_id", achievementId);
		}

		// 添加subject_ids
		if (subjectIds != null && subjectIds.length() > 0) {
			params.put("subject_ids", subjectIds);
		}
		if (achieveJson != null) {
			params.put("achieve_json", achieveJson.toString());
		}
		showLoading(DIALOG_LOADING);
		RequestParams.getInstance(this).startTask(RequestParams.buildDiaryCreateParams(params), this);

	}

	// Uploads the file under a name made of the current time in milliseconds followed by ".jpg";
	// the answer returns to onResult2 as TaskType_Uploadfile.
	private void uploadImage(String url) {
		showLoading(DIALOG_LOADING);
		RequestParams.getInstance(this).startTask(RequestParams.uploadFileParams(url, (new Date()).getTime() + ".jpg"), this);
	}

	// Hands the current media list to the Base64 upload screen; the end of onActivityResult takes
	// its result, replaces the adapter data and calls submitDiary.
	private void openBase64Upload() {
		Intent intent = new Intent(this, Base64UploadActivity.class);
		intent.putExtra("mediaList",getMediaList());
		intent.putExtra("data_key_name", "src");
		startActivityForResult(intent, Base64UploadActivity.REQUEST_CODE);
		overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
	}

	// An item that is neither video nor image is left out. Adapter changes are posted to the UI
	// thread.
	private void handleLocalMedia(ArrayList<LocalMedia> result) {
		runOnUiThread(()->{
			List<MediaBean> list = new ArrayList<>();
			for (int i = 0; i < result.size(); i++) {
				LocalMedia localMedia = result.get(i);
				// Images get type 1 and videos type 2; the video check runs first.
				int mediaType = 1;
				if (PictureMimeType.isHasVideo(localMedia.getMimeType())) {
					mediaType = 2;
				} else if (!PictureMimeType.isHasImage(localMedia.getMimeType())) {
					continue;
				}

				MediaBean mediaBean = new MediaBean();
				mediaBean.setLocalMedia(localMedia);
				mediaBean.setMediaType(mediaType);
				mediaBean.setFileName(localMedia.getFileName());
				mediaBean.setDuration(DateUtils.formatDurationTime(localMedia.getDuration()));
				list.add(mediaBean);
			}
			// The system gallery takes no count cap, so picks beyond the free slots are dropped.
			int room = Math.max(maxMediaCount - getMediaList().size(), 0);
			// Example: with maxMediaCount 10, 8 items held and 5 picked, room is 2 and only the
			// first two picks are added; with the strip full, room is 0 and nothing is added.
			mediaAdapter.getData().addAll(list.size() > room ? list.subList(0, room) : list);
			mediaAdapter.notifyDataSetChanged();
		});
	}

	// Mirror of openActivitySelect: with an activity attached it shows a tip; otherwise it opens
	// the achievement editor with request code 1035, passing the current achievementId under the
	// activityId key.
	private void openAchievementSelect() {
		if (activityId != null) {
			openNoticeLink(getString(R.string.addnew_select_achievement_tip));
		} else {
			Intent intent = new Intent(this, EditAchievementActivity.class);
			intent.putExtra("fromDiary", true);
			if (achievementId != null) {
				intent.putExtra("activityId", achievementId);
			}
			startActivityForResult(intent, 1035);
		}

	}

	private String getDiaryDate() {
		return this.diaryDate;
	}

	// Returns the part after the last '/': "/a/b/c.jpg" gives "c.jpg". Null, empty and slash-free
	// paths all give an empty string.
	private String fileNameOf(String path) {
		if (path == null || path.length() == 0) {
			return "";
		} else {
			if (path.contains("/")) {
				return path.substring(path.lastIndexOf("/") + 1);
			}
		}

		return "";
	}

	// Joins the file names of String entries in selectedObjects, then every selectedNames entry,
	// with commas. Example: ["/x/a.jpg"] and ["b.jpg"] give "a.jpg,b.jpg". Returns empty when
	// selectedObjects is null or empty, even if selectedNames has entries.
	private String buildImageNames() {
		if (selectedObjects == null || selectedObjects.size() == 0) {
			return "";
		}
		String imgs = "";
		for (Object obj : selectedObjects) {
			if (obj instanceof String) {
				imgs += fileNameOf((String) obj) + ",";
			}
		}

		if (selectedNames != null && selectedNames.size() > 0) {
			for (String imgName : selectedNames) {
				imgs += imgName + ",";
			}
		}

		// Drops the trailing comma left by the loops.
		if (imgs.contains(",")) {
			return imgs.substring(0, imgs.length() - 1);
		} else {
			return imgs;
		}
	}



	// Returns an empty list rather than null when the adapter holds no data.
	public ArrayList<MediaBean> getMediaList() {
		if (mediaAdapter.getData() == null)
			return new ArrayList<>();
		else
			return mediaAdapter.getData();
	}



	// With modifyNew set, each imgUrls entry is appended to the strip as an image-type MediaBean.
	public void loadModifyImages() {
		boolean modifyNew = getIntent().getBooleanExtra("modifyNew", false);

		if (modifyNew) {
			String[] images = getIntent().getStringArrayExtra("imgUrls");

			if (images != null && images.length > 0) {
				ArrayList<MediaBean> mediaBeans = new ArrayList<>();
				for (String image : images) {
					MediaBean mediaBean = new MediaBean();
					mediaBean.setMediaType(1);
					mediaBean.setPath(image);
					mediaBeans.add(mediaBean);
				}

				mediaAdapter.getData().addAll(mediaBeans);
			}
		}
	}


	// Callback for every request started with this activity as listener. Both loading dialogs are
	// removed first; a null result or an Error re-enables the commit button so the save can be
	// retried, and otherwise the task type selects the handler.
	@Override public void onResult2(ApiTask.TaskType type, Object result) {
		super.onResult2(type, result);

		removeDialog(DIALOG_LOADING_FINISHABLE);
		removeDialog(DIALOG_LOADING);

		if (result == null) {
			findViewById(R.id.addnew_commit).setEnabled(true);
			return;
		}

		if (result instanceof Error) {
			Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
			findViewById(R.id.addnew_commit).setEnabled(true);
			return;
		}

		switch (type) {
			case TaskType_DiaryCreate:
				JSONObject resultObject = null;

				if (result instanceof JSONObject) {
					resultObject = (JSONObject) result;
				}

				// When editing, detail screens get Event_Update_DiaryDetails and Event_Add_Diary
				// before the share dialog opens; creating goes straight to the share dialog. Both
				// show a toast.
				if (diaryData != null) {
					EventBus.getDefault().post(new EventMessage(EventType.Event_Update_DiaryDetails, result));
					EventBus.getDefault().post(new EventMessage(EventType.Event_Add_Diary, result));
					if (resultObject != null) {
						showShareDialog(resultObject);
					}
					Toast.makeText(this, getResources().getString(R.string.addnew_edit_success), Toast.LENGTH_SHORT).show();
				} else {
					if (resultObject != null) {
						showShareDialog(resultObject);
					}
					Toast.makeText(this, getResources().getString(R.string.addnew_success), Toast.LENGTH_SHORT).show();
				}
				break;
			case TaskType_Uploadfile:
				// Only continues a submission that uploadImage started; positionImage takes the
				// returned name and submitDiary checks it again.
				if (result instanceof JSONObject && uploadingPhoto) {
					uploadingPhoto = false;
					positionImage = ((JSONObject) result).optString("name");
					submitDiary();
				}
				break;
			case TaskType_DiaryQuestions:
				removeDialog(DIALOG_LOADING_FINISHABLE);
				if (result instanceof JSONObject) {
					applyQuestion((JSONObject) result);
				}
				break;
			case TaskType_DiaryDetail:
				// The detail arrives as a DiaryRule; its source JSON is parsed into share info,
				// and a missing title ends the screen instead of sharing.
				if (result instanceof DiaryRule) {
					JSONObject content = ((DiaryRule) result).getSrcJson();
					com.utils.ShareHelper helper = new com.utils.ShareHelper();

					com.utils.ShareHelper.ShareInfo shareInfo = helper.parseShareDetail(content);
					if (TextUtils.isEmpty(shareInfo.title)) {
						showToast(getString(R.string.facebook_share_no_content));
						finish();
						break;
					}
					helper.setCallback(new com.utils.ShareHelper.ShareCallback() {
						@Override
						public void onSuccess(Object result) {
							finishAfterShare();
						}

						@Override
						public void onFailure(Object result) {
							finishAfterShare();
						}
					});
					helper.share(context, shareInfo);
				}

				break;
		}
	}

	// Intercepts back on key down: in edit mode it always asks before discarding, in create mode
	// only once changed is set, and otherwise passes the key on. Returning true consumes the press
	// so the screen stays open under the dialog.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (diaryData != null) {
				//对话框
				new AlertDialog.Builder(this)
						.setMessage(getResources().getString(R.string.addnew_edit_abandon))
						.setNegativeButton(getResources().getString(R.string.cancel), null)//取消
						.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})//确定
						.show();
			} else if (changed) {
				new AlertDialog.Builder(this)
						.setMessage(getResources().getString(R.string.addnew_abandon))
						.setNegativeButton(getResources().getString(R.string.cancel), null)//取消
						.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})//确定
						.show();
			} else {
				return super.dispatchKeyEvent(event);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	// Handles each picker started from this screen, keyed by request code. An OK result marks the
	// form dirty (edited when editing, changed when creating) before the specific branch runs; the
	// Base64 upload result is checked separately after the switch.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
			if (diaryData != null) {
				edited = true;
			} else {
				changed = true;
			}

			JSONObject job = null;
			switch (requestCode) {
				case 1007:
					if (data != null) {
						String name = data.getStringExtra("subjectName");

						subjectIds = data.getStringExtra("subjectId");

						((TextView) findViewById(R.id.subject_name)).setText(name);
					}
					break;
				// Match result: stores the prize fields and fills the match cell, inflating and
				// appending it once.
				case 1008:
					if (data != null) {
						prizeName = data.getStringExtra("prizeName");
						prizeRankingCode = data.getStringExtra("prizeRankingCode");
						prizeIconCode = data.getStringExtra("prizeIconCode");
						prizeIconUrl = data.getStringExtra("prizeIconUrl");
						prizeRankingName = data.getStringExtra("prizeRankingName");

						if (matchView == null) {
							matchView = (ViewGroup) View.inflate(this, R.layout.addnew_itemcell_match, null);
							matchView.setId(CELL_ID_MATCH);
							matchView.setOnClickListener(new CellClickListener());
							contentLayout.addView(matchView, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this, 75)));
							DialogUtils.hideKeyboard(this);
						}

						ImageLoader2.loadImage(prizeIconUrl, (ImageView) matchView.findViewById(R.id.ico_left),1);
						((TextView) matchView.findViewById(R.id.text_rankingvalue)).setText(prizeRankingName);
						((TextView) matchView.findViewById(R.id.text_matchvalue)).setText(prizeName);
						matchSet = true;
						findViewById(R.id.form_active3).setBackgroundResource(R.drawable.form_icon_3_actived);
					}
					break;

				// Address result: stores name and coordinates and fills the address cell,
				// inflating it once.
				case 10019: //位置
					if (data != null) {
						addressName = data.getStringExtra("address");
						latitude = data.getDoubleExtra("lat", 0);
						longitude = data.getDoubleExtra("lng", 0);

						if (addressView == null) {
							addressView = (ViewGroup) View.inflate(this, R.layout.addnew_itemcell_address, null);
							addressView.setId(CELL_ID_ADDRESS);
							addressView.setOnClickListener(new CellClickListener());
							addressView.findViewById(R.id.ico_left).setBackgroundResource(R.drawable.form_icon_2);
							contentLayout.addView(addressView, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this, 55)));
						}

						((TextView) addressView.findViewById(R.id.text)).setText(addressName);
						// positionImage comes from the avatar through toImagePath; submitDiary
						// uploads it first when it lacks ".jpg".
						positionImage = DialogUtils.toImagePath(RequestParams.getInstance(this).getAvatar());
						DialogUtils.cacheFile(RequestParams.getInstance(this).getAvatar());
						DialogUtils.hideKeyboard(this);
						addressSet = true;
						findViewById(R.id.form_active2).setBackgroundResource(R.drawable.form_icon_2_actived);
					}
					break;

				case 1035://成就
					if (data != null) {
						String name = data.getStringExtra("mtitle");
						String subTitle = data.getStringExtra("stitle");
						String id = data.getStringExtra("activityId");
						String beginDate = data.getStringExtra("beginDate");
						showActivityCell(true, name, subTitle, id, beginDate);
						break;
					}
					break;
				case 10030:
					if (data != null) {
						String name = data.getStringExtra("mtitle");
						String subTitle = data.getStringExtra("stitle");
						String id = data.getStringExtra("activityId");
						String beginDate = data.getStringExtra("beginDate");
						showActivityCell(false, name, subTitle, id, beginDate);
					}
					break;

				// The chosen question arrives as JSON in a bundle; "random" resets to the
				// sentinel, and empty or unparseable input returns early, leaving the question
				// unchanged.
				case 1031: // 问题
					if (data != null && data.hasExtra("bundle")) {
						Bundle bundle = data.getBundleExtra("bundle");
						if (bundle != null && bundle.containsKey("question")) {
							String quesJson = bundle.getString("question");
							if (DialogUtils.isEmpty(quesJson)) {
								return;
							}
							if (quesJson.equalsIgnoreCase("random")) {
								questionId = RANDOM_QUESTION_ID;
								((TextView) findViewById(R.id.textview_question)).setText(getResources().getString(R.string.addquestion_random));
								return;
							}
							JSONObject question = null;
							try {
								question = new JSONObject(quesJson);
							} catch (Exception e) {
							}

							if (question == null) {
								return;
							}

							questionId = question.optString("id");

							((TextView) findViewById(R.id.textview_question)).setText(question.optString("question"));
						}
					}
					break;

				case 1003://选择活动
					if (data != null && data.hasExtra("bundle")) {
						Bundle bundle = data.getBundleExtra("bundle");
						if (bundle != null && bundle.containsKey("activity")) {
							String actJson = bundle.getString("activity");

							if (DialogUtils.isEmpty(actJson)) {
								return;
							}

							try {
								job = new JSONObject(actJson);
							} catch (Exception e) {
							}

							if (job == null) {
								return;
							}

							// Example: moving from a code containing "A" to one without resets to
							// mode 0 with threshold 3, and the reverse switches to mode 1 with
							// threshold 7; between two codes that both have or both lack "A", the
							// mode and the old cateCode are kept.
							String _categoryId = job.optString("code");
							if (cateCode != null && cateCode.length() != 0) {
								if (cateCode.contains("A") && !_categoryId.contains("A")) {
									cateCode = _categoryId;
									timeSpentThreshold = DEFAULT_THRESHOLD;
									timeSpentMode = 0;
									timeSpentView.setModeAndThreshold(timeSpentMode, timeSpentThreshold);
								} else if (!cateCode.contains("A") && _categoryId.contains("A")) {
									cateCode = _categoryId;
									timeSpentThreshold = HOMEWORK_THRESHOLD;
									timeSpentMode = 1;
									timeSpentView.setModeAndThreshold(timeSpentMode, timeSpentThreshold);
								}
							} else {
								cateCode = _categoryId;

								if (cateCode.contains("A")) {
									timeSpentThreshold = HOMEWORK_THRESHOLD;
									timeSpentMode = 1;
								} else {
									timeSpentThreshold = DEFAULT_THRESHOLD;
									timeSpentMode = 0;
								}
								timeSpentView.setModeAndThreshold(timeSpentMode, timeSpentThreshold);
							}
													
							if (cateCode != null && cateCode.contains("A")) {
								findViewById(R.id.view_subline).setVisibility(View.VISIBLE);
								findViewById(R.id.group_sub).setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.view_subline).setVisibility(View.GONE);
								findViewById(R.id.group_sub).setVisibility(View.GONE);
							}

							categoryId = job.optString("id");
							if(categoryId.equalsIgnoreCase("0")){
								findViewById(R.id.group_timespent).setVisibility(View.GONE);
							}else{
								findViewById(R.id.group_timespent).setVisibility(View.VISIBLE);
							}
							((TextView) findViewById(R.id.text_activity)).setText(job.optString("name"));
							ImageLoader2.loadImage(job.optString("icon"), (ImageView) findViewById(R.id.imageview_activity),1);
							// The color string has no '#', so one is prepended before parsing.
							findViewById(R.id.group_top).setBackgroundColor(Color.parseColor("#" + job.optString("color")));

							// submitDiary reads the category from diaryData in edit mode, so the
							// new id is written back there.
							if (diaryData != null) {
								try {
									diaryData.put("cate_id", categoryId);
								} catch (Exception e) {}
							}
							showLoading(DIALOG_LOADING_FINISHABLE);
							// Questions depend on the category, so a new list is fetched;
							// applyQuestion replaces the question when it arrives.
							RequestParams.getInstance(this).startTask(RequestParams.diaryQuestionsParams("" + RequestParams.getInstance(this).getUserId(), categoryId), this);
						}
					}
					break;
			}

		} 
		// An OK from the upload screen replaces the adapter data with its list and continues the
		// save; any other result for that request re-enables the commit button.
		if(resultCode == RESULT_OK && requestCode == Base64UploadActivity.REQUEST_CODE){
			ArrayList<MediaBean> mediaList = data.getParcelableArrayListExtra("mediaList");
			mediaAdapter.setData(mediaList);
			submitDiary();
		} else if (requestCode == Base64UploadActivity.REQUEST_CODE) {
			findViewById(R.id.addnew_commit).setEnabled(true);
		}
	}


	// Validates, then starts the save. Checks run in order: a category id is present, the text is
	// at most 1000 characters, and the diary date is not blank once spaces are stripped.
	public void onAddNewClick(View view) {
		hideMoodGrid();
		if (categoryId == null || categoryId.length() == 0) {//活动id
			Toast.makeText(this, getResources().getString(R.string.addnew_activity_hine), Toast.LENGTH_SHORT).show();
			return;
		} else if (((EditText) findViewById(R.id.editview)).getText().toString() != null && ((EditText) findViewById(R.id.editview)).getText().toString().length() > 0 && ((EditText) findViewById(R.id.editview)).getText().toString().length() > 1000) {
			Toast.makeText(this, getResources().getString(R.string.addnew_content_max), Toast.LENGTH_SHORT).show();
			return;
		} else if (getDiaryDate() == null || getDiaryDate().length() == 0 || getDiaryDate().replaceAll(" ", "").length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.addnew_null_content), Toast.LENGTH_SHORT).show();
			return;
		}
		// The commit button stays disabled unless the upload screen is left without a result. onResult2 re-enables it only when a task
		// returns null or an Error, so a failed upload or create can be retried. A successful
		// create leads into the share flow and never re-enables it.
		findViewById(R.id.addnew_commit).setEnabled(false);
		// With media attached, saving goes through the Base64 upload screen first; without any,
		// the request is built at once.
		if (!getMediaList().isEmpty()) {
			openBase64Upload();
		} else {
			submitDiary();
		}
	}

	// Opens the category picker with request code 1003, except when the screen came from homework,
	// where onCreate set category 1.
	public void onClickEvent(View view) {
		if(isFromHomework){
			return;
		}
		hideMoodGrid();

		Intent intent = new Intent(this, AddNewEventActivity.class);
		startActivityForResult(intent, 1003);
		//打开选择活动
	}

	// Removes an attached cell by the id of its close button. Activity and achievement cells are
	// removed at once; match, mood and address first ask for confirmation and then mark the form
	// dirty. Each branch clears its fields, removes the view and restores the inactive form icon,
	// so the picker can be opened again.
	public void onCloseClick(View view) {
		hideMoodGrid();
		switch (view.getId()) {
			case R.id.ico_close_groupactivity:
				activityId = null;
				activityCell = null;
				contentLayout.removeView(activityView);
				activityView = null;
				findViewById(R.id.form_active_activity).setBackgroundResource(R.drawable.form_icon_8);
				break;
			case R.id.ico_close_groupachievement:
				achievementId = null;
				achievementCell = null;
				contentLayout.removeView(achievementView);
				achievementView = null;
				findViewById(R.id.form_active3).setBackgroundResource(R.drawable.form_icon_3);
				break;

			case R.id.ico_close_groupmatch:
				new AlertDialog.Builder(this)
						.setMessage(getResources().getString(R.string.addnew_delete_match))
						.setNegativeButton(getResources().getString(R.string.cancel), null)//取消
						.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removing the match also drops achieveJson, so submitDiary stops
								// sending achieve_json.
								achieveJson = null;
								achievementObject = null;
								if (diaryData != null) {
									edited = true;
								} else {
									changed = true;
								}
								matchSet = false;
								prizeName = null;
								prizeRankingCode = null;
								prizeIconCode = null;

								findViewById(R.id.form_active3).setBackgroundResource(R.drawable.form_icon_3);
								contentLayout.removeView(matchView);
								contentLayout.postInvalidate();
								matchView = null;
							}
						})//确定
						.show();
				break;
				
			case R.id.ico_close_groupmood:
				new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.addnew_delete_mood))
				.setNegativeButton(getResources().getString(R.string.cancel), null)//取消
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (diaryData != null) {
							edited = true;
						} else {
							changed = true;
						}
						// With moodSet false, the form button toggles the grid again.
						moodSet = false;
						moodVisible = false;
						moodId = null;
						findViewById(R.id.form_active4).setBackgroundResource(R.drawable.form_icon_4);
						contentLayout.removeView(moodView);
						contentLayout.postInvalidate();
						moodView = null;
					}
				})//确定
				.show();
				break;

			case R.id.ico_close_groupaddress:
				new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.addnew_delete_address))
				.setNegativeButton(getResources().getString(R.string.cancel), null)//取消
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (diaryData != null) {
							edited = true;
						} else {
							changed = true;
						}
						addressSet = false;
						findViewById(R.id.form_active2).setBackgroundResource(R.drawable.form_icon_2);
						contentLayout.removeView(addressView);
						contentLayout.postInvalidate();
						addressView = null;
						addressName = null;
						addressDetail = null;
						latitude = 0;
						longitude = 0;
					}
				})//确定
				.show();
				break;
		}

	}

	// Order matters: the media strip, mood arrays and slider must exist before the homework,
	// modify and edit branches below fill them.
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addnew);
		initPhotoList();
		moodNames = getResources().getStringArray(R.array.mood_names);
		moodIds = getResources().getStringArray(R.array.mood_ids);

		moodDrawables = getResources().obtainTypedArray(R.array.mood_res);
		timeLengthLabels = getResources().getStringArray(R.array.time_lengths_ten);
		timeSpentLabels = getResources().getStringArray(R.array.timespent);
		timeSpentTenLabels = getResources().getStringArray(R.array.timespent_ten);

		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		moodPager = (GridViewPager) findViewById(R.id.moodview);
		// Two rows by five columns per page.
		moodPager.setGridSize(2, 5);
		moodPager.setAdapter(new BaseAdapter() {

			@Override public int getCount() {
				return moodNames.length;
			}

			@Override public Object getItem(int position) {
				return null;
			}

			@Override public long getItemId(int position) {
				return 0;
			}

			// A recycled view gives back its MoodCell through the tag; a new view gets a fresh
			// cell.
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				MoodCell cell;
				if (convertView == null) {
					cell = new MoodCell(AddNewActivity.this, R.layout.cell_dialog_mood);
					convertView = cell.createView();
				} else {
					cell = (MoodCell) convertView.getTag();
				}
				cell.bindMood(position);

				return convertView;
			}
		});

		moodPager.setOnItemClick(new GridViewPager.OnGridItemClickListener() {
			@Override public void onItemClick(int position) {
				if (diaryData != null) {
					edited = true;
				} else {
					changed = true;
				}
				selectMood(position);
			}
		});
		//添加时间选择的滑动条
		int timespentWidth = (getResources().getDisplayMetrics().widthPixels - DensityUtils.dp2px(this, 35));//添加时间的宽度
		// Example: with timespentWidth 990, position 4 sits at (990 / 9) * 4 = 440; the first is
		// fixed at 8dp and the last 20dp short of the width.
		for (int k = 0; k < 10; k++) {
			if (k == 0) {//最左边
				sliderPositions[k] = DensityUtils.dp2px(this, 8);
			} else if (k == 9) {
				sliderPositions[k] = timespentWidth - DensityUtils.dp2px(this, 20);
			} else {
				sliderPositions[k] = (timespentWidth / 9) * k;//每一个滑块的位置
			}
		}
		initTimeSpent();
		isFromHomework = getIntent().getBooleanExtra("isFromHomeWork", false);
		if (isFromHomework) {//从作业进来
			// This extra makes the categoryId check further down set category 1 with code A1.
			getIntent().putExtra("categoryId", "1");
			try {
				// homeworkData must be JSON holding an item object; a parse failure is swallowed,
				// and this branch then sets no date, mood or image.
				JSONObject dataObject = new JSONObject(getIntent().getStringExtra("homeworkData"));
				JSONObject item = dataObject.optJSONObject("item");
				setDiaryDate(item.optString("homework_date"));
				String moodId = getIntent().getStringExtra("moodId");

				if (!DialogUtils.isEmpty(moodId)) {
					for (int i = 0; i < moodIds.length; i++) {
						if (moodIds[i].equalsIgnoreCase(moodId)) {
							selectMood(i);
							break;
						}
					}
				}
				// The item's imgs value is taken as one image path.
				String images = item.optString("imgs");
				if (!DialogUtils.isEmpty(images)) {
					ArrayList<MediaBean> list = new ArrayList<>();
					MediaBean mediaBean = new MediaBean();
					mediaBean.setPath(images);
					mediaBean.setMediaType(1);
					list.add(mediaBean);
					mediaAdapter.getData().addAll(list);
				}
			} catch (Exception e) {

			}

		} else {
			// A new entry not from homework starts on today's date.
			setDiaryDate(DialogUtils.today());
		}

		if (getIntent().hasExtra("modifyNew")) {
			try {
				// The first 10 characters of createTime are taken as the yyyy-MM-dd date; a
				// missing or shorter value is ignored.
				setDiaryDate(getIntent().getStringExtra("createTime").substring(0, 10));
			} catch (Exception e) {
			}
			((EditText) findViewById(R.id.editview)).setText(getIntent().getStringExtra("modifyTitle"));
		}
		// Any categoryId extra, whatever its value, forces category 1 with code A1 and shows the
		// subject row.
		if (getIntent().getStringExtra("categoryId") != null) {
			categoryId = "1";
			cateCode = "A1";
			findViewById(R.id.view_subline).setVisibility(View.VISIBLE);
			findViewById(R.id.group_sub).setVisibility(View.VISIBLE);
		}

		try {
			// A missing or invalid "data" extra throws here and leaves diaryData null, which
			// selects create mode. A missing achieve_json throws only after diaryData is assigned,
			// so edit mode still applies.
			diaryData = new JSONObject(getIntent().getStringExtra("data"));
			achieveJson = diaryData.optJSONObject("achieve_json");
			achievementObject = new JSONObject();//给成就用的数据
			achievementObject.put("cate_type", achieveJson.optString("cate_type"));
			achievementObject.put("name", achieveJson.optString("name"));
			achievementObject.put("ext_json", achieveJson);

		} catch (Exception e) {
		}
		// Saved image URLs are kept apart for the image of a platform share.
		if (diaryData != null && diaryData.has("imgs")) {
			JSONArray array = diaryData.optJSONArray("imgs");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					diaryImageUrls.add(array.optString(i));
				}
			}
		}
		// Edit mode restores the form from diaryData; create mode applies the default slider, the
		// category header and a question.
		if (diaryData != null) {
			((TextView) findViewById(R.id.textview_titletext)).setText(getResources().getString(R.string.addnew_edit));
			fillFromDiary();
			// 进入编辑状态时，从接口获取数据后判断是否带有活动、成就
			showActivityCells();
		} else {
			timeSpentView.setModeAndThreshold(timeSpentMode, timeSpentThreshold);
			loadCategoryName(categoryId);
			requestQuestion();
		}
		// Applied after the edit/create branch so homework mode overrides the mode set there;
		// spendTime maps like homework_time: 2 gives position 3, 0 gives position 0.
		if (isFromHomework) {
			timeSpentThreshold = HOMEWORK_THRESHOLD;
			timeSpentMode = 1;
			timeSpentView.setModeAndThreshold(timeSpentMode, timeSpentThreshold);
			findViewById(R.id.view_subline).setVisibility(View.VISIBLE);
			findViewById(R.id.group_sub).setVisibility(View.VISIBLE);
			double homeworkTime = Double.parseDouble(getIntent().getStringExtra("spendTime"));
			if (homeworkTime == 0) {
				timeSpentView.selectPosition(this, 0);
			} else {
				timeSpentView.selectPosition(this, (int) (homeworkTime * 2) - 1);
			}
		}
		((EditText) findViewById(R.id.editview)).setOnTouchListener(new View.OnTouchListener() {
			// Touching the editor closes the mood grid; returning false lets the EditText handle
			// the touch as usual.
			@Override public boolean onTouch(View v, MotionEvent event) {
				hideMoodGrid();
				return false;
			}
		});
		((EditText) findViewById(R.id.editview)).addTextChangedListener(new TextWatcher() {
			// The watcher is attached after the prefill calls above, so text set by onCreate and
			// fillFromDiary does not count as a change.
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (diaryData != null) {
					edited = true;
				} else {
					changed = true;
				}
			}//改变的时候

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void afterTextChanged(Editable s) {
			}
		});
		loadIntentImage();
		loadModifyImages();
		initShareItems();

		findViewById(R.id.form_active2).setVisibility(View.GONE);
		checkFirstUse();
	}

	// Opens the date picker unless the screen came from homework or an attached activity or
	// achievement cell has a date longer than 11 characters; a plain yyyy-MM-dd value is 10 and
	// passes.
	public void onDateClick(View view) {
		if(isFromHomework){
			return;
		}

		if (activityCell != null) {
			if (activityCell.optJSONObject("cell_data") != null) {
				if (activityCell.optJSONObject("cell_data").optString("date").length() > 11) {//长度大于11
					showToast(getString(R.string.addnew_select_date_tip));
					return;
				}
			}
		}

		if (achievementCell != null) {
			if (achievementCell.optJSONObject("cell_data") != null) {
				if (achievementCell.optJSONObject("cell_data").optString("date").length() > 11) {//长度大于11
					showToast(getString(R.string.addnew_select_date_tip));
					return;
				}
			}
		}

		final DatePickerDialog2 dialog2 = new DatePickerDialog2(this, 106);
		dialog2.setOnDateSetListener(new DatePickerDialog2.OnDateSetListener() {

			@Override public void onDateSet(int y, int m, int d) {
				// The picked date is compared with today as a yyyyMMdd number; fixed-width digits
				// make numeric and calendar order agree. Example: month 3 and day 7 become "03"
				// and "07", and the hyphens are stripped before parsing.
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				String value = ((y > 9) ? (y + "") : ("0" + y)) + "-" + ((m > 9) ? (m + "") : ("0" + m)) + "-" + ((d > 9) ? (d + "") : ("0" + d));

				long currentDate = Long.parseLong(dateFormat.format(new Date()));

				// A future date shows a toast and keeps the dialog open.
				if (Long.parseLong(value.replaceAll("-", "")) > currentDate) {
					showToast(AddNewActivity.this.getResources().getString(R.string.addnew_date_above));
					return;
				}

				setDiaryDate(value);
				dialog2.dismiss();
			}
		});
		dialog2.show();
		Calendar calendar = Calendar.getInstance();
		// The picker opens at today when no date is set, otherwise at the stored date; Calendar
		// months are zero-based, hence the +1.
		if (diaryDate == null || diaryDate.equalsIgnoreCase("")) {
			dialog2.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
		} else {
			String[] d = diaryDate.split("-");
			try {
				dialog2.setDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}

	// When questions deleted elsewhere include the current one, the form falls back to a random
	// question.
	@Override public void onEventMainThread(EventMessage event) {
		super.onEventMainThread(event);

		if (event.type == EventType.Event_Del_Diary_Question) {
			ArrayList<String> list = (ArrayList<String>) event.data;

			if (list != null && list.size() > 0) {
				for (String id : list) {
					if (id.equalsIgnoreCase(questionId)) {
						questionId = RANDOM_QUESTION_ID;
						((TextView) findViewById(R.id.textview_question)).setText(getResources().getString(R.string.addquestion_random));
					}
				}
			}
		} else if (event.type == EventType.Event_ImageSelectResSave) {
		}

	}

	// Dispatches the form-bar buttons. Address and match do nothing once their cell exists, mood
	// toggles the grid only while no mood is chosen, and form_active6 flips publicShare and its
	// icon.
	public void onFormItemClick(View view) {
		hideMoodGrid();

		switch (view.getId()) {
			case R.id.form_active1://照片
				showPictureOptions();
				break;

			case R.id.form_active2://位置
				if (!addressSet) {
					openAddressSelect();//位置选择
				}
				break;

			case R.id.form_active3:
				// This checks matchSet, not achievementId; an attached achievement can also be
				// reopened through its own cell.
				if (!matchSet) {//成就
					openAchievementSelect();
				}
				break;

			case R.id.form_active4: //心情
				if (!moodSet) {
					moodVisible = !moodVisible;
					if (moodVisible) {//心情展示
						moodPager.setVisibility(View.VISIBLE);
						findViewById(R.id.line_mood).setVisibility(View.VISIBLE);
						DialogUtils.hideKeyboard(this);
					} else {
						moodPager.setVisibility(View.GONE);
						findViewById(R.id.line_mood).setVisibility(View.GONE);
					}
				}

				break;

			case R.id.form_active6:
				publicShare = !publicShare;
				findViewById(R.id.form_active6).setBackgroundResource(publicShare ?
						R.drawable.form_share_public :
						R.drawable.form_share_private);
				break;
			case R.id.form_active_activity:
				openActivitySelect();
				break;
		}
	}

	// Same discard rules as the back key, except that with nothing changed it finishes directly.
	public void onLeftClick(View v) {
		if (diaryData != null) {
			// 对话框
			new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.addnew_edit_abandon))
					.setNegativeButton(getResources().getString(R.string.cancel), null)
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
		} else if (changed) {
			new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.addnew_abandon))
					.setNegativeButton(getResources().getString(R.string.cancel), null)//取消
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})//确定
					.show();
		} else {
			finish();
		}

	}

	// Passes the current category id and header name to the question picker; the choice returns
	// with request code 1031.
	public void onQuestionClick(View view) {
		hideMoodGrid();

		Intent intent = new Intent(this, DiaryQuestionActivity.class);//问题
		intent.putExtra("cateId", categoryId);//分类
		intent.putExtra("questionCateName", ((TextView) findViewById(R.id.text_activity)).getText().toString());
		startActivityForResult(intent, 1031);
	}

	// Opens subject selection with request code 1007; the result sets subjectIds and the subject
	// label.
	public void onSubjectClick(View view) {
		hideMoodGrid();

		Intent intent = new Intent(this, SelectSubjectActivity.class);// 选择科目
		intent.putExtra("title", getString(R.string.addnew_subject));

		startActivityForResult(intent, 1007);
	}

	// Holder for one mood grid item, bound by the same index selectMood uses.
	class MoodCell extends BaseCellHolder {

		public MoodCell(Context context, int layoutId) {
			super(context, layoutId);
		}

		public void bindMood(int position) {
			((ImageView) itemView.findViewById(R.id.image)).setImageDrawable(moodDrawables.getDrawable(position));
			((TextView) itemView.findViewById(R.id.text)).setText(moodNames[position]);
		}
	}

	// Feeds shareItems to the grid, inflating a new view for every position instead of reusing
	// convertView.
	private class ShareAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shareItems == null ? 0 : shareItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(AddNewActivity.this).inflate(R.layout.content_share_grid_item_layout_one, null);

			ShareToolEntity entity = (ShareToolEntity) shareItems.get(position);

			TextView nameTv = (TextView) view.findViewById(R.id.name);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			nameTv.setText(entity.getName());

			imageView.setBackgroundResource(entity.getResId());
			return view;
		}
	}

	// Routes taps on the runtime cells by the ids set at inflation: match and achievement open the
	// achievement editor, activity the activity picker, and mood reopens the grid.
	class CellClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			System.out.println("id====" + v.getId());
			switch (v.getId()) {
				case CELL_ID_MATCH:
					//成就
					openAchievementSelect();
					break;

				case CELL_ID_ADDRESS:
					// 打卡位置
					openAddressSelect();
					break;

				case CELL_ID_MOOD:
					if (moodPager != null) {
						moodVisible = true;
						moodPager.setVisibility(View.VISIBLE);
						findViewById(R.id.line_mood).setVisibility(View.VISIBLE);
						DialogUtils.hideKeyboard(AddNewActivity.this);
					}
					break;
				case CELL_ID_ACTIVITY:
					//打卡活动
					openActivitySelect();
					break;

				case CELL_ID_ACHIEVEMENT:
					//成就
					openAchievementSelect();
					break;
			}
		}
	}
}
