/*
 * Shows one notice: its HTML body, image carousel, attachments and, for notice_type 1, an
 * answerable questionnaire with reply, payment, upload and approval controls. onCreate reads the
 * notice from a copy of the RequestParams channel JSON and builds the screen through initView. A
 * questionnaire notice then requests its questions, and onResult2 stores the reply as detail
 * before applyDetail rebuilds the shared questions array: an optional attachment row, a fold row,
 * then the question objects. QuestionHolder draws each row and writes taps and typing straight
 * into those JSON objects, and applySkip/applyChildSkip mark skipped rows. submitNotice runs
 * validateAnswers to turn the marked JSON into replies, then sends them; the replied flag locks
 * editing afterwards.
 */
package com.calberio.ai.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseWebViewActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.NoticeReplyData;
import com.calberio.ai.biometrics.VerifyDialog;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.community.widget.NoScrollListView;
import com.calberio.ai.config.DiaryCellFactory;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.cos.CosUploadActivity;
import com.calberio.ai.eshop.EShopNoticeGoodsActivity;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.widget.CustomNoticeCountView;
import com.calberio.ai.widget.CustomSelectButton;
import com.calberio.ai.widget.NoticeBackResonDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppConfig;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.tencent.qcloud.tuicore.util.FileUtil;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.MathUtil;
import com.utils.MsgDialogHelper;
import com.utils.ToastUtils;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.widget.RoundProgressBar;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.GuideGallery;

import de.greenrobot.event.EventBus;

import com.utils.DensityUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needed at class level because initContent and PageWebViewClient both turn JavaScript on for the
 * content WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class NoticeDetailActivity extends BaseActivity {

    /**
     * Questionnaire response from TaskType_NoticeQuestion; stays null until the first response,
     * and updateBottomBar and updateUploadSection return early while it is null.
     */
    private JSONObject detail;

    /**
     * Answers gathered by validateAnswers through dispatchAnswer; the list is rebuilt on every
     * validation and then handed to the reply request.
     */
    private ArrayList<NoticeReplyData> replies;

    /**
     * Header carousel that shows imageUrls; it is hidden by initNoticeInfo when there are no
     * images.
     */
    private GuideGallery guideGallery;
    private BaseAdapter galleryAdapter;
    /**
     * Same view as topBar, set in initListView; its measured height sizes the header spacer and
     * the pull-to-refresh offset.
     */
    View navBar;

    /* 问卷数据 */
    private JSONArray questions;

    View topBar;
    private FullListView listView;
    private ViewGroup headerView;
    /**
     * Holds the WebView that initContent creates only when the notice has HTML content.
     */
    FrameLayout webContainer;

    /**
     * True when the notice's sender field is 1; onCreate also sets replied so a sender cannot edit
     * answers.
     */
    private boolean isSender;

    /**
     * Request codes told apart in onActivityResult: upload results are appended to uploadedFiles,
     * payment results reload the list.
     */
    private static final int REQUEST_UPLOAD_FILE = 101;
    private static final int REQUEST_PAYMENT = 102;
    /**
     * Footer of the list, inflated once by initUploadView and restyled by each updateUploadSection
     * call.
     */
    private View uploadView;
    /**
     * Attachments for the reply, taken from detail's annexFiles or appended from the upload
     * screen; their count is capped by annexNum when the add button is tapped.
     */
    private JSONArray uploadedFiles;

    /**
     * Toggled by the fold row; when false, applyDetail leaves the question objects out so only the
     * attachment and fold rows remain.
     */
    private boolean showItems = true;
    /**
     * Editing lock: true for senders, for already-answered notices (isreply) and after a
     * successful reply; it also switches the upload section to read-only mode.
     */
    private boolean replied;
    /**
     * Set when the first option button of a radio question is tapped; after a charged reply the
     * payment screen opens only when this is true.
     */
    boolean firstChildSelected;

    private int replyType;

    /**
     * The notice's files array; wrapFiles turns it into the attachment row, and its size picks the
     * empty-content hint.
     */
    private JSONArray fileList;

    /**
     * Image URLs split from the notice's comma-separated imgs string.
     */
    private JSONArray imageUrls;
    /**
     * Copy of hasCharge() taken in onCreate but forced false for pay records, so code reading this
     * field and code calling hasCharge() can disagree on that path.
     */
    private boolean hasCharge;
    /**
     * Set from has_goods == 1; it turns the reply button into a buy-goods button.
     */
    private boolean hasGoods;
    private String noticeId;
    /**
     * Comes from RequestParams.isMaster() in onCreate.
     */
    private boolean isAdmin;

    /**
     * The notice being shown: the payload itself for pay records, payload.item, or
     * payload.item.notice when data_type is 9.
     */
    private JSONObject notice;
    /**
     * Copy of the channel JSON; it is posted with the read event after a reply or read request.
     */
    private JSONObject payload;
    /**
     * The payload's id, used only to mark the message read when is_read is not 1.
     */
    private String messageId;
    //是否是付款记录,付款记录与通知中心数据结构不一样
    private boolean isPayRecord;

    /**
     * Running total inside replyBottomLayout; calculateTotalAmount does nothing while this view is
     * not visible.
     */
    private TextView totalView;
    /**
     * Bar holding the total amount; its visibility tracks the reply button for charged notices.
     */
    private RelativeLayout replyBottomLayout;

    /**
     * Header prefixes for question and sub-question rows; onCreate replaces these literals with
     * localized strings plus a trailing space, so a row title reads prefix + no.
     */
    private String skipQuestionPrefix = "问题";
    private String skipChildPrefix = "子问题";

    /**
     * Adapter over questions; every JSON edit is followed by notifyDataSetChanged on it so all
     * rows are rebound.
     */
    private BaseListAdapter questionAdapter;

    private JSONArray answeredItems;


    /**
     * Shared click handler for answer fields: focuses the EditText and puts the caret after the
     * last character.
     */
    View.OnClickListener selectTextOnFocus = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            EditText tv = (EditText) view;
            tv.requestFocus();
            tv.setSelection(tv.getText().toString().length());
        }
    };

    /**
     * Posts an approval decision; callers pass 1 with an empty suggestion for pass and 2 with the
     * typed reason for return, and the TaskType_Notice_Approval result closes the screen.
     */
    private void requestApproval(int approval_status, String return_suggestion) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.noticeApprovalParams(noticeId, approval_status, return_suggestion);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Runs last in initNoticeInfo, so for approval notices it hides the out-of-date and supplement
     * labels that method just set and shows the approval badge instead.
     */
    private void updateApprovalStatus() {
        if (isApproval()) {
            findViewById(R.id.notice_out_date).setVisibility(View.GONE);
            findViewById(R.id.notice_replenish).setVisibility(View.GONE);
            TextView approvalStatus = (TextView) findViewById(R.id.approval_status);
            LinearLayout approvalTipsLayout = (LinearLayout) headerView.findViewById(R.id.approval_tips_layout);
            TextView approvalTipsTv = (TextView) headerView.findViewById(R.id.approval_tips_tv);
            ImageView approvalTipsIcon = (ImageView) headerView.findViewById(R.id.approval_tips_icon);


            String approvalText = "";
            String approvalTipsText = "";
            String colorOld = "";
            String colorNew = "";
            int resID = 0;
            // Only statuses 0, 2 and 3 get text; any other value, such as 1, leaves approvalText
            // empty so the badge is hidden below.
            switch (notice.optInt("approval_status")) {
                case 0: {
                    approvalText = getString(R.string.notice_approval_wait);
                    approvalTipsText = getString(R.string.notce_approval_wait_tip);
                    colorOld = "#CC86DB";
                    colorNew = "#FBEEFF";
                    resID = R.drawable.icon_approval_tip_wait;
                    break;
                }
                case 2: {
                    approvalText = getString(R.string.notice_approval_disagree);
                    approvalTipsText = getString(R.string.notice_approval_disagree_tip);
                    colorOld = "#F36292";
                    colorNew = "#FFEAF1";
                    resID = R.drawable.icon_approval_tip_back;
                    break;
                }
                case 3: {
                    approvalText = getString(R.string.notice_approval_timeout);
                    approvalTipsText = getString(R.string.notice_approval_time_tip);
                    colorOld = "#DC7308";
                    colorNew = "#FFF2E1";
                    resID = R.drawable.icon_approval_tip_timeout_;
                    break;
                }
            }
            // colorOld is used for badge text and stroke, colorNew for the tips banner background.
            if (TextUtils.isEmpty(approvalText)) {
                approvalStatus.setVisibility(View.GONE);
            } else {
                approvalStatus.setVisibility(View.VISIBLE);
                approvalStatus.setText(approvalText);
                approvalStatus.setTextColor(Color.parseColor(colorOld));
                approvalStatus.setBackground(DrawableUtils.createStrokeRoundRect(context, 50, 0, Color.parseColor(colorOld), 2));
            }
            // The tips banner appears only when the app-wide retryCount equals 1; with any other
            // value it stays hidden even when a status matched.
            if (!TextUtils.isEmpty(approvalTipsText) && CalberioApp.getInstance().retryCount == 1) {
                approvalTipsLayout.setVisibility(View.VISIBLE);
                approvalTipsLayout.setBackgroundColor(Color.parseColor(colorNew));
                approvalTipsTv.setText(approvalTipsText);
                approvalTipsIcon.setImageResource(resID);
            } else {
                approvalTipsLayout.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.approval_status).setVisibility(View.GONE);
            headerView.findViewById(R.id.approval_tips_layout).setVisibility(View.GONE);
        }
    }


    /**
     * Bottom bar for the inherited userType 1: approval notices switch to the approval bar,
     * senders see a progress ring with counts, and receivers have the counts hidden.
     */
    private void showReplyProgress() {
        int noticeType = notice.optInt("notice_type");

        View replyBottom = findViewById(R.id.replay_bottom_layout);
        if (1 == userType) {
            if (isApproval()) {//审批状态按钮处理
                showApprovalBar();
                return;
            }

            View checkLayout = replyBottom.findViewById(
                    R.id.check_layout);
            TextView replyNum = (TextView) checkLayout.findViewById(R.id.reply_num);
            RoundProgressBar progressBar = (RoundProgressBar) checkLayout.findViewById(
                    R.id.reply_progress);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setCricleColor(DiaryCellFactory.COLOR_GREY_TRANSLUCENT);
            int progress1 = 0;
            // A notice flagged is_repay gets a transparent bottom bar background.
            if (notice.optInt("is_repay") == 1) {
                replyBottom.setBackgroundColor(Color.TRANSPARENT);
            }
            //如果当前登录用户为发送者
            if (notice.optInt("sender") == 1) {
                try {
                    // Uses reply_num for questionnaires (notice_type 1) and read_num otherwise; 3
                    // of 8 gives 37.5, cast to 37, so the ring is pink. Double division does not
                    // throw: 0/0 is NaN and casts to 0, while n/0 is Infinity and casts to
                    // Integer.MAX_VALUE.
                    progress1 = (int) (notice.optDouble(noticeType == 1 ? "reply_num" : "read_num")
                            / notice.optDouble("send_num") * 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Below 50 percent the ring and count are pink, from 50 up they are cyan.
                if (progress1 < 50) {
                    progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_PINK_ALT);
                    replyNum.setTextColor(DiaryCellFactory.COLOR_PINK_ALT);
                } else {
                    progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_CYAN);
                    replyNum.setTextColor(DiaryCellFactory.COLOR_CYAN);
                }

                // Chinese text puts the people unit right after the count; other locales insert a
                // space, as in "3/8 people".
                if (RequestParams.isChineseLocale(this))
                    replyNum.setText(notice.optInt(noticeType == 1 ? "reply_num" : "read_num")
                            + "/" + notice.optInt("send_num")
                            + getString(R.string.notice_people));
                else {
                    replyNum.setText(notice.optInt(noticeType == 1 ? "reply_num" : "read_num")
                            + "/" + notice.optInt("send_num")
                            + " " + getString(R.string.notice_people));
                }
                progressBar.setProgress(progress1);
                replyBottom.setVisibility(View.VISIBLE);
                checkLayout.setVisibility(View.VISIBLE);
            } else {//接受者
                checkLayout.findViewById(R.id.reply_num).setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * The parameter shadows the detail field. With reply_time present it shows who replied and
     * when, and admins also get an order status button; without it, it wires the reply button
     * according to role.
     */
    private void showReplyButton(JSONObject detail) {
        TextView toPayBtn = (TextView) findViewById(R.id.to_pay_btn);
        toPayBtn.setVisibility(View.GONE);
        LinearLayout replyMsg = (LinearLayout) findViewById(R.id.reply_msg_layout);
        TextView replyTv = (TextView) findViewById(R.id.tv_reply_msg);
        View btnReply =
                findViewById(R.id.btn_reply);
        final TextView tvMsgBuy = (TextView) findViewById(R.id.tv_reply_msg_buy);
        if (detail.has("reply_time")) {
            replyMsg.setBackgroundColor(Color.parseColor("#fbfbfb"));
            tvMsgBuy.setBackgroundColor(Color.parseColor("#fbfbfb"));
            try {
                // reply_time must be "yyyy-MM-dd HH:mm:ss"; a parse failure skips the whole
                // message because it is set inside the same try block.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = format.parse(detail.optString("reply_time"));
                long millis = date.getTime();
                CommonUtils.formatRelativeTimeMillis(this, millis);
                String msg = String.format(getString(R.string.notice_reply_time),
                        detail.optString("reply_username"), detail.optString("reply_time"));
                replyTv.setVisibility(View.VISIBLE);
                replyTv.setText(msg);
                tvMsgBuy.setText(msg);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Admin order states: 2 shows a blue pay button that opens PaymentActivity, 31 and 3
            // show grey processing and paid labels; the listener is cleared first so those two
            // labels do nothing when tapped.
            if (isAdmin) {
                toPayBtn.setOnClickListener(null);
                if (detail.optInt("order_status") == 2) {
                    toPayBtn.setVisibility(View.VISIBLE);
                    toPayBtn.setText(R.string.payment_intent);
                    toPayBtn.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#2885EB"), 50));
                    toPayBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, PaymentActivity.class);
                            intent.putExtra("is_show", true);
                            intent.putExtra("order_id", detail.optString("order_id"));
                            startActivityForResult(intent, REQUEST_PAYMENT);
                        }
                    });
                } else if (detail.optInt("order_status") == 31) {
                    toPayBtn.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#CAD2DA"), 50));
                    toPayBtn.setVisibility(View.VISIBLE);
                    toPayBtn.setText(R.string.payment_process);
                } else if (detail.optInt("order_status") == 3) {
                    toPayBtn.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#CAD2DA"), 50));
                    toPayBtn.setVisibility(View.VISIBLE);
                    toPayBtn.setText(R.string.payment_paid);
                }
            }

        } else {

            replyMsg.setVisibility(View.GONE);
            replyTv.setVisibility(View.GONE);
            tvMsgBuy.setVisibility(View.GONE);


            // Admins and user type 2 only get the click handler. User type 1 receivers also have
            // the button and, for charged notices, the total bar made visible; everyone else sees
            // the main-parent tip in the reply text.
            if (isAdmin) {
                btnReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitNotice();
                    }
                });
            } else if (RequestParams.getInstance(this).getUserType() == 2) {
                btnReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitNotice();
                    }
                });
            } else if (!isSender && RequestParams.getInstance(this).getUserType() == 1) {
                btnReply.setVisibility(View.VISIBLE);
                replyBottomLayout.setVisibility(hasCharge ? View.VISIBLE : View.GONE);
                btnReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitNotice();
                    }
                });
            } else {
                replyTv.setText(getString(R.string.notice_main_parent_tip));
                replyTv.setTextColor(Color.parseColor("#7AB7FC"));
                replyMsg.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }
    }

    /**
     * 根据底部栏的显示状态切换回复按钮、回复信息与统计进度
     */
    private void updateBottomBar(boolean isVisible) {
        // isVisible is true once the list is scrolled past its first two rows or after questions
        // load, and false near the top where the dot shortcut shows instead.
        View replyBottom = findViewById(R.id.replay_bottom_layout);
        View dotLayout = replyBottom.findViewById(R.id.notice_dot_layout);
        // Nothing is changed before the questionnaire response arrives.
        if (detail == null) {
            return;
        }
        // Approval notices replace the whole reply bar with the approval bar.
        if (isApproval()) {
            showApprovalBar();
            return;
        }
        Logger.debug("isVisible====>" + isVisible);
        replyBottom.setVisibility(View.VISIBLE);
        View checkLayout = replyBottom.findViewById(R.id.check_layout);
        // The statistics page is an H5 route chosen by hasCharge(), carrying the notice id and the
        // session token as query parameters.
        String page = hasCharge() ? "ChargeNotice" : "GeneralNotice";
        final String url = AppConfig.webBaseUrl + "app_h5/mobile/app-nest/#/" + page + "?id=" + notice.optString("id")
                + "&token=" + RequestParams.getInstance(context).getToken();
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NoticeWebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("data", notice.toString());
                startActivity(intent);
            }
        });
        // Every reply-related view is hidden first; the branches below show only what applies, so
        // the call is safe to repeat on each scroll.
        TextView btnReply = (TextView) replyBottom.findViewById(R.id.btn_reply);
        btnReply.setVisibility(View.GONE);
        replyBottomLayout.setVisibility(View.GONE);
        LinearLayout replyMsg = (LinearLayout) findViewById(R.id.reply_msg_layout);
        View replyedShadow = replyBottom.findViewById(R.id.replyed_shadow);
        View btnReplyShadow = replyBottom.findViewById(R.id.btn_reply_shadow);
        btnReplyShadow.setVisibility(View.GONE);
        replyedShadow.setVisibility(View.GONE);
        View checkLayoutShadow = replyBottom.findViewById(R.id.check_layout_shadow);
        // Goods notices relabel the reply button with a cart icon; compound drawables need
        // explicit bounds, hence setBounds.
        if (hasGoods) {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_cart_w);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            btnReply.setGravity(Gravity.CENTER_VERTICAL);
            btnReply.setCompoundDrawables(drawable, null, null, null);
            btnReply.setText(R.string.eshop_reply_buy);
        }
        // Senders never get a reply button here, only the statistics entry, and only when
        // isVisible.
        if (isSender) {
            checkLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        } else {
            // A receiver who has already replied: goods notices get a buy button below the
            // buy-message line; others get the reply message and its shadow.
            if (detail.has("reply_time")) {
                if (hasGoods) {
                    ((RelativeLayout.LayoutParams) btnReply.getLayoutParams())
                            .addRule(RelativeLayout.BELOW, R.id.tv_reply_msg_buy);
                    ((TextView) replyBottom.findViewById(R.id.tv_reply_msg_buy))
                            .setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    btnReply.setVisibility(View.VISIBLE);
                    btnReply.setText(R.string.eshop_buy_goods);
                    btnReply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(NoticeDetailActivity.this, EShopNoticeGoodsActivity.class);
                            intent.putExtra("goods_ids", notice.optString("goods_ids"));
                            startActivity(intent);
                        }
                    });
                } else {
                    replyMsg.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    if (isVisible) {
                        replyedShadow.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Not yet replied: user type 1 gets the reply button when visible, user type 2
                // only for free notices that allow replies, admins always; anyone else is treated
                // as unable to reply and replied is set.
                int currentType = userType;
                if (currentType == 1) {
                    if (!isSender) {
                        btnReply.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                        replyBottomLayout.setVisibility(isVisible && hasCharge ? View.VISIBLE : View.GONE);
                        if (isVisible) {
                            btnReplyShadow.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (currentType == 2 && !hasCharge() && allowsReply()) {
                    btnReply.setVisibility(View.VISIBLE);
                    replyBottomLayout.setVisibility(hasCharge ? View.VISIBLE : View.GONE);
                    if (isVisible) {
                        btnReplyShadow.setVisibility(View.VISIBLE);
                    }
                } else if (isAdmin) {
                    btnReply.setVisibility(View.VISIBLE);
                    replyBottomLayout.setVisibility(hasCharge ? View.VISIBLE : View.GONE);
                    if (isVisible) {
                        btnReplyShadow.setVisibility(View.VISIBLE);
                    }
                } else {
                    replyMsg.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    replyBottomLayout.setVisibility(isVisible && hasCharge ? View.VISIBLE : View.GONE);
                    replyBottomLayout.setVisibility(View.GONE);
                    replied = true;
                    if (isVisible) {
                        replyedShadow.setVisibility(View.VISIBLE);
                    }
                }
            }
            // While the dot shortcut is showing, the reply button and total bar stay hidden, so
            // they only appear once the list scrolls past its first rows.
            if (dotLayout.getVisibility() == View.VISIBLE) {
                btnReply.setVisibility(View.GONE);
                replyBottomLayout.setVisibility(View.GONE);
            }
        }
        // These final rules run in order and only the first match applies; for example a charged
        // notice seen by user type 1 hides the reply button, and statistics show only for the
        // sender or when status is not 0.
        if (notice.optInt("disable_reply") == 1 && !hasGoods) {
            btnReply.setVisibility(View.GONE);
            replyBottomLayout.setVisibility(View.GONE);
            replied = true;
            if (hasCharge() && userType == 1) {
                showReplyStatistics(checkLayout, btnReplyShadow, checkLayoutShadow);
            }
        } else if (isSender && notice.optInt("status") != 0
                && RequestParams.getInstance(this).getUserType() == 1) {
            btnReply.setVisibility(View.GONE);
            replyBottomLayout.setVisibility(View.GONE);
            replied = false;
            showReplyStatistics(checkLayout, btnReplyShadow, checkLayoutShadow);
        } else if (hasCharge() && userType == 1) {
            btnReply.setVisibility(View.GONE);
            replyBottomLayout.setVisibility(View.GONE);
            replied = false;
            if (isSender || notice.optInt("status") != 0) {
                showReplyStatistics(checkLayout, btnReplyShadow, checkLayoutShadow);
            }
        } else if (notice.optInt("status") == 0 && RequestParams.getInstance(this).getUserType() == 1) {
            btnReply.setVisibility(View.GONE);
            replyBottomLayout.setVisibility(View.GONE);
            replied = false;
            if (isSender) {
                showReplyStatistics(checkLayout, btnReplyShadow, checkLayoutShadow);
            }
        }
    }

    /**
     * 显示回复/阅读人数统计及进度
     */
    private void showReplyStatistics(View checkLayout, View btnReplyShadow, View checkLayoutShadow) {
        // Same ratio and colour rule as showReplyProgress: reply_num or read_num over send_num
        // times 100, pink below 50 and cyan from 50, while the check layout replaces the reply
        // button shadow.
        btnReplyShadow.setVisibility(View.INVISIBLE);
        checkLayoutShadow.setVisibility(View.GONE);
        checkLayout.setVisibility(View.VISIBLE);
        int noticeType = notice.optInt("notice_type");
        TextView replyNum = (TextView) checkLayout.findViewById(R.id.reply_num);
        RoundProgressBar progressBar = (RoundProgressBar) checkLayout.findViewById(R.id.reply_progress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setCricleColor(DiaryCellFactory.COLOR_GREY_TRANSLUCENT);
        int progress = 0;
        try {
            progress = (int) (notice.optDouble(noticeType == 1 ? "reply_num" : "read_num")
                    / notice.optDouble("send_num") * 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (progress < 50) {
            progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_PINK_ALT);
            replyNum.setTextColor(DiaryCellFactory.COLOR_PINK_ALT);
        } else {
            progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_CYAN);
            replyNum.setTextColor(DiaryCellFactory.COLOR_CYAN);
        }
        if (RequestParams.isChineseLocale(this)) {
            replyNum.setText(notice.optInt(noticeType == 1 ? "reply_num" : "read_num")
                    + "/" + notice.optInt("send_num")
                    + getString(R.string.notice_people));
        } else {
            replyNum.setText(notice.optInt(noticeType == 1 ? "reply_num" : "read_num")
                    + "/" + notice.optInt("send_num")
                    + " " + getString(R.string.notice_people));
        }
        progressBar.setProgress(progress);
    }

    /**
     * 根据问题详情重建问题列表
     */
    private void applyDetail(JSONObject data) {
        // Called with each questionnaire response and again when the fold row is tapped; because
        // list items are the same JSON objects held in detail, answers typed before a fold survive
        // the rebuild.
        if (data == null) {
            return;
        }
        replies = new ArrayList<>();
        JSONArray list = data.optJSONArray("list");
        questions = new JSONArray();
        answeredItems = new JSONArray();
        // wrapFiles returns either no rows or one attachment row, so questions always starts with
        // the files when there are any.
        questions = wrapFiles(fileList);
        // User type 1 senders get the progress ring; everyone else gets the role-based reply
        // button.
        if (isSender && RequestParams.getInstance(this).getUserType() == 1) {
            showReplyProgress();
        } else {
            showReplyButton(data);
        }
        if (list != null && list.length() > 0) {
            // The server's isreply flag locks editing; senders are always locked.
            replied = data.optInt("isreply") == 1;
            if (isSender) {
                replied = true;
            }
            onNoticeTypeChecked(true);
            JSONObject foldItem = new JSONObject();
            try {
                // The que_type 5 fold row is added before the questions, so it stays in the list
                // when showItems hides them.
                foldItem.put("que_type", 5);
                questions.put(foldItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (showItems) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item != null) {
                        questions.put(item);
                        answeredItems.put(item);
                    }
                }
            }
        }
        // Skip rules are re-applied after each rebuild so skipped rows are greyed and their
        // answers cleared before the adapter redraws.
        applySkipRules();
        questionAdapter.notifyDataSetChanged();
    }

    private void initTotalView() {
        // The total text view lives inside this bar, so it is looked up there.
        replyBottomLayout = (RelativeLayout) findViewById(R.id.notice_totle_reply_relativeLayout);
        totalView = (TextView) replyBottomLayout.findViewById(R.id.notice_money_text_view);
    }

    private void applySkipRules() {
        // Walks every row and, for each option the saved answer includes, applies that option's
        // skip rule; options without a rule pass their children's rules on instead.
        if (questions == null || questions.length() <= 0) {
            return;
        }
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            // user_answer is a comma list of option ids, possibly with _quota suffixes;
            // answerHasId matches either form.
            String userAnswer = question.optString("user_answer");
            JSONArray options = question.optJSONArray("options");
            if (options == null) continue;
            for (int j = 0; j < options.length(); j++) {
                JSONObject option = options.optJSONObject(j);
                if (answerHasId(userAnswer, option.optInt("id"))) {
                    if (option.has("skipQuestionNo")) {
                        applySkip(question.optInt("no"), option.optInt("skipQuestionNo"));
                    } else {
                        JSONArray childs = option.optJSONArray("childs");
                        if (childs == null) {
                            continue;
                        }
                        for (int k = 0; k < childs.length(); k++) {
                            JSONObject child = childs.optJSONObject(k);
                            String userChildAnswer = child.optString("user_answer");
                            JSONArray childOptions = child.optJSONArray("options");
                            if (childOptions == null) {
                                continue;
                            }
                            for (int m = 0; m < childOptions.length(); m++) {
                                JSONObject childOption = childOptions.optJSONObject(m);

                                if (answerHasId(userChildAnswer, childOption.optInt("id"))
                                        && childOption.has("skipQuestionNo")) {
                                    // skipChild rules stay inside the sibling children; otherwise
                                    // the jump is at question level and the children after this
                                    // one are reset by calling applyChildSkip with startNo equal
                                    // to skipNo.
                                    if (childOption.optBoolean("skipChild")) {
                                        applyChildSkip(childs, question.optInt("no"), child.optInt("no"), childOption.optInt("skipQuestionNo"));
                                    } else {
                                        applySkip(question.optInt("no"), childOption.optInt("skipQuestionNo"));
                                        applyChildSkip(childs, question.optInt("no"), child.optInt("no"), child.optInt("no"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 子问题的跳转处理，与 applySkip 配合使用
     */
    public void applyChildSkip(JSONArray childs, int parentNo, int startNo, int skipNo) {
        //需要跳转到，问题序号集合，不需要回答的问题序号集合
        ArrayList<Integer> jumpNumberList = new ArrayList<>();
        // Children are numbered from 1 in order, as the inline note says. With startNo 1 and
        // skipNo 4 over five children, numbers 2 and 3 are skipped and number 4 is re-checked;
        // skipNo -1 skips every later child and 0 skips none.
        if (skipNo == -1) {
            for (int i = startNo + 1; i < childs.length() + 1; i++) {
                jumpNumberList.add(i);// no 是从1开始，所以最后一个需加1
            }
        } else {
            for (int i = startNo + 1; i < skipNo; i++) {
                jumpNumberList.add(i);
            }
        }
        // notAsk holds the numbers after the target whose own answers may carry further skip
        // rules; it is only read when jumpNumberList is not empty.
        ArrayList<Integer> notAsk = new ArrayList<>();
        if (skipNo != -1) {
            if (skipNo == 0) {
                for (int i = startNo + 1; i < childs.length(); i++) {
                    notAsk.add(i);
                }
            } else {
                for (int i = skipNo; i < childs.length(); i++) {
                    notAsk.add(i);
                }
            }
        }

        //跳转到对应问题之前的子问题的状态和对应选项的答案为fale之前的值不变
        for (int i = startNo; i < childs.length(); i++) {
            try {
                childs.optJSONObject(i).put("isSkipQuestion", false);
                childs.optJSONObject(i).put("isItemExpand", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 当选子问题内选项设置成跳转到的问题的值为0的时候（也是就到表示到本问题为止结束，不用跳到下一个子问题）。
        if (jumpNumberList.size() == 0) {
            for (int i = 0; i < childs.length(); i++) {
                JSONObject child = childs.optJSONObject(i);
                String userChildAnswer = child.optString("user_answer");
                if (TextUtils.isEmpty(userChildAnswer)) {
                    continue;
                }
                JSONArray childOptions = child.optJSONArray("options");
                for (int j = 0; j < childOptions.length(); j++) {
                    JSONObject childOption = childOptions.optJSONObject(j);
                    if (answerHasId(userChildAnswer, childOption.optInt("id")) && childOption.has("skipQuestionNo")) {
                        if (childOption.optBoolean("skipChild")) {
                            //后一个问题需要跳转问题
                            if (childOption.optInt("skipQuestionNo") - child.optInt("no") > 1
                                    || childOption.optInt("skipQuestionNo") == -1 &&
                                    childs.length() - child.optInt("no") >= 1) {
                                applyChildSkip(childs, parentNo, child.optInt("no"), childOption.optInt("skipQuestionNo"));
                            }
                        } else {
                            applySkip(parentNo, childOption.optInt("skipQuestionNo"));
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < jumpNumberList.size(); i++) {
                for (int k = startNo; k < childs.length(); k++) {
                    // Rows are matched by their no field rather than position; each skipped child
                    // is collapsed and its answer and its options' answers are cleared.
                    if (jumpNumberList.get(i) == childs.optJSONObject(k).optInt("no")) {
                        try {
                            JSONObject item = childs.optJSONObject(k);
                            item.put("isSkipQuestion", true);
                            item.put("isItemExpand", true);
                            item.put("user_answer", "");
                            JSONArray options = item.optJSONArray("options");
                            if (options == null) {
                                continue;
                            }
                            for (int m = 0; m < options.length(); m++) {
                                options.optJSONObject(m).put("user_answer", "");
                                JSONArray childsTwo = options.optJSONObject(m).optJSONArray("childs");
                                if (childsTwo == null) continue;
                                for (int i1 = 0; i1 < childsTwo.length(); i1++) {
                                    try {
                                        childsTwo.optJSONObject(i1).put("user_answer", "");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Children after the jump target keep their answers, so their own skip rules are
            // re-applied to restore the state they imply.
            for (int i = 0; i < notAsk.size(); i++) {
                for (int j = 0; j < childs.length(); j++) {
                    JSONObject jsonObject = childs.optJSONObject(j);
                    if (notAsk.get(i) == jsonObject.optInt("no")) {
                        String userAnswer = jsonObject.optString("user_answer");
                        JSONArray options = jsonObject.optJSONArray("options");
                        if (TextUtils.isEmpty(userAnswer)) {
                            continue;
                        }
                        //不需要回答的问题跳转后的值
                        for (int k1 = 0; k1 < options.length(); k1++) {
                            JSONObject option = options.optJSONObject(k1);
                            if (answerHasId(userAnswer, option.optInt("id")) && option.has("skipQuestionNo")) {
                                if (option.optBoolean("skipChild")) {
                                    applyChildSkip(childs, parentNo, jsonObject.optInt("no"), option.optInt("skipQuestionNo"));
                                } else {
                                    applySkip(parentNo, option.optInt("skipQuestionNo"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 跳转到对应序列，
     *
     * @param skipNo 不需要展示的序列跳转规则，如果skipNo==-1则所有后面的跳转为true，
     *               反之则jumpNumberList存在值的需要跳转为true
     */
    public void applySkip(int startNo, int skipNo) {
        //需要跳转到，问题序号集合，不需要回答的问题序号集合
        ArrayList<Integer> jumpNumberList = new ArrayList<>();
        // Top-level version of applyChildSkip over questions. Starting at question 2 with skipNo 5
        // marks questions 3 and 4 skipped; -1 skips every later question, and 0 skips nothing but
        // still clears marks after startNo.
        if (skipNo == -1) {
            for (int i = startNo + 1; i < questions.length() + 1; i++) {
                jumpNumberList.add(i);// no 是从1开始，所以最后一个需加1
            }
        } else {
            for (int i = startNo + 1; i < skipNo; i++) {
                jumpNumberList.add(i);
            }
        }
        ArrayList<Integer> notAsk = new ArrayList<>();
        if (skipNo != -1) {
            if (skipNo == 0) {
                for (int i = startNo + 1; i < questions.length(); i++) {
                    notAsk.add(i);
                }
            } else {
                for (int i = skipNo; i < questions.length(); i++) {
                    notAsk.add(i);
                }
            }
        }
        // questions begins with attachment and fold rows, so array positions differ from question
        // numbers; the row whose no equals startNo gives the position where clearing starts.
        int startPosition = 0;
        if (startNo != 0)
            for (int i = 0; i < questions.length(); i++) {
                if (startNo == questions.optJSONObject(i).optInt("no"))
                    startPosition = i;
            }

        //跳转到对应问题之前的问题的状态和对应选项的答案为fale之前的值不变
        for (int i = startPosition; i < questions.length(); i++) {
            try {
                questions.optJSONObject(i).put("isSkipQuestion", false);
                questions.optJSONObject(i).put("isItemExpand", false);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Answered questions after the target have their option and child rules re-applied, which
        // can recurse into applySkip and applyChildSkip.
        for (int i = 0; i < notAsk.size(); i++) {
            for (int j = 0; j < questions.length(); j++) {
                if (notAsk.get(i) == questions.optJSONObject(j).optInt("no")) {
                    JSONObject item = questions.optJSONObject(j);
                    String useranswer = item.optString("user_answer");
                    JSONArray options = item.optJSONArray("options");
                    if (TextUtils.isEmpty(useranswer) || options == null) {
                        continue;
                    }
                    //不需要回答的问题跳转后的值
                    for (int k1 = 0; k1 < options.length(); k1++) {
                        JSONObject option = options.optJSONObject(k1);
                        if (answerHasId(useranswer, option.optInt("id"))) {
                            if (option.has("skipQuestionNo")) {
                                applySkip(item.optInt("no"), option.optInt("skipQuestionNo"));
                            }
                            JSONArray childs1 = option.optJSONArray("childs");
                            if (childs1 != null && childs1.length() > 0) {
                                for (int i1 = 0; i1 < childs1.length(); i1++) {
                                    JSONObject child = childs1.optJSONObject(i1);
                                    String userChildAnswer = child.optString("user_answer");
                                    JSONArray childOptions = child.optJSONArray("options");
                                    if (childOptions == null) {
                                        continue;
                                    }
                                    for (int m = 0; m < childOptions.length(); m++) {
                                        JSONObject childOption = childOptions.optJSONObject(m);
                                        if (answerHasId(userChildAnswer, childOption.optInt("id"))
                                                && childOption.has("skipQuestionNo")) {
                                            if (childOption.optBoolean("skipChild")) {
                                                applyChildSkip(childs1, item.optInt("no"), child.optInt("no"), childOption.optInt("skipQuestionNo"));
                                            } else {
                                                applySkip(item.optInt("no"), childOption.optInt("skipQuestionNo"));
                                                applyChildSkip(childs1, item.optInt("no"), child.optInt("no"), child.optInt("no"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Each row numbered in jumpNumberList is marked skipped and collapsed, and the answers of
        // the question, its options and their children are emptied so stale choices are neither
        // priced nor submitted.
        for (int i = 0; i < jumpNumberList.size(); i++) {
            for (int k = startNo; k < questions.length(); k++) {
                if (jumpNumberList.get(i) == questions.optJSONObject(k).optInt("no")) {
                    try {
                        JSONObject item = questions.optJSONObject(k);
                        item.put("isSkipQuestion", true);
                        item.put("isItemExpand", true);
                        item.put("user_answer", "");
                        JSONArray options = item.optJSONArray("options");
                        if (options == null) {
                            continue;
                        }
                        for (int m = 0; m < options.length(); m++) {
                            options.optJSONObject(m).put("user_answer", "");
                            JSONArray childs = options.optJSONObject(m).optJSONArray("childs");
                            if (childs == null) continue;
                            for (int i1 = 0; i1 < childs.length(); i1++) {
                                try {
                                    childs.optJSONObject(i1).put("user_answer", "");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void initView() {
        // initListView must come first because it inflates headerView and webContainer, which
        // initContent and initGallery use; initUploadView adds its footer to that list.
        setContentView(R.layout.activity_notice_details);
        initListView();
        initContent();
        initGallery();
        initNoticeInfo();
        ((TextView) findViewById(R.id.navbar_top_title)).setText(notice.optString("title"));
        ((TextView) findViewById(R.id.notice_number_tv)).setText(notice.optString("number"));

        initTotalView();
        initUploadView();
    }

    /**
     * 计算金额总数
     */
    private void calculateTotalAmount() {
        // Adds amount × targetquota over the chosen options of radio and multi rows; a chosen
        // option with children counts its children's chosen options instead of itself. Option 12.5
        // × 2 plus child option 3 with no targetquota (taken as 1) shows "28.0".
        if (totalView.getVisibility() != View.VISIBLE) {
            return;
        }
        Double amount = 0.0;

        for (int i = 0; i < questions.length(); i++) {
            JSONObject item = questions.optJSONObject(i);
            int type = item.optInt("que_type");
            // Only que_type 1 and 2 rows that carry a user_answer key are priced.
            if (type != 1 && type != 2 || !item.has("user_answer")) {
                continue;
            }


            JSONArray options = item.optJSONArray("options");
            if (options == null || options.length() <= 0) {
                continue;
            }

            for (int j = 0; j < options.length(); j++) {
                JSONObject option = options.optJSONObject(j);
                JSONArray childs = null;

                if (option == null ||
                        !answerHasId(item.optString("user_answer"), option.optInt("id"))) {
                    continue;
                }
                childs = option.optJSONArray("childs");

                if (childs == null || childs.length() <= 0) {
                    // targetquota is stored as a string by the count views; optDouble parses
                    // numeric strings, and a missing or unparsable value falls back to 1.
                    double payPrice = option.optDouble("amount", 0);
                    double count = option.optDouble("targetquota", 1);

                    double subAmount = MathUtil.multiply(payPrice, count);

                    amount = MathUtil.add(amount, subAmount);
                } else {
                    for (int k = 0; k < childs.length(); k++) {
                        JSONObject child = childs.optJSONObject(k);
                        if (child == null || !child.has("user_answer")) {
                            continue;
                        }

                        JSONArray childOptions = child.optJSONArray("options");
                        String userAnswer = child.optString("user_answer");

                        for (int m = 0; m < childOptions.length(); m++) {
                            JSONObject childOption = childOptions.optJSONObject(m);
                            if (answerHasId(userAnswer, childOption.optInt("id"))) {
                                double payPrice = childOption.optDouble("amount", 0);
                                double count = childOption.optDouble("targetquota", 1);

                                double subAmount = MathUtil.multiply(payPrice, count);
                                amount = MathUtil.add(amount, subAmount);
                            }
                        }
                    }
                }
            }
        }
        totalView.setText(amount.toString());
    }

    /**
     * 注入js函数监听
     */
    private void injectImageClickScript(WebView view) {
        // Collects every img src into one comma-separated string with a trailing comma and makes
        // each image call openImage on the "imagelistner" bridge, so this name must match the one
        // registered in initContent.
        view.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName(\"img\"); " +
                "var imgs = \"\";" +
                "for(var i=0;i<objs.length;i++){imgs += objs[i].src + \",\";}" +
                "for(var i=0;i<objs.length;i++)  " +
                "{    objs[i].onclick=function()      " +
                "{  " +
                "window.imagelistner.openImage(imgs);    " +
                "}  " +
                "} " +
                "})()");
    }

    /**
     * Injects the image-click script after every page load and sends every link to an external app
     * instead of loading it inside the WebView.
     */
    private class PageWebViewClient extends WebViewClient {
        WebView webView;

        public PageWebViewClient(WebView webView) {
            this.webView = webView;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageFinished(view, url);
            //在html后插入js代码，为所有img标签添加js函数openImage
            injectImageClickScript(view);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Both dialog buttons cancel the handler, so a page with a certificate error never
            // loads.
            showMessageDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    handler.cancel();
                }
            }, new MsgDialog.CancelListener() {
                @Override
                public void onClick() {
                    handler.cancel();
                }
            });

        }

        /**
         * Any non-empty URL is opened through ACTION_VIEW; returning true keeps the WebView on the
         * notice content in every case, including when the launch fails.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        }
    }

    protected void initListView() {
        // topBar and navBar reference the same navigation bar view.
        topBar = navBar = findViewById(R.id.notice_navbar);
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setRemoreable(false);
        // The header holds the web content, carousel and notice info and scrolls with the question
        // rows.
        headerView = (ViewGroup) View.inflate(this, R.layout.listcell_notice_question_header, null);
        webContainer = (FrameLayout) headerView.findViewById(R.id.webview_container);
        listView.addHeader(headerView);
        listView.setAutoScrollToolBar(navBar);
        listView.setIsAutoScroll(true);
        // Rows are bound through the QuestionHolder stored as the convertView's tag, so a recycled
        // view keeps its holder.
        listView.setAdapter(questionAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return questions == null ? 0 : questions.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = new QuestionHolder(NoticeDetailActivity.this,
                            R.layout.listcell_notice_question).getView();
                }
                if (questions != null && questions.length() > 0) {
                    JSONObject item = questions.optJSONObject(position);
                    ((QuestionHolder) convertView.getTag()).bind(position, item);
                }
                return convertView;
            }
        });
        listView.setOnListener(new FullListView.OnListener() {
            @Override
            public void onRefresh() {
                // Only questionnaires reload from pull-to-refresh; other notices stop the spinner
                // at once.
                if (notice.optInt("notice_type") != 1) {
                    listView.stopRefresh();
                    return;
                }
                RequestParams.getInstance(NoticeDetailActivity.this)
                        .startTask(RequestParams.buildNoticeQuestionParams(noticeId), NoticeDetailActivity.this);
            }

            @Override
            public void onLoadMore() {
            }

            @Override
            public void onScrollStateChanged(int state) {
                Logger.debug("state>>>" + state);
                // Only the log text differs by state; every state change then clears focus from
                // the current answer field.
                if (state == 1) {
                    Logger.debug("state>>>\u5230\u5e95\u4e86" + state);
                } else if (state == 100) {
                    Logger.debug("state>>>\u505c\u6b62" + state);
                } else if (state == 3) {
                    Logger.debug("state>>>\u5411\u4e0a\u6ed1\u52a8" + state);
                } else if (state == 4) {
                    Logger.debug("state>>>\u5411\u4e0b\u6ed1\u52a8" + state);
                } else if (state == 5) {
                    Logger.debug("state>>>\u5f00\u59cb/\u7ed3\u675f\u6ed1\u52a8" + state);
                }
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        listView.setOnScrollChangedListener(new FullListView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int scrollY, int firstVisibleItem) {
                // Approval notices keep the approval bar whatever the scroll position.
                if (isApproval()) {
                    showApprovalBar();
                    return;
                }
                View replyBottom = findViewById(R.id.replay_bottom_layout);
                View dotLayout = replyBottom.findViewById(R.id.notice_dot_layout);
                TextView buyBtn = (TextView) findViewById(R.id.notice_buy_btn);
                // User type 2 on a charged or no-reply notice, and every non-questionnaire notice,
                // lose the bottom bar; only a goods notice then shows a buy button.
                if (userType == 2 && (hasCharge() || !allowsReply())
                        || notice.optInt("notice_type") != 1) {
                    dotLayout.setVisibility(View.GONE);
                    listView.getPrototype().setPadding(0, 0, 0, 0);
                    replyBottom.setVisibility(View.GONE);
                    replyBottomLayout.setVisibility(View.GONE);
                    if (hasGoods) {
                        buyBtn.setVisibility(View.VISIBLE);
                        buyBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(NoticeDetailActivity.this, EShopNoticeGoodsActivity.class);
                                intent.putExtra("goods_ids", notice.optString("goods_ids"));
                                startActivity(intent);
                            }
                        });
                        return;
                    }
                    buyBtn.setVisibility(View.GONE);
                    return;
                }
                replyBottom.setVisibility(View.VISIBLE);
                // Past the first two list positions the reply controls show and the dot shortcut
                // hides.
                if (firstVisibleItem >= 2) {
                    dotLayout.setVisibility(View.GONE);
                    updateBottomBar(true);
                }
                // Near the top the dot shortcut (not shown to user type 1) jumps the list to
                // position 2 and the reply controls are hidden.
                if (firstVisibleItem < 2) {
                    if (userType != 1) {
                        dotLayout.setVisibility(View.VISIBLE);
                    }
                    dotLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listView.getPrototype().setSelection(2);
                        }
                    });
                    updateBottomBar(false);
                }
            }
        });
        // Posted so the navigation bar has been measured; its height sizes the header spacer and
        // sets the refresh offset to that height plus 50.
        listView.post(new Runnable() {
            @Override
            public void run() {
                View topBarLine = headerView.findViewById(R.id.top_bar_line);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topBarLine.getLayoutParams();
                layoutParams.height = navBar.getHeight();
                topBarLine.setLayoutParams(layoutParams);
                listView.setRefreshOffset(false, 0, navBar.getHeight() + 50);
            }
        });
    }

    /**
     * Does nothing without a notice_type. Questionnaires start loading their questions here;
     * non-empty HTML goes into a new WebView, otherwise a hint appears that mentions the
     * attachments when there are any.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    protected void initContent() {
        if (notice == null || !notice.has("notice_type")) return;

        if (notice.optInt("notice_type") == 1) {
            //在线填写调查问卷,通知详情
            listView.refresh();
            RequestParams.getInstance(this).startTask(RequestParams.buildNoticeQuestionParams(noticeId), this);
        }


        if (!notice.optString("content").equalsIgnoreCase("")) {
            WebView webView = new WebView(this);
            webView.setVerticalScrollBarEnabled(false);
            webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            webContainer.addView(webView);
            webContainer.setVisibility(View.VISIBLE);
            webView.setWebViewClient(new PageWebViewClient(webView));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new ImageJsBridge(this, webView), "imagelistner");
            // Protocol-relative image sources ("//host/...") are rewritten to https because the
            // content is loaded with an empty base URL.
            String realHtml = notice.optString("content").replaceAll("src=\"//", "src=\"https://");
            webView.loadDataWithBaseURL("", realHtml, "text/html", "UTF-8", null);
            // A mostly horizontal drag stops the list from taking the gesture so the WebView can
            // scroll sideways; a vertical drag lets the list scroll. Returning false leaves the
            // events to the WebView as well.
            webView.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;
                float startY = 0;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            startX = motionEvent.getX();
                            startY = motionEvent.getY();
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (Math.abs(motionEvent.getX() - startX) > Math.abs(motionEvent.getY() - startY)) {
                                view.getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                view.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            view.performClick();
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }

                        default:
                    }
                    return false;
                }
            });
            headerView.findViewById(R.id.no_content_view)
                    .setVisibility(View.GONE);
        } else {
            webContainer.setVisibility(View.GONE);
            headerView.findViewById(R.id.no_content_view)
                    .setVisibility(View.VISIBLE);
            String noContent;
            if (fileList != null && fileList.length() > 0) {
                noContent = getString(R.string.notice_no_content_check_file);
            } else {
                noContent = getString(R.string.notice_no_content);
            }
            ((TextView) headerView.findViewById(R.id.no_content_hint)).setText(noContent);
        }
    }


    /**
     * JavaScript bridge registered as "imagelistner"; openImage receives the comma list built by
     * injectImageClickScript.
     */
    public class ImageJsBridge {
        private Context mContext;
        WebView webView;

        public ImageJsBridge(Context c, WebView webView) {
            mContext = c;
            this.webView = webView;
        }

        /**
         * Calls from page script arrive on a WebView background thread, so the viewer popup is
         * built on the UI thread. String.split drops the trailing empty entry, so "a.png,b.png,"
         * yields two URLs.
         */
        @JavascriptInterface
        public void openImage(String imgs) {
            System.out.println("===imgs>" + imgs);
            if (imgs == null || imgs.length() == 0) {
                return;
            }
            final String[] urlArray = imgs.split(",");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageViewerPopup imageViewerPopup = new ImageViewerPopup(NoticeDetailActivity.this, 0);
                    imageViewerPopup.setUrls(urlArray);
                    imageViewerPopup.show(webView);
                }
            });
        }
    }

    /**
     * Builds the attachment footer; its add button opens the upload screen with the remaining
     * room, so with annexNum 5 and 2 files canNum is 3, and with 5 files a limit toast shows
     * instead.
     */
    public void initUploadView() {
        uploadView = LayoutInflater.from(this).inflate(R.layout.layout_notice_upload_file, null);
        uploadView.findViewById(R.id.content_layout)
                .setBackground(DrawableUtils.createRoundRect(this, Color.WHITE, 3));

        uploadView.findViewById(R.id.content_layout).setVisibility(View.GONE);
        uploadView.findViewById(R.id.add_tv)
                .setBackground(DrawableUtils.createStrokeRoundRect(this, 5, Color.parseColor("#EBF3FE"),
                        Color.parseColor("#D7EBFE"), 3));

        uploadView.findViewById(R.id.add_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Senders, user type 3 non-admins and approval notices cannot add files even
                // though the button is shown to them.
                if (isSender || userType == 3 && !isAdmin)
                    return;
                if (isApproval()) {
                    return;
                }
                int maxFileNum = detail.optInt("annexNum");
                if (uploadedFiles != null && uploadedFiles.length() >= maxFileNum) {
                    ToastUtils.show(String.format(getString(R.string.notice_upload_error_tip3), "" + maxFileNum));
                    return;
                }
                int canNum;
                if (uploadedFiles == null) {
                    canNum = maxFileNum;
                } else {
                    canNum = maxFileNum - uploadedFiles.length();
                }

                Intent intent = new Intent(context, CosUploadActivity.class);
                intent.putExtra("canNum", canNum);
                intent.putExtra("maxNum", maxFileNum);
                startActivityForResult(intent, REQUEST_UPLOAD_FILE);
            }
        });
        listView.addFooter(uploadView);
    }

    /**
     * Each of these flags is true only when the notice exists and its field is exactly 1.
     */
    public boolean allowsReply() {
        if (notice != null &&
                notice.optInt("allow_reply") == 1) {
            return true;
        }
        return false;
    }

    public boolean isApproval() {
        if (notice != null &&
                notice.optInt("isApproval") == 1) {
            return true;
        }
        return false;
    }

    public boolean hasCharge() {
        if (notice != null &&
                notice.optInt("has_charge") == 1) {
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive substring test, so "scan.JPG" counts as an image, and so does any name
     * containing ".png" anywhere.
     */
    public boolean isImageFile(String fileName) {
        fileName = fileName.toLowerCase();

        if (fileName.contains(".png")) {
            return true;
        }

        if (fileName.contains(".jpg")) {
            return true;
        }

        if (fileName.contains(".jpeg")) {
            return true;
        }

        return false;
    }


    /**
     * Routes an answer by question type: 1 replaces, 2 appends, 3 replaces the entry; any other
     * type is ignored.
     */
    public void dispatchAnswer(int type, int id, String answer, String remark) {
        switch (type) {
            case 1:
                saveRadioAnswer(id, answer, remark);
                break;
            case 2:
                saveCheckAnswer(id, answer, remark);
                break;
            case 3:
                saveRemark(id, answer, remark);
                break;
        }
    }

    /**
     * Replaces the reply bar with approval controls. Pending status (0) with retryCount 2 gets
     * return and pass buttons; returned status (2) shows the suggestion, which can be edited and
     * resubmitted only when retryCount is 2.
     */
    public void showApprovalBar() {
        findViewById(R.id.replay_bottom_layout).setVisibility(View.GONE);
        LinearLayout approvalBottomLayout = (LinearLayout) findViewById(R.id.approval_bottom_layout);
        TextView approvalBackTv = (TextView) findViewById(R.id.approval_back_tv);
        TextView approvalPassTv = (TextView) findViewById(R.id.approval_pass_tv);

        LinearLayout approvalRecommendLayout = (LinearLayout) findViewById(R.id.approval_recommend_layout);
        TextView approvalRecommendTv = (TextView) findViewById(R.id.approval_recommend_tv);
        TextView approvalRecommendDetail = (TextView) findViewById(R.id.approval_recommend_detail);


        approvalBottomLayout.setVisibility(View.GONE);
        approvalRecommendLayout.setVisibility(View.GONE);
        int status = notice.optInt("approval_status");
        if (status == 0 && CalberioApp.getInstance().retryCount == 2) {
            approvalBottomLayout.setVisibility(View.VISIBLE);
            approvalBackTv.setBackground(DrawableUtils.createRoundRect(this, Color.parseColor("#EEF1F3"), 50));
            approvalPassTv.setBackground(DrawableUtils.createRoundRect(this, Color.parseColor("#1C84EC"), 50));
            approvalBackTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final NoticeBackResonDialog dialog = new NoticeBackResonDialog(context);
                    dialog.setReasonListener(new NoticeBackResonDialog.ReasonListener() {
                        @Override
                        public void onClick(String text) {
                            // An empty reason leaves the dialog open and passes the not-null
                            // message to openNoticeLink; a filled reason closes it and returns the
                            // notice.
                            if (TextUtils.isEmpty(text)) {
                                openNoticeLink(getString(R.string.notice_suggest_not_null));
                            } else {
                                dialog.dismiss();
                                requestApproval(2, text);
                            }
                        }
                    });
                    dialog.show();
                }
            });

            approvalPassTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMessageDialog(getString(R.string.notice_approval_pass_confirm), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            requestApproval(1, "");
                        }
                    }, new MsgDialog.CancelListener() {
                        @Override
                        public void onClick() {
                        }
                    });
                }
            });
        }

        if (status == 2) {
            approvalRecommendLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.approval_recommend_content)
                    .setBackground(DrawableUtils.createStrokeRoundRect(this, 8, Color.parseColor("#FBEEFF"),
                            Color.parseColor("#EFD5F2"), 2));
            approvalRecommendTv.setText(getString(R.string.notice_suggest) +
                    "：" + notice.optString("return_suggestion"));
            approvalRecommendDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CalberioApp.getInstance().retryCount == 2) {
                        MsgDialogHelper.showConfirmDialog(context, notice.optString("return_suggestion"),
                                getString(R.string.notice_suggest_edit), "", new MsgDialog.ConfirmListener() {
                                    @Override
                                    public void onClick() {
                                        final NoticeBackResonDialog dialog2 = new NoticeBackResonDialog(context);
                                        dialog2.setReason(notice.optString("return_suggestion"));
                                        dialog2.setReasonListener(new NoticeBackResonDialog.ReasonListener() {
                                            @Override
                                            public void onClick(String text) {
                                                if (TextUtils.isEmpty(text)) {
                                                    openNoticeLink(getString(R.string.notice_suggest_not_null));
                                                } else {
                                                    dialog2.dismiss();
                                                    requestApproval(2, text);
                                                }
                                            }
                                        });
                                        dialog2.show();
                                    }
                                }, new MsgDialog.CancelListener() {
                                    @Override
                                    public void onClick() {
                                    }
                                });
                    } else {
                        openNoticeLink(notice.optString("return_suggestion"));
                    }
                }
            });

        }

    }

    protected void onNoticeTypeChecked(boolean canCheck) {
        notice.optInt("notice_type");
    }

    /**
     * Updates the entry with the same question id or adds a new one; a null remark keeps the old
     * remark.
     */
    protected void saveRadioAnswer(int id, String reply, String remark) {
        NoticeReplyData target = null;
        for (NoticeReplyData item : replies) {
            if (item.question_id.equalsIgnoreCase(id + "")) {
                target = item;
                break;
            }
        }
        if (target == null) {
            target = new NoticeReplyData();
            target.question_id = id + "";
            target.answer = reply;
            if (remark != null)
                target.remark = remark;
            replies.add(target);
        } else {
            target.answer = reply;
            if (remark != null)
                target.remark = remark;
        }
    }

    /**
     * A repeated id appends the new answer after a comma; the remark is replaced even when null.
     */
    protected void saveCheckAnswer(int id, String reply, String remark) {
        NoticeReplyData target = null;
        for (NoticeReplyData item : replies) {
            if (item.question_id.equalsIgnoreCase(id + "")) {
                target = item;
                break;
            }
        }

        if (target == null) {
            target = new NoticeReplyData();
            target.question_id = id + "";
            target.answer = reply;
            target.remark = remark;
            replies.add(target);
        } else {
            target.answer += "," + reply;
            target.remark = remark;
        }
    }

    /**
     * Removes any entry for this id and adds a fresh one, so the replaced entry moves to the end;
     * breaking right after the removal keeps the for-each loop from failing on the changed list.
     */
    protected void saveRemark(int id, String reply, String remark) {
        NoticeReplyData target = new NoticeReplyData();
        for (NoticeReplyData item : replies) {
            if (item.question_id.equalsIgnoreCase(id + "")) {
                replies.remove(item);
                break;
            }
        }
        target.question_id = id + "";
        target.answer = reply;
        if (remark != null)
            target.remark = remark;
        replies.add(target);
    }

    public void updateUploadSection() {
        // Hidden when the notice has no attachment section (hasAnnex not 1) or user type 2 cannot
        // reply; otherwise the bottom padding follows the visible bar: 45dp for the pay button,
        // 15dp for the total bar, 0 when nothing shows.
        if (detail == null) return;

        LinearLayout contentLayout = (LinearLayout) uploadView.findViewById(R.id.content_layout);
        if (detail.optInt("hasAnnex") != 1) {
            contentLayout.setVisibility(View.GONE);
            return;
        } else if (userType == 2 && (hasCharge() || !allowsReply())) {
            contentLayout.setVisibility(View.GONE);
            return;
        } else if (findViewById(R.id.to_pay_btn).getVisibility() == View.VISIBLE) {
            uploadView.findViewById(R.id.upload_layout)
                    .setPadding(0, 0, 0, DensityUtils.dip2px(context, 45));
        } else if (replyBottomLayout.getVisibility() == View.VISIBLE) {
            uploadView.findViewById(R.id.upload_layout)
                    .setPadding(0, 0, 0, DensityUtils.dip2px(context, 15));
        } else if (findViewById(R.id.tv_reply_msg).getVisibility() != View.VISIBLE &&
                findViewById(R.id.btn_reply).getVisibility() != View.VISIBLE) {
            uploadView.findViewById(R.id.upload_layout)
                    .setPadding(0, 0, 0, 0);
        }
        TextView titleTv = (TextView) uploadView.findViewById(R.id.title_tv);
        TextView descTv = (TextView) uploadView.findViewById(R.id.desc_tv);
        TextView addTv = (TextView) uploadView.findViewById(R.id.add_tv);
        LinearLayout nullLayout = (LinearLayout) uploadView.findViewById(R.id.null_layout);

        contentLayout.setVisibility(View.VISIBLE);
        contentLayout.setBackground(DrawableUtils.createRoundRect(this, Color.WHITE, 3));
        addTv.setBackground(DrawableUtils.createStrokeRoundRect(this, 5, Color.parseColor("#EBF3FE"),
                Color.parseColor("#D7EBFE"), 3));
        addTv.setTextColor(Color.parseColor("#1C84EC"));
        // Before replying the section invites uploads; afterwards it is read-only and shows an
        // empty placeholder when no files were sent.
        if (!replied) {
            titleTv.setText(R.string.notice_upload_information);
            descTv.setVisibility(View.VISIBLE);
            descTv.setText(detail.optString("annexDescription"));

            addTv.setVisibility(View.VISIBLE);
            nullLayout.setVisibility(View.GONE);
        } else {
            titleTv.setText(R.string.notice_information);
            descTv.setVisibility(View.GONE);

            addTv.setVisibility(View.GONE);
            if (uploadedFiles == null || uploadedFiles.length() == 0) {
                nullLayout.setVisibility(View.VISIBLE);
                nullLayout.setBackground(DrawableUtils.createWithRadii(Color.parseColor("#F1FBFF"),
                        DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
            }
        }

        // Senders and user type 3 non-admins get a greyed add button while there are no files, or
        // a plain read-only list once files exist.
        if (isSender || userType == 3 && !isAdmin) {
            if (uploadedFiles == null || uploadedFiles.length() <= 0) {
                addTv.setVisibility(View.VISIBLE);
                titleTv.setText(R.string.notice_upload_information);
                descTv.setVisibility(View.VISIBLE);
                descTv.setText(detail.optString("annexDescription"));

                nullLayout.setVisibility(View.GONE);
                contentLayout.setBackground(DrawableUtils.createRoundRect(this, Color.parseColor("#CCCCCC"), 3));
                addTv.setBackground(DrawableUtils.createStrokeRoundRect(this, 5, Color.parseColor("#BDC2CA"), Color.parseColor("#B9C0C9"), 3));
                addTv.setTextColor(Color.parseColor("#4776BA"));
            } else {
                titleTv.setText(R.string.notice_information);
                descTv.setVisibility(View.GONE);
                addTv.setVisibility(View.GONE);
                nullLayout.setVisibility(View.GONE);
            }
        }

        // Approval notices always show the greyed upload prompt, overriding the modes above.
        if (isApproval()) {
            titleTv.setText(R.string.notice_upload_information);
            descTv.setVisibility(View.VISIBLE);
            descTv.setText(detail.optString("annexDescription"));
            addTv.setVisibility(View.VISIBLE);
            nullLayout.setVisibility(View.GONE);
            contentLayout.setBackground(DrawableUtils.createRoundRect(this, Color.parseColor("#CCCCCC"), 3));
            addTv.setBackground(DrawableUtils.createStrokeRoundRect(this, 5, Color.parseColor("#BDC2CA"), Color.parseColor("#B9C0C9"), 3));
            addTv.setTextColor(Color.parseColor("#4776BA"));
        }

        NoScrollListView listView = (NoScrollListView) uploadView.findViewById(R.id.listView);

        // A new adapter is set on every call, so the file rows redraw from uploadedFiles each
        // time.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return uploadedFiles == null ? 0 : uploadedFiles.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_notice_cos_file, null);
                }
                LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);

                // Only the last file row gets rounded bottom corners, joining the card's rounded
                // edge.
                if (i == uploadedFiles.length() - 1) {
                    contentLayout.setBackground(DrawableUtils.createWithRadii(Color.parseColor("#F1FBFF"),
                            DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                } else {
                    contentLayout.setBackgroundColor(Color.parseColor("#F1FBFF"));
                }

                TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
                TextView sizeTv = (TextView) view.findViewById(R.id.size_tv);

                ImageView imageView = (ImageView) view.findViewById(R.id.image_iv);
                final ImageView deleteImg = (ImageView) view.findViewById(R.id.delete_img);

                if (replied) {
                    deleteImg.setVisibility(View.GONE);
                } else {
                    deleteImg.setVisibility(View.VISIBLE);
                }
                // Removes the tapped position and redraws; the icon is hidden after replying, so
                // only pending replies can drop files.
                deleteImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        uploadedFiles.remove(i);
                        notifyDataSetChanged();
                    }
                });

                final JSONObject file = uploadedFiles.optJSONObject(i);
                final String fileName = file.optString("name");
                nameTv.setText(fileName);

                if (isImageFile(fileName)) {
                    imageView.setImageResource(R.drawable.file_upload_jpg);

                } else {
                    imageView.setImageResource(R.drawable.file_upload_doc);
                }

                sizeTv.setText(FileUtil.formatFileSize(file.optLong("size")));

                // Images open in the in-app viewer; other files go to an external app through
                // ACTION_VIEW, with a toast when no app accepts the URL.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //文件显示
                        if (isImageFile(fileName)) {
                            ImageViewerPopup imageViewer = new ImageViewerPopup(context, 0);
                            imageViewer.setUrl(file.optString("url"));
                            imageViewer.show(view);
                        } else {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(file.optString("url"));
                                intent.setData(content_url);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                ToastUtils.show(getString(R.string.url_invalid_address));
                                e.printStackTrace();
                            }
                        }
                    }
                });

                return view;
            }
        });
    }


    /**
     * Bottom sheet with two choices: open the raw URL externally, or view it through a web viewer,
     * which is in-app for PDFs and external for other documents; the sheet closes after either.
     */
    public void openFileDialog(final String url) {
        final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(context, R.layout.dialog_notice_open_file);
        dialog.setItemSelectListener(new CommonBottomMenuDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int selectId) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                switch (selectId) {
                    case R.id.dialog_item1:
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        context.startActivity(intent);
                        break;
                    case R.id.dialog_item2:
                        if (url.contains(".pdf")) {
                            Intent intent1 = new Intent(context, BaseWebViewActivity.class);
                            intent1.putExtra("url", com.model.AppConfig.local("https://files.example/pdfViewer/viewer.html?file=") + url);
                            intent1.putExtra("isFinish", true);
                            context.startActivity(intent1);
                        } else {
                            intent.setData(Uri.parse(com.model.AppConfig.local("http://docs.google.com/gview?embedded=true&url=") + url));
                            context.startActivity(intent);
                        }
                        break;
                }
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    public void submitNotice() {
        // Replies only for questionnaires that are not yet locked, only after validateAnswers
        // passes and fills replies, and only when any required attachment is present.
        if (notice.optInt("notice_type") != 1) {
            return;
        }
        if (replied == true) {
            return;
        }
        if (!validateAnswers()) {
            //表单信息不完整
            showMessageDialog(getString(R.string.notice_check_answer), null, null);
            return;
        }
        if (detail.optInt("annexRequired") == 1) {
            if (uploadedFiles == null || uploadedFiles.length() == 0) {
                ToastUtils.show(getString(R.string.notice_upload_null_tip));
                return;
            }
        }
        // Without use_reply_pwd the reply is sent at once; otherwise a verify dialog sends it on
        // success, in guide mode when the stored verify settings do not cover replies.
        if (detail.optInt("use_reply_pwd") != 1) {
            showLoading(DIALOG_LOADING);
            HashMap<String, Object> params = RequestParams.buildNoticeReplyParams(noticeId, replies, replyType, uploadedFiles);
            RequestParams.getInstance(this).startTask(params, this);
        } else {
            AppPreferenceStore appPreferenceStore = new AppPreferenceStore();

            if (appPreferenceStore.getCurrentVerifyBean(context).isReplayNotice()) {
                VerifyDialog verifyDialog = new VerifyDialog(context);
                verifyDialog.setListener(new VerifyDialog.VerifyListener() {
                    @Override
                    public void onVerified() {
                        showLoading(DIALOG_LOADING);
                        HashMap<String, Object> params = RequestParams.buildNoticeReplyParams(noticeId, replies, replyType, uploadedFiles);
                        RequestParams.getInstance(NoticeDetailActivity.this).startTask(params, NoticeDetailActivity.this);
                    }

                    @Override
                    public void onClose() {

                    }
                });
                verifyDialog.showCentered();
            } else {
                VerifyDialog verifyDialog = new VerifyDialog(context, 0);
                verifyDialog.setGuideMode(true);
                verifyDialog.setListener(new VerifyDialog.VerifyListener() {
                    @Override
                    public void onVerified() {
                        showLoading(DIALOG_LOADING);
                        HashMap<String, Object> params = RequestParams.buildNoticeReplyParams(noticeId, replies, replyType, uploadedFiles);
                        RequestParams.getInstance(NoticeDetailActivity.this).startTask(params, NoticeDetailActivity.this);
                    }

                    @Override
                    public void onClose() {

                    }
                });
                verifyDialog.showCentered();
            }
        }
    }

    /**
     * Every result stops the refresh spinner and the loading dialog; null results are dropped and
     * Error results are shown as a message.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        listView.stopRefresh();
        removeDialog(DIALOG_LOADING);
        if (result == null) {
            return;
        }

        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
            return;
        }

        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        switch (taskType) {
            case TaskType_NoticeQuestion: {
                //上次作答的问题
                detail = json;
                // Server attachments replace the local list only when present, so files added
                // locally survive a response without annexFiles.
                if (detail.optJSONArray("annexFiles") != null) {
                    uploadedFiles = detail.optJSONArray("annexFiles");
                }

                // applyDetail runs first because it sets replied and the reply controls;
                // updateBottomBar and updateUploadSection then read those flags and visibilities.
                applyDetail(detail);
                TextView serviceChargeTip = (TextView) findViewById(R.id.notice_service_charge_view);
                if (detail.optInt("included_handling_charges") == 1) {
                    serviceChargeTip.setVisibility(View.VISIBLE);
                    if (detail.optInt("is_show_service") == 1) {
                        serviceChargeTip.setText(R.string.notice_total_service_charge);
                    } else {
                        serviceChargeTip.setText(R.string.notice_total_service_no);
                    }
                } else {
                    serviceChargeTip.setVisibility(View.INVISIBLE);
                }

                updateBottomBar(true);
                updateUploadSection();

                // When the upload card is hidden, a separator line appears above whichever bottom
                // bar is showing.
                if (uploadView.findViewById(R.id.content_layout).getVisibility() == View.GONE) {
                    if (findViewById(R.id.to_pay_btn).getVisibility() == View.VISIBLE) {
                        uploadView.findViewById(R.id.line_upload_bottom).setVisibility(View.VISIBLE);
                    } else if (replyBottomLayout.getVisibility() == View.VISIBLE) {
                        uploadView.findViewById(R.id.line2_upload_bottom).setVisibility(View.VISIBLE);
                    }
                }

                break;
            }
            case TaskType_NoticeReply: {
                // After a reply: mark replied, reload the questionnaire, mark an expired notice as
                // student_status 3, post the read event unless this is a pay record, then move to
                // payment or goods.
                if (hasCharge()) {
                    //Log页面数据统计，确认订单（学生）
                    trackEvent("", "", "school_confirm_order", "");
                }

                RequestParams.getInstance(this).startTask(RequestParams.clientRemindParams(), null);
                replied = true;
                //回复后需重新刷新数据
                listView.refresh();

                //过期通知回复后将 student_status 置为 3
                if (isPastEndDate(notice.optString("end_date")) && notice != null) {
                    try {
                        notice.put("student_status", 3);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (!isPayRecord) {
                    EventBus.getDefault().post(new EventMessage(EventType.Event_AgendaMsgRead, payload));
                }

                TextView btnReply = (TextView) findViewById(R.id.btn_reply);
                if (!hasGoods) {
                    btnReply.setVisibility(View.GONE);
                    replyBottomLayout.setVisibility(View.GONE);
                    // Payment opens only for charged notices without approval that returned an
                    // order id, and only when the first option of a radio question was the last
                    // one chosen.
                    if (hasCharge() && json.optInt("has_approval") != 1 && !TextUtils.isEmpty(json.optString("order_id"))) {
                        if (firstChildSelected) {
                            Intent intent = new Intent(context, PaymentActivity.class);
                            intent.putExtra("is_show", true);
                            intent.putExtra("order_id", json.optString("order_id"));
                            startActivityForResult(intent, REQUEST_PAYMENT);
                        }
                    }
                } else {
                    btnReply.setText(R.string.eshop_buy_goods);
                    replyBottomLayout.setVisibility(View.GONE);
                    Intent intent = new Intent(this, EShopNoticeGoodsActivity.class);
                    intent.putExtra("goods_ids", notice.optString("goods_ids"));
                    startActivity(intent);
                }

                break;
            }
            // A recorded approval decision closes the screen.
            case TaskType_Notice_Approval: {
                finish();
                break;
            }


            case TaskType_AgendaRead: {
                //订阅消息已读接口
                if (result instanceof JSONObject && !isPayRecord) {
                    EventBus.getDefault().post(new EventMessage(EventType.Event_AgendaMsgRead, payload));
                }
                break;
            }
            // Resends the same reply request once the login check returns.
            case TaskType_UserLoginOnlyVerify: {
                RequestParams.getInstance(this).startTask(
                        RequestParams.buildNoticeReplyParams(noticeId, replies, replyType, uploadedFiles), this);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Back goes to MainActivity when it is not already in the task, otherwise finishes; the key
     * event is still forwarded to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
                this.finish();
            } else {
                Intent intent = new Intent(NoticeDetailActivity.this, MainActivity.class);
                startActivity(intent);
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The upload screen returns its files as a JSON array string under "data"; each file is
        // appended, an empty array changes nothing, and the footer is redrawn.
        if (requestCode == REQUEST_UPLOAD_FILE && resultCode == RESULT_OK) {
            try {
                JSONArray array = new JSONArray(intent.getStringExtra("data"));
                if (array.length() == 0) return;

                if (uploadedFiles == null) {
                    uploadedFiles = new JSONArray();
                    for (int i = 0; i < array.length(); ++i) {
                        uploadedFiles.put(array.optJSONObject(i));
                    }
                } else {
                    for (int i = 0; i < array.length(); ++i) {
                        uploadedFiles.put(array.optJSONObject(i));
                    }
                }

                updateUploadSection();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // Any payment result, success or not, reloads the questionnaire so order status is
        // refreshed.
        if (requestCode == REQUEST_PAYMENT) {
            listView.refresh();
        }

    }

    @Override
    public void onBtnBackClick(View v) {

        if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
            this.finish();
        } else {
            Intent intent = new Intent(NoticeDetailActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class may already be finishing, in which case nothing is set up.
        if (this.isFinishing()) {
            return;
        }
        isPayRecord = getIntent().getBooleanExtra("isPayRecord", false);
        try {
            JSONObject channel = RequestParams.getInstance(this).getChannel();
            // Copied through toString so later edits to the notice do not change the channel
            // object.
            payload = new JSONObject(channel.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The localized prefixes replace the defaults before any row is bound.
        skipQuestionPrefix = getString(R.string.skip_question) + " ";
        skipChildPrefix = getString(R.string.skip_child_question) + " ";

        isAdmin = RequestParams.getInstance(this).isMaster();

        if (payload != null) {

            if (isPayRecord) {
                notice = payload;
            } else {
                if (payload.optInt("data_type") == 9) {
                    // data_type 9 nests the notice one level deeper, under item.notice.
                    notice = payload.optJSONObject("item").optJSONObject("notice");

                } else {
                    notice = payload.optJSONObject("item");
                }
            }

            // Without a notice the screen is never built.
            if (notice == null) {
                return;
            }

            if (notice.optInt("sender") == 1) {
                isSender = true;
                replied = true;
            }

            if (!isPayRecord) {
                messageId = payload.optString("id");
                if (payload.optInt("is_read") != 1) {
                    RequestParams.getInstance(this).startTask(RequestParams.noticeReadParams(messageId), this);
                }
            }

            if (notice.has("files")) {
                fileList = notice.optJSONArray("files");
                // Filling questions here lets the attachment row show before the questionnaire
                // response arrives.
                questions = wrapFiles(fileList);
            }

            if (notice.has("imgs") && notice.optString("imgs").length() > 0) {
                String[] imgUrls = notice.optString("imgs").split(",");
                if (imgUrls != null && imgUrls.length > 0) {
                    imageUrls = new JSONArray();
                    for (int i = 0; i < imgUrls.length; ++i) {
                        imageUrls.put(imgUrls[i]);
                    }
                }
            }

            hasCharge = hasCharge();
            // 付款记录进入时默认为没有收费项
            if (isPayRecord) {
                hasCharge = false;
            }

            noticeId = notice.optString("id");
            if (notice.optInt("has_goods") == 1) {
                hasGoods = true;
            }
            // All notice-derived fields must be set before initView, since the header and content
            // read them straight away.
            initView();
            //页面数据统计
            trackEvent("", "", "enter_notice_detail", noticeId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the channel so the next screen does not reuse this notice's payload.
        RequestParams.getInstance(this).setChannel(null);
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);

        switch (msg.type) {
            case Event_BecomeMainParent:
            // Becoming or losing main-parent status reloads the questionnaire so reply permissions
            // are recomputed.
            case Event_LostMainParent: {//成为/不是主家长事件
                //从新刷新一次数据
                RequestParams.getInstance(this).startTask(RequestParams.buildNoticeQuestionParams(noticeId), this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * One cell layout holding a section for every row type; bind hides all sections, then fills
     * the one matching que_type.
     */
    class QuestionHolder extends BaseCellHolder {

        public QuestionHolder(Context context, int layoutId) {
            super(context, layoutId);
        }

        /**
         * bind handles que_type values 1 to 5: radio, multi-select, text, attachment list and fold
         * row.
         */
        public static final int TYPE_ONE = 1;
        public static final int TYPE_TWO = 2;
        public static final int TYPE_THREE = 3;
        public static final int TYPE_FOUR = 4;
        public static final int TYPE_FIVE = 5;
        public static final int TYPE_SIX = 6;
        public static final int TYPE_SEVEN = 7;

        /**
         * The watcher is kept under the R.id.remark tag and removed before a new one is added, so
         * a recycled field stops writing into the previous row's JSON; setText runs after that,
         * which stores the trimmed text back under key.
         */
        protected void bindTextField(final EditText target, final JSONObject data, final String key) {
            target.setEnabled(!replied);
            target.setOnClickListener(selectTextOnFocus);
            target.setTag(data);
            TextWatcher oldWatcher = (TextWatcher) target.getTag(R.id.remark);
            if (oldWatcher != null) {
                target.removeTextChangedListener(oldWatcher);
            }
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable edit) {
                    try {
                        ((JSONObject) target.getTag()).put(key, target.getText().toString().trim());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            };
            target.setTag(R.id.remark, watcher);
            target.addTextChangedListener(watcher);
            String value = data.optString(key);

            target.setText(value);
        }

        /**
         * Builds a sub-question card on every bind. sibling is the list skip numbering runs over;
         * view is the parent radio section's support label, which child taps show or hide.
         */
        protected View buildChildView(final JSONObject parent, final JSONArray sibling, final JSONObject child) {
            boolean isSkip = child.optBoolean("isSkipQuestion");
            RelativeLayout root = (RelativeLayout) RelativeLayout.inflate(context, R.layout.notice_list_child, null);
            LinearLayout childLayout = (LinearLayout) root.findViewById(R.id.child);
            childLayout.removeAllViews();

            final TextView view = (TextView) itemView.findViewById(R.id.item_radio).findViewById(R.id.support_view);
            TextView title = (TextView) root.findViewById(R.id.title);
            title.setText(child.optString("question"));

            int type = child.optInt("que_type");

            final TextView childTopTitle = (TextView) root.findViewById(R.id.child_top_title);
            final TextView childTopRight = (TextView) root.findViewById(R.id.child_top_right);

            childTopRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (child.optBoolean("isItemExpand")) {
                            child.put("isItemExpand", false);
                        } else {
                            child.put("isItemExpand", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    questionAdapter.notifyDataSetChanged();

                }
            });
            RelativeLayout topTipsLayout = (RelativeLayout) root.findViewById(R.id.child_top_tips_layout);
            topTipsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMessageDialog(getString(R.string.skip_question_tip), null, null);
                }
            });

            // Skipped children are grey and can be expanded from the top-right toggle;
            // isItemExpand true means the body is collapsed.
            if (isSkip) {
                root.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#F0F0F0"), 3));
                childTopTitle.setText(skipChildPrefix + child.optString("no")
                        + " (" + getString(R.string.skip_skipped) + ")");
                childTopRight.setVisibility(View.VISIBLE);
            } else {
                root.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#F7F7F7"), 3));
                childTopTitle.setText(skipChildPrefix + child.optString("no"));
                childTopRight.setVisibility(View.GONE);
            }

            if (child.optBoolean("isItemExpand")) {
                childTopRight.setText(R.string.skip_show_more);
                childLayout.setVisibility(View.GONE);
                title.setPadding(0, 0, 0, DensityUtils.dip2px(context, 20));
            } else {
                childTopRight.setText(R.string.skip_show_less);
                childLayout.setVisibility(View.VISIBLE);
                title.setPadding(0, 0, 0, 0);

            }

            if (type == TYPE_ONE || type == TYPE_TWO) {
                JSONArray options = child.optJSONArray("options");
                if (options != null && options.length() > 0) {

                    for (int i = 0; i < options.length(); ++i) {
                        final JSONObject option = options.optJSONObject(i);
                        if (option == null) {
                            continue;
                        }

                        CustomSelectButton button = new CustomSelectButton(context);
                        button.setContentPadding(15, 0, 0, 0);
                        button.setTitle(option.optString("content"), "#282828", 15, false);

                        // The price appears only when the option has a non-empty amount, with a
                        // "$" prefix.
                        button.setAmount("$" + option.optString("amount"), "#8AC14F", 15, true,
                                !option.optString("amount").isEmpty());

                        boolean contain = answerHasId(child.optString("user_answer"), option.optInt("id"));

                        if (type == 1) {
                            button.setIcon(contain ? R.drawable.form_radio_on : R.drawable.form_radio_off, 23, 23);
                        } else if (type == 2) {
                            button.setIcon(contain ? R.drawable.form_check_sq_on : R.drawable.form_check_sq_off1, 23, 23);
                        }


                        if (contain && option.optInt("has_subsidize") == 1) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (option.optInt("has_subsidize") == 1) {
                            button.setSupportVisibility(true);
                            button.setOriginalAmount("$" + option.optString("original_amount"), "#646464",
                                    11, true,
                                    !option.optString("original_amount").isEmpty());

                        }

                        if (option.optInt("has_limit_num") == 1) {
                            button.setNumberLimitVisibility(true);
                        }
                        // skipQuestionNo 0 means no rule; -1 reads "skip to end", any other value
                        // names the target child or question.
                        int oid = option.optInt("skipQuestionNo");
                        if (oid != 0) {
                            button.setSkipTipsVisibility(true);
                            if (oid == -1) {
                                button.setSkipTipsText(getString(R.string.skip_to_end));
                            } else {
                                if (option.optBoolean("skipChild")) {
                                    button.setSkipTipsText(getString(R.string.skip_jump_to_child_question) + " " + oid);
                                } else {
                                    button.setSkipTipsText(getString(R.string.skip_jump_to_question) + " " + oid);
                                }
                            }

                        }

                        final boolean isChecked = contain;
                        final int type1 = type;

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View uncertain) {
                                if (replied == true) {
                                    return;
                                }

                                switch (type1) {
                                    case TYPE_ONE:
                                        // A radio child changes only when the option is not
                                        // already chosen and the child is not skipped; the id is
                                        // stored as a number, which optString still reads back as
                                        // text.
                                        if (!isChecked && !child.optBoolean("isSkipQuestion")) {
                                            try {
                                                child.put("user_answer",
                                                        option.optInt("id"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (option.optInt("has_subsidize") == 1) {

                                                view.setVisibility(View.VISIBLE);
                                            } else {
                                                view.setVisibility(View.GONE);
                                            }
                                            // A question-level jump resets this child's later
                                            // siblings too, so their answers cannot affect the
                                            // next pass.
                                            if (option.optBoolean("skipChild")) {//跳转子问题
                                                applyChildSkip(sibling, parent.optInt("no"), child.optInt("no"),
                                                        option.optInt("skipQuestionNo"));
                                            } else {
                                                //跳转主问题（子问题中的某一项答案）,需需要将所有子问题中的选择项状态和答案置空，避免影响下一次应答
                                                applySkip(parent.optInt("no"), option.optInt("skipQuestionNo"));
                                                applyChildSkip(sibling, parent.optInt("no"),
                                                        child.optInt("no"), child.optInt("no"));
                                            }
                                            questionAdapter.notifyDataSetChanged();
                                        }
                                        break;
                                    case TYPE_TWO: {
                                        // Multi-select toggles the id: "3,7" plus 5 becomes
                                        // "3,7,5", while removing 7 from "3,7_2" gives "3".
                                        String answer = child.optString("user_answer");
                                        if (isChecked) {
                                            view.setVisibility(View.GONE);
                                            answer = removeAnswerId(answer, option.optInt("id"));
                                        } else {
                                            if (option.optInt("has_subsidize") == 1) {
                                                view.setVisibility(View.VISIBLE);
                                            }
                                            answer += (answer.length() > 0 ? ("," + option.optInt("id")) : (option
                                                    .optInt("id") + ""));
                                        }
                                        try {
                                            child.put("user_answer", answer);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        questionAdapter.notifyDataSetChanged();
                                    }
                                    break;
                                    default:
                                        break;
                                }
                            }
                        });
                        childLayout.addView(button);

                        // Children show a quantity picker only when maxquota exceeds 1; the count
                        // is saved as a string in targetquota and the total is recomputed on
                        // rebind.
                        int maxQuato = option.optInt("maxquota", 0);
                        if (maxQuato <= 1) continue;

                        final CustomNoticeCountView countView = new CustomNoticeCountView(context);
                        countView.setRange(maxQuato, option.optInt("minquota"));
                        countView.setCurruntCountText(option.optInt("targetquota"));
                        countView.setmRootViewVisibility(contain);

                        countView.setMClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int count = countView.getCurruntCount();
                                try {
                                    option.put("targetquota", "" + count);
                                    questionAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        childLayout.addView(countView);
                    }
                }
            } else if (type == TYPE_THREE) {
                // Text children get a plain 70dp field bound to user_answer and locked after
                // replying.
                EditText text = new EditText(context);
                text.setEnabled(!replied);
                text.setBackgroundColor(Color.WHITE);
                text.setText(child.optString("user_answer"));
                text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtils.dip2px(context, 70)));
                text.setGravity(Gravity.TOP | Gravity.LEFT);
                text.setTextSize(15);
                text.setTextColor(Color.parseColor("#282828"));
                bindTextField(text, child, "user_answer");
                childLayout.addView(text);
            }

            return root;
        }

        /**
         * Returns the first matching type, so ".docx" gets the doc icon and ".xlsx" the
         * spreadsheet icon.
         */
        protected int fileIconFor(String url) {
            url = url.toLowerCase();
            if (url.contains(".png")) return R.drawable.file_type_image;
            if (url.contains(".jpeg")) return R.drawable.file_type_image;
            if (url.contains(".jpg")) return R.drawable.file_type_image;
            if (url.contains(".doc")) return R.drawable.file_type_doc;
            if (url.contains(".pdf")) return R.drawable.file_type_pdf;
            if (url.contains(".ppt")) return R.drawable.file_type_ppt;
            if (url.contains(".xls")) return R.drawable.file_type_xls;
            if (url.contains(".mp3")) return R.drawable.file_type_mp3;
            if (url.contains(".mp4")) return R.drawable.file_type_mp4;
            return R.drawable.file_type_file;
        }

        /**
         * Clears focus in every answer field of the recycled cell before it is rebound.
         */
        protected void clearRemarkFocus() {
            View et = itemView.findViewById(R.id.item_radio).findViewById(R.id.remark);
            et.clearFocus();

            et = itemView.findViewById(R.id.item_multiselect).findViewById(R.id.notice_mul_remark);
            et.clearFocus();

            et = itemView.findViewById(R.id.item_remark).findViewById(R.id.other_remark);
            et.clearFocus();

            et = itemView.findViewById(R.id.item_remark).findViewById(R.id.other_remark_edit);
            et.clearFocus();
        }

        public void bind(int position, final JSONObject data) {
            if (data == null) return;

            final LinearLayout layout = (LinearLayout) this.itemView;
            for (int i = 0; i < layout.getChildCount(); ++i) {
                layout.getChildAt(i).setVisibility(View.GONE);
            }

            int type = data.optInt("que_type");

            clearRemarkFocus();

            // Radio row: the remark is bound to user_remark, each option gets a button and an
            // optional count picker, and the children of the chosen option are drawn beneath.
            if (type == 1) {
                final boolean isSkip = data.optBoolean("isSkipQuestion");
                View item = itemView.findViewById(R.id.item_radio);
                item.setVisibility(View.VISIBLE);
                TextView title = (TextView) itemView.findViewById(R.id.title);
                title.setText(data.optString("question"));
                final EditText other = (EditText) item.findViewById(R.id.remark);
                bindTextField(other, data, "user_remark");
                other.setEnabled(!isSkip);
                if (replied == false) {
                    other.setEnabled(!isSkip);
                }

                final TextView topTitle = (TextView) itemView.findViewById(R.id.radio_top_title);

                final RelativeLayout contentLayout = (RelativeLayout) itemView.findViewById(R.id.radio_content_layout);
                contentLayout.setVisibility(View.VISIBLE);

                final TextView topRight = (TextView) itemView.findViewById(R.id.radio_top_right);
                topRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (data.optBoolean("isItemExpand")) {
                                data.put("isItemExpand", false);
                            } else {
                                data.put("isItemExpand", true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        questionAdapter.notifyDataSetChanged();

                    }
                });
                RelativeLayout topTipsLayout = (RelativeLayout) itemView.findViewById(R.id.radio_top_tips_layout);
                topTipsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMessageDialog(getString(R.string.skip_question_tip), null, null);
                    }
                });

                final LinearLayout childLayout = (LinearLayout) itemView.findViewById(R.id.child_layout);
                childLayout.setVisibility(View.GONE);

                final TextView view = (TextView) itemView.findViewById(R.id.item_radio).findViewById(R.id.support_view);

                JSONArray options = data.optJSONArray("options");
                final LinearLayout priceGroup = (LinearLayout) itemView.findViewById(R.id.radio_layout);
                priceGroup.removeAllViews();
                if (options != null && options.length() > 0) {
                    JSONArray child = null;
                    for (int i = 0; i < options.length(); ++i) {
                        final JSONObject option = options.optJSONObject(i);
                        if (option == null) {
                            continue;
                        }

                        // An option counts as chosen when its id appears in user_answer, with or
                        // without a quota suffix.
                        final boolean isChecked = answerHasId(data.optString("user_answer"), option.optInt("id"));

                        CustomSelectButton selectButton = new CustomSelectButton(context);
                        if (isChecked) {
                            selectButton.setTitle(option.optString("content"), "#7ab7fc", 15, false);
                            selectButton.setAmount("$" + option.optString("amount"), "#7ab7fc", 15, true,
                                    !option.optString("amount").isEmpty());

                        } else {
                            selectButton.setTitle(option.optString("content"), "#282828", 15, false);
                            selectButton.setAmount("$" + option.optString("amount"), "#282828", 15, true,
                                    !option.optString("amount").isEmpty());

                        }
                        selectButton.setIcon(isChecked ? R.drawable.form_radio_on : R.drawable.form_radio_off, 23, 23);
                        selectButton.setContentPadding(15, 0, 0, 0);

                        final int oid = option.optInt("skipQuestionNo");
                        if (oid != 0) {
                            selectButton.setSkipTipsVisibility(true);
                            if (oid == -1) {
                                selectButton.setSkipTipsText(getString(R.string.skip_to_end));
                            } else {
                                selectButton.setSkipTipsText(getString(R.string.skip_jump_to_question) + " " + oid);
                            }

                        }

                        selectButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View uncertain) {
                                if (replied == true) {
                                    return;
                                }
                                if (data.optBoolean("isSkipQuestion")) {
                                    return;
                                }
                                // Only a tap on the first button sets firstChildSelected; any
                                // other tap clears it and hides the support label.
                                if (uncertain == priceGroup.getChildAt(0))
                                    firstChildSelected = true;
                                else {
                                    firstChildSelected = false;
                                    view.setVisibility(View.GONE);
                                }

                                // Tapping the chosen option keeps the answer, but the skip and
                                // child resets below still run.
                                if (!isChecked) {
                                    try {
                                        data.put("user_answer", option.optInt("id") + "");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The skip runs even with no rule: applySkip with 0 clears skip
                                // marks after this question and re-applies later answered
                                // questions' rules.
                                applySkip(data.optInt("no"), oid);
                                //重置该选项子问题的答案与跳转状态
                                JSONArray childs = option.optJSONArray("childs");
                                if (childs != null) {
                                    for (int j = 0; j < childs.length(); j++) {
                                        try {
                                            childs.optJSONObject(j).put("user_answer", "");
                                            childs.optJSONObject(j).put("isSkipQuestion", false);
                                            childs.optJSONObject(j).put("isItemExpand", false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                questionAdapter.notifyDataSetChanged();
                            }
                        });
                        priceGroup.addView(selectButton);

                        // Only one radio option can be chosen, so child ends up holding that
                        // option's children, or null.
                        if (isChecked) {
                            child = option.optJSONArray("childs");
                        }

                        // Parent options get a count picker whenever maxquota is not 0, shown only
                        // while the option is chosen.
                        int maxQuato = option.optInt("maxquota", 0);
                        if (maxQuato == 0) continue;

                        final CustomNoticeCountView countView = new CustomNoticeCountView(context);
                        countView.setRange(maxQuato, option.optInt("minquota"));
                        countView.setCurruntCountText(option.optInt("targetquota"));
                        countView.setmRootViewVisibility(isChecked);

                        countView.setMClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int count = countView.getCurruntCount();
                                try {
                                    option.put("targetquota", "" + count);
                                    questionAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        priceGroup.addView(countView);
                    }

                    View childLine = itemView.findViewById(R.id.item_radio).findViewById(R.id.child_layout_line);
                    childLine.setVisibility(View.GONE);

                    childLayout.removeAllViews();
                    childLayout.setVisibility(View.INVISIBLE);
                    if (child != null && child.length() > 0) {
                        childLine.setVisibility(View.VISIBLE);
                        childLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < child.length(); ++i) {
                            childLayout.addView(
                                    buildChildView(data, child, child.optJSONObject(i)));
                        }
                    }
                }

                if (isSkip) {
                    item.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#F0F0F0"), 3));
                    other.setBackground(DrawableUtils.createWithRadii(Color.parseColor("#F0F0F0"),
                            DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                    topTitle.setText(skipQuestionPrefix + data.optString("no") + " (" + getString(R.string.skip_skipped) + ")");
                    topRight.setVisibility(View.VISIBLE);
                    topTipsLayout.setVisibility(View.GONE);
                } else {
                    item.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#FFFFFF"), 3));
                    other.setBackground(DrawableUtils.createWithRadii(Color.parseColor("#FFFFFF"),
                            DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                    topTitle.setText(skipQuestionPrefix + data.optString("no"));
                    topRight.setVisibility(View.GONE);
                    // isskip == 1 marks a question that carries skip rules; its tip icon opens an
                    // explanation while the row is not skipped.
                    if (data.optInt("isskip") == 1) {
                        topTipsLayout.setVisibility(View.VISIBLE);
                    } else {
                        topTipsLayout.setVisibility(View.GONE);
                    }
                }

                // Skipped rows start with isItemExpand true, so their content is hidden and the
                // toggle reads "show more".
                if (data.optBoolean("isItemExpand")) {
                    topRight.setText(R.string.skip_show_more);
                    contentLayout.setVisibility(View.GONE);
                    title.setPadding(0, 0, 0, DensityUtils.dip2px(context, 20));
                } else {
                    topRight.setText(R.string.skip_show_less);
                    contentLayout.setVisibility(View.VISIBLE);
                    title.setPadding(0, 0, 0, 0);
                }
            } else if (type == 2) {//多选
                // Multi-select row: the children of every chosen option are gathered in option
                // order into checkedChilds, which also serves as the sibling list for child skip
                // rules.
                boolean isSkip = data.optBoolean("isSkipQuestion");
                View item = itemView.findViewById(R.id.item_multiselect);
                item.setVisibility(View.VISIBLE);
                TextView title = (TextView) itemView.findViewById(R.id.title_pay);
                title.setText(data.optString("question"));
                final EditText other = (EditText) item.findViewById(R.id.notice_mul_remark);
                bindTextField(other, data, "user_remark");
                other.setText(data.optString("user_remark"));
                if (replied == false) {
                    other.setEnabled(!isSkip);
                }

                final TextView topTitle = (TextView) itemView.findViewById(R.id.multi_top_title);

                final RelativeLayout contentLayout = (RelativeLayout) itemView.findViewById(R.id.multi_content_layout);

                final TextView topRight = (TextView) itemView.findViewById(R.id.multi_top_right);
                topRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (data.optBoolean("isItemExpand")) {
                                data.put("isItemExpand", false);
                            } else {
                                data.put("isItemExpand", true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        questionAdapter.notifyDataSetChanged();
                    }
                });
                RelativeLayout topTipsLayout = (RelativeLayout) itemView.findViewById(R.id.multi_top_tips_layout);
                topTipsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMessageDialog(getString(R.string.skip_question_tip), null, null);
                    }
                });

                JSONArray options = data.optJSONArray("options");
                LinearLayout selectLayout = (LinearLayout) itemView.findViewById(R.id.select_layout);
                selectLayout.removeAllViews();
                if (options != null && options.length() > 0) {
                    JSONArray checkedChilds = new JSONArray();
                    for (int i = 0; i < options.length(); ++i) {
                        final JSONObject option = options.optJSONObject(i);
                        if (option == null) {
                            continue;
                        }

                        CustomSelectButton selectButton = new CustomSelectButton(context);
                        final boolean isChecked;
                        if (answerHasId(data.optString("user_answer"), option.optInt("id"))) {
                            JSONArray childs = option.optJSONArray("childs");
                            if (childs != null && childs.length() > 0) {
                                for (int j = 0; j < childs.length(); j++) {
                                    JSONObject childItem = childs.optJSONObject(j);
                                    if (childItem != null) {
                                        checkedChilds.put(childItem);
                                    }
                                }
                            }
                            isChecked = true;
                        } else {
                            isChecked = false;
                        }
                        selectButton.setIcon(isChecked ? R.drawable.form_check_sq_on : R.drawable.form_check_sq_off1, 23, 23);
                        if (isChecked) {
                            selectButton.setTitle(option.optString("content"), "#7ab7fc", 15, false);
                            selectButton.setAmount("$" + option.optString("amount"), "#7ab7fc", 15, true,
                                    !option.optString("amount").isEmpty());
                        } else {
                            selectButton.setTitle(option.optString("content"), "#282828", 15, false);
                            selectButton.setAmount("$" + option.optString("amount"), "#282828", 15, true,
                                    !option.optString("amount").isEmpty());
                        }
                        selectButton.setContentPadding(15, 0, 0, 0);

                        selectButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (replied || data.optBoolean("isSkipQuestion")) {
                                    return;
                                }
                                // Unchecking removes the id and any quota suffix; checking appends
                                // the id after a comma, or alone when the answer is empty.
                                String answer = data.optString("user_answer");
                                if (isChecked) {
                                    answer = removeAnswerId(answer, option.optInt("id"));
                                } else if (answer.equalsIgnoreCase("")) {
                                    answer = answer + option.optInt("id");
                                } else {
                                    answer = answer + "," + option.optInt("id");
                                }
                                try {
                                    data.put("user_answer", answer);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                questionAdapter.notifyDataSetChanged();
                            }
                        });
                        selectLayout.addView(selectButton);

                        // The count picker appears whenever maxquota is not 0 and is shown only
                        // for chosen options.
                        int maxQuato = option.optInt("maxquota", 0);
                        if (maxQuato == 0) continue;

                        final CustomNoticeCountView countView = new CustomNoticeCountView(context);
                        countView.setRange(maxQuato, option.optInt("minquota"));
                        countView.setCurruntCountText(option.optInt("targetquota"));
                        countView.setmRootViewVisibility(isChecked);

                        countView.setMClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int count = countView.getCurruntCount();
                                try {
                                    option.put("targetquota", "" + count);
                                    questionAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        selectLayout.addView(countView);
                    }

                    View childLine = itemView.findViewById(R.id.childs_layout_line);
                    childLine.setVisibility(View.GONE);
                    LinearLayout childsLayout = (LinearLayout) itemView.findViewById(R.id.item_multiselect)
                            .findViewById(R.id.childs_layout);
                    childsLayout.removeAllViews();
                    if (checkedChilds.length() > 0) {
                        childLine.setVisibility(View.VISIBLE);
                        for (int i = 0; i < checkedChilds.length(); ++i) {
                            childsLayout.addView(
                                    buildChildView(data, checkedChilds, checkedChilds.optJSONObject(i)));
                        }
                    }
                }

                if (isSkip) {
                    item.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#F0F0F0"), 3));
                    other.setBackground(DrawableUtils.createWithRadii(Color.parseColor("#F0F0F0"),
                            DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                    topTitle.setText(skipQuestionPrefix + data.optString("no") + " (" + getString(R.string.skip_skipped) + ")");
                    topRight.setVisibility(View.VISIBLE);
                    topTipsLayout.setVisibility(View.GONE);
                } else {
                    item.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#FFFFFF"), 3));
                    other.setBackground(DrawableUtils.createWithRadii(Color.parseColor("#FFFFFF"),
                            DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                    topTitle.setText(skipQuestionPrefix + data.optString("no"));
                    topRight.setVisibility(View.GONE);
                    if (data.optInt("isskip") == 1) {
                        topTipsLayout.setVisibility(View.VISIBLE);
                    } else {
                        topTipsLayout.setVisibility(View.GONE);
                    }
                }

                if (data.optBoolean("isItemExpand")) {
                    topRight.setText(R.string.skip_show_more);
                    contentLayout.setVisibility(View.GONE);
                    title.setPadding(0, 0, 0, DensityUtils.dip2px(context, 20));
                } else {
                    topRight.setText(R.string.skip_show_less);
                    contentLayout.setVisibility(View.VISIBLE);
                    title.setPadding(0, 0, 0, 0);
                }
            } else if (type == 3) {//只是填写备注
                // Text row with an answer field and a remark field; both lock after replying and,
                // before replying, while the row is skipped.
                boolean isSkip = data.optBoolean("isSkipQuestion");
                final View remarkLayout = itemView.findViewById(R.id.item_remark);
                remarkLayout.setVisibility(View.VISIBLE);

                final TextView title = (TextView) itemView.findViewById(R.id.title_other_remark);
                title.setText(data.optString("question"));
                EditText text = (EditText) itemView.findViewById(R.id.other_remark_edit);
                bindTextField(text, data, "user_answer");
                text.setEnabled(!replied);
                final EditText other = (EditText) itemView.findViewById(R.id.item_remark).findViewById(R.id.other_remark);
                bindTextField(other, data, "user_remark");
                other.setEnabled(!replied);
                if (replied == false) {
                    text.setEnabled(!isSkip);
                    other.setEnabled(!isSkip);
                }
                final TextView topTitle = (TextView) itemView.findViewById(R.id.remark_top_title);

                final RelativeLayout contentLayout = (RelativeLayout) itemView.findViewById(R.id.remark_content_layout);

                final TextView topRight = (TextView) itemView.findViewById(R.id.remark_top_right);
                topRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (data.optBoolean("isItemExpand")) {
                                data.put("isItemExpand", false);
                            } else {
                                data.put("isItemExpand", true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        questionAdapter.notifyDataSetChanged();
                    }
                });
                RelativeLayout topTipsLayout = (RelativeLayout) itemView.findViewById(R.id.remark_top_tips_layout);
                topTipsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMessageDialog(getString(R.string.skip_question_tip), null, null);
                    }
                });


                if (isSkip) {
                    remarkLayout.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#F0F0F0"), 3));
                    other.setBackground(DrawableUtils.createWithRadii(Color.parseColor("#F0F0F0"),
                            DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                    topTitle.setText(skipQuestionPrefix + data.optString("no") + " (" + getString(R.string.skip_skipped) + ")");
                    topRight.setVisibility(View.VISIBLE);
                    topTipsLayout.setVisibility(View.GONE);
                } else {
                    remarkLayout.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#FFFFFF"), 3));
                    other.setBackground(DrawableUtils.createWithRadii(Color.parseColor("#FFFFFF"),
                            DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                    topTitle.setText(skipQuestionPrefix + data.optString("no"));
                    topRight.setVisibility(View.GONE);
                    if (data.optInt("isskip") == 1) {
                        topTipsLayout.setVisibility(View.VISIBLE);
                    } else {
                        topTipsLayout.setVisibility(View.GONE);
                    }
                }

                if (data.optBoolean("isItemExpand")) {
                    topRight.setText(R.string.skip_show_more);
                    contentLayout.setVisibility(View.GONE);
                    title.setPadding(0, 0, 0, DensityUtils.dip2px(context, 20));
                } else {
                    topRight.setText(R.string.skip_show_less);
                    contentLayout.setVisibility(View.VISIBLE);
                    title.setPadding(0, 0, 0, 0);
                }

            } else if (type == 4) {
                // Attachment row: each file shows name, size and a type icon; xls and doc files
                // open the viewer choice sheet, everything else opens through ACTION_VIEW.
                itemView.findViewById(R.id.item_annex).setVisibility(View.VISIBLE);
                JSONArray files = data.optJSONArray("options");
                if (files != null && files.length() > 0) {
                    LinearLayout list = (LinearLayout) itemView.findViewById(R.id.annex_list_layout);
                    list.removeAllViews();
                    list.setBackgroundColor(Color.parseColor("#F1FBFF"));

                    for (int i = 0; i < files.length(); ++i) {

                        final JSONObject fileItem = files.optJSONObject(i);
                        if (fileItem == null) {
                            continue;
                        }

                        CustomSelectButton item = new CustomSelectButton(context);
                        item.setTitle(fileItem.optString("name"),
                                "#282828",
                                15, true);
                        item.setSubtitle(fileItem.optString("size"),
                                "#5E575F",
                                13, true);
                        item.setIconSize(28, 28);
                        item.getImageView().setImageResource(fileIconFor(fileItem.optString("url")));
                        item.setContentPadding(8, 0, 8, 0);
                        item.setDriverVisibility(i == files.length() - 1 ? View.GONE : View.VISIBLE);

                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    String url = fileItem.optString("url");
                                    if (url.contains(".xls") || url.contains(".doc")) {
                                        openFileDialog(url);
                                    } else {
                                        Uri content_url = Uri.parse(url);
                                        intent.setData(content_url);
                                        context.startActivity(intent);
                                    }

                                } catch (Exception e) {
                                    ToastUtils.show(getString(R.string.url_invalid_address));
                                    e.printStackTrace();
                                }
                            }
                        });
                        list.addView(item);
                        item.setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#F1FBFF"), 3));
                    }
                }
            } else if (type == 5) {//展开折叠btn
                // Fold row: the dot is hidden for user type 2 on charged or no-reply notices;
                // tapping it flips showItems, rebuilds the rows and jumps to position 2.
                View iconView = itemView.findViewById(R.id.notice_dot);
                if (userType == 2 && (hasCharge() || !allowsReply())) {
                    iconView.setVisibility(View.GONE);
                } else {

                    iconView.setVisibility(View.VISIBLE);
                }
                itemView.findViewById(R.id.layout_dot_shadow).setVisibility(View.VISIBLE);
                iconView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        showItems = !showItems;

                        applyDetail(detail);
                        //折叠或展开问题列表时,跳转到收起问题的下一条
                        listView.getPrototype().setSelection(2);

                    }
                });
            }

            // Recomputed on every row bind so the total follows every answer and quantity change.
            calculateTotalAmount(); //显示进来后，计算总金额
        }
    }

    /**
     * A part matches an id exactly or as id_quota: "12" and "12_3" match 12, "123" does not;
     * surrounding spaces are trimmed.
     */
    private static boolean isAnswerPart(String part, String id) {
        part = part.trim();
        return part.equals(id) || part.startsWith(id + "_");
    }

    /**
     * Checks each comma part, so "4,12_3" contains 4 and 12 but not 1; an empty answer contains
     * nothing.
     */
    private static boolean answerHasId(String answer, int id) {
        for (String part : answer.split(",")) {
            if (isAnswerPart(part, id + "")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the id in either form plus any empty parts: "4,12_3,,7" without 12 gives "4,7".
     */
    private static String removeAnswerId(String answer, int id) {
        StringBuilder kept = new StringBuilder();
        for (String part : answer.split(",")) {
            if (part.isEmpty() || isAnswerPart(part, id + "")) {
                continue;
            }
            if (kept.length() > 0) {
                kept.append(",");
            }
            kept.append(part);
        }
        return kept.toString();
    }

    /**
     * Adds the quota only to exact matches: "11,21,31" with id 21 and quota 3 gives "11,21_3,31";
     * a part already written as "21_2" is left as it is. The -1 limit keeps empty parts in place.
     */
    private static String appendQuota(String answer, String id, int quota) {
        String[] parts = answer.split(",", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                out.append(",");
            }
            out.append(parts[i].equals(id) ? id + "_" + quota : parts[i]);
        }
        return out.toString();
    }

    /**
     * Compares at day level by formatting today and parsing it back, which drops the time; an end
     * date of today is not past, yesterday is, and an unparsable date counts as not past.
     */
    protected boolean isPastEndDate(String current) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date endDate = formatter.parse(current);
            String today = formatter.format(new Date());
            Date todayDate = formatter.parse(today);

            long et = endDate.getTime();
            long nt = todayDate.getTime();
            return nt > et;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean validateAnswers() {
        // Rebuilt on every call, so a failed check leaves a partial list that the next call
        // discards.
        replies = new ArrayList<NoticeReplyData>();

        if (questions == null && questions.length() == 0) {
            return false;
        }

        for (int i = 0; i < questions.length(); ++i) {
            JSONObject data = questions.optJSONObject(i);
            if (data == null) {
                continue;
            } else if (5 == data.optInt("que_type")) {
                continue;
            } else if (!data.has("user_answer") && !data.has("user_remark")) {
                continue;
            }

            int type = data.optInt("que_type");
            JSONArray options = data.optJSONArray("options");

            String sRealyAnswer = data.optString("user_answer");//原始答案
            if (options != null && options.length() > 0) {
                for (int j = 0; j < options.length(); j++) {
                    JSONObject joChild = options.optJSONObject(j);
                    String sChildId = joChild.optString("id");
                    // indexOf is a loose test; appendQuota then changes only parts equal to the
                    // id, and a targetquota of 0 or missing leaves the answer unchanged.
                    int realyIndex = sRealyAnswer.indexOf(sChildId);
                    int targetquota = joChild.optInt("targetquota", 0);
                    if (realyIndex != -1 && targetquota != 0) {
                        //11,21,31 ---> 11,21_3,31
                        sRealyAnswer = appendQuota(sRealyAnswer, sChildId, targetquota);
                    }
                }
            }

            // Skipped rows are never dispatched, so their cleared answers are not sent.
            if (!data.optBoolean("isSkipQuestion")) {
                //作答时将变更的答案同步到对应的问题中
                dispatchAnswer(type, data.optInt("id"), sRealyAnswer, data.optString("user_remark"));
            }

            // Text rows need a non-empty answer, and choice rows with options need a selection;
            // skipped rows are exempt, and the first failure returns false.
            if (type == 3) {
                if (data.optString("user_answer").equalsIgnoreCase("") && !data.optBoolean("isSkipQuestion")) {
                    return false;
                }
            } else if (data.optString("user_answer").equalsIgnoreCase("") &&
                    options != null && options.length() > 0 && !data.optBoolean("isSkipQuestion")) {
                return false;
            }

            if (options == null || options.length() <= 0) {
                continue;
            }

            for (int j = 0; j < options.length(); ++j) {
                JSONObject subData = options.optJSONObject(j);
                JSONArray subItems = null;

                // Only children of chosen options are checked and collected, so a child under an
                // unchosen option cannot block the reply.
                if (subData != null &&
                        answerHasId(data.optString("user_answer"), subData.optInt("id"))) {
                    //需要判断多一步，有选中对应的选项，子值存在，该子值才会被收集
                    subItems = subData.optJSONArray("childs");
                }
                if (subItems == null || subItems.length() <= 0) {
                    continue;
                }

                for (int k = 0; k < subItems.length(); ++k) {
                    JSONObject subItem = subItems.optJSONObject(k);
                    if (subItem == null) {
                        continue;
                    }

                    int subType = subItem.optInt("que_type");
                    JSONArray subOptions = subItem.optJSONArray("options");
                    if (subType == 3) {
                        if (subItem.optString("user_answer").equalsIgnoreCase("") &&
                                !subItem.optBoolean("isSkipQuestion")) {
                            return false;
                        }
                    } else if (subItem.optString("user_answer").equalsIgnoreCase("") &&
                            subOptions != null && subOptions.length() > 0 &&
                            !subItem.optBoolean("isSkipQuestion")) {
                        return false;
                    }

                    Log.v("App", "id==" + subItem.optInt("id"));

                    if (!subItem.has("user_answer") &&
                            !subItem.has("user_remark")) {
                        continue;
                    }

                    String sRealyAnswerChild = subItem.optString("user_answer");//原始答案
                    if (subOptions != null && subOptions.length() > 0) {
                        for (int m = 0; m < subOptions.length(); m++) {
                            JSONObject joChild = subOptions.optJSONObject(m);
                            String sChildId = joChild.optString("id");
                            int realyIndex = sRealyAnswerChild.indexOf(sChildId);
                            int targetquota = joChild.optInt("targetquota", 0);
                            if (realyIndex != -1 && targetquota != 0) {
                                //11,21,31 ---> 11,21_3,31
                                sRealyAnswerChild = appendQuota(sRealyAnswerChild, sChildId, targetquota);
                            }
                        }
                    }

                    if (!subItem.optBoolean("isSkipQuestion")) {
                        dispatchAnswer(subType, subItem.optInt("id"),
                                sRealyAnswerChild, subItem.optString("user_remark"));
                    }
                }
            }

        }

        // Logs the collected replies as JSON through Gson.
        Log.v("App ", "answer==" + new Gson().toJson(replies));
        return true;
    }


    /**
     * Wraps the notice files into one que_type 4 row whose options are the file objects; null or
     * empty input gives no rows, and null entries are dropped.
     */
    protected JSONArray wrapFiles(JSONArray files) {
        JSONArray out = new JSONArray();
        if (files == null) files = new JSONArray();
        if (files.length() <= 0) return out;
        JSONArray options = new JSONArray();
        for (int i = 0; i < files.length(); ++i) {
            JSONObject obj1 = files.optJSONObject(i);
            if (obj1 == null) continue;
            options.put(obj1);
        }

        JSONObject root = new JSONObject();

        try {
            root.put("que_type", QuestionHolder.TYPE_FOUR);
            root.put("options", options);

            out.put(root);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return out;
    }

    /**
     * Sets up the header carousel: indicator dots sit bottom-right with 17dp and 45dp margins, and
     * tapping any image opens the viewer over the full list.
     */
    protected void initGallery() {

        this.guideGallery = (GuideGallery)
                this.headerView.findViewById(R.id.guideGallery);

        this.guideGallery.setIndicator(R.drawable.bg_point_p,
                R.drawable.bg_point_n,
                DensityUtils.dip2px(this, 8),
                DensityUtils.dip2px(this, 8),
                DensityUtils.dip2px(this, 10));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        params.rightMargin = DensityUtils.dip2px(this, 17);
        params.bottomMargin = DensityUtils.dip2px(this, 45);

        this.guideGallery.setGuideLayoutParams(params);
        this.guideGallery.setAdapter(galleryAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return imageUrls == null ? 0 : imageUrls.length();
            }

            @Override
            public View getView(final int position, View arg1, ViewGroup arg2) {
                // A fresh ImageView is built on every call; the convertView argument is never
                // reused.
                ImageView iv = new ImageView(NoticeDetailActivity.this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setLayoutParams(new Gallery.LayoutParams(
                        Gallery.LayoutParams.MATCH_PARENT,
                        Gallery.LayoutParams.MATCH_PARENT));
                ImageLoader2.loadImage(imageUrls.optString(position), iv);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (imageUrls == null || imageUrls.length() == 0)
                            return;
                        ImageViewerPopup imageViewerPopup = new ImageViewerPopup(NoticeDetailActivity.this, 0);
                        imageViewerPopup.setUrlArray(imageUrls);
                        imageViewerPopup.show(guideGallery);
                    }
                });
                return iv;
            }
        });
    }

    /**
     * Fills the header from the notice: carousel visibility, the start-to-end date range, the
     * out-of-date label and the supplement label for student_status 3, then the approval badge.
     */
    protected void initNoticeInfo() {
        if (notice == null) {
            return;
        }
        notice.optInt("notice_type");

        if (imageUrls == null || imageUrls.length() == 0) {
            findViewById(R.id.guideGallery).setVisibility(View.GONE);
        } else {
            findViewById(R.id.guideGallery).setVisibility(View.VISIBLE);
        }

        String start = notice.optString("start_date");
        String end = notice.optString("end_date");
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        // Parsing and reformatting normalizes the dates, so a single-digit month or day gains a
        // leading zero; if either date fails to parse the range text is left unchanged.
        try {
            Date startDate = formatter.parse(start);
            Date endDate = formatter.parse(end);
            start = formatter.format(startDate);
            end = formatter.format(endDate);

            String text = start + getString(R.string.notice_to) + end;

            ((TextView) findViewById(R.id.notice_start_date)).setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isPastEndDate(notice.optString("end_date"))) {
            findViewById(R.id.notice_out_date).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.notice_out_date).setVisibility(View.GONE);
        }
        if (notice.optInt("student_status") == 3) {
            findViewById(R.id.notice_replenish).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.notice_replenish).setVisibility(View.GONE);
        }

        updateApprovalStatus();
    }
}
