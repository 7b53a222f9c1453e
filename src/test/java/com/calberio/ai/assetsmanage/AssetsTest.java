package com.calberio.ai.assetsmanage;

import static com.calberio.ai.library.Screens.clickRow;
import static com.calberio.ai.library.Screens.next;
import static com.calberio.ai.library.Screens.texts;
import static com.calberio.ai.library.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.attendance.AccountQrCodeActivity;
import com.calberio.ai.library.CycleManageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

    @Test
    public void aTeacherBrowsesAndSearchesTheCatalogueAndShowsTheQrCode() throws Exception {
        AssetsIndexActivity index = index();
        assertTrue(texts(index).containsAll(java.util.Arrays.asList("Projector", "Basketball", "Sports")));
        index.findViewById(R.id.index_menu_qrcode).performClick();
        assertTrue(next(index, AccountQrCodeActivity.class).getBooleanExtra("isLib", false));
        index.findViewById(R.id.search_tv).performClick();
        AssetsSearchActivity search = Robolectric.buildActivity(AssetsSearchActivity.class, next(index, AssetsSearchActivity.class)).setup().get();
        EditText keyword = search.findViewById(R.id.search_edit);
        keyword.setText("projector");
        keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        SchoolServerSession.waitUntil(() -> server.requests().contains("keyword=projector"));
        SchoolServerSession.waitUntil(() -> texts(search).contains("Projector"));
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
    public void anApplicantWithdrawsALostReport() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        AssetsStockFlags.count = 0;
        AssetsLostActivity lost = Robolectric.buildActivity(AssetsLostActivity.class, new Intent().putExtra("data",
                "{\"id\":\"402\",\"tab\":\"lost\",\"applicationStatus\":1,\"assetType\":1,\"remark\":\"Lost on the field trip\"}")).setup().get();
        lost.findViewById(R.id.cancel_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(server.request("mobile/asset/cancel_lost").contains("id=402"));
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
    }

    @Test
    public void theDeskSwitchUserSignsTheAssetUserOut() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        ActivityController<AssetsBorrowReturnActivity> controller = Robolectric.buildActivity(AssetsBorrowReturnActivity.class).setup();
        AssetsBorrowReturnActivity desk = controller.get();
        // the scanner signs a teacher in while the desk is behind it
        AssetsStockFlags.label = "1001";
        controller.pause().resume();
        assertTrue(server.request("mobile/asset/my_stats").contains("userId=1001"));
        SchoolServerSession.waitUntil(() -> texts(desk).contains("Chan Siu Ming"));
        desk.findViewById(R.id.switch_user_tv).performClick();
        assertEquals("", AssetsStockFlags.label);
        assertEquals(View.VISIBLE, desk.findViewById(R.id.null_layout).getVisibility());
    }

    @Test
    public void theManagerTakesStockOfAssets() throws Exception {
        AssetsIndexActivity index = index();
        SchoolServerSession.waitUntil(() -> index.findViewById(R.id.index_menu_mange).getVisibility() == View.VISIBLE);
        index.findViewById(R.id.index_menu_mange).performClick();
        AssetsManageActivity manage = Robolectric.buildActivity(AssetsManageActivity.class, next(index, AssetsManageActivity.class)).setup().get();
        manage.findViewById(R.id.menu_scan).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cycle).performClick();
        CycleManageActivity counts = Robolectric.buildActivity(CycleManageActivity.class, next(manage, CycleManageActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> texts(counts).contains("09:00 - 17:00"));
        assertTrue(clickRow(counts.getWindow().getDecorView(), "09:00 - 17:00"));
        CycleManageActivity locations = Robolectric.buildActivity(CycleManageActivity.class, next(counts, CycleManageActivity.class)).setup().get();
        assertTrue(server.request("mobile/asset/page_cycle_count_item").contains("cycleCountId=71"));
        SchoolServerSession.waitUntil(() -> texts(locations).contains("Room 101 < Block A"));
    }
}
