/*
 * Runs the parent and student sign-up, child-binding and payment-password screens as one activity,
 * with the layout and button behaviour chosen by the int under TYPE_TAG_KEY in the launching
 * Intent. Each step starts a fresh instance of the same activity through startNextActivity, which
 * copies the shared fields (phone, area code, password, third-party ids, head image, region) into
 * extras that onCreate reads back. Network work goes through RequestParams.startTask with this
 * activity as the callback. Every reply arrives in onResult2, which switches on the task type to
 * open the next step, save the logged-in user, or show a dialog. Fields must therefore be set
 * before startNextActivity copies them.
 */
package com.calberio.ai.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseWebViewActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.Payment.finger.FingerActivity;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.adapter.ChildsAdapter;
import com.calberio.ai.adapter.RelationBindAdapter;
import com.calberio.ai.bean.AdvertiseBean;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.daily.VisitorUserSettingActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.photoalbum.cropimg.CropEngine;
import com.calberio.ai.share.ShareHelper;
import com.calberio.ai.share.ShareUserInfo;
import com.calberio.ai.widget.PictureDialog;
import com.calberio.ai.widget.dialog.AdvertiseDialog;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.InputValidator;
import com.utils.Logger;
import com.utils.PictureSelectorHelper;
import com.utils.ToastUtils;
import com.utilslibrary.CodecUtils;
import com.utilslibrary.widget.StaticGridView;
import com.utilslibrary.widget.StaticListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own TextWatcher so the password field set up in initPasswordView or
 * initPayPasswordView drives the strength bar in afterTextChanged without a separate listener
 * object.
 */
public class ParentRegisterActivity extends BaseActivity implements TextWatcher {

	/**
	 * Step selectors stored under TYPE_TAG_KEY; onCreate falls back to TYPE_CHECK_VCODE when the
	 * extra is absent, and initView maps each value to a layout. Some onClick branches compare
	 * typeTag against the literals 3 and 4, which equal TYPE_BIND_PARENT and TYPE_AVATAR, so
	 * renumbering these constants would silently change those branches.
	 */
	public static final int TYPE_CHECK_VCODE = 0;

	public static final int TYPE_REGISTER = 1;

	public static final int TYPE_CHILD_LIST = 2;

	public static final int TYPE_BIND_PARENT = 3;

	public static final int TYPE_AVATAR = 4;

	// 绑定家长用戶登录
	public static final int TYPE_BIND_LOGIN = 5;

	public static final int TYPE_SET_PAY_PWD = 6;

	public static final int TYPE_RESET_PAY_PWD = 7;

	public static final int TYPE_CHANGE_PAY_PWD = 8;

	public static final int TYPE_STUDENT_REGISTER = 9;

	public static final int TYPE_STUDENT_BIND = 10;

	public static final int TYPE_REGISTER_AREA = 11;

	/**
	 * Extra key read in onCreate; the reply handlers also write the same literal "type_tag"
	 * directly, so renaming this constant requires updating those calls as well.
	 */
	public static final String TYPE_TAG_KEY = "type_tag";

	public static final int DIALOG_LOADING_ID = 1001;

	/**
	 * Chosen once in onCreate and never changed; it decides which layout initView inflates and
	 * which branch the shared buttons btn_p_bind, btn_p_bind_next and btn_register take.
	 */
	private int typeTag;

	/**
	 * Phone number carried across steps: read from the "phone" extra, replaced by the typed number
	 * in submitVerifyCode, and re-read from the intent when the password step confirms.
	 */
	private String phone;

	/**
	 * Dialing area code sent with every phone request; initPhoneCodeView overwrites the extra
	 * value with the second entry of the phone code list, and the area picker in onClick replaces
	 * it again.
	 */
	private String phoneCode;

	private String password;

	/**
	 * Third-party account id after CodecUtils.transform; when both thCode and thType are non-null,
	 * submitRegister and saveLastUser treat the account as a third-party one.
	 */
	String thCode;

	/**
	 * Numeric platform code set from the sign-in platform name in onActivityResult, or taken from
	 * the "th_type" extra.
	 */
	String thType;

	/**
	 * Starts from the "regionCode" extra, is overwritten by the server's currentCode when the
	 * region list arrives, and must be non-empty before register_area_next moves on.
	 */
	private String regionCode;// 区域标识

	/**
	 * Display name sent with a binding; initBindingView prefills it from the bind_tip10 template
	 * with the student name and relation name, and edits to the name field keep it current.
	 */
	private String parentName;

	private EditText bindPwdEdit;

	private View pwStrengthView;

	/**
	 * Children parsed from the "childs" extra in the child-list step; null if that extra is absent
	 * or not a JSON array.
	 */
	private JSONArray childsArray;

	private ChildsAdapter childsAdapter;

	private RelationBindAdapter relationAdapter;

	/**
	 * From the "isRegister" extra and forwarded by startNextActivity; in the binding view it hides
	 * the name field and stops relation picks from rewriting parentName.
	 */
	private boolean isRegisterMode = false;

	/**
	 * Relation code picked in the relation grid; null until the user picks one, and when set it
	 * replaces the first child's relation in bindUsers and in the single-binding request.
	 */
	private String relationType;

	String userName;

	String headImg;

	/**
	 * Region objects with "name" and "code" from the region list reply; the area dialog indexes
	 * this array directly.
	 */
	private JSONArray regionArray;
	private TextView areaTextView;

	/**
	 * Codes of the group and class selected in the student step; register_s_next refuses to
	 * continue while classCode is empty.
	 */
	private String groupCode,classCode;

	private EditText groupEdit,classEdit,nameEdit,numberEdit;
	/**
	 * allClassArray holds every class of the school, groupArray the groups, and classArray only
	 * the classes belonging to the currently selected group.
	 */
	private JSONArray classArray,groupArray,allClassArray;

	private String imagePath;

	Uri imageUri;


	/**
	 * Handles three result sources: request code 222 for a third-party sign-in,
	 * Base64UploadActivity.REQUEST_CODE for an uploaded profile picture, and 1005 for the QR
	 * scanner.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 222 is handled before the RESULT_OK test so a cancelled sign-in can still
		// dismiss the loading dialog it left open.
		if(requestCode == 222) {
			if (resultCode != RESULT_OK) {
				removeDialog(DIALOG_LOADING);
				return;
			}
			ShareUserInfo shareUserInfo = (ShareUserInfo) data.getSerializableExtra("userInfo");
			if (shareUserInfo != null) {

				// Maps the platform name to the numeric third-party type; an unknown name leaves
				// thType at whatever it held before, such as the value from the launching intent.
				switch (shareUserInfo.getPlatform()) {
					case "Wechat":
						thType = "5";
						break;
					case "Facebook":
						thType = "1";
						break;
					case "Google":
						thType = "3";
						break;
					default:
						break;
				}
				userName = shareUserInfo.getName();
				headImg = shareUserInfo.getHeadImg();
				try {
					String uid = shareUserInfo.getUid();
					// If the transform throws, thCode keeps its previous value and the user-check
					// request below is still sent.
					thCode = CodecUtils.transform(uid);

				} catch (Exception e) {
					e.printStackTrace();
				}
				showLoading(DIALOG_LOADING);
				// Asks the server whether this third-party account already exists; the reply is
				// handled under TaskType_Check_th_user, which opens the phone verification step.
				RequestParams.getInstance(this).startTask(
						RequestParams.buildThirdPartyUserCheckParams(thType, thCode), ParentRegisterActivity.this);

			}
		}else
		if (resultCode == RESULT_OK) {
			// The upload screen returns the uploaded media list; the first item's path becomes
			// headImg, which submitRegister later sends as params_head_img, and an empty list
			// leaves headImg unchanged.
			if (requestCode == Base64UploadActivity.REQUEST_CODE) {
				mediaList = data.getParcelableArrayListExtra("mediaList");

				if (mediaList == null || mediaList.isEmpty()) {
					return;
				}

				headImg = mediaList.get(0).getPath();
				if(userPicView == null){
					userPicView = findViewById(R.id.user_pic);
				}
				ImageLoader2.loadImage(headImg, findViewById(R.id.user_pic), ImageLoader2.STYLE_HEAD);
				return;
			}
			switch (requestCode) {
				case 1005:
					if(data == null || data.getExtras() == null) {
						return;
					}
					String scanResult = data.getExtras().getString("result");
					System.out.println("===qr code > " + scanResult);
					if(scanResult != null && scanResult.startsWith("")){
						scanResult = scanResult.substring(12, scanResult.length());
						showLoading(DIALOG_LOADING_FINISHABLE);
						// The stripped scan text is split on commas and its second part becomes
						// relaCode; for example a stripped value "x,2" gives relaCode "2", while a
						// value without a comma keeps the default "1".
						String[] qrArray = scanResult.split(",");
						if(qrArray != null && qrArray.length > 1){
							relaCode = qrArray[1];
							System.out.println("====default identify>" + relaCode);
						}
						// Verifies the scanned code in login mode 3 with the last user's area
						// code; the reply under TaskType_UserLoginOnlyVerify turns the returned
						// user into a one-child list, tagged with relaCode.
						RequestParams.getInstance(ParentRegisterActivity.this).startTask(
								RequestParams.createLoginOnlyVerifyParams(null, null, null, scanResult, 3, new AppPreferenceStore().getLastUser(ParentRegisterActivity.this).phoneCode), ParentRegisterActivity.this);
						return;
					}

					if(scanResult != null && scanResult.startsWith("calberio_login_name:")){
						scanResult = scanResult.substring(17, scanResult.length());
						EditText editText = (EditText) findViewById(R.id.login_user_name);
						editText.setText(scanResult);
						return;
					}

					Toast.makeText(this, getString(R.string.login_error_qr_code), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	}

	ImageView userPicView;

	private TextView registerTipsView;

	int countdownSeconds = 60;

	int resendSeconds = 60;

	/**
	 * All step state is read from extras before initView, because the init methods prefill views
	 * from these fields, for example initUserInfoView uses userName and headImg.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		typeTag = getIntent().getIntExtra(TYPE_TAG_KEY, TYPE_CHECK_VCODE);
		isRegisterMode = getIntent().getBooleanExtra("isRegister", false);
		phone = getIntent().getStringExtra("phone");
		phoneCode = getIntent().getStringExtra("areaCode");
		password = getIntent().getStringExtra("");
		thType = getIntent().getStringExtra("th_type");
		userName = getIntent().getStringExtra("name");
		thCode = getIntent().getStringExtra("th_code");
		headImg = getIntent().getStringExtra("head_img");
		regionCode = getIntent().getStringExtra("regionCode");
		// A stored user with a "token" marks an already signed-in account; that flag decides
		// whether binding goes through bindUsers or the single-binding request.
		JSONObject userinfo = RequestParams.getInstance(this).loadUserInfo();
		if (userinfo != null) {
			if (userinfo.has("token")) {

				isLoggedIn =true;

			}
		}
		initView();
	}

	/**
	 * True when stored user info held a token at creation; besides choosing the binding request,
	 * it makes a successful single-binding reply return without replacing the stored user.
	 */
	boolean isLoggedIn;

	/**
	 * Inflates one layout per step type and runs that step's setup; a type outside the known
	 * values leaves no content view set before the top padding is applied.
	 */
	private void initView() {

		String tintColor = "";
		// page_p_register is shared by the password step and the three payment-password steps, and
		// page_p_binding by the child list, parent binding, avatar and student binding steps; each
		// init method shows or hides the sections it needs.
		switch (typeTag) {
			case TYPE_CHECK_VCODE:
				setContentView(R.layout.page_p_register_check_vcode);
				initPhoneCodeView();
				break;
			case TYPE_REGISTER:
				setContentView(R.layout.page_p_register);
				TextView registerTitleView = (TextView) findViewById(R.id.text_title);
				registerTitleView.setText(getString(R.string.login_register));
				initPasswordView();
				break;
			case TYPE_CHILD_LIST:
				setContentView(R.layout.page_p_binding);
				initChildsView();
				break;
			case TYPE_BIND_PARENT:
				setContentView(R.layout.page_p_binding);
				initBindingView();
				break;
			case TYPE_AVATAR:
				setContentView(R.layout.page_p_binding);
				initUserInfoView();
				break;
			case TYPE_BIND_LOGIN:
				setContentView(R.layout.page_p_bind_login);
				TextView textView = (TextView) findViewById(R.id.text_title);
				textView.setText(getString(R.string.bind_title2));
				findViewById(R.id.navbar_parent_register).setBackgroundColor(Color.parseColor(tintColor));
				// When the bind-login screen was opened after registration with isAssociated, back
				// is hidden and the skip layout sends the user into the app instead.
				if (getIntent().getBooleanExtra("isAssociated",false)){
					findViewById(R.id.btn_back).setVisibility(View.GONE);
					findViewById(R.id.ignore_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.ignore_layout).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {


							// The advertisement slot is the array under "6" in the stored base
							// data's advertising_list; a non-empty slot shows an AdvertiseDialog
							// and defers navigation to its click, otherwise navigation happens at
							// once.
							JSONObject baseData = new AppPreferenceStore().getBaseData(context);
							JSONArray adv_array = null;
							if (baseData != null){
								JSONObject advertise_list = baseData.optJSONObject("advertising_list");
								if (advertise_list != null){
									adv_array = advertise_list.optJSONArray("6");
								}
							}
							if (adv_array != null && adv_array.length()>0){
								AdvertiseDialog dialog = new AdvertiseDialog(ParentRegisterActivity.this,6);
								dialog.setAdListener(new AdvertiseDialog.OnAdClickListener() {
									@Override
									public void onAdClick(int position) {
										// On first use the flag is cleared, LimitedActivity opens
										// and this screen finishes; the cleared flag is saved only
										// when the user type is not 5, so type 5 users see
										// LimitedActivity again next time. Otherwise MainActivity
										// opens.
										int uId = RequestParams.getInstance(ParentRegisterActivity.this).getLoginUserId();
										FirstUse firstUse = new AppPreferenceStore().getFirstUse(ParentRegisterActivity.this,uId);
										if(firstUse.firstLimit){
											firstUse.firstLimit = false;
											Intent mainIntent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
											startActivity(mainIntent);
											finish();
											int userType = RequestParams.getInstance(ParentRegisterActivity.this).getUserType();
											if(5 != userType)
												new AppPreferenceStore().saveFirstUse(ParentRegisterActivity.this,firstUse);
											RequestParams.getInstance(ParentRegisterActivity.this).refreshData(ParentRegisterActivity.this);
										}else {
											startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
										}
									}
								});
								dialog.showAdIfNeeded();
							}else {
								int uId = RequestParams.getInstance(ParentRegisterActivity.this).getLoginUserId();
								FirstUse firstUse = new AppPreferenceStore().getFirstUse(ParentRegisterActivity.this,uId);
								if(firstUse.firstLimit){
									firstUse.firstLimit = false;
									Intent mainIntent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
									startActivity(mainIntent);
									finish();
									int userType = RequestParams.getInstance(ParentRegisterActivity.this).getUserType();
									if(5 != userType)
										new AppPreferenceStore().saveFirstUse(ParentRegisterActivity.this,firstUse);
									RequestParams.getInstance(ParentRegisterActivity.this).refreshData(ParentRegisterActivity.this);
								}else {
									startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
								}
							}


						}
					});
				}
				break;
			case TYPE_SET_PAY_PWD:
				setContentView(R.layout.page_p_register);
				TextView payTitleView = (TextView) findViewById(R.id.text_title);
				payTitleView.setText(getString(R.string.pay_set_pay_password));
				initPayPasswordView();
				break;
			case TYPE_RESET_PAY_PWD:
				setContentView(R.layout.page_p_register);
				TextView payResetTitleView = (TextView) findViewById(R.id.text_title);
				payResetTitleView.setText(getString(R.string.pay_re_set_pay_password));
				initPayPasswordView();
				break;
			case TYPE_CHANGE_PAY_PWD:
				setContentView(R.layout.page_p_register);
				TextView payChangeTitleView = (TextView) findViewById(R.id.text_title);
				payChangeTitleView.setText(getString(R.string.pay_set_pay_password));
				initPayPasswordView();
				break;
			case TYPE_STUDENT_REGISTER:
				setContentView(R.layout.page_student_register);
				TextView studentsTitle = (TextView) findViewById(R.id.text_title);
				studentsTitle.setText(getString(R.string.login_register));
				initStudentView();
				break;
			case TYPE_STUDENT_BIND:
				setContentView(R.layout.page_p_binding);
				initBindingView();
				break;
			case TYPE_REGISTER_AREA:
				setContentView(R.layout.page_register_area);
				TextView registerAreaTitleView = (TextView) findViewById(R.id.text_title);
				registerAreaTitleView.setText(getString(R.string.login_register));
				initAreaView();
				break;
			default:
				break;
		}

		setTopPaddingHeight(Color.parseColor(tintColor));

	}

	/**
	 * The area field opens a list of region names; picking one sets regionCode and the field text
	 * from the same index.
	 */
	private void initAreaView() {
		areaTextView = findViewById(R.id.area_tv);
		areaTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until the region list reply arrives regionArray is null, so taps on the field do
				// nothing.
				if (regionArray != null && regionArray.length() != 0){
					android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(ParentRegisterActivity.this);
					// Names are built in the same order as regionArray so the index received by
					// the click callback maps straight back to the region object.
					String[] regions = new String[regionArray.length()];
					for (int i = 0; i<regionArray.length() ;i++){
						regions[i] = regionArray.optJSONObject(i).optString("name");
					}
					alertBuilder.setItems(regions, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							regionCode = regionArray.optJSONObject(i).optString("code");
							areaTextView.setText(regionArray.optJSONObject(i).optString("name"));
						}
					});
					alertBuilder.show();

				}

			}
		});
		// The region list is requested as soon as the view is built; the reply under
		// TaskType_User_RegionList fills regionArray and preselects the server's current region.
		showLoading(DIALOG_LOADING);
		RequestParams.getInstance(this).startTask(
				RequestParams.buildRegionListParams(phoneCode, "", ""), ParentRegisterActivity.this);
	}

	/**
	 * Binds the four student fields and requests the school's groups and classes using the
	 * "schoolcode" extra; the reply under TaskType_FindSchoolClassByCode fills the lists and
	 * preselects the first group and class.
	 */
	private void initStudentView() {
		groupEdit = (EditText) findViewById(R.id.group_edit);
		classEdit = (EditText) findViewById(R.id.class_edit);
		nameEdit = (EditText) findViewById(R.id.name_edit);
		numberEdit = (EditText) findViewById(R.id.number_edit);
		registerTipsView = (TextView) findViewById(R.id.register_tips);
		showLoading(DIALOG_LOADING);
		RequestParams.getInstance(this).startTask(
				RequestParams.schoolClassByCodeParams(getIntent().getStringExtra("schoolcode")), ParentRegisterActivity.this);

	}

	private void initPhoneCodeView() {
		// A "th_type" extra means the user came from a third-party sign-in, so the social buttons
		// and teacher link are hidden and btn_register_next replaces btn_p_register_next; both
		// buttons run submitVerifyCode.
		if (getIntent().hasExtra("th_type")){
			findViewById(R.id.login_facebook).setVisibility(View.GONE);
			findViewById(R.id.login_google).setVisibility(View.GONE);
			findViewById(R.id.th_tips).setVisibility(View.GONE);
			findViewById(R.id.login_wechat).setVisibility(View.GONE);
			findViewById(R.id.btn_p_register_next).setVisibility(View.GONE);
			findViewById(R.id.btn_register_next).setVisibility(View.VISIBLE);
			findViewById(R.id.rv_theach_register).setVisibility(View.GONE);
		}

		if (getIntent().hasExtra("")){
			smsType = "1";
		}
		TextView textView = (TextView) findViewById(R.id.text_title);
		textView.setText(getString(R.string.login_register));
		// phoneCodeNames is index-aligned with phoneCodeList so the picker in onClick can use the
		// chosen index on both; a non-object entry leaves a null name at its index.
		phoneCodeList = RequestParams.getInstance(this).getPhoneCodes();
		if (phoneCodeList != null && phoneCodeList.length() > 0) {
			phoneCodeNames = new String[phoneCodeList.length()];
			for (int i = 0; i < phoneCodeList.length(); i++) {
				JSONObject phoneCodeObject = phoneCodeList.optJSONObject(i);
				if (phoneCodeObject != null) {
					phoneCodeNames[i] = phoneCodeObject.optString("name");
				}
			}
		}

		// The second entry (index 1) is the default area and gets an 8-digit limit, the same rule
		// the picker applies; with fewer than two entries nothing is preset and phoneCode keeps
		// its extra value.
		if (phoneCodeList != null && phoneCodeList.length() > 0) {
			JSONObject phoneCodeObject = phoneCodeList.optJSONObject(1);
			if (phoneCodeObject != null) {
				phoneCode = phoneCodeObject.optString("code");
				TextView phoneCodeText = (TextView) findViewById(R.id.phone_code_text);
				phoneCodeText.setText(phoneCodeObject.optString("name"));
				EditText phoneEdit = (EditText) findViewById(R.id.bind_parent_phone);
				phoneEdit.setHint(R.string.login_hk_phone_hit);
				((EditText)findViewById(R.id.bind_parent_phone)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
			}
		}

	}

	/**
	 * The strength bar reacts to typing because this activity is registered as the field's
	 * watcher.
	 */
	private void initPasswordView() {
		bindPwdEdit = (EditText) findViewById(R.id.bind_pwd);
		pwStrengthView = findViewById(R.id.pw_strong);
		bindPwdEdit.addTextChangedListener(this);
	}

	/**
	 * Payment passwords are numeric, hidden and limited to 6 characters in both fields, matching
	 * the exact-length check btn_register applies.
	 */
	private void initPayPasswordView() {
		TextView tipsView = (TextView) findViewById(R.id.password_tips);
		tipsView.setText(getString(R.string.pay_set_pay_password_tips));
		bindPwdEdit = (EditText) findViewById(R.id.bind_pwd);
		pwStrengthView = findViewById(R.id.pw_strong);
		bindPwdEdit.addTextChangedListener(this);
		bindPwdEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		InputFilter[] filters = {new InputFilter.LengthFilter(6)};
		bindPwdEdit.setFilters(filters);
		EditText conBindPwdEdit = (EditText) findViewById(R.id.bind_pwd_confirm);
		conBindPwdEdit.setFilters(filters);
		conBindPwdEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	}



	/**
	 * Stores the account as the last user and, when a password is known, adds it to the saved
	 * account list with its hashed password, type, picture and area index.
	 */
	protected void saveLastUser(int userType,String phone) {
		LastUser lastUser = new LastUser();
		lastUser.userName = phone;
		lastUser.userType = userType;
		// Password-only accounts store the MD5 of the password, third-party-only accounts store
		// null, and any other mix keeps the previously saved hash.
		if(password != null && thCode == null && thType == null) {
			lastUser.pwd = RequestParams.md5Sign(password);
		}else if(password == null && thCode != null && thType != null){
			lastUser.pwd = null;
		}else
			lastUser.pwd = new AppPreferenceStore().getLastUser(ParentRegisterActivity.this).pwd;
		lastUser.th_code = thCode;
		lastUser.th_type = thType;

		// Without a current area code the last user's saved code is kept so a later bindUsers or
		// login still sends one.
		if (!TextUtils.isEmpty(phoneCode)){
			lastUser.phoneCode = phoneCode;
		}else {
			lastUser.phoneCode = new AppPreferenceStore().getLastUser(ParentRegisterActivity.this).phoneCode;
		}
		new AppPreferenceStore().saveLastUser(ParentRegisterActivity.this, lastUser);

		if (!TextUtils.isEmpty(password))
		{
			// Any saved entry with the same account, compared ignoring case, is dropped and the
			// new entry appended, so each account appears once and the latest moves to the end.
			JSONArray tempArray = new AppPreferenceStore().getUserList(ParentRegisterActivity.this);
			JSONArray newArray = new JSONArray();
			for (int i = 0;i < tempArray.length();i++){
				if (!tempArray.optJSONObject(i).optString("account").equalsIgnoreCase(phone)){
					newArray.put(tempArray.optJSONObject(i));
				}
			}
			int area = 0;
			JSONObject object = new JSONObject();
			try {
				if (!TextUtils.isEmpty(phoneCode)){
					phoneCodeList = RequestParams.getInstance(this).getPhoneCodes();
					if(phoneCodeList != null && phoneCodeList.length() > 0) {
						// user_area is the index of phoneCode in the phone code list, the last
						// match winning; for example codes ["86","852"] with phoneCode "852" give
						// 1, and no match leaves 0.
						for(int j = 0; j < phoneCodeList.length(); j++) {
							if( phoneCodeList.optJSONObject(j).optString("code").equals(phoneCode)){
								area = j;
							}
						}
					}
				}
				object.put("account", phone);
				object.put("password",RequestParams.md5Sign(this.password));
				object.put("user_type",userType);
				object.put("user_img",headImg);
				object.put("user_area",area);
				newArray.put(object);
				new AppPreferenceStore().saveUserList(ParentRegisterActivity.this,newArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Sent as the SMS type with every verification-code request; it stays "0" unless
	 * initPhoneCodeView changes it to "1".
	 */
	private String smsType = "0";

	/**
	 * Shows the children the server returned for this phone; btn_p_bind is hidden here so
	 * btn_p_bind_next carries the user forward.
	 */
	private void initChildsView() {
		TextView tipsView = (TextView) findViewById(R.id.text_title);
		tipsView.setText(getString(R.string.bind_title2));
		findViewById(R.id.layout_childs).setVisibility(View.VISIBLE);
		findViewById(R.id.navbar_parent_register).setBackgroundColor(Color.parseColor(""));
		findViewById(R.id.btn_p_bind).setVisibility(View.GONE);
		findViewById(R.id.tip_bind_layout).setVisibility(View.GONE);
		try {
			// A missing or malformed "childs" extra leaves childsArray null and the count text
			// unset; the adapter then receives null.
			childsArray = new JSONArray(getIntent().getStringExtra("childs"));
			TextView linkCountView = (TextView) findViewById(R.id.tv_link_count);
			linkCountView.setText(String.format(getString(R.string.bind_link_count), "" + childsArray.length()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		StaticListView listView = (StaticListView) findViewById(R.id.listView);

		childsAdapter = new ChildsAdapter(this);

		listView.setAdapter(childsAdapter);
		childsAdapter.setItems(childsArray);
	}

	/**
	 * Prefills the avatar step with the third-party name and picture when present, or the bundled
	 * default head icon compressed through ImageLoader2.
	 */
	private void initUserInfoView() {
		EditText nameEdit2 = (EditText) findViewById(R.id.name);
		nameEdit2.setText(userName);
		userPicView = (ImageView) findViewById(R.id.user_pic);
		if(headImg != null && headImg.length() > 0){
			ImageLoader2.loadImage(headImg, userPicView, ImageLoader2.STYLE_HEAD);
		}else {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_head);
			userPicView.setImageBitmap(ImageLoader2.compressBitmap(bitmap, 10000));
		}
		View layoutView = findViewById(R.id.layout_userinfo);
		layoutView.setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.text_title);
		title.setText(getString(R.string.login_register));
		TextView textView = (TextView) findViewById(R.id.check_phone_ignore_text);
		textView.setText(getString(R.string.bind_title0));

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * Re-rates the whole password on each change; strengths 0 to 3 pick a matching drawable and
	 * any other value leaves the bar unchanged.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		int pwStrength =InputValidator.getPasswordStrength(bindPwdEdit.getText().toString());
		switch (pwStrength) {
			case 0:
			{
				pwStrengthView.setBackgroundResource(R.drawable.pw_strong_0);
			}
			break;
			case 1:
			{
				pwStrengthView.setBackgroundResource(R.drawable.pw_strong_1);
			}
			break;
			case 2:
			{
				pwStrengthView.setBackgroundResource(R.drawable.pw_strong_2);
			}
			break;
			case 3:
			{
				pwStrengthView.setBackgroundResource(R.drawable.pw_strong_3);
			}
			break;
		}
	}

	private PictureDialog pictureDialog;

	// Lets the user take a photo or pick one from the gallery as the profile picture
	private void showPictureDialog() {
		if (pictureDialog == null){
			pictureDialog = new PictureDialog(this);
			pictureDialog.setOnItemClickListener(new PictureDialog.OnPictureItemClickListener() { @Override public void onItemClick(int id) {
				if (id == R.id.dialog_item1){
					openCamera();
				}else if (id == R.id.dialog_item2){
					openGallery();
				}else if (id == R.id.dialog_item3){
					pictureDialog.dismiss();
				}
			}});
		}
		pictureDialog.show();
	}

	/**
	 * Takes a photo through PictureSelector with the crop engine applied; the result goes to
	 * handleSelectedMedia, and cancelling leaves the picture unchanged.
	 */
	private void openCamera() {
		PictureSelector.create(ParentRegisterActivity.this)
				.openCamera(SelectMimeType.ofImage())
				.setLanguage(PictureSelectorHelper.getLayoutMode(context))
				.setCropEngine(new CropEngine())
				.forResult(new OnResultCallbackListener<LocalMedia>() {
					@Override
					public void onResult(ArrayList<LocalMedia> medias) {
						handleSelectedMedia(medias);
					}

					@Override
					public void onCancel() {

					}
				});
	}

	/**
	 * Picks one image from the system gallery with cropping; the result takes the same path as a
	 * camera photo.
	 */
	private void openGallery(){
		PictureSelector.create(ParentRegisterActivity.this)
				.openSystemGallery(SelectMimeType.ofImage())
				.setSelectionMode(SelectModeConfig.SINGLE)
				.setCropEngine(new CropEngine())
				.forSystemResult(new OnResultCallbackListener<LocalMedia>() {
					@Override
					public void onResult(ArrayList<LocalMedia> result) {
						handleSelectedMedia(result);
					}

					@Override
					public void onCancel() {
					}
				});
	}

	private ArrayList<MediaBean> mediaList;
	/**
	 * Runs on the UI thread because the picker callback may not; only the first item is used, and
	 * a non-image item is ignored without starting an upload.
	 */
	private void handleSelectedMedia(ArrayList<LocalMedia> medias) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LocalMedia localMedia = medias.get(0);
				if (PictureMimeType.isHasImage(localMedia.getMimeType())) {
					mediaList = new ArrayList<>();
					MediaBean mediaBean = new MediaBean();
					mediaBean.setType(1);
					mediaBean.setLocalMedia(localMedia);
					mediaList.add(mediaBean);
					startImageUpload();
				}
			}
		});
	}

	/**
	 * Uploads the chosen image as compressed base64 with the response field name "src"; the result
	 * returns through onActivityResult, where its path becomes headImg.
	 */
	private void startImageUpload(){
		Intent intent = new Intent(context, Base64UploadActivity.class);
		intent.putExtra("mediaList", mediaList);
		intent.putExtra("isCompressHead", true);
		intent.putExtra("data_key_name", "src");
		startActivityForResult(intent, Base64UploadActivity.REQUEST_CODE);
		overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
	}

	/**
	 * Relation code attached to a student verified by QR code; stays "1" unless the scanned text
	 * carries a second comma-separated part.
	 */
	String relaCode = "1";

	/**
	 * With isServiceOrder, back returns to MainActivity rather than to whatever screen is below,
	 * starting it if it is not already in the task.
	 */
	@Override
	public void onBtnBackClick(View view) {
		super.onBtnBackClick(view);
		if (getIntent().getBooleanExtra("isServiceOrder",false)){
			if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)){
				finish();
			}else {
				startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
			}
		}else {
			finish();
		}
	}

	/**
	 * For isServiceOrder screens the back key is consumed on both press and release so the default
	 * back handling never runs; the action fires only on ACTION_DOWN, and when MainActivity is
	 * absent it is started while this screen stays open.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (getIntent().getBooleanExtra("isServiceOrder", false) && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
					finish();
				} else {
					startActivity(new Intent(this, MainActivity.class));
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private String[] phoneCodeNames;

	private JSONArray phoneCodeList;

	/**
	 * Click handler for the layout buttons; the same button ids behave differently per step, so
	 * each branch checks typeTag where that matters.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.phone_layout:
				// Picking an area updates phoneCode and the label; index 1 switches the phone
				// field to the 8-digit limit and its hint, any other index to 11 digits.
				AlertDialog.Builder listDialogBuilder = new AlertDialog.Builder(ParentRegisterActivity.this);
				listDialogBuilder.setCancelable(true);
				listDialogBuilder.setItems(phoneCodeNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if (phoneCodeList == null || phoneCodeList.length() <= 0)
							return;
						JSONObject phoneCodeObject = phoneCodeList.optJSONObject(i);
						if (phoneCodeObject != null) {
							phoneCode = phoneCodeObject.optString("code");
							TextView phoneCodeText = (TextView) findViewById(R.id.phone_code_text);
							phoneCodeText.setText(phoneCodeObject.optString("name"));
							if (i == 1) {
								EditText phoneEdit = (EditText) findViewById(R.id.bind_parent_phone);
								phoneEdit.setHint(R.string.login_hk_phone_hit);
								((EditText)findViewById(R.id.bind_parent_phone)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
							} else {
								EditText phoneEdit = (EditText) findViewById(R.id.bind_parent_phone);
								phoneEdit.setHint(R.string.login_phone_hit);
								((EditText)findViewById(R.id.bind_parent_phone)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
							}
						}
					}
				});
				listDialogBuilder.create().show();
				break;
			// Send and resend both validate the typed number against the current area code before
			// requesting a code; a 200 reply starts the resend countdown.
			case R.id.bind_parent_check_num_btn:
			case R.id.bind_parent_resSend_sms_btn: {
				EditText phoneEdit = (EditText) findViewById(R.id.bind_parent_phone);
				String phone = phoneEdit.getText().toString();
				if (!InputValidator.checkPhone(this, phoneCode, phone)) {
					return;
				}
				showLoading(DIALOG_LOADING_FINISHABLE);
				RequestParams.getInstance(ParentRegisterActivity.this).startTask(
						RequestParams.buildRegPhoneVcodeParams(phoneCode, phone, smsType), ParentRegisterActivity.this);
				break;
			}
			case R.id.btn_help: {
				Intent intent = new Intent(ParentRegisterActivity.this, BaseWebViewActivity.class);
				intent.putExtra("url", com.model.AppConfig.local("https://support.example/"));
				startActivity(intent);
			} break;
			// addChildMode records that the user chose to add another child, which the
			// registration reply reads to open the bind-login screen instead of entering the app.
			case R.id.btn_p_bind:
				addChildMode = true;
				// From the child list, the next binding step receives the first child's name and
				// relation, plus every child as bindUsers with user_id, relation_type and
				// rela_code; an empty list does nothing.
				if (typeTag == TYPE_CHILD_LIST) {
					Intent intent = new Intent(this, ParentRegisterActivity.class);
					if(childsArray == null || childsArray.length() == 0){
						return;
					}
					String studentName = (childsArray.optJSONObject(0) != null) ? childsArray.optJSONObject(0).optString("name") : "";
					intent.putExtra("student_name", studentName);
					String relationCode = (childsArray.optJSONObject(0) != null) ? childsArray.optJSONObject(0).optString("rela_code") : "";
					intent.putExtra("relationCode", relationCode);
					intent.putExtra(ParentRegisterActivity.TYPE_TAG_KEY, ParentRegisterActivity.TYPE_BIND_PARENT);
					JSONArray paramUsers = new JSONArray();
					for (int i = 0; i < childsArray.length(); i++) {
						JSONObject object = childsArray.optJSONObject(i);
						if (object != null) {
							JSONObject json = new JSONObject();
							try {
								json.put("user_id", object.optString("user_id"));
								json.put("relation_type", object.optString("rela_code"));
								json.put("rela_code", object.optString("rela_code"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							paramUsers.put(json);
						}
					}
					intent.putExtra("bindUsers", paramUsers.toString());
					startNextActivity(intent);

				} else {
					// In the parent binding step an empty name falls back to userName, which
					// covers register mode where the name field is hidden and parentName is blank.
					if (typeTag == 3) {
						if ("".equalsIgnoreCase(parentName)){
							parentName = userName;
						}
						JSONArray childs = null;
						try {
							childs = new JSONArray(getIntent().getStringExtra("bindUsers"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						String userId = "",relationCode = "";
						ArrayList<HashMap<String, String>> users = new ArrayList<HashMap<String, String>>();

						// Only the first child's id and relation go into a single binding;
						// relationType, when picked, replaces that child's stored relation. The
						// users list is only logged.
						for (int i = 0; i < childs.length(); i++) {
							JSONObject object = childs.optJSONObject(i);
							if (object != null) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("user_id", object.optString("user_id"));
								map.put("relation_type", object.optString("rela_code"));
								users.add(map);
								if (i == 0) {
									userId = object.optString("user_id");
									relationCode = relationType != null ? relationType : object.optString("rela_code");
								}
							}
						}

						Logger.info(">>>>===" + users);

						// A visitor without a token binds one child through userBindingParams,
						// answered under TaskType_UserBinding; a signed-in user binds the whole
						// array through bindUsers, answered under TaskType_UserBindings.
						if (!isLoggedIn) {
							showLoading(DIALOG_LOADING_FINISHABLE);
							RequestParams.getInstance(ParentRegisterActivity.this).startTask(
									RequestParams.userBindingParams(parentName, userId, relationCode, null, null, null, 0, false), ParentRegisterActivity.this);
						} else {
							showLoading(DIALOG_LOADING);
							bindUsers(phone, parentName, password, childs);
						}
					} else {
						// In the avatar step the typed nickname completes the registration with
						// the phone, password, third-party ids and picture carried from earlier
						// steps.
						if (typeTag == 4) {
							EditText editText2 = (EditText) findViewById(R.id.name);
							userName = editText2.getText().toString();
							submitRegister(phone, password, thCode, thType, headImg, userName);
						}
					}
				}

				break;
			case R.id.btn_p_register_next:
				submitVerifyCode();
				break;
			case R.id.btn_p_bind_next:
				// Same flow as btn_p_bind but clears addChildMode, so a completed registration
				// goes into the app instead of back to bind-login.
				addChildMode = false;
				if (typeTag == TYPE_CHILD_LIST) {
					Intent intent = new Intent(this, ParentRegisterActivity.class);
					if(childsArray == null || childsArray.length() == 0){
						return;
					}
					String studentName = (childsArray.optJSONObject(0) != null) ? childsArray.optJSONObject(0).optString("name") : "";
					intent.putExtra("student_name", studentName);
					String relationCode = (childsArray.optJSONObject(0) != null) ? childsArray.optJSONObject(0).optString("rela_code") : "";
					intent.putExtra("relationCode", relationCode);
					intent.putExtra(ParentRegisterActivity.TYPE_TAG_KEY, ParentRegisterActivity.TYPE_BIND_PARENT);
					JSONArray paramUsers = new JSONArray();
					for (int i = 0; i < childsArray.length(); i++) {
						JSONObject object = childsArray.optJSONObject(i);
						if (object != null) {
							JSONObject json = new JSONObject();
							try {
								json.put("user_id", object.optString("user_id"));
								json.put("relation_type", object.optString("rela_code"));
								json.put("rela_code", object.optString("rela_code"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							paramUsers.put(json);
						}
					}
					intent.putExtra("bindUsers", paramUsers.toString());
					startNextActivity(intent);

				} else {
					if (typeTag == 3) {
						if ("".equalsIgnoreCase(parentName)){
							parentName = userName;
						}
						JSONArray childs = null;
						try {
							childs = new JSONArray(getIntent().getStringExtra("bindUsers"));
						} catch (JSONException e) {
							e.printStackTrace();
						}


						String userId = "",relationCode = "";
						ArrayList<HashMap<String, String>> users = new ArrayList<HashMap<String, String>>();

						for (int i = 0; i < childs.length(); i++) {
							JSONObject object = childs.optJSONObject(i);
							if (object != null) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("user_id",object.optString("user_id"));
								map.put("relation_type", object.optString("rela_code"));
								users.add(map);
								if (i == 0){
									userId = object.optString("user_id");
									relationCode = relationType != null ? relationType : object.optString("rela_code");
								}
							}
						}


						Logger.info(">>>>===" + users);
						if (!isLoggedIn){
							showLoading(DIALOG_LOADING_FINISHABLE);
							RequestParams.getInstance(ParentRegisterActivity.this).startTask(
									RequestParams.userBindingParams(parentName, userId, relationCode, null, null,null,0, false), ParentRegisterActivity.this);
						}else {
							showLoading(DIALOG_LOADING);
							bindUsers(phone,parentName,password,childs);
						}
					}else
					if (typeTag == 4)
					{
						EditText editText2 = (EditText) findViewById(R.id.name);
						userName = editText2.getText().toString();
						submitRegister(phone, password, thCode, thType, headImg, userName);
					}else
					if (typeTag == TYPE_STUDENT_BIND){
						String name = getIntent().getStringExtra("student_name");
						String number = getIntent().getStringExtra("number");
						String classId = getIntent().getStringExtra("classId");
						String schoolCode = getIntent().getStringExtra("schoolcode");
						if (TextUtils.isEmpty(relationType)) relationType = "1";
						showLoading(DIALOG_LOADING);
						RequestParams.getInstance(ParentRegisterActivity.this).startTask(
								RequestParams.createStudentRegParams(name,schoolCode,classId,number,relationType,parentName), ParentRegisterActivity.this);
					}
				}

				break;
			// Both password fields must be non-empty and equal before any step-specific handling;
			// these checks apply to the sign-up password and all payment passwords.
			case R.id.btn_register:
			{
				EditText passwordEdit = (EditText) findViewById(R.id.bind_pwd);
				String bindPassword = passwordEdit.getText().toString();
				EditText conPasswordEdit = (EditText) findViewById(R.id.bind_pwd_confirm);
				String conBindPassword = conPasswordEdit.getText().toString();
				if (bindPassword.equalsIgnoreCase("")) {
					Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
					return;
				}
				if (conBindPassword.equalsIgnoreCase("")) {
					Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
					return;
				}
				if (!bindPassword.equals(conBindPassword)) {
					Toast.makeText(this, getString(R.string.login_tips29), Toast.LENGTH_SHORT).show();
					return;
				}

				// The sign-up password is kept in the field and passed on by startNextActivity to
				// the area step, then to the avatar step where submitRegister finally sends it.
				if (typeTag == ParentRegisterActivity.TYPE_REGISTER){
					phone= getIntent().getStringExtra("phone");
					password = bindPassword;
					Intent intent = new Intent(ParentRegisterActivity.this, ParentRegisterActivity.class);
					intent.putExtra(ParentRegisterActivity.TYPE_TAG_KEY,ParentRegisterActivity.TYPE_REGISTER_AREA);
					startNextActivity(intent);
					return;
				}

				// Reset requires exactly six characters and rejects "123456"; the code from the
				// "code" extra is sent with the new password.
				if (typeTag == ParentRegisterActivity.TYPE_RESET_PAY_PWD){
					if (bindPassword.length()!=6){
						Toast.makeText(this, getString(R.string.payment_password_tips2), Toast.LENGTH_SHORT).show();
						return;
					}
					if (bindPassword.matches("")||bindPassword.equals("123456")){
						ToastUtils.showToast(getString(R.string.payment_password_tips3));
						return;
					}

					String code = getIntent().getStringExtra("code");
					if (TextUtils.isEmpty(code)) ToastUtils.showToast(R.string.reset_pwd_input_vcode);
					showLoading(DIALOG_LOADING);
					RequestParams.getInstance(ParentRegisterActivity.this).startTask(
							RequestParams.buildPayModifyPwdParams(bindPassword,code), ParentRegisterActivity.this);
					return;
				}

				// Changing the payment password sends the old password from the "password" extra
				// along with the new one; without it the user only sees a prompt.
				if (typeTag == ParentRegisterActivity.TYPE_CHANGE_PAY_PWD){//密码修改
					if (bindPassword.length()!=6){
						Toast.makeText(this, getString(R.string.payment_password_tips2), Toast.LENGTH_SHORT).show();
						return;
					}
					if (bindPassword.matches("")||bindPassword.equals("123456")){
						ToastUtils.showToast(getString(R.string.payment_password_tips3));
						return;
					}

					String oldPwd = getIntent().getStringExtra("password");
					if (TextUtils.isEmpty(oldPwd)) {
						ToastUtils.showToast(getString(R.string.login_tips28));
						return;
					}
					showLoading(DIALOG_LOADING);
					RequestParams.getInstance(ParentRegisterActivity.this).startTask(
							RequestParams.buildChangePayPwdParams(oldPwd,bindPassword), ParentRegisterActivity.this);
					return;
				}
				// The first payment password is saved directly; the reply under
				// TaskOrMethod_Pay_Save_Pwd marks the stored user and offers fingerprint setup.
				if (typeTag == ParentRegisterActivity.TYPE_SET_PAY_PWD){//密码新建
					if (bindPassword.length()!=6){
						Toast.makeText(this, getString(R.string.payment_password_tips2), Toast.LENGTH_SHORT).show();
						return;
					}
					if (bindPassword.matches("")||bindPassword.equals("123456")){
						ToastUtils.showToast(getString(R.string.payment_password_tips3));
						return;
					}
					RequestParams.getInstance(ParentRegisterActivity.this).startTask(
							RequestParams.buildPaySavePwdParams(bindPassword), ParentRegisterActivity.this);
					return;
				}
			}
			break;
			case R.id.btn_bind_login:
				loginWithPassword();
				break;
			// Starts a third-party sign-in for the named platform; these names are the same
			// strings onActivityResult maps to numeric third-party types.
			case R.id.login_facebook:
				ShareHelper.startLogin(context, "Facebook");
				break;
			case R.id.login_google:
				ShareHelper.startLogin(context, "Google");
				break;
			case R.id.login_wechat:
				ShareHelper.startLogin(context, "Wechat");
				break;
			case R.id.btn_register_next: {
				submitVerifyCode();
			} break;
			case R.id.profile_pic: {
				showPictureDialog();
			} break;
			// Opens the scanner for a student code; its result returns with request code 1005 to
			// onActivityResult.
			case R.id.btn_qr_scan: {
				Intent intent = new Intent(this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("getBindStudent",true);
				startActivityForResult(intent, 1005);
			} break;
			case R.id.theach_register:
				//教师注册
				Intent intent = new Intent(ParentRegisterActivity.this, WebViewActivity.class);
				intent.putExtra("url", com.model.AppConfig.local("https://app.example/html/teacher_apply.html"));
				startActivity(intent);
				break;
			// A region must be chosen before the avatar step; startNextActivity carries regionCode
			// on so submitRegister can send it.
			case R.id.register_area_next:{
				if (TextUtils.isEmpty(regionCode)){
					ToastUtils.showToast("");
					return;
				}
				Intent phoneCodeIntent = new Intent(this, ParentRegisterActivity.class);
				phoneCodeIntent.putExtra(ParentRegisterActivity.TYPE_TAG_KEY,ParentRegisterActivity.TYPE_AVATAR);
				startNextActivity(phoneCodeIntent);

			}break;
			// The student step needs a class and a name but allows an empty number. It uses
			// startActivity rather than startNextActivity, so phone, password and third-party
			// fields are not forwarded; only the listed extras and relation "1" are.
			case R.id.register_s_next:{
				String name = nameEdit.getText().toString();
				String number = numberEdit.getText().toString();
				if (TextUtils.isEmpty(classCode)) {
					ToastUtils.showToast(getString(R.string.eshop_tip9));
					return;
				}
				if (TextUtils.isEmpty(name)) {
					ToastUtils.showToast(getString(R.string.eshop_tip5));
					return;
				}
				Intent checkIntent = new Intent(ParentRegisterActivity.this, ParentRegisterActivity.class);
				checkIntent.putExtra(ParentRegisterActivity.TYPE_TAG_KEY,ParentRegisterActivity.TYPE_STUDENT_BIND);
				checkIntent.putExtra("student_name",name);
				checkIntent.putExtra("number",number);
				checkIntent.putExtra("classId",classCode);
				checkIntent.putExtra("schoolcode",getIntent().getStringExtra("schoolcode"));
				checkIntent.putExtra("code",getIntent().getStringExtra("code"));
				checkIntent.putExtra("noticeId",getIntent().getStringExtra("noticeId"));

				String relationCode = "1";

				checkIntent.putExtra("relationCode", relationCode);
				startActivity(checkIntent);
			}break;
			// Lists the group names; picking a group sets its code, rebuilds classArray with the
			// classes whose group value matches, and preselects the first class or clears the
			// class when none match.
			case R.id.group_edit:{
				//选择分组
				if (groupArray == null) return;
				List<String> list = new ArrayList<>();
				for (int i = 0; i < groupArray.length(); i++) {
					list.add(groupArray.optJSONObject(i).optString("name"));
				}
				String[] group = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					group[i] = list.get(i);
				}

				AlertDialog.Builder groupDialogBuilder = new AlertDialog.Builder(ParentRegisterActivity.this);
				groupDialogBuilder.setCancelable(true);
				groupDialogBuilder.setItems(group, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if(groupCode == groupArray.optJSONObject(i).optString(""))
							return;
						groupEdit.setText(groupArray.optJSONObject(i).optString("name"));
						groupCode = groupArray.optJSONObject(i).optString("");
						if (allClassArray != null && allClassArray.length() != 0) {
							classArray = new JSONArray();
							for (int j = 0; j < allClassArray.length(); j++) {
								if (groupArray.optJSONObject(i).optInt("") == allClassArray.optJSONObject(j).optInt(""))
									classArray.put(allClassArray.optJSONObject(j));
							}
						}

						if (classArray == null || classArray.length() == 0) {
							classEdit.setText("");
							classCode = "";
							return;
						}
						classEdit.setText(classArray.optJSONObject(0).optString("name"));
						classCode = classArray.optJSONObject(0).optString("");
					}
				});
				groupDialogBuilder.create().show();

			}
			break;
			// Offers only the classes of the selected group; the chosen index maps straight back
			// into classArray for the name and code.
			case R.id.class_edit:{
				if (classArray == null) return;
				List<String> list = new ArrayList<>();
				for (int i = 0; i < classArray.length(); i++) {
					list.add(classArray.optJSONObject(i).optString("name"));
				}
				String[] room = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					room[i] = list.get(i);
				}

				AlertDialog.Builder classDialogBuilder = new AlertDialog.Builder(ParentRegisterActivity.this);
				classDialogBuilder.setCancelable(true);
				classDialogBuilder.setItems(room, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						classEdit.setText(classArray.optJSONObject(i).optString("name"));
						classCode = classArray.optJSONObject(i).optString("");
					}
				});
				classDialogBuilder.create().show();
			}
			break;
			default:
				break;
		}
	}

	//绑定用户
	protected void bindUsers(String phone2, String nickName, String password, JSONArray paramUsers) {
		//覆盖第一个儿童的标识属性
		if(relationType != null){
			try {
				paramUsers.optJSONObject(0).put("relation_type", relationType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		showLoading(DIALOG_LOADING_FINISHABLE);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("taskType", ApiTask.TaskType.TaskType_UserBindings);
		hashMap.put("params_bind_users", paramUsers);
		String phoneCode = new AppPreferenceStore().getLastUser(this).phoneCode;
        if (!TextUtils.isEmpty(phoneCode)){
        	hashMap.put("params_phone_code", phoneCode);
        }
		RequestParams.getInstance(ParentRegisterActivity.this).startTask(hashMap, this);
	}



	/**
	 * Builds the relation grid from the config's parentRelas, preselecting the "relationCode"
	 * extra (default "1") and falling back to the first relation when none matches.
	 */
	private void initBindingView() {
		findViewById(R.id.btn_p_bind).setVisibility(View.GONE);
		findViewById(R.id.tip_bind_layout).setVisibility(View.GONE);
		findViewById(R.id.navbar_parent_register).setBackgroundColor(Color.parseColor(""));
		TextView textView = (TextView) findViewById(R.id.text_title);
		textView.setText(getString(R.string.bind_title2));
		findViewById(R.id.layout_relation).setVisibility(View.VISIBLE);
		StaticGridView gridView = (StaticGridView) findViewById(R.id.gridView);
		relationAdapter = new RelationBindAdapter(this);
		gridView.setAdapter(relationAdapter);
		JSONObject config = RequestParams.getInstance(this).getConfig();
		JSONArray relas = config.optJSONArray("parentRelas");

		String relationCode = "1";
		if (getIntent().hasExtra("relationCode")){
			relationCode = getIntent().getStringExtra("relationCode");
		}

		JSONObject selectRelaObject = null;
		for (int i = 0; i < relas.length(); i++) {
			JSONObject object = relas.optJSONObject(i);
			if(object != null){
				if(object.optString("code").equalsIgnoreCase(relationCode)){
					selectRelaObject = object;
					break;
				}
			}
		}

		if(selectRelaObject == null){
			selectRelaObject = relas.optJSONObject(0);
		}

		// parentName starts as the bind_tip10 template filled with the student name and relation
		// name, and the watcher below keeps it equal to whatever is typed.
		parentName = String.format(getString(R.string.bind_tip10), getIntent().getStringExtra("student_name"), selectRelaObject.optString("name"));
		EditText editText = (EditText) findViewById(R.id.et_your_name);
		editText.setText(parentName);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				parentName = editText.getText().toString();
			}
		});
		relationAdapter.setSelectedCode(relationCode);
		relationAdapter.setItems(relas);
		// Picking a relation stores its code for the binding request and, outside register mode,
		// rewrites the name for the new relation; the cursor is moved to the end of the text.
		relationAdapter.setListener(new RelationBindAdapter.OnCodeSelectedListener() {
			@Override
			public void onOptionSelected(int position) {
				JSONObject jsonObject = relas.optJSONObject(position);
				if (jsonObject != null) {
					relationType = jsonObject.optString("code");
					if (!isRegisterMode) {
						parentName = String.format(getString(R.string.bind_tip10), getIntent().getStringExtra("student_name"), jsonObject.optString("name"));
					}
					editText.setText(parentName);
					editText.setSelection(parentName.length());
				}
			}
		});

		// In register mode the name row is hidden and parentName blanked, so the binding click
		// later substitutes userName.
		if (isRegisterMode) {
			parentName = "";
			findViewById(R.id.tv_your_name).setVisibility(View.GONE);
			findViewById(R.id.v_your_name).setVisibility(View.GONE);
			editText.setVisibility(View.GONE);
		}
	}

	/**
	 * The user name is trimmed but the password is sent as typed; the check runs in login mode 2
	 * and a success reply becomes a one-child list in the next step.
	 */
	protected void loginWithPassword() {
		EditText userNameEdit = (EditText) findViewById(R.id.login_user_name);
		String userName = userNameEdit.getText().toString().trim();
		if (userName.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.login_tips35), Toast.LENGTH_SHORT).show();
			return;
		}

		EditText passEdit = (EditText) findViewById(R.id.login_user_pass);
		String userPass = passEdit.getText().toString();
		if (userPass.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
			return;
		}

		showLoading(DIALOG_LOADING_FINISHABLE);
		RequestParams.getInstance(this).startTask(
				RequestParams.createLoginOnlyVerifyParams(null, userName, userPass, null, 2, new AppPreferenceStore().getLastUser(this).phoneCode),
				ParentRegisterActivity.this);
	}

	boolean addChildMode = false;

	/**
	 * Sends the registration unless phoneCode is null. Phone, area and region are always sent; the
	 * hashed password, nickname and picture only when both password and nickName are non-null;
	 * third-party ids only when both are present.
	 */
	protected void submitRegister(String phone2, String password, String thCode, String thType, String headImg, String nickName) {
		if (phoneCode != null) {
			if (phone2.trim().equalsIgnoreCase("")) {
				Toast.makeText(this, getString(R.string.login_tips37), Toast.LENGTH_SHORT).show();
				return;
			}

			// A null password or nickname skips its blank check; the third-party path from the
			// phone confirmation passes nulls so only the third-party fields are sent.
			if (password != null && password.trim().equalsIgnoreCase("")) {
				Toast.makeText(this, getString(R.string.login_tips36), Toast.LENGTH_SHORT).show();
				return;
			}

			if (nickName != null && nickName.trim().equalsIgnoreCase("")) {
				Toast.makeText(this, getString(R.string.login_tips41), Toast.LENGTH_SHORT).show();
				return;
			}

			if (!InputValidator.checkPhone(this, phoneCode, phone2)) {
				return;
			}

			showLoading(DIALOG_LOADING_FINISHABLE);
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("taskType", ApiTask.TaskType.TaskType_ThReg);
			hashMap.put("params_phone", phone2);
			hashMap.put("params_phone_code", phoneCode);
			hashMap.put("params_region_code", regionCode);
			if(password != null && nickName != null){
				hashMap.put("params_head_img", headImg);
				hashMap.put("params_pwd", RequestParams.md5Sign(password));
				hashMap.put("params_name", nickName);
			}
			if(thCode != null && thType != null){
				hashMap.put("params_th_code", thCode);
				hashMap.put("params_th_type", thType);
			}
			RequestParams.getInstance(this).startTask(hashMap, this);
		}else {
			return;
		}
	}

	/**
	 * Confirms the phone with a code of at least four characters; the number is stored in phone
	 * before the request so later steps carry it, and the reply arrives under
	 * TaskType_RegUserConfirmPhone.
	 */
	protected void submitVerifyCode() {
		EditText bindPhoneEdit = (EditText) findViewById(R.id.bind_parent_phone);
		String bindPhone = bindPhoneEdit.getText().toString();
		EditText bindVcodeEdit = (EditText) findViewById(R.id.parent_check_code);
		String bindVcode = bindVcodeEdit.getText().toString();
		if (!InputValidator.checkPhone(this, phoneCode, bindPhone)) {
			return;
		}

		if (bindVcode.length() < 4) {
			Toast.makeText(this, getString(R.string.login_tips31), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!phoneCode.equalsIgnoreCase("")) {

			showLoading(DIALOG_LOADING_FINISHABLE);
			phone = bindPhone;
			HashMap<String, Object> hashMap = RequestParams.buildConfirmPhoneParams(bindPhone,bindVcode,phoneCode);
			RequestParams.getInstance(ParentRegisterActivity.this).startTask(hashMap, this);
		}

	}

	/**
	 * Each extra key here matches a read in onCreate, so a field added to the step state must be
	 * written here and read there; isRegister is passed through from this screen's own intent.
	 */
	public void startNextActivity(Intent intent) {
		intent.putExtra("phone", phone);
		intent.putExtra("areaCode", phoneCode);
		intent.putExtra("parentName", parentName);
		intent.putExtra("", this.password);
		intent.putExtra("name", this.userName);
		intent.putExtra("th_code", this.thCode);
		intent.putExtra("th_type", this.thType);
		intent.putExtra("head_img", this.headImg);
		intent.putExtra("regionCode", regionCode);
		intent.putExtra("isRegister", getIntent().getBooleanExtra("isRegister", false));
		startActivity(intent);
	}

	/**
	 * A daemon timer runs the countdown every second after a one-second delay, holding the resend
	 * button and the timer so the task can update and cancel it.
	 */
	protected void startResendTimer() {
		TextView resendText = (TextView) findViewById(R.id.bind_parent_resSend_sms_btn);
		Timer timer = new Timer(true);
		timer.schedule(new CountdownTask<>(this, resendText, timer), 1000, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResult2(ApiTask.TaskType task, Object resultObj) {
		// Both loading dialogs are removed first because different requests show different ones,
		// so every reply clears whichever is open.
		removeDialog(DIALOG_LOADING_FINISHABLE);
		removeDialog(DIALOG_LOADING);
		super.onResult2(task, resultObj);
		if (resultObj != null) {
			if (resultObj instanceof Error) {
				// An error during a QR login that came with a "qr_code" extra closes this screen
				// after the message; other errors only show the message.
				if(task == ApiTask.TaskType.TaskType_UserLoginOnlyVerify && getIntent().hasExtra("qr_code")){
					showMessageDialog(((Error)resultObj).getMessage(), new MsgDialog.ConfirmListener() {
						@Override
						public void onClick() {
							finish();
						}
					}, null);
				}else showMessageDialog(((Error)resultObj).getMessage(), null, null);
			} else
			if (resultObj instanceof JSONObject) {
				JSONObject JsonResult = (JSONObject) resultObj;
					switch (task) {
						// Code 200 confirms the SMS and starts the countdown, 601 offers a dialog
						// whose left button closes this screen, 905 shows a fixed tip and anything
						// else shows the server message.
						case TaskType_RegUserPhoneVcode: {
							if (JsonResult.optString("code").equalsIgnoreCase("200")) {
								showMessageDialog(getString(R.string.login_tips33), null, null);
								startResendTimer();
							} else if (JsonResult.optString("code").equalsIgnoreCase("601")) {
								CustomerMsgDialog dialog = new CustomerMsgDialog(this, null
										, getString(R.string.login)
										, getString(R.string.cancel), JsonResult.optString("msg"));
								dialog.setLeftListener(new CustomerMsgDialog.OnLeftClickListener() {
									@Override
									public void onClick() {
										finish();
									}
								});
								dialog.showCentered();
							} else if(JsonResult.optString("code").equalsIgnoreCase("905")){
								showMessageDialog(getString(R.string.login_tips51), null, null);
							} else {
								showMessageDialog(JsonResult.optString("msg"), null, null);
							}
						}
						break;
						// A 200 reply whose data has registered "2" opens the password step;
						// otherwise a third-party user is registered at once without a password,
						// and anyone else sees a fixed message.
						case TaskType_RegUserConfirmPhone: {
							if (JsonResult.optString("code").equalsIgnoreCase("200")) {
								if (JsonResult.optJSONObject("data").optString("registered").equalsIgnoreCase("2")) {
									Intent intent = new Intent(this, ParentRegisterActivity.class);
									intent.putExtra(ParentRegisterActivity.TYPE_TAG_KEY, ParentRegisterActivity.TYPE_REGISTER);
									startNextActivity(intent);
									return;
								}
								if (thCode != null && thType != null) {
									submitRegister(phone, null, thCode, thType, null, null);
									return;
								}
								showMessageDialog("\u8a72\u624b\u6a5f\u5df2\u8a3b\u518a,\u8acb\u524d\u5f80\u767b\u9304", null, null);
								return;
							}
							if (JsonResult.has("msg")) {
								showMessageDialog(JsonResult.optString("msg"), null, null);
							}
						}
						break;
						case TaskType_ThReg: {

							logFirebaseEvent("sign_up", new Bundle());

							// Codes 605 and 905 show the server message and stop; every other code
							// is treated as a completed registration.
							if (JsonResult.optString("code").equalsIgnoreCase("605")) {
								showMessageDialog(JsonResult.optString("msg"), null, null);
								return;
							} else if(JsonResult.optString("code").equalsIgnoreCase("905")){
								showMessageDialog(JsonResult.optString("msg"), null, null);
								return;
							}
							// An account with existing students is saved and signed in, and
							// requestUnbindStudents then opens the child list; saveLastUser runs
							// first so the area code that request reads is current.
							if (JsonResult.optString("has_students").equalsIgnoreCase("1")) {

								int userType = JsonResult.optJSONObject("user").optInt("type");
								String name = phone;
								// The server picture is used only when the user did not upload
								// one, and saveLastUser then stores it in the saved account entry.
								if (TextUtils.isEmpty(headImg)){
									headImg = JsonResult.optJSONObject("user").optString("head_img");
								}
								saveLastUser(userType,name);
								RequestParams.getInstance(this).setUserInfo(JsonResult);
								requestUnbindStudents();
								CalberioApp.isImReady = true;
							}else {
								CalberioApp.advertiseBean = new AdvertiseBean();
								Toast.makeText(ParentRegisterActivity.this, getString(R.string.bind_parent_register_success),  Toast.LENGTH_SHORT).show();

								int userType = JsonResult.optJSONObject("user").optInt("type");
								String name = phone;
								if (TextUtils.isEmpty(headImg)){
									headImg = JsonResult.optJSONObject("user").optString("head_img");
								}
								saveLastUser(userType,name);

								RequestParams.getInstance(this).setUserInfo(JsonResult);

								// After a registration started from btn_p_bind, the bind-login
								// screen opens with isAssociated so the user can link another
								// child or skip.
								if (addChildMode){
									CalberioApp.isImReady = true;
									Intent intent = new Intent(context, ParentRegisterActivity.class);
									intent.putExtra("type_tag", ParentRegisterActivity.TYPE_BIND_LOGIN);
									intent.putExtra("isAssociated",true);
									intent.putExtra("title",getString(R.string.bind_add_child_account));
									context.startActivity(intent);
								}else {
									JSONObject baseData = new AppPreferenceStore().getBaseData(context);
									JSONArray adv_array = null;
									if (baseData != null){
										JSONObject advertise_list = baseData.optJSONObject("advertising_list");
										if (advertise_list != null){
											adv_array = advertise_list.optJSONArray("6");

										}
									}
									if (adv_array != null && adv_array.length()>0){
										AdvertiseDialog dialog = new AdvertiseDialog(this,6);
										dialog.setAdListener(new AdvertiseDialog.OnAdClickListener() {
											@Override
											public void onAdClick(int position) {

												int uId = RequestParams.getInstance(ParentRegisterActivity.this).getLoginUserId();
												FirstUse firstUse = new AppPreferenceStore().getFirstUse(ParentRegisterActivity.this,uId);
												if(firstUse.firstLimit){
													firstUse.firstLimit = false;
													Intent mainIntent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
													startActivity(mainIntent);
													finish();
													int currentUserType = RequestParams.getInstance(ParentRegisterActivity.this).getUserType();
													if(5 != currentUserType)
														new AppPreferenceStore().saveFirstUse(ParentRegisterActivity.this,firstUse);
													RequestParams.getInstance(ParentRegisterActivity.this).refreshData(ParentRegisterActivity.this);
												}else {
													startActivity(new Intent(ParentRegisterActivity.this, MainActivity.class));
													dialog.dismiss();
													((CalberioApp) getApplication()).finishActivityByClassName(ParentRegisterActivity.class.getName());
												}
											}
										});
										dialog.showAdIfNeeded();
									}else {
										int uId = RequestParams.getInstance(ParentRegisterActivity.this).getLoginUserId();
										FirstUse firstUse = new AppPreferenceStore().getFirstUse(ParentRegisterActivity.this,uId);
										if(firstUse.firstLimit){
											firstUse.firstLimit = false;
											Intent mainIntent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
											startActivity(mainIntent);
											finish();
											int currentUserType = RequestParams.getInstance(ParentRegisterActivity.this).getUserType();
											if(5 != currentUserType)
												new AppPreferenceStore().saveFirstUse(ParentRegisterActivity.this,firstUse);
											RequestParams.getInstance(ParentRegisterActivity.this).refreshData(ParentRegisterActivity.this);
										}else {
											startActivity(new Intent(this, MainActivity.class));
											((CalberioApp) getApplication()).finishActivityByClassName(ParentRegisterActivity.class.getName());
										}
									}

								}
							}
						}
						break;
						// Code 605 shows the server message; any other reply opens the phone
						// verification step with the third-party id, type, name and picture, which
						// also hides the social buttons there.
						case TaskType_Check_th_user:{
							if (JsonResult.optString("code").equalsIgnoreCase("605")) {
								showMessageDialog(JsonResult.optString("msg"), null, null);
								return;
							}

							Intent intent1 = new Intent(ParentRegisterActivity.this, ParentRegisterActivity.class);
							intent1.putExtra(ParentRegisterActivity.TYPE_TAG_KEY, ParentRegisterActivity.TYPE_CHECK_VCODE);
							intent1.putExtra("th_type",thType);
							intent1.putExtra("th_code",thCode);
							intent1.putExtra("name",userName);
							intent1.putExtra("head_img",headImg);
							intent1.putExtra("","1");
							startActivity(intent1);

						}
						break;
						case TaskType_FindSchoolClassByCode: {
							// Chinese locales show the Chinese school name; others show the
							// English name, falling back to the Chinese one when the English name
							// is blank.
							if(RequestParams.isChineseLocale(this)){
								registerTipsView.setText(String.format(getString(R.string.eshop_register_student_tip), JsonResult.optJSONObject("school").optString("name_zh")));
							}else {
								registerTipsView.setText(String.format(getString(R.string.eshop_register_student_tip), JsonResult.optJSONObject("school").optString("name_en").equals("")?JsonResult.optJSONObject("school").optString("name_zh"):JsonResult.optJSONObject("school").optString("name_en")));
							}

							// The first group is preselected and classArray filtered to its
							// classes; with no matching classes the class is cleared so
							// register_s_next blocks until one is picked.
							groupArray = JsonResult.optJSONArray("glist");
							allClassArray = JsonResult.optJSONArray("list");
							if (groupArray != null && groupArray.length() != 0) {
								groupEdit.setText(groupArray.optJSONObject(0).optString("name"));
								groupCode = groupArray.optJSONObject(0).optString("");
								if (allClassArray != null && allClassArray.length() != 0) {
									classArray = new JSONArray();
									for (int i = 0; i < allClassArray.length(); i++) {
										if (groupArray.optJSONObject(0).optInt("") == allClassArray.optJSONObject(i).optInt(""))
											classArray.put(allClassArray.optJSONObject(i));
									}
								}
							}
							if (classArray == null || classArray.length() == 0) {
								classEdit.setText("");
								classCode = "";
								return;
							}
							classEdit.setText(classArray.optJSONObject(0).optString("name"));
							classCode = classArray.optJSONObject(0).optString("");
						}
						break;
						// The server's current region becomes regionCode, and the area label shows
						// the matching entry's name; with no matching entry the label stays
						// unchanged while regionCode is still set.
						case TaskType_User_RegionList: {
							regionCode = JsonResult.optString("currentCode");
							regionArray = JsonResult.optJSONArray("list");
							if (regionArray == null) return;
							for (int i = 0;i<regionArray.length();i++){
								if(regionCode.equals(regionArray.optJSONObject(i).optString("code"))){
									areaTextView.setText(regionArray.optJSONObject(i).optString("name"));
								}
							}

						}
						break;
						// Stores the new session, then saves the last user under the saved account
						// name or, if none, the returned phone; third-party ids are refreshed only
						// when the last user was a third-party account.
						case TaskType_Student_Reg: {
							RequestParams.getInstance(ParentRegisterActivity.this).setUserInfo(JsonResult);

							int userType = JsonResult.optJSONObject("user").optInt("type");
							String name = new AppPreferenceStore().getLastUser(this).userName;
							if (TextUtils.isEmpty(name))
								name = JsonResult.optJSONObject("user").optString("phone");
							if (new AppPreferenceStore().getLastUser(this).th_code != null) {
								thCode = JsonResult.optJSONObject("user").optString("th_code");
								thType = JsonResult.optJSONObject("user").optString("th_type");
							}
							saveLastUser(userType, name);

							// The saved account with the same name gets the new user type so the
							// account list matches the session.
							JSONArray tempArray = new AppPreferenceStore().getUserList(this);
							for (int i = 0; i < tempArray.length(); i++) {
								if (tempArray.optJSONObject(i).optString("account").equals(name)) {
									try {
										tempArray.optJSONObject(i).put("user_type", userType);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							new AppPreferenceStore().saveUserList(this, tempArray);
							InputMethodManager imm = (InputMethodManager) ParentRegisterActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
							// Other screens are told a student registered, then every open
							// instance of this activity is finished, closing the whole step chain.
							EventBus.getDefault().post(new EventMessage(EventType.Event_Register_Student));
							CalberioApp.getInstance().finishActivityByClassName(ParentRegisterActivity.class.getName());
						}
						break;
						// Code 200 stores the returned session and updates the saved accounts the
						// same way as student registration, then routes through the advertisement
						// and first-use checks.
						case TaskType_UserBindings: {
							int code = JsonResult.optInt("code");
							//保存登录用户信息
							if (code == 200) {
								JSONObject data = JsonResult.optJSONObject("data");
								RequestParams.getInstance(this).setUserInfo(data);
								int userType = data.optJSONObject("user").optInt("type");
								String name = new AppPreferenceStore().getLastUser(this).userName;
								if (TextUtils.isEmpty(name))
									name = data.optJSONObject("user").optString("phone");
								if (new AppPreferenceStore().getLastUser(this).th_code != null) {
									thCode = data.optJSONObject("user").optString("th_code");
									thType = data.optJSONObject("user").optString("th_type");
								}
								saveLastUser(userType, name);

								JSONArray tempArray = new AppPreferenceStore().getUserList(this);
								for (int i = 0; i < tempArray.length(); i++) {
									if (tempArray.optJSONObject(i).optString("account").equals(name)) {
										try {
											tempArray.optJSONObject(i).put("user_type", userType);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
								new AppPreferenceStore().saveUserList(this, tempArray);

								JSONObject baseData = new AppPreferenceStore().getBaseData(context);
								JSONArray adv_array = null;
								if (baseData != null){
									JSONObject advertise_list = baseData.optJSONObject("advertising_list");
									if (advertise_list != null){
										adv_array = advertise_list.optJSONArray("6");

									}
								}
								if (adv_array != null && adv_array.length()>0){
									// With an advertisement available the dialog is shown only
									// when the messaging state is marked ready; otherwise
									// navigation runs at once as if no advertisement existed.
									if (CalberioApp.isImReady){
										AdvertiseDialog dialog = new AdvertiseDialog(this,6);
										dialog.setAdListener(new AdvertiseDialog.OnAdClickListener() {
											@Override
											public void onAdClick(int position) {
												int uId = RequestParams.getInstance(ParentRegisterActivity.this).getLoginUserId();
												FirstUse firstUse = new AppPreferenceStore().getFirstUse(ParentRegisterActivity.this,uId);
												if(firstUse.firstLimit){
													firstUse.firstLimit = false;
													Intent mainIntent = new Intent(ParentRegisterActivity.this, LimitedActivity.class);
													startActivity(mainIntent);
													finish();
													int currentUserType = RequestParams.getInstance(ParentRegisterActivity.this).getUserType();
													if(5 != currentUserType)
														new AppPreferenceStore().saveFirstUse(ParentRegisterActivity.this,firstUse);
													RequestParams.getInstance(ParentRegisterActivity.this).refreshData(ParentRegisterActivity.this);
												}else {
													InputMethodManager imm = (InputMethodManager) ParentRegisterActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
													imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
													Intent intent = new Intent(ParentRegisterActivity.this, MainActivity.class);
													startActivity(intent);
												}
											}
										});
										dialog.showAdIfNeeded();
									}else {
										int uId = RequestParams.getInstance(this).getLoginUserId();
										FirstUse firstUse = new AppPreferenceStore().getFirstUse(this,uId);
										if(firstUse.firstLimit){
											firstUse.firstLimit = false;
											Intent mainIntent = new Intent(this, LimitedActivity.class);
											startActivity(mainIntent);
											finish();
											int currentUserType = RequestParams.getInstance(this).getUserType();
											if(5 != currentUserType)
												new AppPreferenceStore().saveFirstUse(this,firstUse);
											RequestParams.getInstance(this).refreshData(this);
										}else {
											InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
											Intent intent = new Intent(this, MainActivity.class);
											startActivity(intent);

										}
									}

								}else {
									int uId = RequestParams.getInstance(this).getLoginUserId();
									FirstUse firstUse = new AppPreferenceStore().getFirstUse(this,uId);
									if(firstUse.firstLimit){
										firstUse.firstLimit = false;
										Intent mainIntent = new Intent(this, LimitedActivity.class);
										startActivity(mainIntent);
										finish();
										int currentUserType = RequestParams.getInstance(this).getUserType();
										if(5 != currentUserType)
											new AppPreferenceStore().saveFirstUse(this,firstUse);
										RequestParams.getInstance(this).refreshData(this);
									}else {
										InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
										Intent intent = new Intent(this, MainActivity.class);
										startActivity(intent);

									}

								}

							} else if (code == 500) {
								// Code 500 passes the message to openNoticeLink; any other non-200
								// code shows it and finishes every instance of this activity.
								openNoticeLink(JsonResult.optString("msg"));
							} else {
								Toast.makeText(ParentRegisterActivity.this, JsonResult.optString("msg"), Toast.LENGTH_SHORT).show();
								((CalberioApp) getApplication()).finishActivityByClassName(ParentRegisterActivity.class.getName());
							}
						}
						break;
						// A single binding reply; when an advertisement is shown the reply is only
						// acted on after the ad is clicked, otherwise it is handled at once.
						case TaskType_UserBinding: {
							JSONObject baseData = new AppPreferenceStore().getBaseData(context);
							JSONArray adv_array = null;
							if (baseData != null){
								JSONObject advertise_list = baseData.optJSONObject("advertising_list");
								if (advertise_list != null){
									adv_array = advertise_list.optJSONArray("6");

								}
							}
							if (adv_array != null && adv_array.length()>0){
								if (CalberioApp.isImReady){
									AdvertiseDialog dialog = new AdvertiseDialog(this,6);
									dialog.setAdListener(new AdvertiseDialog.OnAdClickListener() {
										@Override
										public void onAdClick(int position) {
											int code = JsonResult.optInt("code");
											//保存登录用户信息
											if (code == 200) {
												// A signed-in user keeps the current session, so
												// success does nothing further; a visitor's session
												// is replaced, other screens are told, and this
												// chain and VisitorUserSettingActivity are closed
												// after MainActivity opens.
												if (isLoggedIn)
													return;
												JSONObject data = JsonResult.optJSONObject("data");
												RequestParams.getInstance(ParentRegisterActivity.this).setUserInfo(data);
												EventBus.getDefault().post(new EventMessage(EventType.Event_Update_UserInfo));
												Toast.makeText(ParentRegisterActivity.this, getString(R.string.bind_parent_bind_success),  Toast.LENGTH_SHORT).show();
												InputMethodManager imm = (InputMethodManager) ParentRegisterActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
												imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
												Intent intent = new Intent(ParentRegisterActivity.this, MainActivity.class);
												startActivity(intent);
												((CalberioApp) getApplication()).finishActivityByClassName(ParentRegisterActivity.class.getName());
												((CalberioApp) getApplication()).finishActivityByClassName(VisitorUserSettingActivity.class.getName());

											} else if (code == 602) {
												showMessageDialog(JsonResult.optString("msg"), null, null);
											}
										}
									});
									dialog.showAdIfNeeded();
								}else {
									int code = JsonResult.optInt("code");
									//保存登录用户信息
									if (code == 200) {
										if (isLoggedIn)
											return;
										JSONObject data = JsonResult.optJSONObject("data");
										RequestParams.getInstance(this).setUserInfo(data);
										EventBus.getDefault().post(new EventMessage(EventType.Event_Update_UserInfo));
										Toast.makeText(this, getString(R.string.bind_parent_bind_success),  Toast.LENGTH_SHORT).show();
										InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
										Intent intent = new Intent(this, MainActivity.class);
										startActivity(intent);
										((CalberioApp) getApplication()).finishActivityByClassName(ParentRegisterActivity.class.getName());
										((CalberioApp) getApplication()).finishActivityByClassName(VisitorUserSettingActivity.class.getName());

									} else if (code == 602) {
										showMessageDialog(JsonResult.optString("msg"), null, null);
									}
								}

							}else {
								int code = JsonResult.optInt("code");
								//保存登录用户信息
								if (code == 200) {
									if (isLoggedIn)
										return;
									JSONObject data = JsonResult.optJSONObject("data");
									RequestParams.getInstance(this).setUserInfo(data);
									EventBus.getDefault().post(new EventMessage(EventType.Event_Update_UserInfo));
									Toast.makeText(this, getString(R.string.bind_parent_bind_success),  Toast.LENGTH_SHORT).show();
									InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
									Intent intent = new Intent(this, MainActivity.class);
									startActivity(intent);
									((CalberioApp) getApplication()).finishActivityByClassName(ParentRegisterActivity.class.getName());
									((CalberioApp) getApplication()).finishActivityByClassName(VisitorUserSettingActivity.class.getName());

								} else if (code == 602) {
									showMessageDialog(JsonResult.optString("msg"), null, null);
								}
							}



						}
						break;
						// Opens the child list step with the students the server found for this
						// phone, passed as a JSON string under "childs".
						case TaskType_UserUnBindingStudents: {
							JSONArray students = JsonResult.optJSONArray("students");

							Intent intent = new Intent(ParentRegisterActivity.this, ParentRegisterActivity.class);
							intent.putExtra(ParentRegisterActivity.TYPE_TAG_KEY, ParentRegisterActivity.TYPE_CHILD_LIST);
							intent.putExtra("childs", students.toString());
							startNextActivity(intent);

						}
						break;
						// The verified user becomes the only child, tagged with school name, class
						// number and relaCode; a reply without a user object does nothing.
						case TaskType_UserLoginOnlyVerify: {
							//获取孩子列表
							Intent intent = new Intent(ParentRegisterActivity.this, ParentRegisterActivity.class);
							intent.putExtra("phone", phone);
							intent.putExtra("type_tag", ParentRegisterActivity.TYPE_CHILD_LIST);
							JSONObject student = JsonResult.optJSONObject("user");
							if(student == null)
								return;
							try {
								student.put("school_name", JsonResult.optString("school_name"));
								student.put("user_id", student.optString(""));
								student.put("class_no", JsonResult.optString("class_no"));
								student.put("rela_code", relaCode);
							} catch (Exception e) {
								e.printStackTrace();
							}
							JSONArray children = new JSONArray();
							children.put(student);
							intent.putExtra("childs", children.toString());
							startNextActivity(intent);

						}
						break;
						// Marks payment as set up in the stored user object and saves it back,
						// reports RESULT_OK to the caller, and on confirmation opens fingerprint
						// setup with the same isServiceOrder flag.
						case TaskOrMethod_Pay_Save_Pwd:{
							JSONObject jsonObject = RequestParams.getInstance(this).loadUserInfo();
							JSONObject jUser = jsonObject.optJSONObject("user");
							try {
								jUser.putOpt("", "1");
								jsonObject.put("user",jUser);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							RequestParams.getInstance(this).setUserInfo(jsonObject);
							setResult(RESULT_OK);
							showMessageDialog(getString(R.string.payment_password_tips6),new MsgDialog.ConfirmListener() {
								@Override
								public void onClick() {
									Intent intent = new Intent(ParentRegisterActivity.this, FingerActivity.class);
									intent.putExtra("isServiceOrder",getIntent().getBooleanExtra("isServiceOrder",false));
									startActivity(intent);
									finish();
								}
							},null);
						}break;
						// A changed payment password ends this screen once the user confirms the
						// message.
						case TaskOrMethor_Pay_Change_Pwd:{
							removeDialog(DIALOG_LOADING);
							showMessageDialog(getString(R.string.payment_password_tips4), new MsgDialog.ConfirmListener() {
								@Override
								public void onClick() {
									finish();
								}
							}, null);
						}break;
						// A reset payment password ends this screen once the user confirms the
						// message.
						case TaskOrMethor_Pay_Modify_Pwd:{
							removeDialog(DIALOG_LOADING);
							showMessageDialog(getString(R.string.payment_password_tips5), new MsgDialog.ConfirmListener() {
								@Override
								public void onClick() {
									finish();
								}
							}, null);
						}break;
						default:
							break;
					}
			}
		}

	}

	/**
	 * Requests students not yet bound to this phone; the phone comes from this screen's own intent
	 * extra and the area code from the just-saved last user, and the reply opens the child list.
	 */
	private void requestUnbindStudents() {
		showLoading(DIALOG_LOADING);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();

		hashMap.put("taskType", ApiTask.TaskType.TaskType_UserUnBindingStudents);

		hashMap.put("params_phone", getIntent().getStringExtra("phone"));

		String phoneCode = new AppPreferenceStore().getLastUser(this).phoneCode;
        if (!TextUtils.isEmpty(phoneCode)){
        	hashMap.put("params_phone_code", phoneCode);
        }
		RequestParams.getInstance(this).startTask(hashMap, this);
	}

}
