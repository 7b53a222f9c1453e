package com.calberio.ai.message;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calberio.ai.R;
import com.model.RequestParams;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 2: reading a notice with a reply slip; an unread one is marked read, and a slip left
 * unanswered is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeDetailActivityTest {

    private PartServer server;

    @Before
    public void start() throws Exception {
        server = new PartServer("student1", "student123", 2);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void anUnreadNoticeIsMarkedReadAndAnUnansweredSlipIsNotSent() throws Exception {
        JSONObject row = new JSONObject("{\"id\":\"301\",\"data_type\":1,\"is_read\":0,\"item\":{\"id\":501,"
                + "\"title\":\"Sports day reply slip\",\"notice_type\":1,\"allow_reply\":1,\"student_status\":1}}");
        RequestParams.getInstance(RuntimeEnvironment.getApplication()).setChannel(row);
        NoticeDetailActivity notice = Robolectric.buildActivity(NoticeDetailActivity.class).setup().get();

        server.waitForRequest("/mobile/notice/question");
        assertTrue(server.requests().contains("noticeId=501"));
        server.waitForRequest("/mobile/agenda/read");
        assertTrue(server.requests().contains("messageId=301"));
        PartServer.settle();

        notice.findViewById(R.id.btn_reply).performClick();
        PartServer.settle();
        assertFalse(server.requests().contains("/mobile/notice/reply"));
    }
}
