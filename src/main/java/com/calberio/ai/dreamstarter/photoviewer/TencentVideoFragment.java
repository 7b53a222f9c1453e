/*
 * Plays one video page with a TXVodPlayer, its own play, pause and seek controls over a preview
 * image, and can save the video to the gallery. Visibility drives playback: becoming visible calls
 * playCurrent, which plays a local file directly or requests a sign, and onResult2 then starts the
 * player with appId, fileId and sign. Leaving the page stops and drops the player, and playCurrent
 * rebuilds it with initView. The shared isDownload flag decides whether a sign reply plays or
 * downloads. In download mode, startDownload fetches the play-info JSON over OkHttp, picks a video
 * URL, and DownloadVideoTask copies it to a file and adds it to the gallery.
 */
package com.calberio.ai.dreamstarter.photoviewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.photoview.PhotoView;
import com.calberio.ai.widget.LoadingDialog;
import com.model.ApiTask.TaskType;
import com.model.ImageStorage;
import com.model.RequestParams;
import com.tencent.liteav.demo.play.utils.TCTimeUtil;
import com.tencent.liteav.demo.play.view.TCPointSeekBar;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXPlayInfoParams;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.utils.Logger;
import com.utils.MediaSaveUtils;
import com.utils.ToastUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TencentVideoFragment extends BaseFragment
{

    private MediaBean mediaBean;
    private TXCloudVideoView videoView;
    private TXVodPlayer vodPlayer;
    private PhotoView photoView;
    private RelativeLayout controlLayout;
    private ImageView playImg;
    private ImageView playBarImg;
    private TCPointSeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView durationView;
    private ProgressBar loadingProgress;
    private LoadingDialog savingDialog;
    private String fileId;
    /**
     * appId and psign are set from a sign reply in download mode and are joined with fileId into
     * the play-info request URL.
     */
    private int appId;
    private String sign;
    private String psign;
    private OkHttpClient httpClient;
    /**
     * Set by startDownloadRequest and cleared by requestPlaySign. onResult2 reads it to route the
     * same sign reply either to download or to playback.
     */
    private boolean isDownload = false;

    public static TencentVideoFragment newInstance(MediaBean mediaBean)
    {
        TencentVideoFragment photoViewerFragment = new TencentVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("mediaBean", mediaBean);
        photoViewerFragment.setArguments(bundle);
        return photoViewerFragment;
    }

    /**
     * mediaBean stays null when the arguments lack it, and setUserVisibleHint checks for that
     * before playing.
     */
    private void loadArguments()
    {
        Bundle bundle = getArguments();
        mediaBean = bundle.getParcelable("mediaBean");
    }

    /**
     * Clears isDownload so the reply starts playback. The spinner stays until a listener event or
     * an error hides it. The host must be a PhotoViewerActivity: album mode requests by fileId,
     * otherwise by mediaId.
     */
    private void requestPlaySign()
    {
        isDownload = false;
        loadingProgress.setVisibility(View.VISIBLE);
        if(((PhotoViewerActivity)activity).isAiAlbumMode()){
            HashMap<String, Object> param = RequestParams.buildPlaySignParams(mediaBean.getFileId());
            RequestParams.getInstance(activity).startTask(param, this);
        }else{
            HashMap<String, Object> param = RequestParams.buildDslaPlaySignParams(mediaBean.getMediaId());
            RequestParams.getInstance(activity).startTask(param, this);
        }

    }

    /**
     * optInt makes appId 0 when the reply lacks it. The big play button is hidden because playback
     * starts immediately.
     */
    private void startPlayback(JSONObject jsonObject){
        fileId = mediaBean.getFileId();
        appId = jsonObject.optInt("appId");
        sign = jsonObject.optString("sign");
        TXPlayInfoParams p = new TXPlayInfoParams(appId,fileId,sign);
        playImg.setVisibility(View.GONE);
        vodPlayer.startVodPlay(p);
    }
    private void fetchAndPlay(){
        fileId = mediaBean.getFileId();

        String url = com.model.AppConfig.local("https://playvideo.qcloud.com/getplayinfo/v4/") + appId + "/" + fileId + "?psign=" + psign;
        Logger.d("播放："+"="+url);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();
        Request request = builder.build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                savingDialog.dismiss();
                ToastUtils.show(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(activity == null){
                    return;
                }

                String responseStr = response.body().string();
                try {
                    JSONObject json = new JSONObject(responseStr);
                    String playUrl = "";
                    if(json.optJSONObject("videoInfo") != null){
                        playUrl = json.optJSONObject("videoInfo").optJSONObject("sourceVideo").optString("url");
                    }
                    if(json.optJSONObject("media") != null){
                        playUrl = json.optJSONObject("media").optJSONObject("originalInfo").optString("url");
                    }
                    if(!TextUtils.isEmpty(playUrl)){
                        Logger.d("播放地址："+"="+playUrl);
                        vodPlayer.startVodPlay(playUrl);
                    }

                }catch (Exception e){
                    savingDialog.dismiss();
                    e.printStackTrace();
                }
                response.close();
            }
        });
    }
    /**
     * vodPlayer is null after the page was hidden, and initView then recreates the player together
     * with every view, listener, dialog and HTTP client. A local copy plays straight from its real
     * path with no request.
     */
    private void playCurrent(){
        if(vodPlayer == null){
            initView();
        }
        if(mediaBean.getLocalMedia() != null){
            String videoPath = mediaBean.getLocalMedia().getRealPath();
            vodPlayer.startVodPlay(videoPath);
        }else{
            requestPlaySign();
        }
    }
    /**
     * Must run after rootView is inflated and mediaBean is loaded, since the preview and player
     * setup read both.
     */
    private void initView()
    {
        savingDialog = new LoadingDialog(activity);
        savingDialog.setMessage("正在儲存中...");
        httpClient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        photoView = (PhotoView) rootView.findViewById(R.id.photoview);
        if(mediaBean.getLocalMedia() == null){
            ImageLoader.loadImage(photoView, mediaBean.getPath());
        }else{
            ImageLoader.loadImage(photoView, mediaBean.getLocalMedia().getAvailablePath());
        }
        controlLayout = (RelativeLayout)  rootView.findViewById(R.id.control_layout);
        playImg = (ImageView)  rootView.findViewById(R.id.play_img);
        playBarImg = (ImageView)  rootView.findViewById(R.id.play_bar_img);
        currentTimeView = (TextView)  rootView.findViewById(R.id.current_tv);
        durationView = (TextView)  rootView.findViewById(R.id.duration_tv);
        progressSeekBar = (TCPointSeekBar)  rootView.findViewById(R.id.seekbar_progress);
        loadingProgress = (ProgressBar)  rootView.findViewById(R.id.loading_progress);
        // Tapping the video area pauses and brings back the big play button, and tapping that
        // button resumes.
        controlLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vodPlayer.pause();
                playImg.setVisibility(View.VISIBLE);
                playBarImg.setImageResource(R.drawable.superplayer_ic_vod_play_normal_blue);
            }
        });
        playImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vodPlayer.resume();
                playImg.setVisibility(View.GONE);
                playBarImg.setImageResource(R.drawable.superplayer_ic_vod_pause_normal_blue);
            }
        });
        // The bar button toggles according to the player's current state and swaps its icon to
        // match.
        playBarImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (vodPlayer.isPlaying())
                {
                    vodPlayer.pause();
                    playBarImg.setImageResource(R.drawable.superplayer_ic_vod_play_normal_blue);
                }
                else
                {
                    vodPlayer.resume();
                    playBarImg.setImageResource(R.drawable.superplayer_ic_vod_pause_normal_blue);
                }
            }
        });
        // The seek bar works in whole seconds, because the progress event sets it from
        // milliseconds divided by 1000, so the value passed to seek is in seconds.
        progressSeekBar.setOnSeekBarChangeListener(new TCPointSeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(TCPointSeekBar seekBar)
            {

            }

            @Override
            public void onProgressChanged(TCPointSeekBar seekBar, int progress, boolean fromUser)
            {
                currentTimeView.setText(TCTimeUtil.formattedTime(progress));
            }

            @Override
            public void onStopTrackingTouch(TCPointSeekBar seekBar)
            {
                vodPlayer.seek(seekBar.getProgress());
            }
        });
        // The player is bound to the video view here. setUserVisibleHint destroys that view when
        // it drops the player.
        videoView = (TXCloudVideoView) rootView.findViewById(R.id.video_view);
        vodPlayer = new TXVodPlayer(getActivity());
        vodPlayer.setPlayerView(videoView);
        vodPlayer.setRenderMode(1);
        vodPlayer.setRenderRotation(0);
        vodPlayer.setVodListener(playListener);
        rootView.findViewById(R.id.down_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
    /**
     * Maps player events to UI state. The negative codes and a few others are only logged, and
     * unlisted codes are ignored.
     */
    private ITXVodPlayListener playListener = new ITXVodPlayListener(){

        @Override
        public void onPlayEvent(TXVodPlayer txVodPlayer, int i, Bundle bundle)
        {
            switch (i)
            {
                case -2305:
                    Logger.d("HLS 解密 key 获取失败");
                    break;
                case -2304:
                    Logger.d("h265 解码失败");
                    break;
                case -2301:
                    Logger.d("網絡多次斷開，重連失敗");
                    break;
                case -5:
                    Logger.d("license 不合法");
                    break;
                case 2010:
                    Logger.d("返回成功");
                    break;
                case 2014:
                    // This event and the one below hide the spinner that requestPlaySign showed.
                    loadingProgress.setVisibility(View.GONE);
                    break;
                case 2106:
                    Logger.d("硬解启动失败，采用软解");
                    break;
                case 2005:
                    // Milliseconds become whole seconds by integer division: duration 125400 gives
                    // max 125, and progress 61999 gives 61. Both the seek bar and the time labels
                    // then use seconds.
                    int duration = bundle.getInt("EVT_PLAY_DURATION_MS"); // 获取当前视频总时长
                    int progress = bundle.getInt("EVT_PLAY_PROGRESS_MS");
                    int max = duration / 1000;
                    int progress_time = progress / 1000;
                    progressSeekBar.setMax(max);
                    progressSeekBar.setProgress(progress_time);
                    currentTimeView.setText(TCTimeUtil.formattedTime(progress_time));
                    durationView.setText(TCTimeUtil.formattedTime(max));
                    break;
                case 2004:
                    loadingProgress.setVisibility(View.GONE);
                    playImg.setVisibility(View.GONE);
                    playBarImg.setImageResource(R.drawable.superplayer_ic_vod_pause_normal_blue);
                    break;
                case 2007:
                    loadingProgress.setVisibility(View.VISIBLE);
                    break;
                case 2006:
                    // Shows the big play button and the play icon again so the user can restart.
                    playImg.setVisibility(View.VISIBLE);
                    playBarImg.setImageResource(R.drawable.superplayer_ic_vod_play_normal_blue);
                    break;
                default:
                    break;
            }
        }
        @Override
        public void onNetStatus(TXVodPlayer txVodPlayer, Bundle bundle)
        {

        }
    };
    /**
     * Returns early until a download-mode sign reply has stored psign, so startDownloadRequest
     * must come first. Playback is paused before saving, and the dialog stays up until the request
     * or the download task ends.
     */
    public void startDownload(){
        if(TextUtils.isEmpty(psign)){
            return;
        }
        if (vodPlayer != null && vodPlayer.isPlaying())
        {
            vodPlayer.pause();
            playImg.setVisibility(View.VISIBLE);
            playBarImg.setImageResource(R.drawable.superplayer_ic_vod_play_normal_blue);
        }
        savingDialog.show();
        String url = com.model.AppConfig.local("https://playvideo.qcloud.com/getplayinfo/v4/") + appId + "/" + fileId + "?psign=" + psign;
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();
        Request request = builder.build();
        Call call = httpClient.newCall(request);
        // OkHttp calls these callbacks off the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                savingDialog.dismiss();
                ToastUtils.show(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Once the fragment is detached, the response is closed and nothing is saved.
                if(activity == null){
                    response.close();
                    return;
                }

                String responseStr = response.body().string();
                try {
                    JSONObject json = new JSONObject(responseStr);
                    String playUrl = "";
                    if(json.optJSONObject("videoInfo") != null){
                        playUrl = json.optJSONObject("videoInfo").optJSONObject("sourceVideo").optString("url");
                    }
                    // When the JSON has both objects, the "media" URL wins because it is assigned
                    // last.
                    if(json.optJSONObject("media") != null){
                        playUrl = json.optJSONObject("media").optJSONObject("originalInfo").optString("url");
                    }
                    // An empty URL ends the save with the dialog dismissed and no toast.
                    if(!TextUtils.isEmpty(playUrl)){
                        downloadVideo(playUrl);
                    }else{
                        savingDialog.dismiss();
                    }

                }catch (Exception e){
                    savingDialog.dismiss();
                    e.printStackTrace();
                }
                response.close();
            }
        });
    }

    /**
     * The copy runs in a DownloadVideoTask, which also dismisses the dialog when it finishes.
     */
    private void downloadVideo(String playUrl){
        DownloadVideoTask downloadTask = new DownloadVideoTask(playUrl);
        downloadTask.execute();
    }
    /**
     * Sets isDownload so that onResult2 stores appId and psign and calls startDownload instead of
     * playing. The request also carries params_isDownload set to 1.
     */
    public void startDownloadRequest()
    {
        isDownload = true;
        savingDialog.show();
        if(((PhotoViewerActivity)activity).isAiAlbumMode()){
            HashMap<String, Object> param = RequestParams.buildPlaySignParams(mediaBean.getFileId());
            param.put("params_isDownload", 1);
            RequestParams.getInstance(activity).startTask(param, this);
        }else{
            HashMap<String, Object> param = RequestParams.buildDslaPlaySignParams(mediaBean.getMediaId());
            param.put("params_isDownload", 1);
            RequestParams.getInstance(activity).startTask(param, this);
        }
    }
    @Override
    public void onResult2(TaskType type, Object param)
    {
        super.onResult2(type, param);
        // Dismisses the saving dialog first. In download mode, startDownload shows it again for
        // the next step.
        savingDialog.dismiss();
        if (param instanceof Error)
        {
            loadingProgress.setVisibility(View.GONE);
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
                // Both sign task types are handled the same way, matching the two request kinds
                // that requestPlaySign and startDownloadRequest can send.
                case TaskType_Video_V2_GetPlaySign:
                    if(isDownload){
                        appId = jsonObject.optInt("appId");
                        psign = jsonObject.optString("sign");
                        startDownload();
                    }else if(vodPlayer != null){
                        // A reply that comes after the page was left starts nothing.
                        startPlayback(jsonObject);
                    }
                    break;
            }
        }
    }
    /**
     * This method and resumePlayback do nothing while the player is dropped, so the host can call
     * them at any time.
     */
    public void pausePlayback(){
        if(videoView != null && vodPlayer != null && vodPlayer.isPlaying()){
            vodPlayer.pause();
        }
    }
    public void resumePlayback(){
        if(videoView != null && vodPlayer != null ){
            vodPlayer.resume();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_location_video, null);
        loadArguments();
        initView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the player, unless leaving the page already dropped it, before destroying the view
        // it renders into.
        if(vodPlayer != null){
            vodPlayer.stopPlay(true);
        }
        videoView.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Replays only when the page is visible and the player still exists, which undoes the stop
        // in onStop.
        if(videoView != null && vodPlayer != null &&  getUserVisibleHint()){
            playCurrent();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stops but keeps the player, so onResume can start it again through playCurrent.
        if(videoView != null && vodPlayer != null  ){
            vodPlayer.stopPlay(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            // Does nothing until the arguments are loaded.
            if(mediaBean != null){
                playCurrent();
            }
        }else{
            if(vodPlayer != null  ){
                vodPlayer.stopPlay(true);
                // Leaving the page stops playback and destroys the video view, and drops the
                // player bound to it, so playCurrent rebuilds the player when the page comes back.
                videoView.onDestroy();
                vodPlayer = null;
            }
        }
    }

    /**
     * Downloads the video URL to a file and, on the main thread afterwards, adds it to the gallery
     * and dismisses the saving dialog.
     */
    public class DownloadVideoTask extends AsyncTask {
        String videoUrl;
        String savePath;
        boolean downloadSucceeded = false;

        public DownloadVideoTask(String videoUrl) {
            this.videoUrl = videoUrl;
            // The file name is the current time in milliseconds, as "<millis>.mp4" in the download
            // directory, which keeps repeated saves apart.
            savePath = ImageStorage.getDownloadDir(activity) + "/" + System.currentTimeMillis() + ".mp4";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Object o) {
            // A failed download shows a toast and hides the saving dialog.
            if (!downloadSucceeded) {
                ToastUtils.show(getString(R.string.img_save_fail));
                savingDialog.dismiss();
                return;
            }
            // The gallery is updated only while the fragment is attached.
            if(activity != null){
                File videoFile = new File(savePath);
                MediaSaveUtils.saveToGallery(activity, videoFile, MediaSaveUtils.TYPE_VIDEO);
                savingDialog.dismiss();
                super.onPostExecute(o);
            }

        }

        /**
         * Streams the response into the file in 1024-byte chunks until read returns -1.
         * downloadSucceeded becomes true only after every step completes, and any exception leaves
         * it false for onPostExecute.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                URL url = new URL(videoUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod("GET");
                inputStream = conn.getInputStream();

                File videoFile = new File(savePath);
                if (!videoFile.exists()) {
                    videoFile.createNewFile();
                }
                outputStream = new FileOutputStream(videoFile);
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                downloadSucceeded = true;

            } catch (Exception e) {
                e.printStackTrace();
                downloadSucceeded = false;
            } finally {
                // These run after the explicit closes as well, to release the streams and
                // connection on the exception path too.
                closeQuietly(outputStream);
                closeQuietly(inputStream);
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return params;
        }

        /**
         * Closes a stream and ignores null or a failing close, so cleanup cannot throw.
         */
        private void closeQuietly(Closeable c) {
            if (c == null) {
                return;
            }
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
