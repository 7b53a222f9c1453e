/*
 * Drives BlankActivity in four of the modes chosen by its type extra: the homework count wheel,
 * the attendance remark dialog and the diary question form. The wheel tests need no server and
 * read the result set on confirm. The other two sign in to a SchoolServerSession and check that
 * confirming an incomplete form sends no request. They then complete the form and wait for both
 * the result intent and the logged request. Each server is stopped in finally.
 */
package com.calberio.ai;

import static org.junit.Assert.assertEquals;
import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.calberio.ai.widget.ScrollWheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * A question added to the diary's question list. An absence's cause and remark saved for the attendance screen. The homework count picked on the wheel comes back to the screen that asked for it;
 * "ignore" comes back as no count.
 */
@RunWith(RobolectricTestRunner.class)
public class BlankActivityTest {

    private ShadowActivity pick(int position) {
        // setup creates, starts and resumes the activity before the wheel is moved.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivity.class).putExtra("type", BlankActivity.HOMEWORK_COUNT_DIALOG);
        BlankActivity screen = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        ((ScrollWheelView) screen.findViewById(R.id.scroll_wv)).setSeletion(position);
        // Confirms at the chosen wheel position; the shadow returned exposes the result code and
        // intent the activity set.
        screen.findViewById(R.id.btn_homework_count_y).performClick();
        return shadowOf(screen);
    }

    @Test
    public void theCountPickedIsReturned() {
        ShadowActivity screen = pick(3);
        assertEquals(Activity.RESULT_OK, screen.getResultCode());
        // Wheel position 3 comes back as the string "3".
        assertEquals("3", screen.getResultIntent().getStringExtra("count"));
    }

    @Test
    public void ignoreReturnsNoCount() {
        ShadowActivity screen = pick(0);
        assertEquals(Activity.RESULT_OK, screen.getResultCode());
        // Position 0 is the ignore entry: RESULT_OK is still set, but the count extra is absent.
        assertNull(screen.getResultIntent().getStringExtra("count"));
    }

    @Test
    public void anAbsenceIsSavedWithTheCausePickedAndTheRemark() throws Exception {
        SchoolServerSession server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        try {
            Intent intent = new Intent(server.context, BlankActivity.class).putExtra("type", BlankActivity.ATTE_REMARK_DIALOG)
                    .putExtra("atteid", "77").putExtra("remark", "").putExtra("session_num", "1").putExtra("hasEdit", true);
            BlankActivity screen = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
            screen.findViewById(R.id.atte_remark_confirm).performClick();
            // Confirming before a cause is picked must not send the save request.
            assertFalse(server.requests().contains("/mobile/atte/save_remark"));

            screen.findViewById(R.id.tv_atte_remark).performClick();
            // The causes list is the content of the latest pop-up window, the one the tap just
            // opened.
            ListView causes = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            // the list fills once the causes' reply has come
            waitUntil(() -> causes.getAdapter().getCount() == 2);
            // Picks the row at position 1 with id 1; the result below carries cause_id "2" for it.
            causes.performItemClick(null, 1, 1);
            ((EditText) screen.findViewById(R.id.etext_remark)).setText("fever");
            screen.findViewById(R.id.atte_remark_confirm).performClick();

            // The result is set only after asynchronous work, so it is polled before its extras
            // are read.
            waitUntil(() -> shadowOf(screen).getResultIntent() != null);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals("2", shadowOf(screen).getResultIntent().getStringExtra("cause_id"));
            assertEquals("fever", shadowOf(screen).getResultIntent().getStringExtra("remark"));
            assertTrue(server.requests().contains("/mobile/atte/save_remark"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aDiaryQuestionIsSentOnlyWithItsTextAndComesBackToTheList() throws Exception {
        // Signs in with user type 2, where the attendance test used type 1.
        SchoolServerSession server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        try {
            Intent intent = new Intent(server.context, BlankActivity.class).putExtra("type", BlankActivity.DIARY_QUESTION_ADD)
                    .putExtra("cateId", "A").putExtra("questionTypes", new String[]{"Life"}).putExtra("questionTypeIds", new String[]{"11"});
            BlankActivity screen = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();

            // With the question text still empty, confirm sends no question_edit request.
            screen.findViewById(R.id.question_add_confirm).performClick();
            assertFalse(server.requests().contains("/mobile/diary/question_edit"));

            ((EditText) screen.findViewById(R.id.etext_question)).setText("What did you read today?");
            screen.findViewById(R.id.question_add_confirm).performClick();

            waitUntil(() -> shadowOf(screen).getResultIntent() != null);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // The only type passed, "Life" with id "11", comes back as questionCateId; the cateId
            // extra "A" does not.
            assertEquals("11", shadowOf(screen).getResultIntent().getStringExtra("questionCateId"));
            // The sent request must hold the question text exactly as typed.
            assertTrue(server.requests().contains("question=What did you read today?"));
        } finally {
            server.stop();
        }
    }
}
