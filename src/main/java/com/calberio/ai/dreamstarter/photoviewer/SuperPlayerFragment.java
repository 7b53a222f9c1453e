/*
 * Shows one media item as a pager page: a preview image plus a SuperPlayerView that plays the
 * video once the page becomes visible. newInstance packs the MediaBean and an int into the
 * arguments. onCreate inflates the layout, loadArguments copies the ids and the int, and initView
 * wires the player and preview and then applies the int as window brightness. Becoming visible
 * sends a sign request for mediaId, and onResult2 passes the reply to playWithSign, which starts
 * the player with fileId and the returned sign. Hiding the page or destroying the fragment resets
 * the player.
 */
package com.calberio.ai.dreamstarter.photoviewer;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.photoview.PhotoView;
import com.model.ApiTask.TaskType;
import com.model.RequestParams;
import com.tencent.liteav.demo.play.SuperPlayerModel;
import com.tencent.liteav.demo.play.SuperPlayerVideoId;
import com.tencent.liteav.demo.play.SuperPlayerView;
import com.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself as the player's callback in initView and as the request callback in
 * requestPlaySign.
 */
public class SuperPlayerFragment extends BaseFragment implements SuperPlayerView.OnSuperPlayerViewCallback
{
    private MediaBean mediaBean;
    private String localPath;
    private String fileId;
    private String mediaId;
    public SuperPlayerView playerView;
    private PhotoView photoView;
    private int brightness;
    /**
     * The int is stored under "screenOrientation" and loadArguments reads the same key, so both
     * must change together.
     */
    public static SuperPlayerFragment newInstance(MediaBean mediaBean, int brightness)
    {
        SuperPlayerFragment photoViewerFragment = new SuperPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("mediaBean", mediaBean);
        bundle.putInt("screenOrientation", brightness);
        photoViewerFragment.setArguments(bundle);
        return photoViewerFragment;
    }

    /**
     * Without a MediaBean the three ids stay null, and a missing int reads as 0.
     */
    private void loadArguments()
    {
        Bundle bundle = getArguments();
        mediaBean = bundle.getParcelable("mediaBean");
        if(mediaBean != null){
            localPath = mediaBean.getPath();
            fileId = mediaBean.getFileId();
            mediaId = mediaBean.getMediaId();
        }
        brightness = bundle.getInt("screenOrientation",0);
    }

    /**
     * The loading dialog shown here is removed in onResult2 on both success and error.
     */
    private void requestPlaySign(){
        updateActivityState(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> param = RequestParams.buildDslaPlaySignParams(mediaId);
        RequestParams.getInstance(activity).startTask(param, this);
    }
    private void playUrl(String url){
        SuperPlayerModel superPlayerModel = new SuperPlayerModel();
        superPlayerModel.appId = 0;// 配置 AppId
        superPlayerModel.url = url;
        playerView.playWithModel(superPlayerModel);
    }
    /**
     * optInt makes appId 0 when the reply has no "appId". Any exception thrown while starting
     * playback becomes a toast instead of escaping the request callback.
     */
    private void playWithSign(JSONObject jsonObject){
        SuperPlayerModel superPlayerModel = new SuperPlayerModel();
        try
        {
            superPlayerModel.appId = jsonObject.optInt("appId");
            // 配置 AppId
            SuperPlayerVideoId superPlayerVideoId = new SuperPlayerVideoId();
            superPlayerVideoId.fileId = fileId;
            superPlayerVideoId.pSign = jsonObject.optString("sign");
            superPlayerModel.videoId = superPlayerVideoId;
            // 配置 FileId
            superPlayerModel.title = "";

            playerView.playWithModel(superPlayerModel);
        }
        catch (Exception e)
        {
            ToastUtils.show(e.getMessage());
        }
    }

    /**
     * Needs rootView inflated and mediaBean non-null, because the preview branch calls
     * getLocalMedia on it.
     */
    private void initView()
    {
        playerView = (SuperPlayerView) rootView.findViewById(R.id.superVodPlayerView);
        playerView.setIsBackOpenWindows(false);
        playerView.setDreamStarterView();
        playerView.setPlayerViewCallback(this);

       // The brightness change runs 100 ms later on this thread's Handler and reads the brightness
       // field at that moment.
       new Handler().postDelayed(new Runnable() {
           @Override
           public void run() {
               WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
               lp.screenBrightness = brightness;
               activity.getWindow().setAttributes(lp);
           }
       },100);
        photoView = (PhotoView) rootView.findViewById(R.id.photoview);
        // A local copy, when present, supplies the preview image instead of the remote path.
        if(mediaBean.getLocalMedia() == null){
            ImageLoader2.loadImage(mediaBean.getPath(), photoView, 1);
        }else{
            ImageLoader2.loadImage(mediaBean.getLocalMedia().getAvailablePath(), photoView, 1);
        }
    }

    /**
     * The dialog is removed before any checks so it never stays up. An Error shows its message and
     * stops. A reply that is not a JSONObject does nothing, and only the DSLA sign task starts
     * playback.
     */
    @Override
    public void onResult2(TaskType type, Object param)
    {
        super.onResult2(type, param);
        removeDialogById(BaseActivity.DIALOG_LOADING);
        if (param instanceof Error)
        {
            showMessage(((Error) param).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (param instanceof JSONObject)
        {
            jsonObject = (JSONObject) param;
        }
        if (jsonObject != null)
        {
            switch (type)
            {
                case TaskType_DSLA_Activity_getDslaPlaySign:
                    playWithSign(jsonObject);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The view is built in onCreate, and loadArguments must run before initView because
        // initView reads mediaBean and brightness.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_vod_video, null);
        loadArguments();
        initView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        playerView.resetPlayer();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            // Reloads the arguments when mediaId is still empty, so the request carries an id even
            // if this runs before onCreate.
            if(TextUtils.isEmpty(mediaId)){
                loadArguments();
            }
            requestPlaySign();
        }else{
            // playerView is null until initView has run, so hiding before onCreate is a no-op.
            if(playerView != null){
                playerView.resetPlayer();
            }

        }
    }

    /**
     * This and the following SuperPlayerView callbacks are required by the interface and do
     * nothing here.
     */
    @Override
    public void onStartFullScreenPlay() {

    }

    @Override
    public void onStopFullScreenPlay() {

    }

    @Override
    public void onClickFloatCloseBtn() {

    }

    @Override
    public void onClickSmallReturnBtn() {

    }

    @Override
    public void onStartFloatWindowPlay() {

    }

    @Override
    public void onPlayEnd() {

    }

    @Override
    public void onCurrentTime(long currentTime, long duration) {

    }

    @Override
    public void onSendBarrage(String text, EditText editText) {

    }

    @Override
    public void onSendBarrageView(View view) {

    }

    @Override
    public void onDanmuToggle(boolean isOn) {

    }

    @Override
    public void onClickCloseBtn() {

    }

    @Override
    public void onProgressGo() {

    }

    @Override
    public void onStartPlay() {
    }

    @Override
    public void onProgressBack() {

    }
    @Override
    public void onSeekTo(int position){

    }
}
