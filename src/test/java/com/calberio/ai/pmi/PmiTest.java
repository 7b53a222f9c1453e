package com.calberio.ai.pmi;

import static com.calberio.ai.library.Screens.next;
import static com.calberio.ai.library.Screens.nextForResult;
import static com.calberio.ai.library.Screens.text;
import static com.calberio.ai.library.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.cos.CosDSUploadActivity;
import com.calberio.ai.photoalbum.DeviceGallery;
import com.calberio.ai.photoalbum.bean.MediaBean;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The screens, as far as the hidden colours let them run (PmiListCell and PmiNameActivity parse
 * colours left empty): a new record with a photo, saved with the photo's stored name; my projects
 * asked for by the school year the base data gives, and the submission history for the same year.
 */
@RunWith(RobolectricTestRunner.class)
public class PmiTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        server.stop();
    }

    @Test
    public void aStudentBrowsesProjectsAndHistoryByTheSchoolYear() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        PmiIndexActivity index = Robolectric.buildActivity(PmiIndexActivity.class).setup().get();
        String mine = server.request("mobile/pmi/my");
        // the first year and every project type ("All", code "")
        assertTrue(mine, mine.contains("yearId=3") && mine.matches(".*projectCode=[,}].*"));
        SchoolServerSession.waitUntil(() -> "2025-2026".equals(text(index, R.id.date_tv)));
        // With one school year, neither arrow leaves it.
        int asked = server.count("mobile/pmi/my");
        ScreenText.tap(index.findViewById(R.id.last_btn));
        ScreenText.tap(index.findViewById(R.id.next_btn));
        SchoolServerSession.settle();
        assertEquals(asked, server.count("mobile/pmi/my"));
        assertEquals("2025-2026", text(index, R.id.date_tv));
        index.findViewById(R.id.cal_btn).performClick();
        Robolectric.buildActivity(PmiHistoryActivity.class, next(index, PmiHistoryActivity.class)).setup().get();
        assertTrue(server.request("mobile/pmi/history").contains("yearId=3"));
    }

    @Test
    public void aStudentRecordsAnActivityWithAPhotoSavedUnderItsStoredName() throws Exception {
        PmiDetailActivity detail = newRecord(R.id.class_tv, R.id.area_tv, R.id.school_year_tv, R.id.school_term_tv);
        detail.findViewById(R.id.next_tv).performClick();
        PmiMatchDetailActivity match = Robolectric.buildActivity(PmiMatchDetailActivity.class, next(detail, PmiMatchDetailActivity.class)).setup().get();

        RecyclerView photos = match.findViewById(R.id.recycler);
        RecyclerView.ViewHolder add = photos.getAdapter().createViewHolder(photos, 1);
        photos.getAdapter().bindViewHolder(add, 0);
        add.itemView.findViewById(R.id.fiv).performClick();
        DeviceGallery.allow();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_picture).performClick();
        DeviceGallery.pick(match, DeviceGallery.picture(folder.newFile("medal.jpg"), 40, 30));
        SchoolServerSession.waitUntil(() -> photos.getAdapter().getItemCount() == 2);

        match.findViewById(R.id.save_tv).performClick();
        Intent upload = nextForResult(match);
        Activity uploader = Robolectric.buildActivity(CosDSUploadActivity.class, upload).setup().get();
        SchoolServerSession.waitUntil(uploader::isFinishing);
        ArrayList<MediaBean> stored = shadowOf(uploader).getResultIntent().getParcelableArrayListExtra("mediaList");
        shadowOf(match).receiveResult(upload, shadowOf(uploader).getResultCode(), shadowOf(uploader).getResultIntent());
        String saved = server.request("mobile/pmi/save");
        assertTrue(saved, saved.contains("name=Science fair") && saved.contains("classId=11") && saved.contains("schoolTermId=31")
                && saved.contains("competitionPhotoJson=" + new JSONArray().put(stored.get(0).getUploadPath())));
    }

    /**
     * A student's new record from the index's add button, named "Science fair", with the first
     * choice confirmed in each of the fields' pickers.
     */
    private PmiDetailActivity newRecord(int... fields) throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        PmiIndexActivity index = Robolectric.buildActivity(PmiIndexActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> "2025-2026".equals(text(index, R.id.date_tv)));
        index.findViewById(R.id.add_btn).performClick();
        PmiDetailActivity detail = Robolectric.buildActivity(PmiDetailActivity.class, next(index, PmiDetailActivity.class)).setup().get();
        // the name screen can't open (hidden colours): its answer for a new name is given here
        detail.findViewById(R.id.name_tv).performClick();
        shadowOf(detail).receiveResult(nextForResult(detail), Activity.RESULT_OK,
                new Intent().putExtra("isOnlyName", true).putExtra("data", "Science fair"));
        for (int field : fields) {
            ScreenText.tap(detail.findViewById(field));
            withText(ShadowDialog.getLatestDialog(), detail.getString(R.string.confirm)).performClick();
        }
        return detail;
    }

    /** A record with a start date and no end date goes no further than its toast. */
    @Test
    public void aStartDateWithoutAnEndDateGoesNoFurther() throws Exception {
        PmiDetailActivity detail = newRecord(R.id.class_tv, R.id.area_tv, R.id.school_year_tv, R.id.school_term_tv, R.id.start_date_layout);
        shadowOf(detail).clearNextStartedActivities();
        detail.findViewById(R.id.next_tv).performClick();
        assertEquals(detail.getString(R.string.pmi_tips8), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
