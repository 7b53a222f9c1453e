/*
 * Runs the teacher's homework photo flow from HomeWork2Activity through the in-app Camera and the
 * crop screen, with DeviceGallery answering the album picker and SchoolServerSession signed in as
 * the teacher. Each screen is built by hand from the intent the previous one started for a result.
 * answer() waits for a screen to finish and hands its result code and data back to the screen that
 * asked. The order matters: the group must be given to the homework before it asks for the camera,
 * and the gallery must be allowed before the album button is tapped. The second test picks a file
 * that is never written and expects the camera to cancel.
 */
package com.calberio.ai.takepictures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.agenda.HomeWork2Activity;
import com.calberio.ai.agenda.ImageDealActivity;
import com.calberio.ai.library.Screens;
import com.calberio.ai.photoalbum.DeviceGallery;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/**
 * The in-app camera, as a teacher's homework photo uses it: after the group's QR code, the
 * camera's album button gives the photo (CameraX has no camera device under Robolectric, so the
 * shutter can't run here), the crop screen crops it, and the cropped file goes on to the homework.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * The picked files are made here and removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The result is read only once the screen is finishing, and the request intent is passed back
     * so the homework matches it to its request.
     */
    private static void answer(ShadowActivity from, Intent request, Activity to) {
        SchoolServerSession.waitUntil(to::isFinishing);
        from.receiveResult(request, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** Taps the homework's camera button, picks group 61, and gives the camera the homework asks for the gallery. */
    private static Intent askForPhoto(HomeWork2Activity homework) throws Exception {
        // The camera button first asks for a group; the answer "61" later shows up as the groupid
        // extra on the image screen.
        homework.findViewById(R.id.btn_camera).performClick();
        shadowOf(homework).receiveResult(Screens.nextForResult(homework), Activity.RESULT_OK, new Intent().putExtra("result", "61"));
        // Permissions and the picker's tap guard are set before the album button is tapped.
        DeviceGallery.allow();
        // After the group, the homework's next intent for a result is the one that opens the
        // camera.
        return Screens.nextForResult(homework);
    }

    @Test
    public void theHomeworkPhotoIsTakenFromTheAlbumAndCropped() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        // A 40 by 30 JPEG is the picture the gallery will return.
        File picked = DeviceGallery.picture(folder.newFile("board.jpg"), 40, 30);
        HomeWork2Activity homework = Robolectric.buildActivity(HomeWork2Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(homework);
        Intent photo = askForPhoto(homework);
        Camera camera = Robolectric.buildActivity(Camera.class, photo).setup().get();
        camera.findViewById(R.id.view_photoalbum).performClick();
        DeviceGallery.pick(camera, picked);
        answer(shadow, photo, camera);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The camera must copy the picked file byte for byte to the path the homework gave in
        // EXTRA_OUTPUT_FILE.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(photo.getStringExtra(Camera.EXTRA_OUTPUT_FILE)).toPath()));

        // Once the camera's result arrives, the homework starts the crop screen for a result.
        Intent cropping = Screens.nextForResult(homework);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        // The crop is confirmed by tapping the button labelled with the platform's OK text.
        Screens.withText(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok)).performClick();
        answer(shadow, cropping, crop);
        // After the crop, the homework starts the image screen with a plain start, not for a
        // result.
        Intent deal = shadow.getNextStartedActivity();
        assertEquals(ImageDealActivity.class.getName(), deal.getComponent().getClassName());
        assertEquals("61", deal.getStringExtra("groupid"));
        // bitmapPath is a URI string; its path must decode to a picture.
        assertNotNull(BitmapFactory.decodeFile(Uri.parse(deal.getStringExtra("bitmapPath")).getPath()));
    }

    /** A picked picture whose file is gone gives the homework no photo: nothing goes on to the crop. */
    @Test
    public void aPickedPhotoThatCannotBeReadIsNotPassedOnAsTaken() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        HomeWork2Activity homework = Robolectric.buildActivity(HomeWork2Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(homework);
        Intent photo = askForPhoto(homework);
        Camera camera = Robolectric.buildActivity(Camera.class, photo).setup().get();
        camera.findViewById(R.id.view_photoalbum).performClick();
        // This file is never created, so DeviceGallery's openFile throws FileNotFoundException
        // when the camera reads it.
        DeviceGallery.pick(camera, new File(folder.getRoot(), "deleted.jpg"));
        answer(shadow, photo, camera);
        // The camera cancels, and the homework starts no crop.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertNull(shadow.getNextStartedActivityForResult());
    }
}
