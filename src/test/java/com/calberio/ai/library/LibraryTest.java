package com.calberio.ai.library;

import static com.calberio.ai.library.Screens.leave;
import static com.calberio.ai.library.Screens.text;
import static com.calberio.ai.library.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.attendance.AccountQrCodeActivity;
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
 * The library from the app's start, against the school server stand-in's own data:
 * what a reader finds, reserves, renews, reports lost and stars shows in the reader's records read
 * again, and what the desk lends, takes back and counts shows in the reader's stats
 * and records and the count's list; the rules on the way (a reason for a loss, a
 * book ticked to lend) send nothing until met. The pickers' wheels are turned where they are: a
 * finger can't swipe a wheel here.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static final String TODAY = LocalDate.now().toString();

    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    private LibraryIndexActivity library(String account, String password, int userType) throws Exception {
        return library(new SchoolServerSession(), account, password, userType);
    }

    private LibraryIndexActivity library(SchoolServerSession session, String account, String password, int userType) throws Exception {
        return Finger.function(main(session, account, password, userType), "Library");
    }

    /** The main screen of the user, reached from the app's start, with the camera the scanner asks for. */
    private MainActivity main(SchoolServerSession session, String account, String password, int userType) throws Exception {
        server = session;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        return Finger.start(server, account, password, userType, null);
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

    /** The texts of the list that shows the words (the records' list by its head's label): every row. */
    private static List<String> rows(Activity screen, String label) {
        return rows(list(screen, label));
    }

    private static List<String> rows(View list) {
        List<String> rows = new ArrayList<>();
        Screens.collect(list, rows);
        return rows;
    }

    /** The list that shows the words. */
    private static View list(Activity screen, String words) {
        View at = Finger.shown(screen, words);
        while (!(at instanceof AdapterView || at instanceof RecyclerView)) {
            at = (View) at.getParent();
        }
        return at;
    }

    /**
     * Picks a record kind on the records' first picker, and a state (past All) on the second, each
     * once its records are asked for and answered.
     */
    private void records(Activity screen, String kindShown, int kind, int state) {
        // the records asked for before are in first, so that none answered late replaces the ones picked
        SchoolServerSession.answered();
        TextView label = Finger.shown(screen, kindShown);
        Finger.tap(label);
        picked(ShadowDialog.getLatestDialog(), kind);
        if (state > 0) {
            Finger.tap(((View) label.getParent()).findViewById(R.id.child_tag_tv));
            picked(ShadowDialog.getLatestDialog(), state);
        }
    }

    /** Picks the entry, then waits for the records' page it asks for (sent with its childType) to be answered. */
    private void picked(Dialog picker, int entry) {
        int before = server.requests().length();
        Screens.pick(picker, entry);
        SchoolServerSession.waitUntil(() -> server.requests().substring(before).contains("childType="));
        SchoolServerSession.answered();
    }

    private static int star(BookDetailActivity book) {
        return shadowOf(((ImageView) book.findViewById(R.id.favorite_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aReaderFindsABookOnTheHomePageAndBySearch() throws Exception {
        LibraryIndexActivity index = library("student1", "student123", 2);
        Finger.shown(index, "Matilda");
        Finger.shown(index, "Charlotte's Web");
        // the librarian's menu shows when check_auth says isManagement
        Finger.view(index, R.id.menu_img);
        // a notice's title opens the notice
        Finger.tap(index, "Library closed on Friday");
        LibBannerActivity notice = Finger.next(index);
        assertEquals("Library closed on Friday", notice.getIntent().getStringExtra("title"));
        leave(notice, index);
        // a book on the home page opens that book's detail
        leave(book(index, "Charlotte's Web"), index);
        assertTrue(server.request("mobile/library/detail").contains("bookId=502"));

        Finger.tap(Finger.view(index, R.id.search_btn));
        LibSearchActivity search = Finger.next(index);
        // a keyword no book holds finds none
        search(search, "dinosaurs");
        SchoolServerSession.waitUntil(() -> server.count("mobile/library/page_by_classification") == 1);
        Finger.view(search, R.id.null_tv);
        assertFalse(texts(search).contains("The Little Prince"));
        search(search, " prince ");
        SchoolServerSession.waitUntil(() -> server.request("mobile/library/page_by_classification").contains("keyword=prince"));
        book(search, "The Little Prince");
        assertFalse(texts(search).contains("Matilda"));
        assertTrue(server.request("mobile/library/detail").contains("bookId=501"));
    }

    private static void search(LibSearchActivity search, String keyword) {
        ((EditText) Finger.view(search, R.id.search_edit)).setText(keyword);
        Finger.tap(Finger.view(search, R.id.search_btn));
        SchoolServerSession.answered();
    }

    @Test
    public void theRankingsShowTheBooksOfTheClassificationPicked() throws Exception {
        LibraryIndexActivity index = library("student1", "student123", 2);
        Finger.tap(index, "Rankings");
        View ranking = list(index, "The Little Prince");
        // Science (the picker's third entry, after All and Fiction) holds none of the books
        Finger.tap(Finger.view(index, R.id.class_tag_tv));
        Screens.pick(ShadowDialog.getLatestDialog(), 2);
        SchoolServerSession.waitUntil(() -> server.request("mobile/library/page_by_recommend").contains("classId=12"));
        Finger.view(index, R.id.null_tv);
        assertFalse(rows(ranking).contains("The Little Prince"));
    }

    @Test
    public void aReaderReservesABookSeesItInTheReservationsAndCancelsIt() throws Exception {
        LibraryIndexActivity index = library("student1", "student123", 2);
        BookDetailActivity matilda = book(index, "Matilda");
        assertEquals(View.GONE, matilda.findViewById(R.id.renew_tv).getVisibility());
        Finger.tap(matilda, "Reserve");
        Finger.shown(matilda, matilda.getString(R.string.lib_tips3));
        Finger.tap(matilda, "Confirm");
        String reserve = server.request("mobile/library/reserve");
        assertTrue(reserve, reserve.contains("bookId=503") && reserve.contains("isReserve=1"));
        Finger.shown(matilda, "Cancel reservation");
        leave(matilda, index);

        Finger.tap(index, "Mine");
        Finger.shown(index, "Borrowing record");
        SchoolServerSession.waitUntil(() -> "2".equals(text(index, R.id.reserve_tv)));
        records(index, "Borrowing record", 1, 0);
        Finger.shown(index, "Reserved on: " + TODAY);
        // cancelled from the record, it shows cancelled there, and the active ones leave it out
        BookDetailActivity reserved = book(index, "Reserved on: " + TODAY, "Matilda");
        Finger.tap(reserved, "Cancel reservation");
        Finger.tap(reserved, "Confirm");
        Finger.shown(reserved, "Reserve");
        assertTrue(server.request("mobile/library/reserve").contains("isReserve=0"));
        leave(reserved, index);
        records(index, "Reservation record", 1, 0);
        Finger.shown(index, "Cancelled");
        SchoolServerSession.waitUntil(() -> "1".equals(text(index, R.id.reserve_tv)));
        records(index, "Reservation record", 1, 1);
        Finger.shown(index, "Charlotte's Web");
        assertFalse(rows(index, "Reservation record").contains("Matilda"));
    }

    @Test
    public void aBookThatCannotBeReservedSendsNothing() throws Exception {
        LibraryIndexActivity index = library(new SchoolServerSession("mobile/library/detail",
                "{\"id\":\"502\",\"name\":\"Charlotte's Web\",\"reservable\":0,\"isReserve\":0}"), "student1", "student123", 2);
        BookDetailActivity book = book(index, "Charlotte's Web");
        Finger.tap(book, book.getString(R.string.lib_reserve_not));
        SchoolServerSession.settle();
        assertEquals(0, server.count("mobile/library/reserve"));
    }

    @Test
    public void aBorrowerAsksToRenewABookSeesTheRequestPendingAndCancelsAnother() throws Exception {
        LibraryIndexActivity index = library("student1", "student123", 2);
        BookDetailActivity book = book(index, "The Little Prince");
        assertEquals(View.GONE, book.findViewById(R.id.reserve_tv).getVisibility());
        Finger.tap(book, "Renew");
        String renew = server.request("mobile/library/apply_renew");
        assertTrue(renew, renew.contains("borrowId=9001") && renew.contains("isRenew=1"));
        Finger.shown(book, book.getString(R.string.lib_tips5));
        Finger.tap(book, "Confirm");
        Finger.shown(book, "Cancel renewal");
        leave(book, index);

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

        // a book borrowed with a renewal asked, from the borrowing record: its request cancelled
        records(index, "Renewal record", 0, 0);
        BookDetailActivity asked = book(index, "The Secret Garden");
        Finger.tap(asked, "Cancel renewal");
        SchoolServerSession.waitUntil(() -> server.count("mobile/library/apply_renew") == 2);
        String cancel = server.request("mobile/library/apply_renew");
        assertTrue(cancel, cancel.contains("borrowId=9002") && cancel.contains("isRenew=0"));
        Finger.shown(asked, asked.getString(R.string.lib_tips5));
        Finger.tap(asked, "Confirm");
        Finger.shown(asked, asked.getString(R.string.lib_apply_renew));
    }

    @Test
    public void aBorrowerReportsABookLostWithAReasonSeesTheReportAndCancelsAnother() throws Exception {
        LibraryIndexActivity index = library("student1", "student123", 2);
        BookDetailActivity book = book(index, "The Little Prince");
        // no reason: a notice that names the missing reason, and no request
        Finger.tap(book, "Report lost");
        Finger.tap(Finger.view(book, R.id.confirm_tv));
        String notice = book.getString(R.string.lib_tips6);
        assertTrue(notice, notice.contains("reason") && !notice.matches(".* tip \\d+"));
        Finger.shown(book, notice);
        Finger.tap(book, "Confirm");
        assertEquals(0, server.count("mobile/library/apply_lost"));
        Finger.tap(book, "Report lost");
        ((EditText) Finger.view(book, R.id.reson_edit)).setText("Dropped in the river");
        Finger.tap(Finger.view(book, R.id.confirm_tv));
        String lost = server.request("mobile/library/apply_lost");
        assertTrue(lost, lost.contains("borrowId=9001") && lost.contains("isLost=1") && lost.contains("reason=Dropped in the river"));
        Finger.shown(book, book.getString(R.string.lib_tips7));
        Finger.tap(book, "Confirm");
        Finger.shown(book, "Cancel loss report");
        leave(book, index);

        Finger.tap(index, "Mine");
        Finger.shown(index, "Borrowing record");
        SchoolServerSession.waitUntil(() -> "2".equals(text(index, R.id.lost_tv)));
        records(index, "Borrowing record", 3, 1);
        Finger.shown(index, "Reason: Dropped in the river");
        List<String> reports = rows(index, "Lost record");
        assertTrue(reports.toString(), reports.containsAll(List.of("The Little Prince", "Reported lost on: " + TODAY, "Peter Pan")));
        // the processed reports are another reader's: none of this reader's shows
        records(index, "Lost record", 3, 2);
        reports = rows(index, "Lost record");
        assertFalse(reports.contains("The Little Prince") || reports.contains("Charlotte's Web"));

        // a book reported lost before, from the borrowing record: cancelling asks for no reason
        records(index, "Lost record", 0, 0);
        BookDetailActivity reported = book(index, "Peter Pan");
        Finger.tap(reported, "Cancel loss report");
        SchoolServerSession.waitUntil(() -> server.count("mobile/library/apply_lost") == 2);
        String cancel = server.request("mobile/library/apply_lost");
        assertTrue(cancel, cancel.contains("borrowId=9003") && cancel.contains("isLost=0"));
        Finger.shown(reported, reported.getString(R.string.lib_tips7));
        Finger.tap(reported, "Confirm");
        Finger.shown(reported, reported.getString(R.string.lib_apply_lost));
    }

    @Test
    public void aReaderSeesOwnBorrowingsByStateAndTheBooksStarred() throws Exception {
        LibraryIndexActivity index = library("student1", "student123", 2);
        BookDetailActivity book = book(index, "Charlotte's Web");
        Finger.tap(Finger.view(book, R.id.favorite_img));
        SchoolServerSession.waitUntil(() -> star(book) == R.drawable.comment_form_quest_star_on);
        leave(book, index);
        // a favourite's star unmarks it
        BookDetailActivity matilda = book(index, "Matilda");
        assertEquals(R.drawable.comment_form_quest_star_on, star(matilda));
        Finger.tap(Finger.view(matilda, R.id.favorite_img));
        SchoolServerSession.waitUntil(() -> server.count("mobile/library/favorite") == 2);
        assertTrue(server.request("mobile/library/favorite").contains("isFavorite=0"));
        SchoolServerSession.waitUntil(() -> star(matilda) == R.drawable.comment_form_quest_star_off);
        leave(matilda, index);

        // the stats head the borrowing record, asked for once
        Finger.tap(index, "Mine");
        Finger.shown(index, "Borrowed on: 2026-12-01");
        assertEquals(1, server.count("mobile/library/my_stats"));
        // the teacher's borrowing of Matilda is not the reader's
        assertFalse(rows(index, "Borrowing record").contains("Borrowed on: 2026-12-14"));
        records(index, "Borrowing record", 0, 1);
        Finger.shown(index, "The Little Prince");
        assertFalse(rows(index, "Borrowing record").contains("Matilda"));
        records(index, "Borrowing record", 0, 2);
        Finger.shown(index, "Returned on: 2026-11-30");
        assertFalse(rows(index, "Borrowing record").contains("The Little Prince"));

        Finger.tap(index, "Favourites");
        SchoolServerSession.answered();
        assertFalse(rows(index, "Charlotte's Web").contains("Matilda"));
    }

    @Test
    public void aReaderReadsTheLibraryMessages() throws Exception {
        LibraryIndexActivity index = library("student1", "student123", 2);
        Finger.tap(Finger.view(index, R.id.msg_img));
        LibMsgActivity messages = Finger.next(index);
        Finger.shown(messages, "Your reservation of Charlotte's Web is ready to collect.");
        Finger.shown(messages, "School Library");
        // the first tab asks for every message type (0)
        assertTrue(server.requests().matches("(?s).*/mobile/library/user_message_list [^\n]*msgType=0[,}].*"));
    }

    @Test
    public void theReaderSeesTheQrCodeAndTheLibrarianOpensTheDeskForAScannedReader() throws Exception {
        MainActivity main = main(new SchoolServerSession(), "teacher1", "teacher123", 1);
        LibraryIndexActivity index = Finger.function(main, "Library");
        Finger.tap(Finger.view(index, R.id.qrcode_img));
        AccountQrCodeActivity qr = Finger.next(index);
        assertTrue(qr.getIntent().getBooleanExtra("isLib", false));
        leave(qr, index);
        leave(index, main);

        // the general scanner keeps the reader of a "libraryBorrowing" QR, then opens the desk
        MipcaActivityCapture scanner = Finger.function(main, "Scan");
        read(scanner, "https://school.example/app?action=gotoQRCodeInfo&type=libraryBorrowing&userType=2&userId=2001");
        BorrowManageActivity desk = Finger.next(scanner);
        assertTrue(server.request("mobile/library/my_stats").contains("userId=2001"));
        Finger.shown(desk, "Wong Siu Ming(P4A)");
        assertTrue(server.request("mobile/library/page_borrow").contains("userId=2001"));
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

    /** The scanned books' list that the scanner's result row opens. */
    private static BookBorrowListActivity list(MipcaActivityCapture scanner, String book) {
        Finger.tap(scanner, book);
        return Finger.next(scanner);
    }

    /** Submits the scanned books' list, and comes back through the scanner to the screen beneath it. */
    private static void submit(BookBorrowListActivity list, String confirm, MipcaActivityCapture scanner, Activity beneath) {
        Finger.tap(list, confirm);
        Finger.shown(list, "Submitted.");
        Finger.tap(list, "Confirm");
        Finger.back(scanner, list);
        Finger.back(beneath, scanner);
    }

    /** The reader signed in at the desk by their QR code. */
    private static void logIn(BorrowManageActivity desk) {
        MipcaActivityCapture login = scan(desk, "Log in", "https://school.example/app?action=gotoQRCodeInfo&userType=2&userId=2001");
        Finger.back(desk, login);
    }

    @Test
    public void theDeskLendsABookToTheReaderAndTakesItBack() throws Exception {
        LibraryIndexActivity index = library("teacher1", "teacher123", 1);
        Finger.tap(index, "Menu");
        Finger.tap(index, "Lend books");
        BorrowManageActivity desk = Finger.next(index);
        logIn(desk);
        Finger.shown(desk, "Wong Siu Ming(P4A)");
        Finger.shown(desk, "3 books borrowed");

        // a copy on loan is not lent again: the scan is refused and nothing is listed
        MipcaActivityCapture lend = scan(desk, "Lend books");
        assertEquals("2001", lend.getIntent().getStringExtra("userId"));
        assertEquals(0, lend.getIntent().getIntExtra("scanType", -1));
        refused(lend, "B0001");
        int checks = server.count("mobile/library/teacher_check_borrow");
        read(lend, "B0002");
        String check = server.request("mobile/library/teacher_check_borrow", checks);
        assertTrue(check, check.contains("userId=2001") && check.contains("stockQrcode=B0002"));
        Finger.shown(lend, "Scanned 《Charlotte's Web》");
        assertEquals(lend.getString(R.string.lib_sacned_book, "1"), text(lend, R.id.scan_count_tv));
        BookBorrowListActivity lent = list(lend, "Charlotte's Web");
        // a scanned book comes ticked; with none ticked, a notice and nothing sent
        Finger.tap(Finger.view(lent, R.id.check_img));
        Finger.tap(lent, "Confirm borrowing");
        Finger.shown(lent, lent.getString(R.string.lib_tips1));
        Finger.tap(lent, "Confirm");
        assertEquals(0, server.count("mobile/library/teacher_borrow"));
        Finger.tap(Finger.view(lent, R.id.check_img));
        submit(lent, "Confirm borrowing", lend, desk);
        String borrow = server.request("mobile/library/teacher_borrow");
        assertTrue(borrow, borrow.contains("userId=2001") && borrow.contains("dataArray=[7002]"));
        Finger.shown(desk, "4 books borrowed");
        Finger.shown(desk, "Borrowed on: " + TODAY);

        MipcaActivityCapture back = scan(desk, "Return books", "B0002");
        assertEquals(1, back.getIntent().getIntExtra("scanType", -1));
        submit(list(back, "Charlotte's Web"), "Confirm return", back, desk);
        Finger.shown(desk, "3 books borrowed");
        Finger.shown(desk, "Returned on: " + TODAY);
    }

    @Test
    public void theLibrarianTakesBackABookByItsCodeAloneAndTheReaderNoLongerHasIt() throws Exception {
        LibraryIndexActivity index = library("teacher1", "teacher123", 1);
        Finger.tap(index, "Menu");
        Finger.tap(index, "Return books");
        MipcaActivityCapture back = Finger.next(index);
        assertTrue(back.getIntent().getBooleanExtra("isReturn", false));
        assertEquals(1, back.getIntent().getIntExtra("scanType", -1));
        // Charlotte's Web is on the shelf: only The Secret Garden is listed
        refused(back, "B0002");
        read(back, "B0004");
        Finger.shown(back, "Scanned 《The Secret Garden》");
        assertEquals(back.getString(R.string.lib_sacned_book, "1"), text(back, R.id.scan_count_tv));
        submit(list(back, "The Secret Garden"), "Confirm return", back, index);

        // the desk opens with no reader until one logs in
        Finger.tap(index, "Menu");
        Finger.tap(index, "Lend books");
        BorrowManageActivity desk = Finger.next(index);
        SchoolServerSession.settle();
        assertEquals(0, server.count("mobile/library/my_stats"));
        assertEquals(View.GONE, desk.findViewById(R.id.scan_layout).getVisibility());
        logIn(desk);
        Finger.shown(desk, "2 books borrowed");
        records(desk, "Borrowing record", 0, 1);
        Finger.shown(desk, "The Little Prince");
        assertFalse(rows(desk, "Borrowing record").contains("The Secret Garden"));
    }

    @Test
    public void theLibrarianCountsTheBooksScannedAtALocation() throws Exception {
        LibraryIndexActivity index = library("teacher1", "teacher123", 1);
        Finger.tap(index, "Menu");
        Finger.tap(index, "Stocktaking");
        CycleManageActivity counts = Finger.next(index);
        Finger.tap(counts, "09:00 - 17:00");
        CycleManageActivity locations = Finger.next(counts);
        assertTrue(server.request("mobile/library/cycle_count_item_page_list").contains("cycleCountId=61"));
        Finger.shown(locations, "Shelf B < Main hall");
        // the earlier count's location is not this count's
        assertFalse(texts(locations).contains("Shelf C < Reading room"));
        // an open location is counted with the scanner
        MipcaActivityCapture scanner = scan(locations, "Shelf A < Main hall", "B0003");
        assertEquals(2, scanner.getIntent().getIntExtra("scanType", -1));
        assertEquals("62", scanner.getIntent().getStringExtra("cycleCountItemId"));
        Finger.shown(scanner, "Scanned 《Matilda》");
        refused(scanner, "B9999");
        assertEquals(scanner.getString(R.string.lib_sacned_book, "1"), text(scanner, R.id.scan_count_tv));
        Finger.tap(scanner, "Stocktaking list");
        CycleBookListActivity counted = Finger.next(scanner);
        Finger.shown(counted, "Matilda");
        assertFalse(texts(counted).contains("The Little Prince"));

        // a finished location lists its books
        Finger.tap(counted.findViewById(R.id.close_img));
        Finger.back(scanner, counted);
        Finger.tap(scanner.findViewById(R.id.btn_back));
        Finger.back(locations, scanner);
        int lists = server.count("mobile/library/cycle_count_item_book_page_single_list");
        Finger.tap(locations, "Shelf B < Main hall");
        CycleBookListActivity books = Finger.next(locations);
        assertTrue(server.request("mobile/library/cycle_count_item_book_page_single_list", lists).contains("cycleCountItemId=63"));
        Finger.shown(books, "The Little Prince");
    }
}
