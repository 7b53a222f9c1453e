package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.eshop.EShopNoticeGoodsActivity;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2 with job 4 of the e-shop: the main parent opens a notice with a reply slip from the
 * Functions tab's notices; the unread notice is marked read, a slip left unanswered is not sent,
 * an answered one is, and the goods the notice sells are offered next; the notices then show it
 * replied.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeDetailActivityTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, "852");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theMainParentRepliesToANoticeAndIsOfferedItsGoods() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View functions = ScreenText.tab(main, 3);
        SchoolServerSession.waitUntil(() -> ScreenText.find(functions, "Notices") != null);
        ScreenText.tap(functions, "Notices");
        AddFragActivity notices = ScreenText.open(main, AddFragActivity.class);
        View[] row = new View[1];
        SchoolServerSession.waitUntil(() -> (row[0] = receivedRow(notices, "Sports day reply slip")) != null);
        // a main parent's row offers the reply, where it is left hidden from the other parents
        ScreenText.tap(row[0], notices.getString(R.string.agenda_cell_no_reply));
        NoticeDetailActivity notice = ScreenText.open(notices, NoticeDetailActivity.class);

        assertTrue(server.request("mobile/notice/question").contains("noticeId=501"));
        // the agenda's days (the first tab) have read it, and the notice list shows it read: it is not read twice
        assertFalse(server.requests().contains("messageId=301"));
        ListView questions = ((FullListView) notice.findViewById(R.id.listView)).getPrototype();
        SchoolServerSession.waitUntil(() -> find(questions, R.id.radio_layout) != null);
        // the approver's buttons are not a student's
        assertFalse(notice.findViewById(R.id.approval_pass_tv).isShown());
        assertNull(ScreenText.shown(notice.getWindow().getDecorView(), "Approve"));

        View reply = notice.findViewById(R.id.btn_reply);
        reply.performClick();
        SchoolServerSession.settle();
        assertEquals(0, server.count("mobile/notice/reply"));

        ((ViewGroup) find(questions, R.id.radio_layout)).getChildAt(0).performClick();
        SchoolServerSession.settle();
        ((EditText) find(questions, R.id.other_remark_edit)).setText("Bring water");
        reply.performClick();
        String sent = server.request("mobile/notice/reply");
        assertTrue(sent, sent.contains("noticeId=501") && sent.contains("\"answer\":\"901\""));

        ScreenText.open(notice, EShopNoticeGoodsActivity.class);
        assertTrue(server.request("daily/eshop/goods/notice_goods").contains("goods_ids=6201"));

        // back on the notices, the page of unreplied notices no longer lists it, and its row shows the reply
        NoticeMainFragment.tabBar.getTabView(1).performClick();
        SchoolServerSession.waitUntil(() -> NoticeMainFragmentTest.lists(notices, NoticeListFragment.PAGE_TYPE_UNREPLIED, "Museum visit consent"));
        NoticeMainFragment.tabBar.getTabView(0).performClick();
        SchoolServerSession.waitUntil(() -> (row[0] = receivedRow(notices, "Sports day reply slip")) != null
                && row[0].findViewById(R.id.text_status).getVisibility() == View.GONE
                && row[0].findViewById(R.id.view_msg_finish).getVisibility() == View.VISIBLE);
    }

    /** The row of the notice centre's received page that shows the title. */
    private static View receivedRow(AddFragActivity activity, String title) {
        for (Fragment centre : activity.getSupportFragmentManager().getFragments()) {
            Fragment page = centre instanceof NoticeMainFragment ? NoticeListActivityTest.page(centre, NoticeListFragment.PAGE_TYPE_RECEIVED) : null;
            if (page != null) {
                return Finger.row(((FullListView) page.getView().findViewById(R.id.listView)).getPrototype(), title);
            }
        }
        return null;
    }

    /** The first view with the id among the rows the question list shows now. */
    private static View find(ListView list, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }
}
