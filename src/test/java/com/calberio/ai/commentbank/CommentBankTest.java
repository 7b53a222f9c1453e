package com.calberio.ai.commentbank;

import static com.calberio.ai.ScreenText.find;
import static com.calberio.ai.ScreenText.fragment;
import static com.calberio.ai.library.Screens.leave;
import static com.calberio.ai.library.Screens.pick;
import static com.calberio.ai.library.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.commentbank.fragment.CommentBankListFragment;
import com.calberio.ai.commentbank.fragment.CommentHistoryFragment;
import com.calberio.ai.commentbank.gift.ConvertConfirmActivity;
import com.calberio.ai.commentbank.gift.ConvertResultActivtiy;
import com.calberio.ai.commentbank.gift.GiftConvertActivity;
import com.calberio.ai.commentbank.gift.GiftReceiveActivity;
import com.calberio.ai.commentbank.gift.GiftReceiveRecordActivity;
import com.calberio.ai.commentbank.gift.GiftReceiveUpdateActivity;
import com.calberio.ai.commentbank.gift.GiftUserDialog;
import com.calberio.ai.commentbank.gift.fragment.GiftConvertFragment;
import com.calberio.ai.commentbank.gift.fragment.GiftRecordFragment;
import com.calberio.ai.commentbank.overview.OverViewStuIndexActivity;
import com.calberio.ai.commentbank.overview.OverViewTeaIndexActivity;
import com.calberio.ai.commentbank.overview.fragment.OverViewStuListFragment;
import com.calberio.ai.commentbank.overview.sticker.OverViewStickerFragment;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/**
 * The comment bank's jobs (24-37) from the app's start, against the school server stand-in's own
 * data, each seeing what it sent and what the screens read again show: a comment written shows in
 * the history, settings saved show when they open again, a list asked for a class, student or year
 * shows that one's rows, a task's progress and a gift handed out show in the lists that hold them;
 * then the rules they rest on: an empty compliment or an empty redemption goes no further, a
 * widget launch asks first whether the widget is open, a visitor is sent to sign in. The pickers'
 * wheels are turned where they are, and a list too long for the window is scrolled by the list's
 * own scroll: a finger can't swipe either here.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentBankTest {

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        if (server != null) {
            // Replies still on their way finish before the next test's application starts.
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

    /** The comment bank of a student or parent from the Functions tab, once its index shows its entries. */
    private CommentBankStuIndexActivity studentIndex(String account, String password, int type, String phoneCode) throws Exception {
        server = new SchoolServerSession();
        return studentIndexOf(server, account, password, type, phoneCode);
    }

    private CommentBankStuIndexActivity student() throws Exception {
        return studentIndex("student1", "student123", 2, null);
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

    /** The classes and groups of "Write comments". */
    private static CommentBankGroupActivity groups(CommentBankTeaIndexActivity index) {
        Finger.tap(index, index.getString(R.string.cb_write_comments));
        return Finger.next(index);
    }

    /** The rows of the list in a page of the screen's pager. */
    private static RecyclerArrayAdapter<?> rows(View page) {
        return (RecyclerArrayAdapter<?>) find(page, RecyclerView.class).getAdapter();
    }

    private static boolean checked(Activity settings, int id) {
        return ((SwitchButton) settings.findViewById(id)).isChecked();
    }

    @Test
    public void aTeacherWritesASubjectCommentForAClassAndFindsItInTheHistory() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        CommentBankGroupActivity groups = groups(index);
        Finger.tap(groups, "Primary 1A");
        Finger.tap(groups, "Add");
        // the subject picker's first, English (5)
        Finger.tap(groups, groups.getString(R.string.confirm));
        CommentBankAddActivity add = Finger.next(groups);
        Finger.tap(add, "Lam Chi Ho");
        Finger.tap(Finger.view(add, R.id.confirm_tv));
        Finger.tap(Finger.view(add, R.id.select_tag_tv));
        Finger.tap(add, "Helpful");
        Finger.tap(Finger.view(add, R.id.confirm_tv));
        ((EditText) Finger.view(add, R.id.content_edit)).setText("Clear answers in the oral test.");
        Finger.tap(Finger.view(add, R.id.publish_tv));
        String saved = server.request("mobile/commentbank/save_comment");
        // praiseType 1 is a subject comment; the tags go as their ids
        assertTrue(saved, saved.contains("classId=11") && saved.contains("studentIds=2002") && saved.contains("subjectId=5")
                && saved.contains("praiseType=1") && saved.contains("commentStr=Clear answers in the oral test.")
                && saved.contains("tagArray=[{\"id\":\"102\"}]"));
        Finger.tap(Finger.view(add, R.id.confirm_btn));
        Finger.back(groups, add);
        leave(groups, index);
        // its card names the student it is about and shows its tag
        View card = Finger.shown(index, "Clear answers in the oral test.");
        while (!(card.getParent() instanceof RecyclerView)) {
            card = (View) card.getParent();
        }
        assertEquals("Lam Chi Ho", ((TextView) card.findViewById(R.id.name_tv)).getText().toString());
        assertNotNull(Finger.shown(card, "Helpful"));
    }

    @Test
    public void aTeacherPagesTheHistoryOpensACardAndEditsAndDeletesAComment() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        Finger.shown(index, "Helped tidy the classroom after the art lesson.");
        RecyclerView history = find(fragment(index, CommentHistoryFragment.class).getView(), RecyclerView.class);
        SchoolServerSession.waitUntil(() -> ((RecyclerArrayAdapter<?>) history.getAdapter()).getCount() == 5);
        // scrolled to its end, the list's "more" row asks for the second page, which the school
        // answers empty: the "no more" row takes its place, and the rows stay
        history.scrollToPosition(history.getAdapter().getItemCount() - 1);
        SchoolServerSession.waitUntil(() -> server.requests().matches("(?s).*/user_comment_list [^\n]*pageNum=2[,}].*"));
        SchoolServerSession.waitUntil(() -> {
            history.scrollToPosition(history.getAdapter().getItemCount() - 1);
            SchoolServerSession.answered();
            RecyclerView.ViewHolder end = history.findViewHolderForAdapterPosition(history.getAdapter().getItemCount() - 1);
            return end != null && end.itemView.findViewById(R.id.text) != null;
        });
        assertEquals(5, ((RecyclerArrayAdapter<?>) history.getAdapter()).getCount());
        history.scrollToPosition(0);

        // a card opens its detail
        Finger.tap(index, "Helped tidy the classroom after the art lesson.");
        CommentBankDetailActivity detail = Finger.next(index);
        assertEquals("501", new JSONObject(detail.getIntent().getStringExtra("data")).optString("id"));
        leave(detail, index);
        // the card menu's Edit opens the comment for editing; saved, it stays in its class's history
        Finger.tap(Finger.view(index, R.id.edit_img));
        Finger.tap(index, "Edit");
        CommentBankAddActivity edit = Finger.next(index);
        assertTrue(edit.getIntent().getBooleanExtra("isEdit", false));
        assertEquals("501", new JSONObject(edit.getIntent().getStringExtra("data")).optString("id"));
        ((EditText) Finger.view(edit, R.id.content_edit)).setText("Helped tidy the classroom after the art and music lessons.");
        Finger.tap(Finger.view(edit, R.id.publish_tv));
        String saved = server.request("mobile/commentbank/save_comment");
        assertTrue(saved, saved.contains("commentId=501") && saved.contains("classId=11"));
        Finger.tap(Finger.view(edit, R.id.confirm_btn));
        Finger.back(index, edit);
        Finger.shown(index, "Helped tidy the classroom after the art and music lessons.");

        Finger.tap(Finger.view(index, R.id.edit_img));
        Finger.tap(index, "Delete");
        Finger.tap(Finger.view(index, R.id.confirm_btn));
        assertTrue(server.request("mobile/commentbank/delete_comment").contains("commentId=501"));
        // the history comes back without it
        SchoolServerSession.waitUntil(() -> ((RecyclerArrayAdapter<?>) history.getAdapter()).getCount() == 4);
        assertEquals(502, ((JSONObject) ((RecyclerArrayAdapter<?>) history.getAdapter()).getItem(0)).optInt("id"));
    }

    @Test
    public void theTeachersListsShowTheClassAndYearChosen() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        // this year's compliments, of every class
        View history = fragment(index, CommentHistoryFragment.class).getView();
        Finger.shown(index, "Helped tidy the classroom");
        SchoolServerSession.waitUntil(() -> rows(history).getCount() == 5);
        // those of 1B alone
        Finger.tap(Finger.view(index, R.id.filter_class_tv));
        pick(ShadowDialog.getLatestDialog(), 2);
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(history).getCount() == 1);
        // the row's load-more (page 2, asked once the list's end shows) is answered before the next
        // pick: answered after it, it is taken for the pick's page 1, whose own reply is dropped
        SchoolServerSession.waitUntil(() -> server.request("mobile/commentbank/user_comment_list").contains("pageNum=2,")
                && SchoolServerSession.answered());
        Finger.shown(index, "Drew a careful map of the school garden.");
        // every class's of the year before, and that year's classes
        Finger.tap(Finger.view(index, R.id.filter_class_tv));
        pick(ShadowDialog.getLatestDialog(), 0);
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(history).getCount() == 5);
        Finger.tap(index, "Previous");
        Finger.shown(index, "2024 - 2025");
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(history).getCount() == 1);
        Finger.shown(index, "Always the first to help tidy the toys.");
        Finger.tap(index, index.getString(R.string.cb_class_group));
        Finger.shown(index, "K3A");
        assertNull(find(index.getWindow().getDecorView(), "Primary 1A"));

        // this year's 1A (the current school year is the one its classes are asked for): its
        // students, best first, then the other way round
        Finger.tap(index, "Next");
        Finger.tap(index, "Primary 1A");
        assertTrue(server.request("mobile/commentbank/class_list").contains("yearId=3"));
        OverViewTeaIndexActivity overview = Finger.next(index);
        assertEquals("1A", text(overview, R.id.cover_tv));
        assertEquals("2025 - 2026", text(overview, R.id.year_tv));
        Finger.tap(overview, overview.getString(R.string.cb_stu_overview));
        View students = fragment(overview, OverViewStuListFragment.class).getView();
        SchoolServerSession.waitUntil(() -> rows(students).getCount() == 2);
        String asked = server.request("mobile/commentbank/stat/class/student/list");
        assertTrue(asked, asked.contains("classId=11") && asked.contains("yearId=3") && asked.contains("sortOrder=1"));
        assertEquals("Wong Siu Ming", ((JSONObject) rows(students).getItem(0)).optString("stuName"));
        Finger.tap(overview, overview.getString(R.string.cb_sort));
        SchoolServerSession.waitUntil(() -> server.request("mobile/commentbank/stat/class/student/list").contains("sortOrder=0"));
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered()
                && "Lam Chi Ho".equals(((JSONObject) rows(students).getItem(0)).optString("stuName")));
        assertEquals(2, rows(students).getCount());
    }

    @Test
    public void aClassPickedInTheHistoryGivesWayToAllClassesOfTheYearChosenNext() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        View history = fragment(index, CommentHistoryFragment.class).getView();
        Finger.shown(index, "Helped tidy the classroom");
        Finger.tap(Finger.view(index, R.id.filter_class_tv));
        pick(ShadowDialog.getLatestDialog(), 2);
        // 1B's own, and its load-more answered (as in the test above) before the year changes
        SchoolServerSession.waitUntil(() -> rows(history).getCount() == 1
                && server.request("mobile/commentbank/user_comment_list").contains("pageNum=2,") && SchoolServerSession.answered());
        // the year before had no 1B: its compliments of every class show
        Finger.tap(index, "Previous");
        Finger.shown(index, "Always the first to help tidy the toys.");
    }

    @Test
    public void theGroupPickerListsTheClassesOfTheYearShown() throws Exception {
        CommentBankGroupActivity groups = groups(teacherIndex());
        // the year before, 2024 - 2025, holds Kindergarten 3A alone
        Finger.tap(groups, "Previous");
        SchoolServerSession.waitUntil(SchoolServerSession::answered);
        Finger.tap(groups, "Choose a group");
        pick(ShadowDialog.getLatestDialog(), 0);
        assertTrue(server.request("mobile/commentbank/comment/config").contains("classId=21"));
    }

    @Test
    public void settingsSavedForAllClassesAndForAClassShowWhenTheSettingsOpenAgain() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        CommentBankGroupActivity groups = groups(index);
        Finger.tap(Finger.view(groups, R.id.setting_btn));
        CommentBankSettingActvity all = Finger.next(groups);
        Finger.shown(all, "2027-07-15 18:00");
        assertTrue(checked(all, R.id.cb_friend_switch));
        Finger.tap(Finger.view(all, R.id.cb_friend_switch));
        Finger.tap(Finger.view(all, R.id.save_tv));
        Finger.tap(Finger.view(all, R.id.confirm_btn));
        Finger.back(groups, all);

        // opened again, the settings show the classmates' compliments off
        Finger.tap(Finger.view(groups, R.id.setting_btn));
        CommentBankSettingActvity again = Finger.next(groups);
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && !checked(again, R.id.cb_friend_switch));
        assertTrue(checked(again, R.id.zs_my_switch));
        leave(again, groups);

        // and so do the settings of a class, which a class's own save changes alone: 1B's own
        // compliments off, and comments closing in 2099 (the year wheel of the time picker)
        Finger.tap(groups, "1B");
        Finger.tap(groups, "Settings");
        CommentBankSettingActvity class1B = Finger.next(groups);
        assertTrue(server.request("mobile/commentbank/teacher/getCommentConfig").contains("commentBankId=42"));
        // the all-classes save set every class's closing time
        Finger.shown(class1B, class1B.getString(R.string.commentbank_tip17, "2027-07-15 18:00"));
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && !checked(class1B, R.id.cb_friend_switch));
        Finger.tap(Finger.view(class1B, R.id.zs_my_switch));
        Finger.tap(Finger.view(class1B, R.id.update_date_tv));
        pick(ShadowDialog.getLatestDialog(), 2099 - 1900);
        Finger.tap(Finger.view(class1B, R.id.save_tv));
        Finger.tap(Finger.view(class1B, R.id.confirm_btn));
        String saved = server.request("mobile/commentbank/teacher/saveCommentConfig");
        assertTrue(saved, saved.contains("id=72") && saved.contains("commentBankId=42") && saved.contains("zsMySwitch=0")
                && saved.contains("cbFriendSwitch=0") && saved.contains("closeTime=2099-07-15 18:00"));
        Finger.back(groups, class1B);
        Finger.tap(groups, "1A");
        Finger.tap(groups, "Settings");
        CommentBankSettingActvity class1A = Finger.next(groups);
        Finger.shown(class1A, "2027-07-15 18:00");
        assertTrue(checked(class1A, R.id.zs_my_switch));
        leave(class1A, groups);
        Finger.tap(groups, "1B");
        Finger.tap(groups, "Settings");
        CommentBankSettingActvity reopened = Finger.next(groups);
        Finger.shown(reopened, "2099-07-15 18:00");
        assertFalse(checked(reopened, R.id.zs_my_switch));
    }

    @Test
    public void theTeachersTaskBankShowsTheTasksOfThePageAndYearAndWhoAchievedThem() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        Finger.tap(index, index.getString(R.string.cb_task_bank));
        TaskBankIndexActivity tasks = Finger.next(index);
        Finger.shown(tasks, "Reading week");
        Finger.tap(tasks, tasks.getString(R.string.cb_task_completed));
        Finger.shown(tasks, "Kind words week");
        // the completed list's load-more (page 2, asked once the list's end shows) is answered
        // before Previous: answered after it, it is taken for the year before's page 1 and clears it
        SchoolServerSession.waitUntil(() -> server.requests().matches(
                "(?s).*/growth/tasks/teacher/page (?=[^\n]*[ {]page=2[,}])[^\n]*pageType=2[,}].*") && SchoolServerSession.answered());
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
        assertEquals("Lam Chi Ho", ((JSONObject) rows(notAchieved).getItem(1)).optString("studentName"));
        // of 1B, none
        Finger.tap(notAchieved.findViewById(R.id.filter_class_tv));
        pick(ShadowDialog.getLatestDialog(), 2);
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(notAchieved).getCount() == 0);
        // of 1A, the picker's first class after all classes, both
        Finger.tap(notAchieved.findViewById(R.id.filter_class_tv));
        pick(ShadowDialog.getLatestDialog(), 1);
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(notAchieved).getCount() == 2);

        // its first step: achieved by Wong Siu Ming and Chan Mei Ling, not by Lam Chi Ho
        Finger.tap(detail, detail.getString(R.string.cb_task_content));
        Finger.tap(detail, "Read one chapter");
        TaskBankAchieveStatusActivity status = Finger.next(detail);
        // the task's classes come from the detail screen: the first one and how many there are
        assertEquals(status.getString(R.string.cb_class_more, "1A", "2"), text(status, R.id.task_grade_tv));
        Finger.shown(status, "Wong Siu Ming");
        Finger.shown(status, "Chan Mei Ling");
        assertTrue(server.request("mobile/growth/tasks/teacher/get_task_item").contains("taskItemId=901"));
        View achieved = fragment(status, StudentAchieveStatusFragment.class).getView();
        SchoolServerSession.waitUntil(() -> rows(achieved).getCount() == 2);
        // the students shown, the list's end asks for the next page, which comes empty, and asks no more
        SchoolServerSession.waitUntil(() -> server.requests().matches("(?s).*/get_task_item [^\n]*pageNum=2[,}].*"));
        assertTrue(SchoolServerSession.answered());
        Finger.shown(status, "Wong Siu Ming");
        assertTrue(SchoolServerSession.answered());
        assertFalse(server.requests().matches("(?s).*/get_task_item [^\n]*pageNum=3[,}].*"));
    }

    @Test
    public void aGiftHandedOutShowsReceivedInTheStudentsRecordAndGiftCounts() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        Finger.tap(Finger.view(index, R.id.gift_img));
        GiftReceiveActivity receive = Finger.next(index);
        Finger.tap(receive, "Choose a student");
        Finger.tap(receive, "Choose from the class list");
        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof GiftUserDialog);
        Finger.tap(Finger.view(receive, R.id.class_tv));
        Finger.tap(receive, receive.getString(R.string.confirm));
        ((EditText) Finger.view(receive, R.id.number_edit)).setText("12");
        Finger.tap(Finger.view(receive, R.id.confirm_tv));
        // the class picked (1A is value 11) and the number typed find student 12 of 1A, whose eraser waits to be handed out
        String asked = server.request("mobile/commentbank/gift/teacher/stu_gift");
        assertTrue(asked, asked.contains("classId=11") && asked.contains("className=12"));
        Finger.shown(receive, "Wong Siu Ming");
        assertEquals("1A-12", text(receive, R.id.number_tv));
        Finger.shown(receive, "Eraser");
        Finger.tap(receive, "Mark as received");
        GiftReceiveUpdateActivity update = Finger.next(receive);
        Finger.tap(update, "Eraser");
        Finger.tap(update, "Update");
        Finger.tap(Finger.view(update, R.id.confirm_btn));
        String confirmed = server.request("mobile/commentbank/gift/teacher/confirm");
        assertTrue(confirmed, confirmed.contains("idStr=805") && confirmed.contains("id=2001"));
        Finger.shown(update, update.getString(R.string.commentbank_tip41));
        Finger.tap(Finger.view(update, R.id.confirm_btn));
        Finger.back(receive, update);

        // the student's record, opened next, shows the eraser received
        GiftReceiveRecordActivity record = Finger.next(receive);
        Finger.shown(record, "Eraser");
        RecyclerView gifts = find(record.findViewById(R.id.recyclerView), RecyclerView.class);
        assertNotNull(find(rowWith(gifts, "Eraser"), record.getString(R.string.cb_received)));

        // and so do the student's own awards: three gifts received this year, none waiting
        CommentBankStuIndexActivity mine = studentIndexOf(server, "student1", "student123", 2, null);
        Finger.tap(mine, mine.getString(R.string.cb_my_awards));
        OverViewStickerStuActivity awards = Finger.next(mine);
        View giftRecord = fragment(awards, GiftRecordFragment.class).getView();
        SchoolServerSession.waitUntil(() -> "3".contentEquals(((TextView) giftRecord.findViewById(R.id.received_count_tv)).getText())
                && "0".contentEquals(((TextView) giftRecord.findViewById(R.id.wait_receive_count_tv)).getText()));
        Finger.tap(awards, awards.getString(R.string.cb_gift_overview));
        Finger.shown(awards, "Eraser");
    }

    /** The row of a list on the screen that shows the words. */
    private static View rowWith(RecyclerView list, String words) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), words) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + words);
    }

    @Test
    public void theStudentIndexShowsThePointsStarsAndPointsLog() throws Exception {
        CommentBankStuIndexActivity index = student();
        Finger.shown(index, index.getString(R.string.cb_my_tasks));
        assertEquals("120", text(index, R.id.score_tv));
        assertEquals("8", text(index, R.id.star_tv));
        // two points log rows below the header
        assertEquals(2, rows(index.findViewById(R.id.recyclerView)).getCount());
        // the index's entries head its list, as wide as the list
        RecyclerView list = find(index.findViewById(R.id.recyclerView), RecyclerView.class);
        assertNotNull(Finger.shown(list.getChildAt(0), index.getString(R.string.cb_my_tasks)));
        assertEquals(list.getWidth(), list.getChildAt(0).getWidth());
    }

    @Test
    public void aStudentsComplimentsShowThoseAboutThemByThemAndOfTheYearChosen() throws Exception {
        CommentBankStuIndexActivity index = student();
        Finger.tap(index, index.getString(R.string.cb_zs_me));
        CommentBankStuDetailActivity mine = Finger.next(index);
        // about the student this year: the teacher's two, not the one the student wrote
        Finger.shown(mine, "Helped tidy the classroom after the art lesson.");
        assertEquals("2025 - 2026", text(mine, R.id.year_tv));
        View aboutMe = fragment(mine, CommentBankListFragment.class).getView();
        SchoolServerSession.waitUntil(() -> rows(aboutMe).getCount() == 2);
        String asked = server.request("mobile/commentbank/user_comment_list");
        assertTrue(asked, asked.contains("studentId=2001") && asked.contains("yearId=3"));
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
    public void aStudentPraisesThemselfButNotWithNothingAndFindsItUnpublished() throws Exception {
        CommentBankStuIndexActivity index = student();
        Finger.tap(index, index.getString(R.string.cb_zs_my));
        CommentBankAddActivity add = Finger.next(index);
        // nothing in it: a notice, and nothing sent
        Finger.tap(Finger.view(add, R.id.publish_tv));
        Finger.shown(add, add.getString(R.string.commentbank_tip29));
        Finger.tap(add, "Confirm");
        assertEquals(0, server.count("mobile/commentbank/save_comment"));
        ((EditText) Finger.view(add, R.id.content_edit)).setText("I finished my reading log.");
        Finger.tap(Finger.view(add, R.id.publish_tv));
        String saved = server.request("mobile/commentbank/save_comment");
        // praiseType 4 is a student's own compliment; the student is the one the index reported
        assertTrue(saved, saved.contains("userId=2001") && saved.contains("studentIds=2001") && saved.contains("praiseType=4")
                && saved.contains("commentStr=I finished my reading log."));
        // a student then lands on their unpublished compliments, where it is listed first
        Finger.tap(Finger.view(add, R.id.confirm_btn));
        CommentBankStuDetailActivity mine = Finger.next(add);
        assertEquals(2, mine.getIntent().getIntExtra("tab", 0));
        assertEquals(2001, new JSONObject(mine.getIntent().getStringExtra("studentObj")).optInt("id"));
        Finger.shown(mine, "I finished my reading log.");
        assertEquals("I finished my reading log.", ((JSONObject) rows(fragment(mine, CommentBankListFragment.class).getView()).getItem(0)).optString("comment"));
    }

    @Test
    public void aParentComplimentsTheChildFromTheFunctionsTab() throws Exception {
        CommentBankStuIndexActivity index = studentIndex("91234567", "parent123", 3, "852");
        Finger.tap(Finger.view(index, R.id.zs_my_layout));
        CommentBankAddActivity add = Finger.next(index);
        ((EditText) Finger.view(add, R.id.content_edit)).setText("Thank you for helping at home.");
        Finger.tap(Finger.view(add, R.id.publish_tv));
        String saved = server.request("mobile/commentbank/save_comment");
        // praiseType 3 is a parent's compliment for the child the index reported
        assertTrue(saved, saved.contains("studentIds=2001") && saved.contains("praiseType=3")
                && saved.contains("commentStr=Thank you for helping at home."));
    }

    @Test
    public void aStudentPraisesClassmatesOfTheirClass() throws Exception {
        CommentBankStuIndexActivity index = student();
        Finger.tap(index, index.getString(R.string.cb_compliment_classmate));
        CommentBankAddActivity add = Finger.next(index);
        Finger.tap(Finger.view(add, R.id.all_tv));
        Finger.tap(Finger.view(add, R.id.confirm_tv));
        assertTrue(server.request("mobile/commentbank/student_list").contains("classId=11"));
        ((EditText) Finger.view(add, R.id.content_edit)).setText("Thank you for sharing your paints.");
        Finger.tap(Finger.view(add, R.id.publish_tv));
        String saved = server.request("mobile/commentbank/save_comment");
        // praiseType 2 is praise for classmates, of the class the student's class list gave
        assertTrue(saved, saved.contains("classId=11") && saved.contains("studentIds=2001,2002") && saved.contains("praiseType=2"));
    }

    @Test
    public void aTaskWhoseLastStepIsTickedMovesToTheCompletedTasksAndShowsItsStepsDone() throws Exception {
        CommentBankStuIndexActivity index = student();
        Finger.tap(index, index.getString(R.string.cb_my_tasks));
        TaskBankIndexActivity tasks = Finger.next(index);
        // this year's tasks in progress: the reading week, one step of two done
        Finger.shown(tasks, "Reading week");
        Finger.shown(tasks, "1/2");
        Finger.tap(tasks, "Reading week");
        TaskBankDetailStuActivity detail = Finger.next(tasks);
        assertEquals("90", detail.getIntent().getStringExtra("id"));
        Finger.tap(detail, "Write three new words");
        Finger.tap(detail, detail.getString(R.string.cb_update_progress));
        String sent = server.request("mobile/growth/tasks/update_task_progress");
        // the step done before (901) and the one just ticked (902) are both sent as finished
        assertTrue(sent, sent.contains("taskId=90") && sent.contains("finishedTaskIds=[901,902]"));
        Finger.tap(Finger.view(detail, R.id.confirm_btn));
        Finger.back(tasks, detail);

        // the task leaves the tasks in progress for the completed ones, both steps done
        View inProgress = fragment(tasks, TaskBankAchievedFragment.class).getView();
        SchoolServerSession.waitUntil(() -> SchoolServerSession.answered() && rows(inProgress).getCount() == 0);
        Finger.tap(tasks, tasks.getString(R.string.cb_task_completed));
        Finger.shown(tasks, "Reading week");
        Finger.shown(tasks, "2/2");
        Finger.tap(tasks, "Reading week");
        TaskBankDetailStuActivity again = Finger.next(tasks);
        Finger.shown(again, again.getString(R.string.cb_task_achieved));
        Finger.shown(again, again.getString(R.string.cb_completed_date, LocalDate.now().toString()));
    }

    @Test
    public void myAwardsShowMyPointsAndGiftRecord() throws Exception {
        CommentBankStuIndexActivity index = student();
        Finger.tap(index, index.getString(R.string.cb_my_awards));
        OverViewStickerStuActivity awards = Finger.next(index);
        SchoolServerSession.waitUntil(() -> "120".equals(text(awards, R.id.cur_points_tv)));
        assertEquals("150", text(awards, R.id.amass_points_tv));
        assertEquals("30", text(awards, R.id.used_points_tv));
        View record = fragment(awards, GiftRecordFragment.class).getView();
        SchoolServerSession.waitUntil(() -> "2".equals(((TextView) record.findViewById(R.id.received_count_tv)).getText().toString()));
        assertTrue(server.request("mobile/commentbank/stat/user/report/sticker").contains("userId=2001"));
        // the stickers: scrolled to their end, the next page comes empty and the one sticker stays
        RecyclerView stickers = find(fragment(awards, OverViewStickerFragment.class).getView(), RecyclerView.class);
        SchoolServerSession.waitUntil(() -> ((RecyclerArrayAdapter<?>) stickers.getAdapter()).getCount() == 1);
        stickers.scrollToPosition(stickers.getAdapter().getItemCount() - 1);
        SchoolServerSession.waitUntil(() -> server.requests().matches("(?s).*/sticker_list [^\n]*page=2[,}].*"));
        assertTrue(SchoolServerSession.answered());
        assertEquals(1, ((RecyclerArrayAdapter<?>) stickers.getAdapter()).getCount());
        assertFalse(server.requests().matches("(?s).*/sticker_list [^\n]*page=3[,}].*"));
    }

    @Test
    public void aStudentRedeemsPointsForAGiftButNotPastTheirPointsNorNone() throws Exception {
        CommentBankStuIndexActivity index = student();
        Finger.tap(index, index.getString(R.string.cb_my_awards));
        OverViewStickerStuActivity awards = Finger.next(index);
        SchoolServerSession.waitUntil(() -> "120".equals(text(awards, R.id.cur_points_tv)));
        GiftConvertActivity gifts = gifts(awards);
        // no gift chosen: a notice, and nothing further
        Finger.tap(Finger.view(gifts, R.id.confirm_tv));
        Finger.shown(gifts, gifts.getString(R.string.commentbank_tip39));
        Finger.tap(gifts, "Confirm");
        startsNo(gifts, ConvertConfirmActivity.class);

        // the science kit costs 200 points, more than the student's 120: refused, nothing shown done
        ConvertConfirmActivity tooDear = confirmGift(gifts, 2, "Science kit");
        Finger.shown(tooDear, "Not enough points");
        assertTrue(server.request("mobile/commentbank/gift/exchange").contains("giftArray=[{\"giftId\":63,\"num\":1}]"));
        startsNo(tooDear, ConvertResultActivtiy.class);
        Finger.tap(tooDear, "Confirm");
        leave(tooDear, gifts);
        leave(gifts, awards);

        // a pencil case, 30 points, leaves 90
        ConvertConfirmActivity confirm = confirmGift(gifts(awards), 0, "Pencil case");
        SchoolServerSession.waitUntil(() -> server.count("mobile/commentbank/gift/exchange") == 2);
        assertTrue(server.request("mobile/commentbank/gift/exchange").contains("giftArray=[{\"giftId\":61,\"num\":1}]"));
        ConvertResultActivtiy result = Finger.next(confirm);
        assertEquals(result.getString(R.string.cb_remaining_points, "90"), text(result, R.id.remaining_points_tv));
        assertEquals("30", text(result, R.id.deducted_points_tv));
        // leaving the result brings the awards back with the points taken
        leave(result, awards);
        SchoolServerSession.waitUntil(() -> "90".equals(text(awards, R.id.cur_points_tv)));
        assertEquals("60", text(awards, R.id.used_points_tv));
    }

    @Test
    public void aStudentRedeemsAGiftNoMoreTimesThanEachPersonMay() throws Exception {
        CommentBankStuIndexActivity index = student();
        Finger.tap(index, index.getString(R.string.cb_my_awards));
        OverViewStickerStuActivity awards = Finger.next(index);
        GiftConvertActivity gifts = gifts(awards);
        // the pencil case is two a person: the third tap on its add adds none
        RecyclerView list = find(fragment(gifts, GiftConvertFragment.class).getView(), RecyclerView.class);
        Finger.tap(rowWith(list, "Pencil case").findViewById(R.id.add_tv));
        Finger.tap(rowWith(list, "Pencil case").findViewById(R.id.add_tv));
        confirmGift(gifts, 0, "Pencil case");
        SchoolServerSession.waitUntil(() -> server.count("mobile/commentbank/gift/exchange") == 1);
        String sent = server.request("mobile/commentbank/gift/exchange");
        assertTrue(sent, sent.contains("giftArray=[{\"giftId\":61,\"num\":2}]"));
    }

    /** Sees that the screen started no screen of the type (a tip may pop up). */
    private static void startsNo(Activity from, Class<? extends Activity> type) {
        for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; ) {
            assertNotEquals(type.getName(), started.getComponent().getClassName());
        }
    }

    /** The redemption list the awards' convert button opens, once its gifts show. */
    private static GiftConvertActivity gifts(OverViewStickerStuActivity awards) {
        Finger.tap(Finger.view(awards, R.id.convert_btn));
        GiftConvertActivity gifts = Finger.next(awards);
        Finger.shown(gifts, "Pencil case");
        return gifts;
    }

    /** Picks one of the gift at the position of the redemption list (scrolled to it) and confirms the redemption. */
    private static ConvertConfirmActivity confirmGift(GiftConvertActivity gifts, int position, String gift) {
        RecyclerView list = find(fragment(gifts, GiftConvertFragment.class).getView(), RecyclerView.class);
        list.scrollToPosition(position);
        SchoolServerSession.answered();
        Finger.tap(rowWith(list, gift).findViewById(R.id.add_tv));
        Finger.tap(Finger.view(gifts, R.id.confirm_tv));
        ConvertConfirmActivity confirm = Finger.next(gifts);
        Finger.tap(Finger.view(confirm, R.id.confirm_tv));
        Finger.tap(Finger.view(confirm, R.id.confirm_btn));
        return confirm;
    }

    @Test
    public void myOverviewShowsMyDashboardForTheCurrentYear() throws Exception {
        CommentBankStuIndexActivity index = student();
        Finger.tap(index, index.getString(R.string.cb_my_overview));
        OverViewStuIndexActivity overview = Finger.next(index);
        assertEquals("2025 - 2026", text(overview, R.id.year_tv));
        String page = shadowOf((WebView) overview.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(page, page.contains("dashboard/profile?") && page.contains("baseSchoolYearId=3"));
    }

    /** A widget on the home screen is tapped outside the app, which a finger here can't reach: its launch is started as the widget's receiver starts it. */
    @Test
    public void aWidgetLaunchChecksTheWidgetIsOpenThenGoesToWriting() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        Intent widget = new Intent(RuntimeEnvironment.getApplication(), CommentBankTeaIndexActivity.class).putExtra("isWidget", true);
        CommentBankTeaIndexActivity index = Robolectric.buildActivity(CommentBankTeaIndexActivity.class, widget).setup().get();
        SchoolServerSession.waitUntil(() -> shadowOf(index).peekNextStartedActivity() != null);
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(CommentBankGroupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("yearPosition", -1));
        String requests = server.requests();
        assertTrue(requests.indexOf("/mobile/commentbank/widget/config") < requests.indexOf("/mobile/base/schoolYears"));
    }

    /** A visitor has no sign-in reply, whose Functions hold the Comment bank cell: the screen is opened as a link opens it. */
    @Test
    public void aVisitorIsAskedToSignInBeforeTheCommentBank() throws Exception {
        CommentBankTeaIndexActivity index = Robolectric.buildActivity(CommentBankTeaIndexActivity.class).setup().get();
        SchoolServerSession.settle();
        assertTrue(ScreenText.dialogShows(index.getString(R.string.commentbank_tip22)));
    }
}
