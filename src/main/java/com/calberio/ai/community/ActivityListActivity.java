/*
 * Shows one paged list of community items, such as channels or merchants, articles, activities,
 * classes or topic links, picked by a CategoryType that comes from the launching Intent or from a
 * "channellist" link. onCreate copies the extras into fields and initListView picks an adapter for
 * the category. The list's refresh and load-more callbacks set page and refreshing and then call
 * loadPageData, which builds the request for the category and starts a task that reports back to
 * onResult2. onResult2 replaces or appends to dataList depending on refreshing, turns load-more on
 * or off by comparing the returned row count with pageSize, and shows or hides an empty view. The
 * five sponsor categories also get a strip of selectable classes and a tag popup, and their
 * choices are kept in selectedClassId and selectedTagIds, which feed the next request.
 */
package com.calberio.ai.community;

import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.adapter.DailyArticleAdapter;
import com.calberio.ai.adapter.DailyAuthorAdapter;
import com.calberio.ai.community.adapter.ActivityClassListAdapter;
import com.calberio.ai.community.merchants.MerchantCommunityFragment;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.daily.DailyCateListActivity;
import com.calberio.ai.eshop.specsdialog.FlowLayout;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.widget.DropDownPopup;
import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the sponsor bar views bound in initSponsorViews. It
 * is also the callback passed to RequestParams.startTask, so every reply, whether a list page or a
 * follow toggle, arrives in onResult2.
 */
public class ActivityListActivity extends BaseActivity implements OnClickListener {
    /**
     * Keys for the Intent extras written by the createIntent factories and read back in onCreate
     * and loadPageData. Some reads use the same strings as literals ("areaCode", "title",
     * "cateType", "sponsorId", "classId"), so changing a value here means changing those literals
     * too.
     */
    public final static String AREA_CODE_KEY = "areaCode";
    public final static String CHANNEL_ID_KEY = "channelId";
    public final static String TOPIC_ID_KEY = "topicId";
    public final static String TITLE_KEY = "title";
    public final static String CATE_TYPE_KEY = "cateType";
    public final static String TYPE_KEY = "type";
    public final static String SPONSOR_ID_KEY = "sponsorId";
    public final static String CLASS_ID_KEY = "classId";

    /**
     * The list with pull-to-refresh and load-more; it is created in initListView, so it stays null
     * when onCreate returns early on a missing category.
     */
    FullListView listView;
    /**
     * Rows gathered across pages; the author click handler and the follow-toggle reply index into
     * it by list position.
     */
    JSONArray dataList;
    /**
     * 1-based page number: onRefresh resets it to 1 and onLoadMore increments it before
     * loadPageData reads it.
     */
    int page = 1;
    /**
     * Rows asked for per page; a reply with fewer rows than this turns load-more off in onResult2.
     */
    int pageSize = 10;
    /**
     * True when the pending reply should replace dataList, false when it should be appended to it.
     */
    boolean refreshing;
    /**
     * Set once per category in initListView and given each new dataList through setData in
     * onResult2.
     */
    com.utils.widget.BaseAdapter adapter;

    /**
     * Selects both the adapter in initListView and the request in loadPageData. Several values
     * share an adapter or a request builder and differ only in the extras or arguments they pass.
     * The value travels through the Intent as a Serializable extra.
     */
    public enum CategoryType {
        AuthorNew,
        AuthorHot,
        ArticleHot,
        ArticleNew,
        RecommendActivity,
        ActivityNew,
        LocalHot,
        ActivityRecomend,
        ActivityHot,
        ActivityCurriculum,
        UserArticle,
        UserActivity,
        UserCurriculum,
        FAVORITE_NEW_CLASS,
        FAVORITE_NEW_ACTIVITY,
        FAVORITE_NEW_ARTICLE,
        FAVORITE_CHANNEL,
        Merchants,
        ClassRecomend,
        ClassHot,
        CurriculumNew,
        Topic_Author,
        Topic_Link,
        Topic_Activity,
        Topic_Curriculum,
        CouponActivity,
        Sponsor,
        SponsorMerchant,
        SponsorArticleNew,
        SponsorArticleRecommend,
        SponsorActvityNew,
        SponsorClassRecommned,
        Growth_Activity,
        Growth_Class,
        EShop_Article,
        EShop_Activity,
        EShop_Class
    }

    /**
     * Read from the Intent in onCreate; when it is null, onCreate returns before the list is
     * built.
     */
    CategoryType cateType;

    /**
     * Binds the sponsor filter bar, but only for the five sponsor list categories. For any other
     * category these view fields stay null, so code that touches classBar, checkTagLayout or
     * sponsorClassContainer must only run for sponsor categories. onCreate calls this after
     * initListView and before the first refresh.
     */
    private void initSponsorViews() {
        if (cateType == CategoryType.SponsorMerchant || cateType == CategoryType.SponsorArticleNew
                || cateType == CategoryType.SponsorArticleRecommend || cateType == CategoryType.SponsorActvityNew
                || cateType == CategoryType.SponsorClassRecommned) {
            classBar = findViewById(R.id.class_bar);
            classLayout = (LinearLayout) findViewById(R.id.class_layout);
            classLayout.setOnClickListener(this);
            classArrow = (ImageView) findViewById(R.id.class_arrow_img);
            closeImg = findViewById(R.id.close_img);
            closeImg.setOnClickListener(this);
            classLine = findViewById(R.id.class_line);

            // Holds the label of the confirmed tags and the close button that clears them;
            // applyTagSelection and resetTagChecks show and hide it.
            checkTagLayout = findViewById(R.id.check_tag_layout);
            checkTagTv = findViewById(R.id.check_tag_tv);
            checkTagTv.setOnClickListener(this);
            checkTagClose = findViewById(R.id.check_tag_close);
            checkTagClose.setOnClickListener(this);

            // Horizontal strip of class chips that buildSponsorClassViews fills.
            sponsorClassScroll = findViewById(R.id.sponsor_class_scrollView);
            sponsorClassContainer = findViewById(R.id.sponsor_class_linearLayout);
        }
    }



    /**
     * Sets up the list and picks the adapter for cateType. It must run after cateType is read,
     * because the switch would throw on null, and onCreate returns before this call when cateType
     * is null.
     */
    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        // Both refresh and load-more go through loadPageData; the refreshing flag set here tells
        // onResult2 whether to replace dataList or append to it.
        listView.setOnListener(new FullListView.OnListListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }

            @Override
            public void onStateChanged(int id) {
            }

            @Override
            public void onRefresh() {
                // Example: after pages 1 to 3 are loaded, a pull sets page back to 1 with
                // refreshing true, so the reply replaces the 30 rows with the first 10.
                refreshing = true;
                page = 1;
                loadPageData();
            }

            @Override
            public void onLoadMore() {
                // Example: with page 1 loaded, load-more asks for page 2 and the reply is merged
                // after the existing rows.
                refreshing = false;
                page++;
                loadPageData();
            }
        });

        // Every CategoryType value has a case here. A new value with no case would reach the
        // default and leave adapter null.
        switch (cateType) {
            case AuthorNew:
            case AuthorHot:
            case FAVORITE_CHANNEL:
            case Merchants:
            case Topic_Author:
            case Sponsor:
            case SponsorMerchant:
                adapter = new DailyAuthorAdapter(context);
                // Only Merchants and Sponsor switch the author cells to the merchant page; the
                // other author-style categories keep the default.
                if (cateType == CategoryType.Merchants || cateType == CategoryType.Sponsor) {
                    ((DailyAuthorAdapter) adapter).setUseMerchantPage(true);
                }
                ((DailyAuthorAdapter) adapter).setListener(new DailyAuthorAdapter.OnAuthorClickListener() {
                    @Override
                    public void onItemClick(int position, View v) {
                        // When userType is 0, the click only shows the login prompt and sends no
                        // request.
                        if (userType == 0) {
                            showLoginPrompt();
                            return;
                        }
                        // Guards against a click before any data arrives; optJSONObject also
                        // returns null for an index past the end.
                        if (dataList == null || dataList.length() == 0) {
                            return;
                        }
                        JSONObject object = dataList.optJSONObject(position);
                        if (object == null) {
                            return;
                        }

                        String sponsorId = object.optString("id");
                        // Remembered so the TaskType_GetDailySubmitFavUserParams branch of
                        // onResult2 can flip the followed value of this same row.
                        selectedPosition = position;
                        requestClassDetail(sponsorId);
                    }
                });
                break;

            case ArticleHot:
            case ArticleNew:
            case UserArticle:
            case FAVORITE_NEW_ARTICLE:
            case SponsorArticleNew:
            case SponsorArticleRecommend:
            case EShop_Article:
                // Every article-style category shares the compact article cell.
                adapter = new DailyArticleAdapter(context);
                ((DailyArticleAdapter) adapter).setCompact(true);
                break;

            // These three use the same ActivityClassListAdapter as the larger group below; they
            // are listed apart but behave the same.
            case RecommendActivity:
            case ActivityNew:
            case LocalHot:
                adapter = new ActivityClassListAdapter(context);
                break;

            case ActivityRecomend:
            case ActivityHot:
            case ActivityCurriculum:
            case UserActivity:
            case UserCurriculum:
            case FAVORITE_NEW_CLASS:
            case FAVORITE_NEW_ACTIVITY:
            case ClassRecomend:
            case ClassHot:
            case CurriculumNew:
            case Topic_Activity:
            case Topic_Curriculum:
            case CouponActivity:
            case SponsorActvityNew:
            case SponsorClassRecommned:
            case Growth_Activity:
            case Growth_Class:
            case EShop_Activity:
            case EShop_Class:
                adapter = new ActivityClassListAdapter(context);
                break;

            case Topic_Link:
                // Topic_Link rows have no shared adapter, so this inline one binds the url, title
                // and img fields of each row into a link cell.
                adapter = new com.utils.widget.BaseAdapter(this) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        // A recycled row view is reused as it is, and only its text, image and
                        // click listener are rebound.
                        if (view == null) {
                            view = View.inflate(context, R.layout.listcell_daily_article_link, null);
                        }
                        // dataArray is the adapter's data from setData. A null row leaves a
                        // recycled view showing its earlier content.
                        final JSONObject obj = dataArray.optJSONObject(position);
                        if (obj != null) {
                            ((TextView)view.findViewById(R.id.tv_link_url)).setText(obj.optString("url"));
                            ((TextView)view.findViewById(R.id.tv_link_name)).setText(obj.optString("title"));
                            ImageView cover=view.findViewById(R.id.image_link);
                            ImageLoader2.loadImage(obj.optString("img"),cover);
                            // The listener is set again on each bind, so a recycled view opens the
                            // url of the row it now shows.
                            view.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    Intent it = new Intent(context, WebViewActivity.class);
                                    it.putExtra("url", obj.optString("url"));
                                    startActivity(it);
                                }
                            });
                        }
                        return view;
                    }
                };
                break;
            default:
                break;
        }
        listView.setAdapter(adapter);
    }

    /**
     * Builds the request for cateType from page, pageSize and the Intent extras or the sponsor and
     * tag fields, then starts it with this activity as callback. The task type each builder
     * produces decides which branch of onResult2 handles the reply.
     */
    private void loadPageData() {
        HashMap<String, Object> params = null;
        switch (cateType) {
            case AuthorNew:
                params = RequestParams.buildNewChannelParams(page, pageSize);
                break;
            case AuthorHot:
                params = RequestParams.communityAuthorHotParams(page, pageSize);
                break;
            case ArticleHot:
                params = RequestParams.buildCommunityHotArticleParams(page, pageSize);
                break;
            case ArticleNew:
                params = RequestParams.buildCommunityNewArticleParams(page, pageSize);
                break;
            case RecommendActivity:
                // The "areaCode" literal is the same key as AREA_CODE_KEY, so location-based
                // categories need an Intent from createIntentWithArea or createIntentWithType.
                params = RequestParams.recommendActivityParams(page, pageSize, getIntent().getStringExtra("areaCode"), 1);
                break;
            case ActivityNew:
                params = RequestParams.buildNewActivityParams(page, pageSize, getIntent().getStringExtra("areaCode"));
                break;
            case LocalHot:
                params = RequestParams.buildLocalHotParams(page, pageSize, getIntent().getStringExtra("areaCode"), 1);
                break;
            case ActivityRecomend:
                // The activity categories pass 1 as the last argument to recommendActivityParams
                // and buildLocalHotParams, and the class categories below pass 2 to the same
                // builders.
                params = RequestParams.recommendActivityParams(page, pageSize, getIntent().getStringExtra("areaCode"), 1);
                break;
            case ActivityHot:
                params = RequestParams.buildLocalHotParams(page, pageSize, getIntent().getStringExtra("areaCode"), 1);
                break;
            case ActivityCurriculum:
                // TYPE_KEY is read as an int with default 0, which matches the int that
                // createIntentWithType stores.
                params = RequestParams.buildCurriculumListParams(page, getIntent().getStringExtra(AREA_CODE_KEY), getIntent().getIntExtra(TYPE_KEY, 0));
                break;
            case UserArticle:
                // The three User categories take the channel id from MerchantCommunityFragment's
                // static channelId, not from this Intent, so that field must hold the right id
                // when this screen loads.
                params = RequestParams.dailyFavArticleListParams(page, null, MerchantCommunityFragment.channelId, DailyCateListActivity.CateType.Author.name(), false);
                break;
            case UserActivity:
                params = RequestParams.buildUserPageListParams(page, MerchantCommunityFragment.channelId);
                break;
            case UserCurriculum:
                params = RequestParams.buildUserCurriculumParams(page, MerchantCommunityFragment.channelId);
                break;
            case FAVORITE_NEW_CLASS:
                params = RequestParams.favoriteCancelCurriculumParams(page, pageSize);
                break;
            case FAVORITE_NEW_ACTIVITY:
                params = RequestParams.favoriteCancelActivityParams(page, pageSize);
                break;
            case FAVORITE_NEW_ARTICLE:
                params = RequestParams.favoriteCancelArticlesParams(page, pageSize);
                break;
            case FAVORITE_CHANNEL:
                params = RequestParams.buildChannelListParams(page, pageSize);
                break;
            case Merchants:
                params = RequestParams.buildEShopChannelsParams(page);
                break;
            case ClassRecomend:
                params = RequestParams.recommendActivityParams(page, pageSize, getIntent().getStringExtra("areaCode"), 2);
                break;
            case ClassHot:
                params = RequestParams.buildLocalHotParams(page, pageSize, getIntent().getStringExtra("areaCode"), 2);
                break;
            case CurriculumNew:
                params = RequestParams.buildCurriculumNewParams(page, pageSize, getIntent().getStringExtra("areaCode"));
                break;
            case Topic_Author:
                // The four Topic categories read the topic id that createIntentWithTopic stores
                // under TOPIC_ID_KEY.
                params = RequestParams.buildTopicAuthorPageParams(getIntent().getStringExtra(TOPIC_ID_KEY), page, pageSize);
                break;
            case Topic_Link:
                params = RequestParams.findTopicUrlPageParams(getIntent().getStringExtra(TOPIC_ID_KEY), page, pageSize);
                break;
            case Topic_Activity:
                params = RequestParams.topicActivityPageParams(getIntent().getStringExtra(TOPIC_ID_KEY));
                break;
            case Topic_Curriculum:
                params = RequestParams.topicCurriculumPageParams(getIntent().getStringExtra(TOPIC_ID_KEY));
                break;
            case CouponActivity:
                // Page and size go in as strings through concatenation, and the coupon id comes
                // from the "coupon_id" extra.
                params = RequestParams.couponActivityListParams(page+"", pageSize+"", getIntent().getStringExtra("coupon_id"));
                break;

            case Sponsor:
                // Sponsor sends the class and sponsor ids straight from the Intent with an empty
                // tag filter, while SponsorMerchant below uses the fields that the class strip and
                // the tag popup update.
                params = RequestParams.buildSponsorMerchantParams(getIntent().getStringExtra(CLASS_ID_KEY),
                        getIntent().getStringExtra(SPONSOR_ID_KEY),
                        "", page, pageSize);
                break;

            case SponsorMerchant:
                params = RequestParams.buildSponsorMerchantParams(selectedClassId, sponsorId, selectedTagIds, page, pageSize);
                break;

            case SponsorArticleNew:
            case SponsorArticleRecommend:
            case SponsorActvityNew:
            case SponsorClassRecommned:
                // typeCode was set from cateType in onCreate, so these four categories share one
                // builder and differ only in that code and the reply key read in onResult2.
                params = RequestParams.buildSponsorFindParams(sponsorId, typeCode, selectedTagIds, selectedClassId, page + "", pageSize + "");
                break;

            case Growth_Activity:
                // Both Growth categories use the tag ids copied from createIntentWithTags extras
                // and differ only in the literal type argument, "4" or "5".
                params = RequestParams.buildTagDataListParams(tagClassId, tagClassGroupId,
                        levelId, tagDirectoryId, "4", page, pageSize);
                break;
            case Growth_Class:
                params = RequestParams.buildTagDataListParams(tagClassId, tagClassGroupId,
                        levelId, tagDirectoryId, "5", page, pageSize);
                break;

            case EShop_Article:
                // The three EShop categories differ only in the first numeric argument, 12, 13 or
                // 14; the other arguments are the same.
                params = RequestParams.buildEShopMoreParams(12, 1, page, pageSize);
                break;
            case EShop_Activity:
                params = RequestParams.buildEShopMoreParams(13, 1, page, pageSize);
                break;
            case EShop_Class:
                params = RequestParams.buildEShopMoreParams(14, 1, page, pageSize);
                break;
            default:
                break;
        }

        // The reply comes back through onResult2, which also stops the refresh indicator.
        RequestParams.getInstance(this).startTask(params, this);
    }

    /**
     * Shows the loading dialog and sends the follow request for the given id. onResult2 removes
     * the dialog for any reply, and its TaskType_GetDailySubmitFavUserParams branch updates the
     * row at selectedPosition.
     */
    private void requestClassDetail(String id) {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.dailySubmitFavUserParams(id);
        RequestParams.getInstance(context).startTask(params, this);
    }

    /**
     * Covers categories that need no extra beyond title and category; each factory below adds the
     * ids one group of categories reads.
     */
    public static Intent createIntent(Context context, String title, CategoryType cateType) {
        Intent it = new Intent(context, ActivityListActivity.class);
        it.putExtra(TITLE_KEY, title);
        it.putExtra(CATE_TYPE_KEY, cateType);
        return it;
    }

    /**
     * For location-based categories, whose requests read the area code.
     */
    public static Intent createIntentWithArea(Context context, String title, CategoryType cateType, String areaCode) {
        Intent it = new Intent(context, ActivityListActivity.class);
        it.putExtra(TITLE_KEY, title);
        it.putExtra(CATE_TYPE_KEY, cateType);
        it.putExtra(AREA_CODE_KEY, areaCode);
        return it;
    }

    /**
     * Stores type as an int, which ActivityCurriculum reads with getIntExtra.
     */
    public static Intent createIntentWithType(Context context, String title, CategoryType cateType, String areaCode, int type) {
        Intent it = new Intent(context, ActivityListActivity.class);
        it.putExtra(TITLE_KEY, title);
        it.putExtra(CATE_TYPE_KEY, cateType);
        it.putExtra(AREA_CODE_KEY, areaCode);
        it.putExtra(TYPE_KEY, type);

        return it;
    }

    /**
     * onCreate copies these ids into sponsorId and selectedClassId, which the Sponsor and
     * sponsor-filter requests use.
     */
    public static Intent createIntentWithSponsor(Context context, String title, CategoryType cateType, String sponsorId, String classId) {
        Intent it = new Intent(context, ActivityListActivity.class);
        it.putExtra(TITLE_KEY, title);
        it.putExtra(CATE_TYPE_KEY, cateType);
        it.putExtra(SPONSOR_ID_KEY, sponsorId);
        it.putExtra(CLASS_ID_KEY, classId);

        return it;
    }

    /**
     * Stores the channel id under CHANNEL_ID_KEY next to the title and category.
     */
    public static Intent createIntentWithChannel(Context context, String title, CategoryType cateType, String channelId) {
        Intent it = new Intent(context, ActivityListActivity.class);
        it.putExtra(TITLE_KEY, title);
        it.putExtra(CATE_TYPE_KEY, cateType);
        it.putExtra(CHANNEL_ID_KEY, channelId);
        return it;
    }

    /**
     * The tag ids go under literal keys that onCreate reads back into the fields the Growth
     * requests use; here type is stored as a String under TYPE_KEY.
     */
    public static Intent createIntentWithTags(Context context, String title, CategoryType cateType,
                                              String tagClassGroupId,
                                              String tagClassId,
                                              String levelId,
                                              String tagDirectoryId,
                                              String type) {
        Intent it = new Intent(context, ActivityListActivity.class);
        it.putExtra(TITLE_KEY, title);
        it.putExtra(CATE_TYPE_KEY, cateType);
        it.putExtra("tagClassGroupId", tagClassGroupId);
        it.putExtra("tagClassId", tagClassId);
        it.putExtra("levelId", levelId);
        it.putExtra("tagDirectoryId", tagDirectoryId);
        it.putExtra(TYPE_KEY, type);
        return it;
    }

    /**
     * The topic id here is read by all four Topic categories in loadPageData.
     */
    public static Intent createIntentWithTopic(Context context, String title, CategoryType cateType, String topicId) {
        Intent it = new Intent(context, ActivityListActivity.class);
        it.putExtra(TITLE_KEY, title);
        it.putExtra(CATE_TYPE_KEY, cateType);
        it.putExtra(TOPIC_ID_KEY, topicId);
        return it;
    }


    /**
     * Order matters: the layout is set, the link query is turned into extras, title and category
     * are read, typeCode and the id fields are filled, the list and sponsor bar are built, and
     * only then is the first refresh started, because the refresh needs listView, adapter and the
     * filter fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_list);
        setTopPaddingHeight(Color.parseColor("#FED200"));
        // opened from a "channellist" link: fill the extras from the link's query
        if(getIntent().getData() != null && getIntent().getData().getHost().equalsIgnoreCase("channellist")) {
            onOpenedFromLink();
            Uri data = getIntent().getData();
            // sponsorId is copied for every link type, whether or not type is present.
            getIntent().putExtra("sponsorId", data.getQueryParameter("sponsorId"));
            String type = data.getQueryParameter("type");
            // No type parameter gives the Sponsor list, whose title is the link's title plus a
            // fixed suffix and whose class comes from "classId".
            if(type == null){
                getIntent().putExtra("title", data.getQueryParameter("title") + "-商户列表");
                getIntent().putExtra("cateType", CategoryType.Sponsor);
                getIntent().putExtra("classId", data.getQueryParameter("classId"));
            }else if(type.equals("5")){
                getIntent().putExtra("title", getResources().getString(R.string.community_merchant));
                getIntent().putExtra("cateType", CategoryType.SponsorMerchant);
                getIntent().putExtra("classId", data.getQueryParameter("categoryID"));
            }else if(type.equals("6")){
                getIntent().putExtra("title", getString(R.string.community_class_recommend));
                getIntent().putExtra("cateType", CategoryType.SponsorClassRecommned);
            }else if(type.equals("4")){
                getIntent().putExtra("title",  getResources().getString(R.string.community_new_artcle));
                getIntent().putExtra("cateType", CategoryType.SponsorArticleNew);
            }else if(type.equals("1")){
                getIntent().putExtra("title", getString(R.string.community_article_recommend));
                getIntent().putExtra("cateType", CategoryType.SponsorArticleRecommend);
            }else if(type.equals("2")){
                getIntent().putExtra("title", getString(R.string.community_activity_recommend));
                getIntent().putExtra("cateType", CategoryType.SponsorActvityNew);
            }
        }
        ((TextView) findViewById(R.id.nav_title)).setText(getIntent().getStringExtra("title"));
        // With no category, onCreate returns here: the title is shown but no list is built and no
        // request is sent.
        cateType = (CategoryType) getIntent().getSerializableExtra("cateType");
        if(cateType == null){
            return;
        }

        // Maps each sponsor list category to the type code sent by buildSponsorFindParams; for
        // example SponsorClassRecommned sends "5". Other categories leave typeCode null.
        switch (cateType){
            case SponsorArticleNew:
                typeCode = "4";
                break;
            case SponsorArticleRecommend:
                typeCode = "1";
                break;
            case SponsorActvityNew:
                typeCode = "2";
                break;
            case SponsorClassRecommned:
                typeCode = "5";
                break;
            default:
                break;
        }

        sponsorId = getIntent().getStringExtra(SPONSOR_ID_KEY);
        selectedClassId = getIntent().getStringExtra(CLASS_ID_KEY);
        // An empty string means no tag filter until the user confirms tags in the popup.
        selectedTagIds = "";

        // These four are set only by createIntentWithTags and stay null otherwise; only the Growth
        // requests read them.
        tagClassGroupId = getIntent().getStringExtra("tagClassGroupId");
        tagClassId = getIntent().getStringExtra("tagClassId");
        levelId = getIntent().getStringExtra("levelId");
        tagDirectoryId = getIntent().getStringExtra("tagDirectoryId");
        initListView();
        initSponsorViews();

        // refreshing is set before the refresh starts so the first reply replaces dataList instead
        // of being merged into it.
        refreshing = true;
        listView.startRefresh();


    }


    /**
     * Every reply stops the refresh indicator and removes the loading dialog before anything else,
     * whatever its type. An Error result is shown through openNoticeLink; any other result is
     * handled by task type, with obj null when the result is not a JSONObject.
     */
    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        super.onResult2(type, result);
        listView.stopRefresh();
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            openNoticeLink(((Error) result).getMessage());
        } else {
            JSONArray arr = null;
            JSONObject obj = result instanceof JSONObject ? (JSONObject) result : null;
            switch (type) {
                // The sponsor filter reply. tagArray being null marks the first reply, which shows
                // the class bar, stores the tags and classes, and builds the class strip. Later
                // replies skip that so the user's class and tag picks are kept.
                case TaskType_Sponsor_Find:
                    if(obj != null)
                    {
                        if(tagArray == null){
                            classBar.setVisibility(View.VISIBLE);
                            tagArray = obj.optJSONArray("tags");
                            sponsorClassArray = obj.optJSONArray("sponsor_class");
                            // A reply with no "sponsor_class" becomes an empty array, so the strip
                            // gets only its spacer.
                            if(sponsorClassArray == null){
                                sponsorClassArray = new JSONArray();
                            }
                            //选中class
                            for(int i=0; i<sponsorClassArray.length(); i++){
                                // Marks the class that came in with the Intent. Example: with
                                // classes "3" and "7" and selectedClassId "7", the second chip is
                                // drawn checked. An id matching no class leaves all chips
                                // unchecked, and buildSponsorClassViews then resets
                                // selectedClassId to empty.
                                if(sponsorClassArray.optJSONObject(i).optString("id").equals(selectedClassId)){
                                    try {
                                        sponsorClassArray.optJSONObject(i).put("isCheck", true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            buildSponsorClassViews();
                        }
                        // Each sponsor category reads its rows from its own key in the same reply.
                        switch (cateType){
                            case SponsorArticleNew:
                                arr = obj.optJSONArray("articles_new");
                                break;
                            case SponsorArticleRecommend:
                                arr = obj.optJSONArray("articles");
                                break;
                            case SponsorActvityNew:
                                arr = obj.optJSONArray("activitys");
                                break;
                            case SponsorClassRecommned:
                                arr = obj.optJSONArray("curriculums");
                                break;
                            default:
                                break;
                        }
                        // A refresh replaces the rows; a load-more merges the new page after the
                        // existing ones.
                        if(refreshing)
                        {
                            dataList = arr;
                        }else{
                            dataList = CommonUtils.mergeJsonArrays(dataList, arr);
                        }
                        // Load-more stays on only when this page came back full. Example: with
                        // pageSize 10, a page of 10 rows allows another request, and a page of 7
                        // ends paging.
                        if((arr != null) && (arr.length() >= pageSize))
                        {
                            listView.setRemoreable(true);
                        }else {
                            listView.setRemoreable(false);
                        }
                        adapter.setData(dataList);
                        // The content_null view is shown when there are no rows at all after this
                        // reply.
                        if((dataList != null) && (dataList.length() > 0)){
                            findViewById(R.id.content_null).setVisibility(View.GONE);
                        }else {
                            findViewById(R.id.content_null).setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Channel rows come under "channels". The empty view below is updated even when
                // obj is null, based on whatever dataList already holds.
                case TaskType_V3_EShop_Channels:
                    if(obj != null)
                    {
                        arr = obj.optJSONArray("channels");
                        if(refreshing)
                        {
                            dataList = arr;
                        }else{
                            dataList = CommonUtils.mergeJsonArrays(dataList, arr);
                        }
                        // Here paging continues only when the page has exactly pageSize rows,
                        // where the other branches accept pageSize or more.
                        if((arr != null) && (arr.length() == pageSize))
                        {
                            listView.setRemoreable(true);
                        }else {
                            listView.setRemoreable(false);
                        }
                        adapter.setData(dataList);
                    }
                    if((dataList != null) && (dataList.length() > 0)){
                        findViewById(R.id.content_null).setVisibility(View.GONE);
                    }else {
                        findViewById(R.id.content_null).setVisibility(View.VISIBLE);
                    }
                    break;
                // Growth replies carry their rows under "results" and follow the same
                // replace-or-merge and paging rule as the sponsor branch.
                case TaskType_Tags_Tag_Data_List:
                    arr = obj.optJSONArray("results");
                    if(refreshing)
                    {
                        dataList = arr;
                    }else{
                        dataList = CommonUtils.mergeJsonArrays(dataList, arr);
                    }
                    if((arr != null) && (arr.length() >= pageSize))
                    {
                        listView.setRemoreable(true);
                    }else {
                        listView.setRemoreable(false);
                    }
                    adapter.setData(dataList);
                    if((dataList != null) && (dataList.length() > 0)){
                        findViewById(R.id.content_null).setVisibility(View.GONE);
                    }else {
                        findViewById(R.id.content_null).setVisibility(View.VISIBLE);
                    }
                    break;
                // On refresh, followed channels are placed before recommended ones, and the first
                // row of each group gets title markers so the adapter can draw a section header.
                // Example: 2 followed and 10 recommended give 12 rows, with markers on rows 0 and
                // 2, and load-more on because the recommended page was full.
                case TaskType_Channel_List:
                    if(obj != null)
                    {
                        arr = obj.optJSONArray("list");
                        JSONArray followArr = obj.optJSONArray("follow_users");

                        if(refreshing)
                        {
                            if((arr != null)&&(arr.length()>0))
                            {
                                try {
                                    arr.optJSONObject(0).put("CATE_TITLE_TAG", getString(R.string.community_recommend_channel_more));
                                    arr.optJSONObject(0).put("CATE_SMALL_TITLE", getString(R.string.community_recommend_channel_more));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if((followArr != null) && (followArr.length() > 0))
                            {
                                try {
                                    followArr.optJSONObject(0).put("CATE_TITLE_TAG", getString(R.string.community_followed_channel));
                                    followArr.optJSONObject(0).put("CATE_SMALL_TITLE", getString(R.string.community_recommend_channel_more));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if((followArr != null) && (followArr.length() > 0))
                            {
                                dataList = CommonUtils.mergeJsonArrays(followArr, arr);
                            }else {
                                dataList = arr;
                            }

                        }else
                        {
                            // Load-more appends only the recommended "list" page; followed
                            // channels come only with a refresh.
                            if((dataList != null)&&(dataList.length() > 0))
                            {
                                dataList = CommonUtils.mergeJsonArrays(dataList, arr);
                            }else {
                                dataList = arr;
                            }

                        }
                        // Paging depends on the recommended list alone; the followed list's length
                        // does not count.
                        if((arr != null)&&(arr.length() >= pageSize))
                        {
                            listView.setRemoreable(true);
                        }else
                        {
                            listView.setRemoreable(false);
                        }
                        adapter.setData(dataList);
                        if((dataList != null) && (dataList.length() > 0))
                        {
                            // This category uses channel_null as its empty view, not content_null.
                            findViewById(R.id.channel_null).setVisibility(View.GONE);
                        }else {
                            findViewById(R.id.channel_null).setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case TaskOrMethod_Activity_Recommend_Activity:
                case TaskType_User_Find_SubAccount:
                case TaskType_GetCommunityAuthorHOT:
                case TaskType_GetCommunityArtcleNew:
                case TaskType_GetCommunityArtcleHot:
                case TaskOrMethod_Activity_Activity_Curriculum:
                case TaskType_GetCommunityLocalHot:
                case TaskOrMethod_Activity_User_Page_List:
                case TaskType_GetCommunityUserPageList:
                case TaskType_GetDailyFavArticleListParams:
                case TaskType_V3_Favorite_Cannel_Articles:
                case TaskType_V3_Favorite_Cannel_Activity:
                case TaskType_V3_Favorite_Cannel_Curriculum:
                case TaskType_Channel_New:
                case TaskType_Activity_New:
                case TaskType_Curriculum_New:
                case TaskType_EShop_MORE:
                case TaskType_Topic_Find_Topic_Activity_Page:
                case TaskType_Find_Topic_Author_Page:
                case TaskType_Find_Topic_Url_Page:
                case TaskType_Topic_Find_Topic_Curriculm_Page:
                case TaskType_Coupon_Activity_List:

                    // These task types share one shape, with rows under "list", and one
                    // replace-or-merge and paging rule.
                    if(obj != null) {
                        // A SponsorMerchant screen gets its class and tag lists from the
                        // sub-account reply. It does the same one-time setup as the sponsor find
                        // branch, with tagArray null as the first-time marker.
                        if(type == ApiTask.TaskType.TaskType_User_Find_SubAccount && cateType == CategoryType.SponsorMerchant && tagArray == null)
                        {
                            classBar.setVisibility(View.VISIBLE);
                            tagArray = obj.optJSONArray("tags");
                            sponsorClassArray = obj.optJSONArray("sponsor_class");
                            //选中class
                            for(int i=0; i<sponsorClassArray.length(); i++){
                                if(sponsorClassArray.optJSONObject(i).optString("id").equals(selectedClassId)){
                                    try {
                                        sponsorClassArray.optJSONObject(i).put("isCheck", true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            buildSponsorClassViews();
                        }

                        arr = obj.optJSONArray("list");
                        if(refreshing)
                        {
                            dataList = arr;
                        }else {
                            dataList = CommonUtils.mergeJsonArrays(dataList, arr);
                        }
                        if((arr != null)&&(arr.length() >= pageSize))
                        {
                            listView.setRemoreable(true);
                        }else {
                            listView.setRemoreable(false);
                        }
                        adapter.setData(dataList);
                        if((dataList != null) && (dataList.length() > 0))
                        {
                            findViewById(R.id.content_null).setVisibility(View.GONE);
                        }else {
                            findViewById(R.id.content_null).setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                // The follow reply flips the followed value of the row clicked last: "1" becomes
                // "2", and any other value, including empty, becomes "1". The adapter is given the
                // same dataList again to redraw, and the server's msg is shown.
                case TaskType_GetDailySubmitFavUserParams: {
                    if (obj != null && adapter != null && dataList != null && dataList.length() > 0) {
                        JSONObject jsonObject = dataList.optJSONObject(selectedPosition);
                        if (jsonObject != null) {
                            String followed = jsonObject.optString("followed");
                            try {
                                jsonObject.put("followed", followed.equalsIgnoreCase("1") ? "2" : "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        adapter.setData(dataList);
                        showToast(obj.optString("msg"));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Opening the tag popup and clearing the confirmed tags are the two actions handled here;
     * clearing also reloads from page 1.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.class_layout:
                showTagPopup();
                break;
            case R.id.check_tag_close:
                resetTagChecks();
                listView.startRefresh();
                break;

        }
    }

    /**
     * Clears every tag's check mark, the tag filter and its label, then hides the label and closes
     * the popup. The label with its close button is made visible only by applyTagSelection, which
     * runs from the popup, so tagPopup has been created when this runs.
     */
    private void resetTagChecks(){
        try {
            for(int i=0; i<tagArray.length(); i++){
                tagArray.optJSONObject(i).put("isCheck", false);
            }
            selectedTagIds = "";
            checkTagTv.setText("");
            checkTagLayout.setVisibility(View.GONE);
            tagPopup.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * State of the sponsor filter bar; the views are bound in initSponsorViews and exist only for
     * sponsor categories.
     */
    private LinearLayout classBar,classLayout;
    private TextView checkTagTv;
    private ImageView classArrow,closeImg,checkTagClose;
    private View classLine;
    private DropDownPopup tagPopup;
    private FlowLayout tagFlow;
    private BaseAdapter tagAdapter;
    private TextView confirmChangeText;
    /**
     * The confirmed tags with their isCheck marks. It is null until the first sponsor reply, and
     * onResult2 uses that null to do its one-time setup.
     */
    private JSONArray tagArray;
    private LinearLayout checkTagLayout;
    private HorizontalScrollView sponsorClassScroll;
    private LinearLayout sponsorClassContainer;
    /**
     * Id of the checked class, or empty when none is checked; SponsorMerchant and the sponsor find
     * requests send it.
     */
    private String selectedClassId;
    /**
     * Ids of the confirmed tags joined by commas, or empty for no filter.
     */
    private String selectedTagIds;
    /**
     * The sponsor's classes, with isCheck marks that the strip's chips toggle.
     */
    private JSONArray sponsorClassArray;
/**
 * Index in dataList of the author row clicked last, read by the follow reply.
 */
private int selectedPosition;
    /**
     * Rebuilds the whole class strip from sponsorClassArray each time it is called, then
     * recomputes selectedClassId from the check marks so the next request uses the current choice.
     */
    private void buildSponsorClassViews(){
        // Clears the old chips first so repeated rebuilds do not add duplicates.
        if(sponsorClassContainer.getChildAt(0) != null){
            sponsorClassContainer.removeAllViews();
        }

        // With weight 1, this spacer takes any spare width in the container ahead of the chips.
        View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        sponsorClassContainer.addView(view);

        int hPadding = DensityUtils.dp2px(this, 8);
        int vPadding = DensityUtils.dp2px(this, 4);
        int cornerRadius = DensityUtils.dp2px(this, 10);
        for(int i=0; i<sponsorClassArray.length(); i++){
            JSONObject object = sponsorClassArray.optJSONObject(i);
            TextView tv = new TextView(this);
            tv.setText(object.optString("name"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tv.setPadding(hPadding, vPadding, hPadding, vPadding);
            tv.setGravity(Gravity.CENTER);

            // A checked chip gets a rounded outline and matching text color; an unchecked one has
            // no background and a grey text color.
            if(object.optBoolean("isCheck")){
                tv.setBackground(DrawableUtils.getRoundStrokeDrawable(this, cornerRadius, 0, Color.parseColor("#e99d3d"), 1));
                tv.setTextColor(Color.parseColor("#e99d3d"));
            }else{
                tv.setBackground(null);
                tv.setTextColor(Color.parseColor("#646464"));
            }
            // The index is copied into a final local so each chip's listener keeps its own
            // position.
            final int position = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // only one class can be checked; clicking the checked one unchecks it
                        for(int i=0; i<sponsorClassArray.length(); i++){
                            if(position == i){
                                if(sponsorClassArray.optJSONObject(i).optBoolean("isCheck")){
                                    sponsorClassArray.optJSONObject(i).put("isCheck", false);
                                }else{
                                    sponsorClassArray.optJSONObject(i).put("isCheck", true);
                                }
                            }else{
                                sponsorClassArray.optJSONObject(i).put("isCheck", false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Rebuilding redraws the chips and updates selectedClassId before the refresh
                    // sends it. Example: chips A and B with A checked; tapping B checks only B,
                    // and tapping B again leaves none checked and selectedClassId empty.
                    buildSponsorClassViews();

                    listView.startRefresh();
                }
            });
            sponsorClassContainer.addView(tv);
        }

        updateSelectedClassId();
    }
    /**
     * sponsorId and the four tag ids come from the Intent in onCreate; typeCode comes from the
     * category.
     */
    private String sponsorId,tagClassGroupId,tagClassId,levelId,tagDirectoryId,typeCode;
    /**
     * When more than one class is marked the last one wins. With none marked the id becomes empty,
     * and with no class array it keeps its old value.
     */
    private void updateSelectedClassId(){
        if(sponsorClassArray != null){
            selectedClassId = "";
            for(int i=0; i<sponsorClassArray.length(); i++){
                if(sponsorClassArray.optJSONObject(i).optBoolean("isCheck")){
                    selectedClassId = sponsorClassArray.optJSONObject(i).optString("id");
                }
            }
        }
    }
/**
 * Commits the popup's edited copy as the confirmed tags, builds the label from the checked names,
 * shows or hides the label row, closes the popup, recomputes the tag ids and reloads from page 1.
 * Example: with A and C checked out of A, B and C, the label is A and C joined by the separator.
 */
private void applyTagSelection( JSONArray tags){
            tagArray = tags;
        String text = "";
        if(tagArray != null){
            for(int i=0; i<tagArray.length(); i++){
                if(tagArray.optJSONObject(i).optBoolean("isCheck")){
                    text = text + tagArray.optJSONObject(i).optString("name") + "、";
                }
            }
        }
        // Each name is followed by a one-character separator, so dropping the last character
        // removes the trailing one.
        if(!TextUtils.isEmpty(text)){
            text = text.substring(0, text.length() - 1);
        }
        if(!TextUtils.isEmpty(text)){
            checkTagTv.setText(text);
            checkTagLayout.setVisibility(View.VISIBLE);
        }else{
            checkTagLayout.setVisibility(View.GONE);
        }
        tagPopup.dismiss();
        updateSelectedTagIds();
        listView.startRefresh();
}
    /**
     * Example: tags with ids 3 and 8 checked build "3,8," and the trim leaves "3,8"; with none
     * checked the result is empty. A null tagArray leaves the old value in place.
     */
    private void updateSelectedTagIds(){
        if(tagArray != null){
            selectedTagIds = "";
            for(int i=0; i<tagArray.length(); i++){
                if(tagArray.optJSONObject(i).optBoolean("isCheck")){
                    selectedTagIds = selectedTagIds + tagArray.optJSONObject(i).optString("id") + ",";
                }
            }
            if(!TextUtils.isEmpty(selectedTagIds)){
                selectedTagIds = selectedTagIds.substring(0, selectedTagIds.length() - 1);
            }
        }
    }

    /**
     * Opens a new tag popup under the class bar each time. It edits a deep copy made by
     * serializing and re-parsing tagArray, so closing without confirming discards the toggles. The
     * popup, its flow layout and its adapter are created again on every open.
     */
    private void showTagPopup() {
        // the popup edits a copy, so the selection only changes on confirm
        JSONArray tags = null;
        try {
            if(tagArray != null){
                tags = new JSONArray(tagArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View menuView = View.inflate(this, R.layout.function_sponsor_class, null);
        tagFlow = (FlowLayout) menuView.findViewById(R.id.fl_container);
        tagFlow.setHorizontalSpacing(DensityUtils.dp2px(this, 7));
        tagFlow.setVerticalSpacing(DensityUtils.dp2px(this, 7));
        // finalTags is null when no tags have arrived; the adapter then reports zero items and the
        // popup shows none.
        final JSONArray finalTags = tags;
        confirmChangeText = (TextView) menuView.findViewById(R.id.confirm_change_tv);
        confirmChangeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTagSelection(finalTags);
            }
        });

        // Feeds the flow layout from finalTags; getView styles each tag by its isCheck mark.
        tagAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                if(finalTags == null){
                    return 0;
                }else{
                    return finalTags.length();
                }
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(ActivityListActivity.this).inflate(R.layout.item_sponsor_class_tag, null);
                }

                JSONObject obj = finalTags.optJSONObject(position);
                TextView tagTv = view.findViewById(R.id.tag_tv);
                tagTv.setText(obj.optString("name"));

                int cornerRadius = DensityUtils.dp2px(ActivityListActivity.this, 2);
                if(obj.optBoolean("isCheck")){
                    tagTv.setBackground(DrawableUtils.getRoundStrokeDrawable(ActivityListActivity.this, cornerRadius, Color.parseColor("#fff6e1"), Color.parseColor("#e2841a"), 1));
                    tagTv.setTextColor(Color.parseColor("#e2841a"));
                }else{
                    tagTv.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor("#ededed"), cornerRadius));
                    tagTv.setTextColor(Color.parseColor("#282828"));
                }

                // Toggles the tag's mark on the copy only and redraws the flow, so nothing reaches
                // the request until confirm.
                tagTv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(finalTags.optJSONObject(position).optBoolean("isCheck")){
                                finalTags.optJSONObject(position).put("isCheck", false);
                            }else{
                                finalTags.optJSONObject(position).put("isCheck", true);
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
        tagFlow.setAdapter(tagAdapter);

        // Focusable, with outside touches enabled and a transparent background, so a tap outside
        // the popup can close it like a tap on view_null.
        tagPopup = new DropDownPopup(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagPopup.setFocusable(true);
        tagPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tagPopup.setOutsideTouchable(true);

        // Tapping the empty area closes the popup without applying the edited copy.
        menuView.findViewById(R.id.view_null).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagPopup.dismiss();
            }
        });

        // The arrow goes back to pointing right on every dismissal, whether from confirm, close or
        // an outside tap.
        tagPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                classArrow.setImageResource(R.drawable.arrow_right_b);
            }
        });

        // The popup drops down under the class line, and the arrow points down while it is open.
        tagPopup.showAsDropDown(classLine);

        classArrow.setImageResource(R.drawable.arrow_down_b);
    }
}
