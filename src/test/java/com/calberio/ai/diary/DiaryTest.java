package com.calberio.ai.diary;

import static com.calberio.ai.ScreenText.find;
import static com.calberio.ai.library.Screens.clickRow;
import static com.calberio.ai.library.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.AddFragActivity;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.Finger;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.ScreenText;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.message.AddNewActivity;
import com.calberio.ai.message.AddNewEventActivity;
import com.calberio.ai.message.SelectSubjectActivity;
import com.model.AppPreferenceStore;
import com.model.RequestParams;
import com.utilslibrary.widget.swipe.SwipeListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The growth-diary timeline, commenting on an entry and editing it, and picking,
 * adding or deleting a diary question.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
    private SchoolServerSession server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theTimelineShowsTheStudentsDays() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        Intent intent = new Intent(server.context, AddFragActivity.class).putExtra("activityType", AddFragActivity.ACTIVITY_TYPE_DIARY);
        AddFragActivity activity = Robolectric.buildActivity(AddFragActivity.class, intent).setup().get();

        SchoolServerSession.waitUntil(() -> server.requests().contains("/mobile/diary/list"));
        assertTrue(server.requests().contains("userId=2001"));
        DiaryFragment diary = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DiaryFragment) diary = (DiaryFragment) fragment;
        }
        DiaryFragment timeline = diary;
        SchoolServerSession.waitUntil(() -> timeline.diaryRules.size() == 2);
        assertEquals(java.time.LocalDate.now().toString(), timeline.diaryRules.get(0).getDayInfo().optString("date"));
    }

    /** The parent's entry, opened from its Diary tab. */
    private static DiaryDetailActivity openEntry(MainActivity main) {
        return openEntry(main, "My first science project");
    }

    /** The child's entry with the words, opened from the parent's Diary tab. */
    private static DiaryDetailActivity openEntry(MainActivity main, String words) {
        Finger.tap(main, "Diary");
        Finger.tap(main, words);
        return Finger.next(main);
    }

    /** The entry's composer, opened by Edit in its top bar and then in its menu. */
    private static AddNewActivity edit(DiaryDetailActivity detail) {
        Finger.tap(Finger.view(detail, R.id.btn_edit));
        SchoolServerSession.waitUntil(() -> ScreenText.inShownDialog(R.id.btn_edit) != null);
        Finger.tap(ScreenText.inShownDialog(R.id.btn_edit));
        return Finger.next(detail);
    }

    /**
     * From the parent's start: the entry, which names its author, is commented on (the
     * first reply only shows how replies work) and reloads with the comment, and Share offers
     * where to share it; the child's entry of yesterday, not yet confirmed, is confirmed, and read
     * again its Confirm is off, so that a finger's tap on it does nothing.
     */
    @Test
    public void theParentCommentsOnAnEntryConfirmsItAndSharesIt() throws Exception {
        server = new SchoolServerSession();
        DiaryDetailActivity detail = openEntry(Finger.start(server, "91234567", "parent123", 3, "852"));
        assertTrue(server.request("mobile/diary/detail").contains("801"));
        Finger.shown(detail, detail.getString(R.string.author) + "Wong Siu Ming");
        // typed once the entry's first replies are in, so that no late one shows it without the comment
        SchoolServerSession.waitUntil(SchoolServerSession::answered);

        ((EditText) Finger.view(detail, R.id.comment_editText)).setText("Great work");
        Finger.tap(detail.inputBar, "Reply");
        Finger.tap(detail, detail.getString(R.string.confirm));
        assertEquals(0, server.count("mobile/diary/comment"));
        Finger.tap(detail.inputBar, "Reply");
        String comment = server.request("mobile/diary/comment");
        assertTrue(comment, comment.contains("diaryId=801") && comment.contains("content=Great work"));
        // the entry read again shows the comment under the one before it
        Finger.shown(detail, "Great work");
        Finger.shown(detail, "Well done!");

        Finger.tap(Finger.view(detail, R.id.btn_share));
        Finger.shown(detail, "WhatsApp");

        DiaryDetailActivity unconfirmed = openEntry(Finger.start(server, "91234567", "parent123", 3, "852"), "I read a book about rockets.");
        Finger.tap(Finger.view(unconfirmed, R.id.btn_confirm));
        assertTrue(server.request("mobile/diary/confirm").contains("diaryId=802"));
        DiaryDetailActivity again = openEntry(Finger.start(server, "91234567", "parent123", 3, "852"), "I read a book about rockets.");
        View confirm = Finger.view(again, R.id.btn_confirm);
        AssertionError refused = assertThrows(AssertionError.class, () -> Finger.tap(confirm));
        assertTrue(refused.getMessage(), refused.getMessage().endsWith(" is disabled"));
        assertEquals(1, server.count("mobile/diary/confirm"));
    }

    /** A question the user added is deleted, and the list read again no longer holds it. */
    @Test
    public void aDeletedQuestionIsGoneFromTheList() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        Intent intent = new Intent(server.context, DiaryQuestionActivity.class).putExtra("cateId", "11");
        DiaryQuestionActivity questions = Robolectric.buildActivity(DiaryQuestionActivity.class, intent).setup().get();
        ListView list = find(questions.getWindow().getDecorView(), SwipeListView.class);
        SchoolServerSession.waitUntil(() -> list.getAdapter().getCount() == 6);
        int row = 0;
        while (find(list.getAdapter().getView(row, null, list), "Which book are you reading?") == null) {
            row++;
        }
        list.getAdapter().getView(row, null, list).findViewById(R.id.ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
        assertTrue(server.request("mobile/diary/question_del").contains("questionId=102"));
        SchoolServerSession.waitUntil(() -> list.getAdapter().getCount() == 5);

        DiaryQuestionActivity again = Robolectric.buildActivity(DiaryQuestionActivity.class, intent).setup().get();
        ListView listed = find(again.getWindow().getDecorView(), SwipeListView.class);
        SchoolServerSession.waitUntil(() -> listed.getAdapter().getCount() == 5);
        assertNull(find(listed, "Which book are you reading?"));
        assertNotNull(find(listed, "What did you learn today?"));
    }

    @Test
    public void aPickedQuestionGoesBackToTheComposer() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        Intent intent = new Intent(server.context, DiaryQuestionActivity.class).putExtra("cateId", "11");
        DiaryQuestionActivity questions = Robolectric.buildActivity(DiaryQuestionActivity.class, intent).setup().get();
        ListView list = find(questions.getWindow().getDecorView(), SwipeListView.class);
        // [category Study, two questions, category Life, one question] and the footer
        SchoolServerSession.waitUntil(() -> list.getAdapter().getCount() == 6);

        list.performItemClick(null, 1, 0);

        assertTrue(questions.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(questions).getResultCode());
        String picked = shadowOf(questions).getResultIntent().getBundleExtra("bundle").getString("question");
        assertTrue(picked.contains("What did you learn today?"));
    }

    /**
     * From the parent's start: the entry's Edit opens the composer, its question the
     * diary's questions, whose top bar's Add writes a new question into the list, picked for the
     * composer; a question's edit saves it under its own id.
     */
    @Test
    public void theQuestionsTopBarAddWritesANewQuestionIntoTheList() throws Exception {
        server = new SchoolServerSession();
        AddNewActivity composer = edit(openEntry(Finger.start(server, "91234567", "parent123", 3, "852")));
        Finger.tap(Finger.view(composer, R.id.textview_question));
        DiaryQuestionActivity questions = Finger.next(composer);
        Finger.shown(questions, "Which book are you reading?");

        Finger.tap(Finger.view(questions, R.id.navbar_top_right_text));
        BlankActivity editor = Finger.next(questions);
        ((EditText) Finger.view(editor, R.id.etext_question)).setText("What did you build today?");
        Finger.tap(editor, "Save");
        assertTrue(server.request("mobile/diary/question_edit").contains("question=What did you build today?"));
        Finger.back(questions, editor);
        assertEquals("112", new JSONObject(shadowOf(editor).getResultIntent().getStringExtra("question")).getString("id"));
        Finger.shown(questions, "What did you build today?");

        // editing a question sends its id and comes back as that question, changed in place
        ListView list = find(questions.getWindow().getDecorView(), SwipeListView.class);
        Finger.tap(Finger.row(list, "Which book are you reading?").findViewById(R.id.layout_edit));
        BlankActivity changing = Finger.next(questions);
        ((EditText) Finger.view(changing, R.id.etext_question)).setText("Which book did you finish?");
        Finger.tap(changing, "Save");
        SchoolServerSession.waitUntil(() -> server.count("mobile/diary/question_edit") == 2);
        assertTrue(server.request("mobile/diary/question_edit").contains("qid=102"));
        Finger.back(questions, changing);
        Finger.shown(questions, "Which book did you finish?");

        Finger.tap(questions, "What did you build today?");
        Finger.back(composer, questions);
        Finger.shown(composer, "What did you build today?");
    }

    /** From the parent's start: a question deleted stays gone when another is added after it. */
    @Test
    public void aDeletedQuestionStaysGoneWhenAnotherIsAdded() throws Exception {
        server = new SchoolServerSession();
        AddNewActivity composer = edit(openEntry(Finger.start(server, "91234567", "parent123", 3, "852")));
        Finger.tap(Finger.view(composer, R.id.textview_question));
        DiaryQuestionActivity questions = Finger.next(composer);
        Finger.shown(questions, "Which book are you reading?");
        ListView list = find(questions.getWindow().getDecorView(), SwipeListView.class);
        Finger.tap(Finger.row(list, "Which book are you reading?").findViewById(R.id.ll));
        SchoolServerSession.waitUntil(() -> ScreenText.inShownDialog(R.id.left_btn) != null);
        Finger.tap(ScreenText.inShownDialog(R.id.left_btn));
        assertTrue(server.request("mobile/diary/question_del").contains("questionId=102"));

        Finger.tap(Finger.view(questions, R.id.navbar_top_right_text));
        BlankActivity editor = Finger.next(questions);
        ((EditText) Finger.view(editor, R.id.etext_question)).setText("What did you build today?");
        Finger.tap(editor, "Save");
        Finger.back(questions, editor);
        Finger.shown(questions, "What did you build today?");
        assertNull(find(list, "Which book are you reading?"));
    }

    /**
     * From the app's start: the student writes today's entry from the diary's prompt,
     * and the diary shows it, after its finish dialog, as it does when it is opened again, where
     * the entry names its author; the parent's entry, written from the Diary tab, is the child's,
     * whose diary shows it.
     */
    @Test
    public void anEntryWrittenFromTheDiaryShowsInTheDiary() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        AddFragActivity diary = Finger.function(main, "Growth diary");
        Finger.tap(diary, "Write today's diary");
        AddNewActivity entry = Finger.next(diary);
        ((EditText) Finger.view(entry, R.id.editview)).setText("We planted sunflowers & beans.");
        Finger.tap(Finger.view(entry, R.id.addnew_commit));
        assertTrue(server.request("mobile/diary/create").contains("diary.user.id=2001"));
        // the share sheet (after its first-time tip) closes the composer
        Finger.shown(entry, entry.getString(R.string.account_share_tips));
        Finger.tap(entry, entry.getString(R.string.confirm));
        Finger.tap(entry, entry.getString(R.string.cancel));
        Finger.back(diary, entry);
        // the diary's finish dialog, a window that shows
        Finger.shown(diary, diary.getString(R.string.diary_finish_done));
        Finger.shown(diary, "We planted sunflowers & beans.");

        AddFragActivity again = Finger.function(main, "Growth diary");
        Finger.tap(again, "We planted sunflowers & beans.");
        DiaryDetailActivity detail = Finger.next(again);
        Finger.shown(detail, "We planted sunflowers & beans.");
        Finger.shown(detail, detail.getString(R.string.author) + "Wong Siu Ming");

        MainActivity parent = Finger.start(server, "91234567", "parent123", 3, "852");
        Finger.tap(parent, "Diary");
        Finger.tap(parent, "Write today's diary");
        AddNewActivity parentEntry = Finger.next(parent);
        ((EditText) Finger.view(parentEntry, R.id.editview)).setText("Ming read two chapters with us.");
        Finger.tap(Finger.view(parentEntry, R.id.addnew_commit));
        SchoolServerSession.waitUntil(() -> server.count("mobile/diary/create") == 2);
        assertTrue(server.request("mobile/diary/create").contains("diary.user.id=2001"));
        MainActivity child = Finger.start(server, "student1", "student123", 2, null);
        Finger.shown(Finger.function(child, "Growth diary"), "Ming read two chapters with us.");
    }

    /**
     * From a message, from the app's start: the student adds the class's message of two
     * days ago to the diary, which then shows that day with its entry.
     */
    @Test
    public void aMessageAddedToTheDiaryShowsOnItsDayInTheDiary() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        AddFragActivity messages = Finger.function(main, "Messages");
        Finger.shown(messages, "Remember to bring your library books");
        ListView rows = ((com.utils.widget.FullListView) Finger.view(messages, R.id.listView)).getPrototype();
        Finger.tap(Finger.row(rows, "Remember to bring your library books").findViewById(R.id.btn_add_diary));
        Finger.tap(messages, messages.getString(R.string.add_to_diary));
        AddNewActivity entry = Finger.next(messages);
        Finger.tap(Finger.view(entry, R.id.addnew_commit));
        assertTrue(server.request("mobile/diary/create").contains("diary_date=" + java.time.LocalDate.now().minusDays(2)));
        Finger.tap(entry, entry.getString(R.string.confirm));
        Finger.tap(entry, entry.getString(R.string.cancel));
        Finger.back(messages, entry);

        AddFragActivity diary = Finger.function(main, "Growth diary");
        Finger.shown(diary, "Remember to bring your library books");
    }

    /** From an entry's page: the author edits it, picks its subject, and saves the edit. */
    @Test
    public void theAuthorEditsAnEntryAndSavesItWithASubject() throws Exception {
        server = new SchoolServerSession().signIn("student1", "student123", 2, null);
        Intent intent = new Intent(server.context, DiaryDetailActivity.class).putExtra("id", "801");
        DiaryDetailActivity detail = Robolectric.buildActivity(DiaryDetailActivity.class, intent).setup().get();
        View edit = detail.navBar.findViewById(R.id.btn_edit);
        SchoolServerSession.waitUntil(() -> edit.getVisibility() == View.VISIBLE);
        edit.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_edit).performClick();
        AddNewActivity editor = Robolectric.buildActivity(AddNewActivity.class, next(detail, AddNewActivity.class)).setup().get();

        editor.findViewById(R.id.group_sub).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        SelectSubjectActivity subjects = Robolectric.buildActivity(SelectSubjectActivity.class, pick).setup().get();
        SchoolServerSession.waitUntil(() -> find(subjects.getWindow().getDecorView(), "Mathematics") != null);
        assertTrue(clickRow(subjects.getWindow().getDecorView(), "Mathematics"));
        subjects.findViewById(R.id.navbar_top_right_text).performClick();
        assertTrue(subjects.isFinishing());
        shadowOf(editor).receiveResult(pick, shadowOf(subjects).getResultCode(), shadowOf(subjects).getResultIntent());

        ((EditText) editor.findViewById(R.id.editview)).setText("We measured the beans.");
        editor.findViewById(R.id.addnew_commit).performClick();
        String saved = server.request("mobile/diary/create");
        assertTrue(saved, saved.contains("id=801") && saved.contains("subject_ids=2") && saved.contains("measured"));
    }

    /**
     * The time spent, from the app's start: an entry written in a category with a time spent,
     * edited and saved again, keeps the time it was written with.
     */
    @Test
    public void anEditedEntryKeepsItsTimeSpent() throws Exception {
        server = new SchoolServerSession();
        MainActivity main = Finger.start(server, "student1", "student123", 2, null);
        AddFragActivity diary = Finger.function(main, "Growth diary");
        Finger.tap(diary, "Write today's diary");
        AddNewActivity entry = Finger.next(diary);
        Finger.tap(Finger.view(entry, R.id.group_top));
        AddNewEventActivity categories = Finger.next(entry);
        Finger.tap(categories, "Sports");
        Finger.back(entry, categories);
        ((EditText) Finger.view(entry, R.id.editview)).setText("We ran the relay.");
        Finger.tap(Finger.view(entry, R.id.addnew_commit));
        assertTrue(server.request("mobile/diary/create").contains("time_length=1"));
        Finger.tap(entry, entry.getString(R.string.confirm));
        Finger.tap(entry, entry.getString(R.string.cancel));
        Finger.back(diary, entry);

        AddFragActivity again = Finger.function(main, "Growth diary");
        Finger.tap(again, "We ran the relay.");
        DiaryDetailActivity detail = Finger.next(again);
        View edit = detail.navBar.findViewById(R.id.btn_edit);
        SchoolServerSession.waitUntil(() -> edit.getVisibility() == View.VISIBLE);
        Finger.tap(edit);
        Finger.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_edit));
        AddNewActivity editor = Finger.next(detail);
        Finger.tap(Finger.view(editor, R.id.addnew_commit));
        String saved = server.request("mobile/diary/create", 1);
        assertTrue(saved, saved.contains("time_length=1"));
    }
}
