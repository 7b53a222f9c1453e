/*
 * Places children left to right in rows and wraps to a new row when the next child would overflow
 * the width; it can also build tag-style TextView children from a TagAdapter. Style setters must
 * come before refreshItems, because styles are read only when the views are created. onMeasure
 * rebuilds the lines list on each pass, and onLayout then places each Line. Rows are centered
 * unless startWithLeft or widthAverage is set, and widthAverage also stretches each row's children
 * to fill the width.
 */
package com.utils.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 流式布局（根据内容自动决定位置的布局）
 */

public class FlowLayout extends ViewGroup {
    /* 日志标签 */
    public String logTag = FlowLayout.class.getName();
    private Context context;

    /**
     * Passed to setTextSize(float), so 14 means 14sp.
     */
    int textSize;
    int defaultTextColor;
    int cornerRadius;
    int strokeWidth;
    int strokeColor;
    int selectedColor;
    int normalColor;

    /**
     * Text padding for the TextViews that refreshItems creates, separate from this layout's own
     * padding, which measure and layout read through the getPadding methods.
     */
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    /**
     * 装载所有行的容器
     */
    private List<Line> lines = new ArrayList<>();
    /**
     * 当前正在使用的行
     */
    private Line currentLine;
    /**
     * 水平间隔
     */
    private int horizontalSpacing = 10;
    /**
     * 垂直间隔
     */
    private int verticalSpacing = 10;
    /**
     * 标志 从左上角开始放置
     */
    boolean startWithLeft = false;

    /**
     * When true, onLayout keeps the left padding and each Line spreads its leftover width evenly
     * across its children.
     */
    boolean widthAverage;

    public FlowLayout(Context context) {
        super(context);
        init(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Every size here goes through dpToPx, so 5dp at density 2 becomes 10 px; the spacing field
     * defaults of 10 are replaced.
     */
    private void init(Context context) {
        this.context = context;
        cornerRadius = 0;
        textSize = 14;

        paddingLeft = dpToPx(context, 5);
        paddingTop = dpToPx(context, 5);
        paddingRight = dpToPx(context, 5);
        paddingBottom = dpToPx(context, 5);

        strokeWidth = 0;
        strokeColor = Color.GRAY;

        selectedColor = Color.GRAY;
        normalColor = Color.parseColor("#f0f0f0");
        defaultTextColor = Color.parseColor("#000000");


        verticalSpacing = dpToPx(context, 8);
        horizontalSpacing = dpToPx(context, 8);
    }

    /**
     * Truncates the result: 5dp at density 1.5 is 7.5, which gives 7 px.
     */
    public int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dp * metrics.density);
    }

    /**
     * Source for refreshItems: the tag count, the item at each index, and a click callback that
     * receives the tag's index.
     */
    public interface TagAdapter {
        /**
         * @return tag的总数量
         */
        public int getCount();

        /**
         * @param position item在适配器中的位置
         * @return item
         */
        public TagItem getItem(int position);

        public void onItemClick(int position);


    }

    /**
     * Plain holder; its text and background colors are used as given, alongside the layout's
     * stroke and corner settings.
     */
    public static class TagItem {
        public String text;
        public int textColor;
        public int backgroundColor;
    }

    private TagAdapter adapter;

    /**
     * Without an adapter this only logs. Otherwise it removes all children and creates one
     * TextView per item in adapter order, so each click reports that item's index.
     */
    public void refreshItems() {
        if (adapter == null) {
            Log.e(logTag, "\"no implements setAdapter interface\"");
            return;
        }

        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            TagItem tagItem = adapter.getItem(i);
            final TextView textView = new TextView(context);
            textView.setText(tagItem.text);
            textView.setTextColor(tagItem.textColor);
            textView.setTextSize(textSize);
            textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            textView.setGravity(Gravity.CENTER);

            GradientDrawable tagDrawable = new GradientDrawable();
            tagDrawable.setColor(tagItem.backgroundColor);
            tagDrawable.setStroke(strokeWidth, strokeColor);
            tagDrawable.setCornerRadius(cornerRadius);

            GradientDrawable selectedDrawable = new GradientDrawable();
            selectedDrawable.setColor(selectedColor);
            selectedDrawable.setCornerRadius(cornerRadius);

            // States are checked in order: pressed or selected shows a selectedColor fill with no
            // stroke, and anything else falls to the empty state set, which shows the item's
            // background and stroke.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            stateListDrawable.addState(new int[]{}, tagDrawable);
            textView.setBackgroundDrawable(stateListDrawable);

            textView.setClickable(true);
            // Copied into a final local so that the anonymous listener captures this iteration's
            // index.
            final int position = i;
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter is read at click time, so after a later setAdapter, views built
                    // earlier report clicks to the new adapter.
                    FlowLayout.this.adapter.onItemClick(position);

                }
            });
            addView(textView);
        }
    }

    /**
     * selected colors the pressed and selected backgrounds of tags created by the next
     * refreshItems.
     */
    public void setTagColors(int selected, int normal) {
        selectedColor = selected;
        normalColor = normal;

    }

    /**
     * Pixel values, used as given; they take effect at the next measure, and each Line copies the
     * horizontal value when it is created.
     */
    public void setSpacing(int horizontal, int vertical) {
        horizontalSpacing = horizontal;
        verticalSpacing = vertical;
    }


    public void setStrokeStyle(int strokeWidth, int strokeColor) {
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    @Override
    protected void onLayout(boolean onlyChanged, int l, int t, int r, int b) {
        // These locals shadow the tag-padding fields and hold this layout's own padding.
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);

            // This centers each line: with maxWidth 300 and usedWidth 200, the line starts at 50.
            // The layout's left padding only applies when startWithLeft or widthAverage is true.
            if (!startWithLeft && !widthAverage) {
                /**
                 * 居中显示
                 */
                paddingLeft = (int) ((line.maxWidth - line.usedWidth) / 2);
            }

            line.layoutViews(paddingLeft, paddingTop);

            // Rows stack downward: each row starts lineHeight plus verticalSpacing below the top
            // of the previous one.
            paddingTop += line.lineHeight + verticalSpacing;
        }
    }

    /**
     * Packs children greedily: each one goes on the current line if it fits, otherwise it starts a
     * new line. Width is always the spec size, and the height wraps the lines whatever the height
     * mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.lines.clear();
        this.currentLine = null;

        int width = MeasureSpec.getSize(widthMeasureSpec);

        int viewWidth = width - getPaddingLeft() - getPaddingRight();
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            // GONE children are left out of every Line, so onLayout never positions them.
            if (child.getVisibility() == View.GONE) {
                continue;
            } else {
                // measureChild subtracts this layout's padding from the parent specs before
                // measuring the child.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);

                if (currentLine == null) {
                    currentLine = new Line(viewWidth, horizontalSpacing);
                    lines.add(currentLine);
                    currentLine.addView(child);
                } else {
                    if (currentLine.canFit(child)) {
                        currentLine.addView(child);
                    } else {
                        currentLine = new Line(viewWidth, horizontalSpacing);
                        lines.add(currentLine);
                        currentLine.addView(child);
                    }
                }
            }
        }

        // Spacing goes only between rows: rows of 40, 40 and 30 px with 16 px spacing total
        // 40+16+40+16+30 = 142.
        float lineHeightTotal = 0;

        for (int i = 0; i < lines.size(); i++) {
            float lineHeight = lines.get(i).lineHeight;

            lineHeightTotal += lineHeight;

            if (i != 0) {
                lineHeightTotal += verticalSpacing;
            }
        }

        // Adding 0.5 before the int cast rounds to the nearest pixel.
        int wrapHeight = (int) (lineHeightTotal + getPaddingTop() + getPaddingBottom() + 0.5f);
        setMeasuredDimension(width, wrapHeight);
    }

    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * One row of children, built during onMeasure and positioned during onLayout; usedWidth counts
     * the children plus the spacing between them, with no trailing gap.
     */
    class Line {

        /**
         * 用于装载将要被防止出来的子控件
         */
        private List<View> views = new ArrayList<>();
        /**
         * 已经使用的宽度
         */
        private float usedWidth;
        /**
         * 最大可用宽度
         */
        private float maxWidth;
        /**
         * 子控件的高度
         */
        private float lineHeight;

        /**
         * 子控件之间的水平间距
         */
        private float spacing;

        public Line(int viewWidth, int spacing) {
            this.maxWidth = viewWidth;
            this.spacing = spacing;
        }

        /**
         * A first child wider than the row caps usedWidth at maxWidth, so an oversized tag ends up
         * alone on its row with a centering offset of 0. Later children add their width plus one
         * spacing, and lineHeight tracks the tallest child.
         */
        public void addView(View child) {
            int viewsCount = views.size();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            //add the first view
            if (viewsCount == 0) {
                if (childWidth > maxWidth) {
                    usedWidth = maxWidth;
                } else {
                    usedWidth = childWidth;
                }
                lineHeight = childHeight;
            } else {
                usedWidth += childWidth + spacing;
                lineHeight = (lineHeight < childHeight ? childHeight : lineHeight);
            }
            views.add(child);
        }

        /**
         * With maxWidth 300, usedWidth 200 and spacing 16, a 90 px child needs 306 and starts a
         * new row, while an 84 px child fits exactly at 300.
         */
        public boolean canFit(View child) {
            if (views.size() == 0) {
                return true;
            }

            int childWidth = child.getMeasuredWidth();

            if (usedWidth + spacing + childWidth > maxWidth) {
                return false;
            }
            return true;
        }

        /**
         * Every Line gets a child when it is created, so viewCount is never zero. With
         * widthAverage, each child grows by the leftover divided by the child count and is
         * remeasured EXACTLY; for example, 60 px left over among three children adds 20 px each.
         */
        public void layoutViews(int x, int y) {
            int viewCount = views.size();

            // 剩余的宽
            float averageWidth = 0.0f;

            if (maxWidth > usedWidth) {
                averageWidth = (maxWidth - usedWidth) / viewCount;
            }
            if (!widthAverage) averageWidth = 0.0f;
            for (int i = 0; i < viewCount; i++) {
                View child = views.get(i);
                int measureWidth = child.getMeasuredWidth();
                int measureHeight = child.getMeasuredHeight();

                if (averageWidth != 0.0f) {
                    measureWidth = (int) (measureWidth + averageWidth + 0.5f);
                    child.measure(MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));

                    measureWidth = child.getMeasuredWidth();
                    measureHeight = child.getMeasuredHeight();
                }

                // Centers each child vertically in its row: a 30 px child in a 40 px row sits 5 px
                // down.
                int offsetY = (int) (y + (lineHeight - measureHeight) / 2.0f + 0.5f);
                child.layout(x, offsetY, x + measureWidth, offsetY + measureHeight);
                // The next child starts after this child's width plus spacing; any fractional
                // spacing is truncated when it is added to the int.
                x += measureWidth + this.spacing;
            }
        }
    }

    /**
     * Pixels, applied to both tag drawables by the next refreshItems.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void setPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    /**
     * Takes effect at the next layout pass: rows then start at this layout's left padding instead
     * of being centered.
     */
    public void setStartWithLeft(boolean startWithLeft) {
        this.startWithLeft = startWithLeft;
    }

    public void setWidthAvg(boolean avg) {
        this.widthAverage = avg;
    }
}
