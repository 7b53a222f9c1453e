package com.calberio.ai.commentbank;

import static com.calberio.ai.ScreenText.find;
import static com.calberio.ai.ScreenText.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.Finger;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.commentbank.fragment.ClassGroupFragment;
import com.calberio.ai.commentbank.fragment.CommentBankListFragment;
import com.calberio.ai.commentbank.fragment.CommentHistoryFragment;
import com.calberio.ai.commentbank.gift.ConvertConfirmActivity;
import com.calberio.ai.commentbank.gift.ConvertResultActivtiy;
import com.calberio.ai.commentbank.gift.GiftConvertActivity;
import com.calberio.ai.commentbank.gift.GiftReceiveActivity;
import com.calberio.ai.commentbank.gift.GiftReceiveUpdateActivity;
import com.calberio.ai.commentbank.gift.GiftUserDialog;
import com.calberio.ai.commentbank.gift.fragment.GiftRecordFragment;
import com.calberio.ai.commentbank.gift.fragment.GiftConvertFragment;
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
import com.calberio.ai.commentbank.taskbank.fragment.TaskBankAchievedFragment;
import com.calberio.ai.commentbank.taskbank.fragment.TaskBankListFragment;
import com.calberio.ai.commentbank.taskbank.fragment.TaskBankTeaDetailFragment;
import com.calberio.ai.commentbank.teacher.CommentBankGroupActivity;
import com.calberio.ai.commentbank.teacher.CommentBankTeaIndexActivity;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The comment bank's jobs (24-37) from the screens where they start, against the school server
 * stand-in, then the rules they rest on: an empty compliment or an empty redemption goes no
 * further, a widget launch asks first whether the widget is open, a visitor is sent to sign in.
 * Most check what reaches the server, which is where the screens' shared state (CommentBankCache)
 * shows.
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

    @Test
    public void aClassPickedOnTheTeacherIndexOpensItsOverview() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        CommentBankTeaIndexActivity index = Robolectric.buildActivity(CommentBankTeaIndexActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> fragment(index, ClassGroupFragment.class) != null);
        RecyclerView classes = find(fragment(index, ClassGroupFragment.class).getView(), RecyclerView.class);
        SchoolServerSession.waitUntil(() -> ((RecyclerArrayAdapter<?>) classes.getAdapter()).getCount() == 3);
        // The current school year (hasCurrentYear) is the one the class list is asked for.
        assertTrue(server.request("mobile/commentbank/class_list").contains("yearId=3"));

        clickRow(classes, 1);
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(OverViewTeaIndexActivity.class.getName(), next.getComponent().getClassName());
        OverViewTeaIndexActivity overview = Robolectric.buildActivity(OverViewTeaIndexActivity.class, next).setup().get();
        assertEquals("1A", ((TextView) overview.findViewById(R.id.cover_tv)).getText().toString());
        assertEquals("2025 - 2026", ((TextView) overview.findViewById(R.id.year_tv)).getText().toString());
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/commentbank/stat/class/student/list"));
        String students = server.request("mobile/commentbank/stat/class/student/list");
        assertTrue(students, students.contains("classId=11") && students.contains("yearId=3") && students.contains("sortOrder=1"));
        // The sort row of the student overview turns the order round.
        Finger.tap(overview, overview.getString(R.string.cb_stu_overview));
        Finger.tap(overview, overview.getString(R.string.cb_sort));
        SchoolServerSession.waitUntil(() -> server.request("mobile/commentbank/stat/class/student/list").contains("sortOrder=0"));
    }

    @Test
    public void aTeacherWritesASubjectCommentForAClass() throws Exception {
        CommentBankGroupActivity groups = classMenu("Primary 1A");
        Finger.tap(groups, "Add");
        SchoolServerSession.waitUntil(() -> withText(ShadowDialog.getLatestDialog(), groups.getString(R.string.confirm)) != null);
        Finger.tap(groups, groups.getString(R.string.confirm));

        CommentBankAddActivity add = Finger.next(groups);
        SchoolServerSession.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        View students = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Finger.tap(students.findViewById(R.id.all_tv));
        Finger.tap(students.findViewById(R.id.confirm_tv));
        ((EditText) add.findViewById(R.id.content_edit)).setText("Clear answers in the oral test.");
        Finger.tap(Finger.view(add, R.id.publish_tv));
        String saved = server.request("mobile/commentbank/save_comment");
        // praiseType 1 is a subject comment; English (5) is the first subject the picker offers.
        assertTrue(saved, saved.contains("classId=11") && saved.contains("studentIds=2001,2002") && saved.contains("subjectId=5")
                && saved.contains("praiseType=1") && saved.contains("commentStr=Clear answers in the oral test."));
    }

    /** The teacher's comment bank, reached from the app's start through the Functions tab. */
    private CommentBankTeaIndexActivity teacherIndex() throws Exception {
        server = new SchoolServerSession();
        return Finger.function(Finger.start(server, "teacher1", "teacher123", 1, null), "Comment bank");
    }

    /** The classes and groups of "Write comments", with the menu of the class or group tapped open. */
    private CommentBankGroupActivity classMenu(String name) throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        Finger.tap(index, index.getString(R.string.cb_write_comments));
        CommentBankGroupActivity groups = Finger.next(index);
        Finger.tap(groups, name);
        return groups;
    }

    @Test
    public void aTeacherEditsAndDeletesACommentFromTheHistory() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        Finger.shown(index, "Helped tidy the classroom after the art lesson.");
        RecyclerView history = find(fragment(index, CommentHistoryFragment.class).getView(), RecyclerView.class);
        // the card menu's Edit opens the comment for editing
        Finger.tap(history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit_img));
        Finger.tap(index, "Edit");
        CommentBankAddActivity edit = Finger.next(index);
        assertTrue(edit.getIntent().getBooleanExtra("isEdit", false));
        assertEquals("501", new JSONObject(edit.getIntent().getStringExtra("data")).optString("id"));

        Finger.tap(history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit_img));
        Finger.tap(index, "Delete");
        Finger.tap(ScreenText.inShownDialog(R.id.confirm_btn));
        assertTrue(server.request("mobile/commentbank/delete_comment").contains("commentId=501"));
        // the history comes back without it
        SchoolServerSession.waitUntil(() -> ((RecyclerArrayAdapter<?>) history.getAdapter()).getCount() == 4);
        assertEquals(502, ((JSONObject) ((RecyclerArrayAdapter<?>) history.getAdapter()).getItem(0)).optInt("id"));
    }

    @Test
    public void theHistoryKeepsItsRowsWhenTheNextPageComesAndACardOpensItsDetail() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        CommentBankTeaIndexActivity index = Robolectric.buildActivity(CommentBankTeaIndexActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> fragment(index, CommentHistoryFragment.class) != null
                && ((RecyclerArrayAdapter<?>) find(fragment(index, CommentHistoryFragment.class).getView(), RecyclerView.class).getAdapter()).getCount() == 5);
        RecyclerView history = find(fragment(index, CommentHistoryFragment.class).getView(), RecyclerView.class);
        // Scrolled to its end, the list's "more" row asks for the second page, which the school
        // answers empty: the "no more" row takes its place.
        history.scrollToPosition(history.getAdapter().getItemCount() - 1);
        layout(history);
        SchoolServerSession.waitUntil(() -> server.count("mobile/commentbank/user_comment_list") == 2);
        assertTrue(server.request("mobile/commentbank/user_comment_list").contains("pageNum=2"));
        SchoolServerSession.waitUntil(() -> {
            history.scrollToPosition(history.getAdapter().getItemCount() - 1);
            layout(history);
            RecyclerView.ViewHolder end = history.findViewHolderForAdapterPosition(history.getAdapter().getItemCount() - 1);
            return end != null && end.itemView.findViewById(R.id.text) != null;
        });
        assertEquals(5, ((RecyclerArrayAdapter<?>) history.getAdapter()).getCount());

        history.scrollToPosition(0);
        clickRow(history, 0);
        assertEquals("501", new JSONObject(next(index, CommentBankDetailActivity.class).getStringExtra("data")).optString("id"));
    }

    @Test
    public void theSettingsOfAClassAreSavedForItsCommentBank() throws Exception {
        CommentBankGroupActivity groups = classMenu("Primary 1A");
        Finger.tap(groups, "Settings");
        CommentBankSettingActvity settings = Finger.next(groups);
        assertTrue(server.request("mobile/commentbank/teacher/getCommentConfig").contains("commentBankId=41"));
        // The class's config, once shown, is what the switch and the picker change.
        SchoolServerSession.waitUntil(() -> settings.getString(R.string.commentbank_tip17, "2027-07-15 18:00")
                .equals(((TextView) settings.findViewById(R.id.tips_tv)).getText().toString()));
        settings.findViewById(R.id.cb_friend_switch).performClick();
        // Comments close in 2099 instead: the year wheel of the time picker, from the class's 2027-07-15 18:00.
        settings.findViewById(R.id.update_date_tv).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(2099 - 1900);
        withText(picker, settings.getString(R.string.confirm)).performClick();
        settings.findViewById(R.id.save_tv).performClick();
        String saved = server.request("mobile/commentbank/teacher/saveCommentConfig");
        assertTrue(saved, saved.contains("id=71") && saved.contains("commentBankId=41") && saved.contains("zsMySwitch=1")
                && saved.contains("cbFriendSwitch=0") && saved.contains("closeTime=2099-07-15 18:00"));
    }

    @Test
    public void aStudentPraisesThemselfAsTheStudentOfTheIndex() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        CommentBankStuIndexActivity index = studentIndex();
        tapText(index, R.string.cb_zs_my);
        CommentBankAddActivity add = Robolectric.buildActivity(CommentBankAddActivity.class, next(index, CommentBankAddActivity.class)).setup().get();
        // The config's reply shows the text box.
        SchoolServerSession.waitUntil(() -> add.findViewById(R.id.text_content_layout).getVisibility() == View.VISIBLE);
        ((EditText) add.findViewById(R.id.content_edit)).setText("I finished my reading log.");
        add.findViewById(R.id.publish_tv).performClick();
        String saved = server.request("mobile/commentbank/save_comment");
        // praiseType 4 is a student's own compliment; the student is the one the index reported.
        assertTrue(saved, saved.contains("userId=2001") && saved.contains("studentIds=2001") && saved.contains("praiseType=4")
                && saved.contains("commentStr=I finished my reading log."));
        // A student then lands on their unpublished compliments.
        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        Intent mine = next(add, CommentBankStuDetailActivity.class);
        assertEquals(2, mine.getIntExtra("tab", 0));
        assertEquals(2001, new JSONObject(mine.getStringExtra("studentObj")).optInt("id"));
        // where the compliment is listed first
        CommentBankStuDetailActivity list = Robolectric.buildActivity(CommentBankStuDetailActivity.class, mine).setup().get();
        SchoolServerSession.waitUntil(() -> fragment(list, CommentBankListFragment.class) != null
                && ((RecyclerArrayAdapter<?>) find(fragment(list, CommentBankListFragment.class).getView(), RecyclerView.class).getAdapter()).getCount() == 3);
        Object first = ((RecyclerArrayAdapter<?>) find(fragment(list, CommentBankListFragment.class).getView(), RecyclerView.class).getAdapter()).getItem(0);
        assertEquals("I finished my reading log.", ((JSONObject) first).optString("comment"));
    }

    @Test
    public void aParentComplimentsTheChildFromTheFunctionsTab() throws Exception {
        server = new SchoolServerSession();
        CommentBankStuIndexActivity index = shown(Finger.function(Finger.start(server, "91234567", "parent123", 3, "852"), "Comment bank"));
        Finger.tap(Finger.view(index, R.id.zs_my_layout));
        CommentBankAddActivity add = Finger.next(index);
        SchoolServerSession.waitUntil(() -> add.findViewById(R.id.text_content_layout).getVisibility() == View.VISIBLE);
        ((EditText) add.findViewById(R.id.content_edit)).setText("Thank you for helping at home.");
        add.findViewById(R.id.publish_tv).performClick();
        String saved = server.request("mobile/commentbank/save_comment");
        // praiseType 3 is a parent's compliment for the child the index reported
        assertTrue(saved, saved.contains("studentIds=2001") && saved.contains("praiseType=3")
                && saved.contains("commentStr=Thank you for helping at home."));
    }

    @Test
    public void aStudentPraisesClassmatesOfTheirClass() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        CommentBankStuIndexActivity index = studentIndex();
        tapText(index, R.string.cb_compliment_classmate);
        CommentBankAddActivity add = Robolectric.buildActivity(CommentBankAddActivity.class, next(index, CommentBankAddActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        View classmates = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        classmates.findViewById(R.id.all_tv).performClick();
        classmates.findViewById(R.id.confirm_tv).performClick();
        ((EditText) add.findViewById(R.id.content_edit)).setText("Thank you for sharing your paints.");
        add.findViewById(R.id.publish_tv).performClick();
        String saved = server.request("mobile/commentbank/save_comment");
        // praiseType 2 is praise for classmates, of the class the student's class list gave.
        assertTrue(saved, saved.contains("classId=11") && saved.contains("studentIds=2001,2002") && saved.contains("praiseType=2"));
        assertTrue(server.request("mobile/commentbank/student_list").contains("classId=11"));
    }

    @Test
    public void aComplimentWithNothingInItIsNotSaved() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        CommentBankStuIndexActivity index = studentIndex();
        tapText(index, R.string.cb_zs_my);
        CommentBankAddActivity add = Robolectric.buildActivity(CommentBankAddActivity.class, next(index, CommentBankAddActivity.class)).setup().get();
        // The config's reply shows the text box.
        SchoolServerSession.waitUntil(() -> add.findViewById(R.id.text_content_layout).getVisibility() == View.VISIBLE);
        add.findViewById(R.id.publish_tv).performClick();
        SchoolServerSession.settle();
        assertNotNull(withText(ShadowDialog.getLatestDialog(), add.getString(R.string.commentbank_tip29)));
        assertFalse(server.requests().contains("/mobile/commentbank/save_comment"));
    }

    @Test
    public void aRedemptionOfNoGiftGoesNoFurther() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        CommentBankStuIndexActivity index = studentIndex();
        tapText(index, R.string.cb_my_awards);
        OverViewStickerStuActivity awards = Robolectric.buildActivity(OverViewStickerStuActivity.class, next(index, OverViewStickerStuActivity.class)).setup().get();
        awards.findViewById(R.id.convert_btn).performClick();
        GiftConvertActivity gifts = Robolectric.buildActivity(GiftConvertActivity.class, next(awards, GiftConvertActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> fragment(gifts, GiftConvertFragment.class) != null
                && ((RecyclerArrayAdapter<?>) find(fragment(gifts, GiftConvertFragment.class).getView(), RecyclerView.class).getAdapter()).getCount() == 3);
        gifts.findViewById(R.id.confirm_tv).performClick();
        assertNotNull(withText(ShadowDialog.getLatestDialog(), gifts.getString(R.string.commentbank_tip39)));
        assertNull(shadowOf(gifts).getNextStartedActivity());
    }

    @Test
    public void aWidgetLaunchChecksTheWidgetIsOpenThenGoesToWriting() throws Exception {
        server = new SchoolServerSession().signIn("teacher1", "teacher123", 1, null);
        Intent widget = new Intent(RuntimeEnvironment.getApplication(), CommentBankTeaIndexActivity.class).putExtra("isWidget", true);
        CommentBankTeaIndexActivity index = Robolectric.buildActivity(CommentBankTeaIndexActivity.class, widget).setup().get();
        SchoolServerSession.waitUntil(() -> shadowOf(index).peekNextStartedActivity() != null);
        assertEquals(0, next(index, CommentBankGroupActivity.class).getIntExtra("yearPosition", -1));
        String requests = server.requests();
        assertTrue(requests.indexOf("/mobile/commentbank/widget/config") < requests.indexOf("/mobile/base/schoolYears"));
    }

    @Test
    public void aVisitorIsAskedToSignInBeforeTheCommentBank() throws Exception {
        CommentBankTeaIndexActivity index = Robolectric.buildActivity(CommentBankTeaIndexActivity.class).setup().get();
        SchoolServerSession.settle();
        assertNotNull(withText(ShadowDialog.getLatestDialog(), index.getString(R.string.commentbank_tip22)));
    }

    @Test
    public void aStudentTicksAGrowthTaskAndSubmitsIt() throws Exception {
        server = new SchoolServerSession();
        CommentBankStuIndexActivity index = shown(Finger.function(Finger.start(server, "student1", "student123", 2, null), "Comment bank"));
        // the index's entries head its list, as wide as the list
        RecyclerView list = find(index.findViewById(R.id.recyclerView), RecyclerView.class);
        assertNotNull(Finger.shown(list.getChildAt(0), index.getString(R.string.cb_my_tasks)));
        assertEquals(list.getWidth(), list.getChildAt(0).getWidth());
        Finger.tap(index, index.getString(R.string.cb_my_tasks));
        TaskBankIndexActivity tasks = Finger.next(index);
        SchoolServerSession.waitUntil(() -> fragment(tasks, TaskBankAchievedFragment.class) != null
                && ((RecyclerArrayAdapter<?>) find(fragment(tasks, TaskBankAchievedFragment.class).getView(), RecyclerView.class).getAdapter()).getCount() == 1);
        clickRow(find(fragment(tasks, TaskBankAchievedFragment.class).getView(), RecyclerView.class), 0);
        Intent open = next(tasks, TaskBankDetailStuActivity.class);
        assertEquals("90", open.getStringExtra("id"));

        TaskBankDetailStuActivity detail = Robolectric.buildActivity(TaskBankDetailStuActivity.class, open).setup().get();
        RecyclerView items = find(detail.findViewById(R.id.recyclerView), RecyclerView.class);
        int heads = ((ConcatAdapter) items.getAdapter()).getAdapters().get(0).getItemCount();
        SchoolServerSession.waitUntil(() -> items.getAdapter().getItemCount() >= heads + 2);
        clickRow(items, ((ConcatAdapter) items.getAdapter()).getAdapters().get(0).getItemCount() + 1);
        detail.findViewById(R.id.update_tv).performClick();
        String sent = server.request("mobile/growth/tasks/update_task_progress");
        // The child task done before (901) and the one just ticked (902) are both sent as finished.
        assertTrue(sent, sent.contains("taskId=90") && sent.contains("finishedTaskIds=[901,902]"));
    }

    @Test
    public void aStudentRedeemsPointsForAGiftButNotPastTheirPoints() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        CommentBankStuIndexActivity index = studentIndex();
        tapText(index, R.string.cb_my_awards);
        OverViewStickerStuActivity awards = Robolectric.buildActivity(OverViewStickerStuActivity.class, next(index, OverViewStickerStuActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> "120".equals(((TextView) awards.findViewById(R.id.cur_points_tv)).getText().toString()));

        // the science kit costs 200 points, more than the student's 120: refused, nothing shown done
        ConvertConfirmActivity tooDear = confirmGift(awards, 2);
        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Not enough points") != null);
        assertTrue(server.request("mobile/commentbank/gift/exchange").contains("giftArray=[{\"giftId\":63,\"num\":1}]"));
        assertNull(shadowOf(tooDear).getNextStartedActivity());

        // a pencil case, 30 points, leaves 90
        ConvertConfirmActivity confirm = confirmGift(awards, 0);
        SchoolServerSession.waitUntil(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        assertTrue(server.request("mobile/commentbank/gift/exchange").contains("giftArray=[{\"giftId\":61,\"num\":1}]"));
        ConvertResultActivtiy result = Robolectric.buildActivity(ConvertResultActivtiy.class, next(confirm, ConvertResultActivtiy.class)).setup().get();
        assertEquals(result.getString(R.string.cb_remaining_points, "90"), ((TextView) result.findViewById(R.id.remaining_points_tv)).getText().toString());
        assertEquals("30", ((TextView) result.findViewById(R.id.deducted_points_tv)).getText().toString());
        // leaving the result brings the awards back with the points taken
        result.finish();
        SchoolServerSession.waitUntil(() -> "90".equals(((TextView) awards.findViewById(R.id.cur_points_tv)).getText().toString()));
        assertEquals("60", ((TextView) awards.findViewById(R.id.used_points_tv)).getText().toString());
    }

    /** Picks one of a gift from the awards' redemption list and confirms the redemption. */
    private static ConvertConfirmActivity confirmGift(OverViewStickerStuActivity awards, int position) throws InterruptedException {
        awards.findViewById(R.id.convert_btn).performClick();
        GiftConvertActivity gifts = Robolectric.buildActivity(GiftConvertActivity.class, next(awards, GiftConvertActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> fragment(gifts, GiftConvertFragment.class) != null
                && ((RecyclerArrayAdapter<?>) find(fragment(gifts, GiftConvertFragment.class).getView(), RecyclerView.class).getAdapter()).getCount() == 3);
        RecyclerView list = find(fragment(gifts, GiftConvertFragment.class).getView(), RecyclerView.class);
        list.scrollToPosition(position);
        SchoolServerSession.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        Finger.tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.add_tv));
        gifts.findViewById(R.id.confirm_tv).performClick();
        ConvertConfirmActivity confirm = Robolectric.buildActivity(ConvertConfirmActivity.class, next(gifts, ConvertConfirmActivity.class)).setup().get();
        confirm.findViewById(R.id.confirm_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        return confirm;
    }

    @Test
    public void aTeacherFollowsAGrowthTaskDownToWhoAchievedAStep() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        SchoolServerSession.waitUntil(() -> CommentBankCache.yearList != null);
        Finger.tap(index, index.getString(R.string.cb_task_bank));
        TaskBankIndexActivity tasks = Finger.next(index);
        Finger.tap(tasks, "Reading week");
        TaskBankDetailTeaActivity detail = Finger.next(tasks);
        Finger.tap(detail, "Read one chapter");

        TaskBankAchieveStatusActivity status = Finger.next(detail);
        // The task's classes come from the detail screen: the first one and how many there are.
        assertEquals(status.getString(R.string.cb_class_more, "1A", "2"), ((TextView) status.findViewById(R.id.task_grade_tv)).getText().toString());
        Finger.shown(status, "Wong Siu Ming");
        assertTrue(server.request("mobile/growth/tasks/teacher/get_task_item").contains("taskItemId=901"));
        // the student shown, the list's end asks for the next page, which comes empty, and asks no more
        SchoolServerSession.waitUntil(() -> server.requests().matches("(?s).*/get_task_item [^\n]*pageNum=2[,}].*"));
        assertTrue(SchoolServerSession.answered());
        Finger.shown(status, "Wong Siu Ming");
        assertTrue(SchoolServerSession.answered());
        assertFalse(server.requests().matches("(?s).*/get_task_item [^\n]*pageNum=3[,}].*"));
    }

    @Test
    public void aTeacherHandsOutTheGiftsAStudentRedeemed() throws Exception {
        CommentBankTeaIndexActivity index = teacherIndex();
        Finger.tap(Finger.view(index, R.id.gift_img));
        GiftReceiveActivity receive = Finger.next(index);
        Finger.tap(Finger.view(receive, R.id.input_stu_tv));
        Finger.tap(receive, "Choose from the class list");
        SchoolServerSession.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof GiftUserDialog);
        Dialog student = ShadowDialog.getLatestDialog();
        Finger.tap(Finger.view(receive, R.id.class_tv));
        Finger.tap(receive, receive.getString(R.string.confirm));
        ((EditText) student.findViewById(R.id.number_edit)).setText("13");
        Finger.tap(student.findViewById(R.id.confirm_tv));
        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/commentbank/gift/teacher/stu_gift"));
        // The class picked (1A is value 11) and the number typed find that student.
        String asked = server.request("mobile/commentbank/gift/teacher/stu_gift");
        assertTrue(asked, asked.contains("classId=11") && asked.contains("className=13"));
        SchoolServerSession.waitUntil(() -> "1A-13".equals(((TextView) receive.findViewById(R.id.number_tv)).getText().toString()));
        assertNotNull(find(receive.getWindow().getDecorView(), "Lam Ka Ho"));

        receive.findViewById(R.id.update_tv).performClick();
        GiftReceiveUpdateActivity update = Robolectric.buildActivity(GiftReceiveUpdateActivity.class, next(receive, GiftReceiveUpdateActivity.class)).setup().get();
        ListView gifts = update.findViewById(R.id.listview);
        gifts.getAdapter().getView(0, null, gifts).performClick();
        update.findViewById(R.id.update_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        String confirmed = server.request("mobile/commentbank/gift/teacher/confirm");
        assertTrue(confirmed, confirmed.contains("idStr=802") && confirmed.contains("id=2002"));
    }

    @Test
    public void theStudentIndexShowsThePointsStarsAndPointsLog() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        CommentBankStuIndexActivity index = studentIndex();
        assertEquals("120", ((TextView) index.findViewById(R.id.score_tv)).getText().toString());
        assertEquals("8", ((TextView) index.findViewById(R.id.star_tv)).getText().toString());
        // Two points log rows below the header.
        assertEquals(2, ((RecyclerArrayAdapter<?>) find(index.findViewById(R.id.recyclerView), RecyclerView.class).getAdapter()).getCount());
    }

    @Test
    public void myComplimentsAreAskedForTheCurrentYear() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        CommentBankStuIndexActivity index = studentIndex();
        tapText(index, R.string.cb_zs_me);
        CommentBankStuDetailActivity mine = Robolectric.buildActivity(CommentBankStuDetailActivity.class, next(index, CommentBankStuDetailActivity.class)).setup().get();
        assertEquals("2025 - 2026", ((TextView) mine.findViewById(R.id.year_tv)).getText().toString());
        SchoolServerSession.waitUntil(() -> fragment(mine, CommentBankListFragment.class) != null
                && ((RecyclerArrayAdapter<?>) find(fragment(mine, CommentBankListFragment.class).getView(), RecyclerView.class).getAdapter()).getCount() == 2);
        String asked = server.request("mobile/commentbank/user_comment_list");
        assertTrue(asked, asked.contains("studentId=2001") && asked.contains("yearId=3"));
    }

    @Test
    public void myAwardsShowMyPointsAndGiftRecord() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        CommentBankStuIndexActivity index = studentIndex();
        tapText(index, R.string.cb_my_awards);
        OverViewStickerStuActivity awards = Robolectric.buildActivity(OverViewStickerStuActivity.class, next(index, OverViewStickerStuActivity.class)).setup().get();
        SchoolServerSession.waitUntil(() -> "120".equals(((TextView) awards.findViewById(R.id.cur_points_tv)).getText().toString())
                && fragment(awards, GiftRecordFragment.class) != null);
        assertEquals("150", ((TextView) awards.findViewById(R.id.amass_points_tv)).getText().toString());
        assertEquals("30", ((TextView) awards.findViewById(R.id.used_points_tv)).getText().toString());
        View record = fragment(awards, GiftRecordFragment.class).getView();
        SchoolServerSession.waitUntil(() -> "2".equals(((TextView) record.findViewById(R.id.received_count_tv)).getText().toString()));
        assertTrue(server.request("mobile/commentbank/stat/user/report/sticker").contains("userId=2001"));
        // the stickers: scrolled to their end, the next page comes empty and the one sticker stays
        RecyclerView stickers = find(fragment(awards, OverViewStickerFragment.class).getView(), RecyclerView.class);
        SchoolServerSession.waitUntil(() -> ((RecyclerArrayAdapter<?>) stickers.getAdapter()).getCount() == 1);
        stickers.scrollToPosition(stickers.getAdapter().getItemCount() - 1);
        layout(stickers);
        SchoolServerSession.waitUntil(() -> server.requests().matches("(?s).*/sticker_list [^\n]*page=2[,}].*"));
        assertTrue(SchoolServerSession.answered());
        layout(stickers);
        assertTrue(SchoolServerSession.answered());
        assertEquals(1, ((RecyclerArrayAdapter<?>) stickers.getAdapter()).getCount());
        assertFalse(server.requests().matches("(?s).*/sticker_list [^\n]*page=3[,}].*"));
    }

    @Test
    public void myOverviewShowsMyDashboardForTheCurrentYear() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        CommentBankStuIndexActivity index = studentIndex();
        Finger.tap(index.getWindow().getDecorView(), index.getString(R.string.cb_my_overview));
        OverViewStuIndexActivity overview = Robolectric.buildActivity(OverViewStuIndexActivity.class, next(index, OverViewStuIndexActivity.class)).setup().get();
        assertEquals("2025 - 2026", ((TextView) overview.findViewById(R.id.year_tv)).getText().toString());
        String page = shadowOf((WebView) overview.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(page, page.contains("dashboard/profile?") && page.contains("baseSchoolYearId=3"));
    }

    /** The student index, once it has shown the student's entries and the school years. */
    private CommentBankStuIndexActivity studentIndex() throws InterruptedException {
        return shown(Robolectric.buildActivity(CommentBankStuIndexActivity.class).setup().get());
    }

    /** The index once its entries show, with the school years the pages read. */
    private static CommentBankStuIndexActivity shown(CommentBankStuIndexActivity index) {
        RecyclerView list = find(index.findViewById(R.id.recyclerView), RecyclerView.class);
        SchoolServerSession.waitUntil(() -> {
            View entry = index.findViewById(R.id.zs_my_layout);
            return entry != null && entry.getVisibility() == View.VISIBLE && CommentBankCache.yearList != null;
        });
        return index;
    }

    private static Intent next(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Taps a text of the screen as a finger would. */
    private static void tapText(Activity activity, int text) {
        ScreenText.tap(withText(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    /** The view of a showing dialog with a text. */
    private static View withText(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a row of a list laid out on the screen. */
    private static void clickRow(RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Lays a list out on part of a screen, so that its first rows (and header) are in the window. */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 600);
    }
}
