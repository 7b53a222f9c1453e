/*
 * Builds the daily home feed: an image banner header on top of one list that mixes labelled
 * sections with a paged article stream. A refresh requests the home payload, and bindHome rebuilds
 * the whole list from it in a fixed order: the "like" section, the "may" section, then the first
 * page of articles. A load-more requests further article pages, which onResult2 appends after
 * everything already shown. The number of section items is kept in sectionCount so the paging
 * check can subtract them from the merged length. A refresh sets page to 1 and each successful
 * result advances it, so the first load-more asks for page 2.
 */
package com.calberio.ai.daily;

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
import com.calberio.ai.adapter.DailyArticleAdapter;
import com.calberio.ai.widget.daily.DailyTopicGalleryCell;
import com.model.ApiTask;
import com.model.CommonEventUtil;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;
import com.utils.widget.banner.Banner;
import com.utilslibrary.widget.AutoPlayGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.utils.DensityUtils;
import com.utils.widget.banner.listener.OnBannerClickListener;
import com.utils.widget.banner.loader.BannerImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyHomeFragment extends BaseFragment{
    public final int pageSize = 20;
    int page;
    Banner banner;
    FullListView listView;
    JSONArray banners;
    JSONArray articles;
    JSONArray topicHotList;
    DailyArticleAdapter articleAdapter;
    BaseAdapter baseAdapter;
    boolean refreshing;
    int sectionCount;
    AutoPlayGallery gallery;
    View headerView;

    private void initBanner() {
        // The header view is inflated once here, but it is only added to the list when the first
        // non-empty banner data arrives.
        headerView = View.inflate(activity, R.layout.layout_list_header_banner, null);
        banner = (Banner)headerView.findViewById(R.id.banner);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) banner.getLayoutParams();
        int width = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int px24 = DensityUtils.dp2px(activity, 24.0F);
        // The banner height follows the screen width at a 375:170 ratio plus 24 dp. For a 1080 px
        // wide screen this is 1080 * 170 / 375 = 489 px in integer arithmetic, plus 24 dp
        // converted to pixels; a width of -1 means match parent.
        params.height = width * 170 / 375 + px24;
        params.width = -1;
        banner.setLayoutParams(params);
        banner.setAutoPlay(true);
        banner.setInterval(5 * 1000);
        banner.setIndicatorStyle(5);
        banner.setImageLoader(new BannerImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // Image loading is skipped once the activity is gone, so Glide is never started
                // for a dead activity.
                if (CalberioApp.isActivityDead(activity)) {
                    return;
                }
                Glide.with(activity).load((String) path).placeholder(R.drawable.bg_banner_null).error(R.drawable.bg_banner_null).into(imageView);
            }
        });
        banner.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void onBannerClick(int position) {
                // The click position indexes the banners array from the latest home result;
                // optJSONObject yields null for a position past its end.
                if (banners != null && banners.length() > 0) {
                    JSONObject obj = banners.optJSONObject(position);
                    CommonEventUtil.handleBannerClick(activity, obj);
                }
            }
        });
    }

    private void initList() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                // The home request does not take page, but resetting it here matters for the
                // load-more that follows the refresh.
                page = 1;
                refreshing = true;
                refresh(DailyHomeFragment.this);
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                loadMore(DailyHomeFragment.this);
            }

            @Override
            public void onScroll(int scrollY) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        articleAdapter = new DailyArticleAdapter(activity);
        DailyTopicGalleryCell.GalleryState galleryState = new DailyTopicGalleryCell.GalleryState();
        galleryState.listType = DailyCateListActivity.CateType.TopicHot;
        articleAdapter.setItemListener(galleryState);
        listView.setAdapter(articleAdapter);
    }

    private void loadHome() {
        HashMap<String, Object> params = RequestParams.buildDailyHomeListParams();
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void loadPage() {
        // Later article pages carry no class id. The page value chooses the slice, and it has
        // already moved past the page embedded in the home payload.
        HashMap<String, Object> params = RequestParams.dailyFavArticleTypedParams(
                page,
                null,
                null,
                null,
                false,
                "3"
        );
        RequestParams.getInstance(activity).startTask(params, this);
    }

    private void bindHome(JSONObject json) {
        // banners is replaced on every home result, so banner clicks always index the newest list.
        banners = json.optJSONArray("banners");
        if (banners != null && banners.length() > 0) {
            List<String> list = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < banners.length(); i++) {
                list.add(banners.optJSONObject(i).optString("img_url"));
                titles.add(banners.optJSONObject(i).optString("title"));
            }
            // The banner header is added to the list only once
            if (!bannerAdded) {
                banner.setImages(list);
                banner.setTitles(titles);
                listView.addHeaderView(headerView);
                bannerAdded = true;
            } else {
                // On later refreshes the existing header is kept and only its images and titles
                // are replaced.
                banner.update(list, titles);
            }
            banner.start();
        }

        // articles is rebuilt from scratch on each home result, dropping any pages appended by
        // earlier load-mores.
        articles = new JSONArray();
        JSONArray articlePageList = null;
        // Load-more starts disabled and is turned on only when the embedded first article page is
        // full, that is, holds at least pageSize (20) items. A page of 19 means there is nothing
        // more to fetch.
        listView.setRemoreable(false);
        if (json.optJSONObject("article_page_list") != null) {
            articlePageList = json.optJSONObject("article_page_list").optJSONArray("list");
            if (articlePageList != null && articlePageList.length() >= pageSize) {
                listView.setRemoreable(true);
            }
        }
        if (json.optJSONObject("topic_hot_list") != null) {
            topicHotList = json.optJSONObject("topic_hot_list").optJSONArray("list");
        } else {
            topicHotList = null;
        }
        JSONArray likeList = null;
        if (json.optJSONObject("like_article_page_list") != null) {
            likeList = json.optJSONObject("like_article_page_list").optJSONArray("list");
        }
        JSONArray mayList = null;
        if (json.optJSONObject("may_article_page_list") != null) {
            mayList = json.optJSONObject("may_article_page_list").optJSONArray("list");
        }

        // The first item carries the section title, and the last carries the section id and a
        // bottom divider. Because of the else-if, a one-item section gets only the title and no
        // divider.
        if (likeList != null && likeList.length() > 0) {
            for (int i = 0; i < likeList.length(); i++) {
                JSONObject obj = likeList.optJSONObject(i);
                if (obj != null) {
                    try {
                        if (i == 0) {
                            obj.put("CATE_TITLE_TAG", getString(R.string.community_gifted_talent));
                        } else if (i == likeList.length() - 1) {
                            obj.put("CATE_TITLE_TAG_ID", 1);
                            obj.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    } catch (JSONException e) {
                        // A failed put only loses the marker; the item is still appended below.
                        e.printStackTrace();
                    }
                    articles.put(obj);
                }
            }
        }

        // These items are marked the same way as the like section, with section id 2 instead of 1.
        if (mayList != null && mayList.length() > 0) {
            for (int i = 0; i < mayList.length(); i++) {
                JSONObject obj = mayList.optJSONObject(i);
                if (obj != null) {
                    try {
                        if (i == 0) {
                            obj.put("CATE_TITLE_TAG", getString(R.string.community_potential_interests));
                        } else if (i == mayList.length() - 1) {
                            obj.put("CATE_TITLE_TAG_ID", 2);
                            obj.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    articles.put(obj);
                }
            }

        }

        // This is counted before the article page is appended, so sectionCount holds only the like
        // and may items. Example: 3 like items and 2 may items give 5.
        sectionCount = articles.length();
        if (articlePageList != null && articlePageList.length() > 0) {
            for (int i = 0; i < articlePageList.length(); i++) {
                JSONObject obj = articlePageList.optJSONObject(i);
                if (obj != null) {
                    // Only the first article gets a title; the article stream has no section id or
                    // closing divider.
                    if (i == 0) {
                        try {
                            obj.put("CATE_TITLE_TAG", getString(R.string.community_let_explore));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    articles.put(obj);
                }
            }
        }

        articleAdapter.setData(articles);
    }

    static void refresh(DailyHomeFragment homeFragment) {
        homeFragment.loadHome();
    }

    static void loadMore(DailyHomeFragment homeFragment) {
        homeFragment.loadPage();
    }

    private void initView() {
        initBanner();
        initList();
    }

    /**
     * Records whether headerView is already in the list, so repeated refreshes never add the
     * header twice.
     */
    private boolean bannerAdded;

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object obj) {
        super.onResult2(taskType, obj);
        if (activity == null) {
            return;
        }
        // Both the refresh and load-more indicators are stopped for every result, whatever its
        // task type.
        listView.finishLoading();
        if (obj instanceof Error) {
            showMessage(((Error)obj).getMessage());
            return;
        }

        JSONObject json = null;
        if (obj instanceof JSONObject) {
            json = (JSONObject) obj;
        }
        switch (taskType) {
            case TaskType_GetDailyHomeList:
                if (json != null) {
                    bindHome(json);
                    // page moves from 1 to 2, so the first load-more requests the page after the
                    // one embedded in the home payload.
                    page++;
                }
                break;
            case TaskType_GetDailyFavArticleListParams:
                if (json != null) {
                    JSONArray jsonArray = json.optJSONArray("list");
                    // Later pages are appended after the sectioned home items. The completion
                    // check below compares the merged count, less the section items, against the
                    // server's "total".
                    articles = CommonUtils.mergeJsonArrays(articles, jsonArray);
                    // Example: with a sectionCount of 5, a home page of 20 and a second page of 20
                    // make 45 merged items, and 45 - 5 = 40. A "total" of 40 therefore ends
                    // paging, while a total of 60 moves page to 3.
                    if (articles == null || articles.length() - sectionCount >= json.optInt("total")) {
                        listView.setRemoreable(false);
                    } else {
                        page++;
                        listView.setRemoreable(true);
                    }
                    articleAdapter.setData(articles);

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_daily_article, null);
        rootView.findViewById(R.id.navbar_top).setVisibility(View.GONE);
        // The list and banner are set up before the automatic refresh, so their listener and
        // adapter are in place when results arrive.
        initView();
        listView.autoRefresh();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
