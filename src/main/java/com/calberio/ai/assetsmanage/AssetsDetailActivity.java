/*
 * Shows the detail of one asset application that arrives as a JSON string extra, with a header, a
 * status badge, a row of action buttons and a tabbed pager of detail fragments. onCreate first
 * copies the JSON into fields. initView then fills the header and calls setStatus, which picks the
 * badge text and colour and the visible action row from the status code, the tab string and
 * tabType. A button click either asks for confirmation and sends a request with this activity as
 * callback, or opens a scanner or stock screen. onResult2 and onEventMainThread react by finishing
 * or by refreshing the detail fragments.
 */
package com.calberio.ai.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.fragment.AssetsReceiveDetailFragment;
import com.calberio.ai.assetsmanage.fragment.BorrowerDetailFragment;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;
import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles every button by switching on the view id.
 */
public class AssetsDetailActivity extends BaseActivity implements View.OnClickListener {

	private String useNum;
	private XTabLayout tabLayout;
	private ScrollViewPager viewPager;
	private ArrayList<Fragment> fragments;
	private BorrowerDetailFragment applicationFragment;
	private AssetsReceiveDetailFragment borrowFragment;
	private AssetsReceiveDetailFragment returnFragment;
	private String[] tabTitles;
	private List<String> tabTitleList;
	private TextView statusTv;
	private LinearLayout cancelApplyLayout;
	private TextView cancelApplyTv;
	private LinearLayout approvalLayout;
	private TextView approvalNotTv;
	private TextView approvalYesTv;
	private LinearLayout receiveReturnLayout;
	private LinearLayout receiveTvLayout;
	private LinearLayout returnTvLayout;
	private LinearLayout lostLayout;
	private TextView lostTv;

	/**
	 * Parsed intent JSON. It is null when the extra could not be parsed, so most methods check it
	 * before use.
	 */
	private JSONObject data;
	private String applicationId;
	/**
	 * Compared against 1, 2 and 3. Type 3 gets no third tab, dashes for the dates and no return
	 * button.
	 */
	private int assetType;
	/**
	 * Status code 0 to 5. updateStatusText and updateActionButtons switch on it, and setStatus
	 * overwrites it.
	 */
	private int applicationStatus;
	/**
	 * Compared against "application", "lost" and "cancel" to choose labels and actions.
	 */
	private String tab;
	/**
	 * Only 0, 1 and 2 are checked by updateActionButtons; any other value shows no action row.
	 */
	private int tabType;
	private String borrowerId;

	private void readIntentData() {
		// Set before parsing, so it keeps its value even when the JSON extra fails to parse.
		tabType = AssetsStockFlags.count;
		// If the constructor throws, data stays null and the other fields keep their defaults,
		// because data is assigned before any field is read from it.
		try {
			data = new JSONObject(getIntent().getStringExtra("data"));
			useNum = data.optString("useNum");
			applicationId = data.optString("id");
			assetType = data.optInt("assetType");
			applicationStatus = data.optInt("applicationStatus");
			tab = data.optString("tab");
			borrowerId = data.optString("borrowerId");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initTabs() {
		tabLayout = findViewById(R.id.tab_layout);
		viewPager = findViewById(R.id.viewPager);

		tabTitles = getResources().getStringArray(R.array.assets_tab_detail);
		tabTitleList = new ArrayList<>();
		// The first two tabs are always present. The string array needs at least three entries for
		// the optional third tab.
		tabTitleList.add(tabTitles[0]);
		tabTitleList.add(tabTitles[1]);
		fragments = new ArrayList<>();
		applicationFragment = BorrowerDetailFragment.newInstance(applicationId);
		// The fragment receives the whole record as a string, or null when parsing failed.
		borrowFragment = AssetsReceiveDetailFragment.newInstance(applicationId, true, assetType, data != null ? data.toString() : null);
		fragments.add(applicationFragment);
		fragments.add(borrowFragment);

		tabLayout.setxTabDisplayNum(tabTitleList.size());
		// The third tab and its fragment are added only for a parsed record whose assetType is not
		// 3. An assetType 2 record gets three tabs; an assetType 3 record gets two.
		if (data != null && data.optInt("assetType") != 3) {
			tabTitleList.add(tabTitles[2]);
			returnFragment = AssetsReceiveDetailFragment.newInstance(applicationId, false, assetType, data.toString());
			fragments.add(returnFragment);
		}
		// The adapter reads fragments and tabTitleList directly, so both must be fully built
		// before it is set on the pager.
		AssetsPagerAdapter mPagerAdapter = new AssetsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mPagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * 取消申請
	 */
	private void cancelApply() {
		if (data == null) return;
		showLoading(DIALOG_LOADING);
		// Passing this activity as the callback routes the reply to onResult2, which also closes
		// the loading dialog.
		HashMap<String, Object> params = RequestParams.buildAssetApplicationParams(applicationId, data.optString("assetId"),
				"", "", "", 0, "", 0, 0, "", "", "", "0");
		RequestParams.getInstance(this).startTask(params, this);
	}

	private void emptyHook() {}

	/**
	 * 申请归还
	 */
	private void returnAssets(String returnNum) {
		if (data == null) return;
		if (TextUtils.isEmpty(returnNum) || returnNum.equals("0")) {
			openNoticeLink("请输入歸還數量");
			return;
		}
		showLoading(DIALOG_LOADING);
		JSONArray returns = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("returnNum", returnNum);
			returns.put(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, Object> params = RequestParams.assetReturnParams(applicationId, borrowerId, returns.toString());
		RequestParams.getInstance(this).startTask(params, this);
	}

	/**
	 * 审批通过/不通过
	 */
	private void updateApprovalStatus(int status) {
		if (data == null) return;
		showLoading(DIALOG_LOADING);
		// onClick supplies 2 for approve and 4 for reject. The result comes back as
		// TaskType_Asset_Update_Application_Status.
		HashMap<String, Object> params = RequestParams.assetUpdateApplicationStatusParams(applicationId, status);
		RequestParams.getInstance(this).startTask(params, this);
	}

	private void initStatusBar() {
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		int flag = window.getDecorView().getSystemUiVisibility();
		flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		window.getDecorView().setSystemUiVisibility(flag);
		window.setStatusBarColor(Color.TRANSPARENT);
		findViewById(R.id.top_layout).setPadding(0, ScreenUtils.getStatusBarHeight(context), 0, 0);
	}

	private void initView() {
		setTopPaddingHeight(Color.parseColor("#FFDAA3"));
		findViewById(R.id.top_layout).setBackgroundColor(Color.parseColor("#FFDAA3"));
		findViewById(R.id.toolbar_line).setBackgroundColor(Color.parseColor("#FFDAA3"));

		TextView titleTv = findViewById(R.id.title_tv);
		titleTv.setText(R.string.assets_record_detail);
		findViewById(R.id.back_btn).setOnClickListener(this);

		cancelApplyLayout = findViewById(R.id.cancel_apply_layout);
		cancelApplyTv = findViewById(R.id.cancel_apply_tv);
		cancelApplyTv.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#EEF1F3"), 50));
		cancelApplyTv.setOnClickListener(this);

		approvalLayout = findViewById(R.id.approval_layout);
		approvalNotTv = findViewById(R.id.approval_not_tv);
		approvalYesTv = findViewById(R.id.approval_yes_tv);
		approvalNotTv.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#EEF1F3"), 50));
		approvalYesTv.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#F38E26"), 50));
		approvalNotTv.setOnClickListener(this);
		approvalYesTv.setOnClickListener(this);

		receiveReturnLayout = findViewById(R.id.receive_return_layout);
		receiveTvLayout = findViewById(R.id.receive_tv_layout);
		returnTvLayout = findViewById(R.id.return_tv_layout);
		receiveTvLayout.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#03C2CA"), 50));
		returnTvLayout.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#EEF1F3"), 50));
		receiveTvLayout.setOnClickListener(this);
		returnTvLayout.setOnClickListener(this);

		lostLayout = findViewById(R.id.lost_layout);
		lostTv = findViewById(R.id.lost_tv);
		lostTv.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#EEF1F3"), 50));
		lostTv.setOnClickListener(this);

		statusTv = findViewById(R.id.tool_status_tv);

		// Without parsed data the header is left empty and setStatus is never called, so the badge
		// and action rows keep their layout state.
		if (data != null) {
			ImageView assetsImg = findViewById(R.id.cover_img);
			TextView assetsNameTv = findViewById(R.id.assets_name_tv);
			TextView userTv = findViewById(R.id.apply_user_tv);
			TextView countTv = findViewById(R.id.apply_count_tv);
			TextView positionTv = findViewById(R.id.apply_location_tv);
			TextView startTimeTv = findViewById(R.id.start_date_tv);
			TextView endTimeTv = findViewById(R.id.end_date_tv);

			findViewById(R.id.use_msg_layout).setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#80ffffff"), 8));

			com.bumptech.glide.Glide.with(assetsImg).load(data.optString("assetCoverUrl"))
					.centerCrop()
					.apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(context, 4f))))
					.placeholder(DrawableUtils.getRoundDrawable(context, Color.parseColor("#FAFAFA"), 4))
					.transition(DrawableTransitionOptions.withCrossFade())
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(assetsImg);
			assetsNameTv.setText(data.optString("assetName") + "(" + data.optString("assetCode") + ")");
			userTv.setText(getString(R.string.assets_apply_user) + "：" + data.optString("borrower"));
			countTv.setText(getString(R.string.assets_apply_count) + "：" + data.optString("applicationNum"));
			// A position named "A" with a first child named "B" displays "A > B". Only the first
			// child is shown, and an absent or empty children array shows just "A".
			JSONObject position = data.optJSONObject("positionVo");
			if (position != null) {
				JSONArray children = position.optJSONArray("children");
				if (children == null || children.length() == 0)
					positionTv.setText(position.optString("name"));
				else
					positionTv.setText(position.optString("name") + " > " + children.optJSONObject(0).optString("name"));
			}
			// assetType 3 shows dashes. useCycleType 0 shows normalized borrow start and end
			// times. Any other cycle type shows the use time and a lesson range.
			if (data.optInt("assetType") == 3) {
				startTimeTv.setText(getString(R.string.assets_start_time) + "：" + "- - -");
				endTimeTv.setText(getString(R.string.assets_end_time) + "：" + "- - -");
			} else if (data.optInt("useCycleType") == 0) {
				String startTime = data.optString("borrowStartTime");
				startTime = CommonUtils.normalizeDateTime(startTime);
				String endTime = data.optString("borrowEndTime");
				endTime = CommonUtils.normalizeDateTime(endTime);
				startTimeTv.setText(getString(R.string.assets_start_time) + "：" + startTime);
				endTimeTv.setText(getString(R.string.assets_end_time) + "：" + endTime);
			} else {
				startTimeTv.setText(getString(R.string.assets_item_use_time) + data.optString("useTime"));
				int lessonStart = data.optInt("lessonStart");
				int lessonEnd = data.optInt("lessonEnd");
				// Both lesson numbers must be positive. For example, lessonStart 2 and lessonEnd 4
				// give the class-count label, formatted "2", the "to" string and formatted "4"; a
				// zero in either shows the nil string.
				if (lessonEnd > 0 && lessonStart > 0) {
					endTimeTv.setText(getString(R.string.assets_class_count) + getString(R.string.assets_count_class, "" + lessonStart) + " "
							+ getString(R.string.add_othernew_to) + " " + getString(R.string.assets_count_class, "" + lessonEnd));
				} else
					endTimeTv.setText(R.string.assets_nil);
			}
			// Must run after readIntentData, because the badge and buttons depend on tab, tabType
			// and assetType.
			setStatus(applicationStatus);
		}
	}

	/**
	 * 操作列重置
	 */
	public void resetActionButtons() {
		lostLayout.setVisibility(View.GONE);
		cancelApplyLayout.setVisibility(View.GONE);
		approvalLayout.setVisibility(View.GONE);
		receiveReturnLayout.setVisibility(View.GONE);
		// Both buttons inside the receive/return row are made visible here, so updateActionButtons
		// only has to hide the ones that do not apply.
		returnTvLayout.setVisibility(View.VISIBLE);
		receiveTvLayout.setVisibility(View.VISIBLE);
	}

	public void setStatus(int status) {
		this.applicationStatus = status;
		updateStatusText();
		updateActionButtons();
	}

	/**
	 * 设置状态文字
	 */
	public void updateStatusText() {
		// Gray is kept for statuses 0, 4 and 5, and for status 3 outside the application tab.
		String text = "";
		String textColor = "#646464";
		switch (applicationStatus) {
			case 0:
				text = "• " + getString(R.string.assets_cancelled);
				break;
			case 1:
				text = "• " + getString(R.string.assets_pending);
				textColor = "#B55DCE";
				break;
			case 2:
				// Status 2 reads as "unreceived" on the application tab and as "passed" elsewhere,
				// both in orange.
				if ("application".equals(tab)) {
					text = "• " + context.getString(R.string.assets_unreceive);
				} else
					text = "• " + context.getString(R.string.lib_pass_yes);
				textColor = "#F38E26";
				break;
			case 3:
				// Reads the tab from data instead of the field; the value is the same, but data
				// must be non-null here.
				if ("application".equals(data.optString("tab"))) {
					text = "• " + context.getString(R.string.assets_received);
					textColor = "#03C2CA";
				} else
					text = "• " + context.getString(R.string.assets_not_pass);
				break;
			case 4:
				text = "• " + getString(R.string.assets_not_pass);
				break;
			case 5:
				text = "• " + getString(R.string.assets_returned);
				break;
			default:
				// Unknown codes clear the text and the colour name.
				text = "";
				textColor = "";
				break;
		}

		statusTv.setText(text);
		// Visibility is only ever switched on here, never back off, so an empty text leaves the
		// badge visible but blank.
		if (!TextUtils.isEmpty(text)) {
			statusTv.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#80ffffff"), 20));
			statusTv.setVisibility(View.VISIBLE);
		}
		// An empty colour name skips the call, which keeps the previous text colour.
		if (!TextUtils.isEmpty(textColor))
			statusTv.setTextColor(Color.parseColor(textColor));
	}

	/**
	 * 更新操作列
	 */
	public void updateActionButtons() {
		// Resetting first makes each call start from an all-hidden state, so a status change never
		// leaves stale buttons showing.
		resetActionButtons();
		if (tabType == 0 && "application".equals(tab)) {
			if (applicationStatus == 1) {
				cancelApplyLayout.setVisibility(View.VISIBLE);
			}
			// The lost action appears only for status 3 on assetType 2.
			if (applicationStatus == 3 && assetType == 2) {
				lostLayout.setVisibility(View.VISIBLE);
			}
		}
		if (tabType == 1 && "application".equals(tab)) {
			if (applicationStatus == 1) {
				approvalLayout.setVisibility(View.VISIBLE);
			}
		}
		if (tabType == 2) {
			if ("application".equals(tab)) {
				if (applicationStatus == 1) {
					approvalLayout.setVisibility(View.VISIBLE);
					// Returns early so pending approval shows only the approval row.
					return;
				}
				if (applicationStatus == 2 || applicationStatus == 3) { // 領用/歸還
					receiveReturnLayout.setVisibility(View.VISIBLE);
					// Status 2 shows only the receive button; for example, status 3 with assetType
					// 2 shows only the return button.
					if (assetType == 3 || applicationStatus == 2)
						returnTvLayout.setVisibility(View.GONE);
					if (applicationStatus == 3)
						receiveTvLayout.setVisibility(View.GONE);
				}
			} else if ("lost".equals(tab)) {

			} else if ("cancel".equals(tab)) {

			}
		}
	}

	@Override
	public void onResult2(ApiTask.TaskType type, Object r) {
		super.onResult2(type, r);
		// removeDialog closes the loading dialog opened with showLoading before each
		// request.
		if(context==null) return;
		removeDialog(DIALOG_LOADING);
		// An Error result shows its message and skips the per-type handling.
		if (r instanceof Error) {
			openNoticeLink(((Error) r).getMessage());
			return;
		}
		switch (type){
			// Cancel and approval success ask the list screen to refresh and then close this
			// screen once the dialog is confirmed.
			case TaskType_Asset_Apply_Application:
				showMessageDialog(getString(R.string.assets_apply_cancel_success), () -> {
					EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
					finish();
				}, null);
				break;
			case TaskType_Asset_Update_Application_Status:
				showMessageDialog(getString(R.string.assets_approval_finish), () -> {
					EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
					finish();
				}, null);
				break;
			// Return and borrow results keep the screen open. They refresh the affected tab
			// fragment and reload the application detail.
			case TaskType_Asset_Return:
				EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
				if (returnFragment != null)
					returnFragment.refresh();
				if (applicationFragment != null) applicationFragment.loadDetail();
				break;
			case TaskType_Asset_Borrow:
				EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
				if (borrowFragment != null)
					borrowFragment.refresh();
				if (applicationFragment != null) applicationFragment.loadDetail();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Built up front as the scanner intent. It is used only for assetType 1 and is replaced
		// for the stock-screen cases.
		Intent intent = new Intent(this, MipcaActivityCapture.class);
		intent.putExtra("getIsQrAssets", true);
		switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.cancel_apply_tv:
				showMessageDialog(getString(R.string.assets_apply_cancel_confirm), () -> {
					cancelApply();
				}, () -> {
				});
				break;
			case R.id.approval_not_tv:
				showMessageDialog(getString(R.string.assets_approval_not_confirm), () -> {
					updateApprovalStatus(4);
				}, () -> {
				});
				break;
			case R.id.approval_yes_tv:
				showMessageDialog(getString(R.string.assets_approval_yes_confirm), () -> {
					updateApprovalStatus(2);
				}, () -> {
				});
				break;
			case R.id.receive_tv_layout:// 领取
				if (assetType == 1) {
					// scanType 0 marks a receive scan, and the return case below uses 1.
					intent.putExtra("scanType", 0);
					intent.putExtra("applicationId", applicationId);
					startActivity(intent);
				}
				if (assetType == 2 || assetType == 3) {
					intent = new Intent(this, AssetsStockReceiveActivity.class);
					intent.putExtra("id", applicationId);
					intent.putExtra("borrowerId", borrowerId);
					// Reads data without a null check, so it relies on the button being reachable
					// only for a parsed record.
					intent.putExtra("assetId", data.optString("assetId"));
					intent.putExtra("applicationNum", data.optInt("applicationNum"));
					intent.putExtra("type", AssetsStockReceiveActivity.TYPE_DISTRIBUTE);
					startActivity(intent);
				}
				break;
			case R.id.return_tv_layout: // 歸還
				// assetType 3 falls through both branches, so tapping return does nothing for it.
				if (assetType == 1) {
					intent.putExtra("scanType", 1);
					intent.putExtra("applicationId", applicationId);
					startActivity(intent);
				}
				if (assetType == 2) {
					intent = new Intent(this, AssetsStockReceiveActivity.class);
					intent.putExtra("id", applicationId);
					intent.putExtra("borrowerId", borrowerId);
					intent.putExtra("assetId", data.optString("assetId"));
					intent.putExtra("applicationNum", data.optInt("applicationNum"));
					intent.putExtra("type", AssetsStockReceiveActivity.TYPE_RETURN);
					startActivity(intent);
				}
				break;
			case R.id.lost_tv:
				intent = new Intent(this, AssetsLostApplyActivity.class);
				// Hands the whole record on as the same JSON string this screen was started with.
				intent.putExtra("data", data.toString());
				startActivity(intent);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assets_detail);
		// readIntentData must come first, because initView and initTabs both read data and the
		// fields it fills.
		readIntentData();
		initView();
		initTabs();
	}


	@Override
	public void onEventMainThread(EventMessage event) {
		super.onEventMainThread(event);
		EventType eventType = event.type;
		switch (eventType) {
			// Refreshes the borrow and application views but not the return tab.
			case Event_Assets_Record_List:
				if (borrowFragment != null)
					borrowFragment.refresh();
				if (applicationFragment != null)
					applicationFragment.loadDetail();
				break;
			// Refreshes all three tabs, then posts a list refresh for other screens.
			case Event_Assets_Detail_Status:
				if (borrowFragment != null)
					borrowFragment.refresh();
				if (applicationFragment != null)
					applicationFragment.loadDetail();
				if (returnFragment != null)
					returnFragment.refresh();
				EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
				break;
		}
	}

	/**
	 * Serves the fragments and tabTitleList built in initTabs. Both lists grow in pairs, so
	 * position indexes line up.
	 */
	public class AssetsPagerAdapter extends FragmentPagerAdapter {

		public AssetsPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(fragments.get(position).getView());
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Title positions match fragment positions because both lists were filled in the same
			// order.
			return tabTitleList.get(position);
		}
	}

}
