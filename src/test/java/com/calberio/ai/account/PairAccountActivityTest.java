/*
 * Checks the Family screen from both sides of a pairing. Each test starts a new
 * SchoolServerSession through Finger, so the app is entered by signing in, then opens Family from
 * the Functions grid. The student test reads a parent row and follows the add row to the QR
 * screen, checking the gen_qrcode request. The parent test follows a child row and the link row,
 * checking the intents started and their extras.
 */
package com.calberio.ai.account;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BlankActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the Functions tab's Family: a student sees the parents linked to the account and shows
 * a parent the pairing QR code from the add row; a parent sees the linked children and opens one,
 * or goes on to link another.
 */
@RunWith(RobolectricTestRunner.class)
public class PairAccountActivityTest {

    /**
     * Set inside each test, since the two sign in as different users; stopServer needs it set.
     */
    private SchoolServerSession server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The row of the family list that shows the text, as a finger finds it. */
    private static View row(PairAccountActivity screen, String text) {
        // The text must sit inside a ListView row. The loop climbs parents until it reaches the
        // ListView's direct child, which is the row itself.
        View view = Finger.shown(screen, text);
        while (!(view.getParent() instanceof android.widget.ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void aStudentSeesTheParentsAndShowsThePairingCode() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        PairAccountActivity screen = Finger.function(main, "Family");
        View parent = row(screen, "Wong Ka Yan");
        // The row's right_text starts with the relation to the student, here Mother.
        assertTrue(((TextView) parent.findViewById(R.id.right_text)).getText().toString().startsWith("Mother"));

        Finger.tap(screen, screen.getString(R.string.account_set_add_parent));
        BlankActivity code = Finger.next(screen);
        // 0 is only the fallback if the type extra is missing, so a match proves PAIR_PARENT was
        // passed.
        assertEquals(BlankActivity.PAIR_PARENT, code.getIntent().getIntExtra("type", 0));
        // The QR image fills only after gen_qrcode answers, so the test waits for a drawable
        // before reading the request.
        waitUntil(() -> ((ImageView) code.findViewById(R.id.qr_image)).getDrawable() != null);
        String sent = server.request("mobile/user/gen_qrcode");
        // The request asks for relation 1 for student1, whose userId is 2001.
        assertTrue(sent, sent.contains("relation=1") && sent.contains("userId=2001"));
    }

    @Test
    public void aParentOpensALinkedChildOrGoesOnToLinkAnother() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        PairAccountActivity screen = Finger.function(main, "Family");

        Finger.tap(row(screen, "Wong Siu Ming"));
        Intent child = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyAccountActivity.class.getName(), child.getComponent().getClassName());
        // The child row opens MyAccountActivity for userid 2001, student1's account.
        assertEquals(2001, child.getIntExtra("userid", 0));

        Finger.tap(screen, screen.getString(R.string.account_set_link_child));
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(ParentRegisterActivity.class.getName(), link.getComponent().getClassName());
        // The link row opens parent registration in its bind-login mode.
        assertEquals(ParentRegisterActivity.TYPE_BIND_LOGIN, link.getIntExtra("type_tag", 0));
    }
}
