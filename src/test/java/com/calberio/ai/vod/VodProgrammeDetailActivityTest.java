package com.calberio.ai.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/**
 * A programme shows its details and videos, and a like counts at once and reaches the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class VodProgrammeDetailActivityTest {
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * From the student's Functions, a programme of the video gallery shows its details and
     * videos; a like counts at once and reaches the server, and shows when the programme is opened
     * again; another programme opens its own, its episodes turned round by its Sort.
     */
    @Test
    public void theProgrammeShowsItsVideosAndTakesALike() throws Exception {
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        VodIndexActivity videos = Finger.function(main, "Videos");
        Finger.tap(videos, "Primary maths basics");
        VodProgrammeDetailActivity programme = Finger.next(videos);
        Finger.shown(programme, "Primary maths basics");
        Finger.shown(programme, "Fractions in five minutes");

        TextView like = programme.findViewById(R.id.like_tv);
        assertEquals("4", like.getText().toString());
        Finger.tap(like);
        assertEquals("5", like.getText().toString());
        assertTrue(server.request("mobile/video/save_programme_like_or_collect").contains("programmeId=701"));
        SchoolServerSession.answered();
        programme.finish();

        Finger.tap(videos, "Primary maths basics");
        VodProgrammeDetailActivity again = Finger.next(videos);
        TextView liked = again.findViewById(R.id.like_tv);
        SchoolServerSession.waitUntil(() -> "5".contentEquals(liked.getText()));
        again.finish();
        Finger.tap(videos, "Science experiments at home");
        VodProgrammeDetailActivity science = Finger.next(videos);
        Finger.shown(science, "Science experiments at home");
        Finger.shown(science, "The water cycle");
        // its episodes go first to last, and last to first once Sort is tapped
        assertTrue(SuperPlayerActivityTest.row(science, "Plant cells") < SuperPlayerActivityTest.row(science, "The water cycle"));
        Finger.tap(science, "Sort");
        SchoolServerSession.waitUntil(() -> SuperPlayerActivityTest.row(science, "The water cycle") < SuperPlayerActivityTest.row(science, "Plant cells"));
    }

    /** The programme's QR code, shared from its page, is saved to the gallery. */
    @Test
    public void theProgrammesQrCodeIsSavedToTheGallery() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(server.context.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        VodIndexActivity videos = Finger.function(main, "Videos");
        Finger.tap(videos, "Primary maths basics");
        VodProgrammeDetailActivity programme = Finger.next(videos);
        Finger.tap(programme, "Share");
        Finger.tap(programme, "Save");
        assertEquals(programme.getString(R.string.img_save_success), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.size() > 0);
    }
}
