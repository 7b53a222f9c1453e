/*
 * Plays one on-demand video in SuperPlayerView and surrounds it with a detail header, tag chips,
 * tabbed pages, timed on-screen barrages and in-video question pop-ups. Startup is a chain of
 * server tasks whose results all come back through onResult2. The video file record replaces the
 * intent's JSON, an optional question list is loaded next, and then the detail UI is built, the
 * first barrage window is requested and a play signature is fetched to start playback. While the
 * video plays, onCurrentTime acts as the clock: it shows the barrages stored for that second in
 * barrageMap, requests the next barrage window and opens any question whose playTime matches.
 * Shared fields such as questionShowing, suppressQuestionPopup, wasPaused and draftText coordinate
 * the input dialog, the question dialog and player pause and resume across these callbacks, and
 * progress is reported at most once, at play end or on destroy.
 */
package com.calberio.ai.vod;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.github.penfeizhou.animation.FrameAnimationDrawable;
import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.apng.decode.APNGDecoder;
import com.github.penfeizhou.animation.loader.AssetStreamLoader;
import com.google.android.material.appbar.AppBarLayout;
import com.calberio.ai.BaseActivity;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.vod.dialog.ReplyDialog;
import com.calberio.ai.vod.dialog.VodQrCodeDialog;
import com.calberio.ai.vod.dialog.VodQuestionDialog;
import com.calberio.ai.vod.fragment.VodArticleFragment;
import com.calberio.ai.vod.fragment.VodBarrageFragment;
import com.calberio.ai.vod.fragment.VodDetailRelatedFragment;
import com.calberio.ai.vod.fragment.VodQuestionFragment;
import com.calberio.ai.vod.fragment.VodRelatedFragment;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask.TaskType;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.liteav.demo.play.SuperPlayerGlobalConfig;
import com.tencent.liteav.demo.play.SuperPlayerModel;
import com.tencent.liteav.demo.play.SuperPlayerVideoId;
import com.tencent.liteav.demo.play.SuperPlayerView;
import com.utils.CommonUtils;
import com.utils.KeyboardObserver;
import com.utils.StatusBarUtil;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ScrollViewPager;
import com.utils.widget.ZFlowLayout;
import com.utilslibrary.DialogUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the server tasks it starts with itself as target and as the player
 * view's callback, so most state changes arrive through onResult2 and the SuperPlayerView
 * callbacks below.
 */
public class SuperPlayerActivity extends BaseActivity implements OnClickListener, SuperPlayerView.OnSuperPlayerViewCallback {
    private static final String TAG = "SuperPlayerActivity";
    public SuperPlayerView playerView;
    /**
     * videoInfo starts as the intent's "data" JSON and is replaced by the GetVideoFile response,
     * and the like and bookmark toggles write into it. barrageMap holds the latest barrage window,
     * keyed by play second as a string, each value an array of barrage objects.
     */
    private JSONObject videoInfo, barrageMap, userInfo;
    private String videoId, fileId, playRecordId;
    private List<String> pageTitles;
    private ArrayList<Fragment> fragments;
    private AppBarLayout appBarLayout;
    private XTabLayout tabLayout;
    private ScrollViewPager viewPager;
    String[] tabTitles;
    /**
     * hasQuestion, hasBarrageFlag and canManageVideo are true only when the video record holds 1
     * in hasQuestion, hasBarrage and video_management; danmakuEnabled is true only when offSwitch
     * is 2.
     */
    private boolean hasQuestion;
    private boolean hasBarrageFlag;
    private boolean danmakuEnabled;
    /**
     * Holds the "list" array of the question-list response (or whatever setBarrageList passes). It
     * is scanned every second for an entry whose playTime matches, and stays null if that request
     * fails.
     */
    private JSONArray barrageList;
    /**
     * Read from the intent with a default of true and handed to the player view in initView.
     */
    private boolean isBackOpenWindows;
    private boolean canManageVideo;
    /**
     * Shown after the barrage tab title; updateBarrageCount keeps it at zero or above.
     */
    private int barrageCount;
    /**
     * Length in seconds of each barrage window requested by loadBarrages; 300 when the video
     * record has no barrageIntervalTime.
     */
    private int barrageIntervalTime;
    /**
     * Set by onStartPlay. Until then onCurrentTime does no per-second work and the input dialog
     * refuses to send.
     */
    private boolean playbackStarted = false;
    /**
     * True while a question dialog is on screen; it blocks further questions and the input dialog,
     * and stops onResume from restarting playback.
     */
    private boolean questionShowing;
    /**
     * Set whenever a question dialog closes; the next onCurrentTime tick skips all per-second work
     * and clears the flag one second later, so the second that raised the question does not raise
     * it again.
     */
    private boolean suppressQuestionPopup = false;
    /**
     * Last absolute position reported by onCurrentTime; used as the send time of barrages and as
     * the base of the 15-second skips.
     */
    public long currentPlayTime;

    private LinearLayout replyLayout;
    private EditText barEdit, barrageEdit;
    private TextView sendView, barrageSendView;
    private LoadingDialog loadingDialog8;
    private ZFlowLayout tagLayout;
    private List<View> flowViews;
    private JSONArray flowItems;
    private TextView titleView, viewCountView, likeView, bookmarkView, shareView;
    /**
     * Unsent barrage text shared by the input dialog and both inline edit boxes; every successful
     * send resets it to an empty string.
     */
    private String draftText;
    /**
     * Last play second processed by onCurrentTime, so repeated callbacks within the same second
     * are ignored; -1 lets second 0 be processed.
     */
    private long lastBarrageTime = -1;
    /**
     * Total length from onCurrentTime; 0 until the first tick, which disables progress reports and
     * the clamp of playbackPosition.
     */
    private long duration;
    /**
     * Display text of the barrage being sent, prefixed with the vod_my label; shown locally only
     * after the send task succeeds.
     */
    private String pendingBarrageText;
    /**
     * Whether the player was in play state 2 when the input dialog opened; closing or sending
     * resumes playback only when this is false.
     */
    private boolean wasPaused = false;
    private ImageView replyHeadImg;
    /**
     * Receives keyboard show and hide events from the KeyboardObserver set up in onCreate;
     * populateVideoDetails sets it to the barrage fragment.
     */
    private SoftKeyboardListener keyboardListener;
    ReplyDialog barrageInputDialog;
    VodQuestionDialog questionDialog;
    /**
     * Start second of the next barrage window to request. After each loaded window it points 5
     * seconds before that window's end, and seeks or play end reset it.
     */
    private int playbackPosition = 0;
    /**
     * Set on the first onPlayEnd so the progress report is not sent again there or in onDestroy.
     */
    private boolean playEnded;
    /**
     * Consecutive failed barrage-list loads; retries stop once it reaches 3 and it goes back to 0
     * on success.
     */
    private int retryCount = 0;

    /**
     * Callback contract through which the activity forwards soft keyboard events to the barrage
     * page.
     */
    public interface SoftKeyboardListener {
        void onKeyboardShown(int height);
        void onKeyboardHidden();
    }

    /**
     * Binds views and listeners. It reads videoInfo (title, isPublicVideo, and qrcode on share),
     * so it must run after onCreate has parsed the intent JSON, and it ends by writing the global
     * float-window config.
     */
    @SuppressLint("WrongViewCast")
    private void initView() {
        loadingDialog8 = new LoadingDialog(this);
        playerView = findViewById(R.id.superVodPlayerView);
        int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // Gives the player a 16:9 box at full width: a 1080-pixel-wide screen gives 607.5,
        // truncated to 607.
        int height = (int) (screenWidth * 0.5625);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        playerView.setLayoutParams(layoutParams);
        playerView.setIsBackOpenWindows(isBackOpenWindows);
        playerView.setPlayerViewCallback(this);
        JSONObject currentUser = null;
        replyHeadImg = findViewById(R.id.reply_head_img);
        // User type 3 takes the user from the stored info's "user" object and other types from
        // getCurrentUser; getUserHeadImage and onCreate repeat the same lookup.
        if (RequestParams.getInstance(this).getUserType() == 3) {
            JSONObject tempAccount = RequestParams.getInstance(this).loadUserInfo();
            if (tempAccount != null) {
                currentUser = tempAccount.optJSONObject("user");
            }
        } else {
            currentUser = RequestParams.getInstance(this).getCurrentUser();
        }
        if (currentUser != null) {
            ImageLoader2.loadImage(currentUser.optString("head_img"), replyHeadImg, ImageLoader2.STYLE_HEAD);
        }

        replyLayout = findViewById(R.id.reply_layout);
        replyLayout.setBackground(DrawableUtils.createBackground(this, 50, Color.WHITE, Color.parseColor("#6f90a2"), 2));
        barEdit = findViewById(R.id.bar_edit);
        sendView = findViewById(R.id.send_tv);
        barEdit = findViewById(R.id.bar_edit);
        // The inline box never takes focus or shows a cursor, and the action-mode callback returns
        // false so no text-selection menu opens; taps open the ReplyDialog instead.
        barEdit.setFocusable(false);
        barEdit.setCursorVisible(false);
        barEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        barEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openBarrageInput();
            }
        });
        replyLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openBarrageInput();
            }
        });
        sendView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty inline box opens the dialog. Otherwise the text is sent directly with
                // the current second, and both boxes and the draft are cleared.
                if (TextUtils.isEmpty(barEdit.getText().toString())) {
                    openBarrageInput();
                } else {
                    // For text "hi" this builds a leading space, the vod_my label, a full-width
                    // colon and "hi", the same format used for barrages from the server.
                    pendingBarrageText = " " + getString(R.string.vod_my) + "：" + barEdit.getText().toString();
                    sendBarrage(barEdit.getText().toString(), currentPlayTime + "");
                    barEdit.setText("");
                    if (barrageEdit != null) {
                        barrageEdit.setText("");
                    }
                    draftText = "";
                }
            }
        });
        appBarLayout = findViewById(R.id.head_layout);
        titleView = findViewById(R.id.title_tv);
        tagLayout = findViewById(R.id.tag_class_layout);
        viewCountView = findViewById(R.id.resume_tv);
        likeView = findViewById(R.id.like_tv);
        bookmarkView = findViewById(R.id.bookmark_tv);
        shareView = findViewById(R.id.share_tv);
        shareView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share dialog uses the video's qrcode field and the title currently shown.
                VodQrCodeDialog videoQrCodeDialog = new VodQrCodeDialog(context, videoInfo.optString("qrcode"), titleView.getText().toString(), 1);
                videoQrCodeDialog.show();
            }
        });
        titleView.setText(videoInfo.optString("fileName"));
        // Only public videos keep the title's compound drawable; the GetVideoFile handler sets or
        // clears it again from the server record.
        if (!"1".equals(videoInfo.optString("isPublicVideo"))) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);
        configureFloatWindow();
    }

    /**
     * The outcome arrives in onResult2 as TaskType_Video_SendBarrage, where the local display, the
     * count and barrageMap are updated.
     */
    private void sendBarrage(String text, String playTime) {
        HashMap<String, Object> params = RequestParams.buildSendBarrageParams(videoId, text, playTime);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private int getRunningTaskCount() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(10);
        return taskInfos.size();
    }

    private void requestCameraPermissions() {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissions.size() != 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 100);
        }
    }

    private void goHome() {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    private void loadVideoStatus() {
        if (videoInfo == null) {
            return;
        }
        HashMap<String, Object> params =
                RequestParams.updateVideoStatusParams(videoId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Builds the player model from videoInfo's appId, fileId and fileName plus the signature from
     * the server; any exception thrown here shows a short "Error" toast instead of playing.
     */
    private void playVideo(String psign) {
        SuperPlayerModel model = new SuperPlayerModel();
        try {
            model.appId = videoInfo.optInt("appId");
            SuperPlayerVideoId videoId = new SuperPlayerVideoId();
            videoId.fileId = videoInfo.optString("fileId");
            videoId.pSign = psign;
            model.videoId = videoId;
            model.title = videoInfo.optString("fileName");
            playerView.playWithModel(model);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows only the first twoLineViewCount tags followed by a "read more" link. Tapping the link
     * calls collapseTags, and the two methods pass the same counts back and forth.
     */
    private void expandTags(int twoLineViewCount, int expandLineViewCount) {
        flowViews.clear();
        for (int i = 0; i < twoLineViewCount; i++) {
            // Each tap inflates fresh chip views from flowItems, because setChildren is given the
            // rebuilt flowViews list.
            TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            textView.setText(flowItems.optJSONObject(i).optString("name"));
            textView.setBackground(DrawableUtils.createBackground(context, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            flowViews.add(textView);
        }
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
        textView.setText(R.string.vod_read_more);
        textView.setTextColor(Color.parseColor("#00ade1"));
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseTags(twoLineViewCount, expandLineViewCount);
            }
        });
        flowViews.add(textView);
        tagLayout.setChildren(flowViews);
    }

    /**
     * Flattens the video's phase, course, category and unit names, in that order, into flowItems,
     * renders every chip, and after the first layout cuts the list down when it spans more than
     * two lines.
     */
    private void buildTagItems() {
        flowItems = new JSONArray();
        try {
            if (!TextUtils.isEmpty(videoInfo.optString("phaseNames"))) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", videoInfo.optString("phaseNames"));
                flowItems.put(jsonObject);
            }
            if (!TextUtils.isEmpty(videoInfo.optString("courseName"))) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", videoInfo.optString("courseName"));
                flowItems.put(jsonObject);
            }
            // Each string in categoryList and unitList becomes its own chip; a missing or empty
            // array adds none.
            if (videoInfo.optJSONArray("categoryList") != null && videoInfo.optJSONArray("categoryList").length() > 0) {
                for (int i = 0; i < videoInfo.optJSONArray("categoryList").length(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", videoInfo.optJSONArray("categoryList").optString(i));
                    flowItems.put(jsonObject);
                }
            }
            if (videoInfo.optJSONArray("unitList") != null && videoInfo.optJSONArray("unitList").length() > 0) {
                for (int i = 0; i < videoInfo.optJSONArray("unitList").length(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", videoInfo.optJSONArray("unitList").optString(i));
                    flowItems.put(jsonObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        flowViews = new ArrayList<>();
        for (int i = 0; i < flowItems.length(); i++) {
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            textView.setText(flowItems.optJSONObject(i).optString("name"));
            textView.setBackground(DrawableUtils.createBackground(context, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            flowViews.add(textView);
        }
        tagLayout.setChildren(flowViews);

        // The listener removes itself first, so it runs only on the first layout pass, once
        // tagLayout can report how many lines and views it used.
        tagLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                tagLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int lineCount = tagLayout.getLineCount();
                int twoLineViewCount = tagLayout.getTwoLineViewCount();
                int expandLineViewCount = tagLayout.getExpandLineViewCount();
                // With two lines or fewer every tag stays visible and no link is added.
                if (lineCount > 2) {
                    expandTags(twoLineViewCount, expandLineViewCount);
                }
            }
        });
    }

    /**
     * Sends 2 when danmaku is on and 1 otherwise, the same encoding that the GetVideoFile handler
     * reads from offSwitch.
     */
    private void updateDanmakuSwitch() {
        HashMap<String, Object> params =
                RequestParams.createVideoOffSwitchParams(videoId,danmakuEnabled? 2 : 1);
        RequestParams.getInstance(this).startTask(params, this);
    }
    /**
     * Shows expandLineViewCount tags followed by a retract link whose tap returns to the shorter
     * list built by expandTags.
     */
    private void collapseTags(int twoLineViewCount, int expandLineViewCount) {
        flowViews.clear();
        for (int i = 0; i < expandLineViewCount; i++) {
            TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            textView.setText(flowItems.optJSONObject(i).optString("name"));
            textView.setBackground(DrawableUtils.createBackground(context, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            flowViews.add(textView);
        }
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
        textView.setText(R.string.vod_retract);
        textView.setTextColor(Color.parseColor("#00ade1"));
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expandTags(twoLineViewCount, expandLineViewCount);
            }
        });
        flowViews.add(textView);
        tagLayout.setChildren(flowViews);
    }

    /**
     * Builds the header and the tab pages. fragments and pageTitles are appended in lockstep
     * because the pager adapter reads both by the same index.
     */
    private void populateVideoDetails() {
        appBarLayout.setVisibility(View.VISIBLE);
        // The counter line joins pvCount, the vod_seen_num label, a separator dot and the relative
        // time of createTime.
        viewCountView.setText(videoInfo.optString("pvCount") + getString(R.string.vod_seen_num) + "．" + CommonUtils.formatTimeAgo(this, videoInfo.optString("createTime")));
        buildTagItems();
        updateLikeButton();
        updateBookmarkButton();
        // The danmaku switch is shown only for videos with barrages, and its checked state is set
        // only then.
        playerView.setDanmakuSwitchShow(hasBarrageFlag);
        if (hasBarrageFlag) {
            playerView.setDanmakuSwitchCheck(danmakuEnabled);
        }
        // tabTitles[n] always labels the n-th possible page even when earlier pages are skipped,
        // so without barrages page 1 is the question page titled tabTitles[2].
        tabTitles = getResources().getStringArray(R.array.vod_detail_tabs);
        pageTitles = new ArrayList<>();
        fragments = new ArrayList<>();
        fragments.add(VodDetailRelatedFragment.newInstance(videoInfo.toString(), videoId));
        pageTitles.add(tabTitles[0]);
        // When barrages exist their page is always index 1; updateBarrageCount and the page
        // listener below rely on that position.
        if (hasBarrageFlag) {
            VodBarrageFragment barrageFragment = VodBarrageFragment.newInstance(videoId, videoInfo.optString("createUserId"));
            barrageFragment.setShowMine(canManageVideo);
            setKeyboardListener(barrageFragment);
            fragments.add(barrageFragment);
            pageTitles.add(tabTitles[1] + " " + barrageCount);
        }
        if (hasQuestion) {
            VodQuestionFragment questionFragment = VodQuestionFragment.newInstance(videoId);
            questionFragment.setQuestionListener(new VodQuestionFragment.OnQuestionSelectListener() {
                @Override
                public void onQuestionSelected(JSONObject data) {
                    showQuestionDialog(data, true);
                }
            });
            questionFragment.setAllowReply(canManageVideo);
            fragments.add(questionFragment);
            // The question tab shows the number of loaded questions; when the question list
            // failed, barrageList is null and the label has no count.
            if (barrageList == null) {
                pageTitles.add(tabTitles[2]);
            } else {
                pageTitles.add(tabTitles[2] + " " + barrageList.length());
            }
        }
        fragments.add(VodRelatedFragment.newInstance(videoId));
        pageTitles.add(tabTitles[3]);
        fragments.add(VodArticleFragment.newInstance(videoId));
        pageTitles.add(tabTitles[4]);
        viewPager.setAdapter(new PlayerPagerAdapter(getSupportFragmentManager()));//给ViewPager设置适配器
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int index) {
                // The reply bar is visible only on the barrage page; without barrages, page
                // changes leave it as it is.
                if (hasBarrageFlag) {
                    if (index == 1) {
                        setTabsVisible(true);
                    } else {
                        setTabsVisible(false);
                    }
                }

            }

        });
    }

    /**
     * Skips the report while either value is still 0. The null listener means this task's result
     * never reaches onResult2.
     */
    private void reportProgress() {
        if (currentPlayTime == 0 || duration == 0) {
            return;
        }
        HashMap<String, Object> params = RequestParams.buildPlayRecordUpdateParams(playRecordId, currentPlayTime + "", duration + "");
        RequestParams.getInstance(this).startTask(params, null);
    }

    private void loadVideoDetail() {
        HashMap<String, Object> params =
                RequestParams.buildVideoFileParams(videoId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Requests the barrages between playbackPosition and playbackPosition plus the interval: with
     * the default 300 the first call asks for 0 to 300.
     */
    private void loadBarrages() {
        HashMap<String, Object> params = RequestParams.buildBarrageListParams(videoId, playbackPosition, playbackPosition + barrageIntervalTime);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Refreshes fileId from videoInfo before asking for a play signature; the result is handled
     * under TaskType_Video_GetPlaySign.
     */
    private void requestPlaySign(String isPublicVideo) {
        if (videoInfo == null) {
            return;
        }
        fileId = videoInfo.optString("fileId");
        HashMap<String, Object> params =
                RequestParams.buildVideoPlaySignParams(fileId, isPublicVideo);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void loadQuestionList() {
        HashMap<String, Object> params = RequestParams.videoQuestionListParams(videoId);
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void replyQuestion(String id, String answer) {
        HashMap<String, Object> params = RequestParams.buildReplyQuestionParams(id, answer);
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Opens the ReplyDialog for a new barrage, pausing playback while it is open. Closing or
     * sending resumes playback only if the player was not already in state 2 when the dialog
     * opened.
     */
    public void openBarrageInput() {
        // Account type 2 with barrages disabled gets a message and no dialog.
        if (!RequestParams.getInstance(context).isBarrageEnabled() && userType == 2) {
            showMessageDialog(context.getString(R.string.account_function_close), null, null);
            return;
        }
        AppPreferenceStore appPreferenceStore = new AppPreferenceStore();
        FirstUse firstUse = appPreferenceStore.getFirstUse(context, RequestParams.getInstance(context).getLoginUserId());
        // The first-use tip appears once per login user: the flag is saved before the tip is
        // posted, and the tip shows 500 ms later.
        if (firstUse.firstVodComment) {
            firstUse.firstVodComment = false;
            new AppPreferenceStore().saveFirstUse(context, firstUse);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMessageDialog(context.getString(R.string.account_function_use_tips), new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {

                        }
                    }, null);
                }
            }, 500);
        }
        // Returns while a question dialog is showing; the first-use check above has already run by
        // then.
        if (questionShowing) {
            return;
        }
        if (playerView.getPlayState() == 2) {
            wasPaused = true;
        } else {
            wasPaused = false;
        }
        // The player is paused only when it is in neither state 2 nor state 4.
        if (playerView.getPlayState() == 2 || playerView.getPlayState() == 4) {

        } else {
            playerView.onPause();
        }
        barrageInputDialog = new ReplyDialog(this);
        // The dialog starts from the current draft, and every edit is copied back into draftText
        // so the inline boxes can show it later.
        barrageInputDialog.setText(draftText);
        barrageInputDialog.setListener(new ReplyDialog.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                draftText = text;
            }
        });
        barrageInputDialog.setSendListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(barrageInputDialog.getText())) {
                    // Sending is refused with a notice until playback has started, and while the
                    // player is in state 4.
                    if (!playbackStarted || playerView.getPlayState() == 4) {
                        openNoticeLink(getString(R.string.vod_tips2));
                        return;
                    }
                    pendingBarrageText = " " + getString(R.string.vod_my) + "：" + barrageInputDialog.getText();
                    sendBarrage(barrageInputDialog.getText(), currentPlayTime + "");
                    draftText = "";
                    // Dismissing also runs the dismiss listener, which copies the now empty draft
                    // into both inline boxes.
                    barrageInputDialog.dismiss();
                    if (!wasPaused) {
                        playerView.onResume();
                    }
                }
            }
        });
        barrageInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The draft is copied back to the inline boxes only on the branch that resumes
                // playback.
                if (!wasPaused && playerView.getPlayState() != 4) {
                    playerView.onResume();
                    barEdit.setText(draftText);
                    if (barrageEdit != null) {
                        barrageEdit.setText(draftText);
                    }
                }
            }
        });
        barrageInputDialog.show();
    }

    /**
     * Central handler for every task started with this activity as listener. Errors are handled
     * first by task type, and successful JSON results are then dispatched by task type.
     */
    @Override
    public void onResult2(TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // The loading dialog is removed for every result, success or error.
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            Error error = (Error) result;
            if (taskType == TaskType.TaskType_Video_Barrage_list) {
                // A failed barrage window is retried up to three times: counts 0, 1 and 2 each
                // retry, and the fourth consecutive failure stops.
                if (retryCount < 3) {
                    loadBarrages();
                    retryCount++;
                }
                return;
            }
            // A failed question list still continues startup with the same three steps as success;
            // barrageList stays null, so no questions appear.
            if (taskType == TaskType.TaskType_Video_Question_List) {
                if (hasBarrageFlag) {
                    loadBarrages();
                }
                populateVideoDetails();
                requestPlaySign(getIntent().getStringExtra("isPublicVideo"));
                return;
            }
            // Without the video record or a play signature nothing can play, so the message's
            // confirm button finishes the activity.
            if (taskType == TaskType.TaskType_Video_GetPlaySign
                    || taskType == TaskType.TaskType_Video_GetVideoFile) {
                showMessageDialog(((Error) result).getMessage(), new MsgDialog.ConfirmListener() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                }, null);
            } else {
                openNoticeLink(error.getMessage());
            }
            return;
        }
        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        switch (taskType) {
            case TaskType_Video_GetVideoFile:
                // The server record replaces the intent JSON, and every flag below is read from
                // it.
                videoInfo = json;
                barrageIntervalTime = json.optInt("barrageIntervalTime", 300);
                barrageCount = videoInfo.optInt("barrageCount");
                hasBarrageFlag = videoInfo.optInt("hasBarrage") == 1;
                hasQuestion = videoInfo.optInt("hasQuestion") == 1;
                danmakuEnabled = videoInfo.optInt("offSwitch") == 2;
                canManageVideo = videoInfo.optInt("video_management") == 1;
                fileId = videoInfo.optString("fileId");
                titleView.setText(videoInfo.optString("fileName"));
                if (!"1".equals(videoInfo.optString("isPublicVideo"))) {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else {
                    Drawable drawable = getDrawable(R.drawable.icon_vod_title);
                    titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }
                // With questions, the rest of startup waits for the question-list result; without
                // them it runs at once.
                if (hasQuestion) {
                    loadQuestionList();
                } else {
                    populateVideoDetails();
                    if (hasBarrageFlag) {
                        loadBarrages();
                    }
                    requestPlaySign(getIntent().getStringExtra("isPublicVideo"));
                }
                break;
            case TaskType_Video_GetPlaySign:
                if (json != null) {
                    // The response's "data" string is used as the player's pSign, and
                    // play_record_id is kept for progress reports.
                    playVideo(json.optString("data"));
                    if(json.optJSONObject("ret")!=null) {
                        playRecordId = json.optJSONObject("ret").optString("play_record_id");
                    }
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Video_Status, getClass()));
                    RequestParams.getInstance(SuperPlayerActivity.this).startTask(RequestParams.buildStringParams(""), SuperPlayerActivity.this);
                }
                break;
            case TaskType_Video_SendBarrage:
                // The sender's own barrage is drawn at once, with the user's head image, only when
                // danmaku is on; the tab count and barrageMap are updated either way.
                if (danmakuEnabled) {
                    sendBarrageWithImage(pendingBarrageText, getUserHeadImage(), true);
                }
                updateBarrageCount(true);
                addBarrageToMap(json);
                EventBus.getDefault().post(new EventMessage(EventType.Event_Video_Barrage));
                break;
            case TaskType_Video_Barrage_list:
                retryCount = 0;
                // Each loaded window replaces the whole map, so only barrages of the latest window
                // can be shown.
                barrageMap = json;
                // With the default interval 300, a window starting at 0 moves playbackPosition to
                // 295, so the next request at second 295 covers 295 to 595 and overlaps by 5
                // seconds; the position is capped at the duration once that is known.
                playbackPosition += (barrageIntervalTime - 5);
                if (duration != 0 && playbackPosition > duration) {
                    playbackPosition = (int) duration;
                }

                Iterator<String> keys = json.keys();
                // Every barrage's image URL is passed to ImageLoader2 with one detached ImageView
                // as the target, as soon as the window arrives.
                ImageView image = new ImageView(this);
                while (keys.hasNext()) {
                    try {
                        JSONArray barrages = new JSONArray(json.optString(keys.next()));
                        for (int i = 0; i < barrages.length(); i++) {
                            ImageLoader2.loadImage(barrages.optJSONObject(i).optString("image"), image);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TaskType_Video_Question_List:
                barrageList = json.optJSONArray("list");
                populateVideoDetails();
                // Reads hasBarrage from the record again; this matches hasBarrageFlag, which came
                // from the same field.
                if (videoInfo.optInt("hasBarrage") == 1) {
                    loadBarrages();
                }
                requestPlaySign(getIntent().getStringExtra("isPublicVideo"));
                break;
            case TaskType_Video_ReplyQuestion:
                EventBus.getDefault().post(new EventMessage(EventType.Event_Video_Question));
                break;

        }
    }

    /**
     * The barrage is drawn only when the image load finishes; if it fails, the barrage is drawn
     * without a picture, so either way it appears after the load attempt.
     */
    private void sendBarrageWithImage(String text, String imageUrl, boolean isMine) {
        ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                playerView.sendBarrage(text, loadedImage, isMine);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                playerView.sendBarrage(text, null, isMine);
            }
        });
    }

    /**
     * Returns an empty string when no user is found, using the same user lookup as initView.
     */
    private String getUserHeadImage() {
        String headImage = "";
        JSONObject currentUser = null;
        if (RequestParams.getInstance(this).getUserType() == 3) {
            JSONObject tempAccount = RequestParams.getInstance(this).loadUserInfo();
            if (tempAccount != null) {
                currentUser = tempAccount.optJSONObject("user");
            }
        } else {
            currentUser = RequestParams.getInstance(this).getCurrentUser();
        }
        if (currentUser != null) {
            headImage = currentUser.optString("head_img");
        }
        return headImage;
    }

    /**
     * Redraws the like icon and count from videoInfo and re-registers the click listener on every
     * call.
     */
    public void updateLikeButton() {
        Drawable drawable;
        if (videoInfo.optInt("hasLikeVideo") == 1) {
            drawable = getResources().getDrawable(R.drawable.icon_vod_like_on);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_vod_like_off);
        }
        likeView.setText(videoInfo.optInt("likeVideoCount", 0) + "");
        likeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        likeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The count changes in place before the request is sent: a liked video with 5
                    // likes becomes unliked with 4, and a count of 0 is never lowered.
                    int likeNumber = videoInfo.optInt("likeVideoCount");
                    int isLike = videoInfo.optInt("hasLikeVideo");
                    if (isLike == 1) {
                        if (likeNumber > 0) {
                            likeNumber--;
                        }
                    } else {
                        likeNumber++;
                    }
                    // The value flips between 1 and 2; any other stored value counts as not liked
                    // and becomes 1.
                    videoInfo.put("hasLikeVideo", videoInfo.optInt("hasLikeVideo") == 1 ? 2 : 1);
                    videoInfo.put("likeVideoCount", likeNumber);
                    updateLikeButton();
                    RequestParams.getInstance(SuperPlayerActivity.this).startTask(RequestParams.buildVideoLikeParams(videoId), SuperPlayerActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Bookmark state uses the same 1 and 2 encoding and is toggled in videoInfo before the collect
     * request is sent.
     */
    public void updateBookmarkButton() {
        Drawable drawable;
        String text;
        if (videoInfo.optInt("hasCollectVideo") == 1) {
            drawable = getResources().getDrawable(R.drawable.icon_vod_bookmark_on);
            text = getString(R.string.vod_saved);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_vod_bookmark_off);
            text = getString(R.string.vod_save);
        }
        bookmarkView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        bookmarkView.setText(text);
        bookmarkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    videoInfo.put("hasCollectVideo", videoInfo.optInt("hasCollectVideo") == 1 ? 2 : 1);
                    updateBookmarkButton();
                    RequestParams.getInstance(SuperPlayerActivity.this).startTask(RequestParams.buildCollectVideoParams(videoId), SuperPlayerActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing for videos without barrages, and the count never drops below zero: removing at
     * 0 leaves 0.
     */
    public void updateBarrageCount(boolean add) {
        if (!hasBarrageFlag) {
            return;
        }
        if (add) {
            barrageCount++;
        } else {
            if (barrageCount > 0) {
                barrageCount--;
            } else {
                barrageCount = 0;
            }
        }
        // Relies on the barrage tab being at index 1, which populateVideoDetails guarantees
        // whenever hasBarrageFlag is true.
        tabLayout.getTabAt(1).setText(tabTitles[1] + " " + barrageCount); // Update tab view
        // Steps the pager to a neighbouring page (1 from page 0, otherwise index minus 1) and
        // straight back to the page that was showing.
        int index = viewPager.getCurrentItem();
        if (index == 0) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(index - 1);
        }
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of Back is handled here; key-up and all other keys go to the
        // default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int mode = playerView.getPlayMode();
                // In play mode 2, Back asks the player for mode 1 and keeps the activity; in every
                // other mode it finishes.
                if (mode == 2) {
                    playerView.requestPlayMode(1);
                    return false;
                }
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reapplies the danmaku switch state. The reply bar is hidden while the barrage page is
     * current, and any open question is closed and playback resumed.
     */
    @Override
    public void onStartFullScreenPlay() {
        playerView.setDanmakuSwitchCheck(danmakuEnabled);
        playerView.setDanmakuSwitchShow(hasBarrageFlag);
        if (viewPager.getCurrentItem() == 1) {
            setTabsVisible(false);
        }
        if (questionShowing) {
            questionDialog.dismiss();
            playerView.onResume();
            suppressQuestionPopup = true;
            questionShowing = false;
        }
    }

    /**
     * Reapplies the danmaku switch and shows the reply bar again if the barrage page is current;
     * an open question is closed the same way as on entering full screen.
     */
    @Override
    public void onStopFullScreenPlay() {
        playerView.setDanmakuSwitchCheck(danmakuEnabled);
        playerView.setDanmakuSwitchShow(hasBarrageFlag);
        if (viewPager.getCurrentItem() == 1) {
            setTabsVisible(true);
        }
        if (questionShowing) {
            questionDialog.dismiss();
            playerView.onResume();
            suppressQuestionPopup = true;
            questionShowing = false;
        }
    }

    @Override
    public void onClickFloatCloseBtn() {
        // The player is reset before finishing, so closing the float window also stops playback.
        playerView.resetPlayer();
        finish();
    }

    @Override
    public void onClickSmallReturnBtn() {
        handleSmallReturn();
    }

    /**
     * In play state 1 the player asks for play mode 3 and the activity stays; in any other state
     * it resets and finishes.
     */
    private void handleSmallReturn() {
        if (playerView.getPlayState() == 1) {
            playerView.requestPlayMode(3);
        } else {
            playerView.resetPlayer();
            finish();
        }
    }

    /**
     * Drawing over other apps needs the overlay permission from Android 6.0 (API 23) on. Without
     * it the activity just finishes; with it MainActivity is started in a new task with the
     * isClose extra.
     */
    @Override
    @RequiresApi(api = 23)
    public void onStartFloatWindowPlay() {
        if (!Settings.canDrawOverlays(this)) {
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("isClose", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onClickCloseBtn() {
        finish();
    }

    /**
     * Runs for each progress tick from the player. Per-second work happens only in play state 1
     * after playback has started, and each second is processed once.
     */
    @Override
    public void onCurrentTime(long absolute, long duration2) {
        currentPlayTime = absolute;
        duration = duration2;
        if (playbackStarted && playerView.getPlayState() == 1) {
            // A tick after a question closes is skipped entirely; the flag is cleared one second
            // later, and any later tick before that clears it again.
            if (suppressQuestionPopup) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        suppressQuestionPopup = false;
                    }
                }, 1000);
                return;
            }
            if (lastBarrageTime != absolute) {
                lastBarrageTime = absolute;
                if (hasBarrageFlag) {
                    if (barrageMap != null && danmakuEnabled) {
                        // Looks up the barrages for this exact second, so position 42 reads key
                        // "42".
                        JSONArray barrages = barrageMap.optJSONArray("" + absolute);
                        if (barrages != null && barrages.length() > 0) {
                            for (int i = 0; i < barrages.length(); i++) {
                                String name;
                                boolean isMine;
                                JSONObject barrage = barrages.optJSONObject(i);
                                // Barrages whose userId equals the logged-in user are labelled
                                // vod_my and drawn as the user's own.
                                if (RequestParams.getInstance(context).getLoginUserId() == barrage.optInt("userId")) {
                                    name = getString(R.string.vod_my);
                                    isMine = true;
                                } else {
                                    name = barrage.optString("userName");
                                    isMine = false;
                                }
                                // Barrages for second 0 are drawn one second later; all others are
                                // drawn immediately.
                                if (lastBarrageTime == 0) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendBarrageWithImage(" " + name + "：" + barrage.optString("context"), barrage.optString("image"), isMine);
                                        }
                                    }, 1000);
                                } else {
                                    sendBarrageWithImage(" " + name + "：" + barrage.optString("context"), barrage.optString("image"), isMine);
                                }
                            }
                        }
                    }
                    // When the clock reaches the window's refill point, for example second 295,
                    // the next window is requested.
                    if (currentPlayTime == playbackPosition) {
                        loadBarrages();
                    }
                }
                // Every question with this playTime calls showQuestionDialog, which ignores the
                // rest once one is showing.
                if (hasQuestion && barrageList != null) {
                    for (int i = 0; i < barrageList.length(); i++) {
                        if (absolute == barrageList.optJSONObject(i).optLong("playTime")) {
                            showQuestionDialog(barrageList.optJSONObject(i), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Second that showQuestionDialog last sought to for a question picked from the tab. When
     * playback reaches that second, the automatic trigger is skipped once so the same question
     * does not open twice.
     */
    long lastSeekTime;

    /**
     * Pauses playback and shows a question. isSeek is true when the question was picked from the
     * question tab, in which case the player also jumps to the question's time.
     */
    private void showQuestionDialog(JSONObject data, boolean isSeek) {
        if (questionShowing) {
            return;
        }
        // Consumes the mark left by a tab-driven seek: when the clock reaches the sought second,
        // this call returns once and clears the mark.
        if (lastSeekTime == currentPlayTime) {
            lastSeekTime = 0;
            return;
        }
        long time = data.optLong("playTime");
        long replayTime = data.optLong("replayTime");
        // Both branches pause; only the tab-driven branch records lastSeekTime and seeks.
        if (!isSeek) {
            playerView.onPause();
        } else {
            playerView.onPause();
            lastSeekTime = time;
            playerView.onSeekTo(time);
        }
        // A previous question dialog and the barrage input dialog are closed before the new
        // question opens.
        if (questionDialog != null) {
            questionDialog.dismiss();
            questionDialog = null;
        }
        if (barrageInputDialog != null) {
            barrageInputDialog.dismiss();
        }

        // Play mode 1 builds the PORTRAIT dialog and play mode 2 the LANDSCAPE one; other modes
        // build no dialog.
        if (playerView.getPlayMode() == 1) {
            questionDialog = VodQuestionDialog.newInstance(data.toString(), VodQuestionDialog.PORTRAIT);
            questionDialog.setListener(new VodQuestionDialog.QuestionListener() {
                @Override
                public void onSkip() {
                    questionDialog.dismiss();
                    playerView.onResume();
                    suppressQuestionPopup = true;
                    questionShowing = false;
                }

                // Replay seeks to the question's replayTime and clears lastSeekTime, so the
                // question can trigger again when playback reaches its time.
                @Override
                public void onReset() {
                    questionDialog.dismiss();
                    playerView.onSeekTo(replayTime);
                    playerView.onResume();
                    suppressQuestionPopup = true;
                    questionShowing = false;
                    lastSeekTime = 0;
                }

                // Every chosen answer is sent at once; after the last one the dialog closes and
                // the congratulation dialog opens in the matching orientation.
                @Override
                public void onOptionSelected(String id, String answer, Boolean last) {
                    replyQuestion(id, answer);
                    if (last) {
                        questionDialog.dismiss();
                        showCongratsDialog(questionDialog, 1);
                    }
                }
            });
            questionDialog.show(getSupportFragmentManager(), "questionDialog");
            questionShowing = true;
        }
        if (playerView.getPlayMode() == 2) {
            questionDialog = VodQuestionDialog.newInstance(data.toString(), VodQuestionDialog.LANDSCAPE);
            questionDialog.setListener(new VodQuestionDialog.QuestionListener() {
                @Override
                public void onSkip() {
                    questionDialog.dismiss();
                    playerView.onResume();
                    suppressQuestionPopup = true;
                    questionShowing = false;
                }

                @Override
                public void onReset() {
                    questionDialog.dismiss();
                    playerView.onSeekTo(replayTime);
                    playerView.onResume();
                    suppressQuestionPopup = true;
                    questionShowing = false;
                    lastSeekTime = 0;
                }

                @Override
                public void onOptionSelected(String id, String answer, Boolean last) {
                    replyQuestion(id, answer);
                    if (last) {
                        questionDialog.dismiss();
                        showCongratsDialog(questionDialog, 2);
                    }
                }
            });
            questionDialog.show(getSupportFragmentManager(), "questionDialog");
            questionShowing = true;
        }
    }

    /**
     * Shows a one-shot animated congratulation that closes itself after 3 seconds; closing it
     * resumes playback and re-enables question handling.
     */
    private void showCongratsDialog(VodQuestionDialog dialog, int type) {
        Dialog mMyDialog = new Dialog(this, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View authorlayout = inflater.inflate(R.layout.dialog_vod_question_success, null);
        ImageView imageView = authorlayout.findViewById(R.id.question_success_img);
        FrameAnimationDrawable<APNGDecoder> apngDrawable;
        // The Chinese locale uses vod_congrat.png from the assets, and every other locale uses
        // vod_congrat_en.png.
        if (RequestParams.isChineseLocale(this)) {
            apngDrawable = new APNGDrawable(new AssetStreamLoader(this, "vod_congrat.png"));
        } else {
            apngDrawable = new APNGDrawable(new AssetStreamLoader(this, "vod_congrat_en.png"));
        }
        // A loop limit of 1 plays the APNG animation once.
        apngDrawable.setLoopLimit(1);
        imageView.setImageDrawable(apngDrawable);
        // Type 1 gives a square as wide as the screen and type 2 a square as tall as the screen.
        if (type == 1) {
            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            imageView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth));
        }
        if (type == 2) {
            int h = getWindowManager().getDefaultDisplay().getHeight();
            imageView.setLayoutParams(new LinearLayout.LayoutParams(h, h));
        }

        mMyDialog.setContentView(authorlayout);
        mMyDialog.setCanceledOnTouchOutside(true);

        mMyDialog.show();
        DialogUtils.setDialogGravity(mMyDialog, this, Gravity.CENTER);
        mMyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (playerView != null) {
                    playerView.onResume();
                }
                suppressQuestionPopup = true;
                questionShowing = false;
            }
        });

        // Closes the dialog after 3000 ms whether or not the user tapped outside it, which also
        // runs the dismiss listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mMyDialog.dismiss();
            }
        }, 3000);
    }

    /**
     * A seek restarts the barrage window at the new position, so the next request covers position
     * to position plus the interval.
     */
    @Override
    public void onSeekTo(int position) {
        playbackPosition = position;
        loadBarrages();
    }

    @Override
    public void onSendBarrage(String barrageText, EditText view) {
        openBarrageInput();
    }

    /**
     * At the end the barrage window goes back to second 0 for a replay, and progress is reported
     * only on the first end.
     */
    @Override
    public void onPlayEnd() {
        playbackPosition = 0;
        loadBarrages();
        if (!playEnded) {
            reportProgress();
        }
        playEnded = true;
    }

    @Override
    public void onProgressBack() {
        // Skips only act in play states 1 and 2.
        if (playerView.getPlayState() != 1 && playerView.getPlayState() != 2) {
            return;
        }
        // Moves back 15 seconds, stopping at 0: at second 10 it seeks to 0.
        playerView.onSeekTo(currentPlayTime - 15 > 0 ? currentPlayTime - 15 : 0);
    }

    @Override
    public void onProgressGo() {
        if (playerView.getPlayState() != 1 && playerView.getPlayState() != 2) {
            return;
        }
        // Moves forward 15 seconds, capped at the duration: at 90 of 100 it seeks to 100.
        playerView.onSeekTo(currentPlayTime + 15 < duration ? currentPlayTime + 15 : duration);
    }

    @Override
    public void onStartPlay() {
        // Enables per-second barrage and question handling and allows barrages to be sent.
        playbackStarted = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Sets up the window and keyboard observer, reads the video and user from the intent and the
     * stored account, builds the views, and starts the server chain with loadVideoDetail.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The brightness is captured before any other window change and written back by the post
        // below.
        float defaultBrightness = getWindow().getAttributes().screenBrightness;
        // The pan mode keeps the layout size fixed when the keyboard opens, and the keyboard stays
        // hidden on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_super_player);
        setTopPaddingHeight(Color.BLACK);
        StatusBarUtil.setStatusBarDarkMode(getWindow(), false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new KeyboardObserver(findViewById(R.id.content_layout)).setOnKeyboardListener(new KeyboardObserver.OnKeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                // When the keyboard goes away, an open barrage input dialog is closed too, then
                // the event is forwarded to the registered page.
                if (barrageInputDialog != null && barrageInputDialog.isShowing()) {
                    barrageInputDialog.dismiss();
                }
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardHidden();
                }
            }

            @Override
            public void onKeyboardShown(int height) {
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardShown(height);
                }
            }
        });
        try {
            // A missing "data" extra is parsed as an empty string, which throws JSONException; the
            // catch leaves videoInfo unset.
            videoInfo = new JSONObject(getIntent().getStringExtra("data") == null ? "" : getIntent().getStringExtra("data"));
            isBackOpenWindows = getIntent().getBooleanExtra("isBackOpenWindows", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (RequestParams.getInstance(context).getUserType() == 3) {
            JSONObject tempAccount = RequestParams.getInstance(context).loadUserInfo();
            if (tempAccount != null) {
                userInfo = tempAccount.optJSONObject("user");
            }
        } else {
            userInfo = RequestParams.getInstance(this).getCurrentUser();
        }
        if (videoInfo != null) {
            // The record's "id" field becomes videoId, which every barrage, question, like and
            // collect request uses.
            fileId = videoInfo.optString("fileId");
            videoId = videoInfo.optString("id");
        }
        trackEvent("", "", "video_view_id", fileId);
        initView();
        // A zero delay still runs the restore later on the main looper, after onCreate has
        // returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //改变亮度
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.screenBrightness = defaultBrightness;
                getWindow().setAttributes(attributes);
            }
        }, 0);
        // Starts the chain handled in onResult2: video file, optional question list, barrages and
        // then the play signature.
        loadVideoDetail();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause state :" + playerView.getPlayState() + "");
        // In play mode 3 the player keeps running while the activity is paused.
        if (playerView.getPlayMode() != 3) {
            playerView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Progress is reported before the player is released; the report uses only the stored time
        // fields.
        if (!playEnded) {
            reportProgress();
        }
        playerView.release();
        // Play mode 3 skips the reset.
        if (playerView.getPlayMode() != 3) {
            playerView.resetPlayer();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback restarts on return only in play state 1 and only when no question is waiting
        // for an answer.
        if (playerView.getPlayState() == 1) {
            if (!questionShowing) {
                playerView.onResume();
            }
            if (playerView.getPlayMode() == 3) {
                // 隐藏悬浮播放窗，切换回竖屏模式
                playerView.requestPlayMode(1);
            }
        }
        // Play mode 2 hides the status and navigation bars with sticky immersive flags each time
        // the activity resumes.
        if (playerView.getPlayMode() == 2) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    /**
     * Writes into the player SDK's singleton config, so the settings apply to any player that
     * reads it after this runs.
     */
    private void configureFloatWindow() {
        //step 1.调用 SuperPlayerGlobalConfig.getInstance() 获取配置对象；
        SuperPlayerGlobalConfig mPlayerConfig = SuperPlayerGlobalConfig.getInstance();
        //step 2.开启悬浮窗功能；
        mPlayerConfig.enableFloatWindow = true;
        //step 3.设置悬浮窗矩形区域；
        SuperPlayerGlobalConfig.TXRect rect = new SuperPlayerGlobalConfig.TXRect();
        rect.x = 0;
        rect.y = 0;
        // The float window is 810 by 540 pixels, a 3:2 box anchored at the top-left corner.
        rect.width = 810;
        rect.height = 540;
        mPlayerConfig.floatViewRect = rect;
        //step 4.设置单个窗口播放的最大缓存数；
        mPlayerConfig.maxCacheItem = 5;
        //step 5.设置窗口是否开启硬件加速；
        mPlayerConfig.enableHWAcceleration = true;
        //step 6.设置渲染方式；
        mPlayerConfig.renderMode = 1;
        // Sets the SDK config's playShiftDomain field.
        mPlayerConfig.playShiftDomain = "liteavapp.timeshift.qcloud.com";
    }


    /**
     * Saves the new danmaku state, shows or hides the danmaku view and sends the setting to the
     * server.
     */
    @Override
    public void onDanmuToggle(boolean on) {
        danmakuEnabled = on;
        playerView.setmDanmuViewShow(on);
        updateDanmakuSwitch();
    }

    /**
     * Sets up the player's own barrage input bar: it gets the user's head image and the current
     * draft, and its send button follows the same rules as the inline bar.
     */
    @Override
    public void onSendBarrageView(View view) {
        view.setBackground(DrawableUtils.createBackground(this, 50, Color.WHITE, Color.parseColor("#6f90a2"), 2));
        ImageView barrageUserHeadImg = view.findViewById(R.id.barrage_user_head_img);
        ImageLoader2.loadImage(getUserHeadImage(), barrageUserHeadImg, ImageLoader2.STYLE_HEAD);
        barrageEdit = view.findViewById(R.id.barrage_send_edit);
        barrageEdit.setText(draftText);
        barrageSendView = view.findViewById(R.id.barrage_send_tv);
        barrageSendView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(barrageEdit.getText().toString())) {
                    openBarrageInput();
                } else {
                    pendingBarrageText = " " + getString(R.string.vod_my) + "：" + barrageEdit.getText().toString();
                    sendBarrage(barrageEdit.getText().toString(), currentPlayTime + "");
                    // Both edit boxes and the draft are cleared together so the two input bars
                    // stay in step.
                    barEdit.setText("");
                    barrageEdit.setText("");
                    draftText = "";
                }
            }
        });
    }


    /**
     * Controls only the reply bar under the player; it is called with true on the barrage page and
     * false elsewhere.
     */
    public void setTabsVisible(boolean visible) {
        if (visible) {
            replyLayout.setVisibility(View.VISIBLE);
        } else {
            replyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the question list that onCurrentTime scans for pop-ups.
     */
    public void setBarrageList(JSONArray data) {
        barrageList = data;
    }

    /**
     * Serves the prebuilt fragments and titles by position; both lists must have the same length
     * and order.
     */
    public class PlayerPagerAdapter extends FragmentPagerAdapter {

        public PlayerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {//返回有多少个Fragment

            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {//返回Tab的名字
            return pageTitles.get(position);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());//页面add
            return fragments.get(position);
        }

    }

    /**
     * Adds a barrage under its pointTime key, creating the key's list or the whole map when
     * missing: a barrage with pointTime 42 joins list "42", and is drawn again only when playback
     * next reaches that second.
     */
    public void addBarrageToMap(JSONObject barrage) {
        if (barrageMap != null) {
            JSONArray list = barrageMap.optJSONArray(barrage.optString("pointTime"));
            if (list == null) {
                list = new JSONArray();
                list.put(barrage);
                try {
                    barrageMap.put(barrage.optString("pointTime"), list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                list.put(barrage);
            }
        } else {
            barrageMap = new JSONObject();
            JSONArray list = new JSONArray();
            list.put(barrage);
            try {
                barrageMap.put(barrage.optString("pointTime"), list);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the list stored under pointTime from every list that held the id, leaving out the
     * entry with that id; the map is changed only when barrageMap exists.
     */
    public void removeBarrageFromMap(String pointTime, String id) {
        if (barrageMap != null) {
            JSONArray map = new JSONArray();
            Iterator<String> keys = barrageMap.keys();
            while (keys.hasNext()) {
                try {
                    JSONArray barrages = new JSONArray(barrageMap.optString(keys.next()));
                    boolean isNeed = false;
                    for (int i = 0; i < barrages.length(); i++) {
                        if (id.equals(barrages.optJSONObject(i).optString("id"))) {
                            isNeed = true;
                        }
                    }
                    if (isNeed) {
                        for (int i = 0; i < barrages.length(); i++) {
                            if (!id.equals(barrages.optJSONObject(i).optString("id"))) {
                                map.put(barrages.optJSONObject(i));
                            }
                        }
                    }
                } catch (
                        JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                barrageMap.put(pointTime, map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeWindows() {
        playerView.closeWindows();
    }

    public void pauseActivity() {
        onPause();
    }

    public void resumeActivity() {
        onResume();
    }

    /**
     * The listener is held until replaced; populateVideoDetails sets the barrage fragment here.
     */
    public void setKeyboardListener(SoftKeyboardListener listener) {
        keyboardListener = listener;
    }
}
