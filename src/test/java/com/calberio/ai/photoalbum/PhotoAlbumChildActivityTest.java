/*
 * Drives the album's photo grid under Robolectric with one album of two photos and a limit of one
 * pick, then checks the done button's label and enabled state, the latest toast and
 * PhotoUtils.selectedPaths. The album list, the picked paths and the limit are static fields in
 * PhotoAlbumActivity and PhotoUtils that every test shares. So the setup must fill them before an
 * activity is built, and the teardown clears the picks and puts the limit back to 10 for later
 * tests.
 */
package com.calberio.ai.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Photos ticked in a device album are handed back as paths, within the picker's limit.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumChildActivityTest {
    @Before
    public void album() {
        // The photos go in first then second, and the grid shows the newest first, so grid
        // position 0 is second.jpg, as the last assertion of the first test shows.
        AlbumInfo album = new AlbumInfo();
        album.name = "Camera";
        album.photos = new ArrayList<>();
        for (String name : Arrays.asList("first.jpg", "second.jpg")) {
            PhotoInfo photo = new PhotoInfo();
            photo.id = name;
            photo.path = "/sdcard/DCIM/" + name;
            album.photos.add(photo);
        }
        // The count is set to match the two photos added above.
        album.count = 2;
        PhotoAlbumActivity.albumList = new ArrayList<>(Arrays.asList(album));
        // The picked paths are a static list, so picks left by an earlier test are dropped before
        // this one runs.
        PhotoUtils.selectedPaths.clear();
        // A limit of one makes the second tick in the first test go over it.
        PhotoUtils.maxSelection = 1;
    }

    @After
    public void reset() {
        PhotoUtils.selectedPaths.clear();
        PhotoUtils.maxSelection = 10;
    }

    @Test
    public void tickedPhotosComeBackWithinTheLimit() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumChildActivity.class)
                .putExtra(PhotoAlbumActivity.ALBUM_INDEX_KEY, 0);
        Activity activity = Robolectric.buildActivity(PhotoAlbumChildActivity.class, intent).setup().get();
        // Idling the main looper for 100 ms runs the work the activity posted before the grid and
        // button are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView grid = activity.findViewById(R.id.gridview);
        Button done = activity.findViewById(R.id.bt);

        // The newest photo comes first.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertTrue(done.isEnabled());
        // The done button's label ends with the number ticked in brackets.
        assertTrue(done.getText().toString().endsWith("(1)"));

        // A second tick over the limit of one must raise a toast that names the limit "1" and
        // leave the count at one.
        grid.getAdapter().getView(1, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1"));
        assertTrue(done.getText().toString().endsWith("(1)"));

        done.performClick();
        SchoolServerSession.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Only the first tick, position 0, which is second.jpg, is handed back.
        assertEquals(Arrays.asList("/sdcard/DCIM/second.jpg"), PhotoUtils.selectedPaths);
    }

    @Test
    public void untickingFreesTheSlot() {
        // This intent carries no album index extra, yet the test still expects both photos of the
        // one album in the grid.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumChildActivity.class);
        Activity activity = Robolectric.buildActivity(PhotoAlbumChildActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView grid = activity.findViewById(R.id.gridview);
        Button done = activity.findViewById(R.id.bt);

        // Two taps on one cell tick and then untick it, so with nothing ticked the done button
        // turns off.
        grid.getAdapter().getView(0, null, grid).performClick();
        grid.getAdapter().getView(0, null, grid).performClick();
        assertFalse(done.isEnabled());
        // The freed slot takes a different photo within the limit of one.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertTrue(done.getText().toString().endsWith("(1)"));
    }
}
