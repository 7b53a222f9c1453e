package com.utils.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.calberio.ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The tag cloud of the search screens: tags wrap into rows and a tap reports the tag's position. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowLayoutTest {

    @Test
    public void tagsWrapIntoRowsAndReportTheTappedOne() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals("Calberio", context.getString(R.string.app_name));
        FlowLayout flow = new FlowLayout(context);
        List<Integer> clicked = new ArrayList<>();
        flow.setAdapter(new FlowLayout.TagAdapter() {
            public int getCount() { return 8; }
            public FlowLayout.TagItem getItem(int position) {
                FlowLayout.TagItem item = new FlowLayout.TagItem();
                item.text = "history tag " + position;
                return item;
            }
            public void onItemClick(int position) { clicked.add(position); }
        });
        flow.refreshItems();
        measureAndLayout(flow, 1000);
        int tagWidth = flow.getChildAt(0).getMeasuredWidth();
        // Room for two tags and the spacing between them: the rows hold two tags each.
        measureAndLayout(flow, 2 * tagWidth + flow.dpToPx(context, 8) + 1);

        assertEquals(8, flow.getChildCount());
        TextView first = (TextView) flow.getChildAt(0);
        View last = flow.getChildAt(7);
        assertEquals("history tag 0", first.getText().toString());
        assertEquals(first.getTop(), flow.getChildAt(1).getTop());
        assertTrue("the third tag starts a new row", flow.getChildAt(2).getTop() > first.getTop());
        assertTrue(flow.getMeasuredHeight() >= last.getBottom());

        last.performClick();
        assertEquals(List.of(7), clicked);
    }

    private static void measureAndLayout(FlowLayout flow, int width) {
        flow.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, width, flow.getMeasuredHeight());
    }
}
