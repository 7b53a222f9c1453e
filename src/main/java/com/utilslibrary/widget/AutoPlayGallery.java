/*
 * A single Runnable on a main-looper Handler drives the play. Each run moves the selection one
 * step, wrapping modulo the adapter count, then posts itself again after INTERVAL_MS. The playing
 * flag is set only by startAutoPlay and stopAutoPlay, and it decides whether a finger lift or
 * reattachment to a window posts the runnable again. Each post is preceded by removeCallbacks, or
 * comes from the run itself, so at most one run is pending.
 */
package com.utilslibrary.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A banner Gallery that, once started, moves to the next item every few seconds and from the
 * last item back to the first. A touch holds the play until the finger lifts.
 */
@SuppressWarnings("deprecation")
public class AutoPlayGallery extends Gallery {

    private static final long INTERVAL_MS = 4000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean playing;

    private final Runnable nextItem = new Runnable() {
        @Override
        public void run() {
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            if (count > 1) {
                // With 5 items and item 4 selected, (4 + 1) % 5 gives 0, so the last item goes
                // back to the first. With fewer than two items only the repost below happens.
                setSelection((getSelectedItemPosition() + 1) % count, true);
            }
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public AutoPlayGallery(Context context) {
        super(context);
    }

    public AutoPlayGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoPlay() {
        playing = true;
        // Without the removal, a second start would queue a second runnable, and the gallery would
        // advance twice per interval.
        handler.removeCallbacks(nextItem);
        handler.postDelayed(nextItem, INTERVAL_MS);
    }

    public void stopAutoPlay() {
        playing = false;
        handler.removeCallbacks(nextItem);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (playing) {
            // Each touch event drops the pending run, which holds the play for the whole gesture;
            // the full interval restarts from the lift or cancel.
            handler.removeCallbacks(nextItem);
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                handler.postDelayed(nextItem, INTERVAL_MS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playing) {
            handler.removeCallbacks(nextItem);
            handler.postDelayed(nextItem, INTERVAL_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // playing stays set, so onAttachedToWindow resumes the play.
        handler.removeCallbacks(nextItem);
        super.onDetachedFromWindow();
    }
}
