package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.CalberioApp;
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
 * Jobs 1 and 3: the notice centre's received list, and the approver's way to the notices waiting
 * for approval.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeMainFragmentTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void listsTheReceivedNoticesAndLeadsTheApproverToTheApprovals() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddFragActivity.class).putExtra("activityType", 1);
        AddFragActivity activity = Robolectric.buildActivity(AddFragActivity.class, intent).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("noticeType=2"));

        View approvals = activity.findViewById(R.id.approval_tv);
        SchoolServerSession.waitUntil(() -> approvals.getVisibility() == View.VISIBLE);
        assertEquals(2, CalberioApp.getInstance().retryCount);
        approvals.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoticeApprovalActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(NoticeApprovalActivity.class, next).setup();
        server.request("mobile/notice/approval_list");
    }
}
