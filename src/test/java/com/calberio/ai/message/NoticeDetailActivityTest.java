package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.model.RequestParams;
import com.utils.widget.FullListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 2: reading a notice with a reply slip; an unread one is marked read, a slip left
 * unanswered is not sent, and an answered one is.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeDetailActivityTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void anUnreadNoticeIsMarkedReadAndOnlyAnAnsweredSlipIsSent() throws Exception {
        JSONObject row = new JSONObject("{\"id\":\"301\",\"data_type\":1,\"is_read\":0,\"item\":{\"id\":501,"
                + "\"title\":\"Sports day reply slip\",\"notice_type\":1,\"allow_reply\":1,\"student_status\":1}}");
        RequestParams.getInstance(RuntimeEnvironment.getApplication()).setChannel(row);
        NoticeDetailActivity notice = Robolectric.buildActivity(NoticeDetailActivity.class).setup().get();

        assertTrue(server.request("mobile/notice/question").contains("noticeId=501"));
        assertTrue(server.request("mobile/agenda/read").contains("messageId=301"));
        ListView questions = ((FullListView) notice.findViewById(R.id.listView)).getPrototype();
        SchoolServerSession.waitUntil(() -> find(questions, R.id.radio_layout) != null);
        // the approver's buttons are not a student's
        assertFalse(notice.findViewById(R.id.approval_pass_tv).isShown());
        assertNull(ShownTap.shown(notice.getWindow().getDecorView(), "Approve"));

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
        SchoolServerSession.waitUntil(() -> reply.getVisibility() == View.GONE);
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
