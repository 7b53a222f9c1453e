/*
 * Shows one record's detail, loaded with the "id" extra, and lets the user sign it in or submit a
 * print request. onCreate reads the id, binds the views and starts the detail request. onResult2
 * routes the detail response to bindDetail, which fills the views and keeps the response's own
 * "id" as detailId for printing. The sign-in button gets a listener only when the record is not
 * yet signed in, and a successful sign-in shows a dialog that closes the screen. Print asks for
 * confirmation first and is visible only when "printAuth" is true.
 */
package com.calberio.ai.interview;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class InterViewQrcodeActivity extends BaseActivity implements View.OnClickListener {
	//获取控件
	private ImageView headImg;
	private TextView nameTv;
	private TextView classTv;
	private TextView approvalStateTv;
	private TextView payStateTv;
	private TextView payTypeTv;
	private TextView payDateTv;
	private TextView interviewStatusTv;
	private TextView interviewStatusShortTv;
	private TextView sessionNameTv;
	private TextView addressTv;
	private TextView dateTv;
	private TextView signInTv;

	private TextView printTv;

	/**
	 * Id from the intent, used for the detail and sign-in requests.
	 */
	private String recordId;
	/**
	 * Set only by bindDetail from the detail response. printRecord sends this id, not recordId.
	 */
	private String detailId;

	private void initView() {
		TextView titleTv = findViewById(R.id.title_tv);
		titleTv.setText(R.string.iv_individual_detail);
		findViewById(R.id.back_btn).setOnClickListener(this);
		// -1 as a color int is 0xFFFFFFFF, which is opaque white.
		findViewById(R.id.content_layout).setBackground(DrawableUtils.createBackground(context, -1, 8));

		headImg = findViewById(R.id.head_img);
		nameTv = findViewById(R.id.name_tv);
		classTv = findViewById(R.id.class_tv);
		approvalStateTv = findViewById(R.id.approval_state_tv);
		payStateTv = findViewById(R.id.pay_state_tv);
		payTypeTv = findViewById(R.id.pay_type_tv);
		payDateTv = findViewById(R.id.pay_date_tv);
		interviewStatusTv = findViewById(R.id.interview_status_tv);
		interviewStatusShortTv = findViewById(R.id.interview_status2_tv);
		sessionNameTv = findViewById(R.id.session_name_tv);
		addressTv = findViewById(R.id.address_tv);
		dateTv = findViewById(R.id.date_tv);
		signInTv = findViewById(R.id.signin_tv);
		// Initial blue style only. signInTv has no click listener until bindDetail decides whether
		// sign-in is allowed.
		signInTv.setBackground(DrawableUtils.createBackground(context,
				Color.parseColor("#007AFF"), 50));
		printTv = findViewById(R.id.print_tv);
		printTv.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#EDEDED"), 50));
		printTv.setOnClickListener(this);
	}

	private void readIntent() {
		recordId = getIntent().getStringExtra("id");
	}

	/**
	 * Shows the loading dialog, which onResult2 removes when the print request returns.
	 */
	private void printRecord() {
		showLoading(DIALOG_LOADING);
		HashMap<String, Object> params = RequestParams.admissionsPrintAddParams(detailId);
		RequestParams.getInstance(this).startTask(params, this);
	}
	private void loadDetail() {
		showLoading(DIALOG_LOADING);
		HashMap<String, Object> params = RequestParams.admissionsSignInInfoParams(recordId);
		RequestParams.getInstance(this).startTask(params, this);
	}

	/**
	 * Unlike the other requests, this one shows no loading dialog. onResult2 still calls
	 * removeDialog either way.
	 */
	private void checkIn() {
		HashMap<String, Object> params = RequestParams.admissionsSingleSignInParams(recordId);
		RequestParams.getInstance(this).startTask(params, this);
	}

	/**
	 * Every field is read with opt*, so missing keys become "", 0 or false. For example, a missing
	 * approvalState reads as 0 and shows the incomplete text. The switches have no default, so an
	 * unlisted code leaves that view's previous text.
	 */
	private void bindDetail(JSONObject json){
		if (json == null) {
			return;
		}
		detailId = json.optString("id");
		ImageLoader2.loadImage(json.optString("studentAvatar"), headImg, ImageLoader2.STYLE_HEAD);
		nameTv.setText(json.optString("studentName"));
		classTv.setText(json.optString("className"));
		//报名: 0:未完成 1：待审核 2:已审核 3：审核未通过
		int approvalState = json.optInt("approvalState");
		switch (approvalState) {
			case 0:
				approvalStateTv.setText(R.string.iv_re_incomplete);
				break;
			case 1:
				approvalStateTv.setText(R.string.iv_re_approval);
				break;
			case 2:
				approvalStateTv.setText(R.string.iv_re_approved);
				break;
			case 3:
				approvalStateTv.setText(R.string.iv_re_not_approved);
				break;
		}
		//缴费: 0:未缴费 1：已缴费 2：缴费中
		int payState = json.optInt("payState");
		switch (payState) {
			case 0:
				payStateTv.setText(R.string.iv_re_fee_unpaid);
				break;
			case 1:
				payStateTv.setText(R.string.iv_re_fee_paid);
				break;
			case 2:
				payStateTv.setText(R.string.iv_re_fee_paying);
				break;
		}
		// Paid (1) and paying (2) both show the pay type and time. Only unpaid (0) hides them.
		if (payState == 0) {
			payTypeTv.setVisibility(View.GONE);
			payDateTv.setVisibility(View.GONE);
		} else {
			payTypeTv.setVisibility(View.VISIBLE);
			payDateTv.setVisibility(View.VISIBLE);
			payTypeTv.setText(json.optString("payTypeName"));
			payDateTv.setText(json.optString("payTime"));
		}
		//面试状态
		String interviewStateText = "";
		int interviewState = json.optInt("interviewState");
		switch (interviewState) {
			case 0:
				interviewStateText = getString(R.string.iv_notscheduled);
				break;
			case 1:
				interviewStateText = getString(R.string.iv_wait_interview);
				break;
			case 2:
				interviewStateText = getString(R.string.iv_notapproved);
				break;
			case 3:
				interviewStateText = getString(R.string.iv_approved);
				break;
			case 4:
				interviewStateText = getString(R.string.iv_notpass);
				break;
		}
		interviewStatusTv.setText(getString(R.string.iv_interview) + " - " + interviewStateText);
		interviewStatusShortTv.setText(interviewStateText);

		String sessionName = json.optString("sessionName");
		String groupName = json.optString("groupName");
		sessionNameTv.setText(sessionName + " - " + groupName);
		addressTv.setText(json.optString("address"));
		dateTv.setText(json.optString("interviewDate"));
		// A signed-in record gets a grey button with no listener, so it cannot be signed in again.
		boolean auth = json.optBoolean("signIn");
		if (auth) {//已签到
			signInTv.setText(R.string.iv_checked_in);
			signInTv.setTextColor(Color.parseColor("#646464"));
			signInTv.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#EDEDED"), 50));
			signInTv.setOnClickListener(null);
		} else {
			signInTv.setText(R.string.iv_checkin_confirm);
			signInTv.setTextColor(Color.parseColor("#FFFFFF"));
			signInTv.setBackground(DrawableUtils.createBackground(context, Color.parseColor("#007AFF"), 50));
			signInTv.setOnClickListener(this);
		}
		if (json.optBoolean("printAuth")) {
			printTv.setVisibility(View.VISIBLE);
		}else{
			printTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the loading dialog first. Errors show their message, and results that are not a
	 * JSONObject are ignored.
	 */
	@Override
	public void onResult2(ApiTask.TaskType taskType, Object o) {
		super.onResult2(taskType, o);
		removeDialog(DIALOG_LOADING);
		if (o instanceof Error) {
			openNoticeLink(((Error) o).getMessage());
			return;
		}
		JSONObject json = (o instanceof JSONObject) ? (JSONObject) o : null;
		if (json == null) {
			return;
		}
		switch (taskType) {
			case TaskType_Admissions_Sign_In_Info:
				bindDetail(json);
				break;
			case TaskType_Admissions_Sign_In_Single_Sign_In:
				String tipString = getString(R.string.iv_checkin_success);
				// Confirming the success dialog finishes the activity. No cancel listener is
				// passed.
				showMessageDialog(tipString, new MsgDialog.ConfirmListener() {
					@Override
					public void onClick() {
						finish();
					}
				}, null);
				break;
			case TaskType_Admissions_Print_Add:
				// A successful print request only shows a notice and leaves the screen open.
				openNoticeLink(getString(R.string.lib_submit_tip));
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.signin_tv:
				checkIn();
				break;
			case R.id.print_tv:
				String tip = getString(R.string.atte_confirm_submit);
				// The print request runs only after confirmation. The cancel listener does
				// nothing.
				showMessageDialog(tip, new MsgDialog.ConfirmListener() {
					@Override
					public void onClick() {
						printRecord();
					}
				}, new MsgDialog.CancelListener() {
					@Override
					public void onClick() {
					}
				});
				break;
		}
	}

	/**
	 * readIntent must run before loadDetail, which sends recordId. initView must run before the
	 * response arrives, because bindDetail writes into the views it finds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inter_view_qrcode);
		readIntent();
		initView();
		loadDetail();
	}
}
