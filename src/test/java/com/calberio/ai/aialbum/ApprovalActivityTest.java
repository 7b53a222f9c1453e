package com.calberio.ai.aialbum;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Job 46: the teacher ticks a pending photo and approves it; approving with nothing ticked sends
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalActivityTest {
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The first shown, clickable view with the id (the rows reuse some of the screen's ids). */
    private static View button(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aTickedPhotoIsApproved() {
        ApprovalActivity activity = Robolectric.buildActivity(ApprovalActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/album/file/page"));
        View root = activity.getWindow().getDecorView();
        button(root, R.id.approval_tv).performClick();
        button(root, R.id.agree_tv).performClick();
        assertFalse(server.requests().contains("/mobile/album/file/approval"));

        SchoolServerSession.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return button(root, R.id.iv_check) != null;
        });
        button(root, R.id.iv_check).performClick();
        button(root, R.id.agree_tv).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/album/file/approval"));
        assertTrue(server.requests().contains("4001"));
    }
}
