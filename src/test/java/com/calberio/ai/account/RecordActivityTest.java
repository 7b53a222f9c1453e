package com.calberio.ai.account;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.model.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * A student edits the record, from the app's start and the Functions tab's My records: the
 * record loads from the server, the gender picked is saved and shows in the record read again and
 * in the next sign-in, and a new photo is saved once it is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    /** The value beside the record's row label, once the row shows. */
    private static String value(Activity screen, String label) {
        return ((TextView) Finger.beside(Finger.shown(screen, label), R.id.content_right_text)).getText().toString();
    }

    @Test
    public void theGenderPickedAndANewPhotoAreSaved() throws Exception {
        SchoolServerSession server = new SchoolServerSession();
        try {
            RecordActivity screen = Finger.function(Finger.start(server, "student1", "student123", 2, null), "My records");
            String gender = screen.getString(R.string.user_center_gender);
            String female = screen.getString(R.string.user_center_gender_woman);
            assertEquals("", value(screen, gender));
            assertTrue(server.requests().contains("/mobile/user/info"));

            Finger.tap(screen, gender);
            Finger.tap(screen, female);
            String sent = server.request("mobile/user/modify");
            assertTrue(sent, sent.contains("sex=2") && sent.contains("userId=2001"));
            waitUntil(() -> server.count("mobile/user/info") == 2 && female.equals(value(screen, gender)));
            server.signIn("student1", "student123", 2, null);
            assertEquals(2, RequestParams.getInstance(screen).loadUserInfo().optJSONObject("user").optInt("sex"));

            MediaBean photo = new MediaBean();
            photo.setPath("https://files.example/head.png");
            ArrayList<MediaBean> uploaded = new ArrayList<>();
            uploaded.add(photo);
            screen.fragment2.onActivityResult(100008, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("mediaList", uploaded));
            waitUntil(() -> server.count("mobile/user/modify") == 2);
            assertTrue(server.request("mobile/user/modify").contains("head_img=https://files.example/head.png"));
        } finally {
            server.stop();
        }
    }
}
