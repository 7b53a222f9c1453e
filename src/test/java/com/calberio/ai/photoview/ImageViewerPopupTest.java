package com.calberio.ai.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.calberio.ai.R;
import com.calberio.ai.photoalbum.PhotoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Pictures open full screen at the one tapped, one page each, and a tap on the picture
 * closes the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerPopupTest {
    @Test
    public void picturesOpenAtTheTappedOneAndATapCloses() {
        PhotoUtils.bitmaps.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageViewerPopup viewer = new ImageViewerPopup(activity, 1);
        viewer.setUrls(new String[]{"http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg", "http://127.0.0.1/c.jpg"});
        viewer.show(activity.getWindow().getDecorView());

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        HackyViewPager pager = popup.getContentView().findViewById(R.id.photoview_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        View picture = ((View) pager.getAdapter().instantiateItem(pager, 1)).findViewById(R.id.photoview);
        long now = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(popup.isShowing());
    }
}
