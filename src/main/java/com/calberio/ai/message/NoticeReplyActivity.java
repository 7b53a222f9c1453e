/*
 * Shows one notice as a list of questions that the signed-in user answers and sends back as a
 * reply, with an image gallery above the list, an annex upload section below it and a bottom bar
 * of reply, buy and progress controls. onCreate takes the notice from the channel JSON and builds
 * the views, and the question result that arrives in onResult2 fills replyDetail and
 * questionItems. Each row is a QuestionCellHolder that writes choices straight into the question
 * JSON objects, and the skip methods rewrite flags across rows. submitReply runs collectAnswers to
 * turn that JSON into replyData and sends it, behind a verify dialog when the reply needs a
 * password.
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
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.calberio.ai.R;
import com.calberio.ai.bean.NoticeTeacherReplyData;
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
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.tencent.qcloud.tuicore.util.FileUtil;
import com.utils.CommonUtils;
import com.utils.Logger;
import com.utils.MathUtil;
import com.utils.ToastUtils;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utils.widget.RoundProgressBar;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.GuideGallery;

import de.greenrobot.event.EventBus;

import com.utils.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class NoticeReplyActivity extends BaseActivity {
    /**
     * Both fields point at the same navbar view once initListView runs. Its height sizes the
     * spacer at the top of the list header and the list's pull offset.
     */
    View navbarView, navbarAnchor;
    /**
     * Prefixes for row titles, shown as prefix followed by the question's no. onCreate replaces
     * both defaults with localized strings that end in a space.
     */
    private String questionLabel = "问题", skipChildLabel = "子问题";
    private ViewGroup headerView;
    private GuideGallery imageGallery;
    private BaseAdapter imageGalleryAdapter;
    /**
     * Holds the gallery header, one row per questionItems entry and the annex upload footer.
     */
    private FullListView listView;
    private BaseListAdapter questionAdapter;
    /**
     * questionItems is the adapter's row model: an optional TYPE_ANNEX row for the notice files,
     * an optional TYPE_DOT divider, then the reply's questions. answeredItems gets the same
     * questions in loadQuestions. fileItems holds the notice's files and imageUrls the split imgs
     * string.
     */
    private JSONArray questionItems, answeredItems, fileItems, imageUrls;
    /**
     * Files attached to this reply. They come from replyDetail, grow with upload results, shrink
     * with the delete buttons, and every reply request sends them.
     */
    private JSONArray annexFiles;
    private View uploadView;
    /**
     * True when the notice's user id equals the signed-in user id, ignoring case. It moves the
     * bottom bar from reply controls to the progress ring.
     */
    private boolean isOwner;
    /**
     * notice is the object picked out of the channel JSON in onCreate. replyDetail is the latest
     * question result and stays null until that request returns, so several methods stop early
     * while it is null.
     */
    private JSONObject notice, replyDetail;
    /**
     * noticeId keys the question and reply requests; noticeIdFromItem keys the read request.
     */
    private String noticeId, noticeIdFromItem;
    /**
     * One entry per answered question id, rebuilt by every collectAnswers call and sent as the
     * reply body.
     */
    private ArrayList<NoticeTeacherReplyData> replyData;
    private TextView moneyTextView;
    /**
     * showChildQuestions decides whether loadQuestions adds the reply's questions after the
     * divider. hasGoods turns reply controls into buy controls. isPayRecord changes where the
     * notice comes from, forces hasCharge off and stops the read event.
     */
    private boolean showChildQuestions = true, hasGoods, isPayRecord;
    /**
     * Set from update_student_reply on each question result. While true, every field is disabled,
     * option clicks do nothing, the annex section is read-only and submitReply stops with a
     * message.
     */
    private boolean replyLocked;

    /**
     * Request code that ties the upload screen's result to onActivityResult.
     */
    private static final int UPLOAD_REQUEST_CODE = 101;
    private int sendType;
    private RelativeLayout totalReplyLayout;
    /**
     * Mirrors has_charge == 1, except that pay records force it to false. It decides whether the
     * total-amount bar shows.
     */
    private boolean hasCharge;
    /**
     * Read from RequestParams.isMaster once in onCreate. It lets users outside the user type 1
     * paths see a reply button.
     */
    private boolean canReply;
    /**
     * The whole channel JSON. It is kept so that the read result can post it with the read event.
     */
    private JSONObject noticeData;

    /**
     * Injects a script that joins every img src into one string, each followed by a comma, and
     * makes each image call window.imagelistner.openImage with the whole list. It only has an
     * effect when the WebView exposes an object under that name, which is the role ImageJsBridge
     * is written for. With three images the string is "a,b,c,", and ImageJsBridge drops the empty
     * last part when it splits.
     */
    private void loadImageClickScript(WebView webview) {
        webview.loadUrl("javascript:(function(){"
                + "var objs = document.getElementsByTagName(\"img\"); "
                + "var imgs = \"\";"
                + "for(var i=0;i<objs.length;i++){"
                + "imgs += objs[i].src + \",\";" + "}"
                + "for(var i=0;i<objs.length;i++)  " + "{    " + "objs[i].onclick=function()   "
                + "   {  "
                + "window.imagelistner.openImage(imgs);   "
                + " }  "
                + "} "
                + "})()");
    }

    /**
     * Rebuilds the bottom bar for the scroll listener, whose two calls both pass visible as false.
     * It first hides the reply button, the total bar and both shadows, then shows what fits. For
     * non-owners that is a buy, replied or reply control, picked by reply_time, hasGoods, user
     * type and canReply. Next, replies disabled by the notice, the owner's own notice or a charged
     * notice may switch to a ring of replies or reads against recipients. Only the two view
     * lookups run while replyDetail is null.
     */
    private void updateBottomBar(boolean visible) {
        View bottom = findViewById(R.id.replay_bottom_layout);
        View noticeDotLayout = bottom.findViewById(R.id.notice_dot_layout);

        // Until the question result arrives there is nothing to base the bar on, so it is left as
        // it is.
        if (replyDetail == null) return;

        Logger.info("isVisible====>" + visible);

        bottom.setVisibility(View.VISIBLE);
        View checkLayout = bottom.findViewById(R.id.check_layout);
        TextView reply = bottom.findViewById(R.id.btn_reply);
        reply.setVisibility(View.GONE);
        totalReplyLayout.setVisibility(View.GONE);

        TextView repliedText = (TextView) findViewById(R.id.tv_reply_msg);
        View repliedShadow = bottom.findViewById(R.id.replyed_shadow);
        View replyShadow = bottom.findViewById(R.id.btn_reply_shadow);
        replyShadow.setVisibility(View.GONE);
        repliedShadow.setVisibility(View.GONE);

        bottom.findViewById(R.id.check_layout_shadow);

        // The cart icon and buy text are set before any branch, so a later path that shows the
        // reply button shows it in its buy form.
        if(hasGoods){
            Drawable drawable = getResources().getDrawable(R.drawable.icon_cart_w);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            reply.setGravity(Gravity.CENTER_VERTICAL);
            reply.setCompoundDrawables(drawable, null, null, null);
            reply.setText(R.string.eshop_reply_buy);
        }
        if(!isOwner) {
            // A reply_time in the result means this user has already replied.
            if (replyDetail.has("reply_time")) {
                if (hasGoods) {
                    ((RelativeLayout.LayoutParams)reply.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.tv_reply_msg_buy);
                    TextView repliedText_e_shop = (TextView) bottom.findViewById(R.id.tv_reply_msg_buy);
                    repliedText_e_shop.setVisibility(visible ? View.VISIBLE : View.GONE);
                    // With goods, an existing reply still leaves a button that opens the goods
                    // screen for the notice's goods_ids.
                    reply.setVisibility(View.VISIBLE);
                    reply.setText(R.string.eshop_buy_goods);
                    reply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(NoticeReplyActivity.this, EShopNoticeGoodsActivity.class);
                            intent.putExtra("goods_ids", notice.optString("goods_ids"));
                            startActivity(intent);
                        }
                    });

                }
                else {
                    // Without goods, an existing reply shows only the replied text and its shadow.
                    repliedText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    if (visible) {
                        repliedShadow.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Not replied yet: for user type 1 the button follows visible and the total bar
                // also needs hasCharge; for other types canReply picks between the button and the
                // replied text.
                if (RequestParams.getInstance(this).getUserType() == 1) {
                    if (!isOwner) {
                        reply.setVisibility(visible ? View.VISIBLE : View.GONE);
                        totalReplyLayout.setVisibility(visible ? (hasCharge == true ? View.VISIBLE : View.GONE) : View.GONE);
                        if (visible) {
                            replyShadow.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (canReply) {
                        reply.setVisibility(View.VISIBLE);
                        totalReplyLayout.setVisibility(hasCharge == true ? View.VISIBLE : View.GONE);
                        if (visible) {
                            replyShadow.setVisibility(View.VISIBLE);
                        }
                    } else {
                        repliedText.setVisibility(visible ? View.VISIBLE : View.GONE);

                        totalReplyLayout.setVisibility(visible ? (hasCharge == true ? View.VISIBLE : View.GONE) : View.GONE);
                        totalReplyLayout.setVisibility(View.GONE);
                        if (visible) {
                            repliedShadow.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // A visible dot layout wins: the reply button and total bar are hidden beneath it.
            if (noticeDotLayout.getVisibility() == View.VISIBLE) {
                reply.setVisibility(View.GONE);
                totalReplyLayout.setVisibility(View.GONE);
            }
        }
        // 禁止回覆
        if (notice.optInt("disable_reply") == 1 && !hasGoods) {
            // Replies are turned off for a notice without goods. For a charged notice and user
            // type 1 the ring shows progress instead.
            reply.setVisibility(View.GONE);
            totalReplyLayout.setVisibility(View.GONE);
            if (notice.optInt("has_charge") == 1 && RequestParams.getInstance(this).getUserType() == 1) {
                replyShadow.setVisibility(View.INVISIBLE);
                int type = notice.optInt("notice_type");
                TextView count = (TextView) checkLayout.findViewById(R.id.reply_num);
                RoundProgressBar progressBar = (RoundProgressBar) checkLayout.findViewById(R.id.reply_progress);
                progressBar.setVisibility(View.VISIBLE);

                progressBar.setCricleColor(DiaryCellFactory.COLOR_GREY_TRANSLUCENT);
                int progress = 0;
                try {
                    // reply_num is used when notice_type is 1 and read_num otherwise. optDouble
                    // gives NaN instead of throwing, so a missing count, or 0 of 0 recipients,
                    // casts to 0. With 3 of 8 replies, 0.375 * 100 casts to 37, which is below 50,
                    // so the ring and count turn pink; 4 of 8 gives 50 and turns cyan.
                    progress = (int) ((notice.optDouble(type == 1 ? "reply_num" : "read_num") / notice.optDouble("send_num")) * 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (progress < 50) {
                    progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_PINK_ALT);
                    count.setTextColor(DiaryCellFactory.COLOR_PINK_ALT);
                } else {
                    progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_CYAN);
                    count.setTextColor(DiaryCellFactory.COLOR_CYAN);
                }
                String countText;
                if (RequestParams.isChinese(this)) {
                    // Chinese locale puts the unit string right after the numbers, other locales
                    // add a space. For 3 of 8 the text is "3/8" followed by the unit.
                    countText = notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + getString(R.string.notice_people);
                } else {
                    countText = notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + " " + getString(R.string.notice_people);
                }
                count.setText(countText);
                progressBar.setProgress(progress);
            }
        } else {
            // Owner of a notice whose status is not 0, with user type 1: the ring is drawn and the
            // method returns, so the later branches never run for this case.
            if (isOwner && notice.optInt("status") != 0 && RequestParams.getInstance(this).getUserType() == 1) {
                reply.setVisibility(View.GONE);
                totalReplyLayout.setVisibility(View.GONE);
                replyShadow.setVisibility(View.INVISIBLE);
                int type = notice.optInt("notice_type");
                TextView count = (TextView) checkLayout.findViewById(R.id.reply_num);
                RoundProgressBar progressBar = (RoundProgressBar) checkLayout.findViewById(R.id.reply_progress);
                progressBar.setVisibility(View.VISIBLE);

                progressBar.setCricleColor(DiaryCellFactory.COLOR_GREY_TRANSLUCENT);
                int progress = 0;
                try {
                    progress = (int) ((notice.optDouble(type == 1 ? "reply_num" : "read_num") / notice.optDouble("send_num")) * 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (progress < 50) {
                    progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_PINK_ALT);
                    count.setTextColor(DiaryCellFactory.COLOR_PINK_ALT);
                } else {
                    progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_CYAN);
                    count.setTextColor(DiaryCellFactory.COLOR_CYAN);
                }
                String countText;
                if (RequestParams.isChinese(this)) {
                    countText = notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + getString(R.string.notice_people);
                } else {
                    countText = notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + " " + getString(R.string.notice_people);
                }
                count.setText(countText);
                progressBar.setProgress(progress);
                return;
            } else if (notice.optInt("has_charge") == 1 && RequestParams.getInstance(this).getUserType() == 1) {
                reply.setVisibility(View.GONE);
                totalReplyLayout.setVisibility(View.GONE);
                if (isOwner || notice.optInt("status") != 0) {
                    replyShadow.setVisibility(View.INVISIBLE);
                    int type = notice.optInt("notice_type");
                    TextView count = (TextView) checkLayout.findViewById(R.id.reply_num);
                    RoundProgressBar progressBar = (RoundProgressBar) checkLayout.findViewById(R.id.reply_progress);
                    progressBar.setVisibility(View.VISIBLE);

                    progressBar.setCricleColor(DiaryCellFactory.COLOR_GREY_TRANSLUCENT);
                    int progress = 0;
                    try {
                        progress = (int) ((notice.optDouble(type == 1 ? "reply_num" : "read_num") / notice.optDouble("send_num")) * 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (progress < 50) {
                        progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_PINK_ALT);
                        count.setTextColor(DiaryCellFactory.COLOR_PINK_ALT);
                    } else {
                        progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_CYAN);
                        count.setTextColor(DiaryCellFactory.COLOR_CYAN);
                    }
                    String countText;
                    if (RequestParams.isChinese(this)) {
                        countText = notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + getString(R.string.notice_people);
                    } else {
                        countText = notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + " " + getString(R.string.notice_people);
                    }
                    count.setText(countText);
                    progressBar.setProgress(progress);
                }
            } else if (notice.optInt("status") == 0 && RequestParams.getInstance(this).getUserType() == 1) {
                reply.setVisibility(View.GONE);
                totalReplyLayout.setVisibility(View.GONE);
                if (!isOwner) {
                    return;
                }
                replyShadow.setVisibility(View.INVISIBLE);
                int type = notice.optInt("notice_type");
                TextView count = (TextView) checkLayout.findViewById(R.id.reply_num);
                RoundProgressBar progressBar = (RoundProgressBar) checkLayout.findViewById(R.id.reply_progress);
                progressBar.setVisibility(View.VISIBLE);

                progressBar.setCricleColor(DiaryCellFactory.COLOR_GREY_TRANSLUCENT);
                int progress = 0;
                try {
                    progress = (int) ((notice.optDouble(type == 1 ? "reply_num" : "read_num") / notice.optDouble("send_num")) * 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (progress < 50) {
                    progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_PINK_ALT);
                    count.setTextColor(DiaryCellFactory.COLOR_PINK_ALT);
                } else {
                    progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_CYAN);
                    count.setTextColor(DiaryCellFactory.COLOR_CYAN);
                }
                String countText;
                if (RequestParams.isChinese(this)) {
                    countText = notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + getString(R.string.notice_people);
                } else {
                    countText = notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + " " + getString(R.string.notice_people);
                }
                count.setText(countText);
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * Rebuilds questionItems from a question result. The notice files group comes first, then,
     * when the reply has a list, a TYPE_DOT divider and the listed questions. A new array replaces
     * the old one, so choices made in the old row objects are dropped and the server's answers
     * show. applySkipRules then re-applies saved jumps before the redraw. Two files and a list of
     * five questions give 7 rows: the group, the divider and five questions.
     */
    private void loadQuestions(JSONObject obj) {
        if (obj != null) {
            replyData = new ArrayList<NoticeTeacherReplyData>();
            JSONArray childs = obj.optJSONArray("list");
            questionItems = new JSONArray();
            answeredItems = new JSONArray();
            questionItems = buildQuestionGroup(fileItems);
            // The owner with user type 1 gets the progress ring; everyone else gets the replied or
            // reply state from the result.
            if (isOwner && RequestParams.getInstance(this).getUserType() == 1) {
                updateOwnerReplyProgress();
            } else {
                updateReplyStatus(obj);
            }
            if (childs != null && childs.length() > 0) {
                JSONObject headerItem = new JSONObject();
                try {
                    // The divider row holds only que_type 5 (TYPE_DOT), with no options and no no,
                    // so collectAnswers passes over it and applySkipLogic reads its no as 0.
                    headerItem.put("que_type", 5);
                    questionItems.put(headerItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // When the divider has been toggled off, the divider row stays but the questions
                // are left out.
                if (showChildQuestions) {
                    for (int i = 0; i < childs.length(); i++) {
                        JSONObject child = childs.optJSONObject(i);
                        if (child != null) {
                            questionItems.put(child);
                            answeredItems.put(child);
                        }
                    }
                }
            }
            applySkipRules();
            questionAdapter.notifyDataSetChanged();
        }

    }

    /**
     * totalReplyLayout stays null until this runs at the end of initView; updateBottomBar and the
     * scroll listener both use it.
     */
    private void initMoneyViews() {
        totalReplyLayout = (RelativeLayout) findViewById(R.id.notice_totle_reply_relativeLayout);
        moneyTextView = (TextView) totalReplyLayout.findViewById(R.id.notice_money_text_view);
    }

    /**
     * Order matters: initListView creates listView and headerView, which loadNoticeData and
     * initImageGallery use; bindNoticeInfo then sets the gallery's visibility, and initMoneyViews
     * comes last.
     */
    private void initView() {
        setContentView(R.layout.activity_notice_details);
        initListView();
        if (notice.optInt("notice_type") == 2) {
            // setPadding takes pixels, so these bottom paddings are not scaled for screen density.
            listView.setPadding(0, 0, 0, 100);
        }else {
            // The inner test runs only when hasCharge is true, so the bottom padding becomes 60
            // px; otherwise the layout's own padding stays.
            if (hasCharge)
                listView.setPadding(0, 0, 0, hasCharge ? 60 : 20);
        }
        loadNoticeData();
        initImageGallery();
        bindNoticeInfo();
        final TextView titleText = (TextView) findViewById(R.id.navbar_top_title);
        // The title is the user_name extra plus a fixed suffix; a missing extra is joined as the
        // text "null".
        titleText.setText(getIntent().getStringExtra("user_name") + " 回條");

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title gets 15 dp above and below it.
        lp.topMargin = DensityUtils.dp2px(this, 15);
        lp.bottomMargin = DensityUtils.dp2px(this, 15);
        titleText.setLayoutParams(lp);
        TextView tv_number = (TextView) findViewById(R.id.notice_number_tv);
        tv_number.setText(notice.optString("number"));
        findViewById(R.id.temp_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The top submit button and the bottom reply button both end in submitReply, so both run
        // the same checks.
        findViewById(R.id.submit_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReply();
            }
        });
        // The dot layout starts hidden, and updateBottomBar hides the reply controls only while it
        // is visible.
        findViewById(R.id.notice_dot_layout).setVisibility(View.GONE);
        initMoneyViews();
    }

    /**
     * Draws the reply/read ring for user type 1 only, with the same ratio and colors as
     * updateBottomBar; other user types leave the bar as it is. is_repay 1 makes the bar's
     * background transparent, and the ring and count turn invisible when the notice's user id
     * differs from the signed-in id.
     */
    private void updateOwnerReplyProgress() {
        int type = notice.optInt("notice_type");
        View bottom = findViewById(R.id.replay_bottom_layout);
        if (RequestParams.getInstance(this).getUserType() == 1) {
            View checkLayout = bottom.findViewById(R.id.check_layout);
            TextView count = (TextView) checkLayout.findViewById(R.id.reply_num);
            RoundProgressBar progressBar = (RoundProgressBar) checkLayout.findViewById(R.id.reply_progress);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setCricleColor(DiaryCellFactory.COLOR_GREY_TRANSLUCENT);
            if (notice.optInt("is_repay") == 1) {
                bottom.setBackgroundColor(Color.TRANSPARENT);
            }
            JSONObject user = notice.optJSONObject("user");
            if (user != null
                    && !user.optString("id").equalsIgnoreCase(RequestParams.getInstance(this).getUserId())) {
                //非发布者隐藏圈圈
                checkLayout.findViewById(R.id.reply_num).setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
            int progress = 0;
            try {
                progress = (int) ((notice.optDouble(type == 1 ? "reply_num" : "read_num") / notice.optDouble("send_num")) * 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (progress < 50) {
                progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_PINK_ALT);
                count.setTextColor(DiaryCellFactory.COLOR_PINK_ALT);
            } else {
                progressBar.setCricleProgressColor(DiaryCellFactory.COLOR_CYAN);
                count.setTextColor(DiaryCellFactory.COLOR_CYAN);
            }
            String countText;
            if (RequestParams.isChinese(this)) {
                countText = notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + getString(R.string.notice_people);
            } else {
                countText = notice.optInt(type == 1 ? "reply_num" : "read_num") + "/" + notice.optInt("send_num") + " " + getString(R.string.notice_people);
            }
            count.setText(countText);
            progressBar.setProgress(progress);
        }
    }

    /**
     * Sets the replied text, or wires the reply button, for every case except the owner with user
     * type 1. With reply_time, both replied texts show reply_username and the raw reply_time
     * through the notice_reply_time format. A reply_time that does not parse as yyyy-MM-dd
     * HH:mm:ss throws before the setText calls, so the texts keep their old content.
     */
    private void updateReplyStatus(JSONObject obj) {
        TextView repliedText = (TextView) findViewById(R.id.tv_reply_msg);
        View reply = findViewById(R.id.btn_reply);
        TextView repliedText_e_shop = (TextView) findViewById(R.id.tv_reply_msg_buy);
        if (obj.has("reply_time")) {
            repliedText.setBackgroundColor(Color.parseColor("#fbfbfb"));
            repliedText_e_shop.setBackgroundColor(Color.parseColor("#fbfbfb"));
            try {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date sendTime = sdfSource.parse(obj.optString("reply_time"));
                CommonUtils.formatRelativeTimeMillis(NoticeReplyActivity.this, sendTime.getTime());
                String msg = String.format(getString(R.string.notice_reply_time), obj.optString("reply_username"), obj.optString("reply_time"));
                repliedText.setText(msg);
                repliedText_e_shop.setText(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No reply yet: both replied texts are hidden before the button is set up.
            repliedText.setVisibility(View.GONE);
            repliedText_e_shop.setVisibility(View.GONE);
            // canReply wires the button to submitReply without changing its visibility;
            // updateBottomBar decides that.
            if (canReply) {
                reply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitReply();
                    }
                });
            } else {
                // Without canReply, only a non-owner of user type 1 gets a visible button; anyone
                // else sees the tip text in blue on white.
                if (!isOwner && RequestParams.getInstance(this).getUserType() == 1) {
                    reply.setVisibility(View.VISIBLE);
                    totalReplyLayout.setVisibility(hasCharge == true ? View.VISIBLE : View.GONE);
                    reply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitReply();
                        }
                    });
                } else {
                    repliedText.setText(getString(R.string.notice_main_parent_tip));
                    repliedText.setTextColor(Color.parseColor("#7AB7FC"));
                    repliedText.setBackgroundColor(Color.WHITE);
                }
            }
        }

    }

    /**
     * Sums amount times targetquota over the chosen options of radio and multi questions and shows
     * the total. A chosen option with child questions adds nothing itself; the chosen options of
     * its children are summed instead. amount defaults to 0 and targetquota to 1, so an option of
     * 12.5 with quota 2 adds 25, one of 12.5 with no quota adds 12.5, and the text reads 37.5
     * through Double.toString. It returns at once while the money text is not visible.
     */
    private void refreshTotalMoney() {
        if (moneyTextView.getVisibility() != View.VISIBLE) {
            return;
        }
        Double totleMoney = 0.0;
        for (int i = 0; i < questionItems.length(); i++) {
            JSONObject question = questionItems.optJSONObject(i);
            int queType = question.optInt("que_type");
            if (!(queType == QuestionCellHolder.TYPE_RADIO || queType == QuestionCellHolder.TYPE_MULTI)) {
                continue;
            }
            if (!question.has("user_answer")) {
                continue;
            }
            JSONArray options = question.optJSONArray("options");
            if (options == null || options.length() <= 0) {
                continue;
            }
            for (int j = 0; j < options.length(); j++) {
                JSONObject ops = options.optJSONObject(j);
                JSONArray childs;
                // hasOptionId matches whole comma parts, so answer "13" does not select option 3,
                // while "3" and "3_2" both do.
                if (ops != null && hasOptionId(question.optString("user_answer"), ops.optInt("id") + "")) {
                    childs = ops.optJSONArray("childs");
                } else {
                    childs = null;
                    continue;
                }

                if (childs == null || childs.length() <= 0) {
                    Double numberTarget = ops.optDouble("amount", 0.0);
                    Double basicQuota = ops.optDouble("targetquota", 1.0);
                    double num = MathUtil.multiply(numberTarget, basicQuota);
                    Double numberTargetTemp = totleMoney;
                    totleMoney = MathUtil.add(numberTargetTemp, num);
                } else {
                    for (int k = 0; k < childs.length(); k++) {
                        JSONObject childQuestion = childs.optJSONObject(k);
                        if (childQuestion != null && childQuestion.has("user_answer")) {
                            // 获取选项金额
                            JSONArray childOps = childQuestion.optJSONArray("options");
                            // Child options are matched against the child's own user_answer in the
                            // same way and add amount times targetquota.
                            String userAnswerStr = childQuestion.optString("user_answer");

                            for (int l = 0; l < childOps.length(); l++) {
                                JSONObject childOpsTemp = childOps.optJSONObject(l);
                                if (hasOptionId(userAnswerStr, childOpsTemp.optInt("id") + "")) {
                                    Double numberTarget = childOpsTemp.optDouble("amount", 0.0);
                                    Double basicQuota = childOpsTemp.optDouble("targetquota", 1.0);
                                    double num = MathUtil.multiply(numberTarget, basicQuota);
                                    Double numberTargetTemp = totleMoney;
                                    totleMoney = MathUtil.add(numberTargetTemp, num);
                                }
                            }
                        }
                    }
                }
            }
        }
        moneyTextView.setText(totleMoney.toString());
    }

    /**
     * Checks run in order: locked reply, missing question result, incomplete answers, required
     * annex; a failed check shows a message or toast and sends nothing. collectAnswers fills
     * replyData as a side effect, and that list goes into the request. Without use_reply_pwd 1 the
     * request goes out at once; otherwise a VerifyDialog must succeed first, and closing it sends
     * nothing. The result comes back through onResult2.
     */
    public void submitReply() {
        if (replyLocked) {
            showMessageDialog("審批通告已發出，無法回覆", null, null);
            return;
        }
        // Before the question result arrives there are no questions to check, so the tap does
        // nothing.
        if (replyDetail == null) {
            return;
        }
        boolean hasAll = collectAnswers();
        if (!hasAll) {
            showMessageDialog(getString(R.string.notice_check_answer), null, null);
            return;
        }
        // annexRequired 1 needs at least one file in annexFiles before sending.
        if (replyDetail.optInt("annexRequired") == 1) {
            if (annexFiles == null || annexFiles.length() == 0) {
                ToastUtils.show(getString(R.string.notice_upload_null_tip));
                return;
            }
        }
        if (replyDetail.optInt("use_reply_pwd") != 1) {
            // The loading dialog is removed in onResult2, whatever the result is.
            showLoading(DIALOG_LOADING);
            HashMap<String, Object> params = RequestParams.buildNoticeReplyParams(noticeId, replyData, sendType,
                    getIntent().getStringExtra("student_id"),
                    getIntent().getStringExtra("notice_student_id"),
                    annexFiles);
            RequestParams.getInstance(NoticeReplyActivity.this).startTask(params, NoticeReplyActivity.this);
        } else {
            // The stored verify settings pick the dialog: with isReplayNotice on, a plain check;
            // otherwise a VerifyDialog in guide mode. Both send the same request when verification
            // succeeds.
            if ((new AppPreferenceStore()).getCurrentVerifyBean(context).isReplayNotice()) {
                VerifyDialog d = new VerifyDialog(context);
                d.setListener(new VerifyDialog.VerifyListener() {
                    @Override
                    public void onVerified() {
                        showLoading(DIALOG_LOADING);
                        HashMap<String, Object> params = RequestParams.buildNoticeReplyParams(noticeId, replyData, sendType,
                                getIntent().getStringExtra("student_id"),
                                getIntent().getStringExtra("notice_student_id"),
                                annexFiles);
                        RequestParams.getInstance(NoticeReplyActivity.this).startTask(params, NoticeReplyActivity.this);
                    }

                    @Override
                    public void onClose() {

                    }
                });
                d.showCentered();
            } else {
                VerifyDialog d = new VerifyDialog(context, 0);
                d.setGuideMode(true);
                d.setListener(new VerifyDialog.VerifyListener() {
                    @Override
                    public void onVerified() {
                        showLoading(DIALOG_LOADING);
                        HashMap<String, Object> params = RequestParams.buildNoticeReplyParams(noticeId, replyData, sendType,
                                getIntent().getStringExtra("student_id"),
                                getIntent().getStringExtra("notice_student_id"),
                                annexFiles);
                        RequestParams.getInstance(NoticeReplyActivity.this).startTask(params, NoticeReplyActivity.this);
                    }

                    @Override
                    public void onClose() {

                    }
                });
                d.showCentered();
            }
        }
    }

    /**
     * Compares whole days: today is formatted and parsed back with the same pattern to drop the
     * time of day, so an end date equal to today is not past and the day after it is. An end date
     * that does not parse as yyyy-MM-dd counts as not past.
     */
    protected boolean isDatePast(String endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long endTime = 0l;
        long currentTime = 0l;
        try {
            Date date1 = sdf.parse(endDate);
            String todayStr = sdf.format(new Date());
            Date today = sdf.parse(todayStr);
            currentTime = today.getTime();
            endTime = date1.getTime();
            if (currentTime > endTime) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Handles the results of every request this screen starts with itself as listener. The list
     * refresh and the loading dialog are ended first, so they stop whatever the outcome. An Error
     * result only shows its message; any other result that is not a JSONObject reaches the switch
     * with obj null.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, final Object result) {
        super.onResult2(taskType, result);
        listView.stopRefresh();
        removeDialog(DIALOG_LOADING);
        if (result != null) {
            if (result instanceof Error) {
                Error e = (Error) result;
                showMessageDialog(e.getMessage(), null, null);
            } else {
                JSONObject obj = result instanceof JSONObject ? (JSONObject) result : null;
                switch (taskType) {
                    case TaskType_NoticeQuestion:
                        replyDetail = obj;
                        // annexFiles is replaced only when the result carries the array, so files
                        // already picked survive a result without it.
                        if (replyDetail.optJSONArray("annexFiles") != null) {
                            annexFiles = replyDetail.optJSONArray("annexFiles");
                        }
                        // A missing update_student_reply reads as false and locks the reply. It is
                        // set before loadQuestions because every row reads it while binding.
                        replyLocked = !replyDetail.optBoolean("update_student_reply");
                        loadQuestions(replyDetail);
                        // is_show_service picks between the two service-charge labels next to the
                        // total.
                        if (replyDetail.optInt("is_show_service") == 1) {
                            ((TextView) findViewById(R.id.notice_service_charge_view)).setText(R.string.notice_total_service_charge);
                        } else {
                            ((TextView) findViewById(R.id.notice_service_charge_view)).setText(R.string.notice_total_service_no);
                        }
                        // Runs after annexFiles and replyLocked are set, since both decide what
                        // the footer shows.
                        refreshAnnexSection();
                        break;
                    case TaskType_NoticeReply:
                        // Starts a refresh request with no listener, then closes the screen.
                        RequestParams.getInstance(this).startTask(RequestParams.buildRefreshParams(), null);
                        finish();
                        break;
                    case TaskType_TeacherReply:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case TaskType_AgendaRead:
                        // The read event goes out only for notice items, not pay records, and
                        // carries the whole channel JSON.
                        if (obj != null && !isPayRecord) {
                            EventBus.getDefault().post(new EventMessage(EventType.Event_AgendaMsgRead, noticeData));
                        }
                        break;
                    case TaskType_UserLoginOnlyVerify:
                        // Sends the reply again from the replyData and annexFiles left by the last
                        // submit.
                        HashMap<String, Object> params = RequestParams.buildNoticeReplyParams(noticeId, replyData, sendType,
                                getIntent().getStringExtra("student_id"),
                                getIntent().getStringExtra("notice_student_id"),
                                annexFiles);
                        RequestParams.getInstance(this).startTask(params, this);
                        break;
                }
            }
        }
    }

    /**
     * On a back press, finishes when MainActivity is already in the task and starts it otherwise;
     * the event is then passed to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
                finish();
            } else {
                startActivity(new Intent(NoticeReplyActivity.this, MainActivity.class));
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Walks questionItems and the child questions of chosen options, filling replyData and
     * checking completeness. A question is recorded and checked only if it has user_answer or
     * user_remark; binding a row writes user_remark through bindEditText, so shown rows carry it.
     * Option ids with a targetquota become id_quota before recording. A required answer left empty
     * on a question that is not skipped returns false at once, leaving replyData partly filled; an
     * empty questionItems also returns false.
     */
    public boolean collectAnswers() {
        replyData = new ArrayList<NoticeTeacherReplyData>();
        if (questionItems != null && questionItems.length() != 0) {
            for (int i = 0; i < questionItems.length(); i++) {
                JSONObject question = questionItems.optJSONObject(i);
                if (question == null) { // 异常数据
                    continue;
                }
                // The divider row has nothing to record.
                if (QuestionCellHolder.TYPE_DOT == question.optInt("que_type")) {
                    continue;
                }
                if (!question.has("user_answer") && !question.has("user_remark")) {
                    continue;
                }
                int queType = question.optInt("que_type");
                JSONArray options = question.optJSONArray("options");
                String answer = question.optString("user_answer");
                for (int j = 0; j < options.length(); j++) {
                    JSONObject option = options.optJSONObject(j);
                    String id = option.optString("id");
                    // indexOf only filters; replaceOptionId changes whole parts equal to the id.
                    // For answer "3,12" and option 2 nothing changes, while option 7 with
                    // targetquota 2 turns "3,7" into "3,7_2".
                    int index = answer.indexOf(id);
                    int targetquota = option.optInt("targetquota", 0);
                    if (index != -1&&targetquota!=0){
                        String str = id + "_" + targetquota;
                        answer = replaceOptionId(answer, id, str);
                    }
                }
                // Skipped questions are still checked below, but nothing of theirs is recorded.
                if (!question.optBoolean("isSkipQuestion")) {
                    recordAnswer(queType, question.optInt("id"), answer, question.optString("user_remark"));
                }

                // A free-text question needs a non-empty user_answer; other types need one only
                // when they have options.
                if (queType == QuestionCellHolder.TYPE_REMARK) {
                    if (question.optString("user_answer").equalsIgnoreCase("")) {
                        if (!question.optBoolean("isSkipQuestion")) {
                            return false;
                        }
                    }
                } else {
                    if (question.optString("user_answer").equalsIgnoreCase("")) {
                        if (options.length() > 0) {
                            if (!question.optBoolean("isSkipQuestion")) {
                                return false;
                            }
                        }
                    }
                }

                // Questions without options have no child questions to visit.
                if (options.length() <= 0) {
                    continue;
                }

                for (int j = 0; j < options.length(); j++) {
                    JSONObject option = options.optJSONObject(j);
                    JSONArray childs;
                    // Only chosen options have their child questions visited; the test uses the
                    // stored user_answer, not the id_quota form built above.
                    if (option != null && hasOptionId(question.optString("user_answer"), option.optInt("id") + "")) {
                        childs = option.optJSONArray("childs");
                    } else {
                        childs = null;
                    }

                    if (childs == null || childs.length() <= 0) {
                        continue;
                    }
                    for (int k = 0; k < childs.length(); k++) {
                        JSONObject childQuestion = childs.optJSONObject(k);
                        if (childQuestion == null) { // 异常数据
                            continue;
                        }
                        JSONArray childOps = childQuestion.optJSONArray("options");
                        // queType now holds the child's type, so the recordAnswer call below files
                        // the child under its own type.
                        queType = childQuestion.optInt("que_type");
                        if (queType == QuestionCellHolder.TYPE_REMARK) {
                            if (childQuestion.optString("user_answer").equalsIgnoreCase("")) {
                                if (!childQuestion.optBoolean("isSkipQuestion")) {
                                    return false;
                                }
                            }
                        } else {
                            if (childQuestion.optString("user_answer").equalsIgnoreCase("")) {
                                if (childOps != null) {
                                    if (childOps.length() > 0) {
                                        if (!childQuestion.optBoolean("isSkipQuestion")) {
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                        Log.v("AppLog", "id==" + childQuestion.optInt("id"));
                        // Child answers get the same id_quota rewrite and are recorded under the
                        // child's own id.
                        if (childQuestion.has("user_answer") || childQuestion.has("user_remark")) {
                            int questionId = childQuestion.optInt("id");
                            answer = childQuestion.optString("user_answer");
                            for (int n = 0; n < childOps.length(); n++) {
                                JSONObject childOption = childOps.optJSONObject(n);
                                String childOptionId = childOption.optString("id");
                                int index = answer.indexOf(childOptionId);
                                int targetquota = childOption.optInt("targetquota", 0);
                                if (index!=-1&&targetquota!=0){
                                    String str = childOptionId + "_" + targetquota;
                                    answer = replaceOptionId(answer, childOptionId, str);
                                }
                            }
                            if (!childQuestion.optBoolean("isSkipQuestion")) {
                                recordAnswer(queType, questionId, answer, childQuestion.optString("user_remark"));
                            }
                        }
                    }
                }
            }
            // The answer list is logged as JSON through Gson before the success return.
            Log.v("AppLog ", "answer==" + new Gson().toJson(replyData));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps the notice files in one TYPE_ANNEX row (que_type 4) whose options are the file
     * objects, skipping null entries. Null or empty input gives an empty array with no row; three
     * files give one row holding three options.
     */
    protected JSONArray buildQuestionGroup(JSONArray ops) {
        JSONArray questionArray = new JSONArray();
        if (ops == null) {
            ops = new JSONArray();
        }
        if (ops.length() > 0) {
            JSONArray itemOps = new JSONArray();
            for (int i = 0; i < ops.length(); i++) {
                JSONObject option = ops.optJSONObject(i);
                if (option != null) {
                    itemOps.put(option);
                }
            }
            JSONObject group = new JSONObject();
            try {
                group.put("que_type", 4);
                group.put("options", itemOps);
                questionArray.put(group);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return questionArray;
    }

    /**
     * Binds imageUrls to the header gallery. getCount reads imageUrls each time it is asked, so
     * the gallery follows the field. Each position gets a new ImageView, and a tap opens the
     * viewer over the whole url list.
     */
    protected void initImageGallery() {
        imageGallery = (GuideGallery) headerView.findViewById(R.id.guideGallery);
        imageGallery.setIndicator(R.drawable.bg_point_p, R.drawable.bg_point_n,
                DensityUtils.dp2px(this, 8), DensityUtils.dp2px(this, 8), DensityUtils.dp2px(this, 10));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT);
        // The page indicator sits at the bottom right, 17 dp from the right edge and 45 dp from
        // the bottom.
        lp.rightMargin = DensityUtils.dp2px(this, 17);
        lp.bottomMargin = DensityUtils.dp2px(this, 45);
        imageGallery.setGuideLayoutParams(lp);
        imageGalleryAdapter = new BaseListAdapter() {
            public int getCount() {
                return imageUrls == null ? 0 : imageUrls.length();
            }

            public View getView(final int position, View convertView, ViewGroup parent) {
                ImageView img = new ImageView(NoticeReplyActivity.this);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
                // Each image is loaded by ImageLoader2 into its new view, center-cropped to fill
                // the gallery page.
                ImageLoader2.loadImage(imageUrls.optString(position), img);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (imageUrls == null || imageUrls.length() == 0)
                            return;
                        ImageViewerPopup popup = new ImageViewerPopup(NoticeReplyActivity.this, 0);
                        popup.setUrlArray(imageUrls);
                        popup.show(imageGallery);
                    }
                });
                return img;
            }
        };
        imageGallery.setAdapter(imageGalleryAdapter);
    }

    /**
     * Fills header facts from the notice: gallery visibility, the date range, the past-date tag
     * and the student_status 3 tag. The range is parsed and reformatted with yyyy-MM-dd and joined
     * by the notice_to string; if either date fails to parse, the range text keeps its layout
     * value. bottom_time_layout is hidden even without a notice.
     */
    protected void bindNoticeInfo() {
        if (notice != null) {
            notice.optInt("notice_type");
            if (imageUrls != null && imageUrls.length() != 0) {
                findViewById(R.id.guideGallery).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.guideGallery).setVisibility(View.GONE);
            }

            String startDateStr = notice.optString("start_date");
            String endDateStr = notice.optString("end_date");
            SimpleDateFormat originFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date startDate = originFormat.parse(startDateStr);
                Date endDate = originFormat.parse(endDateStr);
                String date = originFormat.format(startDate) + getString(R.string.notice_to) + originFormat.format(endDate);
                ((TextView) findViewById(R.id.notice_start_date)).setText(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The past-date tag shows from the day after end_date on, by isDatePast.
            if (isDatePast(notice.optString("end_date"))) {
                findViewById(R.id.notice_out_date).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.notice_out_date).setVisibility(View.GONE);
            }

            if (notice.optInt("student_status") == 3) {
                findViewById(R.id.notice_replenish).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.notice_replenish).setVisibility(View.GONE);
            }
        }
        findViewById(R.id.bottom_time_layout).setVisibility(View.GONE);
    }

    /**
     * Creates the list, its header, the row adapter, the refresh and scroll listeners and the
     * upload footer. It must run before anything touches listView, headerView or uploadView.
     */
    protected void initListView() {
        navbarAnchor = navbarView = findViewById(R.id.notice_navbar);
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        headerView = (ViewGroup) View.inflate(this, R.layout.listcell_notice_question_header, null);
        listView.addHeader(headerView);
        listView.setAutoScrollToolBar(navbarView);
        listView.setIsAutoScroll(true);
        // Rows are recycled: a reused view's tag is read back as its QuestionCellHolder and
        // rebound to the row at position, so bindQuestion has to reset everything a row shows.
        questionAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return questionItems == null ? 0 : questionItems.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = new QuestionCellHolder(NoticeReplyActivity.this,
                            R.layout.listcell_notice_question).getContentView();
                }
                if (questionItems != null && questionItems.length() > 0) {
                    final JSONObject question = questionItems.optJSONObject(position);
                    ((QuestionCellHolder) convertView.getTag()).bindQuestion(position, question);
                }
                return convertView;
            }
        };
        listView.setAdapter(questionAdapter);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            }

            @Override
            public void onLoadMore() {
                // Pulling to load more asks for the questions again for notice_type 1; other types
                // just end the refresh.
                if (notice.optInt("notice_type") != 1) {
                    listView.stopRefresh();
                    return;
                }
                HashMap<String, Object> params = RequestParams.buildNoticeQuestionParams(noticeId);
                // The student_id extra goes with each question request, so the result belongs to
                // that student.
                params.put("params_student_id", getIntent().getStringExtra("student_id"));
                RequestParams.getInstance(NoticeReplyActivity.this).startTask(params, NoticeReplyActivity.this);
            }

            @Override
            public void onRefresh() {

            }

            @Override
            public void onStateChanged(int mRefreshState) {
                Logger.info("state>>>" + mRefreshState);

                if (mRefreshState == 5)
                    Logger.info("state>>>开始/结束滑动" + mRefreshState);
                else if (mRefreshState == 4)
                    Logger.info("state>>>向下滑动" + mRefreshState);
                else if (mRefreshState == 3)
                    Logger.info("state>>>向上滑动" + mRefreshState);
                else if (mRefreshState == 1)
                    Logger.info("state>>>到底了" + mRefreshState);
                else if (mRefreshState == 100)
                    Logger.info("state>>>停止" + mRefreshState);

                // Any state change clears focus, so a text field loses focus when the list moves.
                View currentFocusView = getCurrentFocus();
                if (currentFocusView != null)
                    currentFocusView.clearFocus();
            }
        });

        listView.setOnScrollChangedListener(new FullListView.OnScrollChangedListener() {

            // On each scroll, for notice_type 1 and a user type other than 2, the bottom bar is
            // shown and rebuilt by updateBottomBar(false) on either side of row 2. For other users
            // or types the bar is hidden, the list's padding is removed and a buy button shows
            // when the notice has goods.
            @Override
            public void onScrolled(int offset, int position) {
                final View bottom = findViewById(R.id.replay_bottom_layout);
                View noticeDotLayout = bottom.findViewById(R.id.notice_dot_layout);
                final TextView goBuy = findViewById(R.id.notice_buy_btn);
                if (RequestParams.getInstance(NoticeReplyActivity.this).getUserType() != 2 && notice.optInt("notice_type") == 1) {
                    bottom.setVisibility(View.VISIBLE);
                    totalReplyLayout.setVisibility(hasCharge == true ? View.VISIBLE : View.GONE);
                    if (position >= 2) {
                        noticeDotLayout.setVisibility(View.GONE);
                        updateBottomBar(false);
                    }
                    if (position < 2) {
                        noticeDotLayout.setVisibility(View.GONE);
                        noticeDotLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Tapping the dot layout jumps the list to position 2.
                                listView.getPrototype().setSelection(2);
                            }
                        });
                        updateBottomBar(false);
                    }
                } else {
                    noticeDotLayout.setVisibility(View.GONE);
                    listView.getPrototype().setPadding(0, 0, 0, 0);
                    bottom.setVisibility(View.GONE);
                    totalReplyLayout.setVisibility(View.GONE);
                    if (hasGoods) {
                        goBuy.setVisibility(View.VISIBLE);
                        goBuy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(NoticeReplyActivity.this, EShopNoticeGoodsActivity.class);
                                intent.putExtra("goods_ids", notice.optString("goods_ids"));
                                startActivity(intent);
                            }
                        });
                    }else{
                        goBuy.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Posted so it runs after layout, when navbarView has a real height; before layout
        // getHeight returns 0. The header spacer takes that height and the pull offset adds 50 to
        // it.
        listView.post(new Runnable() {
            @Override
            public void run() {
                View topBarLine = headerView.findViewById(R.id.top_bar_line);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topBarLine.getLayoutParams();
                lp.height = navbarView.getHeight();
                topBarLine.setLayoutParams(lp);
                listView.setPullOffset(false, 0, navbarView.getHeight() + 50);
            }
        });
        // The upload footer is added here, after the list and adapter exist.
        initUploadView();
    }

    /**
     * Only notice_type 1 has questions to load: it starts the refresh spinner and requests them
     * with the student_id extra, and the result comes back in onResult2. For any notice with a
     * notice_type the no-content view is hidden.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void loadNoticeData() {
        if (notice != null && notice.has("notice_type")) {
            int type = notice.optInt("notice_type");
            switch (type) {
                case 1:
                    listView.startRefresh();
                    HashMap<String, Object> params = RequestParams.buildNoticeQuestionParams(noticeId);
                    params.put("params_student_id", getIntent().getStringExtra("student_id"));
                    RequestParams.getInstance(NoticeReplyActivity.this).startTask(params, NoticeReplyActivity.this);
                    break;
            }
            headerView.findViewById(R.id.no_content_view).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the annex footer once, with its content hidden until refreshAnnexSection shows it.
     * The add button caps uploads at annexNum: with annexNum 3 and one file it opens the upload
     * screen with canNum 2 and maxNum 3; with three files it shows a toast instead. The button
     * reads replyDetail, which the question result sets.
     */
    public void initUploadView() {
        uploadView = LayoutInflater.from(this).inflate(R.layout.layout_notice_upload_file, null);
        // The content card gets a white background with 3 dp corners; the add button gets a light
        // blue bordered background.
        uploadView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createRoundedDrawable(this, Color.WHITE, 3));
        uploadView.findViewById(R.id.content_layout).setVisibility(View.GONE);
        uploadView.findViewById(R.id.add_tv).setBackground(DrawableUtils.createBorderedDrawable(this, 5,
                Color.parseColor("#EBF3FE"), Color.parseColor("#D7EBFE"), 3));
        uploadView.findViewById(R.id.add_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int type = replyDetail.optInt("annexNum");
                if (annexFiles != null && annexFiles.length() >= type) {
                    ToastUtils.show(String.format(getString(R.string.notice_upload_error_tip3), type + ""));
                    return;
                } else {
                    int canNum = annexFiles == null ? type : (type - annexFiles.length());
                    Intent intent = new Intent(context, CosUploadActivity.class);
                    intent.putExtra("canNum", canNum);
                    intent.putExtra("maxNum", type);
                    startActivityForResult(intent, UPLOAD_REQUEST_CODE);
                }
            }
        });
        listView.addFooter(uploadView);
    }

    /**
     * Tests by substring, not suffix, and after lowercasing, so "a.PNG" and "scan.jpg.pdf" both
     * count as images.
     */
    public boolean isImageFile(String fileUrl) {
        String url = fileUrl.toLowerCase();
        if (url.contains(".png")) {
            return true;
        } else if (url.contains(".jpg")) {
            return true;
        } else if (url.contains(".jpeg")) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches by question type: a radio answer replaces any earlier one for that id, a multi
     * answer is appended after a comma, and a free-text answer replaces the entry and moves it to
     * the end. Other types record nothing.
     */
    public void recordAnswer(int queType, int questionId, String answer, String remark) {
        switch (queType) {
            case QuestionCellHolder.TYPE_RADIO:
                setSingleAnswer(questionId, answer, remark);
                break;
            case QuestionCellHolder.TYPE_MULTI:
                addMultiAnswer(questionId, answer, remark);
                break;
            case QuestionCellHolder.TYPE_REMARK:
                replaceAnswer(questionId, answer, remark);
                break;
        }
    }

    /**
     * Appends uploaded files from the data extra to annexFiles and redraws the footer. When
     * annexFiles was null, a new array is made and stored in replyDetail under annexFiles; an
     * empty result changes nothing. Malformed JSON is caught and ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPLOAD_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    JSONArray jsonArray = new JSONArray(data.getStringExtra("data"));
                    if (jsonArray.length() == 0) {
                        return;
                    } else {
                        if (annexFiles == null) {
                            annexFiles = new JSONArray();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                annexFiles.put(jsonArray.optJSONObject(i));
                            }
                            replyDetail.put("annexFiles", annexFiles);
                        } else {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                annexFiles.put(jsonArray.optJSONObject(i));
                            }
                        }

                        refreshAnnexSection();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same navigation as the back key: finish when MainActivity is in the task, start it
     * otherwise.
     */
    @Override
    public void onBtnBackClick(View v) {
        if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
            finish();
        } else {
            startActivity(new Intent(NoticeReplyActivity.this, MainActivity.class));
        }
    }

    /**
     * Builds the screen from the channel JSON held by RequestParams. The notice is that JSON
     * itself for pay records, item.notice when data_type is 9, and item otherwise. Without a
     * notice nothing past the labels is set up. Unread items send a read request first, and the
     * rows are rebound once more 500 ms after initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns when the activity is already finishing after super.onCreate.
        if (isFinishing())
            return;

        isPayRecord = getIntent().getBooleanExtra("isPayRecord", false);

        try {
            // A channel that does not parse leaves noticeData null, and the rest of the setup is
            // skipped.
            noticeData = new JSONObject(RequestParams.getInstance(this).getChannel().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


        questionLabel = getString(R.string.skip_question) + " ";
        skipChildLabel = getString(R.string.skip_child_question) + " ";
        // Read only here; the main-parent events below reload questions but do not touch canReply.
        canReply = RequestParams.getInstance(this).isMaster();
        if (noticeData != null) {
            if (isPayRecord) {
                notice = noticeData;
            } else if (noticeData.optInt("data_type") == 9) {
                notice = noticeData.optJSONObject("item").optJSONObject("notice");
            } else {
                notice = noticeData.optJSONObject("item");
            }

            if (notice != null) {
                JSONObject user = notice.optJSONObject("user");
                // Ownership is a case-insensitive id match; a notice without a user object is not
                // owned.
                if (user != null
                        && user.optString("id").equalsIgnoreCase(RequestParams.getInstance(this).getUserId())) {
                    isOwner = true;
                }
                if (!isPayRecord) {
                    noticeIdFromItem = noticeData.optString("id");
                    // Only items whose is_read is not 1 send the read request; its result posts
                    // the read event in onResult2.
                    if (noticeData.optInt("is_read") != 1) {
                        RequestParams.getInstance(this).startTask(RequestParams.buildReadParams(noticeIdFromItem), this);
                    }
                }
                // The file group is built before the question request, so the adapter has a row to
                // show at once.
                if (notice.has("files")) {
                    fileItems = notice.optJSONArray("files");
                    questionItems = buildQuestionGroup(fileItems);
                }
                // "a.jpg,b.jpg" gives two urls; an empty imgs string fails the length check and
                // leaves imageUrls null.
                if (notice.has("imgs") && notice.optString("imgs").length() > 0) {
                    String[] urls = notice.optString("imgs").split(",");
                    if (urls != null && urls.length > 0) {
                        imageUrls = new JSONArray();
                        for (int i = 0; i < urls.length; i++) {
                            imageUrls.put(urls[i]);
                        }
                    }
                }

                // Pay records never show the total bar, whatever has_charge says.
                hasCharge = notice.optInt("has_charge") == 1 ? true : false;
                if (isPayRecord) {
                    hasCharge = false;
                }
                noticeId = notice.optString("id");
                if (notice.optInt("has_goods") == 1){
                    hasGoods = true;
                }
                initView();
                // A Handler created here posts to the main thread, so the redraw runs there.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        questionAdapter.notifyDataSetChanged();
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both a gain and a loss of main-parent status ask for the questions again, so rows and reply
     * state are rebuilt from the server.
     */
    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case Event_BecomeMainParent:
                HashMap<String, Object> params = RequestParams.buildNoticeQuestionParams(noticeId);
                params.put("params_student_id", getIntent().getStringExtra("student_id"));
                RequestParams.getInstance(NoticeReplyActivity.this).startTask(params, NoticeReplyActivity.this);
                break;
            case Event_LostMainParent:
                params = RequestParams.buildNoticeQuestionParams(noticeId);
                params.put("params_student_id", getIntent().getStringExtra("student_id"));
                RequestParams.getInstance(NoticeReplyActivity.this).startTask(params, NoticeReplyActivity.this);
                break;
        }
    }

    protected void checkNoticeType(boolean visible) {
        notice.optInt("notice_type");
    }

    // Re-applies the question jumps of answers that are already chosen
    public void applySkipRules() {
        // Rows are visited in list order. A question skipped by an earlier jump had its
        // user_answer cleared, so it adds no jump of its own.
        if (questionItems != null && questionItems.length() > 0) {
            for (int i = 0; i < questionItems.length(); i++) {
                JSONObject question = questionItems.optJSONObject(i);
                String answer = question.optString("user_answer");
                JSONArray options = question.optJSONArray("options");
                if (options == null) {
                    continue;
                }
                for (int j = 0; j < options.length(); j++) {
                    JSONObject option = options.optJSONObject(j);
                    if (!hasOptionId(answer, option.optInt("id") + "")) {
                        continue;
                    }
                    // An option with its own skipQuestionNo jumps at question level; otherwise the
                    // chosen options of its children may jump.
                    if (option.has("skipQuestionNo")) {
                        applySkipLogic(question.optInt("no"), option.optInt("skipQuestionNo"));
                    } else {
                        JSONArray childs = option.optJSONArray("childs");
                        if (childs == null) {
                            continue;
                        }
                        for (int k = 0; k < childs.length(); k++) {
                            JSONObject child = childs.optJSONObject(k);
                            String childAnswer = child.optString("user_answer");
                            JSONArray childOps = child.optJSONArray("options");
                            if (childOps == null) {
                                continue;
                            }
                            for (int m = 0; m < childOps.length(); m++) {
                                JSONObject childOption = childOps.optJSONObject(m);
                                if (hasOptionId(childAnswer, childOption.optInt("id") + "") && childOption.has("skipQuestionNo")) {
                                    // skipChild keeps the jump among this child's siblings;
                                    // otherwise the parent question jumps to skipQuestionNo and
                                    // the siblings after this child lose their skip flags.
                                    if (childOption.optBoolean("skipChild")) {
                                        applySkipToChildren(childs, child.optInt("no"),
                                                childOption.optInt("skipQuestionNo"));
                                    } else {
                                        applySkipLogic(question.optInt("no"), childOption.optInt("skipQuestionNo"));
                                        applySkipToChildren(childs, child.optInt("no"), child.optInt("no"));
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
     * WebViewClient that keeps links out of the WebView and adds the image-click script once a
     * page finishes.
     */
    private class ReplyWebViewClient extends WebViewClient {
        WebView webView;

        public ReplyWebViewClient(WebView view) {
            this.webView = view;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // JavaScript is turned on at both page start and page finish, so the injected script
            // can run.
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageFinished(view, url);
            loadImageClickScript(view);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Every non-empty URL is handed to another app through ACTION_VIEW; returning true keeps
         * the WebView from loading any link itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri data = Uri.parse(url);
                intent.setData(data);
                startActivity(intent);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Both dialog buttons cancel the request, so a page with a certificate error does not
         * load.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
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
    }

    /**
     * Object the injected script calls as window.imagelistner; it keeps the WebView to anchor the
     * viewer popup.
     */
    public class ImageJsBridge {
        private Context context;
        WebView webView;

        public ImageJsBridge(Context context, WebView view) {
            this.context = context;
            this.webView = view;
        }

        /**
         * Bridge calls arrive off the UI thread, so the popup is posted to it. Java's split drops
         * the trailing empty part of "a,b,", giving two urls.
         */
        @JavascriptInterface
        public void openImage(String img) {
            System.out.println("===imgs>" + img);
            if (img == null || img.length() == 0)
                return;
            final String[] urls = img.split(",");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageViewerPopup popup = new ImageViewerPopup(NoticeReplyActivity.this, 0);
                    popup.setUrls(urls);
                    popup.show(webView);
                }
            });
        }
    }

    /**
     * True when some comma part of answer equals id or starts with id plus "_". For "3,7_2", ids 3
     * and 7 match but 2 and 72 do not; an empty answer matches no numeric id.
     */
    private static boolean hasOptionId(String answer, String id) {
        for (String part : answer.split(",")) {
            if (part.equals(id) || part.startsWith(id + "_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps whole comma parts equal to id for replacement, and the -1 limit keeps empty parts.
     * Parts already in id_quota form are left alone: "3,7" with 7 and "7_2" becomes "3,7_2", and a
     * second run changes nothing.
     */
    private static String replaceOptionId(String answer, String id, String replacement) {
        String[] parts = answer.split(",", -1);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals(id)) {
                parts[i] = replacement;
            }
        }
        return TextUtils.join(",", parts);
    }

    /**
     * Drops both the plain id and any id_quota part, so removing 7 from "3,7_2,9" gives "3,9".
     */
    private static String removeOptionId(String answer, String id) {
        ArrayList<String> kept = new ArrayList<>();
        for (String part : answer.split(",")) {
            if (!part.equals(id) && !part.startsWith(id + "_")) {
                kept.add(part);
            }
        }
        return TextUtils.join(",", kept);
    }

    /**
     * Set by a top-level radio click: true when the click came from the first option button in the
     * row.
     */
    boolean firstOptionSelected;

    /**
     * Row view for one questionItems entry. bindQuestion hides every section of the row, shows the
     * one for que_type and wires its inputs to write into the question JSON, then each change
     * redraws the whole list so totals and skip states follow. The type constants are the que_type
     * values in the question JSON.
     */
    class QuestionCellHolder extends BaseCellHolder {
        public static final int TYPE_RADIO = 1;
        public static final int TYPE_MULTI = 2;
        public static final int TYPE_REMARK = 3;
        public static final int TYPE_ANNEX = 4;
        public static final int TYPE_DOT = 5;
        public static final int TYPE_TIME = 6;
        public static final int TYPE_TIP = 7;

        public QuestionCellHolder(Context con, int lay) {
            super(con, lay);
        }

        /**
         * Puts the cursor after the last character when a field is tapped.
         */
        View.OnClickListener editTextFocusListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText edit = (EditText) v;

                edit.requestFocus();
                edit.setSelection(edit.getText().toString().length());
            }
        };

        /**
         * Two-way binding of a field to obj[key]. The JSON object rides as the view's default tag,
         * so a recycled field writes to its current question. Text is trimmed on each change, and
         * since setText runs after the watcher is added, binding writes the key back at once, so a
         * bound question always has the key, at least as an empty string.
         */
        protected void bindEditText(final EditText edit, final JSONObject obj, final String key) {

            edit.setEnabled(!replyLocked);
            edit.setOnClickListener(editTextFocusListener);

            edit.setTag(obj);
            // The watcher of the field's last bind is removed, so watchers do not pile up on a
            // recycled field.
            TextWatcher oldWatcher = (TextWatcher) edit.getTag(R.id.remark);
            if (oldWatcher != null) {
                edit.removeTextChangedListener(oldWatcher);
            }
            TextWatcher watcher = new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void afterTextChanged(Editable s) {
                    try {
                        JSONObject obj = (JSONObject) edit.getTag();
                        obj.put(key, edit.getText().toString().trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            edit.setTag(R.id.remark, watcher);
            edit.addTextChangedListener(watcher);
            edit.setText(obj.optString(key));
        }

        /**
         * Builds a card for one child question of a chosen parent option; siblings holds all
         * children of that option for skip handling and ops is the parent question. Skipped
         * children get a grey card and the skipped suffix. isItemExpand true hides the options and
         * adds 20 dp below the question text. Radio and multi children get option buttons,
         * free-text children a bound text field.
         */
        protected View buildChildView(final JSONObject ops, final JSONArray siblings,
                                      final JSONObject childQuestion) {
            boolean isSkip = childQuestion.optBoolean("isSkipQuestion");
            RelativeLayout root = (RelativeLayout) View.inflate(context, R.layout.notice_list_child, null);
            final LinearLayout childLayout = (LinearLayout) root.findViewById(R.id.child);
            childLayout.removeAllViews();

            // The support text lives in the parent row, so a child choice shows or hides the
            // parent's support note.
            TextView radioSupportText = (TextView) itemView.findViewById(R.id.item_radio).findViewById(R.id.support_view);
            TextView questionText = (TextView) root.findViewById(R.id.title);
            questionText.setText(childQuestion.optString("question"));
            final int queType = childQuestion.optInt("que_type");
            final TextView textTitle = (TextView) root.findViewById(R.id.child_top_title);
            final TextView questionTypeText = (TextView) root.findViewById(R.id.child_top_right);

            questionTypeText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (childQuestion.optBoolean("isItemExpand")) {
                            childQuestion.put("isItemExpand", false);
                        } else {
                            childQuestion.put("isItemExpand", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    questionAdapter.notifyDataSetChanged();
                }
            });

            if (isSkip) {
                root.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#F0F0F0"), 3));
                textTitle.setText(skipChildLabel + childQuestion.optString("no")
                        + " ("+getString(R.string.skip_skipped)+")");
                questionTypeText.setVisibility(View.VISIBLE);
            } else {
                root.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#F7F7F7"), 3));
                textTitle.setText(skipChildLabel + childQuestion.optString("no"));
                questionTypeText.setVisibility(View.GONE);
            }

            // 展开收起
            if (childQuestion.optBoolean("isItemExpand")) {
                questionTypeText.setText(R.string.vod_read_more);
                childLayout.setVisibility(View.GONE);
                questionText.setPadding(0, 0, 0, DensityUtils.dp2px(context, 20f));
            } else {
                questionTypeText.setText(R.string.vod_retract);
                childLayout.setVisibility(View.VISIBLE);
                questionText.setPadding(0, 0, 0, 0);
            }

            // que_type 1 and 2 are TYPE_RADIO and TYPE_MULTI; 3 below is TYPE_REMARK.
            if (queType == 1 || queType == 2) {
                JSONArray options = childQuestion.optJSONArray("options");
                if (options != null && options.length() > 0) {
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject option = options.optJSONObject(j);
                        if (option != null) {
                            CustomSelectButton content = new CustomSelectButton(context);
                            content.setContentPadding(15, 0, 0, 0);
                            content.setTitle(option.optString("content"), "#282828", 15, false);
                            content.setPrice("$" + option.optString("amount"), "#8AC14F"
                                    , 15, true, !TextUtils.isEmpty(option.optString("amount")));

                            final boolean selected = hasOptionId(childQuestion.optString("user_answer"),
                                    "" + option.optInt("id"));
                            if (queType == 1) {
                                content.setIcon(selected ? R.drawable.form_radio_on
                                        : R.drawable.form_radio_off, 23, 23);
                            } else if (queType == 2) {
                                content.setIcon(selected ? R.drawable.form_check_sq_on
                                        : R.drawable.form_check_sq_off1, 23, 23);
                            }
                            if (selected) {
                                if (option.optInt("has_subsidize") == 1) {
                                    radioSupportText.setVisibility(View.VISIBLE);
                                }
                            }
                            if (option.optInt("has_subsidize") == 1) {
                                content.setSupportVisibility(true);
                                content.setOriginalPrice("$" + option.optString("original_amount"), "#646464", 11, true, option.optString("original_amount") != "");
                            }
                            if (option.optInt("has_limit_num") == 1) {
                                content.setNumberLimitVisibility(true);
                            }
                            // skipQuestionNo 0 means no jump and -1 jumps to the end; other values
                            // name the question or, with skipChild, the sibling child to jump to.
                            final int skipQuestionNo = option.optInt("skipQuestionNo");
                            if (skipQuestionNo != 0) {
                                content.setSkipTipsVisibility(true);
                                if (skipQuestionNo == -1) {
                                    content.setSkipTipsText(getString(R.string.skip_to_end));
                                } else if (option.optBoolean("skipChild")) {
                                    content.setSkipTipsText(getString(R.string.skip_jump_to_child_question)
                                            + " " + skipQuestionNo);
                                } else {
                                    content.setSkipTipsText(getString(R.string.skip_jump_to_question)
                                            + " " + skipQuestionNo);
                                }
                            }
                            final int questionType = queType;

                            content.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (!replyLocked) {
                                        switch (questionType) {
                                            case 1:
                                                // A radio child reacts only to a new choice and only
                                                // while not skipped. The id is stored as a number;
                                                // optString turns it back into digits, so
                                                // hasOptionId still matches it.
                                                if (!selected) {
                                                    if (!childQuestion.optBoolean("isSkipQuestion")) {
                                                        try {
                                                            childQuestion.put("user_answer", option.optInt("id"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        if (option.optInt("has_subsidize") == 1) {
                                                            radioSupportText.setVisibility(View.VISIBLE);
                                                        } else {
                                                            radioSupportText.setVisibility(View.GONE);
                                                        }

                                                        // skipChild keeps the jump among the siblings;
                                                        // otherwise the parent question jumps and the
                                                        // siblings after this child lose their skip flags,
                                                        // because applySkipToChildren with from equal to pos
                                                        // skips nothing.
                                                        if (option.optBoolean("skipChild")) {
                                                            applySkipToChildren(siblings, childQuestion.optInt("no"), option.optInt("skipQuestionNo"));
                                                        } else {
                                                            applySkipLogic(ops.optInt("no"), option.optInt("skipQuestionNo"));
                                                            applySkipToChildren(siblings, childQuestion.optInt("no"), childQuestion.optInt("no"));
                                                        }
                                                        questionAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                                break;


                                            case 2:
                                                String answer = childQuestion.optString("user_answer");
                                                if (selected) {
                                                    // remove
                                                    radioSupportText.setVisibility(View.GONE);
                                                    // Removes the id together with one comma; for
                                                    // example "3,7,9" without 7 becomes "3,9".
                                                    answer = removeOptionId(answer, option.optInt("id") + "");
                                                } else {
                                                    // add
                                                    if (option.optInt("has_subsidize") == 1) {
                                                        radioSupportText.setVisibility(View.VISIBLE);
                                                    }
                                                    // Appends the id after a comma unless the answer is
                                                    // empty: "3" plus 7 gives "3,7", and an empty answer
                                                    // plus 7 gives "7".
                                                    answer = answer + (answer.length() > 0 ? ("," + option.optInt("id")) : option.optInt("id") + "");
                                                }
                                                try {
                                                    childQuestion.put("user_answer", answer);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                questionAdapter.notifyDataSetChanged();
                                                break;
                                        }
                                    }
                                }
                            });
                            childLayout.addView(content);
                            //可选数量
                            int maxquota = option.optInt("maxquota", 0);
                            // Child options offer a count only when more than one may be taken;
                            // top-level options show one for any non-zero maxquota.
                            if (maxquota > 1) {
                                final CustomNoticeCountView countView = new CustomNoticeCountView(context);
                                countView.setRange(maxquota, option.optInt("minquota"));
                                countView.setCurruntCountText(option.optInt("targetquota"));
                                countView.setmRootViewVisibility(selected);
                                countView.setMClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        int curruntCountTemp = countView.getCurruntCount();
                                        String num = curruntCountTemp + "";
                                        try {
                                            // targetquota is stored as a string; optInt and
                                            // optDouble read it back as a number in collectAnswers
                                            // and refreshTotalMoney.
                                            option.put("targetquota", num);
                                            questionAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                childLayout.addView(countView);
                            }
                        }
                    }
                }
            } else if (queType == 3) {
                // Free-text children get a 70 dp field bound to the child's user_answer.
                EditText editText = new EditText(context);
                editText.setEnabled(!replyLocked);
                editText.setBackgroundColor(Color.WHITE);
                editText.setText(childQuestion.optString("user_answer"));
                editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 70f)));
                editText.setGravity(Gravity.TOP | Gravity.LEFT);
                editText.setTextSize(15);
                editText.setTextColor(Color.parseColor("#282828"));
                bindEditText(editText, childQuestion, "user_answer");
                childLayout.addView(editText);
            }

            return root;
        }

        /**
         * Picks an icon by substring in the lowercased URL, so ".docx", ".xlsx" and ".pptx" get
         * the doc, xls and ppt icons through their shorter forms; anything else gets the generic
         * file icon.
         */
        protected int getFileIcon(String urlStr) {
            String url = urlStr.toLowerCase();
            if (url.contains(".png")) {
                return R.drawable.file_type_image;
            } else if (url.contains(".jpeg")) {
                return R.drawable.file_type_image;
            } else if (url.contains(".jpg")) {
                return R.drawable.file_type_image;
            } else if (url.contains(".doc")) {
                return R.drawable.file_type_doc;
            } else if (url.contains(".pdf")) {
                return R.drawable.file_type_pdf;
            } else if (url.contains(".ppt")) {
                return R.drawable.file_type_ppt;
            } else if (url.contains(".xls")) {
                return R.drawable.file_type_xls;
            } else if (url.contains(".mp3")) {
                return R.drawable.file_type_mp3;
            } else if (url.contains(".mp4")) {
                return R.drawable.file_type_mp4;
            } else {
                return R.drawable.file_type_file;
            }
        }

        /**
         * Drops focus left in any of the row's text fields from its previous binding.
         */
        protected void clearRemarkFocus() {
            itemView.findViewById(R.id.item_radio).findViewById(R.id.remark).clearFocus();
            itemView.findViewById(R.id.item_multiselect).findViewById(R.id.notice_mul_remark).clearFocus();
            itemView.findViewById(R.id.item_remark).findViewById(R.id.other_remark).clearFocus();
            itemView.findViewById(R.id.item_remark).findViewById(R.id.other_remark_edit).clearFocus();
        }

        /**
         * Rebinds a recycled row: every direct child of the root is hidden, then only the section
         * for que_type is shown and filled. Every click handler changes the question JSON and
         * calls notifyDataSetChanged, which rebinds every row; the total is refreshed at the end
         * of each bind.
         */
        public void bindQuestion(final int position, final JSONObject question) {
            if (question == null) {
                return;
            }
            LinearLayout root = (LinearLayout) itemView;
            for (int i = 0; i < root.getChildCount(); i++) {
                root.getChildAt(i).setVisibility(View.GONE);
            }
            final int queType = question.optInt("que_type");
            final TextView timeTextView = (TextView) itemView.findViewById(R.id.reply_msg);
            clearRemarkFocus();
            switch (queType) {
                // TYPE_TIME rows show who replied and a relative time; a time that does not parse
                // leaves the old text in place.
                case TYPE_TIME:
                    timeTextView.setVisibility(View.VISIBLE);
                    try {
                        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date sendTime = sdfSource.parse(question.optString("time"));
                        String date = CommonUtils.formatRelativeTimeMillis(context, sendTime.getTime());
                        String msg = String.format(getString(R.string.notice_reply_time),
                                question.optString("name"), date);
                        timeTextView.setText(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    timeTextView.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#BFE5F5"), 3));
                    break;
                case TYPE_TIP:
                    timeTextView.setText(getString(R.string.notice_main_parent_tip));
                    timeTextView.setVisibility(View.VISIBLE);
                    break;
                case TYPE_RADIO:
                    final boolean isSkip = question.optBoolean("isSkipQuestion");
                    View radioLayout = itemView.findViewById(R.id.item_radio);
                    radioLayout.setVisibility(View.VISIBLE);
                    TextView radioTitleText = (TextView) itemView.findViewById(R.id.title);
                    radioTitleText.setText(question.optString("question"));
                    EditText radioRemarkEdit = (EditText) radioLayout.findViewById(R.id.remark);
                    // The remark field is disabled when the reply is locked, and otherwise when
                    // the question is skipped.
                    bindEditText(radioRemarkEdit, question, "user_remark");
                    radioRemarkEdit.setEnabled(!replyLocked);
                    if (!replyLocked) radioRemarkEdit.setEnabled(!isSkip);
                    TextView radioTopTitle = (TextView) itemView.findViewById(R.id.radio_top_title);
                    RelativeLayout radioContentLayout = (RelativeLayout) itemView.findViewById(R.id.radio_content_layout);
                    radioContentLayout.setVisibility(View.VISIBLE);

                    TextView radioTopRightText = (TextView) itemView.findViewById(R.id.radio_top_right);
                    radioTopRightText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (question.optBoolean("isItemExpand")) {
                                    question.put("isItemExpand", false);
                                } else {
                                    question.put("isItemExpand", true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            questionAdapter.notifyDataSetChanged();
                        }
                    });
                    //提示-跳题说明
                    RelativeLayout skipTipsLayout = (RelativeLayout) itemView.findViewById(R.id.radio_top_tips_layout);
                    skipTipsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMessageDialog(getString(R.string.skip_question_tip), null, null);
                        }
                    });
                    // The child area starts hidden and is rebuilt below from the chosen option.
                    itemView.findViewById(R.id.child_layout).setVisibility(View.GONE);
                    TextView itemRadioSupportText = (TextView) itemView.findViewById(R.id.item_radio).findViewById(R.id.support_view);
                    JSONArray radioOptions = question.optJSONArray("options");
                    final LinearLayout childRadioLayout = (LinearLayout) itemView.findViewById(R.id.radio_layout);
                    childRadioLayout.removeAllViews();
                    if (radioOptions != null && radioOptions.length() > 0) {
                        JSONArray childQuestions = null;
                        for (int j = 0; j < radioOptions.length(); j++) {
                            JSONObject option = radioOptions.optJSONObject(j);
                            if (option != null) {
                                // A radio answer holds one id, possibly as id_quota, so at most
                                // one option reads as selected.
                                final boolean selected = hasOptionId(question.optString("user_answer"), option.optInt("id") + "");
                                CustomSelectButton content = new CustomSelectButton(context);
                                if (selected) {
                                    content.setTitle(option.optString("content"), "#7ab7fc", 15, false);
                                    content.setPrice("$" + option.optString("amount"), "#7ab7fc", 15, true, option.optString("amount") != "");
                                } else {
                                    content.setTitle(option.optString("content"), "#282828", 15, false);
                                    content.setPrice("$" + option.optString("amount"), "#282828", 15, true, option.optString("amount") != "");
                                }
                                content.setIcon(selected ? R.drawable.form_radio_on
                                        : R.drawable.form_radio_off, 23, 23);
                                content.setContentPadding(15, 0, 0, 0);

                                final int skipQuestionNo = option.optInt("skipQuestionNo");
                                if (skipQuestionNo != 0) {
                                    content.setSkipTipsVisibility(true);
                                    if (skipQuestionNo == -1) {
                                        content.setSkipTipsText(getString(R.string.skip_to_end));
                                    } else {
                                        content.setSkipTipsText(getString(R.string.skip_jump_to_question) + " " + skipQuestionNo);
                                    }
                                }

                                final TextView itemRadioSupportText1 = itemRadioSupportText;
                                content.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if (replyLocked) {
                                            return;
                                        }
                                        if (question.optBoolean("isSkipQuestion")) {
                                            return;
                                        }

                                        // Child 0 of the option layout is always the first
                                        // option's button; count views follow the buttons they
                                        // belong to.
                                        if (v == childRadioLayout.getChildAt(0)) {
                                            firstOptionSelected = true;
                                        } else {
                                            firstOptionSelected = false;
                                            itemRadioSupportText1.setVisibility(View.GONE);
                                        }

                                        // Clicking the chosen option again keeps the answer but
                                        // still runs the jump and clears the option's child
                                        // answers.
                                        if (!selected) {
                                            try {
                                                question.put("user_answer", option.optInt("id") + "");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Applies this option's jump: 0 clears skips after this
                                        // question, -1 skips every later one, and n skips those in
                                        // between.
                                        applySkipLogic(question.optInt("no"), skipQuestionNo);
                                        JSONArray optionChilds = option.optJSONArray("childs");
                                        // 清空子问题答案
                                        if (optionChilds != null) {
                                            // Skip and collapse flags are reset too, so children
                                            // hidden by an earlier choice show again.
                                            for (int i = 0; i < optionChilds.length(); i++) {
                                                try {
                                                    optionChilds.optJSONObject(i).put("user_answer", "");
                                                    optionChilds.optJSONObject(i).put("isSkipQuestion", false);
                                                    optionChilds.optJSONObject(i).put("isItemExpand", false);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        questionAdapter.notifyDataSetChanged();
                                    }
                                });
                                childRadioLayout.addView(content);
                                // The children shown are those of the selected option.
                                if (selected) {
                                    childQuestions = option.optJSONArray("childs");
                                }
                                //可选数量
                                int maxquota = option.optInt("maxquota", 0);
                                // A count shows for any non-zero maxquota and is visible only
                                // while its option is selected; minquota and maxquota bound it.
                                if (maxquota != 0) {
                                    final CustomNoticeCountView countView = new CustomNoticeCountView(context);
                                    countView.setRange(maxquota, option.optInt("minquota"));
                                    countView.setCurruntCountText(option.optInt("targetquota"));
                                    countView.setmRootViewVisibility(selected);
                                    countView.setMClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            int curruntCountTemp = countView.getCurruntCount();
                                            String num = curruntCountTemp + "";
                                            try {
                                                option.put("targetquota", num);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            questionAdapter.notifyDataSetChanged();
                                        }
                                    });
                                    childRadioLayout.addView(countView);
                                }
                            }
                        }

                        View childRadioLayoutLine = itemView.findViewById(R.id.item_radio)
                                .findViewById(R.id.child_layout_line);
                        childRadioLayoutLine.setVisibility(View.GONE);
                        LinearLayout radioChildsLayout = (LinearLayout) itemView.findViewById(R.id.child_layout);
                        radioChildsLayout.removeAllViews();
                        // INVISIBLE, not GONE, so the empty child area still takes its space.
                        radioChildsLayout.setVisibility(View.INVISIBLE);
                        if (childQuestions != null && childQuestions.length() > 0) {
                            childRadioLayoutLine.setVisibility(View.VISIBLE);
                            radioChildsLayout.setVisibility(View.VISIBLE);
                            for (int j = 0; j < childQuestions.length(); j++) {
                                radioChildsLayout.addView(buildChildView(question, childQuestions,
                                        childQuestions.optJSONObject(j)));
                            }
                        }
                    }
                    // Skipped questions get a grey card, the skipped suffix and the toggle; others
                    // show the skip-tip banner when isskip is 1.
                    if (isSkip) {
                        radioLayout.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#F0F0F0"), 3));
                        radioRemarkEdit.setBackground(DrawableUtils.createDrawable(
                                Color.parseColor("#F0F0F0"), DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                        radioTopTitle.setText(questionLabel + question.optString("no")
                                + " (" + getString(R.string.skip_skipped) + ")");
                        radioTopRightText.setVisibility(View.VISIBLE);
                        skipTipsLayout.setVisibility(View.GONE);
                    } else {
                        radioLayout.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#FFFFFF"), 3));
                        radioRemarkEdit.setBackground(DrawableUtils.createDrawable(
                                Color.parseColor("#FFFFFF"), DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));

                        radioTopTitle.setText(questionLabel + question.optString("no"));
                        radioTopRightText.setVisibility(View.GONE);
                        if (question.optInt("isskip") == 1) {
                            skipTipsLayout.setVisibility(View.VISIBLE);
                        } else {
                            skipTipsLayout.setVisibility(View.GONE);
                        }
                    }

                    // isItemExpand true hides the content and shows the read-more label; the
                    // toggle flips it.
                    if (question.optBoolean("isItemExpand")) {
                        radioTopRightText.setText(R.string.vod_read_more);
                        radioContentLayout.setVisibility(View.GONE);
                        radioTitleText.setPadding(0, 0, 0, DensityUtils.dp2px(context, 20f));
                    } else {
                        radioTopRightText.setText(R.string.vod_retract);
                        radioContentLayout.setVisibility(View.VISIBLE);
                        radioTitleText.setPadding(0, 0, 0, 0);
                    }
                    break;
                case TYPE_MULTI:
                    final boolean isSkipMulti = question.optBoolean("isSkipQuestion");
                    View multiLayout = itemView.findViewById(R.id.item_multiselect);
                    multiLayout.setVisibility(View.VISIBLE);
                    final TextView multiTitle = (TextView) itemView.findViewById(R.id.title_pay);
                    multiTitle.setText(question.optString("question"));
                    EditText multiRemarkEdit = (EditText) multiLayout.findViewById(R.id.notice_mul_remark);
                    bindEditText(multiRemarkEdit, question, "user_remark");

                    // Setting the text again after binding makes the watcher write the same value
                    // back.
                    multiRemarkEdit.setText(question.optString("user_remark"));

                    if (!replyLocked) multiRemarkEdit.setEnabled(!isSkipMulti);
                    TextView multiTopTitle = (TextView) itemView.findViewById(R.id.multi_top_title);
                    RelativeLayout multiContentLayout = (RelativeLayout) itemView.findViewById(R.id.multi_content_layout);

                    TextView multiTopRightText = (TextView) itemView.findViewById(R.id.multi_top_right);
                    multiTopRightText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (question.optBoolean("isItemExpand")) {
                                    question.put("isItemExpand", false);
                                } else {
                                    question.put("isItemExpand", true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            questionAdapter.notifyDataSetChanged();
                        }
                    });

                    //提示-跳题说明
                    RelativeLayout multiSkipTipsLayout = (RelativeLayout) itemView.findViewById(R.id.multi_top_tips_layout);
                    multiSkipTipsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMessageDialog(getString(R.string.skip_question_tip), null, null);
                        }
                    });

                    JSONArray multiOptions = question.optJSONArray("options");
                    final LinearLayout multiLayoutChild = (LinearLayout) itemView.findViewById(R.id.select_layout);
                    multiLayoutChild.removeAllViews();
                    if (multiOptions != null && multiOptions.length() > 0) {
                        // Child questions of every selected option are shown together, in option
                        // order.
                        JSONArray childQuestions = new JSONArray();
                        for (int j = 0; j < multiOptions.length(); j++) {
                            JSONObject option = multiOptions.optJSONObject(j);
                            if (option != null) {
                                CustomSelectButton content = new CustomSelectButton(context);

                                final boolean selected = hasOptionId(question.optString("user_answer"), option.optInt("id") + "");

                                if (selected) {
                                    JSONArray childs = option.optJSONArray("childs");
                                    if (childs != null && childs.length() > 0) {
                                        for (int k = 0; k < childs.length(); k++) {
                                            JSONObject newObj = childs.optJSONObject(k);
                                            if (newObj != null) {
                                                childQuestions.put(newObj);
                                            }
                                        }
                                    }
                                }
                                content.setIcon(selected ? R.drawable.form_check_sq_on
                                        : R.drawable.form_check_sq_off1, 23, 23);
                                if (selected) {
                                    content.setTitle(option.optString("content"), "#7ab7fc", 15, false);
                                    content.setPrice("$" + option.optString("amount"), "#7ab7fc", 15, true, option.optString("amount") != "");
                                } else {
                                    content.setTitle(option.optString("content"), "#282828", 15, false);
                                    content.setPrice("$" + option.optString("amount"), "#282828", 15, true, option.optString("amount") != "");
                                }
                                content.setContentPadding(15, 0, 0, 0);
                                final View.OnClickListener multiListener = new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        if (replyLocked) {
                                            return;
                                        }
                                        if (question.optBoolean("isSkipQuestion")) {
                                            return;
                                        }
                                        // Multi clicks only add or remove ids; unlike radio
                                        // clicks, no jump is applied here.
                                        String answer = question.optString("user_answer");
                                        if (selected) {
                                            // Removal drops the entry equal to the id, together
                                            // with its comma.
                                            answer = removeOptionId(answer, option.optInt("id") + "");
                                        } else {
                                            // The first id has no leading comma: empty plus 5
                                            // gives "5", "5" plus 8 gives "5,8".
                                            if (answer.equalsIgnoreCase("")) {
                                                answer = answer + option.optInt("id");
                                            } else {
                                                answer = answer + "," + option.optInt("id");
                                            }

                                        }
                                        try {
                                            question.put("user_answer", answer);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        questionAdapter.notifyDataSetChanged();
                                    }
                                };
                                content.setOnClickListener(multiListener);
                                multiLayoutChild.addView(content);
                                //可选数量
                                int maxquota = option.optInt("maxquota", 0);
                                if (maxquota != 0) {
                                    final CustomNoticeCountView countView = new CustomNoticeCountView(context);
                                    countView.setRange(maxquota, option.optInt("minquota"));
                                    countView.setCurruntCountText(option.optInt("targetquota"));
                                    countView.setmRootViewVisibility(selected);
                                    countView.setMClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            int curruntCountTemp = countView.getCurruntCount();
                                            String num = curruntCountTemp + "";
                                            try {
                                                option.put("targetquota", num);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            questionAdapter.notifyDataSetChanged();
                                        }
                                    });
                                    multiLayoutChild.addView(countView);
                                }
                            }
                        }
                        View multiSelectChildLayoutLine = itemView.findViewById(R.id.childs_layout_line);
                        multiSelectChildLayoutLine.setVisibility(View.GONE);
                        LinearLayout multiChildLayout = (LinearLayout) itemView.findViewById(R.id.item_multiselect)
                                .findViewById(R.id.childs_layout);
                        multiChildLayout.removeAllViews();
                        if (childQuestions.length() > 0) {
                            multiSelectChildLayoutLine.setVisibility(View.VISIBLE);
                            for (int j = 0; j < childQuestions.length(); j++) {
                                multiChildLayout.addView(buildChildView(question, childQuestions,
                                        childQuestions.optJSONObject(j)));
                            }
                        }
                    }
                    if (isSkipMulti) {
                        multiLayout.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#F0F0F0"), 3));
                        multiRemarkEdit.setBackground(DrawableUtils.createDrawable(
                                Color.parseColor("#F0F0F0"), DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                        multiTopTitle.setText(questionLabel + question.optString("no")
                                + " (" + getString(R.string.skip_skipped) + ")");
                        multiTopRightText.setVisibility(View.VISIBLE);
                        multiSkipTipsLayout.setVisibility(View.GONE);
                    } else {
                        multiLayout.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#FFFFFF"), 3));
                        multiRemarkEdit.setBackground(DrawableUtils.createDrawable(
                                Color.parseColor("#FFFFFF"), DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                        multiTopTitle.setText(questionLabel + question.optString("no"));
                        multiTopRightText.setVisibility(View.GONE);
                        if (question.optInt("isskip") == 1) {
                            multiSkipTipsLayout.setVisibility(View.VISIBLE);
                        } else {
                            multiSkipTipsLayout.setVisibility(View.GONE);
                        }
                    }

                    if (question.optBoolean("isItemExpand")) {
                        multiTopRightText.setText(R.string.vod_read_more);
                        multiContentLayout.setVisibility(View.GONE);
                        multiTitle.setPadding(0, 0, 0, DensityUtils.dp2px(context, 20f));
                    } else {
                        multiTopRightText.setText(R.string.vod_retract);
                        multiContentLayout.setVisibility(View.VISIBLE);
                        multiTitle.setPadding(0, 0, 0, 0);
                    }
                    break;
                case TYPE_REMARK:
                    final boolean isSkipRemark = question.optBoolean("isSkipQuestion");
                    View remarkLayout = itemView.findViewById(R.id.item_remark);
                    remarkLayout.setVisibility(View.VISIBLE);
                    TextView remarkTitle = (TextView) itemView.findViewById(R.id.title_other_remark);
                    remarkTitle.setText(question.optString("question"));
                    EditText editText = (EditText) itemView.findViewById(R.id.other_remark_edit);
                    // The main field is bound to user_answer and the second to user_remark of the
                    // same question.
                    bindEditText(editText, question, "user_answer");
                    editText.setEnabled(!replyLocked);
                    EditText itemRemarkEdit = (EditText) itemView.findViewById(R.id.item_remark)
                            .findViewById(R.id.other_remark);
                    bindEditText(itemRemarkEdit, question, "user_remark");
                    itemRemarkEdit.setEnabled(!replyLocked);
                    // Locked disables both fields; otherwise a skipped question disables them.
                    if (!replyLocked) {
                        editText.setEnabled(!isSkipRemark);
                        itemRemarkEdit.setEnabled(!isSkipRemark);
                    }
                    TextView remarkTopTitle = (TextView) itemView.findViewById(R.id.remark_top_title);
                    RelativeLayout remarkContentLayout = (RelativeLayout) itemView.findViewById(R.id.remark_content_layout);

                    TextView remarkTopRightText = (TextView) itemView.findViewById(R.id.remark_top_right);
                    remarkTopRightText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (question.optBoolean("isItemExpand")) {
                                    question.put("isItemExpand", false);
                                } else {
                                    question.put("isItemExpand", true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            questionAdapter.notifyDataSetChanged();
                        }
                    });
                    //提示-跳题说明
                    RelativeLayout remarkSkipTipsLayout = (RelativeLayout) itemView.findViewById(R.id.remark_top_tips_layout);
                    remarkSkipTipsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMessageDialog(getString(R.string.skip_question_tip), null, null);
                        }
                    });

                    if (isSkipRemark) {
                        remarkLayout.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#F0F0F0"), 3));
                        itemRemarkEdit.setBackground(DrawableUtils.createDrawable(
                                Color.parseColor("#F0F0F0"), DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                        remarkTopTitle.setText(questionLabel + question.optString("no")
                                + " (" + getString(R.string.skip_skipped) + ")");
                        remarkTopRightText.setVisibility(View.VISIBLE);
                        remarkSkipTipsLayout.setVisibility(View.GONE);
                    } else {
                        remarkLayout.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#FFFFFF"), 3));
                        itemRemarkEdit.setBackground(DrawableUtils.createDrawable(
                                Color.parseColor("#FFFFFF"), DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                        remarkTopTitle.setText(questionLabel + question.optString("no"));
                        remarkTopRightText.setVisibility(View.GONE);
                        if (question.optInt("isskip") == 1) {
                            remarkSkipTipsLayout.setVisibility(View.VISIBLE);
                        } else {
                            remarkSkipTipsLayout.setVisibility(View.GONE);
                        }
                    }
                    if (question.optBoolean("isItemExpand")) {
                        remarkTopRightText.setText(R.string.vod_read_more);
                        remarkContentLayout.setVisibility(View.GONE);
                        remarkTitle.setPadding(0, 0, 0, DensityUtils.dp2px(context, 20f));
                    } else {
                        remarkTopRightText.setText(R.string.vod_retract);
                        remarkContentLayout.setVisibility(View.VISIBLE);
                        remarkTitle.setPadding(0, 0, 0, 0);
                    }
                    break;
                // Lists the notice files with name, size and an icon chosen from the URL.
                case TYPE_ANNEX:
                    itemView.findViewById(R.id.item_annex).setVisibility(View.VISIBLE);
                    JSONArray annexArray = question.optJSONArray("options");
                    if (annexArray != null && annexArray.length() > 0) {
                        LinearLayout annexListLayout = (LinearLayout) itemView.findViewById(R.id.annex_list_layout);
                        annexListLayout.removeAllViews();
                        annexListLayout.setBackgroundColor(Color.parseColor("#F1FBFF"));
                        for (int j = 0; j < annexArray.length(); j++) {
                            final JSONObject file = annexArray.optJSONObject(j);
                            if (file != null) {
                                CustomSelectButton content = new CustomSelectButton(context);
                                content.setTitle(file.optString("name"), "#282828", 15, true);
                                content.setSubtitle(file.optString("size"), "#5E575F", 13, true);
                                content.setImageSize(28, 28);
                                content.getImageView().setImageResource(getFileIcon(file.optString("url")));
                                content.setContentPadding(8, 0, 8, 0);
                                // The divider under the last file is hidden.
                                content.setDriverVisibility(j == annexArray.length() - 1 ? View.GONE : View.VISIBLE);
                                content.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            String fileUrl = file.optString("url");
                                            // pdf, xls and doc links go through the open-file
                                            // dialog; other links open in another app, and any
                                            // failure, such as no app to open it, shows a toast.
                                            if (fileUrl.contains(".pdf") || fileUrl.contains(".xls") ||
                                                    fileUrl.contains(".doc")) {
                                                showOpenFileDialog(fileUrl);
                                            } else {
                                                Uri data = Uri.parse(file.optString("url"));
                                                intent.setData(data);
                                                context.startActivity(intent);
                                            }
                                        } catch (Exception e) {
                                            ToastUtils.show("無效地址");
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                annexListLayout.addView(content);
                                content.setBackground(DrawableUtils.createRoundedDrawable(context, Color.parseColor("#F1FBFF"), 3));
                            }
                        }
                    }
                    break;
                case TYPE_DOT:
                    View dotLayout = itemView.findViewById(R.id.notice_dot);
                    if (RequestParams.getInstance(context).getUserType() == 2) {
                        dotLayout.setVisibility(View.GONE);
                    } else {
                        dotLayout.setVisibility(View.GONE);
                    }
                    // Only the divider's shadow is shown; its dot layout stays hidden.
                    itemView.findViewById(R.id.layout_dot_shadow).setVisibility(View.VISIBLE);
                    dotLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The new showChildQuestions value takes effect at the next
                            // loadQuestions.
                            showChildQuestions = !showChildQuestions;
                            listView.getPrototype().setSelection(2);
                        }
                    });
                    break;
            }
            // Runs on every bind, so the total follows the change that caused the redraw.
            refreshTotalMoney();
        }
    }

    /**
     * Marks the questions after question from and before question pos as skipped and clears their
     * answers; pos -1 skips every later one. First it clears skip and collapse flags from from's
     * row on and re-applies the jumps of answered later questions by recursion. With rows annex,
     * divider and questions 1 to 6 at indexes 2 to 7, from 2 and pos 5 reset rows from index 3,
     * re-apply the jumps of 5 and 6, then skip 3 and 4.
     */
    public void applySkipLogic(int from, int pos) {
        ArrayList<Integer> skipList = new ArrayList<>();
        if (pos == -1) {
            for (int i = from + 1; i < questionItems.length() + 1; i++) {
                skipList.add(i);
            }
        } else {
            for (int i = from + 1; i < pos; i++) {
                skipList.add(i);
            }
        }
        ArrayList<Integer> resetList = new ArrayList<>();
        if (pos != -1) {
            // pos 0 means the chosen option has no jump, so every question after from is
            // re-checked.
            if (pos == 0) {
                for (int i = from + 1; i < questionItems.length(); i++) {
                    resetList.add(i);
                }
            } else {
                for (int i = pos; i < questionItems.length(); i++) {
                    resetList.add(i);
                }
            }
        }

        int startPos = 0;
        // from 0 resets from the first row; otherwise from the last row whose no equals from.
        if (from != 0) {
            for (int i = 0; i < questionItems.length(); i++) {
                if (from == questionItems.optJSONObject(i).optInt("no")) {
                    startPos = i;
                }
            }
        }
        for (int i = startPos; i < questionItems.length(); i++) {
            try {
                questionItems.optJSONObject(i).put("isSkipQuestion", false);
                questionItems.optJSONObject(i).put("isItemExpand", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 跳转
        for (int i = 0; i < resetList.size(); i++) {
            // Only answered questions whose chosen option carries skipQuestionNo re-apply their
            // jump, together with the jumps of their chosen children.
            for (int j = 0; j < questionItems.length(); j++) {
                if (resetList.get(i) == questionItems.optJSONObject(j).optInt("no")) {
                    JSONObject questionSkip = questionItems.optJSONObject(j);
                    String user_answer = questionSkip.optString("user_answer");
                    JSONArray questionItemsTemp = questionSkip.optJSONArray("options");
                    if (!TextUtils.isEmpty(user_answer) && questionItemsTemp!= null) {
                        for (int k = 0;k<questionItemsTemp.length();k++) {
                            JSONObject choiceItem = questionItemsTemp.optJSONObject(k);
                            if (hasOptionId(user_answer, choiceItem.optString("id")) && choiceItem.has("skipQuestionNo")) {
                                applySkipLogic(questionSkip.optInt("no"),choiceItem.optInt("skipQuestionNo"));
                                JSONArray childItems = choiceItem.optJSONArray("childs");
                                if (childItems != null&&childItems.length()>0) {
                                    for (int n = 0; n < childItems.length(); n++){
                                        JSONObject child = childItems.optJSONObject(n);
                                        String childAnswer = child.optString("user_answer");
                                        JSONArray skipItems = child.optJSONArray("options");
                                        if (skipItems != null) {
                                            for (int m=0; m < skipItems.length(); m++) {
                                                JSONObject question = skipItems.optJSONObject(m);
                                                if (hasOptionId(childAnswer, question.optInt("id") + "") && question.has("skipQuestionNo")) {
                                                    if (question.optBoolean("skipChild")) {
                                                        applySkipToChildren(childItems,
                                                                child.optInt("no"),
                                                                question.optInt("skipQuestionNo"));
                                                    } else {
                                                        applySkipLogic(questionSkip.optInt("no"), question.optInt("skipQuestionNo"));
                                                        applySkipToChildren(childItems,
                                                                child.optInt("no"),
                                                                child.optInt("no"));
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
            }
        }

        // 清空
        for (int i = 0; i < skipList.size(); i++) {
            // The scan starts at index from, so question n is found only at index from or later;
            // in the example above question n sits at index n+1.
            for (int j = from; j < questionItems.length(); j++) {
                if (skipList.get(i) == questionItems.optJSONObject(j).optInt("no")) {
                    try {
                        JSONObject question = questionItems.optJSONObject(j);
                        question.put("isSkipQuestion", true);
                        // A skipped question is collapsed and cleared, along with user_answer on
                        // each option and each child question.
                        question.put("isItemExpand", true);
                        question.put("user_answer", "");
                        JSONArray options = question.optJSONArray("options");
                        if (options != null) {
                            for (int k = 0; k < options.length(); k++) {
                                options.optJSONObject(k).put("user_answer","");
                                JSONArray childs = options.optJSONObject(k).optJSONArray("childs");
                                if (childs != null) {
                                    for (int m = 0; m < childs.length(); m++) {
                                        try {
                                            childs.optJSONObject(m).put("user_answer", "");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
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

    /**
     * Same skip rule within one option's children: children numbered after from and before pos are
     * skipped and cleared, and pos -1 means all later ones. Flags are reset from index from to the
     * end first; with children numbered 1 up at indexes 0 up, that starts at the child after from.
     * For children 1 to 5, from 2 and pos 5 skip 3 and 4; pos equal to from only resets.
     */
    public void applySkipToChildren(JSONArray childQuestions, int from, int pos) {
        ArrayList<Integer> skipList = new ArrayList<>();
        if (pos == -1) {
            for (int i = from + 1; i < childQuestions.length() + 1; i++) {
                skipList.add(i);
            }
        } else {
            for (int i = from + 1; i < pos; i++) {
                skipList.add(i);
            }
        }
        for (int i = from; i < childQuestions.length(); i++) {
            try {
                childQuestions.optJSONObject(i).put("isSkipQuestion", false);
                childQuestions.optJSONObject(i).put("isItemExpand", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < skipList.size(); i++) {
            for (int j = from; j < childQuestions.length(); j++) {
                if (skipList.get(i) == childQuestions.optJSONObject(j).optInt("no")) {
                    try {
                        JSONObject question = childQuestions.optJSONObject(j);
                        question.put("isSkipQuestion", true);
                        question.put("isItemExpand", true);
                        question.put("user_answer", "");
                        JSONArray options = question.optJSONArray("options");
                        if (options != null) {
                            for (int k = 0; k < options.length(); k++) {
                                options.optJSONObject(k).put("user_answer","");
                                JSONArray childs = options.optJSONObject(k).optJSONArray("childs");
                                if (childs != null) {
                                    for (int m = 0; m < childs.length(); m++) {
                                        try {
                                            childs.optJSONObject(m).put("user_answer", "");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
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

    /**
     * Appends to an existing entry for the same id after a comma, so "3" then "5" gives "3,5", and
     * overwrites its remark; a new id gets a new entry.
     */
    protected void addMultiAnswer(int verNo, String answer, String remark) {
        NoticeTeacherReplyData data = null;
        for (NoticeTeacherReplyData item : replyData) {
            if (item.question == verNo) {
                data = item;
                break;
            }
        }
        if (data == null) {
            data = new NoticeTeacherReplyData();
            data.question = verNo;
            data.answer = answer;
            data.remark = remark;
            replyData.add(data);
        } else {
            data.answer = data.answer + "," + answer;
            data.remark = remark;
        }
    }

    /**
     * Overwrites the answer of an existing entry for the id or adds one; a null remark keeps the
     * previous remark.
     */
    protected void setSingleAnswer(int verNo, String answer, String remark) {
        NoticeTeacherReplyData data = null;
        for (NoticeTeacherReplyData item : replyData) {
            if (item.question == verNo) {
                data = item;
                break;
            }
        }
        if (data == null) {
            data = new NoticeTeacherReplyData();
            data.question = verNo;
            data.answer = answer;
            if (remark != null) {
                data.remark = remark;
            }
            replyData.add(data);
        } else {
            data.answer = answer;
            if (remark != null) {
                data.remark = remark;
            }
        }
    }

    /**
     * Removes any entry for the id and adds a new one at the end. The break right after remove
     * stops the for-each before it steps on the changed list.
     */
    protected void replaceAnswer(int verNo, String answer, String remark) {
        NoticeTeacherReplyData data = new NoticeTeacherReplyData();
        for (NoticeTeacherReplyData item : replyData) {
            if (item.question == verNo) {
                replyData.remove(item);
                break;
            }
        }
        data.question = verNo;
        data.answer = answer;
        if (remark != null) {
            data.remark = remark;
        }
        replyData.add(data);
    }

    /**
     * Shows the annex footer only when hasAnnex is 1, set up for reading or uploading by
     * replyLocked. Locked: read-only title, no description or add button, and the whole section
     * hidden when there are no files. Unlocked: upload title, the annexDescription text and the
     * add button. Each call sets a fresh adapter over annexFiles.
     */
    private void refreshAnnexSection() {
        if (replyDetail == null) {
            return;
        }
        final LinearLayout contentLayout = (LinearLayout) uploadView.findViewById(R.id.content_layout);
        TextView titleTv = (TextView) uploadView.findViewById(R.id.title_tv);
        TextView descTv = (TextView) uploadView.findViewById(R.id.desc_tv);
        TextView addTv = (TextView) uploadView.findViewById(R.id.add_tv);
        if (replyDetail.optInt("hasAnnex") == 1) {
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.GONE);
            return;
        }
        if (replyLocked) {
            titleTv.setText(R.string.notice_information);
            descTv.setVisibility(View.GONE);
            addTv.setVisibility(View.GONE);
            if (annexFiles == null || annexFiles.length() == 0) {
                contentLayout.setVisibility(View.GONE);
            }
        } else {
            titleTv.setText(R.string.notice_upload_information);
            descTv.setVisibility(View.VISIBLE);
            descTv.setText(replyDetail.optString("annexDescription"));
            addTv.setVisibility(View.VISIBLE);
        }

        final NoScrollListView listView = (NoScrollListView) uploadView.findViewById(R.id.listView);
        listView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return annexFiles == null ? 0 : annexFiles.length();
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
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_notice_cos_file, null);
                }
                LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.content_layout);
                // The last row gets rounded bottom corners to close the card.
                if (position == annexFiles.length() - 1) {
                    layout.setBackground(DrawableUtils.createDrawable(Color.parseColor("#F1FBFF"),
                            DrawableUtils.getCornerRadii(context, 3, DrawableUtils.CornerPosition.BOTTOM_ALL)));
                } else {
                    layout.setBackgroundColor(Color.parseColor("#F1FBFF"));
                }
                TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                TextView sizeTv = (TextView) convertView.findViewById(R.id.size_tv);
                ImageView imageIv = (ImageView) convertView.findViewById(R.id.image_iv);
                ImageView deleteIv = (ImageView) convertView.findViewById(R.id.delete_img);
                if (!replyLocked) {
                    deleteIv.setVisibility(View.VISIBLE);
                } else {
                    deleteIv.setVisibility(View.GONE);
                }
                // Removes the file at this row and redraws the list; the button shows only while
                // unlocked.
                deleteIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        annexFiles.remove(position);
                        notifyDataSetChanged();
                    }
                });
                final JSONObject file = annexFiles.optJSONObject(position);
                final String fileName = file.optString("name");
                nameTv.setText(fileName);
                // Image detection goes by the file name here, not the URL.
                if (isImageFile(fileName)) {
                    imageIv.setImageResource(R.drawable.file_upload_jpg);
                } else {
                    imageIv.setImageResource(R.drawable.file_upload_doc);
                }
                // size is read as a long and formatted by FileUtil.formatFileSize.
                sizeTv.setText(FileUtil.formatFileSize(file.optLong("size")));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isImageFile(fileName)) {
                            ImageViewerPopup popup = new ImageViewerPopup(context, 0);
                            popup.setUrl(file.optString("url"));
                            popup.show(v);
                        } else {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri data = Uri.parse(file.optString("url"));
                                intent.setData(data);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                ToastUtils.show("無效地址");
                                e.printStackTrace();
                            }
                        }
                    }
                });
                return convertView;
            }
        });
    }

    /**
     * Offers two ways to open a document URL. Item 1 hands the URL straight to another app. Item 2
     * opens PDFs in BaseWebViewActivity through a web PDF viewer page and other files through an
     * online document viewer, each with the file URL appended after a base address passed through
     * AppConfig.local. The dialog closes after either choice.
     */
    public void showOpenFileDialog(final String fileUrl) {
        final NoticeReplyActivity self = this;
        CommonBottomMenuDialog dialog1 = new CommonBottomMenuDialog(context, R.layout.dialog_notice_open_file);
        dialog1.setItemSelectListener(new CommonBottomMenuDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int itemid) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                switch (itemid) {
                    case R.id.dialog_item1:
                        intent.setData(Uri.parse(fileUrl));
                        self.context.startActivity(intent);
                        break;

                    case R.id.dialog_item2:
                        if (fileUrl.contains(".pdf")) {
                            Intent intent1 = new Intent(self.context, BaseWebViewActivity.class);
                            intent1.putExtra("url", com.model.AppConfig.local("https://cos.schoolnotice.example/pdfViewer/viewer.html?file=") + fileUrl);
                            intent1.putExtra("isFinish", true);
                            self.context.startActivity(intent1);
                        } else {
                            intent.setData(Uri.parse(com.model.AppConfig.local("http://docs.google.com/gview?embedded=true&url=") + fileUrl));
                            self.context.startActivity(intent);
                        }
                        break;
                }
                dialog1.dismiss();
            }
        });
        dialog1.show();
    }
}
