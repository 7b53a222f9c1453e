/*
 * Runs two tests with no @Before. Each test signs in its own session, and @After stops it. The
 * parent test builds the group's message overview directly and checks that the agenda list request
 * names student 3. It then unwraps the list's header adapter, so that only notice rows are
 * counted, and checks that three notices appear in order. The teacher test taps P3A on the main
 * screen's fifth tab and checks that the agenda request sent after the tap asks for noticeType=2.
 * shows searches a row's views for text.
 */
package com.calberio.ai.message;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One group's notices: for a parent the child's notice rights (purviews) let the list load the
 * group's notices; a teacher opens a group from the Classes tab, where the teacher's own rights
 * let it load.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageFragmentTest {

    /**
     * This field has no initializer, so stop works only because each test assigns it first.
     */
    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aParentSeesTheNoticesOfTheGroup() throws Exception {
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, null);
        // The extras choose the message-overview screen type and the group: id 3, titled P3A.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddFragActivity.class)
                .putExtra("activityType", AddFragActivity.ACTIVITY_TYPE_MESSAGE_OVERVIEW)
                .putExtra("groupsId", 3).putExtra("title", "P3A");
        AddFragActivity activity = Robolectric.buildActivity(AddFragActivity.class, intent).setup().get();
        assertTrue(server.request("mobile/agenda/list").contains("stuId=3"));
        FullListView list = activity.findViewById(R.id.listView);
        // The wrapped adapter excludes the list's headers and footers, so positions 0 to 2 are
        // notices and getCount counts only notices.
        ListAdapter rows = ((HeaderViewListAdapter) list.getPrototype().getAdapter()).getWrappedAdapter();
        // the notices the parent received in the group
        SchoolServerSession.waitUntil(() -> rows.getCount() == 3);
        // A null convertView makes the adapter build each row fresh, and the three checks fix the
        // notices' order.
        assertTrue(shows(rows.getView(0, null, list.getPrototype()), "Sports day reply slip"));
        assertTrue(shows(rows.getView(1, null, list.getPrototype()), "Swimming gala reply slip"));
        assertTrue(shows(rows.getView(2, null, list.getPrototype()), "Museum visit consent"));
    }

    @Test
    public void aTeacherOpensTheNoticesOfAGroupFromTheClassesTab() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 4 is the fifth tab, the one the test searches for the class P3A.
        View classes = ScreenText.tab(main, 4);
        SchoolServerSession.waitUntil(() -> ScreenText.find(classes, "P3A") != null);
        // The count is taken before the tap and passed to request below, so the check looks past
        // the agenda list requests the tab already made.
        int lists = server.count("mobile/agenda/list");
        ScreenText.tap(classes, "P3A");
        AddFragActivity group = ScreenText.open(main, AddFragActivity.class);
        assertTrue(server.request("mobile/agenda/list", lists).contains("noticeType=2"));
        ListView list = ((FullListView) group.findViewById(R.id.listView)).getPrototype();
        SchoolServerSession.waitUntil(() -> ScreenText.row(list, "Sports day reply slip") != null);
    }

    private static boolean shows(View view, String text) {
        // contains, not equals, lets a label that only includes the text still count as a match.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // The instanceof check in the loop condition stops the loop for views that are not groups,
        // so leaf views are never cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        // A TextView without the text, or a group where no child holds it, gives false.
        return false;
    }
}
