// Stands in for the SuperPlayer module's SuperPlayerView: a video renderer, so a plain view that keeps its state and draws nothing.
package com.tencent.liteav.demo.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the play state (1 playing, 2 paused, 4 stopped), the play mode (1 window, 2 full screen, 3 floating
 * window), the position, the barrage switches and the barrages sent, and calls the callback where a play or a mode starts.
 */
public class SuperPlayerView extends FrameLayout {
    static final int PLAYSTATE_PLAYING = 1;
    static final int PLAYSTATE_PAUSE = 2;
    static final int PLAYSTATE_END = 4;
    static final int PLAYMODE_WINDOW = 1;
    static final int PLAYMODE_FULLSCREEN = 2;
    static final int PLAYMODE_FLOAT = 3;

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnSuperPlayerViewCallback callback;
    private SuperPlayerModel model;
    private int playState = PLAYSTATE_END;
    private int playMode = PLAYMODE_WINDOW;
    private long positionSeconds;
    private boolean backOpenWindows;
    private boolean dreamStarterView;
    private boolean danmakuSwitchShow;
    private boolean danmakuSwitchCheck;
    private boolean danmuViewShow;
    private boolean released;
    private final List<String> barrages = new ArrayList<>();

    public SuperPlayerView(Context context) {
        super(context);
    }

    public SuperPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerViewCallback(OnSuperPlayerViewCallback playerViewCallback) {
        callback = playerViewCallback;
    }

    public void playWithModel(SuperPlayerModel playerModel) {
        model = playerModel;
        positionSeconds = 0;
        playState = PLAYSTATE_PLAYING;
        notifyCallback(() -> callback.onStartPlay());
    }

    public int getPlayState() {
        return playState;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void onPause() {
        if (playState == PLAYSTATE_PLAYING) playState = PLAYSTATE_PAUSE;
    }

    public void onResume() {
        if (playState == PLAYSTATE_PAUSE) playState = PLAYSTATE_PLAYING;
    }

    /** Moves to a time in seconds and reports it as the current time (the length is unknown without decoding: 0). */
    public void onSeekTo(long seconds) {
        if (model == null) {
            return;
        }
        positionSeconds = Math.max(0, seconds);
        long position = positionSeconds;
        notifyCallback(() -> callback.onCurrentTime(position, 0));
    }

    /** Full screen and back call the full-screen callbacks; the floating window needs it enabled in the global config. */
    public void requestPlayMode(int mode) {
        if (mode == playMode || (mode == PLAYMODE_FLOAT && !SuperPlayerGlobalConfig.getInstance().enableFloatWindow)) {
            return;
        }
        int old = playMode;
        playMode = mode;
        if (old == PLAYMODE_FULLSCREEN) notifyCallback(() -> callback.onStopFullScreenPlay());
        if (mode == PLAYMODE_FULLSCREEN) notifyCallback(() -> callback.onStartFullScreenPlay());
        if (mode == PLAYMODE_FLOAT) notifyCallback(() -> callback.onStartFloatWindowPlay());
    }

    public void resetPlayer() {
        model = null;
        positionSeconds = 0;
        playState = PLAYSTATE_END;
    }

    public void release() {
        released = true;
    }

    /** Closes the floating window: playback stops and the view returns to window mode. */
    public void closeWindows() {
        if (playMode == PLAYMODE_FLOAT) {
            resetPlayer();
            playMode = PLAYMODE_WINDOW;
        }
    }

    /** Drawing a barrage is the renderer's work: the view keeps the texts it was sent. */
    public void sendBarrage(String text, Bitmap head, boolean isSelf) {
        barrages.add(text);
    }

    public List<String> getBarrages() {
        return barrages;
    }

    public void setDanmakuSwitchShow(boolean show) {
        danmakuSwitchShow = show;
    }

    public void setDanmakuSwitchCheck(boolean check) {
        danmakuSwitchCheck = check;
    }

    public void setmDanmuViewShow(boolean show) {
        danmuViewShow = show;
    }

    public void setIsBackOpenWindows(boolean open) {
        backOpenWindows = open;
    }

    public void setDreamStarterView() {
        dreamStarterView = true;
    }

    private void notifyCallback(Runnable call) {
        main.post(() -> {
            if (callback != null) call.run();
        });
    }

    public interface OnSuperPlayerViewCallback {
        void onStartFullScreenPlay();

        void onStopFullScreenPlay();

        void onClickFloatCloseBtn();

        void onClickSmallReturnBtn();

        void onStartFloatWindowPlay();

        void onPlayEnd();

        void onCurrentTime(long currentTime, long duration);

        void onSendBarrage(String text, EditText editText);

        void onSendBarrageView(View view);

        void onDanmuToggle(boolean isOn);

        void onClickCloseBtn();

        void onProgressGo();

        void onStartPlay();

        void onProgressBack();

        void onSeekTo(int position);
    }
}
