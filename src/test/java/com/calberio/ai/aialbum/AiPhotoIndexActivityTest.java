/*
 * Robolectric tests of the album index screen, run as a teacher whose SchoolServerSession is
 * signed in before each test and stopped after it. One test builds the screen directly, checks
 * that the list was requested, and checks the intent that tapping a cover starts. The other test
 * reaches the screen through the main screen's Functions tab. It then narrows the list, first by
 * school year and then to the teacher's own albums, through picker dialogs handled by pick. The
 * open helper is package-visible so ApprovalActivityTest can reach an album's detail screen the
 * same way.
 */
package com.calberio.ai.aialbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The AI photo albums of the school year are listed by type, and an album opens on its
 * detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AiPhotoIndexActivityTest {
    /**
     * A new session is made in signIn for each test and must be stopped in stop, so no test sees
     * another's server state.
     */
    private SchoolServerSession server;

    @Before
    public void signIn() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theYearsAlbumsAreListedAndOpen() throws Exception {
        AiPhotoIndexActivity activity = Robolectric.buildActivity(AiPhotoIndexActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The list loads off the test's thread, so the test polls for a known album title before
        // it reads the recorded requests.
        SchoolServerSession.waitUntil(() -> ScreenText.find(root, "Sports day") != null);
        assertTrue(server.requests().contains("/mobile/album/list"));
        assertTrue(ScreenText.find(root, "Class album") != null);

        // The cover is the first child of the title's parent that has a click listener. If no
        // child has one, cover stays null and performClick throws.
        ViewGroup cell = (ViewGroup) ScreenText.find(root, "Sports day").getParent();
        View cover = null;
        for (int i = 0; cover == null && i < cell.getChildCount(); i++) {
            if (cell.getChildAt(i).hasOnClickListeners()) {
                cover = cell.getChildAt(i);
            }
        }
        cover.performClick();
        // getNextStartedActivity hands back the intent the click started, without running that
        // screen.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The album travels as a JSON string extra, so the test parses it and reads id 301 for
        // Sports day.
        assertEquals(301, new JSONObject(detail.getStringExtra("album")).optInt("id"));
    }

    /** Taps the cover of the album with the name, as the list shows it, and opens its screen. */
    static AlbumDetailActivity open(AiPhotoIndexActivity albums, String name) {
        ViewGroup cell = (ViewGroup) Finger.shown(albums, name).getParent();
        View cover = null;
        for (int i = 0; cover == null && i < cell.getChildCount(); i++) {
            // Each child without a listener sets cover back to null, but the loop condition still
            // ends at the first clickable child.
            cover = cell.getChildAt(i).hasOnClickListeners() ? cell.getChildAt(i) : null;
        }
        Finger.tap(cover);
        return Finger.next(albums);
    }

    /** Turns the wheel of the picker that shows to the row and confirms it. */
    private static void pick(AiPhotoIndexActivity albums, int row) {
        // The wheel is searched for in the newest dialog's window, not the activity's, because the
        // picker shows as a dialog.
        NumberPicker wheel = ScreenText.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
        wheel.setValue(row);
        Finger.tap(albums, albums.getString(R.string.confirm));
        SchoolServerSession.answered();
    }

    /**
     * From the teacher's Functions: the albums of the school year picked are listed, all
     * of them or only the teacher's own.
     */
    @Test
    public void theAlbumsOfTheYearPickedAreListedAllOrTheTeachersOwn() throws Exception {
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AiPhotoIndexActivity albums = Finger.function(main, "AI albums");
        View root = albums.getWindow().getDecorView();
        Finger.shown(albums, "Sports day");
        Finger.shown(albums, "Science fair");
        // Graduation day belongs to the year that row 1 picks below, so it is absent from the year
        // first listed.
        assertNull(ScreenText.find(root, "Graduation day"));

        Finger.tap(albums.findViewById(R.id.year_tag_tv));
        pick(albums, 1);
        Finger.shown(albums, "Graduation day");
        Finger.shown(albums, "Choir");
        assertNull(ScreenText.find(root, "Sports day"));

        // The second picker keeps the year already picked; its row 1 drops Choir and keeps
        // Graduation day, which the teacher owns.
        Finger.tap(albums.findViewById(R.id.mine_tag_tv));
        pick(albums, 1);
        Finger.shown(albums, "Graduation day");
        assertNull(ScreenText.find(root, "Choir"));
    }
}
