/*
 * Robolectric tests of the asset screens. Each test starts at MainActivity as teacher1 through
 * assets(), which makes a fresh SchoolServerSession and waits until the first asset list has
 * shown; stop ends the session after the test. Screens are driven through Finger and the Screens
 * helpers, and results are checked against the paths the server recorded (server.request for the
 * latest request, server.count for how many were made) and against the texts read back from
 * screens. pickOn answers a picker by tapping the view that opens it, then choosing an entry in
 * the newest dialog. confirm waits for a dialog message and taps Confirm. The manager's tests
 * start through manage().
 */
package com.calberio.ai.assetsmanage;

import static com.calberio.ai.library.Screens.pick;
import static com.calberio.ai.library.Screens.row;
import static com.calberio.ai.library.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.calberio.ai.Finger;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.attendance.AccountQrCodeActivity;
import com.calberio.ai.library.CycleManageActivity;
import com.calberio.ai.library.Screens;
import com.galtevik.camera.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The asset jobs (13, 16-23) from the app's start, against the school server stand-in's own data:
 * what the user sees, what reaches the server and what the screens read again show, and the rules
 * on the way (an application needs a count and a place; the desk's "switch user" signs its user
 * out). The pickers' wheels are turned where they are: a finger can't swipe a wheel here.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    /**
     * Assigned only in assets(), which every test reaches directly or through manage(); a test
     * that skipped it would leave this null, and stop would throw.
     */
    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    /** The asset index, reached from the app's start as teacher1 through the Functions tab. */
    private AssetsIndexActivity assets() throws Exception {
        // Unlike the album tests, the session is not signed in beforehand; the sign-in happens
        // through Finger.start on the app's start screen.
        server = new SchoolServerSession();
        AssetsIndexActivity index = Finger.function(Finger.start(server, "teacher1", "teacher123", 1, null), "Assets");
        // Whiteboard markers is in the first page, so waiting for it ensures the list has loaded
        // before a test taps anything.
        Finger.shown(index, "Whiteboard markers");
        return index;
    }

    /** The asset manager's screen, reached through the index's "Manage assets". */
    private AssetsManageActivity manage() throws Exception {
        AssetsIndexActivity index = assets();
        Finger.tap(index, "Manage assets");
        return Finger.next(index);
    }

    /** Confirms the dialog that shows the message. */
    private static void confirm(Activity screen, int message) {
        // The message text is awaited first, so Confirm is tapped only once that dialog is up; the
        // message comes in as a string resource id.
        Finger.shown(screen, screen.getString(message));
        Finger.tap(screen, "Confirm");
    }

    /** Picks an entry of the picker that the view opens. */
    private static void pickOn(View view, int entry) {
        Finger.tap(view);
        // The tap must open the dialog before pick runs, because pick works on whichever dialog is
        // latest.
        pick(ShadowDialog.getLatestDialog(), entry);
    }

    @Test
    public void aTeacherBrowsesTheCatalogueByClassificationAndTypeSearchesItAndOpensTheRecordsAndQrCode() throws Exception {
        AssetsIndexActivity index = assets();
        // the first classification, all of it: teaching equipment, not the office's
        assertTrue(server.request("mobile/asset/page_asset").matches(".*classId=20[,}].*"));
        Finger.shown(index, "Projector");
        assertFalse(texts(index).contains("Laminator"));
        // the type filter keeps the fixed assets
        pickOn(Finger.view(index, R.id.filter_tag_tv), 1);
        // Entry 1 of the type filter sends filterType=1, and the tag then shows the assets_gdzc
        // label.
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/page_asset").contains("filterType=1"));
        assertEquals(index.getString(R.string.assets_gdzc), Screens.text(index, R.id.filter_tag_tv));
        // The wait holds until the reply is in and the markers, which the type filter leaves out,
        // are gone.
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && !texts(index).contains("Whiteboard markers"));
        Finger.shown(index, "Basketball");
        // a class of the tree lists that class's assets
        Finger.tap(index, "AV equipment");
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/page_asset").matches(".*classId=23[,}].*"));
        // class_name_tv shows the path from the group down to the class tapped, joined by " > ".
        assertEquals("Teaching equipment > AV equipment", Screens.text(index, R.id.class_name_tv));
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && !texts(index).contains("Basketball"));
        Finger.shown(index, "Projector");
        // another group of the tree, all of it
        Finger.tap(index, "Office equipment");
        Finger.shown(index, "Laminator");
        assertFalse(texts(index).contains("Projector"));

        Finger.tap(Finger.view(index, R.id.search_tv));
        AssetsSearchActivity search = Finger.next(index);
        EditText keyword = search.findViewById(R.id.search_edit);
        keyword.setText("projector");
        // onEditorAction with IME_ACTION_SEARCH plays the keyboard's search key, which sends the
        // keyword in lower case as typed.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/page_asset").contains("keyword=projector"));
        Finger.shown(search, "Projector");
        assertFalse(texts(search).contains("Laminator"));
        Finger.tap(Finger.view(search, R.id.back_btn));
        Finger.back(index, search);

        Finger.tap(index, "My records");
        AssetsRecordActivity records = Finger.next(index);
        Finger.shown(records, "Projector(AV-001)");
        Finger.tap(records.findViewById(R.id.back_btn));
        Finger.back(index, records);
        Finger.tap(index, "My QR code");
        AccountQrCodeActivity qr = Finger.next(index);
        // The QR screen is opened with the isLib extra set to true; the assert would fail if the
        // extra were missing, since false is the default.
        assertTrue(qr.getIntent().getBooleanExtra("isLib", false));
    }

    @Test
    public void anApplicationNeedsACountAndAPlaceThenShowsInTheRecordsAndIsWithdrawn() throws Exception {
        AssetsIndexActivity index = assets();
        Finger.tap(index, "Whiteboard markers");
        AssetsApplyDetailActivity apply = Finger.next(index);
        // no count, then no place: each is asked for, and nothing is sent
        Finger.tap(apply, "Apply");
        // An empty count brings up assets_tips3; once the count is 3, the missing place brings up
        // assets_tips4.
        confirm(apply, R.string.assets_tips3);
        ((EditText) Finger.view(apply, R.id.apply_count_edit)).setText("3");
        Finger.tap(apply, "Apply");
        confirm(apply, R.string.assets_tips4);
        // A count of zero shows that neither refused tap reached the server.
        assertEquals(0, server.count("mobile/asset/apply_application"));
        // Entry 0 of the place picker is the place sent as locationId=31 and shown as Block A.
        pickOn(Finger.view(apply, R.id.apply_location_tv), 0);
        ((EditText) Finger.view(apply, R.id.apply_remark_edit)).setText("For the art class");
        Finger.tap(apply, "Apply");
        String sent = server.request("mobile/asset/apply_application");
        // sent is passed as the assert's message, so a failure prints the whole request.
        assertTrue(sent, sent.contains("assetId=303") && sent.contains("applyCount=3") && sent.contains("locationId=31"));
        confirm(apply, R.string.assets_apply_success);

        Finger.tap(index, "My records");
        AssetsRecordActivity records = Finger.next(index);
        // The new application's row carries its count, its code, the pending status, the
        // applicant's name and the place.
        row(records, "Quantity：3", "Whiteboard markers(ST-020)", "• " + records.getString(R.string.assets_pending),
                "Applicant：Chan Tai Man", "Place of use：Block A");
        Finger.tap(records, "Quantity：3");
        AssetsDetailActivity detail = Finger.next(records);
        Finger.shown(detail, "For the art class");
        // the applicant's own pending application offers withdrawing, not approving
        assertFalse(detail.findViewById(R.id.approval_yes_tv).isShown());
        Finger.tap(detail, "Withdraw application");
        Finger.tap(detail, "Confirm");
        // The withdrawal goes to the same apply_application path, which is why the count reaches
        // 2; applyExtra=0 marks it.
        SchoolServerSession.waitUntil(() -> server.count("mobile/asset/apply_application") == 2);
        assertTrue(server.request("mobile/asset/apply_application").contains("applyExtra=0"));
        confirm(detail, R.string.assets_apply_cancel_success);
        // The records screen read again shows the same row as cancelled.
        row(records, "Quantity：3", "• " + records.getString(R.string.assets_cancelled));
    }

    @Test
    public void anApplicationsDateRowsFollowTheCyclePicked() throws Exception {
        AssetsIndexActivity index = assets();
        Finger.tap(index, "Projector");
        AssetsApplyDetailActivity apply = Finger.next(index);
        // by date, the start date row opens its picker and the lesson rows are hidden
        assertFalse(apply.findViewById(R.id.class_start_tv).isShown());
        Finger.tap(Finger.view(apply, R.id.start_date_tv));
        Finger.tap(apply, "Cancel");
        // by lesson, the lesson rows replace the date rows
        pickOn(Finger.view(apply, R.id.apply_cycle_tv), 1);
        assertFalse(apply.findViewById(R.id.start_date_tv).isShown());
        Finger.tap(Finger.view(apply, R.id.class_start_tv));
        Finger.tap(apply, "Confirm");
    }

    @Test
    public void aFirstLessonAfterTheLastOneIsRefused() throws Exception {
        AssetsIndexActivity index = assets();
        Finger.tap(index, "Projector");
        AssetsApplyDetailActivity apply = Finger.next(index);
        pickOn(Finger.view(apply, R.id.apply_cycle_tv), 1);
        // End lesson entry 1 and then start lesson entry 4 puts the start after the end;
        // assets_tips8 refuses it and the start field is left empty.
        pickOn(Finger.view(apply, R.id.class_end_tv), 1);
        pickOn(Finger.view(apply, R.id.class_start_tv), 4);
        confirm(apply, R.string.assets_tips8);
        assertEquals("", Screens.text(apply, R.id.class_start_tv));
    }

    @Test
    public void anApplicantFindsApplicationsByKeywordAndWithdrawsALossReport() throws Exception {
        AssetsIndexActivity index = assets();
        Finger.tap(index, "My records");
        AssetsRecordActivity records = Finger.next(index);
        Finger.shown(records, "Projector(AV-001)");
        Finger.shown(records, "Basketball(SP-010)");
        // a keyword keeps the applications that hold it, an unknown one none
        search(records, "basket");
        assertTrue(texts(records).contains("Basketball(SP-010)") && !texts(records).contains("Projector(AV-001)"));
        search(records, "tent");
        assertFalse(texts(records).contains("Basketball(SP-010)"));
        // The empty keyword brings the full list back before the type filter is tried, so the two
        // don't combine.
        search(records, "");
        // the consumables keep the whiteboard markers, not the projector
        pickOn(Finger.view(records, R.id.filter_type_tv), 2);
        assertTrue(SchoolServerSession.answered());
        assertTrue(texts(records).contains("Whiteboard markers(ST-020)") && !texts(records).contains("Projector(AV-001)"));
        // The type filter goes back to entry 0 before the tab changes, so the lost records are not
        // narrowed by type.
        pickOn(Finger.view(records, R.id.filter_type_tv), 0);
        // the lost records: the projector's loss report, withdrawn
        pickOn(Finger.view(records, R.id.filter_tab_tv), 1);
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/page_borrower_application").contains("applyValue=lost"));
        assertTrue(SchoolServerSession.answered());
        assertTrue(texts(records).contains("Projector(AV-001)") && !texts(records).contains("Basketball(SP-010)"));
        // The pending label is kept so the end of the test can check that it has gone once the
        // report is withdrawn.
        String pending = "• " + records.getString(R.string.assets_pending);
        assertTrue(texts(records).contains(pending));
        Finger.tap(records, "Projector(AV-001)");
        AssetsLostActivity lost = Finger.next(records);
        Finger.tap(Finger.view(lost, R.id.cancel_tv));
        Finger.tap(lost, "Confirm");
        // id=402 is the projector's loss report being withdrawn.
        assertTrue(server.request("mobile/asset/cancel_lost").contains("id=402"));
        confirm(lost, R.string.assets_apply_cancel_success);
        row(records, "Projector(AV-001)", "• " + records.getString(R.string.assets_cancelled));
        assertFalse(texts(records).contains(pending));
    }

    private static void search(AssetsRecordActivity records, String keyword) {
        EditText edit = (EditText) Finger.view(records, R.id.search_edit);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(SchoolServerSession.answered());
    }

    @Test
    public void aLossReportShowsInTheLostRecordsAndTheManagerApprovesIt() throws Exception {
        AssetsIndexActivity index = assets();
        Finger.tap(index, "My records");
        AssetsRecordActivity records = Finger.next(index);
        // Quantity：5 is the basketball application already collected, the only row where the test
        // reports a loss.
        Finger.tap(records, "Quantity：5");
        AssetsDetailActivity collected = Finger.next(records);
        Finger.tap(collected, "Report lost");
        AssetsLostApplyActivity report = Finger.next(collected);
        ((EditText) Finger.view(report, R.id.apply_count_edit)).setText("1");
        ((EditText) Finger.view(report, R.id.apply_remark_edit)).setText("One ball went over the fence");
        Finger.tap(report, "Apply");
        // This test matches the success message as a literal string, not through a resource.
        Finger.shown(report, "申請成功");
        Finger.tap(report, "Confirm");
        Finger.back(collected, report);
        Finger.tap(Finger.view(collected, R.id.back_btn));
        Finger.back(records, collected);

        // Entry 1 of the tab filter lists the lost records, where the new report shows as pending
        // with a count of 1.
        pickOn(Finger.view(records, R.id.filter_tab_tv), 1);
        row(records, "Basketball(SP-010)", "Quantity：1", "• " + records.getString(R.string.assets_pending));
        Finger.tap(records, "Basketball(SP-010)");
        AssetsLostActivity shown = Finger.next(records);
        Finger.shown(shown, "One ball went over the fence");
        Finger.tap(shown.findViewById(R.id.back_btn));
        Finger.back(records, shown);
        Finger.tap(records.findViewById(R.id.back_btn));
        Finger.back(index, records);

        // the manager sees it among the lost records pending, two now, and approves it
        Finger.tap(index, "Manage assets");
        AssetsManageActivity manage = Finger.next(index);
        Finger.shown(manage, "Projector(AV-001)");
        // bottom_two_tv counts lost records pending: 2 here, the projector's report and the new
        // one, then 1 after the approval.
        SchoolServerSession.waitUntil(() -> "2".equals(Screens.text(manage, R.id.bottom_two_tv)));
        // Entry 1 of the manager's type filter lists the lost records.
        pickOn(Finger.view(manage, R.id.filter_type_tv), 1);
        row(manage, "Basketball(SP-010)", "Quantity：1");
        Finger.tap(manage, "Basketball(SP-010)");
        AssetsLostActivity pending = Finger.next(manage);
        Finger.tap(pending, "Approve");
        Finger.tap(pending, "Confirm");
        confirm(pending, R.string.assets_approval_finish);
        // After the approval the row shows the lib_pass_yes status.
        row(manage, "Basketball(SP-010)", "• " + manage.getString(R.string.lib_pass_yes));
        SchoolServerSession.waitUntil(() -> "1".equals(Screens.text(manage, R.id.bottom_two_tv)));
    }

    @Test
    public void aTeacherReadsTheAssetMessages() throws Exception {
        AssetsIndexActivity index = assets();
        Finger.tap(index, "Messages");
        AssetsMessageActivity messages = Finger.next(index);
        Finger.shown(messages, "Your application for the projector was approved.");
        Finger.shown(messages, "Asset office");
    }

    @Test
    public void theManagerApprovesAnApplication() throws Exception {
        AssetsManageActivity manage = manage();
        Finger.shown(manage, "Projector(AV-001)");
        // The manager's screen asks for stats at least once before the list is checked.
        assertTrue(server.count("mobile/asset/stats") > 0);
        Finger.tap(manage, "Projector(AV-001)");
        AssetsDetailActivity detail = Finger.next(manage);
        Finger.shown(detail, "Approve");
        // The manager sees Approve but no cancel_apply_tv, the opposite of what the applicant
        // sees.
        assertFalse(detail.findViewById(R.id.cancel_apply_tv).isShown());
        Finger.tap(Finger.view(detail, R.id.approval_yes_tv));
        Finger.tap(detail, "Confirm");
        String sent = server.request("mobile/asset/update_application_status");
        // Approving sends the application's id, 401, with status=2.
        assertTrue(sent, sent.contains("applicationId=401") && sent.contains("status=2"));
        // the list comes back with the application approved, to be collected
        confirm(detail, R.string.assets_approval_finish);
        // The wait holds until no pending label is left, and then the row shows the asset as not
        // yet collected.
        SchoolServerSession.waitUntil(() -> !texts(manage).contains("• " + manage.getString(R.string.assets_pending)));
        row(manage, "Projector(AV-001)", "• " + manage.getString(R.string.assets_unreceive));
    }

    @Test
    public void theDeskHandsOutAnApprovedApplicationTakesBackAReceivedOneAndSwitchesUser() throws Exception {
        AssetsManageActivity manage = manage();
        Finger.tap(Finger.view(manage, R.id.menu_scan));
        Finger.tap(manage, "Manage");
        AssetsBorrowReturnActivity desk = Finger.next(manage);
        // the teacher's QR code signs the teacher in at the desk
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Finger.tap(Finger.view(desk, R.id.null_layout));
        MipcaActivityCapture scanner = Finger.next(desk);
        // the camera is not had: what it reads is handed to the scanner as its decoder does
        scanner.handleDecodeResult(new Result("https://school.example/app?action=gotoQRCodeInfo&userType=1&userId=1001", null, null, BarcodeFormat.QR_CODE), null);
        Finger.back(desk, scanner);
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/page_application").contains("userId=1001"));
        Finger.shown(desk, "Chan Tai Man");
        Finger.shown(desk, "Basketball(SP-010)");

        // the approved basketballs are handed out from a store
        String quantity = desk.getString(R.string.assets_apply_count) + "：";
        Finger.tap(desk, quantity + "2");
        AssetsDetailActivity approved = Finger.next(desk);
        Finger.shown(approved, "Basketball");
        // An approved but uncollected application hides the return action; after the hand-out, the
        // receive action is hidden too.
        assertEquals(View.GONE, approved.findViewById(R.id.return_tv_layout).getVisibility());
        Finger.tap(Finger.view(approved, R.id.receive_tv_layout));
        AssetsStockReceiveActivity handOut = Finger.next(approved);
        // Opening the hand-out lists the stores that hold asset 302, the basketball.
        assertTrue(server.request("mobile/asset/list_position_stock").contains("assetId=302"));
        Finger.tap(Finger.view(handOut, R.id.add_layout));
        count(handOut, "2");
        Finger.tap(Finger.view(handOut, R.id.confirm_tv));
        Finger.tap(handOut, "Confirm");
        String borrow = server.request("mobile/asset/borrow");
        // The hand-out sends record 403 and a JSON array with position 32 and a count of 2.
        assertTrue(borrow, borrow.contains("recordId=403") && borrow.contains("jsonArray=[{\"positionId\":32,\"applicationNum\":2}]"));
        Finger.back(approved, handOut);
        SchoolServerSession.waitUntil(() -> ("• " + desk.getString(R.string.assets_received)).equals(Screens.text(approved, R.id.tool_status_tv)));
        assertEquals(View.GONE, approved.findViewById(R.id.receive_tv_layout).getVisibility());
        Finger.tap(Finger.view(approved, R.id.back_btn));
        Finger.back(desk, approved);

        // the basketballs collected before are taken back to their store
        Finger.tap(desk, quantity + "5");
        AssetsDetailActivity received = Finger.next(desk);
        Finger.tap(Finger.view(received, R.id.return_tv_layout));
        AssetsStockReceiveActivity takeBack = Finger.next(received);
        // Taking back reads the stores of record 404, the application collected before.
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/list_application_position_stock").contains("recordId=404"));
        count(takeBack, "5");
        Finger.tap(Finger.view(takeBack, R.id.confirm_tv));
        Finger.tap(takeBack, "Confirm");
        String back = server.request("mobile/asset/return");
        // The return sends record 404 with position 32 and a count of 5 under returns.
        assertTrue(back, back.contains("recordId=404") && back.contains("returns=[{\"positionId\":32,\"returnNum\":5}]"));
        Finger.back(received, takeBack);
        SchoolServerSession.waitUntil(() -> ("• " + desk.getString(R.string.assets_returned)).equals(Screens.text(received, R.id.tool_status_tv)));
        Finger.tap(Finger.view(received, R.id.back_btn));
        Finger.back(desk, received);

        // switching user signs the desk's user out
        Finger.tap(Finger.view(desk, R.id.switch_user_tv));
        // Switching user clears AssetsStockFlags.label to the empty string, and the desk falls
        // back to null_layout, which is looked up again below.
        assertEquals("", AssetsStockFlags.label);
        Finger.view(desk, R.id.null_layout);
    }

    /** Types a count into the first store row of the hand-out or take-back screen. */
    private static void count(AssetsStockReceiveActivity screen, String count) {
        ((EditText) Finger.view(screen, R.id.store_count_eidt)).setText(count);
    }

    @Test
    public void theManagerTakesStockOfAssets() throws Exception {
        AssetsManageActivity manage = manage();
        Finger.tap(Finger.view(manage, R.id.menu_scan));
        Finger.tap(manage, "Stocktaking");
        // Stocktaking opens CycleManageActivity from the library package; tapping a cycle's time
        // span opens its items.
        CycleManageActivity counts = Finger.next(manage);
        Finger.tap(counts, "09:00 - 17:00");
        CycleManageActivity locations = Finger.next(counts);
        // The items are read for cycleCountId=71, and each location shows as room < block.
        assertTrue(server.request("mobile/asset/page_cycle_count_item").contains("cycleCountId=71"));
        Finger.shown(locations, "Room 101 < Block A");
    }
}
