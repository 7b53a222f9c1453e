/*
 * A ScrollView that holds one vertical LinearLayout of fixed-height text rows. setItems pads the
 * list with offset blank rows at each end and builds one row per entry. onMeasure fixes the height
 * at 2 × offset + 1 rows, so the row offset rows down from the top is the middle row, and
 * dispatchDraw frames it with two lines. When a touch ends, a delayed task rounds the scroll
 * position to a whole row, scrolls there and selects it. setOffset only takes effect at the next
 * setItems, because the padding is added there. selectedIndex counts the padding rows.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of texts. offset empty rows above and below let the first and last items
 * reach the middle row, which holds the selected item between two lines. The index reported is
 * counted with the offset: the first item is reported as offset.
 */
public class ScrollWheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private final LinearLayout container;
    private final List<String> items = new ArrayList<>();
    private final Paint linePaint = new Paint();
    private int offset = 1;
    private int itemHeight;
    /**
     * The start value 1 matches the default offset of 1, which points at the first real item.
     */
    private int selectedIndex = 1;
    private int normalSize = 15, selectedSize = 20;
    private int normalColor = 0xFF999999, selectedColor = 0xFF000000;
    private OnWheelViewListener listener;

    public ScrollWheelView(Context context) {
        this(context, null);
    }

    public ScrollWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);
        linePaint.setStrokeWidth(2);
        // 40 dp in pixels; every row and the measured height are multiples of this.
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTextSizes(int normal, int selected) {
        normalSize = normal;
        selectedSize = selected;
    }

    public void setTextColors(int normal, int selected) {
        normalColor = normal;
        selectedColor = selected;
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> list) {
        items.clear();
        // With offset 1 and the list [a, b, c], items becomes ["", a, b, c, ""].
        for (int i = 0; i < offset; i++) items.add("");
        items.addAll(list);
        for (int i = 0; i < offset; i++) items.add("");
        container.removeAllViews();
        for (String item : items) {
            TextView tv = new TextView(getContext());
            tv.setText(item);
            tv.setGravity(Gravity.CENTER);
            container.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
        }
        refreshItems();
    }

    /** Selects the item at position of the list given (without the offset rows). */
    public void setSeletion(int position) {
        select(position + offset);
        // Posted so the scroll runs after layout. Scrolling (selectedIndex − offset) rows down
        // puts that item in the middle: with offset 1 and position 2, selectedIndex is 3 and
        // scrollY is 2 × itemHeight.
        post(() -> scrollTo(0, (selectedIndex - offset) * itemHeight));
    }

    public int getSeletedIndex() {
        // Subtracting the offset gives the position in the list passed to setItems.
        return selectedIndex - offset;
    }

    private void select(int index) {
        // The clamp keeps selection on real items. With offset 1 and three items, size is 5 and
        // the index lies in 1..3. With an empty list it lands on offset, a blank row, and the
        // listener gets an empty string.
        int max = items.size() - offset - 1;
        selectedIndex = Math.max(offset, Math.min(index, max));
        refreshItems();
        // Before setItems the list is empty and selectedIndex equals offset, which is not below
        // size 0, so no callback is made.
        if (listener != null && selectedIndex < items.size()) {
            listener.onSelected(selectedIndex, items.get(selectedIndex));
        }
    }

    private void refreshItems() {
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView tv = (TextView) container.getChildAt(i);
            boolean selected = i == selectedIndex;
            tv.setTextSize(selected ? selectedSize : normalSize);
            tv.setTextColor(selected ? selectedColor : normalColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to exactly (2 × offset + 1) rows whatever the parent offers: with
        // offset 1 that is three rows, 120 dp.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The ScrollView handles the gesture first, including any fling, before the snap is
        // scheduled.
        boolean handled = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // Once the finger lifts, the row nearest the middle is snapped to and selected.
            postDelayed(() -> {
                // The scroll position is read 200 ms after the finger lifts. With itemHeight 80 px
                // and scrollY 130, 1.625 rounds to row 2, so the view scrolls to 160 and selects
                // index 2 + offset.
                int row = Math.round(getScrollY() / (float) itemHeight);
                smoothScrollTo(0, row * itemHeight);
                select(row + offset);
            }, 200);
        }
        return handled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The canvas moves with the scroll, so adding getScrollY keeps both lines at the same
        // place on screen, around the middle row.
        int top = getScrollY() + offset * itemHeight;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }
}
