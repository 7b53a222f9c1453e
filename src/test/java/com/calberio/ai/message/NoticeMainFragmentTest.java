/*
 * Checks the notice centre's pages for a teacher and for a parent session, waiting on the rows
 * that arrive from server replies. list reaches a page's ListView through the centre fragment and
 * NoticeListActivityTest.page. lists compares that page's notice rows against exact titles. Both
 * helpers are public and static so other tests can poll pages with them too. The teacher test
 * checks the received and sent pages. The parent test searches the received page and finds the
 * sent one empty.
 */
package com.calberio.ai.message;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.Finger;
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

/**
 * Each page of the notice centre lists the signed-in user's own notices of its type (the
 * received ones, the ones sent), and a search lists only the notices whose texts hold the
 * keyword (the approver's way on is NoticeApprovalTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeMainFragmentTest {

    /**
     * Created inside each test with its own sign-in, and stopped after the test.
     */
    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    /** The list of the notice centre's page of the type, once it is shown. */
    public static ListView list(FragmentActivity activity, int pageType) {
        // Every step yields null instead of throwing while the fragments are not there yet, so a
        // waitUntil poll can just retry.
        Fragment centre = ScreenText.fragment(activity, NoticeMainFragment.class);
        Fragment page = centre == null ? null : NoticeListActivityTest.page(centre, pageType);
        return page == null ? null : ((FullListView) page.getView().findViewById(R.id.listView)).getPrototype();
    }

    /** Whether the page lists just the notices with these titles. */
    public static boolean lists(FragmentActivity activity, int pageType, String... titles) {
        ListView rows = list(activity, pageType);
        // Headers and footers are left out of the count. With no titles given, this checks the
        // page is empty, as at the end of both searches.
        if (rows == null || rows.getAdapter().getCount() - rows.getHeaderViewsCount()
                - rows.getFooterViewsCount() != titles.length) {
            return false;
        }
        // With the count already equal, every title must also find its row.
        for (String title : titles) {
            if (ScreenText.row(rows, title) == null) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void theTeachersPagesListTheNoticesReceivedAndTheTeachersOwnSent() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenText.tab(main, 1);
        SchoolServerSession.waitUntil(() -> lists(main, NoticeListFragment.PAGE_TYPE_RECEIVED, "Sports day reply slip"));
        // The received page must have been asked for with noticeType=2.
        assertTrue(server.requests().contains("noticeType=2"));

        NoticeMainFragment.tabBar.getTabView(2).performClick();
        // Switching to the third tab must send noticeType=3 before the sent page is checked.
        SchoolServerSession.waitUntil(() -> server.requests().contains("noticeType=3"));
        SchoolServerSession.waitUntil(() -> lists(main, NoticeListFragment.PAGE_TYPE_SENT, "Swimming gala reply slip"));
    }

    @Test
    public void aParentSearchesTheNoticesByKeywordAndHasSentNone() throws Exception {
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, "852");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The View that tab returns is searched for the Notices entry below.
        View functions = ScreenText.tab(main, 3);
        // the grid is built again when a late read or remind reply comes in
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && ScreenText.find(functions, "Notices") != null);
        ScreenText.tap(functions, "Notices");
        AddFragActivity notices = ScreenText.open(main, AddFragActivity.class);
        int received = NoticeListFragment.PAGE_TYPE_RECEIVED;
        SchoolServerSession.waitUntil(() -> lists(notices, received,
                "Sports day reply slip", "Swimming gala reply slip", "Museum visit consent"));

        // The search box is not inside the list, so the walk climbs ancestors until one holds
        // search_edit.
        View page = (View) list(notices, received).getParent();
        while (page.findViewById(R.id.search_edit) == null) {
            page = (View) page.getParent();
        }
        EditText search = page.findViewById(R.id.search_edit);
        search.setText("museum");
        Finger.tap(page.findViewById(R.id.search_btn));
        // The request is awaited first, so the row check below sees the searched list and not the
        // earlier one.
        SchoolServerSession.waitUntil(() -> server.requests().contains("keyword=museum"));
        SchoolServerSession.waitUntil(() -> lists(notices, received, "Museum visit consent"));
        search.setText("zzznothing");
        Finger.tap(page.findViewById(R.id.search_btn));
        SchoolServerSession.waitUntil(() -> server.requests().contains("keyword=zzznothing"));
        // No titles, so the page must hold no notice row at all.
        SchoolServerSession.waitUntil(() -> lists(notices, received));

        // the teacher's notices are not the parent's own sent ones
        NoticeMainFragment.tabBar.getTabView(2).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("noticeType=3"));
        // An empty page would also pass before any reply arrived, so settle runs before the check.
        SchoolServerSession.settle();
        assertTrue(lists(notices, NoticeListFragment.PAGE_TYPE_SENT));
    }
}
