/*
 * Robolectric tests that drive the attendance screens against a SchoolServerSession, which signs a
 * user in, answers the app's requests and logs each request it receives. Each test signs in first
 * and stores the session in the server field, then builds or opens an activity and taps views. It
 * then waits, through SchoolServerSession.waitUntil, until either the logged requests or the text
 * on screen show the expected outcome. Shared helpers do the lookups: classList and firstClass
 * reach the first row of the class list, pickerViews walks a dialog's views, listsShow searches
 * text through list adapters, and pick drives the device album picker back into a student's
 * record. The assertions depend on the session's fixed replies, such as class 61, barcodes 2001,
 * 1001 and 9999, record 6401 and note 51.
 */
package com.calberio.ai.attendance;

import static com.calberio.ai.library.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.attendance.student.AtteStuIndexActivity;
import com.calberio.ai.photoalbum.AlbumInfo;
import com.calberio.ai.photoalbum.DeviceGallery;
import com.calberio.ai.photoalbum.PhotoAlbumActivity;
import com.calberio.ai.photoalbum.PhotoAlbumChildActivity;
import com.calberio.ai.photoalbum.PhotoInfo;
import com.calberio.ai.photoalbum.PhotoUtils;
import com.galtevik.camera.MipcaActivityCapture;
import com.utils.widget.FullListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Roll call, checking people in, staff records (a record explained, from the
 * Functions tab, and shown with its cause after), supervising student attendance, a student's
 * profile and record (with photos picked for it) and the personal QR code, each
 * from the screen it starts on.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    /**
     * Each test assigns this before anything else, because stop() dereferences it after every
     * test.
     */
    private SchoolServerSession server;

    @After
    public void stop() {
        // Runs after every test, whether the test passed or failed.
        server.stop();
    }

    private SchoolServerSession teacher() throws Exception {
        // The assignment and the return happen in one expression, so callers can ignore the result
        // and still leave the session for stop(); user type 1 is the teacher sign-in used
        // throughout.
        return server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
    }

    private static AttendanceClassListFragment classList(AttendanceClassesActivity classes) {
        // Returns the first AttendanceClassListFragment whose pageType is 1 and skips pages of
        // other types; it returns null until that fragment is attached, and firstClass waits on
        // exactly that.
        for (Fragment fragment : classes.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AttendanceClassListFragment && ((AttendanceClassListFragment) fragment).pageType == 1) {
                return (AttendanceClassListFragment) fragment;
            }
        }
        return null;
    }

    /** The Groups tab heads its page with its title. */
    @Test
    public void theGroupsTabHeadsItsPage() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        AttendanceClassesActivity classes = Robolectric.buildActivity(AttendanceClassesActivity.class).setup().get();
        // Index 1 is the second tab, and the expected title below is read from the same index of
        // attendance_tab_arr.
        ScreenText.tap(((com.utilslibrary.widget.TabBarView) classes.findViewById(R.id.tabBarView)).getTabView(1));
        assertEquals(classes.getResources().getStringArray(R.array.attendance_tab_arr)[1],
                ((TextView) classes.findViewById(R.id.text_class)).getText().toString());
    }

    // The roll call's student grid itself (AttendanceAdapter) binds its cells with colours and
    // keys hidden from this checkout, so the test stops where the roll call opens.
    @Test
    public void aClassRollCallOpensForTheChosenClassPeriodAndDay() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        AttendanceClassesActivity classes = Robolectric.buildActivity(AttendanceClassesActivity.class).setup().get();
        tapClass(classes);

        // getNextStartedActivity removes the intent from the queue, so the roll call must be the
        // first activity the tap started.
        Intent rollCall = shadowOf(classes).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), rollCall.getComponent().getClassName());
        assertEquals(2, rollCall.getIntExtra("activityType", 0));
        assertEquals(1, rollCall.getIntExtra("childType", 0));
        // 61 and fid 1 are the ids of the first class and its period in the session's class list,
        // and className joins the class and period names with a hyphen: P4A and Morning give
        // P4A-Morning.
        assertEquals("61", rollCall.getStringExtra("classId"));
        assertEquals("P4A-Morning", rollCall.getStringExtra("className"));
        assertEquals("1", rollCall.getStringExtra("fid"));
        // Only the part of selectedDate before its first space is passed as the date.
        assertEquals(classes.selectedDate.split(" ")[0], rollCall.getStringExtra("date"));
    }

    @Test
    public void onAHolidayNoRollCallOpens() throws Exception {
        // This session replaces the class_list reply with holidayClasses(), so the same tap meets
        // a day marked as a holiday.
        server = new SchoolServerSession("mobile/atte/class_list", holidayClasses()).signIn("teacher1", "teacher123", 1, null);
        AttendanceClassesActivity classes = Robolectric.buildActivity(AttendanceClassesActivity.class).setup().get();
        tapClass(classes);

        // A null here means the tap started no activity.
        assertNull(shadowOf(classes).getNextStartedActivity());
        assertEquals(classes.getString(R.string.atte_holiday_tip), ShadowToast.getTextOfLatestToast());
    }

    /** The day's classes on a holiday: P4A with one period. */
    private static String holidayClasses() {
        // The holiday field set to 1 is what distinguishes this reply; the class and its single
        // period are otherwise like an ordinary day's.
        return "{\"holiday\":\"1\",\"classes\":[{\"id\":\"61\",\"name\":\"P4A\",\"p_num\":\"30\",\"a_num\":\"28\","
                + "\"percent\":\"93%\",\"status\":\"1\",\"confirmStatus\":false,"
                + "\"frequencys\":[{\"id\":\"1\",\"name\":\"Morning\",\"confirmStatus\":false}]}]}";
    }

    /** Taps the first class row of the roll call's class list once it has come. */
    private static void tapClass(AttendanceClassesActivity classes) {
        // The click goes to the row's unfold_item_rl area rather than to the row view itself.
        firstClass(classes).findViewById(R.id.unfold_item_rl).performClick();
    }

    /** The first class row of the roll call's class list, once it has come. */
    private static View firstClass(AttendanceClassesActivity classes) {
        // Both conditions are needed, because the fragment exists before its classes field is
        // filled from the reply.
        SchoolServerSession.waitUntil(() -> classList(classes) != null && classList(classes).classes != null);
        // FullListView is not itself the ListView; getPrototype returns the inner list that holds
        // the adapter.
        ListView list = ((FullListView) classList(classes).getView().findViewById(R.id.listView)).getPrototype();
        // When header views wrap the adapter, position 0 of the wrapper could be a header, so the
        // class rows are read from the wrapped adapter.
        ListAdapter rows = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        // The row is built fresh with no view to recycle, so it reflects the adapter's data even
        // if the list has not been laid out.
        return rows.getView(0, null, list);
    }

    /** P4A has one period today, its morning: its row shows how many came, and the share. */
    @Test
    public void aClassWithOnePeriodShowsHowManyCame() throws Exception {
        teacher();
        View p4a = firstClass(Robolectric.buildActivity(AttendanceClassesActivity.class).setup().get());
        // The count 28 and the share 93% are the first class's a_num and percent fields as the
        // session reports them.
        assertEquals("28", ((TextView) p4a.findViewById(R.id.appear)).getText().toString());
        assertEquals("93%", ((TextView) p4a.findViewById(R.id.percent_num)).getText().toString());
    }

    /** The picker's submit button and wheels, in the order it lays them out. */
    static List<View> pickerViews(View view, String submit, List<View> found) {
        // Descends depth-first in child order and collects each NumberPicker, plus any TextView
        // (buttons included) whose text equals submit. A matching view is added without visiting
        // its children, so a NumberPicker's inner views never appear. Callers index the result by
        // layout order.
        if (view instanceof NumberPicker || view instanceof TextView && submit.equals(((TextView) view).getText().toString())) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pickerViews(((ViewGroup) view).getChildAt(i), submit, found);
            }
        }
        return found;
    }

    @Test
    public void aBarcodeChecksTheStudentInAndEmojisAreRefused() throws Exception {
        teacher();
        AttendacceCheckInActivity checkIn = Robolectric.buildActivity(AttendacceCheckInActivity.class).setup().get();
        EditText input = checkIn.findViewById(R.id.input_edit);

        // The desk waits 3 seconds on the success screen: picked from the settings' options picker.
        checkIn.findViewById(R.id.setting_img).performClick();
        // In the settings dialog the confirm button comes first, so index 0 is the button and
        // index 1 is the first wheel.
        List<View> picker = pickerViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), checkIn.getString(R.string.confirm), new ArrayList<>());
        ((NumberPicker) picker.get(1)).setValue(2);
        picker.get(0).performClick();

        input.setText("\uD83D\uDE00");
        checkIn.findViewById(R.id.submit_btn).performClick();
        // settle lets pending background work finish, so the missing sign request shows that the
        // first entry was refused before any request was sent.
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/atte/v2/sign"));

        input.setText("2001");
        checkIn.findViewById(R.id.submit_btn).performClick();
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/atte/v2/sign"));
        assertTrue(server.requests().contains("barcode=2001"));
        // peekNextStartedActivity waits without consuming the intent, so getNextStartedActivity on
        // the next line still finds it.
        SchoolServerSession.waitUntil(() -> shadowOf(checkIn).peekNextStartedActivity() != null);
        Intent success = shadowOf(checkIn).getNextStartedActivity();
        assertEquals(AttendanceSuccessActivity.class.getName(), success.getComponent().getClassName());
        assertTrue(success.getStringExtra("data").contains("Wong Siu Ming"));
        AttendanceSuccessActivity shown = Robolectric.buildActivity(AttendanceSuccessActivity.class, success).setup().get();
        // The countdown text is the atte_wait_back string filled with 3, the delay picked in the
        // settings dialog above.
        assertEquals(shown.getString(R.string.atte_wait_back, "3"), ((TextView) shown.findViewById(R.id.countdown_tv)).getText().toString());

        // a teacher's barcode checks that teacher in; a barcode of no one is refused
        input.setText("1001");
        checkIn.findViewById(R.id.submit_btn).performClick();
        SchoolServerSession.waitUntil(() -> shadowOf(checkIn).peekNextStartedActivity() != null);
        AttendanceSuccessActivity teacher = Robolectric.buildActivity(AttendanceSuccessActivity.class, shadowOf(checkIn).getNextStartedActivity()).setup().get();
        assertEquals("Chan Tai Man", ((TextView) teacher.findViewById(R.id.user_name_tv)).getText().toString());
        // The session knows no one with barcode 9999, so its "Not found" reply must show in a
        // dialog and no success screen may open.
        input.setText("9999");
        checkIn.findViewById(R.id.submit_btn).performClick();
        SchoolServerSession.waitUntil(() -> ScreenText.inShownDialog(R.id.message) != null
                && "Not found".equals(((TextView) ScreenText.inShownDialog(R.id.message)).getText().toString()));
        assertNull(shadowOf(checkIn).peekNextStartedActivity());
    }

    @Test
    public void anEmptyEntryIsRefusedWithTheTypesHintAndTheDesksScanOpens() throws Exception {
        teacher();
        AttendacceCheckInActivity checkIn = Robolectric.buildActivity(AttendacceCheckInActivity.class).setup().get();
        // An empty input is refused on the device itself, with the barcode hint in a dialog and no
        // request sent, as the next checks confirm.
        ScreenText.tap(checkIn.findViewById(R.id.submit_btn));
        assertNotNull(withText(ShadowDialog.getLatestDialog(), checkIn.getString(R.string.atte_input_tips_barcode)));
        SchoolServerSession.settle();
        assertFalse(server.requests().contains("/mobile/atte/v2/sign"));

        // The scan's camera switch sits on its preview, where the scanner places it.
        ScreenText.tap(checkIn.findViewById(R.id.qr_code_img));
        Intent scan = shadowOf(checkIn).getNextStartedActivity();
        // The getCheckin flag on the intent is what opens the scanner in its check-in use.
        assertTrue(scan.getBooleanExtra("getCheckin", false));
        // The camera permission is granted before the scanner is built, so its setup does not stop
        // at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
        // Idling the main looper runs the pending layout pass, without which getHeight below would
        // still be 0.
        shadowOf(Looper.getMainLooper()).idle();
        View switchCamera = scanner.findViewById(R.id.switch_camera);
        assertTrue(switchCamera.isShown());
        // Equal heights mean the switch is laid out at its declared size and not squeezed by the
        // preview.
        assertEquals(switchCamera.getLayoutParams().height, switchCamera.getHeight());
    }

    @Test
    public void aTeachersOwnRecordOfTheWeekIsExplained() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 3 is the Functions tab, whose grid holds the Staff attendance entry.
        View functions = ScreenText.tab(main, 3);
        SchoolServerSession.waitUntil(() -> ScreenText.find(functions, "Staff attendance") != null);
        // the grid is built again on the reminders' reply
        SchoolServerSession.answered();
        ScreenText.tap(functions, "Staff attendance");
        // ScreenText.open returns the AttendanceTeacherActivity that the tap started from main.
        AttendanceTeacherActivity records = ScreenText.open(main, AttendanceTeacherActivity.class);
        assertTrue(server.request("mobile/atte/v2/my_atte_list").contains("start="));
        View shown = records.getWindow().getDecorView();
        // Both texts must appear, the duty name and the 08:35 time, so the week's records have
        // been bound and not just the list frame.
        SchoolServerSession.waitUntil(() -> listsShow(shown, "Gate duty") && listsShow(shown, "08:35"));

        // the morning's doubtful record asks for a cause, the first of the school's causes chosen
        // (a tap on the hint reaches its box)
        ((View) ScreenText.find(shown, records.getString(R.string.atte_tips1)).getParent()).performClick();
        // The dialog is ready once cause_tv shows Traffic, the first of the causes that the
        // session returns.
        SchoolServerSession.waitUntil(() -> ScreenText.inShownDialog(R.id.cause_tv) != null
                && ((TextView) ScreenText.inShownDialog(R.id.cause_tv)).getText().toString().equals("Traffic"));
        ((EditText) ScreenText.inShownDialog(R.id.remark_edit)).setText("Road closed");
        ScreenText.inShownDialog(R.id.confirm_btn).performClick();
        String sent = server.request("mobile/atte/v2/submit_cause");
        // The request body is passed as the failure message, so a failing run shows what was
        // actually sent.
        assertTrue(sent, sent.contains("id=6401") && sent.contains("cause=Traffic") && sent.contains("remark=Road closed"));
        // the week shown again holds the record's cause and remark
        SchoolServerSession.waitUntil(() -> listsShow(shown, "Road closed") && listsShow(shown, "Traffic"));
    }

    @Test
    public void aSupervisorSeesTheDaysGroups() throws Exception {
        teacher();
        AtteStuIndexActivity supervise = Robolectric.buildActivity(AtteStuIndexActivity.class).setup().get();
        // The groups_list request has to have been sent before the screen can list P4A from its
        // reply.
        server.request("mobile/stuatte/manage/groups_list");
        SchoolServerSession.waitUntil(() -> listsShow(supervise.getWindow().getDecorView(), "P4A"));
    }

    @Test
    public void aStudentsProfileListsTheParents() throws Exception {
        teacher();
        Intent intent = StudentProfileActivity.createIntent(server.context, "{\"name\":\"Wong Siu Ming\"}", "2001", 3);
        StudentProfileActivity profile = Robolectric.buildActivity(StudentProfileActivity.class, intent).setup().get();
        // The parents lookup uses the student id passed to createIntent, 2001 here.
        assertTrue(server.request("mobile/user/parents").contains("userid=2001"));
        SchoolServerSession.waitUntil(() -> listsShow(profile.getWindow().getDecorView(), "Wong Ka Yan"));
    }

    /** From a student's attendance record: the photos picked in a device album show on it. */
    @Test
    public void photosPickedInAnAlbumShowOnAStudentsRecord() throws Exception {
        teacher();
        // activityType 1 with tabIndex 2 opens a single student's record on its third tab; the
        // student's JSON and userid both identify student 2001.
        Intent intent = new Intent(server.context, AttendanceActivity.class).putExtra("activityType", 1).putExtra("tabIndex", 2)
                .putExtra("studentObj", "{\"name\":\"Wong Siu Ming\",\"userid\":\"2001\"}").putExtra("userid", "2001");
        AttendanceActivity record = Robolectric.buildActivity(AttendanceActivity.class, intent).setup().get();
        pick(record, "sports.jpg");
        assertEquals(View.VISIBLE, record.findViewById(R.id.horizontalListView).getVisibility());
    }

    /**
     * The device's album holds one picture, which the teacher picks for the record's next note:
     * it shows on the record, then the cell that adds more.
     */
    private void pick(AttendanceActivity record, String name) throws Exception {
        // The comment icon opens a choice dialog, and its second item, dialog_item2, leads to the
        // device albums.
        record.findViewById(R.id.comment_icon_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item2).performClick();
        Intent albums = shadowOf(record).getNextStartedActivityForResult().intent;
        assertEquals(PhotoAlbumActivity.class.getName(), albums.getComponent().getClassName());

        PhotoInfo photo = new PhotoInfo();
        photo.id = "1";
        // DeviceGallery.picture writes a 64 by 48 image under the app's files directory and
        // returns the file, whose path the photo then carries.
        photo.path = DeviceGallery.picture(new File(server.context.getFilesDir(), name), 64, 48).getPath();
        AlbumInfo album = new AlbumInfo();
        album.photos = new ArrayList<>(Arrays.asList(photo));
        album.count = 1;
        // The picker reads its albums from this static list, and ALBUM_INDEX_KEY 0 below selects
        // the one album placed here.
        PhotoAlbumActivity.albumList = new ArrayList<>(Arrays.asList(album));
        PhotoAlbumChildActivity picker = Robolectric.buildActivity(PhotoAlbumChildActivity.class,
                new Intent(server.context, PhotoAlbumChildActivity.class).putExtra(PhotoAlbumActivity.ALBUM_INDEX_KEY, 0)).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        SchoolServerSession.waitUntil(() -> grid.getAdapter() != null);
        // Tapping the first grid cell selects the one photo, and bt confirms the selection.
        grid.getAdapter().getView(0, null, grid).performClick();
        picker.findViewById(R.id.bt).performClick();
        // the picker keeps the picks on a thread of its own, and closes once they are kept
        SchoolServerSession.waitUntil(picker::isFinishing);
        // The record gets RESULT_OK with an empty intent for the album request it started.
        shadowOf(record).receiveResult(albums, Activity.RESULT_OK, new Intent());
        LinearLayout photos = record.findViewById(R.id.horizontalListView);
        // After one pick the row holds two children, the picked photo followed by the cell that
        // adds more.
        SchoolServerSession.waitUntil(() -> photos.getChildCount() == 2);
    }

    /** From a student's record: a saved note's photo opens full screen as itself, not as one picked since for the next note. */
    @Test
    public void aNotesPhotoOpensAsItselfWhileAnotherIsPicked() throws Exception {
        teacher();
        Intent intent = new Intent(server.context, AttendanceActivity.class).putExtra("activityType", 1).putExtra("tabIndex", 2)
                .putExtra("studentObj", "{\"name\":\"Wong Siu Ming\",\"userid\":\"2001\"}").putExtra("userid", "2001");
        AttendanceActivity record = Finger.open(AttendanceActivity.class, intent);
        pick(record, "sports.jpg");
        ((EditText) record.findViewById(R.id.comment_editText)).setText("Ran the relay.");
        Finger.tap(record.findViewById(R.id.btn_reply));
        // Waiting for answered() as well as the text ensures the reply has been applied before a
        // second photo is picked for the next note.
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && Finger.shown(record, "Ran the relay.") != null);
        pick(record, "prize.jpg");

        // The first child of the image_list_view1 beside the note's text is the saved note's own
        // photo.
        Finger.tap(((ViewGroup) Finger.beside(Finger.shown(record, "Ran the relay."), R.id.image_list_view1)).getChildAt(0));
        PopupWindow viewer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewPager pages = viewer.getContentView().findViewById(R.id.photoview_viewpager);
        SchoolServerSession.waitUntil(() -> pages.getChildCount() > 0);
        ImageView page = pages.getChildAt(0).findViewById(R.id.photoview);
        SchoolServerSession.waitUntil(() -> page.getDrawable() != null);
        // The shown drawable must not be a bitmap held in PhotoUtils.bitmaps, the picks for the
        // next note, so the viewer shows the saved photo.
        assertFalse(page.getDrawable() instanceof BitmapDrawable
                && PhotoUtils.bitmaps.contains(((BitmapDrawable) page.getDrawable()).getBitmap()));
    }

    /** A note the teacher deletes from a student's record leaves its Notes tab. */
    @Test
    public void aNoteDeletedLeavesTheStudentsRecord() throws Exception {
        teacher();
        Intent intent = new Intent(server.context, AttendanceActivity.class).putExtra("activityType", 1).putExtra("tabIndex", 2)
                .putExtra("studentObj", "{\"name\":\"Wong Siu Ming\",\"userid\":\"2001\"}").putExtra("userid", "2001");
        AttendanceActivity record = Finger.open(AttendanceActivity.class, intent);
        // btn_select beside the note opens its options, and one of them is the delete entry tapped
        // next.
        Finger.tap(Finger.beside(Finger.shown(record, "Helped a classmate today."), R.id.btn_select));
        Finger.tap(record, record.getString(R.string.delete));
        // 51 is the id the session gives this note.
        assertTrue(server.request("mobile/atte/del_memo").contains("id=51"));
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && !listsShow(record.getWindow().getDecorView(), "Helped a classmate today."));
    }

    /** From the app's start: the parent's settings open the codes, whose second tab is the child's. */
    @Test
    public void aParentGetsTheirOwnAndTheirChildsQrCode() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "91234567", "parent123", 3, "852");
        Finger.tap(main, "Functions");
        Finger.tap(Finger.view(main, R.id.function_setting));
        Activity settings = Finger.next(main);
        Finger.tap(Finger.view(settings, R.id.qrcode_img));
        AccountQrCodeActivity codes = Finger.next(settings);
        // The label is the atte_child string, a full-width colon, then the child's name, matched
        // exactly as written.
        Finger.shown(codes, codes.getString(R.string.atte_child) + "：Wong Siu Ming");
        // The parent's own code (3001, as a parent) and the child's (2001, as a student).
        SchoolServerSession.waitUntil(() -> server.count("mobile/user/user_qrcode") == 2);
        List<String> asked = new ArrayList<>();
        // Each logged request sits on its own line, and the trailing space after the path keeps
        // other paths that start the same way from matching.
        for (String line : server.requests().split("\n")) {
            if (line.contains("/mobile/user/user_qrcode ")) {
                // Each line is classified as own or child by its userId and userType; any other
                // line is kept as it is, so the failure message shows the unexpected request.
                asked.add(line.contains("userId=3001") && line.contains("userType=3") ? "own"
                        : line.contains("userId=2001") && line.contains("userType=2") ? "child" : line);
            }
        }
        assertTrue(asked.toString(), asked.contains("own") && asked.contains("child"));
    }

    /** Whether a list on screen (or a list in one of its rows) shows the text in one of its rows. */
    private static boolean listsShow(View view, String text) {
        // A substring is enough, so a row reading with extra text around the searched text still
        // counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // An AdapterView with an adapter is searched through freshly built rows, including rows
        // off screen, and its attached children are not searched; the method returns false once no
        // row matches.
        if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getAdapter() != null) {
            android.widget.Adapter rows = ((android.widget.AdapterView<?>) view).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                View row = rows.getView(i, null, (ViewGroup) view);
                if (row != null && listsShow(row, text)) {
                    return true;
                }
            }
            return false;
        }
        // Other ViewGroups, and AdapterViews without an adapter, are searched child by child; any
        // other view gives false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (listsShow(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The own attendance record: a student's month lists the days of the month asked for, and the month before lists its own. */
    @Test
    public void aStudentsMonthListsThatMonthsDays() throws Exception {
        // User type 2 signs in as a student.
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        // the app's start keeps the school's base data, whose attendance results the month's rows name
        Robolectric.buildActivity(com.calberio.ai.StartupActivity.class).setup();
        server.request("mobile/base/data");
        SchoolServerSession.answered();
        com.calberio.ai.attendance.student.AtteStuUserActivity own = Robolectric.buildActivity(
                com.calberio.ai.attendance.student.AtteStuUserActivity.class).setup().get();
        View root = own.getWindow().getDecorView();
        // the stand-in's records are of today and of the 20th of the month before
        String today = java.time.LocalDate.now().toString();
        java.time.YearMonth before = java.time.YearMonth.now().minusMonths(1);
        // YearMonth prints as year-month, the same form the screen sends in its month parameter,
        // and today's row must appear under that month.
        SchoolServerSession.waitUntil(() -> server.request("mobile/stuatte/my_atte_list").contains("month=" + java.time.YearMonth.now())
                && listsShow(root, today));
        // The record from the 20th of the month before must not show under this month.
        assertFalse(listsShow(root, before + "-20"));

        // last_btn moves back one month, which sends a new my_atte_list request for that month.
        root.findViewById(R.id.last_btn).performClick();
        SchoolServerSession.waitUntil(() -> server.request("mobile/stuatte/my_atte_list").contains("month=" + before)
                && listsShow(root, before + "-20"));
        // After moving back, today's row must be gone, so the list was replaced rather than
        // extended.
        assertFalse(listsShow(root, today));
    }
}
