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
 * Job 26: the interest tags chosen are saved, then the recommended authors are offered; job 30:
 * the tags are changed again from "my interests", and show as saved there.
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
        SchoolServerSession.waitUntil(() -> groups.getChildCount() > 0);
        FlowLayout tags = groups.getChildAt(0).findViewById(R.id.flowlayout);
        tags.getChildAt(1).performClick();

        activity.findViewById(R.id.btn_next).performClick();
        SchoolServerSession.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertTrue(server.request("daily/tags/save").matches(".*selectTags=32[,}].*"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DailyInterestSelectActivity.ViewType.TYPE_INTEREST_USER, next.getSerializableExtra("viewType"));
    }

    /** My interests' first tags, once they are listed. */
    private static FlowLayout firstTags(DailyCollectActivity activity) {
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

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SchoolServerSession.waitUntil(activity::isFinishing);

        assertTrue(server.request("daily/tags/save").matches(".*selectTags=31[,}].*"));
        FlowLayout reopened = firstTags(Robolectric.buildActivity(DailyCollectActivity.class, interests).setup().get());
        assertEquals(Color.WHITE, ((TextView) reopened.getChildAt(0)).getCurrentTextColor());
        assertNotEquals(Color.WHITE, ((TextView) reopened.getChildAt(1)).getCurrentTextColor());
    }
}
