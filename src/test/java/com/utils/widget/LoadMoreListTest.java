package com.utils.widget;

import static com.calberio.ai.ScreenText.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.R;
import com.calberio.ai.SchoolServerSession;
import com.calberio.ai.commentbank.CommentBankCache;
import com.calberio.ai.commentbank.overview.sticker.OverViewStickerFragment;
import com.calberio.ai.commentbank.overview.sticker.OverViewStickerStuActivity;
import com.calberio.ai.commentbank.student.CommentBankStuIndexActivity;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A list that loads more: the student's sticker records (comment bank, "my awards") ask for the
 * next page when the list is scrolled to its end, and that page's rows follow the first page's.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadMoreListTest {

    private static final String STICKERS = "mobile/commentbank/stat/user/report/sticker_list";

    private SchoolServerSession server;

    @After
    public void stop() throws InterruptedException {
        SchoolServerSession.settle();
        server.stop();
        CommentBankCache.yearList = null;
        CommentBankCache.currentYear = null;
        CommentBankCache.currentClass = null;
        CommentBankCache.currentStudent = null;
    }

    @Test
    public void theStickerListLoadsItsSecondPageAtItsEnd() throws Exception {
        server = new SchoolServerSession(STICKERS, page(1)).signIn("student1", "student123", 2, null);
        CommentBankStuIndexActivity index = Robolectric.buildActivity(CommentBankStuIndexActivity.class).setup().get();
        SchoolServerSession.waitUntil(() -> {
            View entry = index.findViewById(R.id.zs_my_layout);
            return entry != null && entry.getVisibility() == View.VISIBLE && CommentBankCache.yearList != null;
        });
        index.findViewById(R.id.my_award_layout).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        OverViewStickerStuActivity awards = Robolectric.buildActivity(OverViewStickerStuActivity.class, next).setup().get();
        SchoolServerSession.waitUntil(() -> stickers(awards) != null);
        RecyclerView list = find(stickers(awards).getView(), RecyclerView.class);
        RecyclerArrayAdapter<?> adapter = (RecyclerArrayAdapter<?>) list.getAdapter();
        SchoolServerSession.waitUntil(() -> adapter.getCount() == 20);
        // The first page fills the list, so its end is not on screen and nothing more is asked.
        SchoolServerSession.settle();
        assertEquals(1, server.count(STICKERS));

        // The stand-in empties a later page's top-level lists only; these rows lie under "page".
        server.put(STICKERS, page(2));
        list.scrollToPosition(adapter.getItemCount() - 1);
        SchoolServerSession.waitUntil(() -> adapter.getCount() == 40);
        assertTrue(server.request(STICKERS).contains("page=2"));
        list.scrollToPosition(30);
        SchoolServerSession.waitUntil(() -> list.findViewHolderForAdapterPosition(30) != null);
        TextView title = list.findViewHolderForAdapterPosition(30).itemView.findViewById(R.id.title_tv);
        assertEquals("Sticker 31", title.getText().toString());
    }

    /** Twenty records, numbered from the page's first. */
    private static String page(int number) {
        StringBuilder records = new StringBuilder();
        for (int i = (number - 1) * 20 + 1; i <= number * 20; i++) {
            records.append(records.length() == 0 ? "" : ",").append("{\"stickerId\":\"").append(i)
                    .append("\",\"stickerName\":\"Sticker ").append(i).append("\",\"typeName\":\"Praise\",\"teacherCount\":\"1\"}");
        }
        return "{\"page\":{\"records\":[" + records + "]}}";
    }

    private static Fragment stickers(OverViewStickerStuActivity awards) {
        for (Fragment f : awards.getSupportFragmentManager().getFragments()) {
            if (f instanceof OverViewStickerFragment && f.getView() != null) {
                return f;
            }
        }
        return null;
    }
}
