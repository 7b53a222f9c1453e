package com.calberio.ai.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.message.NoticeDetailActivity;
import com.calberio.ai.widget.dialog.MsgDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the student's start: a notice that asks for the password before its reply
 * (use_reply_pwd) opens the identity check on Reply; the server checks the password typed for the
 * signed-in account, and only the right one lets the reply go.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeReplyVerifyTest {

    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aReplyThatAsksForThePasswordGoesOnlyWithTheAccountsPassword() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        AddFragActivity notices = Finger.function(main, "Notices");
        Finger.tap(notices, "Museum visit consent");
        NoticeDetailActivity notice = Finger.next(notices);
        assertTrue(server.request("mobile/notice/question").contains("noticeId=505"));
        // the reply slip is in once the notice's replies are
        SchoolServerSession.waitUntil(SchoolServerSession::answered);
        Finger.tap(notice, notice.getString(R.string.notice_dot_label));
        Finger.tap(notice, "Yes");
        Finger.tap(notice, "Reply");

        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof VerifyDialog);
        VerifyDialog check = (VerifyDialog) ShadowDialog.getLatestDialog();
        int signIns = server.count("mobile/user/login");
        ((EditText) Finger.view(notice, R.id.password_edit)).setText("wrong");
        Finger.tap(Finger.view(notice, R.id.confirm_tv));
        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog);
        SchoolServerSession.settle();
        assertEquals(0, server.count("mobile/notice/reply"));
        assertTrue(check.isShowing());
        Finger.tap(Finger.view(notice, R.id.confirm_btn));

        ((EditText) Finger.view(notice, R.id.password_edit)).setText("student123");
        Finger.tap(Finger.view(notice, R.id.confirm_tv));
        String sent = server.request("mobile/notice/reply");
        assertTrue(sent, sent.contains("noticeId=505") && sent.contains("\"answer\":\"951\""));
        // each password typed was checked for the signed-in account
        assertEquals(signIns + 2, server.count("mobile/user/login"));
        assertTrue(server.request("mobile/user/login").contains("account=student1"));
        assertFalse(check.isShowing());
    }
}
