// Stands in for the LiteAV SDK's TXVodPlayer: a video renderer, so a plain player that keeps its state and decodes nothing.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

/** Keeps its source, position and playing state, and reports the begin event (2004) to its listener; no progress follows. */
public class TXVodPlayer {
    static final int PLAY_EVT_PLAY_BEGIN = 2004;

    private final Handler main = new Handler(Looper.getMainLooper());
    private ITXVodPlayListener listener;
    private TXCloudVideoView playerView;
    private int renderMode;
    private int renderRotation;
    private Object source;
    private boolean playing;
    private int positionSeconds;

    public TXVodPlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public void setRenderRotation(int rotation) {
        renderRotation = rotation;
    }

    public void setVodListener(ITXVodPlayListener vodListener) {
        listener = vodListener;
    }

    /** Returns 0, or -1 for an empty URL. */
    public int startVodPlay(String url) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        return start(url);
    }

    /** Returns 0, or -1 without a file id. */
    public int startVodPlay(TXPlayInfoParams params) {
        if (params == null || params.fileId == null || params.fileId.isEmpty()) {
            return -1;
        }
        return start(params);
    }

    private int start(Object newSource) {
        source = newSource;
        playing = true;
        positionSeconds = 0;
        event(PLAY_EVT_PLAY_BEGIN, new Bundle());
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        playing = false;
    }

    public void resume() {
        if (source != null) {
            playing = true;
        }
    }

    /** Moves to a time in seconds. */
    public void seek(int seconds) {
        if (source != null) {
            positionSeconds = Math.max(0, seconds);
        }
    }

    public int stopPlay(boolean clearLastFrame) {
        playing = false;
        source = null;
        positionSeconds = 0;
        if (clearLastFrame && playerView != null) {
            playerView.removeAllViews();
        }
        return 0;
    }

    private void event(int event, Bundle param) {
        main.post(() -> {
            if (listener != null) listener.onPlayEvent(this, event, param);
        });
    }
}
