package com.calberio.ai.assetsmanage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.library.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The asset jobs from the app's start, against the school server stand-in's own data: the
 * catalogue by classification (16), an application made, shown in the records and withdrawn
 * (17, 18), a loss report shown in the lost records (19) and a manager's approval of it (21).
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsJobsTest {

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        server.stop();
    }

    private AssetsIndexActivity assets() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        AssetsIndexActivity index = Finger.function(main, "Assets");
        Finger.shown(index, "Whiteboard markers");
        return index;
    }

    /**
     * The screen an item of the index's menu opens. The index's head (its menu and classification
     * tree) is laid out off the window until the index's layout is mended, so the item is clicked
     * where a finger can't reach it yet.
     */
    private static <T extends Activity> T menu(AssetsIndexActivity index, int item) {
        index.findViewById(item).performClick();
        return Finger.next(index);
    }

    /** Clicks the group of classifications with the name in the index's tree (off the window, as its menu is), as its row. */
    private static void classification(AssetsIndexActivity index, String name) {
        ExpandableListView tree = index.findViewById(R.id.left_listview);
        SchoolServerSession.waitUntil(() -> tree.getExpandableListAdapter() != null && tree.getExpandableListAdapter().getGroupCount() > 1
                && tree.isGroupExpanded(0) && SchoolServerSession.answered());
        for (int group = 0; group < tree.getExpandableListAdapter().getGroupCount(); group++) {
            View row = tree.getExpandableListAdapter().getGroupView(group, false, null, tree);
            if (ScreenText.find(row, name) != null) {
                int position = tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
                tree.performItemClick(row, position, tree.getItemIdAtPosition(position));
            }
        }
        SchoolServerSession.answered();
    }

    /** The texts of the first row of the screen's lists that holds all the words, once one does. */
    private static List<String> row(Activity screen, String... words) {
        List<List<String>> found = new ArrayList<>();
        SchoolServerSession.waitUntil(() -> {
            found.clear();
            rows(screen.getWindow().getDecorView(), found);
            found.removeIf(row -> !row.containsAll(List.of(words)));
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static void rows(View view, List<List<String>> rows) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<String> texts = new ArrayList<>();
                Screens.collect(list.getAdapter().getView(i, null, list), texts);
                rows.add(texts);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    /** Confirms the dialog that shows the message. */
    private static void confirm(Activity screen, int message) {
        Finger.shown(screen, screen.getString(message));
        Finger.tap(screen, "Confirm");
    }

    @Test
    public void theCatalogueShowsTheAssetsOfTheClassificationPicked() throws Exception {
        AssetsIndexActivity index = assets();
        assertFalse(Screens.texts(index).contains("Laminator"));
        classification(index, "Office equipment");
        Finger.shown(index, "Laminator");
        assertFalse(Screens.texts(index).contains("Projector"));
    }

    @Test
    public void anApplicationMadeShowsInTheRecordsAndIsWithdrawn() throws Exception {
        AssetsIndexActivity index = assets();
        Finger.tap(index, "Whiteboard markers");
        AssetsApplyDetailActivity apply = Finger.next(index);
        ((EditText) Finger.view(apply, R.id.apply_count_edit)).setText("3");
        SchoolServerSession.answered();
        Finger.tap(Finger.view(apply, R.id.apply_location_tv));
        Screens.pick(ShadowDialog.getLatestDialog(), 0);
        ((EditText) Finger.view(apply, R.id.apply_remark_edit)).setText("For the art class");
        Finger.tap(apply, "Apply");
        confirm(apply, R.string.assets_apply_success);

        AssetsRecordActivity records = menu(index, R.id.index_menu_record);
        row(records, "Quantity：3", "Whiteboard markers(ST-020)", "• " + records.getString(R.string.assets_pending),
                "Applicant：Chan Tai Man", "Place of use：Block A");
        Finger.tap(records, "Quantity：3");
        AssetsDetailActivity detail = Finger.next(records);
        Finger.shown(detail, "For the art class");
        Finger.tap(detail, "Withdraw application");
        Finger.tap(detail, "Confirm");
        confirm(detail, R.string.assets_apply_cancel_success);
        row(records, "Quantity：3", "• " + records.getString(R.string.assets_cancelled));
    }

    @Test
    public void aLossReportShowsInTheLostRecordsAndTheManagerApprovesIt() throws Exception {
        AssetsIndexActivity index = assets();
        AssetsRecordActivity records = menu(index, R.id.index_menu_record);
        Finger.tap(records, "Quantity：5");
        AssetsDetailActivity collected = Finger.next(records);
        Finger.tap(collected, "Report lost");
        AssetsLostApplyActivity report = Finger.next(collected);
        ((EditText) Finger.view(report, R.id.apply_count_edit)).setText("1");
        ((EditText) Finger.view(report, R.id.apply_remark_edit)).setText("One ball went over the fence");
        Finger.tap(report, "Apply");
        Finger.shown(report, "申請成功");
        Finger.tap(report, "Confirm");
        // the records reload on the report's notice; the lost kind is picked once they are in
        SchoolServerSession.answered();

        Finger.tap(Finger.view(records, R.id.filter_tab_tv));
        Screens.pick(ShadowDialog.getLatestDialog(), 1);
        row(records, "Basketball(SP-010)", "Quantity：1", "• " + records.getString(R.string.assets_pending));
        Finger.tap(records, "Basketball(SP-010)");
        AssetsLostActivity shown = Finger.next(records);
        Finger.shown(shown, "One ball went over the fence");

        // the manager sees it among the lost records pending, two now, and approves it
        AssetsManageActivity manage = menu(index, R.id.index_menu_mange);
        Finger.shown(manage, "Projector(AV-001)");
        SchoolServerSession.waitUntil(() -> "2".equals(((TextView) manage.findViewById(R.id.bottom_two_tv)).getText().toString()));
        Finger.tap(Finger.view(manage, R.id.filter_type_tv));
        Screens.pick(ShadowDialog.getLatestDialog(), 1);
        row(manage, "Basketball(SP-010)", "Quantity：1");
        Finger.tap(manage, "Basketball(SP-010)");
        AssetsLostActivity pending = Finger.next(manage);
        Finger.tap(pending, "Approve");
        Finger.tap(pending, "Confirm");
        confirm(pending, R.string.assets_approval_finish);
        row(manage, "Basketball(SP-010)", "• " + manage.getString(R.string.lib_pass_yes));
        SchoolServerSession.waitUntil(() -> "1".equals(((TextView) manage.findViewById(R.id.bottom_two_tv)).getText().toString()));
    }
}
