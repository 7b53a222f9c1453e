/*
 * A Robolectric test starts GrowthFilterActivity with a title, a tag class group and a tag class.
 * It counts tag_data_list requests in the recorded request text to know when a round of loading is
 * done, checks which level and tag directory were sent, then clicks a tag in the second level row
 * and checks the next round against only the requests made after the first.
 */
package com.calberio.ai.community.growth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The skill ladder of a tag class (from the growth path gallery): the user's level and its first
 * tag are chosen, their activities, courses and goods asked for; another tag asks again for it.
 */
@RunWith(RobolectricTestRunner.class)
public class GrowthFilterActivityTest {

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

    /**
     * Counts occurrences of part: split with limit -1 keeps trailing empty pieces, so n
     * occurrences always give n + 1 pieces, and quote() treats part as plain text; for example
     * "a/x/x" split on "/x" gives "a", "", "" and a count of 2.
     */
    private static int countOf(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void theChosenTagDecidesTheContentAskedFor() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrowthFilterActivity.class)
                .putExtra("title", "Football").putExtra("tagClassGroupId", "G1").putExtra("tagClassId", "C1");
        GrowthFilterActivity activity = Robolectric.buildActivity(GrowthFilterActivity.class, intent).setup().get();
        // The first round asks tag_data_list three times, once for each content list.
        SchoolServerSession.waitUntil(() -> countOf(server.requests(), "/daily/tags/tag_data_list") == 3);
        String asked = server.requests();
        assertTrue(asked.contains("/daily/tags/tag_level_list"));
        assertTrue(asked.contains("levelId=L1"));
        assertTrue(asked.contains("tagDirectoryId=T11"));
        ListView list = activity.findViewById(R.id.list_view);
        // Two levels, then the activities, courses and goods found.
        SchoolServerSession.waitUntil(() -> list.getAdapter().getCount() == 5);
        assertEquals(5, list.getAdapter().getCount());

        // Row 1 is the second level; clicking its first tag starts a second round, three more
        // requests for six in all.
        ViewGroup advanced = (ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.tag_container);
        advanced.getChildAt(0).performClick();
        SchoolServerSession.waitUntil(() -> countOf(server.requests(), "/daily/tags/tag_data_list") == 6);
        // Only the text after the first round's length is searched, so L1 and T11 sent earlier
        // cannot satisfy these checks.
        String again = server.requests().substring(asked.length());
        assertTrue(again.contains("levelId=L2"));
        assertTrue(again.contains("tagDirectoryId=T21"));
    }
}
