package com.calberio.ai.assetsmanage;

import static com.calberio.ai.library.Screens.clickRow;
import static com.calberio.ai.library.Screens.next;
import static com.calberio.ai.library.Screens.texts;
import static com.calberio.ai.library.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.calberio.ai.library.Screens.pick;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.attendance.AccountQrCodeActivity;
import com.calberio.ai.library.CycleManageActivity;
import com.calberio.ai.library.Screens;
import com.galtevik.camera.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The asset jobs (13, 16-23) from the screens where they start, against the school server
 * stand-in: what the user sees and what reaches the server, and the rules on the way (an
 * application needs a count and a place; the desk's "switch user" signs its user out).
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        if (server != null) {
            server.stop();
        }
    }

    private AssetsIndexActivity index() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        AssetsIndexActivity index = Robolectric.buildActivity(AssetsIndexActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> texts(index).contains("Whiteboard markers"));
        return index;
    }

    /** The asset manager's screen, reached from the app's start through the index's "Manage assets". */
    private AssetsManageActivity manage() throws Exception {
        server = new SchoolServerSession();
        AssetsIndexActivity index = Finger.function(Finger.start(server, "teacher1", "teacher123", 1, null), "Assets");
        Finger.tap(index, "Manage assets");
        return Finger.next(index);
    }

    @Test
    public void aTeacherBrowsesTheCatalogueByClassAndTypeSearchesItAndOpensTheRecordsAndQrCode() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AssetsIndexActivity index = Finger.function(main, "Assets");
        Finger.shown(index, "Whiteboard markers");
        assertTrue(server.request("mobile/asset/page_asset").matches(".*classId=21[,}].*"));
        // a class of the tree, then another group of it, lists that class's assets
        Finger.tap(index, "Balls");
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/page_asset").matches(".*classId=22[,}].*"));
        assertEquals("Sports > Balls", Screens.text(index, R.id.class_name_tv));
        Finger.tap(index, "AV equipment");
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/page_asset").matches(".*classId=23[,}].*"));
        // the type filter lists the fixed assets alone
        Finger.tap(Finger.view(index, R.id.filter_tag_tv));
        ScreenText.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(1);
        Finger.tap(index, index.getString(R.string.confirm));
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/page_asset").contains("filterType=1"));
        assertEquals(index.getString(R.string.assets_gdzc), Screens.text(index, R.id.filter_tag_tv));

        Finger.tap(Finger.view(index, R.id.search_tv));
        AssetsSearchActivity search = Finger.next(index);
        EditText keyword = search.findViewById(R.id.search_edit);
        keyword.setText("projector");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/page_asset").contains("keyword=projector"));
        Finger.shown(search, "Projector");

        Finger.tap(index, "My records");
        AssetsRecordActivity records = Finger.next(index);
        Finger.shown(records, "Projector(AV-001)");
        Finger.tap(index, "My QR code");
        assertTrue(next(index, AccountQrCodeActivity.class).getBooleanExtra("isLib", false));
    }

    @Test
    public void anApplicationNeedsACountAndAPlaceThenReachesTheServer() throws Exception {
        AssetsIndexActivity index = index();
        assertTrue(clickRow(index.getWindow().getDecorView(), "Whiteboard markers"));
        AssetsApplyDetailActivity apply = Robolectric.buildActivity(AssetsApplyDetailActivity.class, next(index, AssetsApplyDetailActivity.class)).setup().get();
        apply.findViewById(R.id.apply_tv).performClick();
        assertTrue(withText(ShadowDialog.getLatestDialog(), apply.getString(R.string.assets_tips3)) != null);
        ((EditText) apply.findViewById(R.id.apply_count_edit)).setText("2");
        apply.findViewById(R.id.apply_tv).performClick();
        assertTrue(withText(ShadowDialog.getLatestDialog(), apply.getString(R.string.assets_tips4)) != null);
        SchoolServerSession.settle();
        assertEquals(0, server.count("mobile/asset/apply_application"));

        SchoolServerSession.waitUntil(() -> server.count("mobile/asset/list_tree_position") == 1);
        // The places the picker offers come with the reply, which shows nothing before the picker opens.
        assertTrue(SchoolServerSession.answered());
        ScreenText.tap(apply.findViewById(R.id.apply_location_tv));
        Dialog picker = ShadowDialog.getLatestDialog();
        withText(picker.getWindow().getDecorView(), apply.getString(R.string.confirm)).performClick();
        apply.findViewById(R.id.apply_tv).performClick();
        String sent = server.request("mobile/asset/apply_application");
        assertTrue(sent, sent.contains("assetId=303") && sent.contains("applyCount=2") && sent.contains("locationId=31"));
    }

    @Test
    public void anApplicationsDateRowsFollowTheCyclePicked() throws Exception {
        AssetsIndexActivity index = index();
        assertTrue(clickRow(index.getWindow().getDecorView(), "Projector"));
        AssetsApplyDetailActivity apply = Robolectric.buildActivity(AssetsApplyDetailActivity.class, next(index, AssetsApplyDetailActivity.class)).setup().get();
        // By date, the start date row opens its picker and the lesson rows are hidden.
        assertFalse(apply.findViewById(R.id.class_start_tv).isShown());
        ScreenText.tap(apply.findViewById(R.id.start_date_tv));
        Dialog dates = ShadowDialog.getLatestDialog();
        assertTrue(dates.isShowing());
        dates.dismiss();
        // By lesson, the lesson rows replace the date rows.
        ScreenText.tap(apply.findViewById(R.id.apply_cycle_tv));
        Dialog cycles = ShadowDialog.getLatestDialog();
        ScreenText.find(cycles.getWindow().getDecorView(), NumberPicker.class).setValue(1);
        ScreenText.tap(withText(cycles.getWindow().getDecorView(), apply.getString(R.string.confirm)));
        assertFalse(apply.findViewById(R.id.start_date_tv).isShown());
        ScreenText.tap(apply.findViewById(R.id.class_start_tv));
        assertNotSame(cycles, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anApplicantWithdrawsAPendingApplication() throws Exception {
        AssetsIndexActivity index = index();
        index.findViewById(R.id.index_menu_record).performClick();
        AssetsRecordActivity records = Robolectric.buildActivity(AssetsRecordActivity.class, next(index, AssetsRecordActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> texts(records).contains("Projector(AV-001)"));
        assertTrue(clickRow(records.getWindow().getDecorView(), "Projector(AV-001)"));
        AssetsDetailActivity detail = Robolectric.buildActivity(AssetsDetailActivity.class, next(records, AssetsDetailActivity.class)).setup().get();
        // The applicant's own pending application offers withdrawing, not approving.
        assertFalse(detail.findViewById(R.id.approval_yes_tv).isShown());
        ScreenText.tap(detail.findViewById(R.id.cancel_apply_tv));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        String sent = server.request("mobile/asset/apply_application");
        assertTrue(sent, sent.contains("applicationId=401") && sent.contains("applyExtra=0"));
    }

    @Test
    public void anApplicantFindsApplicationsByKeywordAndWithdrawsALossReport() throws Exception {
        AssetsIndexActivity index = index();
        index.findViewById(R.id.index_menu_record).performClick();
        AssetsRecordActivity records = Robolectric.buildActivity(AssetsRecordActivity.class, next(index, AssetsRecordActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> texts(records).contains("Projector(AV-001)") && texts(records).contains("Basketball(SP-010)"));
        // a keyword keeps the applications that hold it, an unknown one none
        search(records, "basket");
        assertTrue(texts(records).contains("Basketball(SP-010)") && !texts(records).contains("Projector(AV-001)"));
        search(records, "tent");
        assertFalse(texts(records).contains("Basketball(SP-010)"));
        search(records, "");
        // the lost records: the projector's loss report, withdrawn
        records.findViewById(R.id.filter_tab_tv).performClick();
        pick(ShadowDialog.getLatestDialog(), 1);
        assertTrue(SchoolServerSession.answered());
        assertTrue(server.request("mobile/asset/page_borrower_application").contains("applyValue=lost"));
        assertTrue(texts(records).contains("Projector(AV-001)") && !texts(records).contains("Basketball(SP-010)"));
        String pending = "• " + records.getString(R.string.assets_pending);
        assertTrue(texts(records).contains(pending));
        assertTrue(clickRow(records.getWindow().getDecorView(), "Projector(AV-001)"));
        AssetsLostActivity lost = Robolectric.buildActivity(AssetsLostActivity.class, next(records, AssetsLostActivity.class)).setup().get();
        lost.findViewById(R.id.cancel_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(server.request("mobile/asset/cancel_lost").contains("id=402"));
        SchoolServerSession.waitUntil(() -> withText(ShadowDialog.getLatestDialog(), lost.getString(R.string.assets_apply_cancel_success)) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        SchoolServerSession.waitUntil(() -> texts(records).contains("• " + records.getString(R.string.assets_cancelled)));
        assertFalse(texts(records).contains(pending));
    }

    @Test
    public void aTeacherReadsTheAssetMessages() throws Exception {
        AssetsIndexActivity index = index();
        index.findViewById(R.id.index_menu_message).performClick();
        AssetsMessageActivity messages = Robolectric.buildActivity(AssetsMessageActivity.class, next(index, AssetsMessageActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> texts(messages).contains("Your application for the projector was approved."));
        assertTrue(texts(messages).contains("Asset office"));
    }

    @Test
    public void theManagerApprovesAnApplication() throws Exception {
        AssetsIndexActivity index = index();
        SchoolServerSession.waitUntil(() -> index.findViewById(R.id.index_menu_mange).getVisibility() == View.VISIBLE);
        index.findViewById(R.id.index_menu_mange).performClick();
        AssetsManageActivity manage = Robolectric.buildActivity(AssetsManageActivity.class, next(index, AssetsManageActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> texts(manage).contains("Projector(AV-001)"));
        assertTrue(server.count("mobile/asset/stats") > 0);
        assertTrue(clickRow(manage.getWindow().getDecorView(), "Projector(AV-001)"));
        AssetsDetailActivity detail = Robolectric.buildActivity(AssetsDetailActivity.class, next(manage, AssetsDetailActivity.class)).setup().get();
        assertFalse(detail.findViewById(R.id.cancel_apply_tv).isShown());
        ScreenText.tap(detail.findViewById(R.id.approval_yes_tv));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        String sent = server.request("mobile/asset/update_application_status");
        assertTrue(sent, sent.contains("applicationId=401") && sent.contains("status=2"));
        // the list comes back with the application approved, to be collected
        SchoolServerSession.waitUntil(() -> withText(ShadowDialog.getLatestDialog(), detail.getString(R.string.assets_approval_finish)) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        SchoolServerSession.waitUntil(() -> !texts(manage).contains("• " + manage.getString(R.string.assets_pending)));
        assertTrue(texts(manage).contains("• " + manage.getString(R.string.assets_unreceive)));
    }

    @Test
    public void theDeskHandsOutAnApprovedApplicationTakesBackAReceivedOneAndSwitchesUser() throws Exception {
        AssetsManageActivity manage = manage();
        Finger.tap(Finger.view(manage, R.id.menu_scan));
        Finger.tap(manage, "Manage");
        AssetsBorrowReturnActivity desk = Finger.next(manage);
        // the teacher's QR code signs the teacher in at the desk
        Finger.tap(Finger.view(desk, R.id.null_layout));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(desk);
        MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, next(desk, MipcaActivityCapture.class)).setup().get();
        scanner.handleDecodeResult(new Result("https://school.example/app?action=gotoQRCodeInfo&userType=1&userId=1001", null, null, BarcodeFormat.QR_CODE), null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(desk);
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/page_application").contains("userId=1001"));
        SchoolServerSession.waitUntil(() -> texts(desk).contains("Chan Tai Man") && texts(desk).contains("Basketball(SP-010)"));

        // the approved basketballs are handed out from a store
        String quantity = desk.getString(R.string.assets_apply_count) + "：";
        assertTrue(clickRow(desk.getWindow().getDecorView(), quantity + "2"));
        AssetsDetailActivity approved = Robolectric.buildActivity(AssetsDetailActivity.class, next(desk, AssetsDetailActivity.class)).setup().get();
        assertEquals(View.GONE, approved.findViewById(R.id.return_tv_layout).getVisibility());
        approved.findViewById(R.id.receive_tv_layout).performClick();
        AssetsStockReceiveActivity handOut = Robolectric.buildActivity(AssetsStockReceiveActivity.class, next(approved, AssetsStockReceiveActivity.class)).setup().get();
        assertTrue(server.request("mobile/asset/list_position_stock").contains("assetId=302"));
        assertTrue(SchoolServerSession.answered());
        handOut.footerView.findViewById(R.id.add_layout).performClick();
        count(handOut, "2");
        handOut.findViewById(R.id.confirm_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        String borrow = server.request("mobile/asset/borrow");
        assertTrue(borrow, borrow.contains("recordId=403") && borrow.contains("jsonArray=[{\"positionId\":32,\"applicationNum\":2}]"));
        SchoolServerSession.waitUntil(() -> ("• " + desk.getString(R.string.assets_received)).equals(Screens.text(approved, R.id.tool_status_tv)));
        assertEquals(View.GONE, approved.findViewById(R.id.receive_tv_layout).getVisibility());

        // the basketballs collected before are taken back to their store
        assertTrue(clickRow(desk.getWindow().getDecorView(), quantity + "5"));
        AssetsDetailActivity received = Robolectric.buildActivity(AssetsDetailActivity.class, next(desk, AssetsDetailActivity.class)).setup().get();
        received.findViewById(R.id.return_tv_layout).performClick();
        AssetsStockReceiveActivity takeBack = Robolectric.buildActivity(AssetsStockReceiveActivity.class, next(received, AssetsStockReceiveActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> server.request("mobile/asset/list_application_position_stock").contains("recordId=404"));
        assertTrue(SchoolServerSession.answered());
        count(takeBack, "5");
        takeBack.findViewById(R.id.confirm_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        String back = server.request("mobile/asset/return");
        assertTrue(back, back.contains("recordId=404") && back.contains("returns=[{\"positionId\":32,\"returnNum\":5}]"));
        SchoolServerSession.waitUntil(() -> ("• " + desk.getString(R.string.assets_returned)).equals(Screens.text(received, R.id.tool_status_tv)));

        // switching user signs the desk's user out
        desk.findViewById(R.id.switch_user_tv).performClick();
        assertEquals("", AssetsStockFlags.label);
        assertEquals(View.VISIBLE, desk.findViewById(R.id.null_layout).getVisibility());
    }

    /** Types a count into the first store row of the hand-out or take-back screen. */
    private static void count(AssetsStockReceiveActivity screen, String count) {
        ListView stores = screen.findViewById(R.id.listview);
        ((EditText) stores.getAdapter().getView(0, null, stores).findViewById(R.id.store_count_eidt)).setText(count);
    }

    private static void search(AssetsRecordActivity records, String keyword) {
        EditText edit = records.findViewById(R.id.search_edit);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(SchoolServerSession.answered());
    }

    @Test
    public void theManagerTakesStockOfAssets() throws Exception {
        AssetsManageActivity manage = manage();
        Finger.tap(Finger.view(manage, R.id.menu_scan));
        Finger.tap(manage, "Stocktaking");
        CycleManageActivity counts = Finger.next(manage);
        SchoolServerSession.waitUntil(() -> texts(counts).contains("09:00 - 17:00"));
        assertTrue(clickRow(counts.getWindow().getDecorView(), "09:00 - 17:00"));
        CycleManageActivity locations = Robolectric.buildActivity(CycleManageActivity.class, next(counts, CycleManageActivity.class)).setup().get();
        assertTrue(server.request("mobile/asset/page_cycle_count_item").contains("cycleCountId=71"));
        SchoolServerSession.waitUntil(() -> texts(locations).contains("Room 101 < Block A"));
    }
}
