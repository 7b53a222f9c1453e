/*
 * TextView that switches between a four-line limit and a 100-line limit. maxLines starts at the
 * collapsed value and is applied in init. setExpandable toggles between the two limits, setMaxLine
 * sets any value, and the setMaxLines override recomputes expanded each time from the field, so
 * isExpanded is true only when the stored limit equals the expanded value.
 */
package com.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class ExpandableTextView extends TextView {

    private static int COLLAPSED_LINES = 4;
    private static int EXPANDED_LINES = 100;
    private int maxLines = COLLAPSED_LINES;

    private boolean expanded = false;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        setMaxLines(maxLines);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getLineCount() <= COLLAPSED_LINES) {
            super.onDraw(canvas);
            return;
        }
        super.onDraw(canvas);
    }


    /**
     * The argument is not read: a view at the collapsed limit goes to 100 lines, and any other
     * limit, including one set by setMaxLine, goes back to four.
     */
    public void setExpandable(boolean expandable) {
        if (maxLines == COLLAPSED_LINES) {
            maxLines = EXPANDED_LINES;
            setMaxLines(maxLines);
            return;
        }
        maxLines = COLLAPSED_LINES;
        setMaxLines(maxLines);
    }

    public void setMaxLine(int line) {
        maxLines = line;
        setMaxLines(maxLines);
    }

    /**
     * Tests the field this.maxLines, not the parameter, so an outside call changes the visible
     * limit but not expanded; setMaxLine and setExpandable assign the field first so both stay in
     * step.
     */
    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        if (this.maxLines == EXPANDED_LINES) {
            expanded = true;
        } else {
            expanded = false;
        }
    }

    // Makes the view clickable and registers the given listener.
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (!isClickable()) {
            setClickable(true);
        }
        super.setOnClickListener(l);
    }
}
