/*
 * Shows one tab of the community screen as a list of typed sections under an optional image
 * banner. The tab is chosen by a pageType integer stored in the fragment arguments. A refresh from
 * the list view sends a first request that depends on the tab, and every response comes back
 * through onResult2. For activity and course tabs onResult2 builds the sections at once; for home
 * and shop it keeps the index response in data and then asks for a paged list. Paged results
 * accumulate in itemCache, are written back into data under the key that tab's builder reads, and
 * the whole section array is rebuilt and handed to the adapter each time. The page and refreshing
 * fields are shared between the list callbacks and onResult2, which uses them to merge pages and
 * to roll back a failed load more.
 */
package com.calberio.ai.community;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.community.adapter.CommunityServiceAdapter;
import com.calberio.ai.widget.dialog.AdvertiseDialog;
import com.model.ApiTask;
import com.model.CommonEventUtil;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.FullListView;
import com.utils.widget.banner.Banner;

import com.utils.DensityUtils;

import com.utils.widget.banner.loader.BannerImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityPageFragment extends BaseFragment {
    /**
     * Tab kinds passed to newInstance; the list callbacks, buildCellList and the area-change
     * handler all switch on them. TYPE_EXTRA has no branch in the loaders or in buildCellList, so
     * such a page sends no request from the list callbacks and builds no sections.
     */
    public final static int TYPE_HOME = 1;
    public final static int TYPE_SHOP = 2;
    public final static int TYPE_ACTIVITY = 3;
    public final static int TYPE_COURSE = 4;
    public final static int TYPE_EXTRA = 5;

    private FullListView listView;
    private View headerView;
    private CommunityServiceAdapter adapter;
    /**
     * Section array most recently handed to the adapter; buildCellList rebuilds it from scratch on
     * every call and never appends to it.
     */
    private JSONArray cellData;
    /**
     * Set once the banner header has been added to the list, so later banner data goes through
     * updateBanner instead of adding the header a second time.
     */
    private boolean bannerReady;

    Banner banner;
    /**
     * Banner entries from the last built response; the click listener indexes into it by the
     * clicked position.
     */
    JSONArray banners;

    /**
     * Home or shop index response, kept so that paged list results can be stored into it and the
     * sections rebuilt; the paged-result branches of onResult2 need it to be set first.
     */
    private JSONObject data;
    /**
     * Every list item loaded since the last refresh: replaced by page 1 and extended by each later
     * page.
     */
    private JSONArray itemCache;
    /**
     * True while the pending request came from a refresh rather than load more; onResult2 uses it
     * to replace or merge itemCache and to decide whether to undo the page step after an error.
     */
    private boolean refreshing;

    /**
     * One-based page number for the paged list requests; onRefresh resets it to 1 and onLoadMore
     * increments it before requesting.
     */
    private int page = 1;
    /**
     * Expected page length: a response with exactly this many items keeps load more enabled, and
     * any other count turns it off.
     */
    private int pageSize = 10;

    private int pageType;

    private CommunityPageFragment.BannerClickListener bannerListener;

    /**
     * pageType goes into the arguments bundle and is read back by readArguments in onCreate; the
     * banner listener is only kept on the instance field.
     */
    public static CommunityPageFragment newInstance(int pageType, CommunityPageFragment.BannerClickListener bannerListener) {
        CommunityPageFragment fragment = new CommunityPageFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("pageType", pageType);
        fragment.setArguments(bundle);
        fragment.setBannerListener(bannerListener);
        return fragment;
    }

    private void readArguments() {
        // Needs the arguments set by newInstance; getArguments() is dereferenced without a null
        // check.
        pageType = getArguments().getInt("pageType");
    }

    /**
     * Builds the header view holding the banner but does not add it to the list; buildCellList
     * adds it the first time a response has banners, so a page without banners shows no header.
     */
    private void initBanner() {
        headerView = View.inflate(activity, R.layout.layout_list_header_banner, null);
        banner = headerView.findViewById(R.id.banner);
        LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
        // Height follows a 375:170 width-to-image ratio plus 24 dp. For a 1080 px wide screen,
        // 1080 * 170 = 183600, integer-divided by 375 gives 489 px, and then the 24 dp in pixels
        // are added; multiplying before dividing keeps the integer result close to the exact
        // ratio.
        mParams.height = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth() * 170 / 375 + DensityUtils.dpToPx(activity, 24.0F);
        mParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        banner.setLayoutParams(mParams);
        //设置是否自动轮播
        banner.setAutoPlay(true);
        banner.setDelayTime(5000);
        banner.setPageLimit(5);
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // Skips the Glide request when CalberioApp.isActivityDead reports the host
                // activity; otherwise bg_banner_null is shown both when the load fails and when
                // the path is null.
                if (!CalberioApp.isActivityDead(activity)) {
                    Glide.with(activity).load((String) path).error(R.drawable.bg_banner_null).fallback(R.drawable.bg_banner_null).into(imageView);
                }
            }
        });
        //设置图片点击事件
        banner.setOnBannerListener(position -> {
            // The position is used as an index into banners, the array the images came from, so
            // clicks and images line up as long as both are set from the same response in
            // buildCellList.
            if (banners != null && banners.length() > 0) {
                JSONObject banner = banners.optJSONObject(position);
                CommonEventUtil.handleBannerClick(activity, banner);
            }
        });
    }

    /**
     * Wires the list callbacks to the request methods and attaches an empty adapter; it reads
     * rootView, so onCreate must inflate the layout first.
     */
    private void initListView() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                page = 1;
                refreshing = true;
                switch (pageType) {
                    case TYPE_HOME:
                        loadCategories();
                        break;
                    case TYPE_SHOP:
                        reloadHomeData();
                        break;
                    case TYPE_ACTIVITY:
                    case TYPE_COURSE:
                        reloadActivityPage();
                        break;
                }
            }

            @Override
            public void onLoadMore() {
                page++;
                refreshing = false;
                switch (pageType) {
                    case TYPE_HOME:
                        loadCommunityList();
                        break;
                    case TYPE_SHOP:
                        loadNewestList();
                        break;
                    case TYPE_ACTIVITY:
                    case TYPE_COURSE:
                        reloadActivityPage();
                        break;
                }
            }

            @Override
            public void onScroll(int mListViewTop) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int positon, long id) {

            }
        });
        adapter = new CommunityServiceAdapter(activity);
        listView.setAdapter(adapter);
    }

    /**
     * Passes "1" for the activity tab and "2" for the course tab, the same numbers buildCellList
     * writes as "type" on those tabs' class entries; both requests use the area code held
     * statically by CommunityServiceFragment.
     */
    private void reloadActivityPage() {
        if (pageType == TYPE_ACTIVITY) {
            RequestParams.getInstance(activity).startTask(RequestParams.buildActivityCurriculumParams(CommunityServiceFragment.areaCode, "1"), this);
        }
        if (pageType == TYPE_COURSE) {
            RequestParams.getInstance(activity).startTask(RequestParams.buildActivityCurriculumParams(CommunityServiceFragment.areaCode, "2"), this);
        }
    }

    /**
     * Requests the home tab's paged list for the current page and area.
     */
    private void loadCommunityList() {
        HashMap<String, Object> params = RequestParams.buildCurriculumListParams(page, CommunityServiceFragment.areaCode, 0);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Requests one page of shop goods with "new" passed and the other string filters left empty,
     * asking for pageSize items.
     */
    private void loadNewestList() {
        HashMap<String, Object> params = RequestParams.eShopGoodsListParams("", "", "", "new", "", page, pageSize);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Home index request for the current area; onResult2 stores its response in data rather than
     * building cells right away.
     */
    private void loadCategories() {
        HashMap<String, Object> params = RequestParams.v3CommunityIndexParams(CommunityServiceFragment.areaCode);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Shop index request; it takes no area code, which is why an area change does not reload the
     * shop tab.
     */
    private void reloadHomeData() {
        HashMap<String, Object> params = RequestParams.eShopIndexParams();
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Turns a response object into the flat section array for the adapter. Each section is a
     * JSONObject whose CellViewType picks the cell layout, and most sections are added only when
     * their source array is present and non-empty, in a fixed order per tab. It runs again after
     * every paged response with the whole accumulated data, so the list is always rebuilt in full.
     */
    private void buildCellList(JSONObject data) {
        // Kept on the field so the click listener can look up the clicked entry.
        banners = data.optJSONArray("banners");

        if (banners != null && banners.length() > 0) {
            List<String> urls = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < banners.length(); i++) {
                urls.add(banners.optJSONObject(i).optString("img_url"));
                titles.add(banners.optJSONObject(i).optString("title"));
            }
            // The header is added at most once; after that only the images and titles are swapped,
            // and start() restarts the carousel in both cases.
            if (!bannerReady) {
                banner.setImages(urls);
                banner.setBannerTitles(titles);
                listView.addHeaderView(headerView);
                bannerReady = true;
            } else {
                banner.updateBanner(urls, titles);
            }
            banner.start();
        }

        // A new array on every call, so sections from the previous build never carry over.
        cellData = new JSONArray();

        // Home order: recommended curricula (1), recommended goods (2), one cell per activity
        // class (3), new channels (6), activity_recommend (4), then one cell per paged item from
        // new_activity_curriculum (5).
        if (pageType == TYPE_HOME) {
            JSONArray curriculumRecommendItems = data.optJSONArray("curriculum_recommend") != null ? data.optJSONArray("curriculum_recommend") : null;
            JSONArray goodsRecommendItems = data.optJSONArray("goods_recommend") != null ? data.optJSONArray("goods_recommend") : null;
            JSONArray activity_classes = data.optJSONArray("activity_classes") != null ? data.optJSONArray("activity_classes") : null;
            JSONArray newCurriculum = data.optJSONArray("activity_recommend") != null ? data.optJSONArray("activity_recommend") : null;
            JSONArray newActivityCurriculum = data.optJSONArray("new_activity_curriculum") != null ? data.optJSONArray("new_activity_curriculum") : null;
            JSONArray newChannelsItems = data.optJSONArray("new_channels") != null ? data.optJSONArray("new_channels") : null;

            if (curriculumRecommendItems != null && curriculumRecommendItems.length() > 0) {
                JSONObject section = new JSONObject();
                try {
                    section.put("CellViewType", 1);
                    section.put("areaCode", CommunityServiceFragment.areaCode);
                    section.put("items", curriculumRecommendItems);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(section);
            }

            if (goodsRecommendItems != null && goodsRecommendItems.length() > 0) {
                JSONObject section = new JSONObject();
                try {
                    section.put("CellViewType", 2);
                    section.put("items", goodsRecommendItems);
                    section.put("items_title", getString(R.string.community_goods_recommend));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(section);
            }

            if (activity_classes != null && activity_classes.length() > 0) {
                for (int i = 0; i < activity_classes.length(); i++) {
                    // Class entries are the response's own objects, so the keys below are written
                    // into data itself; rebuilding after each page writes the same values again.
                    JSONObject section = activity_classes.optJSONObject(i);
                    try {
                        section.put("CellViewType", 3);
                        section.put("listTitle", CommunityServiceFragment.areaName + getString(R.string.activity_class));
                        section.put("areaCode", CommunityServiceFragment.areaCode);
                        // Only the first entry carries CATE_TITLE_TAG, so the group gets one
                        // heading, while listTitle is put on every entry.
                        if (i == 0) {
                            section.put("CATE_TITLE_TAG", CommunityServiceFragment.areaName + getString(R.string.activity_class));
                        }
                        // The last entry marks the end of the group: with more than 4 classes it
                        // gets CATE_BOTTOM_DIVIDER, otherwise line. For 4 classes the fourth gets
                        // line; for 5 the fifth gets the divider.
                        if (i == activity_classes.length() - 1) {
                            if (activity_classes.length() > 4) {
                                section.put("CATE_BOTTOM_DIVIDER", true);
                            } else {
                                section.put("line", true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellData.put(section);
                }
            }
            if (newChannelsItems != null && newChannelsItems.length() > 0) {
                JSONObject section = new JSONObject();
                try {
                    section.put("CellViewType", 6);
                    section.put("items", newChannelsItems);
                    section.put("items_title", getString(R.string.community_join_new));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(section);
            }


            if (newCurriculum != null && newCurriculum.length() > 0) {
                JSONObject section = new JSONObject();
                try {
                    section.put("CellViewType", 4);
                    section.put("areaCode", CommunityServiceFragment.areaCode);
                    section.put("items", newCurriculum);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(section);
            }


            // These entries are the accumulated pages that onResult2 puts here from itemCache, so
            // this group grows by one cell per loaded item and only its first entry carries the
            // heading.
            if (newActivityCurriculum != null && newActivityCurriculum.length() > 0) {
                for (int i = 0; i < newActivityCurriculum.length(); i++) {
                    JSONObject section = newActivityCurriculum.optJSONObject(i);
                    try {
                        section.put("CellViewType", 5);
                        section.put("listTitle", getString(R.string.community_activit_class_new));
                        section.put("areaCode", CommunityServiceFragment.areaCode);
                        if (i == 0) {
                            section.put("CATE_TITLE_TAG", getString(R.string.community_activit_class_new));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellData.put(section);
                }
            }
        }


        // The shop tab always starts with a type 8 cell that has no items, then hot goods (9),
        // hot_channels (10) and the accumulated new goods (15).
        if (pageType == TYPE_SHOP) {
            JSONArray hotGoodsItems = data.optJSONArray("hot_goods") != null ? data.optJSONArray("hot_goods") : null;
            JSONArray newUpItems = data.optJSONArray("hot_channels") != null ? data.optJSONArray("hot_channels") : null;
            JSONArray newGoodsItems = data.optJSONArray("new_goods") != null ? data.optJSONArray("new_goods") : null;

            JSONObject section = new JSONObject();
            try {
                section.put("CellViewType", 8);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellData.put(section);


            if (hotGoodsItems != null && hotGoodsItems.length() > 0) {
                section = new JSONObject();
                try {
                    section.put("CellViewType", 9);
                    section.put("items", hotGoodsItems);
                    section.put("items_title", getString(R.string.community_goods_hot));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(section);
            }

            if (newUpItems != null && newUpItems.length() > 0) {
                section = new JSONObject();
                try {
                    section.put("CellViewType", 10);
                    section.put("items", newUpItems);
                    section.put("items_title", getString(R.string.community_join_new));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(section);
            }

            if (newGoodsItems != null && newGoodsItems.length() > 0) {
                section = new JSONObject();
                try {
                    section.put("CellViewType", 15);
                    section.put("items", newGoodsItems);
                    section.put("items_title", getString(R.string.community_goods_new_up));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(section);
            }
        }

        // Activity tab: activity_recommend (4), one cell per activity class tagged type 1,
        // hot_activity (13), then the list inside new_activity with one cell each.
        if (pageType == TYPE_ACTIVITY) {
            JSONArray newCurriculum = data.optJSONArray("activity_recommend") != null ? data.optJSONArray("activity_recommend") : null;
            // new_activity is an object wrapping a list array; if either level is missing this
            // stays null and the group is skipped.
            JSONArray activity_classes = data.optJSONObject("new_activity") != null && data.optJSONObject("new_activity").optJSONArray("list") != null ? data.optJSONObject("new_activity").optJSONArray("list") : null;
            JSONArray courseOrClass = data.optJSONArray("activity_classes") != null ? data.optJSONArray("activity_classes") : null;
            JSONArray recommendCourse = data.optJSONArray("hot_activity") != null ? data.optJSONArray("hot_activity") : null;

            if (newCurriculum != null && newCurriculum.length() > 0) {
                JSONObject section = new JSONObject();
                try {
                    section.put("CellViewType", 4);
                    section.put("items", newCurriculum);
                    section.put("areaCode", CommunityServiceFragment.areaCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(section);
            }


            if (courseOrClass != null && courseOrClass.length() > 0) {
                for (int i = 0; i < courseOrClass.length(); i++) {
                    JSONObject section = courseOrClass.optJSONObject(i);
                    try {
                        section.put("CellViewType", 3);
                        section.put("listTitle", CommunityServiceFragment.areaName + getString(R.string.community_suffix_activity));
                        section.put("areaCode", CommunityServiceFragment.areaCode);
                        section.put("type", 1);
                        if (i == 0) {
                            section.put("CATE_TITLE_TAG", CommunityServiceFragment.areaName + getString(R.string.community_suffix_activity));
                        }
                        // Same end-of-group rule as on the home tab, written as fewer than 5: 4
                        // classes end with line, and 5 or more end with CATE_BOTTOM_DIVIDER.
                        if (i == courseOrClass.length() - 1) {
                            if (courseOrClass.length() < 5) {
                                section.put("line", true);
                            } else {
                                section.put("CATE_BOTTOM_DIVIDER", true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellData.put(section);
                }
            }

            if (recommendCourse != null && recommendCourse.length() > 0) {
                JSONObject section = new JSONObject();
                try {
                    section.put("CellViewType", 13);
                    section.put("items", recommendCourse);
                    section.put("areaCode", CommunityServiceFragment.areaCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(section);
            }

            // The new-activity cells get a heading on the first entry but no end marker, unlike
            // the class group above.
            if (activity_classes != null && activity_classes.length() > 0) {
                for (int i = 0; i < activity_classes.length(); i++) {
                    JSONObject section = activity_classes.optJSONObject(i);
                    try {
                        section.put("CellViewType", 3);
                        section.put("listTitle", getString(R.string.community_activity_new));
                        section.put("areaCode", CommunityServiceFragment.areaCode);
                        if (i == 0) {
                            section.put("CATE_TITLE_TAG", getString(R.string.community_activity_new));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellData.put(section);
                }
            }
        }

        // Course tab: same sources and order as the activity tab, with activity_recommend shown as
        // type 1, hot_activity as type 14, classes tagged type 2 and titles built from the course
        // suffix.
        if (pageType == TYPE_COURSE) {
            JSONArray newCurriculum = data.optJSONArray("activity_recommend") != null ? data.optJSONArray("activity_recommend") : null;
            JSONArray activity_classes = data.optJSONObject("new_activity") != null && data.optJSONObject("new_activity").optJSONArray("list") != null ? data.optJSONObject("new_activity").optJSONArray("list") : null;
            JSONArray courseOrClass = data.optJSONArray("activity_classes") != null ? data.optJSONArray("activity_classes") : null;
            JSONArray recommendCourse = data.optJSONArray("hot_activity") != null ? data.optJSONArray("hot_activity") : null;

            if (newCurriculum != null && newCurriculum.length() > 0) {
                JSONObject section = new JSONObject();
                try {
                    section.put("CellViewType", 1);
                    section.put("items", newCurriculum);
                    section.put("areaCode", CommunityServiceFragment.areaCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(section);
            }


            if (courseOrClass != null && courseOrClass.length() > 0) {
                for (int i = 0; i < courseOrClass.length(); i++) {
                    JSONObject section = courseOrClass.optJSONObject(i);
                    try {
                        section.put("CellViewType", 3);
                        section.put("listTitle", CommunityServiceFragment.areaName + getString(R.string.community_suffix_course));
                        section.put("areaCode", CommunityServiceFragment.areaCode);
                        section.put("type", 2);
                        if (i == 0) {
                            section.put("CATE_TITLE_TAG", CommunityServiceFragment.areaName + getString(R.string.community_suffix_course));
                        }
                        if (i == courseOrClass.length() - 1) {
                            if (courseOrClass.length() < 5) {
                                section.put("line", true);
                            } else {
                                section.put("CATE_BOTTOM_DIVIDER", true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellData.put(section);
                }
            }


            if (recommendCourse != null && recommendCourse.length() > 0) {
                JSONObject section = new JSONObject();
                try {
                    section.put("CellViewType", 14);
                    section.put("items", recommendCourse);
                    section.put("areaCode", CommunityServiceFragment.areaCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(section);
            }


            if (activity_classes != null && activity_classes.length() > 0) {
                for (int i = 0; i < activity_classes.length(); i++) {
                    JSONObject section = activity_classes.optJSONObject(i);
                    try {
                        section.put("CellViewType", 3);
                        section.put("listTitle", getString(R.string.community_course_new));
                        section.put("areaCode", CommunityServiceFragment.areaCode);
                        if (i == 0) {
                            section.put("CATE_TITLE_TAG", getString(R.string.community_course_new));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellData.put(section);
                }
            }
        }

        // Replaces the adapter's data with the whole array; nothing is appended.
        adapter.setData(cellData);

    }

    public int getPageType() {
        return pageType;
    }

    /**
     * Handles every response for this fragment. Errors end the loading state and undo a load-more
     * page step. Index responses either start the paged request (home, shop) or build the sections
     * and close load more (activity, course). Paged responses merge into itemCache, are written
     * into data, and trigger a full rebuild.
     */
    @Override
    public void onResult2(ApiTask.TaskType action, Object result) {
        super.onResult2(action, result);
        // Returns when the fragment has no host activity, since every step after this touches
        // views or resources.
        if (activity == null) {
            return;
        }
        // An Error result means the request failed: the loading indicator is stopped and the
        // message shown.
        if (result instanceof Error) {
            listView.finishLoading();
            // Only a failed load more rolls the page back, so the next attempt asks for the same
            // page: a failed page 3 resets page to 2, and the next onLoadMore asks for 3 again. A
            // failed refresh leaves page at 1.
            if (!refreshing && page > 1) {
                page--;
            }
            String message = ((Error) result).getMessage();
            showMessage(message);
            return;
        }
        // obj stays null for any result that is not a JSONObject; the branches below check it
        // before use.
        JSONObject obj = null;
        if (result instanceof JSONObject) {
            obj = (JSONObject) result;
        }

        switch (action) {
            case TaskType_V3_EShop_Index:
            case TaskOrMethod_Activity_Home:
            case TaskType_V3_Community_Index:
                if (obj == null) {
                    return;
                }
                // Home and shop pages load their paged list before building cells
                if (pageType == TYPE_HOME || pageType == TYPE_SHOP) {
                    // The index response is kept so the paged result can be inserted into it; the
                    // list request uses the current page, which onRefresh has reset to 1.
                    this.data = obj;
                    if (pageType == TYPE_HOME) {
                        loadCommunityList();
                    } else {
                        loadNewestList();
                    }
                    return;
                }
                buildCellList(obj);
                // Activity and course index responses are complete in themselves, so load more is
                // turned off.
                listView.setRemoreable(false);
                listView.finishLoading();
                break;
            // Paged list result: merged into itemCache and written into data as
            // new_activity_curriculum, a key only the home tab's builder reads.
            case TaskOrMethod_Activity_Activity_Curriculum:
                if (obj != null) {
                    JSONArray newCurriculum = obj.optJSONArray("list");
                    // A refresh replaces the cache with page 1; load more appends the new page
                    // through mergeJsonArrays.
                    if (refreshing) {
                        itemCache = newCurriculum;
                    } else {
                        itemCache = CommonUtils.mergeJsonArrays(itemCache, newCurriculum);
                    }
                    // Load more stays on only when a full page came back: 10 items with pageSize
                    // 10 means there may be more, while 7 or none means the end was reached.
                    if (newCurriculum == null || newCurriculum.length() != pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                }
                // Runs even when obj is null, so the loading state always ends; data must already
                // hold the index response at this point.
                listView.finishLoading();

                try {
                    data.put("new_activity_curriculum", itemCache);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                buildCellList(data);
                break;
            // Shop goods page: same merge and load-more rule, stored as new_goods, the key the
            // shop builder turns into the type 15 cell.
            case TaskType_V3_EShop_GoodsList:
                if (obj != null) {
                    JSONArray newItems = obj.optJSONArray("goods");
                    if (refreshing) {
                        itemCache = newItems;
                    } else {
                        itemCache = CommonUtils.mergeJsonArrays(itemCache, newItems);
                    }
                    if (newItems == null || newItems.length() != pageSize) {
                        listView.setRemoreable(false);
                    } else {
                        listView.setRemoreable(true);
                    }
                }
                listView.finishLoading();
                try {
                    data.put("new_goods", itemCache);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                buildCellList(data);
                break;
        }
    }

    public void setBannerListener(CommunityPageFragment.BannerClickListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    public interface BannerClickListener {
        public void onBannerClick(int index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_content, null);
        initBanner();
        initListView();
        readArguments();
        listView.startLoading();

        if (pageType == TYPE_HOME) {
            // Only the home tab asks AdvertiseDialog to show its ad.
            new AdvertiseDialog(activity, 2).showAdIfNeeded();
        }
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);
        switch (message.type) {
            case Event_Change_Area:
                if (listView != null && pageType != TYPE_SHOP) {
                    listView.startLoading();
                }
                break;
        }
    }
}
