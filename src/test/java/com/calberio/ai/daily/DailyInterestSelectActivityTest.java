/*
 * Tests of choosing Daily interest tags. The first test clicks a tag and Next, then checks the
 * tags/save request and that the next screen is the select activity again with viewType
 * TYPE_INTEREST_USER. The second test clicks a tag under DailyCollectActivity with tab type 3,
 * leaves by Back, and reopens the screen to read the tags' text colours. The third test runs the
 * opt-in flow from the app's start, starts the app again, and checks that neither the main screen
 * nor the feed queued an intent for DailyInterestSelectActivity. firstTags is shared by the second
 * test's two screens, so both read the same first tag group.
 */
package com.calberio.ai.daily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.utils.widget.FlowLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The interest tags chosen are saved, then the recommended authors are offered, and a
 * parent's stay chosen; the tags are changed again from "my interests", and show as saved
 * there.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyInterestSelectActivityTest {

    private SchoolServerSession server;

    @Before
    public void setUp() throws Exception {
        server = new SchoolServerSession();
        server.signIn("91234567", "parent123", 3, "852");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theChosenTagsAreSavedBeforeTheAuthors() throws Exception {
        DailyInterestSelectActivity activity = Robolectric.buildActivity(DailyInterestSelectActivity.class).setup().get();
        ViewGroup groups = activity.findViewById(R.id.layout_flow);
        // layout_flow gets one child per tag group once the tags have loaded; while it has none,
        // there are no tags to click.
        SchoolServerSession.waitUntil(() -> groups.getChildCount() > 0);
        FlowLayout tags = groups.getChildAt(0).findViewById(R.id.flowlayout);
        // Index 1 is the second tag of the first group.
        tags.getChildAt(1).performClick();

        activity.findViewById(R.id.btn_next).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        SchoolServerSession.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The [,}] after 32 requires the id to end there, so a longer id such as 320 does not
        // match; the id may be followed by another list entry or by the closing brace.
        assertTrue(server.request("daily/tags/save").matches(".*selectTags=32[,}].*"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DailyInterestSelectActivity.ViewType.TYPE_INTEREST_USER, next.getSerializableExtra("viewType"));
    }

    /** My interests' first tags, once they are listed. */
    private static FlowLayout firstTags(DailyCollectActivity activity) {
        // The single-element array lets the lambda keep the group it found. The assignment inside
        // && runs only once the fragment's view exists, so findViewById is never called on null.
        ViewGroup[] groups = new ViewGroup[1];
        SchoolServerSession.waitUntil(() -> activity.fragments.get(0).getView() != null
                && (groups[0] = activity.fragments.get(0).getView().findViewById(R.id.layout_flow)).getChildCount() > 0);
        return groups[0].getChildAt(0).findViewById(R.id.flowlayout);
    }

    @Test
    public void aTagTappedInMyInterestsIsSavedOnTheWayBackAndShowsCheckedWhenReopened() throws Exception {
        Intent interests = new Intent(RuntimeEnvironment.getApplication(), DailyCollectActivity.class).putExtra(DailyCollectActivity.TAB_TYPE, 3);
        DailyCollectActivity activity = Robolectric.buildActivity(DailyCollectActivity.class, interests).setup().get();
        firstTags(activity).getChildAt(0).performClick();

        // Only ACTION_DOWN of Back is sent. The activity must then be finishing, and the save is
        // expected from that way out.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SchoolServerSession.waitUntil(activity::isFinishing);

        assertTrue(server.request("daily/tags/save").matches(".*selectTags=31[,}].*"));
        FlowLayout reopened = firstTags(Robolectric.buildActivity(DailyCollectActivity.class, interests).setup().get());
        // Tag 0 was clicked before leaving and must show white text when reopened; tag 1 was not
        // clicked and must not.
        assertEquals(Color.WHITE, ((TextView) reopened.getChildAt(0)).getCurrentTextColor());
        assertNotEquals(Color.WHITE, ((TextView) reopened.getChildAt(1)).getCurrentTextColor());
    }

    /**
     * From the app's start: a parent joins Daily and saves interests; opened again, the
     * app signs in anew and goes past Daily's questions, straight to the feed.
     */
    @Test
    public void aParentsInterestsAreKeptWhenTheAppIsOpenedAgain() throws Exception {
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        DailyInterestSubmitActivity join = Finger.function(main, "Daily");
        Finger.tap(join, "Submit");
        DailyActivity daily = Finger.next(join);
        DailyInterestSelectActivity interests = Finger.next(daily);
        Finger.tap(interests, "Swimming");
        Finger.tap(interests, "Next");
        DailyInterestSelectActivity authors = Finger.next(interests);
        Finger.tap(authors, "Start reading");
        // The save is checked only after the authors screen finishes, the point the flow under
        // test has reached.
        SchoolServerSession.waitUntil(authors::isFinishing);
        assertTrue(server.request("daily/tags/save").matches(".*selectTags=32[,}].*"));

        MainActivity again = Finger.start(server, "91234567", "parent123", 3, "852");
        android.app.Activity feed = Finger.function(again, "Daily");
        assertEquals(DailyActivity.class, feed.getClass());
        assertTrue(SchoolServerSession.answered());
        for (android.app.Activity screen : new android.app.Activity[]{again, feed}) {
            // Each screen's queue of started intents is drained in turn, and no entry may open the
            // select activity; on the second start the app must go straight to the feed.
            for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
                assertNotEquals(DailyInterestSelectActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }
}
