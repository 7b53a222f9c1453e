package com.calberio.ai.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * A teacher posts the cropped homework photo for a class. AgendaFragment2's crop step
 * hands ImageDealActivity the JPEG as "bitmap" with the class as "groupid"; submit asks
 * BlankActivity for the count and then uploads the picture to homework/create.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDealActivityTest {
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static byte[] photo() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void theCroppedPhotoIsPostedAsHomeworkForTheClass() {
        Intent intent = new Intent(server.context, ImageDealActivity.class)
                .putExtra("bitmap", photo()).putExtra("groupid", "61");
        ImageDealActivity activity = Robolectric.buildActivity(ImageDealActivity.class, intent).setup().get();

        activity.findViewById(R.id.btn_submit).performClick();
        Intent countRequest = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlankActivity.class.getName(), countRequest.getComponent().getClassName());
        assertEquals(13, countRequest.getIntExtra("type", 0));

        shadowOf(activity).receiveResult(countRequest, Activity.RESULT_OK, new Intent().putExtra("count", "2"));
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/homework/create"));
        assertTrue(server.requests().contains("groupId=61"));
        assertTrue(server.requests().contains("count=2"));

        SchoolServerSession.waitUntil(activity::isFinishing);
    }

    /**
     * From the app's start: a photo posted as homework for P1A shows on the teacher's
     * homework day read again. The camera has no device here, so the photo's screen is opened with
     * the picture and class the camera's crop would hand it.
     */
    @Test
    public void aPostedHomeworkShowsOnTheHomeworkDay() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        HomeWork2Activity homework = Finger.function(main, "Homework");
        Finger.shown(homework, "Group: P4A");
        Intent intent = new Intent(server.context, ImageDealActivity.class).putExtra("bitmap", photo()).putExtra("groupid", "11");
        ImageDealActivity photo = Finger.open(ImageDealActivity.class, intent);
        Finger.tap(Finger.view(photo, R.id.btn_submit));
        BlankActivity count = Finger.next(photo);
        Finger.tap(Finger.view(count, R.id.btn_homework_count_y));
        Finger.back(photo, count);
        SchoolServerSession.waitUntil(photo::isFinishing);

        HomeWork2Activity again = Finger.function(main, "Homework");
        Finger.shown(again, "Group: P1A");
        Finger.shown(again, "Group: P4A");
    }

    @Test
    public void withoutAPictureNothingIsUploaded() throws Exception {
        Intent intent = new Intent(server.context, ImageDealActivity.class).putExtra("groupid", "61");
        ImageDealActivity activity = Robolectric.buildActivity(ImageDealActivity.class, intent).setup().get();

        activity.findViewById(R.id.btn_submit).performClick();
        Intent countRequest = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(countRequest, Activity.RESULT_OK, new Intent().putExtra("count", "2"));
        SchoolServerSession.settle();

        assertFalse(server.requests().contains("/mobile/homework/create"));
        assertFalse(activity.isFinishing());
        // the upload's loading, which no back press closes, is taken down
        assertNull(shadowOf(activity).getDialogById(BaseActivity.DIALOG_LOADING_FINISHABLE));
    }
}
