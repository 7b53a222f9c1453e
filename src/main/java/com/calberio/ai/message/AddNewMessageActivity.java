/*
 * Composes and sends a message to a chosen set of recipients. The screen collects the recipients
 * as user ids and group codes, a recipient role held in identifyIndex, the delivery channels, the
 * text, attached images and videos, and optional meeting and reply settings, then builds request
 * parameters for one of two send calls. Sub-screens return their choices through onActivityResult,
 * which updates the shared fields userIds, codesJson, schoolIds, jitsiConfig and replyConfig. With
 * media attached, sending first goes through Base64UploadActivity, whose result replaces the
 * adapter data and then calls submitMessage. Server replies arrive in onResult2, which either
 * fills a default recipient selection from group layers or closes the screen after a successful
 * send.
 */
package com.calberio.ai.message;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.Selector;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.photoalbum.GridSpacingItemDecoration2;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.vod.MessageResourcesDialog;
import com.calberio.ai.vod.VodVideoListActivity;
import com.calberio.ai.widget.CustomFormCheckView;
import com.calberio.ai.widget.PictureDialog;
import com.calberio.ai.widget.SwitchButton;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.DateUtils;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.PictureSelectorHelper;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All compose state lives in fields of this activity. Results from the sub-screens come back under
 * request codes 1010, 10034, jitsiRequestCode, replyRequestCode and
 * Base64UploadActivity.REQUEST_CODE, and each is handled in onActivityResult.
 */
@SuppressLint("UseSparseArrays")
public class AddNewMessageActivity extends BaseActivity {

	/**
	 * Recipient user ids joined by commas with no trailing comma, for example "12,34". An empty
	 * value passes validation only when codesJson holds a non-empty array.
	 */
	private String userIds = "";
	/**
	 * JSON array string of selected group entries, each with a type and an id. Null, "" and "[]"
	 * all count as no group selected.
	 */
	private String codesJson;
	private JSONArray userIdsArray;
	/**
	 * Comma-joined school ids. Set only in applySelection when the launching intent has
	 * linkSchool, and null when no school ids were returned.
	 */
	private String schoolIds;

	/**
	 * Index into the identify_select_names and identify_select_colors arrays. submitMessage maps 0
	 * to all three roles, 1 to parent, 2 to student and 3 to teacher.
	 */
	private int identifyIndex;
	/**
	 * Toggled by form_importance and sent as "1" when on or "2" when off. sendEmailChecked feeds
	 * send_email in the same way.
	 */
	private boolean importantChecked = false;
	private boolean sendEmailChecked = false;

	/**
	 * These are declared as final int constants so they can serve as case labels in the
	 * onActivityResult switch.
	 */
	private final int jitsiRequestCode = 101;
	private final int replyRequestCode = 102;

	private PictureDialog pictureDialog;
	private RecyclerView mediaRecycler;
	private MediaGridAdapter mediaAdapter;
	private MessageResourcesDialog resourceDialog;
	/**
	 * Upper limit on attachments. Both pickers and the video list are given the remaining room,
	 * which is maxMediaCount minus the current count.
	 */
	private int maxMediaCount = 10;
	/**
	 * Starts as the adapter's list. After an upload, setData swaps in the returned list, so code
	 * reads attachments through getSelectedMedia rather than this field.
	 */
	private ArrayList<MediaBean> mediaList;

	private CustomFormCheckView patriarchCheck;
	private CustomFormCheckView studentCheck;
	private CustomFormCheckView appCheck;
	private CustomFormCheckView emailCheck;
	private LinearLayout replyContentLayout;
	private SwitchButton replySwitch;
	private LinearLayout replyValidDateLayout;
	private TextView replyValidDateText;
	private LinearLayout replyAreaDateLayout;
	private TextView replyAreaDateText;
	/**
	 * Holds what MessageReplySetActivity returned: isOpen, replyEndDate, and replyConfigJson with
	 * its hours array. It is reset to an empty object when the reply switch is turned off.
	 */
	private JSONObject replyConfig;
	private LinearLayout jitsiItemLayout;
	private TextView jitsiNameText;
	private TextView jitsiDateText;
	private SwitchButton jitsiSwitch;
	/**
	 * Holds what JitsimeetSetActivity returned: isOpen, name, startDate, endDate, isPassword and
	 * password. An empty object reads as closed.
	 */
	private JSONObject jitsiConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keyboard starts hidden, and the window pans rather than resizes when it opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_addnew_message);

		// initFormChecks also runs initRemind, which reads the sendRemind, userIds and codes
		// extras. It must therefore run before the identify and recipient setup below.
		initMediaRecycler();

		initFormChecks();

		// The role comes from the stored profile unless an identifyIndex extra overrides it. A
		// sendRemind launch always forces role 1. A negative value leaves the field at 0 and the
		// label unset.
		int defaultIdentifyIndex = getDefaultIdentifyIndex();
		if (getIntent().hasExtra("identifyIndex")) {
			defaultIdentifyIndex = getIntent().getIntExtra("identifyIndex", 0);
		}
		if (getIntent().getBooleanExtra("sendRemind", false)) {
			setIdentify(1);
		} else if (defaultIdentifyIndex >= 0) {
			setIdentify(defaultIdentifyIndex);
		}

		// Clears the shared Selector singleton so that search-user picks from an earlier compose
		// session do not enter applySelection.
		Selector.getInstance().cleanSelect();
		if (getIntent().getBooleanExtra("fromProfile", false)) {
			initFromProfile();
		}
		// When the caller passes userIds, the recipients are fixed. Otherwise loadGroupData asks
		// the server for group layers to prefill the recipients, except for group type 1.
		if (!getIntent().hasExtra("userIds")) {
			loadGroupData();
		}


		View publishView = findViewById(R.id.publish_btn);
		publishView.setBackground(DrawableUtils.createRoundBackground(context, Color.parseColor("#1c84ec"), 20));


		// Both calls create empty config objects. submitMessage and onActivityResult read
		// jitsiConfig and replyConfig without null checks, so these calls must stay in onCreate.
		initJitsiViews();
		initReplyViews();
	}

	private void initJitsiViews() {
		jitsiConfig = new JSONObject();
		jitsiSwitch = findViewById(R.id.jitsi_switch);
		// The switch is kept disabled so the user cannot flip it directly. Its state is only set
		// in code by enabling it briefly, setting checked, and disabling it again, and taps go to
		// the jitsi_switch_click overlay.
		jitsiSwitch.setEnabled(false);
		findViewById(R.id.jitsi_switch_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the meeting is closed, the settings screen opens with the current config,
				// and the result comes back under jitsiRequestCode. When it is open, a tap turns
				// it off and resets jitsiConfig, so submitMessage adds no meeting fields.
				boolean isOpen = jitsiConfig.optBoolean("isOpen");
				if (!isOpen) {
					Intent jitsiIntent = new Intent(context, JitsimeetSetActivity.class);
					jitsiIntent.putExtra("data", jitsiConfig.toString());
					startActivityForResult(jitsiIntent, jitsiRequestCode);
				} else {
					jitsiItemLayout.setVisibility(View.GONE);
					jitsiSwitch.setEnabled(true);
					jitsiSwitch.setChecked(false);
					jitsiSwitch.setEnabled(false);
					jitsiConfig = new JSONObject();
				}
			}
		});
		jitsiItemLayout = findViewById(R.id.jitsi_item_layout);
		jitsiItemLayout.setBackground(DrawableUtils.createRoundBackground(context, Color.WHITE, 5));
		// Tapping the meeting summary reopens the settings screen with the current config so it
		// can be edited.
		jitsiItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent jitsiIntent = new Intent(context, JitsimeetSetActivity.class);
				jitsiIntent.putExtra("data", jitsiConfig.toString());
				startActivityForResult(jitsiIntent, jitsiRequestCode);
			}
		});
		jitsiNameText = findViewById(R.id.jitsimeet_name_tv);
		jitsiDateText = findViewById(R.id.jitsimeet_date_tv);
		findViewById(R.id.meeting_desc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the manual URL from AppConfig in whatever app handles ACTION_VIEW for that
				// link.
				Uri uri = null;
				try {
					uri = Uri.parse(AppConfig.jitsiTeacherManualUrl);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "url error", Toast.LENGTH_SHORT).show();
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * The reply section shows only for userType 1 with the IM feature available. Otherwise it is
	 * hidden and the method returns early, leaving the reply views unset while replyConfig is an
	 * empty object, so every isOpen check reads false.
	 */
	private void initReplyViews() {
		replyConfig = new JSONObject();
		if (userType != 1 || !RequestParams.getInstance(this).hasIm()) {
			findViewById(R.id.reply_item_layout).setVisibility(View.GONE);
			return;
		}
		replyContentLayout = findViewById(R.id.reply_content_layout);
		replyContentLayout.setBackground(DrawableUtils.createRoundBackground(context, Color.WHITE, 5));
		replyValidDateLayout = findViewById(R.id.reply_valid_date_layout);
		replyValidDateText = findViewById(R.id.reply_valid_date_tv);
		replyAreaDateLayout = findViewById(R.id.reply_area_date_layout);
		replyAreaDateText = findViewById(R.id.reply_area_date_tv);
		replySwitch = findViewById(R.id.reply_switch);
		replySwitch.setEnabled(false);
		// Ties the visibility of the reply detail block to the switch state, so the programmatic
		// setChecked calls also show or hide it.
		replySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> replyContentLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE));
		// Uses the same open-or-clear pattern as the meeting switch. Closing the reply option
		// discards replyConfig, so no reply parameters are sent.
		findViewById(R.id.reply_switch_click).setOnClickListener(v -> {
			boolean isOpen = replyConfig.optBoolean("isOpen");
			if (!isOpen) {
				Intent replyIntent = new Intent(context, MessageReplySetActivity.class);
				replyIntent.putExtra("data", replyConfig.toString());
				startActivityForResult(replyIntent, replyRequestCode);
			} else {
				replyContentLayout.setVisibility(View.GONE);
				replySwitch.setEnabled(true);
				replySwitch.setChecked(false);
				replySwitch.setEnabled(false);
				replyConfig = new JSONObject();
			}
		});
		// Both date rows reopen the reply settings with the current config, and each result is
		// handled under replyRequestCode.
		replyValidDateLayout.setOnClickListener(v -> {
			Intent replyIntent = new Intent(context, MessageReplySetActivity.class);
			replyIntent.putExtra("data", replyConfig.toString());
			startActivityForResult(replyIntent, replyRequestCode);
		});
		replyAreaDateLayout.setOnClickListener(v -> {
			Intent replyIntent = new Intent(context, MessageReplySetActivity.class);
			replyIntent.putExtra("data", replyConfig.toString());
			startActivityForResult(replyIntent, replyRequestCode);
		});
	}

	/**
	 * Sets up the horizontal attachment strip. Its add tile opens the resource chooser, and
	 * tapping an image opens the photo viewer with only the images.
	 */
	private void initMediaRecycler() {
		mediaRecycler = (RecyclerView) findViewById(R.id.recycler);
		mediaRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		// Change animations are turned off so that items rebound by notifyDataSetChanged do not
		// cross-fade.
		RecyclerView.ItemAnimator animator = mediaRecycler.getItemAnimator();
		if (animator != null) {
			((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		}

		int itemSpacing = DensityUtils.dpToPx(context, 8.0F);
		mediaRecycler.addItemDecoration(new GridSpacingItemDecoration2(itemSpacing));

		mediaList = new ArrayList<>();
		mediaAdapter = new MediaGridAdapter(context, mediaList);
		mediaAdapter.setMaxCount(maxMediaCount);
		// Each tile is sized to a quarter of the screen width.
		mediaAdapter.setSizeOptions(true, ScreenUtils.getScreenWidth(context) / 4);
		mediaAdapter.setMode(7);
		mediaRecycler.setAdapter(mediaAdapter);
		mediaAdapter.setOnItemClickListener(new MediaGridAdapter.ItemClickListener() {
			@Override
			public void onAddClick() {
				showResourceDialog();
			}

			@Override
			public void onItemClick(View view, int position) {
				// Converts the tapped position among all attachments into a position among images
				// only. For example, with data [image, video, image], tapping position 2 gives
				// imgList of two images and newPosition 1.
				ArrayList<MediaBean> data = getSelectedMedia();
				int mediaType = data.get(position).getMediaType();
				// only images open in the photo viewer
				if (mediaType != 1) {
					return;
				}
				ArrayList<MediaBean> imgList = new ArrayList<>();
				int newPosition = 0;
				for (int i = 0; i < data.size(); i++) {
					MediaBean bean = data.get(i);
					if (bean.getMediaType() == 1) {
						imgList.add(bean);
						if (position == i) {
							newPosition = imgList.size() - 1;
						}
					}
				}
				Intent intent = new Intent(context, PhotoViewerActivity.class);
				intent.putParcelableArrayListExtra("mediaList", imgList);
				intent.putExtra("position", newPosition);
				intent.putExtra("isEdit", true);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
			}
		});
	}

	/**
	 * All four option checks start checked and 120dp wide. Validation later needs at least one of
	 * student or patriarch and at least one of app or email.
	 */
	private void initFormChecks() {
		patriarchCheck = (CustomFormCheckView) findViewById(R.id.formcheck_patriarch);
		studentCheck = (CustomFormCheckView) findViewById(R.id.formcheck_student);
		appCheck = (CustomFormCheckView) findViewById(R.id.formcheck_app);
		emailCheck = (CustomFormCheckView) findViewById(R.id.formcheck_email);
		patriarchCheck.setCheck(true);
		studentCheck.setCheck(true);
		appCheck.setCheck(true);
		emailCheck.setCheck(true);
		patriarchCheck.setRootViewWidth(DensityUtils.dpToPx(AddNewMessageActivity.this, 120.0F));
		studentCheck.setRootViewWidth(DensityUtils.dpToPx(AddNewMessageActivity.this, 120.0F));
		appCheck.setRootViewWidth(DensityUtils.dpToPx(AddNewMessageActivity.this, 120.0F));
		emailCheck.setRootViewWidth(DensityUtils.dpToPx(AddNewMessageActivity.this, 120.0F));
		patriarchCheck.init(AddNewMessageActivity.this, 0, getResources().getString(R.string.addnew_msg_patriarch));
		studentCheck.init(AddNewMessageActivity.this, 0, getResources().getString(R.string.addnew_msg_student));
		appCheck.init(AddNewMessageActivity.this, 0, getResources().getString(R.string.addnew_msg_app));
		emailCheck.init(AddNewMessageActivity.this, 0, getResources().getString(R.string.addnew_msg_email));

		initRemind();
	}

	/**
	 * Fixes the recipients when the screen is opened from a profile. It locks the recipient row,
	 * sets the role to parent, and shows parentNum followed by the parent label. userIds is read
	 * as a single string extra, and a missing extra makes it null, which validation treats as
	 * empty.
	 */
	private void initFromProfile() {
		findViewById(R.id.group_activity).setEnabled(false);
		int index = 1;
		setIdentify(index);
		int parentNum = getIntent().getIntExtra("parentNum", 0);
		TextView activityText = (TextView) findViewById(R.id.text_activity);
		activityText.setText(parentNum + getString(R.string.user_type_parent));
		userIds = getIntent().getStringExtra("userIds");
	}

	/**
	 * 发送提醒时，收件人固定，不能修改群组
	 */
	private void initRemind() {
		// The ids are joined with commas and the trailing comma is cut off. For example, ["5","9"]
		// becomes "5,9," and then "5,9".
		if (getIntent().getBooleanExtra("sendRemind", false)) {
			patriarchCheck.setCheck(true);

			findViewById(R.id.group_activity).setEnabled(false);
			findViewById(R.id.hint_rightico).setVisibility(View.INVISIBLE);
			findViewById(R.id.group_identify).setVisibility(View.GONE);
			findViewById(R.id.line_identify).setVisibility(View.GONE);

			((TextView) findViewById(R.id.textview_title)).setText(getResources().getString(R.string.addnew_userremind));
			ArrayList<String> userIdList = getIntent().getStringArrayListExtra("userIds");
			if (userIdList != null && userIdList.size() > 0) {
				((TextView) findViewById(R.id.text_activity)).setText(userIdList.size() + getResources().getString(R.string.addnew_userremind_usernum));
				for (String s : userIdList) {
					this.userIds += s + ",";
				}
			}

			// The contains(",") check makes sure the cut happens only when a separator was
			// appended, so an empty userIds stays "".
			if (userIds != null && userIds.contains(",")) {
				userIds = userIds.substring(0, userIds.length() - 1);
			}

			// A missing or unparsable codes extra is caught, and codesJson keeps its previous
			// value.
			try {
				JSONArray codesArray = new JSONArray(getIntent().getStringExtra("codes"));
				codesJson = codesArray.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Group type 1 skips the prefill. For any other type, a loading dialog opens and the group
	 * layers for groups_id are requested. The reply is handled under TaskType_GroupsLayers in
	 * onResult2, which closes the dialog.
	 */
	private void loadGroupData() {
		int groupType = getIntent().getIntExtra("type", 0);
		Logger.info("====groupType :" + groupType);
		if (groupType != 1) {
			showLoading(DIALOG_LOADING_FINISHABLE);
			int groups_id = getIntent().getIntExtra("groups_id", 0);
			RequestParams.getInstance(this).startTask(RequestParams.buildGroupsLayersParams("" + groups_id), this);
		}
	}

	/**
	 * The index must be valid for both resource arrays, or an ArrayIndexOutOfBoundsException is
	 * thrown. The label text and its rounded background colour both come from that index.
	 */
	private void setIdentify(int index) {
		identifyIndex = index;
		String[] colorList = getResources().getStringArray(R.array.identify_select_colors);
		String[] nameList = getResources().getStringArray(R.array.identify_select_names);
		TextView identifyText = (TextView) findViewById(R.id.text_identify);
		identifyText.setText(nameList[index]);
		identifyText.setBackground(DrawableUtils.createRoundBackground(context, Color.parseColor(colorList[index]), 8));
	}

	public void onLeftClick(View v) {
		finish();
	}

	/**
	 * Opens SelectUserActivity with the launch extras and the current role. The result comes back
	 * under request code 1010 and goes to applySelection.
	 */
	public void onLayoutEventClick(View v) {
		getIntent().getIntExtra("type", 0);
		Intent intent = new Intent(this, SelectUserActivity.class);
		intent.putExtra("linkSchool", getIntent().getBooleanExtra("linkSchool", false));
		intent.putExtra("groups_id", getIntent().getIntExtra("groups_id", 0));
		intent.putExtra("title", getIntent().getStringExtra("title"));
		intent.putExtra("type", getIntent().getIntExtra("type", 0));
		intent.putExtra("identifyIndex", identifyIndex);
		// "clean" is set to false whenever users or group codes are already selected, so the
		// selector keeps them. With nothing selected, the extra is left out.
		if (userIds == null || userIds.equalsIgnoreCase("")) {
			if (codesJson != null && !codesJson.equalsIgnoreCase("")) {
				intent.putExtra("clean", false);
				System.out.println("===no clean");
			}
		} else {
			intent.putExtra("clean", false);
			System.out.println("===no clean");
		}

		startActivityForResult(intent, 1010);
	}
	
	/**
	 * Runs the same checks, in the same order, as the start of submitMessage, and stops at the
	 * first failure with a toast. It runs before an upload so that an invalid form never starts
	 * one.
	 */
	private boolean checkInputValid() {
		String activityString = ((TextView) findViewById(R.id.text_activity)).getText().toString();
		// The recipient label must have a non-space character. A label built by applySelection
		// from zero selections is empty.
		if (activityString == null || activityString.replaceAll(" ","").length() == 0) {
			Toast.makeText(AddNewMessageActivity.this, getResources().getString(R.string.addnew_msg_null_user), Toast.LENGTH_SHORT).show();
			return false;
		}

		if ((userIds == null || userIds.equalsIgnoreCase(""))
				&& (codesJson == null || codesJson.equalsIgnoreCase("") || codesJson.equalsIgnoreCase("[]"))) {
			Toast.makeText(AddNewMessageActivity.this, getResources().getString(R.string.addnew_msg_null_user), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (!studentCheck.isChecked() && !patriarchCheck.isChecked()) {
			Toast.makeText(AddNewMessageActivity.this, getResources().getString(R.string.addnew_msg_null_identify), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!appCheck.isChecked() && !emailCheck.isChecked()) {
			Toast.makeText(AddNewMessageActivity.this, getResources().getString(R.string.addnew_msg_null_type), Toast.LENGTH_SHORT).show();
			return false;
		}

		String news_title = ((EditText) findViewById(R.id.editview)).getText().toString().trim();
		if (DialogUtils.isBlank(news_title)) {
			Toast.makeText(AddNewMessageActivity.this, getResources().getString(R.string.addnew_msg_null_content), Toast.LENGTH_SHORT).show();
			return false;
		}

		// The limit counts UTF-16 chars of the trimmed text, so 1000 is the largest accepted
		// length.
		if (news_title.length() > 1000) {
			Toast.makeText(AddNewMessageActivity.this, getResources().getString(R.string.addnew_msg_max), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Routes clicks by view id. The attach row offers videos through the resource dialog only when
	 * the account has video enabled, and otherwise goes straight to the picture dialog.
	 */
	public void onFormItemClick(View view) {
		int resId = view.getId();
		if (resId == R.id.form_active1) {
			boolean resourceAllowed = RequestParams.getInstance(this).hasVideo();
			if (resourceAllowed) {
				showResourceDialog();
			} else {
				showPictureDialog();
			}
		} else if (resId == R.id.form_importance) {
			// Each tap flips the flag. The icon and the importance tip follow the new value.
			importantChecked = !importantChecked;
			int resDrawable = importantChecked ? R.drawable.form_check_red_on : R.drawable.form_check_off;
			View icoImportance = findViewById(R.id.ico_importance);
			icoImportance.setBackgroundResource(resDrawable);
			View importanceTip = findViewById(R.id.importance_layout);
			importanceTip.setVisibility(importantChecked ? View.VISIBLE : View.GONE);

		} else if (resId == R.id.form_send_email) {
			// Only the icon reflects this flag. It is read in submitMessage when send_email is
			// built.
			sendEmailChecked = !sendEmailChecked;
			int resDrawable = sendEmailChecked ? R.drawable.form_check_red_on : R.drawable.form_check_off;
			View icoSendEmail = findViewById(R.id.ico_send_email);
			icoSendEmail.setBackgroundResource(resDrawable);
		}
	}

	/**
	 * The dialog is built once and reused. Choosing video opens the video list in checking mode
	 * with the remaining room as max. For example, 10 - 3 = 7, and the picks come back under
	 * request code 10034.
	 */
	private void showResourceDialog() {
		if (resourceDialog == null) {
			resourceDialog = new MessageResourcesDialog(this);
			resourceDialog.setListener(new MessageResourcesDialog.OnResourceSelectedListener() {
				@Override
				public void onResourceSelected(int type) {
					if (type == R.id.picture_layout) {
						showPictureDialog();
					} else if (type == R.id.video_layout) {
						Intent activityIntent = new Intent(AddNewMessageActivity.this, VodVideoListActivity.class);
						activityIntent.putExtra("isCheck", true);
						activityIntent.putExtra("max", maxMediaCount - mediaAdapter.getData().size());
						startActivityForResult(activityIntent, 10034);
					}
				}
			});
		}
		resourceDialog.show();
	}

	/**
	 * The dialog is built once and reused. Item 1 opens the camera, item 2 opens the system
	 * gallery, and item 3 only closes the dialog.
	 */
	private void showPictureDialog() {
		if (pictureDialog == null) {
			pictureDialog = new PictureDialog(this);
			pictureDialog.setListener(new PictureDialog.OnPictureItemClickListener() {
				@Override
				public void onPictureItemClick(int type) {
					if (type == R.id.dialog_item1) {
						openCameraPicker();
					} else if (type == R.id.dialog_item2) {
						openGalleryPicker();

					} else if (type == R.id.dialog_item3) {
						pictureDialog.dismiss();
					}
				}
			});

		}
		pictureDialog.show();
	}

	/**
	 * Replaces any filters on the field with one that drops each inserted chunk containing a
	 * listed ASCII or full-width punctuation mark. Pasting "hi!" inserts nothing, while returning
	 * null keeps other input as typed. The pattern is compiled again on every call.
	 */
	public static void addContentFilter(EditText editText) {
		editText.setFilters(new InputFilter[]{new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start,
									   int end, Spanned dest, int dstart, int dend) {
				Pattern emoji = Pattern
						.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
				Matcher emojiMatcher = emoji.matcher(source.toString());
				if (emojiMatcher.find()) {
					return "";
				}
				return null;
			}
		}});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are processed. Any other result skips the switch and goes
		// straight to the delayed divider update below.
		if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				// Each picked video becomes a type-2 MediaBean whose duration in seconds is
				// formatted by formatDuration. The raw JSON is kept for submitMessage. Nothing is
				// trimmed here, since the video list was given the remaining room as its max. A
				// missing or malformed checkData is caught, and nothing is added.
				case 10034:
					try {
						List<MediaBean> beanList = new ArrayList<>();
						String checkData = data.getStringExtra("checkData");
						JSONArray jsonArray = new JSONArray(checkData);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.optJSONObject(i);
							MediaBean mediaBean = new MediaBean();
							mediaBean.setMediaType(2);
							mediaBean.setCoverUrl(jsonObject.optString("coverUrl"));
							mediaBean.setFileId(jsonObject.optString("fileId"));
							mediaBean.setDuration(formatDuration(jsonObject.optInt("duration")));
							mediaBean.setJsonString(jsonObject.toString());
							beanList.add(mediaBean);
						}
						mediaAdapter.getData().addAll(beanList);
						mediaAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1010:
					if (data != null) {
						applySelection(data);
					}
					break;
				// The upload result replaces the adapter data, and submitMessage sends at once. It
				// runs its own validation again before building the request.
				case Base64UploadActivity.REQUEST_CODE:
					ArrayList<MediaBean> result = data.getParcelableArrayListExtra("mediaList");
					mediaAdapter.setData(result);

					submitMessage();
					break;
				case jitsiRequestCode:
					try {
						// If parsing throws, the assignment never happens, so the previous
						// jitsiConfig stays. Otherwise the switch mirrors isOpen, and the summary
						// shows the name and start date.
						jitsiConfig = new JSONObject(data.getStringExtra("data"));
						boolean isOpen = jitsiConfig.optBoolean("isOpen");
						jitsiSwitch.setEnabled(true);
						jitsiSwitch.setChecked(isOpen);
						jitsiSwitch.setEnabled(false);

						if (isOpen) {
							jitsiItemLayout.setVisibility(View.VISIBLE);
							jitsiNameText.setText(jitsiConfig.optString("name"));
							jitsiDateText.setText(jitsiConfig.optString("startDate"));
						} else {
							jitsiItemLayout.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case replyRequestCode:
					try {
						replyConfig = new JSONObject(data.getStringExtra("data"));
						boolean isOpen = replyConfig.optBoolean("isOpen");
						replySwitch.setEnabled(true);
						replySwitch.setChecked(isOpen);
						replySwitch.setEnabled(false);
						if (isOpen) {
							replyContentLayout.setVisibility(View.VISIBLE);
							replyValidDateText.setText(String.format(getString(R.string.im_reply_expire_on), replyConfig.optString("replyEndDate")));
							// The result is expected to carry replyConfigJson whenever isOpen is
							// true. The hours are joined as "start-end;".
							JSONArray hoursArray = replyConfig.optJSONObject("replyConfigJson").optJSONArray("hours");
							String area = "";
							if (hoursArray != null) {
								for (int i = 0; i < hoursArray.length(); i++) {
									JSONObject hourItem = hoursArray.optJSONObject(i);
									area += hourItem.optString("startTime") + "-" + hourItem.optString("endTime") + ";";
								}
							}
							// The trailing semicolon is dropped. For example, two ranges give
							// "08:00-12:00;14:00-18:00", and no ranges leave an empty label.
							if (!TextUtils.isEmpty(area)) {
								replyAreaDateText.setText(area.substring(0, area.length() - 1));
							} else {
								replyAreaDateText.setText(area);
							}
						} else {
							replyContentLayout.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}

		}

		// One second after any result, including a cancel, the divider under the attachments is
		// shown if there is at least one attachment and hidden otherwise.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!getSelectedMedia().isEmpty()) {
					findViewById(R.id.picture_line).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.picture_line).setVisibility(View.GONE);
				}
			}
		}, 1000);
	}

	/**
	 * 将秒数格式化为时长字符串（mm:ss 或 HH:mm:ss）。
	 *
	 * @return 格式化后的时长
	 */
	public static String formatDuration(int value) {
		// Values of 3600 seconds or more use an hours field. For example, 75 gives "01:15" and
		// 3725 gives "01:02:05".
		SimpleDateFormat format = null;
		if (value >= 3600) {
			format = new SimpleDateFormat("HH:mm:ss");
		} else {
			format = new SimpleDateFormat("mm:ss");
		}
		// The value becomes milliseconds, and SimpleDateFormat formats a Number as epoch
		// milliseconds. Formatting in GMT keeps the local time zone from shifting the result.
		value *= 1000;
		format.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return format.format(value);
	}

	/**
	 * Rebuilds the recipient state from a selector result. It resets userIds and codesJson,
	 * applies the returned role, merges the picked ids with Selector search users, counts group
	 * codes by type, collects school ids when linkSchool is set, and writes a summary label.
	 */
	private void applySelection(Intent intent) {
		int gradeNum = 0;
		int classNum = 0;
		int groupNum = 0;
		String typeString = "";

		int groupTotal = 0;
		Logger.info("=== userids: " + intent.getIntegerArrayListExtra("userIds"));
		Logger.info("=== codes: " + intent.getStringExtra("codes"));
		userIds = "";
		codesJson = "";
		identifyIndex = intent.getIntExtra("identifyIndex", 0);
		setIdentify(identifyIndex);
		ArrayList<String> ids = intent.getStringArrayListExtra("userIds");
		// A missing list is replaced with an empty one, so the later loops and the size check need
		// no null test.
		ids = (ids == null) ? new ArrayList<String>() : ids;

		JSONArray searchUser = Selector.getInstance().getSearchUser();
		// The people count is groupMemberSelect plus the number of search users. For example, 5
		// plus two search users gives 7.
		groupTotal += intent.getIntExtra("groupMemberSelect", 0);
		if (searchUser != null && searchUser.length() > 0) {
			for (int i = 0; i < searchUser.length(); i++) {
				JSONObject item = searchUser.optJSONObject(i);
				if (item != null) {
					ids.add(item.optString("userid"));
				}
			}
			groupTotal += searchUser.length();
		}

		if (ids != null && ids.size() > 0) {
			userIds = "";
			for (String id : ids) {
				userIds += id + ",";
			}
		}

		if (userIds != null && userIds.contains(",")) {
			userIds = userIds.substring(0, userIds.length() - 1);
		}

		JSONArray codesArray = null;
		try {
			// On a missing or bad codes extra, codesJson stays "" from the reset above, and the
			// null codesArray skips the counting.
			codesArray = new JSONArray(intent.getStringExtra("codes"));
			codesJson = codesArray.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (codesArray != null && codesArray.length() > 0) {
			for (int i = 0; i < codesArray.length(); i++) {
				JSONObject tempObject = codesArray.optJSONObject(i);
				if (tempObject != null) {
					int typeId = tempObject.optInt("type");
					// Types 1, 2 and 3 count grades, classes and groups. Type 4 only sets the
					// admin label, and any other type is ignored.
					switch (typeId) {

						case 1:
							gradeNum++;
							break;
						case 2:
							classNum++;
							break;
						case 3:
							groupNum++;
							break;
						case 4:
							typeString = getString(R.string.identify_admin);
							break;
					}
				}
			}
		}
		ArrayList<String> school_ids = null;
		if (getIntent().getBooleanExtra("linkSchool", false)) {
			school_ids = intent.getStringArrayListExtra("schoolIds");
			// schoolIds is reset on every selection, so an empty result clears the previous
			// schools.
			schoolIds = null;
			if (school_ids != null && school_ids.size() > 0) {
				schoolIds = "";
				for (String id : school_ids) {
					schoolIds += id + ",";
				}
				schoolIds = schoolIds.substring(0, schoolIds.length() - 1);
			}
			System.out.println("------sd " + schoolIds);
		}

		String showtext = "";
		// Groups other than type 1 show only the people count. Type 1 lists each non-zero count.
		// For example, 2 grades, 1 class and 3 users give "2…,1…,3…".
		if (getIntent().getIntExtra("type", 0) != 1) {
			showtext = groupTotal + getString(R.string.addnew_msg_select_people);
		} else {
			if (gradeNum != 0) {
				showtext += gradeNum + getString(R.string.addnew_msg_select_grade) + ",";
			}
			if (classNum != 0) {
				showtext += classNum + getString(R.string.addnew_msg_select_class)+",";
			}
			if (groupNum != 0) {
				showtext += groupNum + getString(R.string.addnew_msg_select_group)+",";
			}
			if (ids.size() > 0) {
				showtext += ids.size() + getString(R.string.addnew_msg_select_people)+",";
			}
			if (school_ids != null && school_ids.size() > 0) {
				showtext += school_ids.size() + getString(R.string.addnew_msg_select_school) + ",";
			}
            if (!"".equalsIgnoreCase(typeString)) {
                showtext += typeString+",";
            }
		}
		// Removes the comma left after the last part.
		if (showtext.endsWith(",")) {
			showtext = showtext.substring(0, showtext.lastIndexOf(","));
		}
		((TextView) findViewById(R.id.text_activity)).setText(showtext);
	}

	/**
	 * Picks a role from the send_teacher, send_parent and send_student profile flags. Exactly one
	 * flag equal to 1 selects that role: parent 1, student 2, teacher 3. No flags, or several,
	 * give 0. For example, teacher 1 with parent 1 gives 0.
	 */
	public int getDefaultIdentifyIndex() {
		JSONObject profile = RequestParams.getInstance(this).loadUserInfo();
		int teacher = profile.optInt("send_teacher");
		int parent = profile.optInt("send_parent");
		int student = profile.optInt("send_student");
		boolean isParent = teacher != 1 && parent == 1 && student != 1;
		int index;
		if (isParent) {
			index = 1;
		} else {
			index = 0;
		}

		if (teacher != 1 && parent != 1 && student == 1) {
			index = 2;
		}
		if (teacher == 1 && parent != 1 && student != 1) {
			index = 3;
		}
		return index;
	}

	/**
	 * Validates the form again, because it is reached both directly and after an upload. It then
	 * builds the shared extra params and video info and sends through the schools request when
	 * linkSchool is set, or the user request otherwise. The reply arrives in onResult2.
	 */
	private void submitMessage() {
		String activityString = ((TextView) findViewById(R.id.text_activity)).getText().toString();
		if (activityString == null || activityString.replaceAll(" ","").length() == 0) {
			Toast.makeText(AddNewMessageActivity.this, getResources().getString(R.string.addnew_msg_null_user), Toast.LENGTH_SHORT).show();
			return;
		}

		if ((userIds == null || userIds.equalsIgnoreCase(""))
				&& (codesJson == null || codesJson.equalsIgnoreCase("") || codesJson.equalsIgnoreCase("[]"))) {
			Toast.makeText(AddNewMessageActivity.this, getResources().getString(R.string.addnew_msg_null_user), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!studentCheck.isChecked() && !patriarchCheck.isChecked()) {
			Toast.makeText(AddNewMessageActivity.this, getResources().getString(R.string.addnew_msg_null_identify), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!appCheck.isChecked() && !emailCheck.isChecked()) {
			Toast.makeText(AddNewMessageActivity.this, getResources().getString(R.string.addnew_msg_null_type), Toast.LENGTH_SHORT).show();
			return;
		}

		String news_title = ((EditText) findViewById(R.id.editview)).getText()
				.toString().trim();
		if (DialogUtils.isBlank(news_title)) {
			Toast.makeText(AddNewMessageActivity.this, getResources()
					.getString(R.string.addnew_msg_null_content),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (news_title.length() > 1000) {
			Toast.makeText(AddNewMessageActivity.this, getResources()
					.getString(R.string.addnew_msg_max), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		HashMap<String, String> extraParams = new HashMap<String, String>();
		// "imgs" lists every attachment's file path, videos included, joined by commas. For
		// example, paths a and b give "a,b", and an empty list sends "".
		ArrayList<MediaBean> list = getSelectedMedia();
		List<JSONObject> videoList = new ArrayList<>();
		if (list != null) {
			String ids = "";
			for (int i = 0; i < list.size(); i++) {
				MediaBean bean = list.get(i);
				ids += bean.getFilePath() + ",";
				if (bean.getMediaType() == 2) {
					try {
						JSONObject jsonObject = new JSONObject(bean.getJsonString());
						videoList.add(jsonObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			extraParams.put("imgs", !TextUtils.isEmpty(ids) ? ids.substring(0, ids.length() - 1) : ids);
		}


		// videoObject maps each fileId to a copy of selected fields from the stored JSON. A video
		// whose JSON fails to parse is left out. Two videos with the same fileId keep only the
		// later one.
		JSONObject videoObject = null;
		if (!videoList.isEmpty()) {
			videoObject = new JSONObject();
			for (int i = 0; i < videoList.size(); i++) {
				try {
					JSONObject original = videoList.get(i);
					JSONObject videoInfo = new JSONObject();
					videoInfo.put("appId", original.optInt("appId"));
					videoInfo.put("duration", original.optString("duration"));
					videoInfo.put("coverUrl", original.optString("coverUrl"));
					videoInfo.put("fileId", original.optString("fileId"));
					videoInfo.put("fileSize", original.optInt("fileSize"));
					videoInfo.put("id", original.optInt("id"));
					videoInfo.put("fileName", original.optString("fileName"));
					videoInfo.put("phaseNames_en", original.optString("phaseNames_en"));
					videoInfo.put("courseName_en", original.optString("courseName_en"));
					videoInfo.put("phaseNames_zh", original.optString("phaseNames_zh"));
					videoInfo.put("courseName_zh", original.optString("courseName_zh"));
					videoInfo.put("mediaInfoJson", original.optString("mediaInfoJson"));
					videoInfo.put("play_status", original.optInt("play_status"));
					// A list field is copied only when its string form is non-empty. With
					// org.json, putting a null array removes the key rather than storing null.
					if (!TextUtils.isEmpty(original.optString("categoryList_en"))) {
						videoInfo.put("categoryList_en", original.optJSONArray("categoryList_en"));
					}
					if (!TextUtils.isEmpty(original.optString("categoryList_zh"))) {
						videoInfo.put("categoryList_zh", original.optJSONArray("categoryList_zh"));
					}
					if (!TextUtils.isEmpty(original.optString("unitList_en"))) {
						videoInfo.put("unitList_en", original.optJSONArray("unitList_en"));
					}
					if (!TextUtils.isEmpty(original.optString("unitList_zh"))) {
						videoInfo.put("unitList_zh", original.optJSONArray("unitList_zh"));
					}

					videoObject.put(original.optString("fileId"), videoInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		extraParams.put("send_app", appCheck.isChecked() ? "1" : "2");
		// The email flag follows the importance-style toggle, or is set when the app option is off:
		// validation then leaves email as the only channel chosen.
		extraParams.put("send_email", (sendEmailChecked || !appCheck.isChecked()) ? "1" : "2");
		// Role 0 sends to students, parents and teachers. Any other role sends to exactly one of
		// them, and role values outside 1 to 3 send to none.
		if (identifyIndex == 0) {
			extraParams.put("send_student", "1");
			extraParams.put("send_parent", "1");
			extraParams.put("send_teacher", "1");
		} else {
			extraParams.put("send_parent", identifyIndex == 1 ? "1" : "2");
			extraParams.put("send_student", identifyIndex == 2 ? "1" : "2");
			extraParams.put("send_teacher", identifyIndex == 3 ? "1" : "2");
		}

		// A reminder never goes to students, whatever role was chosen.
		if (getIntent().getBooleanExtra("sendRemind", false)) {
			extraParams.put("send_student", "2");
		}

		// The schools request carries schoolIds, while the user request carries userIds and
		// dataId. Both add meeting fields only when the meeting is open, with the password only
		// when isPassword is set. The video info is added whenever a video is attached.
		if (getIntent().getBooleanExtra("linkSchool", false)) {
			HashMap<String, Object> params = RequestParams.sendDeptsParams(news_title, importantChecked ? "1" : "2", schoolIds, codesJson, "" + getIntent().getIntExtra("groups_id", 0), extraParams);
			if (jitsiConfig.optBoolean("isOpen")) {
				params.put("params_meeting.title", jitsiConfig.optString("name"));
				params.put("params_meeting.start_time", jitsiConfig.optString("startDate"));
				params.put("params_meeting.end_time", jitsiConfig.optString("endDate"));
				if (jitsiConfig.optBoolean("isPassword")) {
					params.put("params_meeting.pwd", jitsiConfig.optString("password"));
				}
				if (videoObject != null) {
					params.put("params_video_info_json", videoObject.toString());
				}

			}
			if (replyConfig.optBoolean("isOpen")) {
				// replyConfigJson is assumed to be present whenever isOpen is true.
				params.put("params_hasReply", 1);
				params.put("params_replyConfigJson", replyConfig.optJSONObject("replyConfigJson").toString());
				params.put("params_replyEndDate", replyConfig.optString("replyEndDate"));
			}
			if (videoObject != null) {
				params.put("params_video_info_json", videoObject.toString());
			}
			showLoading(DIALOG_LOADING_FINISHABLE);
			RequestParams.getInstance(AddNewMessageActivity.this).startTask(params, AddNewMessageActivity.this);
		} else {
			HashMap<String, Object> params = RequestParams.buildMessageSendParams(news_title, importantChecked ? "1" : "2", userIds, codesJson, "" + getIntent().getIntExtra("groups_id", 0), "" + getIntent().getIntExtra("dataId", 0), extraParams);
			if (jitsiConfig.optBoolean("isOpen")) {
				showLoading(DIALOG_LOADING_FINISHABLE);
				params.put("params_meeting.title", jitsiConfig.optString("name"));
				params.put("params_meeting.start_time", jitsiConfig.optString("startDate"));
				params.put("params_meeting.end_time", jitsiConfig.optString("endDate"));
				if (jitsiConfig.optBoolean("isPassword")) {
					params.put("params_meeting.pwd", jitsiConfig.optString("password"));
				}
			}
			if (replyConfig.optBoolean("isOpen")) {
				params.put("params_hasReply", 1);
				params.put("params_replyConfigJson", replyConfig.optJSONObject("replyConfigJson").toString());
				params.put("params_replyEndDate", replyConfig.optString("replyEndDate"));
			}
			if (videoObject != null) {
				params.put("params_video_info_json", videoObject.toString());
			}
			showLoading(DIALOG_LOADING_FINISHABLE);
			RequestParams.getInstance(AddNewMessageActivity.this).startTask(params, AddNewMessageActivity.this);
		}

	}

	/**
	 * Closes the loading dialog for every task, then stops on a null result, or shows the message
	 * when the result is an Error.
	 */
	@Override
	public void onResult2(ApiTask.TaskType taskType, Object result) {
		super.onResult2(taskType, result);
		removeDialog(DIALOG_LOADING_FINISHABLE);

		if (result == null) {
			return;
		}
		if (result instanceof Error) {
			String errorString = ((Error) (result)).getMessage();
			Toast.makeText(AddNewMessageActivity.this, errorString, Toast.LENGTH_SHORT).show();
			return;
		}

		JSONObject obj = null;
		if (result instanceof JSONObject) {
			obj = (JSONObject) result;
		}
		switch (taskType) {
			// Walks the two-level cates tree and keeps entries with num above 0 that fit the
			// current role. Role 0 keeps all, roles 1 and 2 keep user_type 2 or 3, and role 3
			// keeps user_type 3. Each kept entry adds a {type, id} code and its num to the total.
			case TaskType_GroupsLayers:
				if (obj != null && obj.has("cates")) {
					JSONArray catesArray = obj.optJSONArray("cates");
					if (catesArray != null && catesArray.length() > 0) {
						int groupTotal = 0;
						int identity = identifyIndex;
						JSONArray selectedCates = new JSONArray();
						for (int i = 0;i < catesArray.length();i++) {
							JSONObject classArray = catesArray.optJSONObject(i);
							if (classArray != null && classArray != null && classArray.optJSONArray("cates") != null) {
								JSONArray classData = classArray.optJSONArray("cates");
								for (int j = 0;j < classData.length();j++) {
									JSONObject item = classData.optJSONObject(j);
									if (item != null && item.optInt("num") > 0) {
										int user_type = item.optInt("user_type");
										switch (identity) {
											case 0:
												JSONObject selectItem = new JSONObject();
												try {
													selectItem.put("type", ""+item.optInt("type"));
													selectItem.put("id", ""+item.optString("id"));
													selectedCates.put(selectItem);
												} catch (JSONException e) {
													e.printStackTrace();
												}
												groupTotal += item.optInt("num");
												break;
											case 1:
											case 2:
												if (user_type == 3 ||user_type == 2) {
													JSONObject selectItem1 = new JSONObject();
													try {
														selectItem1.put("type", ""+item.optInt("type"));
														selectItem1.put("id", ""+item.optString("id"));
														selectedCates.put(selectItem1);
													} catch (JSONException e) {
														e.printStackTrace();
													}
													groupTotal += item.optInt("num");
												}
												break;
											case 3:
												// With identity fixed at 3 in this case, only
												// user_type 3 entries are kept.
												if (user_type == identity) {
													JSONObject selectItem2 = new JSONObject();
													try {
														selectItem2.put("type", ""+item.optInt("type"));
														selectItem2.put("id", ""+item.optString("id"));
														selectedCates.put(selectItem2);
													} catch (JSONException e) {
														e.printStackTrace();
													}
													groupTotal += item.optInt("num");

												}
												break;
										}
									}
								}
							}
						}
						// The recipients change only when at least one entry matched. For example,
						// role 1 with entries (user_type 2, num 10) and (user_type 1, num 4) gives
						// one code and "10" people.
						if (selectedCates.length() > 0) {
							codesJson = selectedCates.toString();
							String showtext = groupTotal +getString(R.string.addnew_msg_select_people);
							((TextView) findViewById(R.id.text_activity)).setText(""+showtext);
						}

					}
				}
				break;
			case TaskType_MessageSend:
				Toast.makeText(AddNewMessageActivity.this, getResources()
						.getString(R.string.addnew_msg_success), Toast.LENGTH_SHORT)
						.show();
				// After 500 ms the screen returns RESULT_OK, closes, and posts Event_Send_Message
				// on the default EventBus.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						AddNewMessageActivity.this.setResult(RESULT_OK);
						AddNewMessageActivity.this.finish();
						EventBus.getDefault().post(new EventMessage(EventType.Event_Send_Message));
					}
				}, 500);

				break;
			case TaskType_SendDepts:
				Toast.makeText(AddNewMessageActivity.this, getResources()
						.getString(R.string.addnew_msg_success), Toast.LENGTH_SHORT)
						.show();
				// Same success path as the user send: a toast, then after 500 ms RESULT_OK,
				// finish, and the send event.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						AddNewMessageActivity.this.setResult(
								RESULT_OK);
						AddNewMessageActivity.this.finish();
						EventBus.getDefault().post(new EventMessage(EventType.Event_Send_Message));
					}
				}, 500);

				break;
		}
	}

	/**
	 * With attachments, the form is validated before the upload, which leads on to submitMessage.
	 * Without attachments, submitMessage validates by itself.
	 */
	public void onAddNewClick(View view) {
		if (!getSelectedMedia().isEmpty()) {
			if (checkInputValid()) {
				openUploadActivity();
			}
		} else {
			submitMessage();
		}
	}

	/**
	 * Passes the current attachments to the upload screen. Its result comes back under
	 * Base64UploadActivity.REQUEST_CODE.
	 */
	private void openUploadActivity() {
		Intent intent = new Intent(context, Base64UploadActivity.class);
		intent.putExtra("mediaList", getSelectedMedia());
		startActivityForResult(intent, Base64UploadActivity.REQUEST_CODE);
		overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
	}

	/**
	 * Opens the system gallery for images. The later setSelectionMode call sets the mode: multiple
	 * when more than one slot remains, and single otherwise. For example, 9 attached leaves 1
	 * slot, so the mode is single.
	 */
	private void openGalleryPicker() {
		PictureSelector.create(this)
				.openSystemGallery(SelectMimeType.ofImage())
				.setSelectionMode(SelectModeConfig.MULTIPLE)
				.setSelectionMode(maxMediaCount - mediaAdapter.getData().size() > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
				.forSystemResult(new OnResultCallbackListener<LocalMedia>() {
									 public void onResult(ArrayList<LocalMedia> result) {
										 addLocalMedia(result);
									 }

									 public void onCancel() {

									 }
								 }
				);
	}

	/**
	 * Runs on the UI thread because it changes adapter data. Images become type 1 and videos type
	 * 2. The first item that is neither returns from the lambda, and nothing from that result is
	 * added.
	 */
	private void addLocalMedia(ArrayList<LocalMedia> result) {
		runOnUiThread(() -> {
			List<MediaBean> beanList = new ArrayList<>();
			for (int i = 0; i < result.size(); i++) {
				LocalMedia media = result.get(i);
				if (PictureMimeType.isHasVideo(media.getMimeType()) || PictureMimeType.isHasImage(media.getMimeType())) {
					int mediaType = PictureMimeType.isHasVideo(media.getMimeType()) ? 2 : 1;
					MediaBean bean = new MediaBean();
					bean.setLocalMedia(media);
					bean.setMediaType(mediaType);
					bean.setFileName(media.getFileName());
					bean.setDuration(DateUtils.formatDurationTime(media.getDuration()));
					beanList.add(bean);
				} else {
					return;
				}
			}
			// Room is clamped at 0 so subList never gets a negative end. For example, 8 attached
			// and 3 picked gives room 2, so only the first two are added.
			int room = Math.max(maxMediaCount - mediaAdapter.getData().size(), 0);
			mediaAdapter.getData().addAll(beanList.size() > room ? beanList.subList(0, room) : beanList);
			mediaAdapter.notifyDataSetChanged();
		});

	}

	/**
	 * Opens the camera for one image, with the picker language taken from PictureSelectorHelper.
	 * The shot goes through addLocalMedia like gallery picks.
	 */
	private void openCameraPicker() {
		PictureSelector.create(this)
				.openCamera(SelectMimeType.ofImage())
				.setLanguage(PictureSelectorHelper.getLayoutMode(context))
				.forResult(new OnResultCallbackListener<LocalMedia>() {
							   public void onResult(ArrayList<LocalMedia> result) {
								   addLocalMedia(result);

							   }

							   public void onCancel() {

							   }
						   }
				);
	}

	/**
	 * Returns an empty list when the adapter has no data, so callers can use isEmpty and size
	 * without a null check.
	 */
	public ArrayList<MediaBean> getSelectedMedia() {
		if (mediaAdapter.getData() == null) {
			return new ArrayList<>();
		}
		return mediaAdapter.getData();
	}
}
