/*
 * Checks the full-screen picture viewer popup under Robolectric. Each test builds an
 * ImageViewerPopup with a start index and a list of pictures, shows it over the activity's decor
 * view, then finds it as the application's latest popup window. The first test reads the pager's
 * page count and current page and sends one tap to a picture to close it. The second feeds a
 * picked file through the download button and the diary option and reads the intent the activity
 * starts.
 */
package com.calberio.ai.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.calberio.ai.Finger;
import com.calberio.ai.R;
import com.calberio.ai.message.AddNewActivity;
import com.calberio.ai.photoalbum.DeviceGallery;
import com.calberio.ai.photoalbum.PhotoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pictures open full screen at the one tapped, one page each, and a tap on the picture
 * closes the viewer; a picture picked on the device goes from its download button to the diary
 * as its own file.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerPopupTest {
    @Test
    public void picturesOpenAtTheTappedOneAndATapCloses() {
        // PhotoUtils.bitmaps is static and shared by all tests, so it is emptied before this test.
        PhotoUtils.bitmaps.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Start index 1 opens the viewer at b.jpg, which is why the current item must be 1 of 3.
        ImageViewerPopup viewer = new ImageViewerPopup(activity, 1);
        viewer.setUrls(new String[]{"http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg", "http://127.0.0.1/c.jpg"});
        viewer.show(activity.getWindow().getDecorView());

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        HackyViewPager pager = popup.getContentView().findViewById(R.id.photoview_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // instantiateItem builds page 1's view so the touch goes to its photoview.
        View picture = ((View) pager.getAdapter().instantiateItem(pager, 1)).findViewById(R.id.photoview);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make one tap, not a drag.
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Idling a second lets delayed tap handling run before the popup is checked closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(popup.isShowing());
    }

    @Test
    public void aPickedPictureGoesToTheDiaryAsItsFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File picture = DeviceGallery.picture(new File(activity.getFilesDir(), "sports.jpg"), 64, 48);
        ImageViewerPopup viewer = new ImageViewerPopup(activity, 0);
        // Each entry is a list of a decoded bitmap and its file path; here there is one entry, for
        // the picked file.
        viewer.setImageList(new ArrayList<Object>(Arrays.asList(
                new ArrayList<Object>(Arrays.asList(BitmapFactory.decodeFile(picture.getPath()), picture.getPath())))));
        viewer.show(activity.getWindow().getDecorView());

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The download button opens a choice whose diary entry is found by its text.
        Finger.tap(popup.getContentView().findViewById(R.id.btn_down));
        Finger.tap(activity, activity.getString(R.string.img_add_diary));
        Intent diary = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddNewActivity.class.getName(), diary.getComponent().getClassName());
        // The diary gets the picked file's own path as its url extra.
        assertEquals(picture.getPath(), diary.getStringExtra("url"));
    }
}
