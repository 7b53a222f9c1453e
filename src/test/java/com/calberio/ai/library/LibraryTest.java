package com.calberio.ai.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.calberio.ai.library.Screens.clickRow;
import static com.calberio.ai.library.Screens.next;
import static com.calberio.ai.library.Screens.text;
import static com.calberio.ai.library.Screens.texts;
import static com.calberio.ai.library.Screens.withText;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.Finger;
import com.calberio.ai.R;
import com.calberio.ai.ScreenText;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.attendance.AccountQrCodeActivity;
import com.calberio.ai.library.fragment.LibraryRankingFragment;
import com.calberio.ai.library.fragment.LibraryRecordFragment;
import com.galtevik.camera.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.utilslibrary.widget.TabBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's jobs (7-15) from the screens where they start, against the school server
 * stand-in: what the reader sees and what reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    static final String NOT_BORROWED = "{\"id\":\"502\",\"name\":\"Charlotte's Web\",\"reservable\":1,\"isReserve\":0}";

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aReaderFindsABookOnTheHomePageAndBySearch() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        LibraryIndexActivity index = Robolectric.buildActivity(LibraryIndexActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> texts(index).contains("Matilda"));
        List<String> shown = texts(index);
        assertTrue(shown.toString(), shown.contains("Library closed on Friday") && shown.contains("The Little Prince")
                && shown.contains("Charlotte's Web"));
        // the librarian's menu shows when check_auth says isManagement
        assertEquals(View.VISIBLE, index.findViewById(R.id.menu_img).getVisibility());
        // a notice's title opens the notice
        ScreenText.tap(index.getWindow().getDecorView(), "Library closed on Friday");
        assertEquals("Library closed on Friday", next(index, LibBannerActivity.class).getStringExtra("title"));
        // a book on the home page opens that book's detail
        assertTrue(clickRow(index.getWindow().getDecorView(), "Charlotte's Web"));
        BookDetailActivity tapped = Robolectric.buildActivity(BookDetailActivity.class, next(index, BookDetailActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> "Charlotte's Web".equals(text(tapped, R.id.book_name_tv)));
        assertTrue(server.request("mobile/library/detail").contains("bookId=502"));

        Finger.tap(index.findViewById(R.id.search_btn));
        LibSearchActivity search = Robolectric.buildActivity(LibSearchActivity.class, next(index, LibSearchActivity.class)).setup().get();
        // a keyword no book holds finds none
        search(search, "dinosaurs");
        SchoolServerSession.waitUntil(() -> server.count("mobile/library/page_by_classification") == 1);
        assertTrue(SchoolServerSession.answered());
        assertEquals(View.VISIBLE, search.findViewById(R.id.null_tv).getVisibility());
        assertFalse(texts(search).contains("The Little Prince"));
        search(search, " prince ");
        SchoolServerSession.waitUntil(() -> server.request("mobile/library/page_by_classification").contains("keyword=prince"));
        SchoolServerSession.waitUntil(() -> texts(search).contains("The Little Prince"));
        assertFalse(texts(search).contains("Matilda"));

        assertTrue(clickRow(search.getWindow().getDecorView(), "The Little Prince"));
        Intent detail = next(search, BookDetailActivity.class);
        assertEquals("501", detail.getStringExtra("id"));
        BookDetailActivity book = Robolectric.buildActivity(BookDetailActivity.class, detail).setup().get();
        SchoolServerSession.waitUntil(() -> "The Little Prince".equals(text(book, R.id.book_name_tv)));
        assertTrue(server.request("mobile/library/detail").contains("bookId=501"));
    }

    @Test
    public void theRankingsShowTheBooksOfTheClassificationPicked() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        LibraryIndexActivity index = Robolectric.buildActivity(LibraryIndexActivity.class).setup().get();
        ((TabBarView) index.findViewById(R.id.tabBarView)).selectTab(1);
        SchoolServerSession.waitUntil(() -> ScreenText.fragment(index, LibraryRankingFragment.class) != null
                && texts(index).contains("Charlotte's Web"));
        View ranking = ScreenText.fragment(index, LibraryRankingFragment.class).getView();
        // Science (the picker's third entry, after All and Fiction) holds none of the books
        ranking.findViewById(R.id.class_tag_tv).performClick();
        Screens.pick(ShadowDialog.getLatestDialog(), 2);
        SchoolServerSession.waitUntil(() -> ranking.findViewById(R.id.null_tv).getVisibility() == View.VISIBLE);
        assertTrue(server.request("mobile/library/page_by_recommend").contains("classId=12"));
        assertFalse(texts(index).contains("Charlotte's Web"));
    }

    @Test
    public void aReaderReservesAFreeBookCancelsAReservedOneAndUnmarksAFavourite() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        LibraryIndexActivity index = index();
        BookDetailActivity free = open(index, "Matilda");
        assertEquals(View.GONE, free.findViewById(R.id.renew_tv).getVisibility());
        assertEquals(free.getString(R.string.lib_reserve_fast), text(free, R.id.reserve_tv));
        free.findViewById(R.id.reserve_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        String reserve = server.request("mobile/library/reserve");
        assertTrue(reserve, reserve.contains("bookId=503") && reserve.contains("isReserve=1"));
        // the detail reloads with the reservation
        SchoolServerSession.waitUntil(() -> free.getString(R.string.lib_reserve_cancel).equals(text(free, R.id.reserve_tv)));
        // a favourite's star unmarks it
        assertEquals(R.drawable.comment_form_quest_star_on, star(free));
        free.findViewById(R.id.favorite_img).performClick();
        assertTrue(server.request("mobile/library/favorite").contains("isFavorite=0"));
        SchoolServerSession.waitUntil(() -> star(free) == R.drawable.comment_form_quest_star_off);

        BookDetailActivity reserved = open(index, "Charlotte's Web");
        assertEquals(reserved.getString(R.string.lib_reserve_cancel), text(reserved, R.id.reserve_tv));
        reserved.findViewById(R.id.reserve_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        SchoolServerSession.waitUntil(() -> reserved.getString(R.string.lib_reserve_fast).equals(text(reserved, R.id.reserve_tv)));
        assertTrue(server.request("mobile/library/reserve").contains("isReserve=0"));
    }

    @Test
    public void aBookThatCannotBeReservedSendsNothing() throws Exception {
        server = new SchoolServerSession("mobile/library/detail", NOT_BORROWED.replace("\"reservable\":1", "\"reservable\":0"))
                .signIn("student1", "student123", 2, null);
        BookDetailActivity book = detail("502");
        assertEquals(book.getString(R.string.lib_reserve_not), text(book, R.id.reserve_tv));
        book.findViewById(R.id.reserve_tv).performClick();
        SchoolServerSession.settle();
        assertEquals(0, server.count("mobile/library/reserve"));
    }

    @Test
    public void aBorrowerAsksToRenewABookAndCancelsAPendingRenewal() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        LibraryIndexActivity index = index();
        BookDetailActivity book = open(index, "The Little Prince");
        assertEquals(View.GONE, book.findViewById(R.id.reserve_tv).getVisibility());
        assertEquals(book.getString(R.string.lib_apply_renew), text(book, R.id.renew_tv));
        book.findViewById(R.id.renew_tv).performClick();
        String renew = server.request("mobile/library/apply_renew");
        assertTrue(renew, renew.contains("borrowId=9001") && renew.contains("isRenew=1"));
        // the server's answer is shown, and confirming it reloads the detail, now with the request
        confirm(book, R.string.lib_tips5);
        SchoolServerSession.waitUntil(() -> book.getString(R.string.lib_cancel_renew).equals(text(book, R.id.renew_tv)));

        // a book borrowed with a renewal asked, from the borrowing record
        BookDetailActivity pending = openRecord(index, "The Secret Garden");
        assertEquals(pending.getString(R.string.lib_cancel_renew), text(pending, R.id.renew_tv));
        pending.findViewById(R.id.renew_tv).performClick();
        SchoolServerSession.waitUntil(() -> server.count("mobile/library/apply_renew") == 2);
        String cancel = server.request("mobile/library/apply_renew");
        assertTrue(cancel, cancel.contains("borrowId=9002") && cancel.contains("isRenew=0"));
        confirm(pending, R.string.lib_tips5);
        SchoolServerSession.waitUntil(() -> pending.getString(R.string.lib_apply_renew).equals(text(pending, R.id.renew_tv)));
    }

    @Test
    public void aBorrowerReportsABookLostWithAReasonAndCancelsAReportedLoss() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        LibraryIndexActivity index = index();
        BookDetailActivity book = open(index, "The Little Prince");
        book.findViewById(R.id.report_lost_tv).performClick();
        Dialog reason = ShadowDialog.getLatestDialog();
        // no reason: a notice that names the missing reason, and no request
        reason.findViewById(R.id.confirm_tv).performClick();
        SchoolServerSession.settle();
        String notice = book.getString(R.string.lib_tips6);
        assertNotNull(withText(ShadowDialog.getLatestDialog(), notice));
        assertTrue(notice, notice.contains("reason") && !notice.matches(".* tip \\d+"));
        assertEquals(0, server.count("mobile/library/apply_lost"));
        book.findViewById(R.id.report_lost_tv).performClick();
        reason = ShadowDialog.getLatestDialog();
        ((EditText) reason.findViewById(R.id.reson_edit)).setText("Left on the bus");
        reason.findViewById(R.id.confirm_tv).performClick();
        String lost = server.request("mobile/library/apply_lost");
        assertTrue(lost, lost.contains("borrowId=9001") && lost.contains("isLost=1") && lost.contains("reason=Left on the bus"));
        confirm(book, R.string.lib_tips7);
        SchoolServerSession.waitUntil(() -> book.getString(R.string.lib_cancel_lost).equals(text(book, R.id.report_lost_tv)));

        // a book reported lost, from the borrowing record: cancelling asks for no reason
        BookDetailActivity reported = openRecord(index, "Peter Pan");
        assertEquals(reported.getString(R.string.lib_cancel_lost), text(reported, R.id.report_lost_tv));
        reported.findViewById(R.id.report_lost_tv).performClick();
        SchoolServerSession.waitUntil(() -> server.count("mobile/library/apply_lost") == 2);
        String cancel = server.request("mobile/library/apply_lost");
        assertTrue(cancel, cancel.contains("borrowId=9003") && cancel.contains("isLost=0"));
        confirm(reported, R.string.lib_tips7);
        SchoolServerSession.waitUntil(() -> reported.getString(R.string.lib_apply_lost).equals(text(reported, R.id.report_lost_tv)));
    }

    @Test
    public void theReaderSeesTheQrCodeAndTheLibrarianOpensTheDeskForAScannedReader() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        LibraryIndexActivity index = Robolectric.buildActivity(LibraryIndexActivity.class).setup().get();
        index.findViewById(R.id.qrcode_img).performClick();
        assertTrue(next(index, AccountQrCodeActivity.class).getBooleanExtra("isLib", false));

        // the general scanner stores the reader of a "libraryBorrowing" QR, then opens the desk
        LibraryStringHolder.sharedText = "2001";
        BorrowManageActivity desk = Robolectric.buildActivity(BorrowManageActivity.class).setup().get();
        assertTrue(server.request("mobile/library/my_stats").contains("userId=2001"));
        SchoolServerSession.waitUntil(() -> texts(desk).contains("Wong Siu Ming(P4A)"));
        assertTrue(server.request("mobile/library/page_borrow").contains("userId=2001"));
    }

    @Test
    public void aReaderSeesTheBorrowingRecordAndFavourites() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        LibraryIndexActivity index = Robolectric.buildActivity(LibraryIndexActivity.class).setup().get();
        ((TabBarView) index.findViewById(R.id.tabBarView)).selectTab(3);
        // the stats head the borrowing record
        SchoolServerSession.waitUntil(() -> texts(index).contains("The Little Prince") && texts(index).contains("Borrowed on: 2026-12-01"));
        assertEquals(1, server.count("mobile/library/my_stats"));
        Fragment record = ((FragmentActivity) index).getSupportFragmentManager().getFragments().get(0);
        for (Fragment f : ((FragmentActivity) index).getSupportFragmentManager().getFragments()) {
            record = f instanceof LibraryRecordFragment ? f : record;
        }
        ((TabBarView) record.getView().findViewById(R.id.tabBarView)).selectTab(1);
        SchoolServerSession.waitUntil(() -> server.count("mobile/library/page_favorite") > 0 && SchoolServerSession.answered());
        assertTrue(texts(index).contains("Matilda"));
    }

    @Test
    public void aReaderReadsTheLibraryMessages() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        LibraryIndexActivity index = Robolectric.buildActivity(LibraryIndexActivity.class).setup().get();
        index.findViewById(R.id.msg_img).performClick();
        LibMsgActivity messages = Robolectric.buildActivity(LibMsgActivity.class, next(index, LibMsgActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> texts(messages).contains("Your reservation of Charlotte's Web is ready to collect."));
        assertTrue(texts(messages).contains("School Library"));
        // the first tab asks for every message type (0)
        assertTrue(server.requests().matches("(?s).*/mobile/library/user_message_list [^\n]*msgType=0[,}].*"));
    }

    @Test
    public void theLibrarianLendsAScannedBookToTheReaderAtTheDesk() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        LibraryStringHolder.sharedText = "2001";
        BorrowManageActivity desk = Robolectric.buildActivity(BorrowManageActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> texts(desk).contains("Wong Siu Ming(P4A)"));
        ScreenText.tap(withText(desk.getWindow().getDecorView(), desk.getString(R.string.lib_return_books)));
        assertEquals(1, next(desk, MipcaActivityCapture.class).getIntExtra("scanType", -1));
        ScreenText.tap(withText(desk.getWindow().getDecorView(), desk.getString(R.string.lib_borrow_books)));
        Intent scan = next(desk, MipcaActivityCapture.class);
        assertEquals("2001", scan.getStringExtra("userId"));
        assertEquals(0, scan.getIntExtra("scanType", -1));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
        scanner.handleDecodeResult(new Result("B0002", null, null, BarcodeFormat.QR_CODE), null);
        String check = server.request("mobile/library/teacher_check_borrow");
        assertTrue(check, check.contains("userId=2001") && check.contains("stockQrcode=B0002"));
        SchoolServerSession.waitUntil(() -> text(scanner, R.id.book_name_tv).contains("Charlotte's Web"));
        // The scanned book shows in the result row once the reply is handled; the row opens the list.
        SchoolServerSession.waitUntil(() -> scanner.getString(R.string.lib_sacned_book, "1").equals(text(scanner, R.id.scan_count_tv)));
        ScreenText.tap(scanner.findViewById(R.id.book_name_tv));

        BookBorrowListActivity list = Robolectric.buildActivity(BookBorrowListActivity.class, next(scanner, BookBorrowListActivity.class)).setup().get();
        // a scanned book comes ticked; with none ticked, a notice and nothing sent
        tickFirstBook(list);
        list.findViewById(R.id.submit_tv).performClick();
        SchoolServerSession.settle();
        assertEquals(0, server.count("mobile/library/teacher_borrow"));
        tickFirstBook(list);
        list.findViewById(R.id.submit_tv).performClick();
        String borrow = server.request("mobile/library/teacher_borrow");
        assertTrue(borrow, borrow.contains("userId=2001") && borrow.contains("dataArray=[7002]"));
        SchoolServerSession.waitUntil(() -> withText(ShadowDialog.getLatestDialog(), list.getString(R.string.lib_submit_tip)) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("isFinish", false));
    }

    @Test
    public void theLibrariansMenuOpensTheQuickReturnAndTheDeskWithNoReader() throws Exception {
        server = new SchoolServerSession();
        LibraryStringHolder.sharedText = "2001";
        LibraryIndexActivity index = librarian();
        Finger.tap(index, "Return books");
        Intent scan = next(index, MipcaActivityCapture.class);
        assertTrue(scan.getBooleanExtra("isReturn", false));
        assertEquals(1, scan.getIntExtra("scanType", -1));
        Finger.tap(Finger.view(index, R.id.menu_img));
        Finger.tap(index, "Lend books");
        BorrowManageActivity desk = Finger.next(index);
        SchoolServerSession.settle();
        assertEquals(0, server.count("mobile/library/my_stats"));
        assertEquals(View.GONE, desk.findViewById(R.id.scan_layout).getVisibility());
    }

    @Test
    public void theLibrarianTakesStockOfALocation() throws Exception {
        server = new SchoolServerSession();
        LibraryIndexActivity index = librarian();
        Finger.tap(index, "Stocktaking");
        CycleManageActivity counts = Finger.next(index);
        SchoolServerSession.waitUntil(() -> texts(counts).contains("09:00 - 17:00"));
        assertTrue(clickRow(counts.getWindow().getDecorView(), "09:00 - 17:00"));
        CycleManageActivity locations = Robolectric.buildActivity(CycleManageActivity.class, next(counts, CycleManageActivity.class)).setup().get();
        assertTrue(server.request("mobile/library/cycle_count_item_page_list").contains("cycleCountId=61"));
        SchoolServerSession.waitUntil(() -> texts(locations).contains("Shelf A < Main hall"));
        // an open location is counted with the scanner, a finished one lists its books
        assertTrue(clickRow(locations.getWindow().getDecorView(), "Shelf A < Main hall"));
        Intent scan = next(locations, MipcaActivityCapture.class);
        assertEquals(2, scan.getIntExtra("scanType", -1));
        assertEquals("62", scan.getStringExtra("cycleCountItemId"));
        assertTrue(clickRow(locations.getWindow().getDecorView(), "Shelf B < Main hall"));
        CycleBookListActivity books = Robolectric.buildActivity(CycleBookListActivity.class, next(locations, CycleBookListActivity.class)).setup().get();
        assertTrue(server.request("mobile/library/cycle_count_item_book_page_single_list").contains("cycleCountItemId=63"));
        SchoolServerSession.waitUntil(() -> texts(books).contains("The Little Prince"));
    }

    /** The library reached from the app's start as teacher1, a librarian, with the librarian's menu open. */
    private LibraryIndexActivity librarian() throws Exception {
        LibraryIndexActivity index = Finger.function(Finger.start(server, "teacher1", "teacher123", 1, null), "Library");
        Finger.tap(Finger.view(index, R.id.menu_img));
        return index;
    }

    private static void tickFirstBook(BookBorrowListActivity list) {
        ListView books = list.findViewById(R.id.listView);
        books.getAdapter().getView(0, null, books).findViewById(R.id.check_img).performClick();
    }

    private LibraryIndexActivity index() {
        LibraryIndexActivity index = Robolectric.buildActivity(LibraryIndexActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> texts(index).contains("Matilda"));
        return index;
    }

    /** The detail of a book tapped on the library's home. */
    private static BookDetailActivity open(LibraryIndexActivity index, String name) {
        assertTrue(clickRow(index.getWindow().getDecorView(), name));
        BookDetailActivity book = Robolectric.buildActivity(BookDetailActivity.class, next(index, BookDetailActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> name.equals(text(book, R.id.book_name_tv)));
        return book;
    }

    /** The detail of a book tapped in the reader's borrowing record (the index's last tab). */
    private static BookDetailActivity openRecord(LibraryIndexActivity index, String name) {
        ((TabBarView) index.findViewById(R.id.tabBarView)).selectTab(3);
        SchoolServerSession.waitUntil(() -> texts(index).contains(name));
        return open(index, name);
    }

    /** Confirms the dialog that shows the message. */
    private static void confirm(Activity screen, int message) {
        SchoolServerSession.waitUntil(() -> withText(ShadowDialog.getLatestDialog(), screen.getString(message)) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
    }

    private static int star(BookDetailActivity book) {
        return shadowOf(((ImageView) book.findViewById(R.id.favorite_img)).getDrawable()).getCreatedFromResId();
    }

    private static void search(LibSearchActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.search_edit)).setText(keyword);
        Finger.tap(search.findViewById(R.id.search_btn));
    }

    private BookDetailActivity detail(String id) throws Exception {
        BookDetailActivity book = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        SchoolServerSession.waitUntil(() -> !text(book, R.id.book_name_tv).isEmpty());
        return book;
    }
}
