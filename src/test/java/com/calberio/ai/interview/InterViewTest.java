package com.calberio.ai.interview;

import static com.calberio.ai.library.Screens.leave;
import static com.calberio.ai.library.Screens.row;
import static com.calberio.ai.library.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.galtevik.camera.MipcaActivityCapture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * From the app's start, against the school server stand-in: checking in one
 * applicant, then a whole group, shown checked in by the group's list and the day's totals read
 * again; the applicants found by group, search and day, and one's label printed; and the
 * applicants who have not arrived yet.
 */
@RunWith(RobolectricTestRunner.class)
public class InterViewTest {

    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    /** The interview day, reached from the app's start as teacher1 through the Functions tab. */
    private InterViewActivity day() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        return Finger.function(main, "Interview check-in");
    }

    /** The totals in the screen's head: all, checked in, not checked in. */
    private static List<String> totals(Activity screen) {
        List<String> totals = new ArrayList<>();
        for (int id : new int[]{R.id.all_num_tv, R.id.yes_num_tv, R.id.no_num_tv}) {
            totals.add(((TextView) screen.findViewById(id)).getText().toString());
        }
        return totals;
    }

    @Test
    public void aTeacherChecksInAnApplicantThenAWholeGroup() throws Exception {
        InterViewActivity day = day();
        Finger.shown(day, "Group B");
        SchoolServerSession.waitUntil(() -> totals(day).equals(List.of("3", "1", "2")));
        Finger.tap(day, "Group B");
        InterViewGroupActivity groupB = Finger.next(day);
        Finger.tap(groupB, "Lam Chun Hei");
        InterViewQrcodeActivity applicant = Finger.next(groupB);
        Finger.tap(applicant, "Confirm check-in");
        assertTrue(server.request("mobile/admissions/sign_in/single_sign_in").contains("recordId=7002"));
        // checked in: the applicant's screen says so and closes once the user confirms
        Finger.shown(applicant, applicant.getString(R.string.iv_checkin_success));
        Finger.tap(applicant, "Confirm");
        Finger.back(groupB, applicant);
        SchoolServerSession.waitUntil(() -> row(groupB, "Lam Chun Hei").contains("Checked in") && totals(groupB).equals(List.of("1", "1", "0")));
        leave(groupB, day);
        SchoolServerSession.waitUntil(() -> totals(day).equals(List.of("3", "2", "1")));

        Finger.tap(day, "Group A");
        InterViewGroupActivity groupA = Finger.next(day);
        Finger.shown(groupA, "Chan Hoi Yan");
        assertTrue(row(groupA, "Chan Hoi Yan").contains("Not checked in"));
        Finger.tap(groupA, "Sign everyone in");
        Finger.tap(groupA, "Confirm");
        SchoolServerSession.waitUntil(() -> row(groupA, "Chan Hoi Yan").contains("Checked in") && totals(groupA).equals(List.of("2", "2", "0")));
        leave(groupA, day);
        SchoolServerSession.waitUntil(() -> totals(day).equals(List.of("3", "3", "0")));
    }

    @Test
    public void aTeacherFindsApplicantsByGroupSearchAndDayAndPrintsALabel() throws Exception {
        InterViewActivity day = day();
        Finger.tap(day, "Group A");
        InterViewGroupActivity group = Finger.next(day);
        assertEquals("11", group.getIntent().getStringExtra("groupId"));
        // an applicant of the group opens with their own detail, and their own record is printed
        Finger.tap(group, "Ho Tsz Ching");
        InterViewQrcodeActivity applicant = Finger.next(group);
        Finger.shown(applicant, "Room 101");
        assertEquals("Ho Tsz Ching", ((TextView) applicant.findViewById(R.id.name_tv)).getText().toString());
        Finger.tap(Finger.view(applicant, R.id.print_tv));
        Finger.tap(applicant, "Confirm");
        assertTrue(server.request("mobile/admissions/print/add").contains("detailId=7001"));
        leave(applicant, group);
        leave(group, day);

        // a search lists the day's applicants whose name, number, contact or phone holds the words
        Finger.tap(Finger.view(day, R.id.menu_search));
        InterViewSearchActivity search = Finger.next(day);
        search(search, "lam");
        Finger.shown(search, "Lam Chun Hei");
        assertTrue(server.request("mobile/admissions/sign_in/search").contains("date=" + LocalDate.now()));
        assertFalse(texts(search).contains("Ho Tsz Ching") || texts(search).contains("Chan Hoi Yan"));
        search(search, "Cheung");
        SchoolServerSession.waitUntil(() -> server.request("mobile/admissions/sign_in/search").contains("keyword=Cheung"));
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && !texts(search).contains("Lam Chun Hei"));
        leave(search, day);

        // the day before lists no group
        Finger.tap(Finger.view(day, R.id.last_btn));
        SchoolServerSession.waitUntil(() -> server.request("mobile/admissions/sign_in/list").contains("date=" + LocalDate.now().minusDays(1)));
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && !texts(day).contains("Group A"));
    }

    private static void search(InterViewSearchActivity search, String words) {
        ((EditText) Finger.view(search, R.id.search_edit)).setText(words);
        Finger.tap(Finger.view(search, R.id.search_btn));
    }

    @Test
    public void aTeacherSeesWhoHasNotArrivedAndOpensThem() throws Exception {
        InterViewActivity day = day();
        Finger.tap(Finger.view(day, R.id.menu_msg));
        InterViewMsgActivity late = Finger.next(day);
        Finger.shown(late, "Lam Chun Hei");
        Finger.tap(late, "Chan Hoi Yan");
        InterViewQrcodeActivity applicant = Finger.next(late);
        assertEquals("7003", applicant.getIntent().getStringExtra("id"));
        Finger.shown(applicant, "Chan Hoi Yan");
        leave(applicant, late);

        // the header's menu, below the list, opens the scanner, the search and the day's late list, as the day's does
        // a phone on silent: Robolectric's media player can't load the scanner's beep
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Finger.tap(late.findViewById(R.id.menu_qrcode));
        MipcaActivityCapture scanner = Finger.next(late);
        scanner.finish();
        Finger.back(late, scanner);
        Finger.tap(late.findViewById(R.id.menu_search));
        leave(Finger.<InterViewSearchActivity>next(late), late);
        Finger.tap(late.findViewById(R.id.menu_msg));
        InterViewMsgActivity allLate = Finger.next(late);
        assertTrue(allLate.getIntent().getBooleanExtra("isHome", false));
    }
}
