/*
 * Shows goods in a two-column staggered grid, in one of two modes chosen by the page_type
 * argument. The filterable mode lists a channel's goods with a category popup and sort controls;
 * the simple mode lists favorite goods. Every request is started through RequestParams with this
 * fragment as the callback, and each reply comes back to onResult2, which routes it by task type.
 * The page, loadingMore and refreshPending fields are shared by pull-to-refresh, filter changes
 * and load-more, so a refresh asked for during a load-more waits for that reply and then replaces
 * it. onCreate builds the views before the first refreshGoods call, which needs them.
 */
package com.calberio.ai.community.merchants;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utilslibrary.widget.DropDownPopup;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.widget.ycrefreshviewlib.inter.OnFooterListener;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;
import com.utils.widget.GridSpacingDecoration;

public class MerchantGoodsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Mode passed as page_type. Only this value sets up the filter bar and category popup and
     * requests channel goods; any other value, such as TYPE_SIMPLE, requests favorites instead.
     */
    public final static int TYPE_FILTERABLE = 1;
    public final static int TYPE_SIMPLE = 2;
    /**
     * Null when the fragment is built by the one-argument newInstance. It is sent only with
     * channel-goods and category-type requests, which only the filterable mode makes.
     */
    private String channelId;
    private int pageType;
    private YCRefreshView refreshView;

    private TextView nullText;
    private LinearLayout classLayout, termLayout;
    private ImageView classArrowImg, sortImg;
    private TextView hotText, newText, priceText;
    private ImageView closeImg;

    private DropDownPopup filterPopup;
    private GridView gridView;
    private ClassPopupAdapter classAdapter;
    /**
     * Category entries from the types reply; a selected grid position indexes into this array to
     * read the entry's code. Stays null until that reply arrives.
     */
    private JSONArray typesArray;

    private GoodsListAdapter goodsAdapter;

    /**
     * Next page to ask for, not the page on screen. Every refresh resets it to 1, and it rises by
     * one after each list reply is added, so once the first page lands it reads 2 and a load-more
     * asks for page 2.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * True from the start of a load-more request until any goods or favorites reply arrives, error
     * replies included, because onResult2 clears it before checking for an error.
     */
    private boolean loadingMore = false;
    /**
     * Set when a refresh comes in during a load-more; onResult2 then drops the load-more reply and
     * sends a page-1 request in its place.
     */
    private boolean refreshPending = false;
    /**
     * Either empty or a JSON array string holding one category code, as built in the popup's
     * select listener.
     */
    private String categoryId = "";
    private String sortType = "";//hot:热门；new：最新:price:价格
    /**
     * Sort direction sent with the goods request, toggled between "0" and "1" by the sort icon.
     */
    private String sortOrder = "0";


    /**
     * Builds the fragment without a channel id, so channelId reads back as null in onCreate.
     */
    public static MerchantGoodsFragment newInstance(int type) {
        MerchantGoodsFragment fragment = new MerchantGoodsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("page_type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static MerchantGoodsFragment newInstance(int type, String channelId) {
        MerchantGoodsFragment fragment = new MerchantGoodsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("channel_id", channelId);
        bundle.putInt("page_type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the drop-down category grid and wires its dismissal to undo the header changes made
     * when it opens. It then sends the request for the category list that fills the grid.
     */
    private void initClassPopup() {
        LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.functioin_goods_class_grid, null);
        gridView = layout.findViewById(R.id.grid_view);
        classAdapter = new ClassPopupAdapter(activity);
        gridView.setAdapter(classAdapter);
        classAdapter.setOnClassSelectListener(new ClassPopupAdapter.ClassSelectListener() {
            @Override
            public void onClassSelected(int position, boolean b) {
                // A selected entry with a non-empty code becomes a one-element array string; for
                // example, code x gives ["x"]. Deselecting, or picking an entry without a code,
                // sends an empty categoryId instead.
                if (b && !TextUtils.isEmpty(typesArray.optJSONObject(position).optString("code"))) {
                    JSONArray categoryArray = new JSONArray();
                    categoryArray.put(typesArray.optJSONObject(position).optString("code"));
                    categoryId = categoryArray.toString();
                } else {
                    categoryId = "";
                }
                // Dismissing triggers the dismiss listener, which restores the header; the list
                // then reloads from page 1 with the new category.
                filterPopup.dismiss();
                refreshGoods();
            }
        });

        filterPopup = new DropDownPopup(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a transparent background, so a tap outside the
        // popup closes it. A tap on the view_null child closes it too.
        filterPopup.setFocusable(true);
        filterPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterPopup.setOutsideTouchable(true);
        layout.findViewById(R.id.view_null).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterPopup.dismiss();
            }
        });
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every way the popup closes ends here, so the arrow, the sort row and the close
                // icon are reset in one place, reversing what the class_layout click set.
                classArrowImg.setImageResource(R.drawable.arrow_right_b);
                termLayout.setVisibility(View.VISIBLE);
                closeImg.setVisibility(View.GONE);
            }
        });
        /*数据请求*/
        requestMerchantTypes();
    }

    /**
     * Called only in the filterable mode: it makes the filter bar visible and routes its clicks to
     * onClick, so these views stay null in the simple mode.
     */
    private void initFilterViews() {
        rootView.findViewById(R.id.class_content_layout).setVisibility(View.VISIBLE);
        classLayout = (LinearLayout) rootView.findViewById(R.id.class_layout);
        classLayout.setOnClickListener(this);
        classArrowImg = (ImageView) rootView.findViewById(R.id.class_arrow_img);
        termLayout = (LinearLayout) rootView.findViewById(R.id.term_layout);
        sortImg = (ImageView) rootView.findViewById(R.id.sort_img);
        sortImg.setOnClickListener(this);
        hotText = (TextView) rootView.findViewById(R.id.hot_tv);
        hotText.setOnClickListener(this);
        newText = (TextView) rootView.findViewById(R.id.new_tv);
        newText.setOnClickListener(this);
        priceText = (TextView) rootView.findViewById(R.id.price_tv);
        priceText.setOnClickListener(this);

        closeImg = (ImageView) rootView.findViewById(R.id.close_img);
        closeImg.setOnClickListener(this);
    }

    private void initGoodsList() {
        refreshView = (YCRefreshView) rootView.findViewById(R.id.recyclerView);
        // Two columns. GAP_HANDLING_NONE keeps the staggered manager from moving items between
        // spans to fill gaps.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        refreshView.setLayoutManager(manager);

        GridSpacingDecoration decoration = new GridSpacingDecoration(20);
        refreshView.addItemDecoration(decoration);

        goodsAdapter = new GoodsListAdapter(activity);
        refreshView.setAdapterWithProgress(goodsAdapter);

        // Pull-to-refresh resets page to 1 and, while a load-more is pending, asks only once that
        // reply is in. The result handler clears the old rows when it sees page 1.
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                if (loadingMore) {
                    refreshPending = true;
                    return;
                }
                if (pageType == TYPE_FILTERABLE) {
                    requestGoodsList();
                } else {
                    requestFavoriteList();
                }
            }
        });

        // Reaching the end of the list sets loadingMore before asking for the next page. The page
        // field already holds that page number, because it was raised after the last reply.
        goodsAdapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadingMore = true;
                if (pageType == TYPE_FILTERABLE) {
                    requestGoodsList();
                } else {
                    requestFavoriteList();
                }
            }
        });

        // Footer shown once no more items load. Its text is blanked so it shows no message, and
        // its show and hide callbacks do nothing.
        View noMore = LayoutInflater.from(activity).inflate(R.layout.view_nomore, null);
        TextView noMoreText = noMore.findViewById(R.id.text);
        noMoreText.setText("");
        goodsAdapter.setNoMore(noMore, new OnFooterListener() {
            @Override
            public void onFooterShow() {

            }

            @Override
            public void onFooterHide() {

            }
        });

        goodsAdapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // Reads the tapped row from the adapter's data by position. The goods field prices
                // is passed under the extra key price.
                Intent goods_intent = new Intent(activity, EShopGoodsDetailActivity.class);
                goods_intent.putExtra("id", goodsAdapter.getAllData().get(position).optString("id"));
                goods_intent.putExtra("name", goodsAdapter.getAllData().get(position).optString("name"));
                goods_intent.putExtra("price", goodsAdapter.getAllData().get(position).optString("prices"));
                startActivity(goods_intent);
            }
        });
    }

    /**
     * 产品列表
     */
    private void requestGoodsList() {
        // Sends the current category, sort type, sort order and page; the third argument is always
        // empty here.
        HashMap<String, Object> map = RequestParams.eShopGoodsListParams(channelId, categoryId, "", sortType, sortOrder, page, pageSize);
        RequestParams.getInstance(activity).startTask(map, this);
    }

    /**
     * 获取店铺产品类型分类
     */
    private void requestMerchantTypes() {
        // The reply fills typesArray and the category grid in onResult2.
        HashMap<String, Object> map = RequestParams.eShopMerchantGoodsTypesParams(channelId);
        RequestParams.getInstance(activity).startTask(map, this);
    }

    /**
     * 获取店铺产品收藏列表
     */
    private void requestFavoriteList() {
        // Favorites are paged only; the channel, category and sort settings are not sent.
        HashMap<String, Object> map = RequestParams.favoriteGoodsParams(page, pageSize);
        RequestParams.getInstance(activity).startTask(map, this);
    }

    /**
     * 刷新产品列表
     */
    private void refreshGoods() {
        // Entry point for the first load and for every filter or sort change. It shows the
        // spinner, restarts at page 1 and, like pull-to-refresh, defers the request while a
        // load-more is out.
        refreshView.setRefreshing(true);
        page = 1;
        if (loadingMore) {
            refreshPending = true;
            return;
        }
        if (pageType == TYPE_FILTERABLE) {
            requestGoodsList();
        } else {
            requestFavoriteList();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object data) {
        super.onResult2(taskType, data);
        // Only a goods or favorites reply ends a load-more, because the category reply shares this
        // callback. If a refresh was deferred, this reply is dropped without touching the list and
        // the page-1 request goes out. The spinner keeps turning until that request answers.
        if (loadingMore && (taskType == ApiTask.TaskType.TaskType_V3_EShop_GoodsList || taskType == ApiTask.TaskType.TaskType_V3_Favorite_GOODS)) {
            loadingMore = false;
            if (refreshPending) {
                refreshPending = false;
                if (pageType == TYPE_FILTERABLE) {
                    requestGoodsList();
                } else {
                    requestFavoriteList();
                }
                return;
            }
        }
        JSONObject obj = null;
        // An error stops the spinner and shows its message. The page field is left as it was, so
        // the next load-more asks for the same page again.
        if (data instanceof Error) {
            refreshView.setRefreshing(false);
            showMessage(((Error) data).getMessage());
            return;
        } else if (data instanceof JSONObject) {
            obj = (JSONObject) data;
        }
        switch (taskType) {
            case TaskType_V3_EShop_Merchant_Goods_Types:
                if (obj != null) {
                    // Kept in typesArray as well as given to the grid, because the select listener
                    // reads codes from it by position.
                    typesArray = obj.optJSONArray("types");
                    classAdapter.setData(typesArray);
                }
                break;
            case TaskType_V3_EShop_GoodsList:
                if (obj != null) {
                    refreshView.setRefreshing(false);
                    List<JSONObject> list = new ArrayList<>();
                    // Goods come under the goods key. A missing array adds no rows but still
                    // counts as a page, so page still advances.
                    JSONArray goodsArray = obj.optJSONArray("goods");
                    if (goodsArray != null) {
                        for (int i = 0; i < goodsArray.length(); i++) {
                            list.add(goodsArray.optJSONObject(i));
                        }
                    }
                    // Page 1 means this reply answers a refresh, so earlier rows are cleared
                    // before the new ones are added.
                    if (page == 1) {
                        goodsAdapter.clear();
                    }
                    goodsAdapter.addAll(list);
                    page++;
                }
                // Runs even when the reply was not a JSONObject, and shows the empty text whenever
                // the adapter holds no rows.
                if (goodsAdapter.getAllData() != null && goodsAdapter.getAllData().size() > 0) {
                    nullText.setVisibility(View.GONE);
                } else {
                    nullText.setVisibility(View.VISIBLE);
                }
                break;
            case TaskType_V3_Favorite_GOODS:
                if (obj != null) {
                    refreshView.setRefreshing(false);
                    List<JSONObject> list = new ArrayList<>();
                    // Same handling as channel goods, except the rows are read from the list key.
                    JSONArray goodsArray = obj.optJSONArray("list");
                    if (goodsArray != null) {
                        for (int i = 0; i < goodsArray.length(); i++) {
                            list.add(goodsArray.optJSONObject(i));
                        }
                    }
                    if (page == 1) {
                        goodsAdapter.clear();
                    }
                    goodsAdapter.addAll(list);
                    page++;
                }
                if (goodsAdapter.getAllData() != null && goodsAdapter.getAllData().size() > 0) {
                    nullText.setVisibility(View.GONE);
                } else {
                    nullText.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each sort or order change reloads from page 1 through refreshGoods; opening or closing
        // the popup does not reload.
        switch (v.getId()) {
            case R.id.class_layout:
                // Opening the popup hides the sort row, shows the close icon and turns the arrow
                // down; the dismiss listener reverses all three.
                closeImg.setVisibility(View.VISIBLE);
                termLayout.setVisibility(View.GONE);
                classArrowImg.setImageResource(R.drawable.arrow_down_b);
                filterPopup.showAsDropDown(rootView.findViewById(R.id.class_line));
                break;
            case R.id.close_img:
                filterPopup.dismiss();
                break;
            case R.id.sort_img:
                if (sortOrder.equals("0")) {
                    sortImg.setImageResource(R.drawable.icon_goods_nosort);
                    sortOrder = "1";
                } else {
                    sortOrder = "0";
                    sortImg.setImageResource(R.drawable.icon_goods_sort);
                }
                refreshGoods();
                break;
            case R.id.hot_tv:
                // Tapping the active tab clears sortType and resets only that tab's color. Tapping
                // another tab sets sortType and recolors all three, so just one is marked; for
                // example, with "new" active, tapping hot sets "hot".
                if (sortType.equals("hot")) {
                    sortType = "";
                    hotText.setTextColor(Color.parseColor("#282828"));
                } else {
                    sortType = "hot";
                    hotText.setTextColor(Color.parseColor("#E99D3D"));
                    newText.setTextColor(Color.parseColor("#282828"));
                    priceText.setTextColor(Color.parseColor("#282828"));
                }
                refreshGoods();
                break;
            case R.id.new_tv:
                // Same toggle as the hot tab, applied to "new".
                if (sortType.equals("new")) {
                    sortType = "";
                    newText.setTextColor(Color.parseColor("#282828"));
                } else {
                    sortType = "new";
                    hotText.setTextColor(Color.parseColor("#282828"));
                    newText.setTextColor(Color.parseColor("#E99D3D"));
                    priceText.setTextColor(Color.parseColor("#282828"));
                }
                refreshGoods();
                break;
            case R.id.price_tv:
                // Same toggle as the hot tab, applied to "price".
                if (sortType.equals("price")) {
                    sortType = "";
                    priceText.setTextColor(Color.parseColor("#282828"));
                } else {
                    sortType = "price";
                    hotText.setTextColor(Color.parseColor("#282828"));
                    newText.setTextColor(Color.parseColor("#282828"));
                    priceText.setTextColor(Color.parseColor("#E99D3D"));
                }
                refreshGoods();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are inflated and wired here in onCreate, and the first request is sent from here
        // as well.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_mer_goods, null);

        channelId = getArguments().getString("channel_id");
        pageType = getArguments().getInt("page_type");
        nullText = (TextView) rootView.findViewById(R.id.goods_null);
        nullText.setText(getString(R.string.content_message_null, getString(R.string.product)));
        // Filter views are found before the popup is built, since the popup's dismiss listener
        // uses them. Both steps are skipped in the simple mode.
        if (pageType == TYPE_FILTERABLE) {
            initFilterViews();
            initClassPopup();
        }
        initGoodsList();
        // Needs refreshView from initGoodsList, so it must come last.
        refreshGoods();
    }
}
