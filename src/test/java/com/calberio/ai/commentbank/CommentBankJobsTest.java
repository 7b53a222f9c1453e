package com.calberio.ai.commentbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.commentbank.fragment.CommentBankListFragment;
import com.calberio.ai.commentbank.fragment.CommentHistoryFragment;
import com.calberio.ai.commentbank.gift.GiftReceiveActivity;
import com.calberio.ai.commentbank.gift.GiftReceiveRecordActivity;
import com.calberio.ai.commentbank.gift.GiftReceiveUpdateActivity;
import com.calberio.ai.commentbank.gift.GiftUserDialog;
import com.calberio.ai.commentbank.gift.fragment.GiftRecordFragment;
import com.calberio.ai.commentbank.overview.OverViewTeaIndexActivity;
import com.calberio.ai.commentbank.overview.fragment.OverViewStuListFragment;
import com.calberio.ai.commentbank.overview.sticker.OverViewStickerStuActivity;
import com.calberio.ai.commentbank.student.CommentBankStuDetailActivity;
import com.calberio.ai.commentbank.student.CommentBankStuIndexActivity;
import com.calberio.ai.commentbank.taskbank.TaskBankAchieveStatusActivity;
import com.calberio.ai.commentbank.taskbank.TaskBankDetailStuActivity;
import com.calberio.ai.commentbank.taskbank.TaskBankDetailTeaActivity;
import com.calberio.ai.commentbank.taskbank.TaskBankIndexActivity;
import com.calberio.ai.commentbank.taskbank.fragment.StudentAchieveStatusFragment;
import com.calberio.ai.commentbank.taskbank.fragment.TaskBankAchievedFragment;
import com.calberio.ai.commentbank.taskbank.fragment.TaskBankTaskUserFragment;
import com.calberio.ai.commentbank.teacher.CommentBankGroupActivity;
import com.calberio.ai.commentbank.teacher.CommentBankTeaIndexActivity;
import com.calberio.ai.widget.SwitchButton;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The comment bank's jobs from the app's start, each reading again what it saved or asked for:
 * settings saved show when they open again, a list asked for a class, student or year shows
 * that one's rows, a task's progress and a gift handed out show in the lists that hold them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentBankJobsTest {

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        if (server != null) {
            SchoolServerSession.settle();
            server.stop();
        }
        // The screens' shared state would lead the next test's screens.
        CommentBankCache.yearList = null;
        CommentBankCache.currentYear = null;
        CommentBankCache.currentClass = null;
        CommentBankCache.currentStudent = null;
    }

    /** The teacher's comment bank from the Functions tab, once its index has said what it offers. */
    private CommentBankTeaIndexActivity teacherIndex() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "teacher1", "teacher123", 1, null);
        CommentBankTeaIndexActivity index = Finger.function(main, "Comment bank");
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered()
                && index.findViewById(R.id.gift_img).getVisibility() == View.VISIBLE && CommentBankCache.yearList != null);
        return index;
    }

    /**
     * Confirms the choice of the picker that shows (its first, unless turned): the pickers' window,
     * like the bottom sheets, is laid out with no size under the host until issue 36 (item 4)
     * mends them, so its Confirm is tapped where it is.
     */
    private static void pickerConfirm() {
        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ScreenText.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm").performClick();
    }

    /** Turns the first wheel of the picker that shows to a row and confirms it. */
    private static void pick(int row) {
        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ScreenText.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(row);
        pickerConfirm();
    }

    /** The comment bank of a student or parent from the Functions tab, once its index shows its entries. */
    private CommentBankStuIndexActivity studentIndex(String account, String password, int type, String phoneCode) throws Exception {
        server = new SchoolServerSession();
        return studentIndexOf(server, account, password, type, phoneCode);
    }

    private static CommentBankStuIndexActivity studentIndexOf(SchoolServerSession server, String account, String password, int type,
                                                              String phoneCode) throws Exception {
        MainActivity main = Finger.start(server, account, password, type, phoneCode);
        CommentBankStuIndexActivity index = Finger.function(main, "Comment bank");
        // its own school years in too (another user's screens may have left theirs in the cache)
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && index.findViewById(R.id.zs_my_layout) != null
                && index.findViewById(R.id.zs_my_layout).getVisibility() == View.VISIBLE && CommentBankCache.yearList != null);
        return index;
    }

    /** The rows of the list in a page of the screen's pager. */
    private static RecyclerArrayAdapter<?> rows(View page) {
        return (RecyclerArrayAdapter<?>) ScreenText.find(page, RecyclerView.class).getAdapter();
    }

    /**
     * Taps an item of the bottom sheet that shows: the sheets lie past the screen's edge under the
     * host until issue 36 (item 4) mends them, so the item is tapped where it is.
     */
    private static void sheetItem(int id) {
        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void settingsSavedForAllClassesShowWhenTheSettingsOpenAgain() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        Finger.tap(index, index.getString(R.string.cb_write_comments));
        CommentBankGroupActivity groups = Finger.next(index);
        Finger.tap(Finger.view(groups, R.id.setting_btn));
        CommentBankSettingActvity all = Finger.next(groups);
        Finger.shown(all, "2027-07-15 18:00");
        assertTrue(((SwitchButton) all.findViewById(R.id.cb_friend_switch)).isChecked());
        Finger.tap(Finger.view(all, R.id.cb_friend_switch));
        Finger.tap(Finger.view(all, R.id.save_tv));
        Finger.tap(Finger.view(all, R.id.confirm_btn));
        assertTrue(all.isFinishing());

        // opened again, the settings show the classmates' compliments off
        Finger.tap(Finger.view(groups, R.id.setting_btn));
        CommentBankSettingActvity again = Finger.next(groups);
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered()
                && !((SwitchButton) again.findViewById(R.id.cb_friend_switch)).isChecked());
        assertTrue(((SwitchButton) again.findViewById(R.id.zs_my_switch)).isChecked());
        again.finish();

        // and so do the settings of a class, which a class's own save changes alone
        Finger.tap(groups, "1B");
        sheetItem(R.id.dialog_setting);
        CommentBankSettingActvity class1B = Finger.next(groups);
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered()
                && !((SwitchButton) class1B.findViewById(R.id.cb_friend_switch)).isChecked());
        Finger.tap(Finger.view(class1B, R.id.zs_my_switch));
        Finger.tap(Finger.view(class1B, R.id.save_tv));
        Finger.tap(Finger.view(class1B, R.id.confirm_btn));
        assertTrue(server.request("mobile/commentbank/teacher/saveCommentConfig").contains("commentBankId=42"));
        Finger.tap(groups, "1A");
        sheetItem(R.id.dialog_setting);
        CommentBankSettingActvity class1A = Finger.next(groups);
        SchoolServerSession.waitUntil(SchoolServerSession::answered);
        assertTrue(((SwitchButton) class1A.findViewById(R.id.zs_my_switch)).isChecked());
        class1A.finish();
        Finger.tap(groups, "1B");
        sheetItem(R.id.dialog_setting);
        CommentBankSettingActvity reopened = Finger.next(groups);
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered()
                && !((SwitchButton) reopened.findViewById(R.id.zs_my_switch)).isChecked());
    }

    @Test
    public void aTaskWhoseLastStepIsTickedMovesToTheCompletedTasksAndShowsItsStepsDone() throws Exception {
        CommentBankStuIndexActivity index = studentIndex("student1", "student123", 2, null);
        Finger.tap(index, index.getString(R.string.cb_my_tasks));
        TaskBankIndexActivity tasks = Finger.next(index);
        // this year's tasks in progress: the reading week, one step of two done
        Finger.shown(tasks, "Reading week");
        Finger.shown(tasks, "1/2");
        Finger.tap(tasks, "Reading week");
        TaskBankDetailStuActivity detail = Finger.next(tasks);
        Finger.tap(detail, "Write three new words");
        Finger.tap(detail, detail.getString(R.string.cb_update_progress));
        Finger.tap(Finger.view(detail, R.id.confirm_btn));
        assertTrue(detail.isFinishing());

        // the task leaves the tasks in progress for the completed ones, both steps done
        View inProgress = ScreenText.fragment(tasks, TaskBankAchievedFragment.class).getView();
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(inProgress).getCount() == 0);
        Finger.tap(tasks, tasks.getString(R.string.cb_task_completed));
        Finger.shown(tasks, "Reading week");
        Finger.shown(tasks, "2/2");
        Finger.tap(tasks, "Reading week");
        TaskBankDetailStuActivity again = Finger.next(tasks);
        Finger.shown(again, again.getString(R.string.cb_task_achieved));
        Finger.shown(again, again.getString(R.string.cb_completed_date, java.time.LocalDate.now().toString()));
    }

    /** The row of a list on the screen that shows the words. */
    private static View rowWith(RecyclerView list, String words) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ScreenText.find(list.getChildAt(i), words) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + words);
    }

    @Test
    public void aGiftHandedOutShowsReceivedInTheStudentsRecordAndGiftCounts() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        Finger.tap(Finger.view(index, R.id.gift_img));
        GiftReceiveActivity receive = Finger.next(index);
        Finger.tap(receive, "Choose a student");
        sheetItem(R.id.dialog_input);
        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof GiftUserDialog);
        Finger.tap(Finger.view(receive, R.id.class_tv));
        pickerConfirm();
        ((EditText) Finger.view(receive, R.id.number_edit)).setText("12");
        Finger.tap(Finger.view(receive, R.id.confirm_tv));
        // student 12 of 1A, whose eraser waits to be handed out
        Finger.shown(receive, "Wong Siu Ming");
        Finger.shown(receive, "Eraser");
        Finger.tap(receive, "Mark as received");
        GiftReceiveUpdateActivity update = Finger.next(receive);
        Finger.tap(update, "Eraser");
        Finger.tap(update, "Update");
        Finger.tap(Finger.view(update, R.id.confirm_btn));
        Finger.shown(update, update.getString(R.string.commentbank_tip41));
        Finger.tap(Finger.view(update, R.id.confirm_btn));
        Finger.back(receive, update);

        // the student's record, opened next, shows the eraser received
        GiftReceiveRecordActivity record = Finger.next(receive);
        Finger.shown(record, "Eraser");
        RecyclerView gifts = ScreenText.find(record.findViewById(R.id.recyclerView), RecyclerView.class);
        assertTrue(ScreenText.find(rowWith(gifts, "Eraser"), record.getString(R.string.cb_received)) != null);

        // and so do the student's own awards: three gifts received this year, none waiting
        CommentBankStuIndexActivity mine = studentIndexOf(server, "student1", "student123", 2, null);
        Finger.tap(mine, mine.getString(R.string.cb_my_awards));
        OverViewStickerStuActivity awards = Finger.next(mine);
        View giftRecord = ScreenText.fragment(awards, GiftRecordFragment.class).getView();
        SchoolServerSession.waitUntil(() -> "3".contentEquals(((TextView) giftRecord.findViewById(R.id.received_count_tv)).getText())
                && "0".contentEquals(((TextView) giftRecord.findViewById(R.id.wait_receive_count_tv)).getText()));
        Finger.tap(awards, awards.getString(R.string.cb_gift_overview));
        Finger.shown(awards, "Eraser");
    }

    @Test
    public void theTeachersListsShowTheClassAndYearChosen() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        // this year's compliments, of every class
        View history = ScreenText.fragment(index, CommentHistoryFragment.class).getView();
        Finger.shown(index, "Helped tidy the classroom");
        SchoolServerSession.waitUntil(() -> rows(history).getCount() == 5);
        // those of 1B alone
        Finger.tap(Finger.view(index, R.id.filter_class_tv));
        pick(2);
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(history).getCount() == 1);
        Finger.shown(index, "Drew a careful map of the school garden.");
        // every class's of the year before, and that year's classes
        Finger.tap(Finger.view(index, R.id.filter_class_tv));
        pick(0);
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(history).getCount() == 5);
        Finger.tap(index, "Previous");
        Finger.shown(index, "2024 - 2025");
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(history).getCount() == 1);
        Finger.shown(index, "Always the first to help tidy the toys.");
        Finger.tap(index, index.getString(R.string.cb_class_group));
        Finger.shown(index, "K3A");
        assertFalse(ScreenText.find(index.getWindow().getDecorView(), "Primary 1A") != null);

        // this year's 1A: its students, best first, then the other way round
        Finger.tap(index, "Next");
        Finger.tap(index, "Primary 1A");
        OverViewTeaIndexActivity overview = Finger.next(index);
        Finger.tap(overview, overview.getString(R.string.cb_stu_overview));
        View students = ScreenText.fragment(overview, OverViewStuListFragment.class).getView();
        SchoolServerSession.waitUntil(() -> rows(students).getCount() == 2);
        assertEquals("Wong Siu Ming", ((org.json.JSONObject) rows(students).getItem(0)).optString("stuName"));
        Finger.tap(overview, overview.getString(R.string.cb_sort));
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered()
                && "Lam Chi Ho".equals(((org.json.JSONObject) rows(students).getItem(0)).optString("stuName")));
        assertEquals(2, rows(students).getCount());
    }

    @Test
    public void aStudentsComplimentsShowThoseAboutThemByThemAndOfTheYearChosen() throws Exception {
        CommentBankStuIndexActivity index = studentIndex("student1", "student123", 2, null);
        Finger.tap(index, index.getString(R.string.cb_zs_me));
        CommentBankStuDetailActivity mine = Finger.next(index);
        // about the student this year: the teacher's two, not the one the student wrote
        Finger.shown(mine, "Helped tidy the classroom after the art lesson.");
        View aboutMe = ScreenText.fragment(mine, CommentBankListFragment.class).getView();
        SchoolServerSession.waitUntil(() -> rows(aboutMe).getCount() == 2);
        // written by the student
        Finger.tap(mine, mine.getString(R.string.cb_me_zs));
        Finger.shown(mine, "Thank you for lending me your ruler.");
        // about the student the year before
        Finger.tap(mine, mine.getString(R.string.cb_zs_me));
        Finger.tap(mine, "Previous");
        Finger.shown(mine, "Always the first to help tidy the toys.");
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(aboutMe).getCount() == 1);
    }

    @Test
    public void theTeachersTaskBankShowsTheTasksOfThePageAndYearAndWhoAchievedThem() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        Finger.tap(index, index.getString(R.string.cb_task_bank));
        TaskBankIndexActivity tasks = Finger.next(index);
        Finger.shown(tasks, "Reading week");
        Finger.tap(tasks, tasks.getString(R.string.cb_task_completed));
        Finger.shown(tasks, "Kind words week");
        Finger.tap(tasks, "Previous");
        Finger.shown(tasks, "Summer reading");
        SchoolServerSession.waitUntil(SchoolServerSession::answered);
        Finger.tap(tasks, "Next");
        Finger.tap(tasks, tasks.getString(R.string.cb_task_inprogress));
        Finger.tap(tasks, "Reading week");
        TaskBankDetailTeaActivity detail = Finger.next(tasks);
        // of its three students, the one of 1B has achieved it, the two of 1A not yet
        Finger.tap(detail, detail.getString(R.string.cb_task_achieved));
        Finger.shown(detail, "Chan Mei Ling");
        Finger.tap(detail, detail.getString(R.string.cb_task_not_achieved));
        Finger.shown(detail, "Wong Siu Ming");
        // the page's second row is below the first, a swipe away
        View notAchieved = detail.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof TaskBankTaskUserFragment).skip(1).findFirst().get().getView();
        SchoolServerSession.waitUntil(() -> rows(notAchieved).getCount() == 2);
        assertEquals("Lam Chi Ho", ((org.json.JSONObject) rows(notAchieved).getItem(1)).optString("studentName"));
        // of 1B, none
        Finger.tap(notAchieved.findViewById(R.id.filter_class_tv));
        pick(2);
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(notAchieved).getCount() == 0);

        // its first step: achieved by Wong Siu Ming and Chan Mei Ling, not by Lam Chi Ho
        Finger.tap(detail, detail.getString(R.string.cb_task_content));
        Finger.tap(detail, "Read one chapter");
        TaskBankAchieveStatusActivity status = Finger.next(detail);
        Finger.shown(status, "Wong Siu Ming");
        Finger.shown(status, "Chan Mei Ling");
        View achieved = ScreenText.fragment(status, StudentAchieveStatusFragment.class).getView();
        SchoolServerSession.waitUntil(() -> rows(achieved).getCount() == 2);
    }
}
