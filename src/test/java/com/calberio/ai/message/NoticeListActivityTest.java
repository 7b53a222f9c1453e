package com.calberio.ai.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.MainActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The sender of a notice sees who replied and who has not, reminds those who have
 * not, and fills one student's reply slip for them, who is then listed among those who replied,
 * from the ring of the notice on the Notices tab's page of sent notices.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeListActivityTest {

    private SchoolServerSession server;
    private NoticeListActivity activity;
    private ListView notReplied;

    /**
     * Opens the list from the teacher's Notices tab: the progress ring of the notice the teacher
     * sent, on the page of sent notices, then its second tab.
     */
    @Before
    public void open() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenText.tab(main, 1);
        NoticeMainFragment.tabBar.getTabView(2).performClick();
        View[] sent = new View[1];
        SchoolServerSession.waitUntil(() -> (sent[0] = sentRow(main, "Swimming gala reply slip")) != null);
        sent[0].findViewById(R.id.progress_ad).performClick();
        activity = ScreenText.open(main, NoticeListActivity.class);
        SchoolServerSession.waitUntil(() -> server.requests().contains("dataId=504, dataType=1, status=1"));
        ViewGroup tabs = activity.findViewById(R.id.navbar_tabbar);
        SchoolServerSession.waitUntil(() -> ((TextView) tabs.getChildAt(0)).getText().toString().endsWith("(1)"));
        tabs.getChildAt(1).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("status=2"));
        notReplied = activity.findViewById(R.id.rightListView);
        SchoolServerSession.waitUntil(() -> notReplied.getAdapter().getCount() == 3);
        // the tips that the main screen's pages popped up on the way are left behind
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** The row of the sent notices' page that shows the title. */
    private static View sentRow(MainActivity main, String title) {
        Fragment page = page(ScreenText.fragment(main, NoticeMainFragment.class), NoticeListFragment.PAGE_TYPE_SENT);
        return page == null ? null : ScreenText.row(((FullListView) page.getView().findViewById(R.id.listView)).getPrototype(), title);
    }

    /** The notice centre's page of the type, once its view is made. */
    static Fragment page(Fragment centre, int pageType) {
        for (Fragment page : centre.getChildFragmentManager().getFragments()) {
            if (page instanceof NoticeListFragment && page.getView() != null && page.getArguments().getInt("pageType") == pageType) {
                return page;
            }
        }
        return null;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void remindsTheCheckedStudentsWhoHaveNotReplied() throws Exception {
        TextView remind = activity.findViewById(R.id.navbar_top_right_text);
        assertEquals(View.VISIBLE, remind.getVisibility());
        remind.performClick();
        assertEquals(activity.getString(R.string.notice_select_user), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        row(2).performClick();
        remind.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddNewMessageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("sendRemind", false));
        assertEquals(new ArrayList<>(Arrays.asList("3002")), next.getSerializableExtra("userIds"));
        assertEquals(504, next.getIntExtra("dataId", 0));
    }

    @Test
    public void fillsAStudentsSlipOnlyWhenEveryQuestionIsAnsweredAndReloadsTheList() throws Exception {
        row(2).findViewById(R.id.reply_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("3002", next.getStringExtra("student_id"));
        NoticeReplyActivity slip = Robolectric.buildActivity(NoticeReplyActivity.class, next).setup().get();
        server.request("mobile/notice/question");
        ListView questions = ((com.utils.widget.FullListView) slip.findViewById(R.id.listView)).getPrototype();
        SchoolServerSession.waitUntil(() -> find(questions, R.id.radio_layout) != null);

        slip.findViewById(R.id.submit_btn).performClick();
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/notice/teacherReply"));

        ((ViewGroup) find(questions, R.id.radio_layout)).getChildAt(0).performClick();
        SchoolServerSession.settle();
        ((EditText) find(questions, R.id.other_remark_edit)).setText("Bring water");
        slip.findViewById(R.id.submit_btn).performClick();
        String sent = server.request("mobile/notice/teacherReply");
        assertTrue(sent, sent.contains(" student_id=3002") && sent.contains("notice_student_id=9002")
                && sent.contains("{\"question\":841,\"remark\":\"\",\"answer\":\"941\"}"));
        SchoolServerSession.waitUntil(slip::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(slip).getResultCode());

        // the list reloads, and the student filled for is among those who replied
        ListView replied = activity.findViewById(R.id.leftListView);
        assertNull(ScreenText.find(replied, "Lam Chi Keung"));
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
        SchoolServerSession.waitUntil(() -> ScreenText.find(replied, "Lam Chi Keung") != null);
    }

    private View row(int position) {
        return notReplied.getAdapter().getView(position, null, notReplied);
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
