/*
 * Shows a two-column, paged list of goods whose source is picked from intent flags in a fixed
 * priority: sponsor goods, then growth tag data, then e-shop goods, and otherwise recommended,
 * topic or plain filtered goods. Every request goes through RequestParams, and every response
 * comes back into onResult2, which fills the adapter and advances pageNo. Pull-to-refresh and
 * refreshGoods reset pageNo to 1, so the next response replaces the list, while load-more keeps
 * appending. In sponsor mode the first response also supplies the class tabs and the tag popup,
 * whose selections feed the next sponsor request through selectedSponsorClassId and
 * selectedTagIds. The cart badge is set from a cart-count request and from cart-count events.
 */
package com.calberio.ai.community.merchants;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.calberio.ai.eshop.ShoppingCartActivity;
import com.calberio.ai.eshop.specsdialog.FlowLayout;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.view.YCRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.utils.widget.GridSpacingDecoration;
import com.utils.DensityUtils;
import com.utils.widget.ycrefreshviewlib.inter.OnFooterListener;
import com.utils.widget.ycrefreshviewlib.inter.OnItemClickListener2;
import com.utils.widget.ycrefreshviewlib.inter.OnLoadMoreListener;

public class GoodsListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Keys for the extras read in readIntentExtras and addFilterTags; callers and the deep-link
     * branch in onCreate write to these same names.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CANCEL_ID = "cancel_id";
    public static final String EXTRA_TYPE_CODE = "type_code";
    public static final String EXTRA_TYPE_NAME = "type_name";
    public static final String EXTRA_SORT = "sort";
    public static final String EXTRA_ASC = "asc";
    public static final String EXTRA_KEYWORK = "keywork";
    public static final String EXTRA_COUPON_ID = "coupon_id";
    public static final String EXTRA_IS_RECOMMEND = "isRecommend";
    public static final String EXTRA_IS_TOPIC = "isTopic";
    public static final String EXTRA_IS_SPONSOR = "isSponsor";
    public static final String EXTRA_IS_GROWTH = "isGrowth";
    public static final String EXTRA_IS_ESHOP = "isEShop";
    public static final String EXTRA_SPONSOR_ID = "sponsor_id";

    private YCRefreshView refreshView;
    private GoodsListAdapter adapter;
    /**
     * pageNo is the next page to request. It is reset to 1 before a fresh load and incremented
     * after each page is added, so it runs ahead of the last loaded page by one.
     */
    private int pageNo = 1, pageSize = 10;
    /**
     * These defaults are mostly replaced in readIntentExtras by getStringExtra, which yields null
     * for an absent extra; only sortOrder keeps its "0" when no asc extra is given.
     */
    private String cancelId = "", typeCode = "", sortField = "", sortOrder = "0", keyword = "", couponId = "";
    private boolean recommendFlag = false;
    private boolean topicFlag = false;
    private TextView emptyView;
    /**
     * Boxed flags set in readIntentExtras and unboxed in the request dispatch and initClassViews,
     * so they have to be assigned before any of those run.
     */
    private Boolean sponsorFlag, growthFlag, eShopFlag;

    private LinearLayout classBar, classLayout;
    private ImageView classArrowImg, closeImg;
    private View classLine;
    private com.utilslibrary.widget.DropDownPopup classPopup;
    private TextView confirmButton;

    /**
     * Server class list for sponsor mode, with a local isCheck flag per entry. At most one entry
     * is checked, as the tab click handler enforces.
     */
    private JSONArray sponsorClassArray;
    private HorizontalScrollView sponsorClassScrollView;
    private LinearLayout sponsorClassLayout;

    /**
     * Server tag list for sponsor mode. Confirming the popup replaces it with the popup's edited
     * copy, and its checked ids become selectedTagIds.
     */
    private JSONArray tagsArray;
    private BaseAdapter tagAdapter;
    private FlowLayout flowLayout;
    /**
     * sponsorType is always sent as "3". The two selected-id strings stay null until the first
     * class or tag selection is computed.
     */
    private String sponsorId, sponsorType = "3",
            selectedTagIds, selectedSponsorClassId;

    private LinearLayout checkTagLayout;
    private TextView checkTagText;
    private ImageView checkTagClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_list);
        setTopPaddingHeight(Color.parseColor("#FED200"));

        // A deep link with host "goodslist" is turned into sponsor-mode extras on the launching
        // intent. This has to happen before readIntentExtras reads those extras, or the link would
        // open the default list.
        if (getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("goodslist")) {
            Uri uri = getIntent().getData();
            getIntent().putExtra(EXTRA_TITLE, getResources().getString(R.string.community_goods_recommend));
            getIntent().putExtra(EXTRA_IS_SPONSOR, true);
            getIntent().putExtra(EXTRA_SPONSOR_ID, uri.getQueryParameter("sponsorId"));
            onOpenedFromLink();
        }

        // The recycler view and adapter have to exist before refreshGoods, because refreshGoods
        // turns on the refresh spinner and the responses fill the adapter.
        initRecyclerView();

        readIntentExtras();

        // Runs after readIntentExtras, because the request it sends depends on the flags and ids
        // read there.
        refreshGoods();

        // Despite the name, this sends the cart-count request; its TaskType_Cart_count response
        // sets the cart badge.
        loadFilterOptions();
        addFilterTags();
        findViewById(R.id.btn_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A userType of 0 gets the login prompt in place of the cart screen.
                if (userType == 0) {
                    showLoginPrompt();
                } else {
                    Intent intent = new Intent(GoodsListActivity.this, ShoppingCartActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Binds the sponsor class bar views. A sponsor response touches classBar and
        // sponsorClassLayout, so these views need to be bound before that response is handled.
        initClassViews();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 7dp at density 1.5
     * gives 10.5 + 0.5 = 11px, and 10dp at density 2.0 gives 20.5, which truncates to 20px.
     */
    private int dpToPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private void initClassViews() {
        // Outside sponsor mode the class views are never looked up, so their fields stay null.
        if (!sponsorFlag) {
            return;
        }
        classBar = (LinearLayout) findViewById(R.id.class_bar);
        classLayout = (LinearLayout) findViewById(R.id.class_layout);
        classLayout.setOnClickListener(this);
        classArrowImg = (ImageView) findViewById(R.id.class_arrow_img);
        closeImg = (ImageView) findViewById(R.id.close_img);
        closeImg.setOnClickListener(this);
        classLine = findViewById(R.id.class_line);
        checkTagLayout = (LinearLayout) findViewById(R.id.check_tag_layout);
        checkTagText = (TextView) findViewById(R.id.check_tag_tv);
        checkTagText.setOnClickListener(this);
        checkTagClose = (ImageView) findViewById(R.id.check_tag_close);
        checkTagClose.setOnClickListener(this);
        sponsorClassScrollView = (HorizontalScrollView) findViewById(R.id.sponsor_class_scrollView);
        sponsorClassLayout = (LinearLayout) findViewById(R.id.sponsor_class_linearLayout);
    }

    private String tagClassId;
    private String tagClassGroupId;
    private String tagDirectoryId;
    private String levelId;


    /**
     * Copies every launch parameter into fields. The growth ids, sponsor id and sorting/filter
     * values are later passed unchanged into the matching request builders.
     */
    private void readIntentExtras() {
        eShopFlag = getIntent().getBooleanExtra(EXTRA_IS_ESHOP, false);
        growthFlag = getIntent().getBooleanExtra(EXTRA_IS_GROWTH, false);

        tagClassGroupId = getIntent().getStringExtra("tagClassGroupId");
        tagClassId = getIntent().getStringExtra("tagClassId");
        levelId = getIntent().getStringExtra("levelId");
        tagDirectoryId = getIntent().getStringExtra("tagDirectoryId");

        sponsorFlag = getIntent().getBooleanExtra(EXTRA_IS_SPONSOR, false);
        sponsorId = getIntent().getStringExtra(EXTRA_SPONSOR_ID);

        recommendFlag = getIntent().getBooleanExtra(EXTRA_IS_RECOMMEND, false);
        topicFlag = getIntent().getBooleanExtra(EXTRA_IS_TOPIC, false);
        // Shown by each page handler in onResult2 whenever the adapter holds no items after an
        // update.
        emptyView = (TextView) findViewById(R.id.goods_null);

        TextView nav_title = (TextView) findViewById(R.id.nav_title);
        nav_title.setText(getIntent().getStringExtra(EXTRA_TITLE));

        cancelId = getIntent().getStringExtra(EXTRA_CANCEL_ID);
        typeCode = getIntent().getStringExtra(EXTRA_TYPE_CODE);
        sortField = getIntent().getStringExtra(EXTRA_SORT);
        String asc = getIntent().getStringExtra(EXTRA_ASC);
        if (asc != null) {
            sortOrder = asc;
        }
        keyword = getIntent().getStringExtra(EXTRA_KEYWORK);
        couponId = getIntent().getStringExtra(EXTRA_COUPON_ID);
    }

    private void initRecyclerView() {
        refreshView = (YCRefreshView) findViewById(R.id.recyclerView);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // 0 is GAP_HANDLING_NONE, so the staggered layout does not move items around to close gaps
        // between the columns.
        layoutManager.setGapStrategy(0);
        refreshView.setLayoutManager(layoutManager);
        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(20);
        refreshView.addItemDecoration(itemDecoration);
        adapter = new GoodsListAdapter(this);
        refreshView.setAdapterWithProgress(adapter);

        // Pull-to-refresh resets to page 1 and then uses the same source priority as refreshGoods.
        // It only differs in that it does not turn the spinner on itself.
        refreshView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNo = 1;
                if (sponsorFlag) {
                    requestSponsorGoods();
                } else if (growthFlag) {
                    requestGrowthGoods();
                } else if (eShopFlag) {
                    requestRecommendGoods();
                } else {
                    requestGoodsList();
                }
            }
        });

        // Load-more keeps the current pageNo, which the previous response already advanced. For
        // example, after page 1 is shown, pageNo is 2 and this requests page 2.
        adapter.setMore(R.layout.view_more, new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (sponsorFlag) {
                    requestSponsorGoods();
                } else if (growthFlag) {
                    requestGrowthGoods();
                } else if (eShopFlag) {
                    requestRecommendGoods();
                } else {
                    requestGoodsList();
                }
            }
        });

        // The no-more footer is inflated with its text blanked, and both of its footer callbacks
        // do nothing.
        View view = LayoutInflater.from(this).inflate(R.layout.view_nomore, null);
        TextView tv_null = (TextView) view.findViewById(R.id.text);
        tv_null.setText("");
        adapter.setNoMore(view, new OnFooterListener() {

            @Override
            public void onFooterClick() {
            }

            @Override
            public void onFooterShow() {
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // Reads the tapped item from the adapter's data. The price extra comes from the
                // item's "prices" field.
                Intent intent = new Intent(context, EShopGoodsDetailActivity.class);
                intent.putExtra("id", adapter.getAllData().get(position).optString("id"));
                intent.putExtra("name", adapter.getAllData().get(position).optString("name"));
                intent.putExtra("price", adapter.getAllData().get(position).optString("prices"));
                context.startActivity(intent);
            }
        });
    }

    /**
     * Builds the read-only chips in the tag bar: the merchant name first, if one was given, then
     * either the selected filter names or the type name.
     */
    private void addFilterTags() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.lv_tag);
        // Clears any existing chips first, so calling this again does not stack duplicates.
        layout.removeAllViews();

        List<String> tags = new ArrayList<>();

        if (!TextUtils.isEmpty(getIntent().getStringExtra("merchant"))) {
            tags.add(getIntent().getStringExtra("merchant"));
        }

        if (getIntent().getBooleanExtra("isFilter", false)) {
            findViewById(R.id.horscr_tag).setVisibility(View.VISIBLE);
            JSONArray filterData = null;
            try {
                // If the tagData extra is absent or is not a JSON array, the exception is caught,
                // filterData stays null, and no filter names are added.
                filterData = new JSONArray(getIntent().getStringExtra("tagData"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (filterData != null) {
                for (int i = 0; i < filterData.length(); i++) {
                    // Only entries whose selected flag is true become chips.
                    if (filterData.optJSONObject(i).optBoolean("selected")) {
                        tags.add(filterData.optJSONObject(i).optString("name"));
                    }
                }
            }
        } else {
            if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_TYPE_NAME))) {
                findViewById(R.id.horscr_tag).setVisibility(View.VISIBLE);
            }
            // The type name is added even when it is empty; only the visibility of the tag
            // scroller depends on it being non-empty.
            tags.add(getIntent().getStringExtra(EXTRA_TYPE_NAME));
        }

        // One LayoutParams instance is shared by every chip. The margins set inside the loop are
        // the ones in effect; the left margin of 10 set here is replaced on the first pass.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 0, 0);

        for (int i = 0; i < tags.size(); i++) {
            TextView textView = new TextView(this);
            textView.setText(tags.get(i));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            textView.setTextColor(Color.parseColor("#DB8526"));
            textView.setBackgroundResource(R.drawable.bg_filter_tag);
            textView.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
            // The 5 top and bottom margins are raw pixels, while the right margin goes through
            // dpToPx.
            params.setMargins(0, 5, dpToPx(7), 5);
            layout.addView(textView, params);
        }
    }

    private void loadFilterOptions() {
        HashMap<String, Object> hashMap = RequestParams.buildCartCountParams();
        RequestParams.getInstance(this).startTask(hashMap, this);
    }

    private void requestRecommendGoods() {
        // Uses pageNo and pageSize like the other requests. Its result is handled by one of the
        // page cases in onResult2.
        HashMap<String, Object> hs = RequestParams.buildEShopMoreParams(11, 1, pageNo, pageSize);
        RequestParams.getInstance(this).startTask(hs, this);
    }

    private void requestSponsorGoods() {
        // The paging values are sent as strings here. selectedTagIds and selectedSponsorClassId
        // are null before any selection and empty strings after a cleared one.
        HashMap<String, Object> hashMap = RequestParams.buildSponsorFindParams(sponsorId, sponsorType, selectedTagIds, selectedSponsorClassId, pageNo + "", pageSize + "");
        RequestParams.getInstance(this).startTask(hashMap, this);
    }

    private void requestGrowthGoods() {
        // The growth request uses the four tag ids read from the intent together with a fixed "6".
        HashMap<String, Object> hashMap = RequestParams.buildTagDataListParams(tagClassId, tagClassGroupId, levelId, tagDirectoryId, "6", pageNo, pageSize);
        RequestParams.getInstance(this).startTask(hashMap, this);
    }

    private void requestGoodsList() {
        // Within the default source, recommend wins over topic, and the plain list is the
        // fallback.
        if (recommendFlag) {
            HashMap<String, Object> hashMap = RequestParams.eShopRecommendGoodsListParams(pageNo, pageSize);
            RequestParams.getInstance(this).startTask(hashMap, this);
        } else if (topicFlag) {
            HashMap<String, Object> hashmap = RequestParams.buildTopicGoodsPageParams(getIntent().getStringExtra("topic_id"), pageNo, pageSize);
            RequestParams.getInstance(this).startTask(hashmap, this);
        } else {
            HashMap<String, Object> hashMap = RequestParams.eShopGoodsListParams(cancelId, typeCode, keyword, sortField, sortOrder, pageNo, pageSize);
            // The coupon id is only added to the request when non-empty, under the
            // params_coupon_id key.
            if (!TextUtils.isEmpty(couponId)) {
                hashMap.put("params_coupon_id", couponId);
            }
            RequestParams.getInstance(this).startTask(hashMap, this);
        }
    }

    /**
     * Starting point for every full reload. It turns the spinner on, resets to page 1 so the
     * response clears the adapter, and dispatches on the flags in the order sponsor, growth,
     * e-shop, default.
     */
    private void refreshGoods() {
        refreshView.setRefreshing(true);
        pageNo = 1;
        if (sponsorFlag) {
            requestSponsorGoods();
        } else if (growthFlag) {
            requestGrowthGoods();
        } else if (eShopFlag) {
            requestRecommendGoods();
        } else {
            requestGoodsList();
        }
    }

    /**
     * Called by the popup's confirm button with the popup's edited copy, which becomes the live
     * tagsArray. The names of checked tags are joined for the summary label; for example, checked
     * "A" and "B" give "A、B、", and the trailing separator is cut to "A、B".
     */
    private void applyTagSelection(JSONArray tagsArray) {
        this.tagsArray = tagsArray;
        String filterString = "";
        if (tagsArray != null) {
            for (int i = 0; i < this.tagsArray.length(); i++) {
                if (this.tagsArray.optJSONObject(i).optBoolean("isCheck")) {
                    filterString += this.tagsArray.optJSONObject(i).optString("name") + "、";
                }
            }
            if (!TextUtils.isEmpty(filterString)) {
                filterString = filterString.substring(0, filterString.length() - 1);
            }
        }

        // The summary row is hidden when nothing is checked or the array is null.
        if (!TextUtils.isEmpty(filterString)) {
            checkTagText.setText(filterString);
            checkTagLayout.setVisibility(View.VISIBLE);
        } else {
            checkTagLayout.setVisibility(View.GONE);
        }
        // Dismissing fires the popup's dismiss listener, which resets the arrow. The ids have to
        // be recomputed before refreshGoods, because the sponsor request reads selectedTagIds.
        classPopup.dismiss();
        updateSelectedTagIds();
        refreshGoods();
    }

    /**
     * Does nothing until the class array has arrived. Otherwise it starts from "" and keeps the id
     * of the last checked entry, which, given the single-selection click rule, is the only one.
     */
    private void updateSelectedSponsorClass() {
        if (sponsorClassArray == null) return;
        selectedSponsorClassId = "";
        for (int i = 0; i < sponsorClassArray.length(); i++) {
            if (sponsorClassArray.optJSONObject(i).optBoolean("isCheck")) {
                selectedSponsorClassId = sponsorClassArray.optJSONObject(i).optString("id");
            }
        }
    }

    /**
     * Rebuilds every tab from sponsorClassArray so that the styling matches the current isCheck
     * flags. It then recomputes selectedSponsorClassId at the end.
     */
    private void buildSponsorClassTabs() {
        if (sponsorClassLayout.getChildAt(0) != null) {
            sponsorClassLayout.removeAllViews();
        }
        // Weighted spacer placed before the class tabs
        View view = new View(this);
        // With weight 1 this spacer takes up the layout's leftover space ahead of the tabs.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        sponsorClassLayout.addView(view);
        int hp08 = DensityUtils.dip2px(this, 8);
        int hp04 = DensityUtils.dip2px(this, 4);
        int hp10 = DensityUtils.dip2px(this, 10);
        for (int i = 0; i < sponsorClassArray.length(); i++) {
            final int position = i;
            JSONObject jsonObject = sponsorClassArray.optJSONObject(i);
            TextView textView = new TextView(this);
            textView.setText(jsonObject.optString("name"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setPadding(hp08, hp04, hp08, hp04);
            textView.setGravity(Gravity.CENTER);
            // A checked tab gets the orange stroked outline and text; an unchecked one has no
            // background and grey text.
            if (jsonObject.optBoolean("isCheck")) {
                textView.setBackground(DrawableUtils.getStrokeDrawable(this, hp10, 0, Color.parseColor("#e99d3d"), 1));
                textView.setTextColor(Color.parseColor("#e99d3d"));
            } else {
                textView.setBackground(null);
                textView.setTextColor(Color.parseColor("#646464"));
            }
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Toggles the tapped class and unchecks every other one, so at most one
                        // class is selected and tapping the selected class clears it.
                        for (int i = 0; i < sponsorClassArray.length(); i++) {
                            if (position == i) {
                                if (sponsorClassArray.optJSONObject(i).optBoolean("isCheck")) {
                                    sponsorClassArray.optJSONObject(i).put("isCheck", false);
                                } else {
                                    sponsorClassArray.optJSONObject(i).put("isCheck", true);
                                }
                            } else {
                                sponsorClassArray.optJSONObject(i).put("isCheck", false);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The rebuild comes before the refresh because it updates
                    // selectedSponsorClassId, which the sponsor request then sends.
                    buildSponsorClassTabs();
                    refreshGoods();
                }
            });
            sponsorClassLayout.addView(textView);
        }
        updateSelectedSponsorClass();
    }

    /**
     * Leaves selectedTagIds unchanged when tagsArray is null. Otherwise it joins the checked ids
     * with commas, for example ids 4 and 9 give "4,9,", trimmed to "4,9", and it gives "" when
     * none are checked.
     */
    private void updateSelectedTagIds() {
        if (tagsArray != null) {
            selectedTagIds = "";
            for (int i = 0; i < this.tagsArray.length(); i++) {
                if (tagsArray.optJSONObject(i).optBoolean("isCheck")) {
                    selectedTagIds += tagsArray.optJSONObject(i).optString("id") + ",";
                }
            }
            if (!TextUtils.isEmpty(selectedTagIds)) {
                selectedTagIds = selectedTagIds.substring(0, selectedTagIds.length() - 1);
            }
        }
    }

    /**
     * Clears the flags on the live tagsArray in place and hides the summary row. It relies on
     * tagsArray and classPopup already being set, which holds once the popup has been confirmed.
     */
    private void resetTagSelection() {
        try {
            for (int i = 0; i < tagsArray.length(); i++) {
                tagsArray.optJSONObject(i).put("isCheck", false);
            }
            selectedTagIds = "";
            checkTagText.setText("");
            checkTagLayout.setVisibility(View.GONE);
            classPopup.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showTagPopup() {

        // The popup edits a copy, so the selection only takes effect on confirm
        JSONArray popupArray = null;

        try {
            if (tagsArray != null) {
                // Serialising and reparsing gives new JSON objects, so toggles in the popup do not
                // reach tagsArray. Closing the popup without confirming simply discards them.
                popupArray = new JSONArray(tagsArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.function_sponsor_class, null);
        flowLayout = (FlowLayout) layout.findViewById(R.id.fl_container);
        flowLayout.setHorizontalSpacing(DensityUtils.dip2px(this, 7));
        flowLayout.setVerticalSpacing(DensityUtils.dip2px(this, 7));
        confirmButton = (TextView) layout.findViewById(R.id.confirm_change_tv);
        // When tagsArray is still null the copy is null too: the adapter then shows no tags, and
        // confirming passes null, which leaves tagsArray null.
        final JSONArray finalPopupArray = popupArray;
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyTagSelection(finalPopupArray);
            }
        });

        // Each view is drawn from the copy's isCheck flag. A tap flips that flag and notifies the
        // adapter, so the FlowLayout redraws the chips with the new styling.
        tagAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return finalPopupArray == null ? 0 : finalPopupArray.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    // Inflated views are reused through convertView. The text, styling and click
                    // listener are all reassigned on each call, so a reused view shows the item at
                    // its new position.
                    view = LayoutInflater.from(GoodsListActivity.this).inflate(R.layout.item_sponsor_class_tag, null);
                }
                final JSONObject jsonObject = finalPopupArray.optJSONObject(position);
                TextView tagTv = (TextView) view.findViewById(R.id.tag_tv);
                tagTv.setText(jsonObject.optString("name"));
                int radius = DensityUtils.dip2px(GoodsListActivity.this, 2);
                if (jsonObject.optBoolean("isCheck")) {
                    // A checked tag gets a pale fill with an orange stroke and orange text; an
                    // unchecked tag gets a grey rounded fill with dark text.
                    tagTv.setBackground(DrawableUtils.getStrokeDrawable(GoodsListActivity.this, radius, Color.parseColor("#fff6e1"), Color.parseColor("#e2841a"), 1));
                    tagTv.setTextColor(Color.parseColor("#e2841a"));
                } else {
                    tagTv.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#ededed"), radius));
                    tagTv.setTextColor(Color.parseColor("#282828"));
                }
                tagTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (finalPopupArray.optJSONObject(position).optBoolean("isCheck")) {
                                finalPopupArray.optJSONObject(position).put("isCheck", false);
                            } else {
                                finalPopupArray.optJSONObject(position).put("isCheck", true);
                            }
                            tagAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                return view;
            }
        };
        flowLayout.setAdapter(tagAdapter);

        // A new popup is made on each open, replacing the previous classPopup reference that
        // applyTagSelection and resetTagSelection later dismiss.
        classPopup = new com.utilslibrary.widget.DropDownPopup(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        classPopup.setFocusable(true);
        classPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        classPopup.setOutsideTouchable(true);

        layout.findViewById(R.id.view_null).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                classPopup.dismiss();
            }
        });

        // The arrow points down while the popup is open. Every way of closing the popup goes
        // through this listener, which turns it back to the right-pointing arrow.
        classPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                classArrowImg.setImageResource(R.drawable.arrow_right_b);
            }
        });
        classPopup.showAsDropDown(classLine);
        classArrowImg.setImageResource(R.drawable.arrow_down_b);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.class_layout:
                showTagPopup();
                break;
            // Clearing the tags changes the sponsor request, so the list is reloaded from page 1.
            case R.id.check_tag_close:
                resetTagSelection();
                refreshGoods();
                break;

        }
    }


    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        // For a failed request, the error message goes to openNoticeLink and the spinner is
        // stopped. pageNo is left unchanged, so a later load-more asks for the same page again.
        if (result instanceof Error) {
            Error _error = (Error) result;
            openNoticeLink(_error.getMessage());
            refreshView.setRefreshing(false);
            return;
        }

        JSONObject json = null;
        // A result that is not a JSONObject leaves json null, and every case then skips its
        // update.
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        switch (type) {
            case TaskType_Cart_count: {
                if (json != null) {
                    ((TextView) findViewById(R.id.cart_number)).setText(json.optString("cart_count"));
                }
                break;
            }
            case TaskType_EShop_MORE:
                if (json != null) {

                    refreshView.setRefreshing(false);

                    List<JSONObject> data = new ArrayList<JSONObject>();

                    JSONArray jsonArray = json.optJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        data.add(jsonArray.optJSONObject(i));
                    }

                    // pageNo is still 1 only for the first response after a reset, so only a fresh
                    // load replaces the list; later pages are appended.
                    if (pageNo == 1) {
                        adapter.clear();
                    }

                    adapter.addAll(data);

                    // Advanced only after a successful page, so the next load-more requests the
                    // page that follows this one.
                    pageNo++;

                    if (adapter.getAllData() == null || adapter.getAllData().size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                break;

            case TaskType_V3_EShop_Recommend_Goods_List:
                if (json != null) {
                    refreshView.setRefreshing(false);
                    List<JSONObject> data = new ArrayList<>();
                    JSONArray jsonArray = json.optJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        data.add(jsonArray.optJSONObject(i));
                    }

                    if (pageNo == 1) {
                        adapter.clear();
                    }

                    adapter.addAll(data);

                    pageNo++;

                    if (adapter.getAllData() == null || adapter.getAllData().size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                break;
            case TaskType_Find_Topic_Goods_Page:
                if (json != null) {

                    refreshView.setRefreshing(false);

                    List<JSONObject> data = new ArrayList<JSONObject>();

                    JSONArray jsonArray = json.optJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        data.add(jsonObject);
                    }

                    if (pageNo == 1) {
                        adapter.clear();
                    }

                    adapter.addAll(data);

                    pageNo++;

                    if (adapter.getAllData() == null || adapter.getAllData().size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                break;
            case TaskType_V3_EShop_GoodsList: {
                if (json != null) {

                    refreshView.setRefreshing(false);

                    List<JSONObject> data = new ArrayList<JSONObject>();

                    JSONArray jsonArray = json.optJSONArray("goods");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        data.add(jsonArray.optJSONObject(i));
                    }

                    if (pageNo == 1) {
                        adapter.clear();
                    }

                    adapter.addAll(data);

                    pageNo++;

                    if (adapter.getAllData() == null || adapter.getAllData().size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case TaskType_Tags_Tag_Data_List: {
                if (json != null) {

                    refreshView.setRefreshing(false);

                    List<JSONObject> data = new ArrayList<JSONObject>();

                    JSONArray jsonArray = json.optJSONArray("results");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        data.add(jsonArray.optJSONObject(i));
                    }

                    if (pageNo == 1) {
                        adapter.clear();
                    }

                    adapter.addAll(data);

                    pageNo++;

                    if (adapter.getAllData() == null || adapter.getAllData().size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case TaskType_Sponsor_Find: {
                if (json != null) {

                    // The class bar stays hidden until the first sponsor response, which is also
                    // what provides the tags and classes it needs.
                    classBar.setVisibility(View.VISIBLE);

                    // The tags and classes are each taken only while their array is still null.
                    // Later pages and refreshes therefore keep the local isCheck selections instead
                    // of overwriting them with server data.
                    if (tagsArray == null) {
                        tagsArray = json.optJSONArray("tags");
                    }
                    if (sponsorClassArray == null) {
                        sponsorClassArray = json.optJSONArray("sponsor_class");
                        // Tabs are built only when the class list is first received. After that,
                        // rebuilds come only from tab taps.
                        buildSponsorClassTabs();
                    }

                    refreshView.setRefreshing(false);

                    List<JSONObject> data = new ArrayList<JSONObject>();

                    JSONArray jsonArray = json.optJSONArray("goodsListVos");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        data.add(object);
                    }

                    if (pageNo == 1) {
                        adapter.clear();
                    }

                    adapter.addAll(data);

                    pageNo++;

                    if (adapter.getAllData() == null || adapter.getAllData().size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                break;
            }

        }

    }

    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        EventType type = eventMessage.type;
        switch (type) {
            case Event_Cart_Count: {
                ((TextView) findViewById(R.id.cart_number)).setText(eventMessage.data.toString());
                break;
            }
        }
    }
}
