package com.calberio.ai.library;

import static com.calberio.ai.library.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.galtevik.camera.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's jobs from the app's start, against the school server stand-in's own data: what a
 * reader reserves, renews, reports lost and stars shows in the reader's records read again
 * (jobs 8-11), and what the desk lends, takes back and counts shows in the reader's stats and
 * records and the count's list (jobs 14, 15).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    private static final String TODAY = LocalDate.now().toString();

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        server.stop();
    }

    private LibraryIndexActivity library(String account, String password, int userType) throws Exception {
        server = new SchoolServerSession();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        MainActivity main = Finger.start(server, account, password, userType, null);
        return Finger.function(main, "Library");
    }

    /** The detail of a book whose row or cover shows the words, once it shows the book's name. */
    private static BookDetailActivity book(Activity screen, String words, String name) {
        Finger.tap(screen, words);
        BookDetailActivity book = Finger.next(screen);
        Finger.shown(book, name);
        return book;
    }

    private static BookDetailActivity book(Activity screen, String name) {
        return book(screen, name, name);
    }

    /** The texts of the records' list whose head shows the label: its head and every row. */
    private static List<String> rows(Activity screen, String label) {
        View at = Finger.shown(screen, label);
        while (!(at instanceof AdapterView)) {
            at = (View) at.getParent();
        }
        List<String> rows = new ArrayList<>();
        Screens.collect(at, rows);
        return rows;
    }

    /** Picks a record kind on the records' first picker, and a state (past All) on the second. */
    private static void records(Activity screen, String kindShown, int kind, int state) {
        // the records asked for before are in first, so that none answered late replaces the ones picked
        SchoolServerSession.answered();
        TextView label = Finger.shown(screen, kindShown);
        Finger.tap(label);
        Screens.pick(ShadowDialog.getLatestDialog(), kind);
        SchoolServerSession.answered();
        if (state > 0) {
            Finger.tap(((View) label.getParent()).findViewById(R.id.child_tag_tv));
            Screens.pick(ShadowDialog.getLatestDialog(), state);
            SchoolServerSession.answered();
        }
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aReaderReservesABookSeesItInTheReservationsAndCancelsIt() throws Exception {
        LibraryIndexActivity index = library("student1", "student123", 2);
        BookDetailActivity matilda = book(index, "Matilda");
        Finger.tap(matilda, "Reserve");
        Finger.shown(matilda, matilda.getString(R.string.lib_tips3));
        Finger.tap(matilda, "Confirm");
        Finger.shown(matilda, "Cancel reservation");
        Finger.tap(matilda, "Back");

        Finger.tap(index, "Mine");
        Finger.shown(index, "Borrowing record");
        SchoolServerSession.waitUntil(() -> "2".equals(shown(index, R.id.reserve_tv)));
        records(index, "Borrowing record", 1, 0);
        Finger.shown(index, "Reserved on: " + TODAY);
        // cancelled from the record, it shows cancelled there, and the active ones leave it out
        BookDetailActivity reserved = book(index, "Reserved on: " + TODAY, "Matilda");
        Finger.tap(reserved, "Cancel reservation");
        Finger.tap(reserved, "Confirm");
        Finger.shown(reserved, "Reserve");
        records(index, "Reservation record", 1, 0);
        Finger.shown(index, "Cancelled");
        SchoolServerSession.waitUntil(() -> "1".equals(shown(index, R.id.reserve_tv)));
        records(index, "Reservation record", 1, 1);
        Finger.shown(index, "Charlotte's Web");
        assertFalse(rows(index, "Reservation record").contains("Matilda"));
    }

    @Test
    public void aBorrowerAsksToRenewABookAndSeesTheRequestPending() throws Exception {
        LibraryIndexActivity index = library("student1", "student123", 2);
        BookDetailActivity book = book(index, "The Little Prince");
        Finger.tap(book, "Renew");
        Finger.shown(book, book.getString(R.string.lib_tips5));
        Finger.tap(book, "Confirm");
        Finger.shown(book, "Cancel renewal");

        Finger.tap(index, "Mine");
        records(index, "Borrowing record", 2, 1);
        Finger.shown(index, "The Little Prince");
        List<String> pending = rows(index, "Renewal record");
        assertTrue(pending.toString(), pending.containsAll(List.of("The Secret Garden", "Applied on: " + TODAY, "Waiting for approval")));
        assertFalse(pending.contains("Matilda"));
        // the reviewed requests hold the approved renewal alone
        records(index, "Renewal record", 2, 2);
        Finger.shown(index, "Approved");
        assertFalse(rows(index, "Renewal record").contains("The Little Prince"));
    }

    @Test
    public void aBorrowerReportsABookLostWithAReasonAndSeesTheReport() throws Exception {
        LibraryIndexActivity index = library("student1", "student123", 2);
        BookDetailActivity book = book(index, "The Little Prince");
        Finger.tap(book, "Report lost");
        ((EditText) Finger.view(book, R.id.reson_edit)).setText("Dropped in the river");
        Finger.tap(Finger.view(book, R.id.confirm_tv));
        Finger.shown(book, book.getString(R.string.lib_tips7));
        Finger.tap(book, "Confirm");
        Finger.shown(book, "Cancel loss report");

        Finger.tap(index, "Mine");
        Finger.shown(index, "Borrowing record");
        SchoolServerSession.waitUntil(() -> "2".equals(shown(index, R.id.lost_tv)));
        records(index, "Borrowing record", 3, 1);
        Finger.shown(index, "Reason: Dropped in the river");
        List<String> reports = rows(index, "Lost record");
        assertTrue(reports.toString(), reports.containsAll(List.of("The Little Prince", "Reported lost on: " + TODAY, "Peter Pan")));
        // the processed reports are another reader's: none of this reader's shows
        records(index, "Lost record", 3, 2);
        reports = rows(index, "Lost record");
        assertFalse(reports.contains("The Little Prince") || reports.contains("Charlotte's Web"));
    }

    @Test
    public void aReaderSeesOwnBorrowingsByStateAndTheBooksStarred() throws Exception {
        LibraryIndexActivity index = library("student1", "student123", 2);
        BookDetailActivity book = book(index, "Charlotte's Web");
        Finger.tap(Finger.view(book, R.id.favorite_img));
        SchoolServerSession.waitUntil(() -> shadowOf(((android.widget.ImageView) book.findViewById(R.id.favorite_img)).getDrawable())
                .getCreatedFromResId() == R.drawable.comment_form_quest_star_on);

        Finger.tap(index, "Mine");
        Finger.shown(index, "Borrowed on: 2026-12-01");
        // the teacher's borrowing of Matilda is not the reader's
        assertFalse(rows(index, "Borrowing record").contains("Borrowed on: 2026-12-14"));
        records(index, "Borrowing record", 0, 1);
        Finger.shown(index, "The Little Prince");
        assertFalse(rows(index, "Borrowing record").contains("Matilda"));
        records(index, "Borrowing record", 0, 2);
        Finger.shown(index, "Returned on: 2026-11-30");
        assertFalse(rows(index, "Borrowing record").contains("The Little Prince"));

        Finger.tap(index, "Favourites");
        Finger.shown(index, "Charlotte's Web");
        Finger.shown(index, "Matilda");
    }

    /** A screen beneath one that finished comes back to the front, paused and resumed as Android does. */
    private static void resume(Activity screen) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
    }

    /** The scanner the words open, having read the codes. */
    private static MipcaActivityCapture scan(Activity from, String words, String... codes) {
        Finger.tap(from, words);
        MipcaActivityCapture scanner = Finger.next(from);
        read(scanner, codes);
        return scanner;
    }

    private static void read(MipcaActivityCapture scanner, String... codes) {
        for (String code : codes) {
            // the camera is not had: what it reads is handed to the scanner as its decoder does
            scanner.handleDecodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null);
            SchoolServerSession.answered();
        }
    }

    /** A code the server refuses: its message shows, and confirming it lets the scanner read on. */
    private static void refused(MipcaActivityCapture scanner, String code) {
        read(scanner, code);
        Finger.shown(scanner, "Not found");
        Finger.tap(scanner, "Confirm");
    }

    /** Submits the scanned books' list that the scanner's result row opens, and returns to the desk. */
    private static void submit(MipcaActivityCapture scanner, String book, String confirm, Activity desk) {
        Finger.tap(scanner, book);
        BookBorrowListActivity list = Finger.next(scanner);
        Finger.tap(list, confirm);
        Finger.shown(list, "Submitted.");
        Finger.tap(list, "Confirm");
        Finger.back(scanner, list);
        SchoolServerSession.waitUntil(scanner::isFinishing);
        resume(desk);
    }

    /** The library's Menu and one of its items (the bottom sheet's items are clicked where a finger can't reach them yet). */
    private static <T extends Activity> T menu(LibraryIndexActivity index, int item) {
        Finger.tap(index, "Menu");
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        return Finger.next(index);
    }

    @Test
    public void theDeskLendsABookToTheReaderAndTakesItBack() throws Exception {
        LibraryIndexActivity index = library("teacher1", "teacher123", 1);
        BorrowManageActivity desk = menu(index, R.id.dialog_borrow);
        MipcaActivityCapture login = scan(desk, "Log in", "https://school.example/app?action=gotoQRCodeInfo&userType=2&userId=2001");
        SchoolServerSession.waitUntil(login::isFinishing);
        resume(desk);
        Finger.shown(desk, "Wong Siu Ming(P4A)");
        Finger.shown(desk, "3 books borrowed");

        // a copy on loan is not lent again: the scan is refused and nothing is listed
        MipcaActivityCapture lend = scan(desk, "Lend books");
        refused(lend, "B0001");
        read(lend, "B0002");
        Finger.shown(lend, "Scanned 《Charlotte's Web》");
        assertEquals(lend.getString(R.string.lib_sacned_book, "1"), shown(lend, R.id.scan_count_tv));
        submit(lend, "Charlotte's Web", "Confirm borrowing", desk);
        Finger.shown(desk, "4 books borrowed");
        Finger.shown(desk, "Borrowed on: " + TODAY);

        MipcaActivityCapture back = scan(desk, "Return books", "B0002");
        submit(back, "Charlotte's Web", "Confirm return", desk);
        Finger.shown(desk, "3 books borrowed");
        Finger.shown(desk, "Returned on: " + TODAY);
    }

    @Test
    public void theLibrarianTakesBackABookByItsCodeAloneAndTheReaderNoLongerHasIt() throws Exception {
        LibraryIndexActivity index = library("teacher1", "teacher123", 1);
        MipcaActivityCapture back = menu(index, R.id.dialog_return);
        // Charlotte's Web is on the shelf: only The Secret Garden is listed
        refused(back, "B0002");
        read(back, "B0004");
        Finger.shown(back, "Scanned 《The Secret Garden》");
        assertEquals(back.getString(R.string.lib_sacned_book, "1"), shown(back, R.id.scan_count_tv));
        submit(back, "The Secret Garden", "Confirm return", index);

        BorrowManageActivity desk = menu(index, R.id.dialog_borrow);
        MipcaActivityCapture login = scan(desk, "Log in", "https://school.example/app?action=gotoQRCodeInfo&userType=2&userId=2001");
        SchoolServerSession.waitUntil(login::isFinishing);
        resume(desk);
        Finger.shown(desk, "2 books borrowed");
        records(desk, "Borrowing record", 0, 1);
        Finger.shown(desk, "The Little Prince");
        assertFalse(rows(desk, "Borrowing record").contains("The Secret Garden"));
    }

    @Test
    public void theLibrarianCountsTheBooksScannedAtALocation() throws Exception {
        LibraryIndexActivity index = library("teacher1", "teacher123", 1);
        CycleManageActivity counts = menu(index, R.id.dialog_cycle);
        Finger.tap(counts, "09:00 - 17:00");
        CycleManageActivity locations = Finger.next(counts);
        Finger.shown(locations, "Shelf B < Main hall");
        // the earlier count's location is not this count's
        assertFalse(texts(locations).contains("Shelf C < Reading room"));
        MipcaActivityCapture scanner = scan(locations, "Shelf A < Main hall", "B0003");
        Finger.shown(scanner, "Scanned 《Matilda》");
        refused(scanner, "B9999");
        assertEquals(scanner.getString(R.string.lib_sacned_book, "1"), shown(scanner, R.id.scan_count_tv));
        Finger.tap(scanner, "Stocktaking list");
        CycleBookListActivity counted = Finger.next(scanner);
        Finger.shown(counted, "Matilda");
        assertFalse(texts(counted).contains("The Little Prince"));
    }
}
