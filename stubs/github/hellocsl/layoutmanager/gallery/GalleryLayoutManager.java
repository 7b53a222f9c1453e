// Stand-in for GalleryLayoutManager (github.hellocsl.layoutmanager.gallery): lays items in a row or column with the first and last centrable, snaps to the centre item, transforms items by their distance from the centre and reports the centre one.
package github.hellocsl.layoutmanager.gallery;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class GalleryLayoutManager extends LinearLayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private RecyclerView recyclerView;
    private ItemTransformer itemTransformer;
    private OnItemSelectedListener onItemSelectedListener;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public interface ItemTransformer {
        /** fraction: the item's distance from the centre, in item sizes (0 at the centre). */
        void transformItem(GalleryLayoutManager layoutManager, View item, float fraction);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(RecyclerView recyclerView, View item, int position);
    }

    public GalleryLayoutManager(int orientation) {
        super(null, orientation, false);
    }

    public void attach(RecyclerView view) {
        recyclerView = view;
        view.setLayoutManager(this);
        view.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(child);
                int last = state.getItemCount() - 1;
                if (position != 0 && position != last) return;
                boolean horizontal = getOrientation() == HORIZONTAL;
                int room = horizontal ? parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()
                        : parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
                int edge = Math.max(0, (room - childSize(child, room, horizontal)) / 2);
                if (horizontal) outRect.set(position == 0 ? edge : 0, 0, position == last ? edge : 0, 0);
                else outRect.set(0, position == 0 ? edge : 0, 0, position == last ? edge : 0);
            }
        });
        view.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(view);
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) selectCentre();
            }
        });
    }

    private static int childSize(View child, int room, boolean horizontal) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int size = horizontal ? lp.width : lp.height;
        if (size >= 0) return size;
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) return room;
        int spec = View.MeasureSpec.makeMeasureSpec(room, View.MeasureSpec.AT_MOST);
        int other = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        child.measure(horizontal ? spec : other, horizontal ? other : spec);
        return horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
    }

    public void setItemTransformer(ItemTransformer transformer) {
        itemTransformer = transformer;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        transformItems();
        if (selectedPosition == RecyclerView.NO_POSITION && recyclerView != null) recyclerView.post(this::selectCentre);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        transformItems();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        transformItems();
        return scrolled;
    }

    private void transformItems() {
        if (itemTransformer == null) return;
        boolean horizontal = getOrientation() == HORIZONTAL;
        float centre = horizontal ? getWidth() / 2f : getHeight() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float size = horizontal ? child.getWidth() : child.getHeight();
            if (size == 0) continue;
            float childCentre = horizontal ? (child.getLeft() + child.getRight()) / 2f : (child.getTop() + child.getBottom()) / 2f;
            itemTransformer.transformItem(this, child, (childCentre - centre) / size);
        }
    }

    private void selectCentre() {
        View centre = snapHelper.findSnapView(this);
        if (centre == null) return;
        int position = getPosition(centre);
        if (position == selectedPosition) return;
        selectedPosition = position;
        if (onItemSelectedListener != null) onItemSelectedListener.onItemSelected(recyclerView, centre, position);
    }
}
