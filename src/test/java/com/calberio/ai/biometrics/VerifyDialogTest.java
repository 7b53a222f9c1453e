package com.calberio.ai.biometrics;

import static com.calberio.ai.SchoolServerSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.bean.LastUser;
import com.calberio.ai.message.NoticeDetailActivity;
import com.calberio.ai.message.NoticeListFragment;
import com.calberio.ai.message.NoticeMainFragmentTest;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppPreferenceStore;
import com.utils.widget.FullListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * B4: the identity check a notice reply waits on when the notice asks for the password
 * (use_reply_pwd), opened from the student's notices: the server checks the password typed for
 * the signed-in account, and only the right one lets the reply go.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyDialogTest {

    @Test
    public void onlyTheAccountsPasswordLetsTheReplyGo() throws Exception {
        SchoolServerSession server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        try {
            // The sign-in screen keeps the account that signed in last.
            LastUser saved = new LastUser();
            saved.userName = "student1";
            saved.userType = 2;
            new AppPreferenceStore().saveLastUser(server.context, saved);
            // the notice that asks for the password, from the Functions tab's notices
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View functions = ScreenText.tab(main, 3);
            waitUntil(() -> ScreenText.find(functions, "Notices") != null);
            ScreenText.tap(functions, "Notices");
            AddFragActivity notices = ScreenText.open(main, AddFragActivity.class);
            View[] row = new View[1];
            waitUntil(() -> {
                ListView received = NoticeMainFragmentTest.list(notices, NoticeListFragment.PAGE_TYPE_RECEIVED);
                return received != null && (row[0] = Finger.row(received, "Museum visit consent")) != null;
            });
            ScreenText.tap(row[0], notices.getString(R.string.agenda_cell_no_reply));
            NoticeDetailActivity notice = ScreenText.open(notices, NoticeDetailActivity.class);
            assertTrue(server.request("mobile/notice/question").contains("noticeId=505"));
            ListView questionList = ((FullListView) notice.findViewById(R.id.listView)).getPrototype();
            waitUntil(() -> find(questionList, R.id.radio_layout) != null);
            ((ViewGroup) find(questionList, R.id.radio_layout)).getChildAt(0).performClick();
            SchoolServerSession.settle();
            notice.findViewById(R.id.btn_reply).performClick();

            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof VerifyDialog);
            VerifyDialog dialog = (VerifyDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.password_edit)).setText("wrong");
            dialog.findViewById(R.id.confirm_tv).performClick();
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog);
            SchoolServerSession.settle();
            assertEquals(0, server.count("mobile/notice/reply"));
            assertTrue(dialog.isShowing());

            ((EditText) dialog.findViewById(R.id.password_edit)).setText("student123");
            dialog.findViewById(R.id.confirm_tv).performClick();
            String sent = server.request("mobile/notice/reply");
            assertTrue(sent, sent.contains("noticeId=505") && sent.contains("\"answer\":\"951\""));
            assertTrue(!dialog.isShowing());
            assertTrue(server.request("mobile/user/login").contains("account=student1"));
        } finally {
            server.stop();
        }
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
