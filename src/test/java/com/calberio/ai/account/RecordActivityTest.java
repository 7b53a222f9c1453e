package com.calberio.ai.account;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.photoalbum.bean.MediaBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * A15: a student edits the record: the record loads from the server, the gender picked is saved, and so is a new
 * photo once it is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the record list titled with the text, once the record has loaded. */
    private static View row(Activity screen, String title) {
        ListView list = list(screen.getWindow().getDecorView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = row == null ? null : row.findViewById(R.id.content_title);
            if (text != null && text.getText().toString().equals(title)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void theGenderPickedAndANewPhotoAreSaved() throws Exception {
        SchoolServerSession server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        try {
            RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
            String gender = screen.getString(R.string.user_center_gender);
            waitUntil(() -> row(screen, gender) != null);
            assertTrue(server.requests().contains("/mobile/user/info"));

            row(screen, gender).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            String sent = server.request("mobile/user/modify");
            assertTrue(sent, sent.contains("sex=2") && sent.contains("userId=2001"));
            waitUntil(() -> server.count("mobile/user/info") == 2);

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
