package com.calberio.ai.interview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/**
 * Jobs 20 and 21: checking in interview applicants, from the day's sessions to one applicant,
 * and the applicants who have not arrived yet.
 */
@RunWith(RobolectricTestRunner.class)
public class InterViewTest {

    private SchoolServerSession server;

    @Before
    public void start() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static int groups(ListView rows) {
        return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
    }

    /** The interview day lists its groups and totals, a group opens, and the day before lists none. */
    @Test
    public void showsTheDaysTotalsAndOpensAGroup() throws Exception {
        InterViewActivity activity = Robolectric.buildActivity(InterViewActivity.class).setup().get();
        ListView rows = ((FullListView) activity.findViewById(R.id.listView)).getlisetView();
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && groups(rows) == 2);
        View totals = rows.getAdapter().getView(0, null, rows);
        SchoolServerSession.waitUntil(() -> "2".equals(((TextView) totals.findViewById(R.id.no_num_tv)).getText().toString()));
        assertEquals("3", ((TextView) totals.findViewById(R.id.all_num_tv)).getText().toString());

        View second = rows.getAdapter().getView(rows.getHeaderViewsCount() + 1, null, rows);
        second.performClick();
        Intent group = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterViewGroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("12", group.getStringExtra("groupId"));

        ScreenText.tap(activity.findViewById(R.id.last_btn));
        SchoolServerSession.waitUntil(() -> server.request("mobile/admissions/sign_in/list").contains("date=" + LocalDate.now().minusDays(1))
                && SchoolServerSession.answered() && groups(rows) == 0);
    }

    /** A search lists the day's applicants whose name, number, contact or phone holds the words, and words none holds list none. */
    @Test
    public void aSearchListsTheApplicantsWithTheWords() throws Exception {
        InterViewActivity day = Robolectric.buildActivity(InterViewActivity.class).setup().get();
        day.findViewById(R.id.menu_search).performClick();
        InterViewSearchActivity search = Robolectric.buildActivity(InterViewSearchActivity.class, shadowOf(day).getNextStartedActivity()).setup().get();
        View found = search.findViewById(R.id.listView);
        ((EditText) search.findViewById(R.id.search_edit)).setText("lam");
        search.findViewById(R.id.search_btn).performClick();
        SchoolServerSession.waitUntil(() -> ScreenText.find(found, "Lam Chun Hei") != null);
        assertTrue(server.request("mobile/admissions/sign_in/search").contains("date=" + LocalDate.now()));
        assertNull(ScreenText.find(found, "Ho Tsz Ching"));
        assertNull(ScreenText.find(found, "Chan Hoi Yan"));

        ((EditText) search.findViewById(R.id.search_edit)).setText("Cheung");
        search.findViewById(R.id.search_btn).performClick();
        SchoolServerSession.waitUntil(() -> server.request("mobile/admissions/sign_in/search").contains("keyword=Cheung")
                && SchoolServerSession.answered() && ScreenText.find(found, "Lam Chun Hei") == null);
    }

    /** An applicant tapped in a group's list opens with their own detail, and their own record is printed. */
    @Test
    public void anApplicantOfAGroupShowsTheirOwnDetail() throws Exception {
        InterViewActivity day = Robolectric.buildActivity(InterViewActivity.class).setup().get();
        ListView groups = ((FullListView) day.findViewById(R.id.listView)).getlisetView();
        SchoolServerSession.waitUntil(() -> groups.getAdapter().getCount() - groups.getHeaderViewsCount() - groups.getFooterViewsCount() == 2);
        groups.getAdapter().getView(groups.getHeaderViewsCount(), null, groups).performClick();
        InterViewGroupActivity group = Robolectric.buildActivity(InterViewGroupActivity.class, shadowOf(day).getNextStartedActivity()).setup().get();
        SchoolServerSession.waitUntil(() -> ScreenText.find(group.findViewById(R.id.listView), "Ho Tsz Ching") != null);
        ScreenText.tap(group.findViewById(R.id.listView), "Ho Tsz Ching");

        InterViewQrcodeActivity applicant = Robolectric.buildActivity(InterViewQrcodeActivity.class, shadowOf(group).getNextStartedActivity()).setup().get();
        SchoolServerSession.waitUntil(() -> "Ho Tsz Ching".equals(((TextView) applicant.findViewById(R.id.name_tv)).getText().toString()));
        assertEquals("Room 101", ((TextView) applicant.findViewById(R.id.address_tv)).getText().toString());
        applicant.findViewById(R.id.print_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(server.request("mobile/admissions/print/add").contains("detailId=7001"));
    }

    @Test
    public void listsWhoHasNotArrivedAndOpensThem() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterViewMsgActivity.class).putExtra("isHome", true);
        InterViewMsgActivity activity = Robolectric.buildActivity(InterViewMsgActivity.class, intent).setup().get();
        server.request("mobile/admissions/sign_in/warn_home");
        ListView rows = ((FullListView) activity.findViewById(R.id.listView)).getlisetView();
        SchoolServerSession.waitUntil(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);

        rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows).performClick();
        Intent applicant = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterViewQrcodeActivity.class.getName(), applicant.getComponent().getClassName());
        assertEquals("7003", applicant.getStringExtra("id"));
    }

    @Test
    public void checksInOneApplicant() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterViewQrcodeActivity.class).putExtra("id", "7002");
        InterViewQrcodeActivity activity = Robolectric.buildActivity(InterViewQrcodeActivity.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.name_tv);
        SchoolServerSession.waitUntil(() -> "Lam Chun Hei".equals(name.getText().toString()));

        activity.findViewById(R.id.signin_tv).performClick();
        assertTrue(server.request("mobile/admissions/sign_in/single_sign_in").contains("recordId=7002"));
        // Checked in: the applicant's screen says so and closes once the user confirms.
        String done = activity.getString(R.string.iv_checkin_success);
        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && done.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
