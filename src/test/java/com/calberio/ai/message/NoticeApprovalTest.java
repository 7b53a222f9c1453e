/*
 * Two Robolectric tests drive a teacher's signed-in session through notice approval and check what
 * the session recorded as sent. openApprovals opens the list screen, search types a keyword and
 * waits for both the request carrying it and the matching row count, and openWaitingNotice opens
 * the "Museum visit" notice once its approval bar shows. The pass test reaches Approve from a
 * search. The return test reaches Return straight from the list. shows and contains answer whether
 * a dialog is open and holds an exact text.
 */
package com.calberio.ai.message;

import static com.calberio.ai.ScreenText.find;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The approver finds a notice waiting for approval by a keyword of its text, and passes it
 * after confirming, when it no longer waits, or returns it; a return without a reason is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeApprovalTest {

    /**
     * Made signed in before each test and stopped after it, so each test gets a session of its
     * own.
     */
    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The approver's way from the notice centre to the notices waiting for approval. */
    private NoticeApprovalActivity openApprovals() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddFragActivity.class).putExtra("activityType", 1);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tap.
        AddFragActivity main = Robolectric.buildActivity(AddFragActivity.class, intent).setup().get();
        Finger.tap(main, "Approval");
        NoticeApprovalActivity list = Finger.next(main);
        // searched once the list's first replies are in, so that no late one shows it unsearched
        SchoolServerSession.waitUntil(SchoolServerSession::answered);
        return list;
    }

    /** Searches the list for the keyword, and waits until it shows as many notices. */
    private void search(NoticeApprovalActivity list, String keyword, int notices) {
        ((EditText) list.findViewById(R.id.search_edit)).setText(keyword);
        Finger.tap(list.findViewById(R.id.search_btn));
        // (?s) lets the dot cross line breaks in the request log. [,}] makes the keyword end right
        // after the value. For "" the pattern becomes keyword=[,}], which matches only an empty
        // keyword.
        SchoolServerSession.waitUntil(() -> server.requests().matches("(?s).*keyword=" + keyword + "[,}].*") && SchoolServerSession.answered());
        ListView rows = ((FullListView) list.findViewById(R.id.listView)).getPrototype();
        // Only notice rows count: an adapter of 3 with one header and one footer holds 1 notice.
        SchoolServerSession.waitUntil(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == notices);
    }

    /** The notice waiting for approval, opened from the list. */
    private NoticeDetailActivity openWaitingNotice(NoticeApprovalActivity list) {
        ListView rows = ((FullListView) list.findViewById(R.id.listView)).getPrototype();
        // Tapping before any row exists would find no "Museum visit" to open.
        SchoolServerSession.waitUntil(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() > 0);
        Finger.tap(list, "Museum visit");
        NoticeDetailActivity notice = Finger.next(list);
        View approvalBar = notice.findViewById(R.id.approval_bottom_layout);
        // The Approve and Return buttons the tests tap sit in this bar, so it must show first.
        SchoolServerSession.waitUntil(() -> approvalBar.getVisibility() == View.VISIBLE);
        return notice;
    }

    @Test
    public void theApproverFindsANoticeByKeywordAndPassesItAfterConfirming() throws Exception {
        NoticeApprovalActivity list = openApprovals();
        search(list, "zzznothing", 0);
        Finger.shown(list, list.getString(R.string.message_no_notice));
        // The lowercase keyword must still find the one notice titled "Museum visit".
        search(list, "museum", 1);
        NoticeDetailActivity notice = openWaitingNotice(list);
        // the notice shows its own questions, asked for by its id
        SchoolServerSession.waitUntil(() -> server.request("mobile/notice/question").contains("noticeId=511"));
        SchoolServerSession.waitUntil(() -> ScreenText.find(notice.findViewById(R.id.listView), "May your child join the museum visit?") != null);
        ScreenText.tap(notice.getWindow().getDecorView(), "Approve");
        // The latest dialog is the one Approve opened. Nothing is sent until its confirm button is
        // pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(shows(confirm, notice.getString(R.string.notice_approval_pass_confirm)));
        confirm.findViewById(R.id.confirm_btn).performClick();
        String sent = server.request("mobile/notice/approval");
        // A pass must carry approval_status=1. The return test expects 2 instead.
        assertTrue(sent, sent.contains("noticeId=511") && sent.contains("approval_status=1"));
        SchoolServerSession.waitUntil(notice::isFinishing);
        // passed, it no longer waits for approval
        search(list, "", 0);
    }

    @Test
    public void theApproverReturnsANoticeOnlyWithAReason() throws Exception {
        NoticeDetailActivity notice = openWaitingNotice(openApprovals());
        ScreenText.tap(notice.getWindow().getDecorView(), "Return");
        SchoolServerSession.settle();
        AlertDialog reasonDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is pressed with the reason field still empty.
        reasonDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SchoolServerSession.settle();
        // The refusal comes as another dialog, while the reason dialog stays open for a second
        // try.
        assertTrue(shows(ShadowDialog.getLatestDialog(), notice.getString(R.string.notice_suggest_not_null)));
        assertTrue(reasonDialog.isShowing());
        // The trailing space is part of the searched text, so only that exact path followed by a
        // space counts.
        assertFalse(server.requests().contains("/mobile/notice/approval "));

        // find is ScreenText's, statically imported; it fetches the reason dialog's EditText.
        find(reasonDialog.getWindow().getDecorView(), EditText.class).setText("The date is wrong");
        reasonDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String sent = server.request("mobile/notice/approval");
        assertTrue(sent, sent.contains("noticeId=511") && sent.contains("approval_status=2")
                && sent.contains("return_suggestion=The date is wrong"));
        SchoolServerSession.waitUntil(notice::isFinishing);
        assertFalse(reasonDialog.isShowing());
    }

    /**
     * False for a null dialog, a hidden one, or one without the text, so the assertion fails
     * rather than throwing.
     */
    private static boolean shows(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text);
    }

    private static boolean contains(View view, String text) {
        // The whole text must be equal: a TextView reading "Approve?" does not match "Approve".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Children are searched depth first, and the search stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
