/*
 * Splits the items of a ListAdapter into pages of rows × columns cells inside a ViewPager.
 * setAdapter installs the internal GridPagerAdapter, which builds each page from nested
 * LinearLayouts on demand. A DataSetObserver forwards list changes to the pager, and since
 * getItemPosition always reports POSITION_NONE, every change or grid resize rebuilds all pages.
 * Taps on a cell report the item's position in the ListAdapter.
 */
package com.utils.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * 分页的网格：每页 rows 行 columns 列，格子视图由 ListAdapter 提供，左右滑动翻页
 */
public class GridViewPager extends ViewPager {

    /**
     * 点击格子，position 为在 ListAdapter 里的位置
     */
    public interface OnGridItemClickListener {
        void onItemClick(int position);
    }

    /**
     * setGridSize keeps both at least 1, so pageSize is never zero.
     */
    private int rows = 1;
    private int columns = 1;
    private ListAdapter adapter;
    private OnGridItemClickListener itemClickListener;
    private final GridPagerAdapter pagerAdapter = new GridPagerAdapter();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            pagerAdapter.notifyDataSetChanged();
        }
    };

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 每页几行几列 */
    public void setGridSize(int rows, int columns) {
        this.rows = Math.max(1, rows);
        this.columns = Math.max(1, columns);
        pagerAdapter.notifyDataSetChanged();
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering first stops changes in a replaced adapter from rebuilding this pager.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // The pager always shows the internal adapter; the ListAdapter only supplies cell views to
        // it.
        super.setAdapter(pagerAdapter);
    }

    public void setOnItemClick(OnGridItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private int pageSize() {
        return rows * columns;
    }

    /** 高度不固定时按第一页的高度 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an exact height, the first page is measured with unbounded height and that
        // height becomes exact for the pager.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && getChildCount() > 0) {
            View page = getChildAt(0);
            page.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(page.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private class GridPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (adapter == null || adapter.getCount() == 0) {
                return 0;
            }
            // Ceiling division: 10 items on a 2×4 grid gives (10 + 7) / 8 = 2 pages.
            return (adapter.getCount() + pageSize() - 1) / pageSize();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int page) {
            LinearLayout pageView = new LinearLayout(container.getContext());
            pageView.setOrientation(LinearLayout.VERTICAL);
            for (int r = 0; r < rows; r++) {
                LinearLayout row = new LinearLayout(container.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                for (int c = 0; c < columns; c++) {
                    // Row-major index across pages: page 1, row 0, column 1 with 4 columns gives 8
                    // + 0 + 1 = 9.
                    final int position = page * pageSize() + r * columns + c;
                    View cell;
                    if (position < adapter.getCount()) {
                        // No view is recycled; every page build asks for a fresh cell.
                        cell = adapter.getView(position, null, row);
                        cell.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (itemClickListener != null) {
                                    itemClickListener.onItemClick(position);
                                }
                            }
                        });
                    } else {
                        // An empty filler keeps the last page's cells at the same width as full
                        // pages.
                        cell = new View(container.getContext());
                    }
                    // Zero width with weight 1 splits each row equally among columns.
                    row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
                pageView.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            container.addView(pageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
