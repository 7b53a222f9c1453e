/*
 * Adapter whose positions run headers, then data rows from mObjects, then footers, then at most
 * one trailing slot for the more or no-more footer. Header and footer view types are negative
 * offsets from fixed bases, so creation and binding recover the list index from the type alone.
 * Binding the trailing slot in the more state fires onLoadMore once and marks loading; addAll or
 * stopMore end loading and choose the next state, and clear resets it. In grid and staggered
 * layouts, non-data rows span the full width.
 */
package com.utils.widget.ycrefreshviewlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;
import com.utils.widget.ycrefreshviewlib.inter.FooterViewCreator;
import com.utils.widget.ycrefreshviewlib.inter.OnFooterListener;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 以 List 为数据源的 RecyclerView 适配器：头部、数据行、底部，以及“加载更多 / 没有更多”底部
 * <p>
 * 子类覆盖 OnCreateViewHolder 返回 ViewHolder，需要多种行时覆盖 getViewType。
 * setMore 之后，“加载更多”底部显示出来时回调 onLoadMore；addAll 加入空列表（或 stopMore）表示没有更多，
 * 改为显示 setNoMore 的底部。
 *
 * @param <T> 行数据类型
 */
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    /**
     * Header i has type TYPE_HEADER - i and footer i has TYPE_FOOTER - i, so header 2 is -100002
     * and footer 1 is -200001. The ranges stay apart while there are fewer than 100000 headers,
     * and types returned by getViewType must stay out of them.
     */
    private static final int TYPE_HEADER = -100000;
    private static final int TYPE_FOOTER = -200000;
    private static final int TYPE_MORE = -300000;

    /** 加载更多的状态 */
    private static final int MORE_NONE = 0;
    private static final int MORE_LOADING = 1;
    private static final int MORE_NO_MORE = 2;

    protected Context context;
    protected List<T> mObjects = new ArrayList<>();

    private final List<FooterViewCreator> headers = new ArrayList<>();
    private final List<FooterViewCreator> footers = new ArrayList<>();

    private int moreLayout = 0;
    private View moreView;
    private OnLoadMoreListener loadMoreListener;
    private int noMoreLayout = 0;
    private View noMoreView;
    private OnFooterListener footerListener;
    /**
     * MORE_NONE until the footer is bound, MORE_LOADING while waiting for a page, and MORE_NO_MORE
     * after an empty page or stopMore.
     */
    private int moreState = MORE_NONE;
    /** 加载更多已回调、还没等到数据 */
    private boolean loadingMore = false;

    private OnItemClickListener2 itemClickListener2;
    private OnItemClickListener itemClickListener;

    public RecyclerArrayAdapter(Context context) {
        this.context = context;
    }

    // ---------------------------------------------------------------- 子类覆盖

    /** 建一行的 ViewHolder */
    public abstract RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    /** 数据行的类型（默认都是 0） */
    public int getViewType(int position) {
        return 0;
    }

    // ---------------------------------------------------------------- RecyclerView.Adapter

    @Override
    public int getItemCount() {
        return headers.size() + mObjects.size() + footers.size() + (hasMoreFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            return TYPE_HEADER - position;
        }
        int index = position - headers.size();
        if (index < mObjects.size()) {
            return getViewType(index);
        }
        index -= mObjects.size();
        if (index < footers.size()) {
            return TYPE_FOOTER - index;
        }
        return TYPE_MORE;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The checks run from the lowest base upward, because footer types are also at or below
        // TYPE_HEADER and TYPE_MORE is below both. Testing the header range first would send
        // footer -200001 to headers.get(100001). The more slot gets an empty FrameLayout that
        // bindMore fills.
        if (viewType == TYPE_MORE) {
            return new RecyclerViewHolder(new FrameLayout(parent.getContext()));
        }
        if (viewType <= TYPE_FOOTER) {
            return new RecyclerViewHolder(fullWidth(footers.get(TYPE_FOOTER - viewType).onCreateView(parent)));
        }
        if (viewType <= TYPE_HEADER) {
            return new RecyclerViewHolder(fullWidth(headers.get(TYPE_HEADER - viewType).onCreateView(parent)));
        }
        // Any type above TYPE_HEADER is a data row and is left to the subclass.
        return OnCreateViewHolder(parent, viewType);
    }

    /** 头部、底部视图没有布局参数时（不带 parent inflate 的）占满列表宽度 */
    private static View fullWidth(View view) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_MORE) {
            bindMore((FrameLayout) holder.itemView);
            return;
        }
        if (viewType <= TYPE_FOOTER) {
            footers.get(TYPE_FOOTER - viewType).onBindView(holder.itemView);
            return;
        }
        if (viewType <= TYPE_HEADER) {
            headers.get(TYPE_HEADER - viewType).onBindView(holder.itemView);
            return;
        }
        // The data index is the adapter position minus the header count: with 2 headers, position
        // 5 binds mObjects.get(3).
        final int index = position - headers.size();
        // 行点击先设，ViewHolder 在 setData 里给整行设的点击（如评论卡片打开详情）会取代它
        if (itemClickListener2 != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the holder for its position when the click happens instead of using the
                    // bound index; a negative value is ignored.
                    int dataPosition = holder.getDataPosition();
                    if (dataPosition >= 0) {
                        itemClickListener2.onItemClick(dataPosition);
                    }
                }
            });
        }
        holder.setData(mObjects.get(index));
    }

    /** 网格布局里头部、底部占满一行 */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            final GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            // Wraps the grid's existing span lookup: headers, footers and the trailing slot take
            // every span, while data rows keep the span they had before.
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int index = position - headers.size();
                    if (index < 0 || index >= mObjects.size()) {
                        return grid.getSpanCount();
                    }
                    return lookup.getSpanSize(position);
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Staggered grids have no span lookup, so each non-data row is marked full span when its
        // view attaches.
        int position = holder.getLayoutPosition();
        int index = position - headers.size();
        if ((index < 0 || index >= mObjects.size())
                && holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    // ---------------------------------------------------------------- 加载更多 / 没有更多

    private boolean hasMoreFooter() {
        // With no data there is no trailing slot, so an empty list never triggers load more by
        // itself; the caller has to add the first page.
        if (mObjects.isEmpty()) {
            return false;
        }
        // The no-more state needs a no-more layout or view; the other states need a more layout or
        // view and also a listener.
        if (moreState == MORE_NO_MORE) {
            return noMoreLayout != 0 || noMoreView != null;
        }
        return (moreLayout != 0 || moreView != null) && loadMoreListener != null;
    }

    private void bindMore(FrameLayout container) {
        container.removeAllViews();
        if (moreState == MORE_NO_MORE) {
            // A supplied view is reused after being detached from its previous container, since a
            // view can have only one parent; without one, the layout is inflated again on each
            // bind.
            View view = noMoreView;
            if (view == null) {
                view = LayoutInflater.from(container.getContext()).inflate(noMoreLayout, container, false);
            } else if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (footerListener != null) {
                        footerListener.onFooterClick();
                    }
                }
            });
            container.addView(view);
            // onFooterShow fires on every bind of the no-more footer and is paired with
            // onFooterHide when that view detaches.
            if (footerListener != null) {
                footerListener.onFooterShow();
            }
            return;
        }
        View more = moreView;
        if (more == null) {
            more = LayoutInflater.from(container.getContext()).inflate(moreLayout, container, false);
        } else if (more.getParent() instanceof ViewGroup) {
            ((ViewGroup) more.getParent()).removeView(more);
        }
        container.addView(more);
        // “加载更多”出现在屏幕上：开始加载下一页
        if (!loadingMore && loadMoreListener != null) {
            // loadingMore stops repeat calls if the footer is bound again before the page arrives;
            // addAll, stopMore and clear reset it.
            loadingMore = true;
            moreState = MORE_LOADING;
            // Posted so the listener runs after the current bind finishes; a listener that adds
            // data and notifies the adapter would otherwise do so while RecyclerView is still
            // laying out.
            container.post(new Runnable() {
                @Override
                public void run() {
                    loadMoreListener.onLoadMore();
                }
            });
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder.getItemViewType() == TYPE_MORE && moreState == MORE_NO_MORE && footerListener != null) {
            footerListener.onFooterHide();
        }
    }

    /** 设置“加载更多”底部的布局和回调 */
    public void setMore(int layoutRes, OnLoadMoreListener listener) {
        this.moreLayout = layoutRes;
        this.loadMoreListener = listener;
    }




    /** 用现成的视图作“加载更多”底部；null 时底部不占高度，滑到底照样加载 */
    public void setMoreView(View view, OnLoadMoreListener listener) {
        // The empty placeholder view keeps hasMoreFooter true, so loading still triggers.
        this.moreView = view != null ? view : new View(context);
        this.loadMoreListener = listener;
    }

    /** 设置“没有更多”底部的布局 */
    public void setNoMore(int layoutRes) {
        this.noMoreLayout = layoutRes;
    }



    /**
     * Sets the no-more layout together with the listener that receives its show, hide and click
     * events.
     */
    public void setNoMore(int layoutRes, OnFooterListener listener) {
        this.noMoreLayout = layoutRes;
        this.footerListener = listener;
    }

    /**
     * A supplied view takes priority over any no-more layout in bindMore.
     */
    public void setNoMore(View view, OnFooterListener listener) {
        this.noMoreView = view;
        this.footerListener = listener;
    }

    /** 没有更多数据了：不再回调加载更多，显示“没有更多”底部 */
    public void stopMore() {
        loadingMore = false;
        moreState = MORE_NO_MORE;
        // Uses a full refresh because the trailing slot may appear, disappear or change kind.
        notifyDataSetChanged();
    }

    // ---------------------------------------------------------------- 头部 / 底部

    public void addHeader(FooterViewCreator creator) {
        // Headers and footers keep insertion order; each one's creator is found by index from its
        // view type.
        headers.add(creator);
        notifyDataSetChanged();
    }


    public void addFooter(FooterViewCreator creator) {
        footers.add(creator);
        notifyDataSetChanged();
    }


    public int getHeaderCount() {
        return headers.size();
    }

    public void removeAllHeaders() {
        headers.clear();
        notifyDataSetChanged();
    }

    // ---------------------------------------------------------------- 点击

    public void setOnItemClickListener(OnItemClickListener2 listener) {
        this.itemClickListener2 = listener;
    }



    /** 行或行内子视图的点击：由 ViewHolder 通过 getOnItemClickListener() 取到它，在自己的视图上回调（适配器不给整行设它） */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }


    public OnItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }


    // ---------------------------------------------------------------- 数据

    public Context getContext() {
        return context;
    }


    /** 数据行数（不含头部、底部） */
    public int getCount() {
        return mObjects.size();
    }

    public T getItem(int position) {
        return mObjects.get(position);
    }


    /**
     * Returns the live list, not a copy; changes made through it are not reported to RecyclerView.
     */
    public List<T> getAllData() {
        return mObjects;
    }




    /** 追加一页数据（元素是 T）；空页表示没有更多 */
    @SuppressWarnings("unchecked")
    public void addAll(Collection<?> collection) {
        loadingMore = false;
        // A null or empty page switches to no-more. Otherwise the items are appended and the state
        // goes back to MORE_NONE, so the next bind of the footer loads again.
        if (collection == null || collection.isEmpty()) {
            moreState = MORE_NO_MORE;
        } else {
            for (Object item : collection) {
                mObjects.add((T) item);
            }
            moreState = MORE_NONE;
        }
        notifyDataSetChanged();
    }

    public void addAll(T[] items) {
        // A null array counts as an empty page, which means no more.
        addAll(items == null ? null : Arrays.asList(items));
    }




    /** 接在已有的行后面加一页数据，同 addAll；从头显示时调用方先 clear() */
    public void setData(Collection<?> collection) {
        addAll(collection);
    }



    public void remove(T item) {
        // Removes the first element that equals item, as List.remove(Object) does.
        mObjects.remove(item);
        notifyDataSetChanged();
    }

    /** 清空数据，重新开始加载更多 */
    public void clear() {
        // Also resets the loading state; with the list now empty, the trailing slot disappears
        // until data is added.
        mObjects.clear();
        loadingMore = false;
        moreState = MORE_NONE;
        notifyDataSetChanged();
    }
}
