package com.calberio.ai.account;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BlankActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.model.AppPreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A10: a student sees the parents linked to the account and shows a parent the pairing QR code for the relation
 * chosen; a parent sees the linked children and opens one, or goes on to link another (A8).
 */
@RunWith(RobolectricTestRunner.class)
public class PairAccountActivityTest {

    private SchoolServerSession server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The row views of the screen's list, as the list would show them. */
    private static View row(PairAccountActivity screen, String text) {
        ListView list = ScreenText.find(screen.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView name = row == null ? null : row.findViewById(R.id.name);
            if (name != null && name.getText().toString().contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void aStudentSeesTheParentsAndShowsThePairingCodeForTheRelationChosen() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        // the relation names come with the base data, which the app keeps from its start
        new AppPreferenceStore().saveBaseData(server.context, new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/server/data/mobile/base/data.json")), StandardCharsets.UTF_8)));
        PairAccountActivity screen = Robolectric.buildActivity(PairAccountActivity.class).setup().get();
        waitUntil(() -> server.count("mobile/user/parents") > 0 && ScreenText.find(screen.getWindow().getDecorView(), ListView.class).getAdapter() != null);
        View parent = row(screen, "Wong Ka Yan");
        assertTrue(((TextView) parent.findViewById(R.id.right_text)).getText().toString().startsWith("Mother"));

        screen.findViewById(R.id.btn_bind_mother).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(BlankActivity.PAIR_PARENT, intent.getIntExtra("type", 0));
        BlankActivity code = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        waitUntil(() -> ((ImageView) code.findViewById(R.id.qr_image)).getDrawable() != null);
        String sent = server.request("mobile/user/gen_qrcode");
        assertTrue(sent, sent.contains("relation=2") && sent.contains("userId=2001"));
    }

    @Test
    public void aParentOpensALinkedChildOrGoesOnToLinkAnother() throws Exception {
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, "852");
        PairAccountActivity screen = Robolectric.buildActivity(PairAccountActivity.class).setup().get();

        row(screen, "Wong Siu Ming").performClick();
        Intent child = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyAccountActivity.class.getName(), child.getComponent().getClassName());
        assertEquals(2001, child.getIntExtra("userid", 0));

        row(screen, screen.getString(R.string.account_set_link_child)).performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(ParentRegisterActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(ParentRegisterActivity.TYPE_BIND_LOGIN, link.getIntExtra("type_tag", 0));
    }
}
