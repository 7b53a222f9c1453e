package com.calberio.ai.message;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 1: the notice centre's first page lists the notices received (the approver's way on, job 3,
 * is NoticeApprovalTest's).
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
    public void listsTheReceivedNotices() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddFragActivity.class).putExtra("activityType", 1);
        AddFragActivity activity = Robolectric.buildActivity(AddFragActivity.class, intent).setup().get();
        // The received page asks for the received notices (type 2); the centre's other pages ask too.
        SchoolServerSession.waitUntil(() -> server.requests().contains("noticeType=2"));

        ListView[] received = new ListView[1];
        SchoolServerSession.waitUntil(() -> (received[0] = receivedList(activity)) != null && rows(received[0]).getCount() == 6);
        View notice = rows(received[0]).getView(1, null, received[0]);
        assertTrue(shows(notice, "Sports day reply slip"));
    }

    /** The list of the centre's page of received notices, once it is shown. */
    private static ListView receivedList(AddFragActivity activity) {
        for (Fragment main : activity.getSupportFragmentManager().getFragments()) {
            if (main instanceof NoticeMainFragment) {
                for (Fragment page : main.getChildFragmentManager().getFragments()) {
                    if (page instanceof NoticeListFragment && page.getView() != null
                            && page.getArguments().getInt("pageType") == NoticeListFragment.PAGE_TYPE_RECEIVED) {
                        return ((FullListView) page.getView().findViewById(R.id.listView)).getPrototype();
                    }
                }
            }
        }
        return null;
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
