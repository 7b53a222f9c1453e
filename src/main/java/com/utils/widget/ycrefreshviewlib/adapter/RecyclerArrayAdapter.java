package com.utils.widget.ycrefreshviewlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.utils.widget.ycrefreshviewlib.holder.BaseViewHolder;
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
 * 子类覆盖一个建行方法（OnCreateViewHolder、g、onCreateItemHolder、onCreateItemViewHolder、onCreateHolder，
 * 写法不同、作用相同）返回 ViewHolder，需要多种行时覆盖 getViewType（y）。
 * setMore 之后，“加载更多”底部显示出来时回调 onLoadMore；addAll 加入空列表（或 stopMore）表示没有更多，
 * 改为显示 setNoMore 的底部。
 * 部分方法另有一个短名字（U、Y、i、n、v、w、e0、f0、l、o），是同一个方法。
 *
 * @param <T> 行数据类型
 */
public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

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
    private int moreState = MORE_NONE;
    /** 加载更多已回调、还没等到数据 */
    private boolean loadingMore = false;

    private OnItemClickListener2 itemClickListener2;
    private OnItemClickListener itemClickListener;

    public RecyclerArrayAdapter(Context context) {
        this.context = context;
    }

    // ---------------------------------------------------------------- 子类覆盖

    /** 建一行的 ViewHolder（子类覆盖这一个或下面同义的一个） */
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return g(parent, viewType);
    }

    public BaseViewHolder g(ViewGroup parent, int viewType) {
        return onCreateItemHolder(parent, viewType);
    }

    public BaseViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        return onCreateItemViewHolder(parent, viewType);
    }

    public BaseViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return onCreateHolder(parent, viewType);
    }

    public BaseViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        throw new IllegalStateException(getClass().getName() + " does not create its view holders");
    }

    /** 数据行的类型（默认都是 0） */
    public int getViewType(int position) {
        return y(position);
    }

    public int y(int position) {
        return 0;
    }

    /** RecyclerView 位置（含头部）上的行类型，头部、底部为负数 */
    public int getItemType(int position) {
        return getItemViewType(position);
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
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MORE) {
            return new BaseViewHolder(new FrameLayout(parent.getContext()));
        }
        if (viewType <= TYPE_FOOTER) {
            View view = footers.get(TYPE_FOOTER - viewType).onCreateView(parent);
            return new BaseViewHolder(view);
        }
        if (viewType <= TYPE_HEADER) {
            View view = headers.get(TYPE_HEADER - viewType).onCreateView(parent);
            return new BaseViewHolder(view);
        }
        return OnCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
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
        final int index = position - headers.size();
        holder.setData(mObjects.get(index));
        if (itemClickListener2 != null || itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int dataPosition = holder.getDataPosition();
                    if (dataPosition < 0) {
                        return;
                    }
                    if (itemClickListener2 != null) {
                        itemClickListener2.onItemClick(dataPosition);
                    }
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, dataPosition);
                    }
                }
            });
        }
    }

    /** 网格布局里头部、底部占满一行 */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            final GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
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
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int position = holder.getLayoutPosition();
        int index = position - headers.size();
        if ((index < 0 || index >= mObjects.size())
                && holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    // ---------------------------------------------------------------- 加载更多 / 没有更多

    private boolean hasMoreFooter() {
        if (mObjects.isEmpty()) {
            return false;
        }
        if (moreState == MORE_NO_MORE) {
            return noMoreLayout != 0 || noMoreView != null;
        }
        return (moreLayout != 0 || moreView != null) && loadMoreListener != null;
    }

    private void bindMore(FrameLayout container) {
        container.removeAllViews();
        if (moreState == MORE_NO_MORE) {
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
            loadingMore = true;
            moreState = MORE_LOADING;
            container.post(new Runnable() {
                @Override
                public void run() {
                    loadMoreListener.onLoadMore();
                }
            });
        }
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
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

    public void setLoadMore(int layoutRes, OnLoadMoreListener listener) {
        setMore(layoutRes, listener);
    }

    public void setLoadMoreView(int layoutRes, OnLoadMoreListener listener) {
        setMore(layoutRes, listener);
    }

    public void U(int layoutRes, OnLoadMoreListener listener) {
        setMore(layoutRes, listener);
    }

    /** 用现成的视图作“加载更多”底部；null 时底部不占高度，滑到底照样加载 */
    public void setMoreView(View view, OnLoadMoreListener listener) {
        this.moreView = view != null ? view : new View(context);
        this.loadMoreListener = listener;
    }

    /** 设置“没有更多”底部的布局 */
    public void setNoMore(int layoutRes) {
        this.noMoreLayout = layoutRes;
    }

    public void Y(int layoutRes) {
        setNoMore(layoutRes);
    }

    public void setNoMoreLayout(int layoutRes) {
        setNoMore(layoutRes);
    }

    public void setNoMore(int layoutRes, OnFooterListener listener) {
        this.noMoreLayout = layoutRes;
        this.footerListener = listener;
    }

    public void setNoMore(View view, OnFooterListener listener) {
        this.noMoreView = view;
        this.footerListener = listener;
    }

    /** 没有更多数据了：不再回调加载更多，显示“没有更多”底部 */
    public void setNoMore() {
        stopMore();
    }

    public void stopMore() {
        loadingMore = false;
        moreState = MORE_NO_MORE;
        notifyDataSetChanged();
    }

    // ---------------------------------------------------------------- 头部 / 底部

    public void addHeader(FooterViewCreator creator) {
        headers.add(creator);
        notifyDataSetChanged();
    }

    public void setHeaderCreator(FooterViewCreator creator) {
        addHeader(creator);
    }

    public void addFooter(FooterViewCreator creator) {
        footers.add(creator);
        notifyDataSetChanged();
    }

    public void l(FooterViewCreator creator) {
        addFooter(creator);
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

    public void setOnItemClickListener2(OnItemClickListener2 listener) {
        setOnItemClickListener(listener);
    }

    public void f0(OnItemClickListener2 listener) {
        setOnItemClickListener(listener);
    }

    /** 行或行内子视图的点击（ViewHolder 通过 w() 取到它回调子视图点击） */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void e0(OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    public OnItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    public OnItemClickListener w() {
        return getOnItemClickListener();
    }

    // ---------------------------------------------------------------- 数据

    public Context getContext() {
        return context;
    }

    public Context o() {
        return getContext();
    }

    /** 数据行数（不含头部、底部） */
    public int getCount() {
        return mObjects.size();
    }

    public T getItem(int position) {
        return mObjects.get(position);
    }

    public T v(int position) {
        return position >= 0 && position < mObjects.size() ? mObjects.get(position) : null;
    }

    public List<T> getAllData() {
        return mObjects;
    }

    public List<T> n() {
        return getAllData();
    }

    public List<T> getData() {
        return getAllData();
    }

    public List<T> getItems() {
        return getAllData();
    }

    /** 追加一页数据（元素是 T）；空页表示没有更多 */
    @SuppressWarnings("unchecked")
    public void addAll(Collection<?> collection) {
        loadingMore = false;
        if (collection == null || collection.isEmpty()) {
            if (moreLayout != 0 || noMoreLayout != 0 || noMoreView != null) {
                moreState = MORE_NO_MORE;
            }
        } else {
            for (Object item : collection) {
                mObjects.add((T) item);
            }
            moreState = MORE_NONE;
        }
        notifyDataSetChanged();
    }

    public void addAll(T[] items) {
        addAll(items == null ? null : Arrays.asList(items));
    }

    public void i(Collection<?> collection) {
        addAll(collection);
    }

    public void addItems(Collection<?> collection) {
        addAll(collection);
    }

    public void addData(Collection<?> collection) {
        addAll(collection);
    }

    /** 换成新数据 */
    public void setData(Collection<?> collection) {
        mObjects.clear();
        moreState = MORE_NONE;
        addAll(collection);
    }

    public void setItems(Collection<?> collection) {
        setData(collection);
    }

    public void setDataList(Collection<?> collection) {
        setData(collection);
    }

    public void remove(T item) {
        mObjects.remove(item);
        notifyDataSetChanged();
    }

    /** 清空数据，重新开始加载更多 */
    public void clear() {
        mObjects.clear();
        loadingMore = false;
        moreState = MORE_NONE;
        notifyDataSetChanged();
    }
}
