package com.calberio.ai.message;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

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
 * A parent opens one group's notices: the child's notice rights (purviews) let the list load the
 * group's notices.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageFragmentTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("91234567", "parent123", 3, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aParentSeesTheNoticesOfTheGroup() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddFragActivity.class)
                .putExtra("activityType", AddFragActivity.ACTIVITY_TYPE_MESSAGE_OVERVIEW)
                .putExtra("groupsId", 12).putExtra("title", "P4A");
        AddFragActivity activity = Robolectric.buildActivity(AddFragActivity.class, intent).setup().get();
        assertTrue(server.request("mobile/agenda/list").contains("stuId=12"));
        FullListView list = activity.findViewById(R.id.listView);
        ListAdapter rows = ((HeaderViewListAdapter) list.getPrototype().getAdapter()).getWrappedAdapter();
        SchoolServerSession.waitUntil(() -> rows.getCount() == 3);
        assertTrue(shows(rows.getView(1, null, list.getPrototype()), "Sports day reply slip"));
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
