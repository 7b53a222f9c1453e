/*
 * Shows a merchant channel page: a list whose header holds a looping banner gallery, the channel's
 * avatar, identity and resume, a follow button and up to three follower avatars, and whose rows
 * are built from the channel's hot goods, courses, activities and articles. onCreate builds the
 * header, then the list, then starts an automatic refresh. The refresh requests the channel with
 * this fragment as callback, and onResult2 hands the JSON to bindChannelData, which fills both the
 * header and the rows. A follow tap sends a separate request, flips the cached follow state in the
 * shared channel object, then reloads the whole channel. The channel id is kept per instance and
 * also copied into a static field.
 */
package com.calberio.ai.community.merchants;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.X5WebViewActivity;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.adapter.CommunityServiceAdapter;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.daily.DailyTopicDetailActivity;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.calberio.ai.share.ShareDialog;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;
import com.utilslibrary.widget.AutoPlayGallery;
import com.utilslibrary.widget.StaticGridView;
import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantCommunityFragment extends BaseFragment {

    private int page;
    private boolean refreshing;

    private FullListView listView;
    private View headerView;
    StaticGridView headGrid;

    BaseAdapter headAdapter;

    /**
     * Holds at most the first three entries of the channel's "users" array; the header avatar grid
     * reads it directly, and it is rebuilt on each bind.
     */
    JSONArray userList;
    /**
     * The "channel" object from the last response; bindBanners, bindFollowState, showShareDialog
     * and the follow-result handler all read it, so it must be set before any of them run, and the
     * follow handler edits it in place.
     */
    JSONObject channel;
    private CommunityServiceAdapter serviceAdapter;


    /**
     * Row models for serviceAdapter, replaced with a new array on every bind, so a refresh swaps
     * the rows instead of adding to them.
     */
    private JSONArray cellItems;
    /**
     * Banner objects from the last response; the gallery adapter indexes into this field, so
     * reassigning it changes what the gallery shows.
     */
    JSONArray banners;

    /**
     * Shared by all instances; each instance keeps its own copy in ownChannelId and writes it back
     * here in onResume, so the static value follows the page most recently resumed.
     */
    public static String channelId;
    private String ownChannelId;

    /**
     * True means the resume text is clamped to six lines and the next tap on the "more" label will
     * expand it; false means it is expanded, or was never clamped.
     */
    boolean authorIntroExpanded = false;

    /**
     * The id travels in the arguments bundle under "channel_id", which onCreate reads back.
     */
    public static MerchantCommunityFragment newInstance(String params) {
        MerchantCommunityFragment f = new MerchantCommunityFragment();
        Bundle args = new Bundle();
        args.putString("channel_id", params);
        f.setArguments(args);
        return f;
    }

    /**
     * Draws the follow and followed controls and picks which one is visible from channel.followed,
     * then sets the follower count text; both controls send the same toggle request, because the
     * server call toggles the state.
     */
    private void bindFollowState() {
        View btnfollow = headerView.findViewById(R.id.btn_watch_follow);
        View btnUnfollow = headerView.findViewById(R.id.view_watch_followed);
        // The followed control gets an outlined background and the follow control a filled one,
        // both in the same accent color.
        btnUnfollow.setBackground(DrawableUtils.createStrokeDrawable(activity, 50, 0, Color.parseColor("#E99D3D"), 1));
        btnfollow.setBackground(DrawableUtils.createFillDrawable(activity, Color.parseColor("#E99D3D"), 50));
        btnfollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshChannel();
            }
        });
        btnUnfollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshChannel();
            }
        });

        // Only the string "1", in any case, counts as followed; any other value, including a
        // missing key, shows the follow button.
        if (channel.optString("followed").equalsIgnoreCase("1")) {
            btnfollow.setVisibility(View.GONE);
            btnUnfollow.setVisibility(View.VISIBLE);
        } else {
            btnfollow.setVisibility(View.VISIBLE);
            btnUnfollow.setVisibility(View.GONE);
        }
        TextView tvNum = (TextView) headerView.findViewById(R.id.tv_num);
        tvNum.setText(String.format(getString(R.string.community_follow_author_text), channel.optString("follower_count")));

        // Shows the "more" link only when there are more followers than the three avatars the
        // header can hold; 4 followers show it, 3 hide it.
        if (channel.optInt("follower_count") > 3) {
            headerView.findViewById(R.id.view_more_author).setVisibility(View.VISIBLE);
        } else {
            headerView.findViewById(R.id.view_more_author).setVisibility(View.GONE);
        }
    }

    /**
     * Must run before initListView, which adds this header view to the list; the header's data is
     * bound later, when the first channel response arrives.
     */
    private void initHeader() {
        headerView = View.inflate(activity, R.layout.list_header_merchants_community, null);
        headerView.findViewById(R.id.btn_share).setBackground(DrawableUtils.createStrokeDrawable(activity, 50, 0, Color.parseColor("#E99D3D"), 1));
        headerView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
        headGrid = (StaticGridView) headerView.findViewById(R.id.grid_load);

        // Adapter for the follower avatar grid; each cell loads the user's head_img in the head
        // style, and the cell count follows userList.
        headAdapter = new BaseAdapter(activity) {
            @Override
            public int getCount() {
                if (userList == null) {
                    return 0;
                }
                return userList.length();
            }

            @Override
            public Object getItem(int position) {
                if (userList == null) {
                    return 0;
                }
                return userList.optJSONObject(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.cell_daily_detail_watch_head, null);
                }
                ImageLoader2.loadImage(userList.optJSONObject(position).optString("head_img"), (ImageView) convertView.findViewById(R.id.iv_head_item), ImageLoader2.STYLE_HEAD);
                return convertView;
            }
        };
        headGrid.setAdapter(headAdapter);
    }

    /**
     * The list's refresh and load-more callbacks both fetch the channel; page and refreshing are
     * set here, but the request built in loadUserList does not take them.
     */
    private void initListView() {
        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.addHeader(headerView);
        // Pull-to-refresh and listView.autoRefresh both reach onRefresh, which starts the channel
        // request; the response closes the refresh spinner in onResult2.
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                page = 1;
                refreshing = true;
                loadUserList();
            }

            @Override
            public void onLoadMore() {
                page++;
                refreshing = false;
                loadUserList();
            }

            @Override
            public void onScrollStateChanged(int i) {

            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        // Rows are drawn by CommunityServiceAdapter from the CellViewType and title or divider
        // flags that bindChannelData writes into each row object.
        serviceAdapter = new CommunityServiceAdapter(activity);
        listView.setAdapter(serviceAdapter);
    }

    /**
     * Logged-out users (level 0) get the login dialog and no request; otherwise a loading dialog
     * is shown and onResult2 removes it whatever the result.
     */
    private void refreshChannel() {
        if (userLevel == 0) {
            showLoginDialog();
        } else {
            updateActivityState(BaseActivity.DIALOG_LOADING);
            HashMap<String, Object> params = RequestParams.buildDailySubmitFavUserParams(ownChannelId);
            RequestParams.getInstance(activity).startTask(params, this);
        }
    }

    /**
     * Requests the whole channel, meaning header, banners and every row section, for ownChannelId;
     * onResult2 routes the reply to bindChannelData.
     */
    private void loadUserList() {
        HashMap<String, Object> params = RequestParams.buildEShopChannelParams(ownChannelId);
        RequestParams.getInstance(activity).startTask(params, this);
    }

    /**
     * Builds the rows in a fixed order: one grouped goods row, then one row per course, activity
     * and article. Course, activity and article objects from the response get display keys added
     * in place. The first item of a section carries the section title in CATE_TITLE_TAG. The last
     * item carries "line" when the section has fewer than three items, otherwise
     * CATE_BOTTOM_DIVIDER; for example, 2 courses put "line" on the second, and 5 courses put
     * CATE_BOTTOM_DIVIDER on the fifth.
     */
    private void bindChannelData(JSONObject jsonObject) {
        // The whole channel arrives in one response, so load-more is switched off on every bind.
        listView.setRemoreable(false);
        cellItems = new JSONArray();
        channel = jsonObject.optJSONObject("channel");
        banners = jsonObject.optJSONArray("banners");
        // Runs after channel is assigned, because bindBanners also fills the header from channel.
        bindBanners();

        JSONArray hotGoodsArr = jsonObject.optJSONArray("hot_goods") != null ? jsonObject.optJSONArray("hot_goods") : null;
        JSONArray courseArr = jsonObject.optJSONArray("hot_curriculums") != null ? jsonObject.optJSONArray("hot_curriculums") : null;
        JSONArray activityArr = jsonObject.optJSONArray("activity_list") != null ? jsonObject.optJSONArray("activity_list") : null;
        JSONArray articleArr = jsonObject.optJSONArray("hot_article") != null ? jsonObject.optJSONArray("hot_article") : null;

        // Hot goods become a single row (type 20) that holds the whole array and the channel id,
        // not one row per item; an empty or missing array adds no row.
        if (hotGoodsArr != null && hotGoodsArr.length() > 0) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("CellViewType", 20);
                obj.put("items", hotGoodsArr);
                obj.put("channel_id", ownChannelId);
                obj.put("items_title", getString(R.string.community_goods_hot));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cellItems.put(obj);
        }

        if (courseArr != null && courseArr.length() > 0) {
            for (int i = 0; i < courseArr.length(); i++) {
                JSONObject obj = courseArr.optJSONObject(i);
                try {
                    obj.put("CellViewType", 18);
                    obj.put("listTitle", getString(R.string.community_course_hot));
                    if (i == 0) {
                        obj.put("CATE_TITLE_TAG", getString(R.string.community_course_hot));
                    }
                    if (i == courseArr.length() - 1) {
                        if (courseArr.length() < 3) {
                            obj.put("line", true);
                        } else {
                            obj.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellItems.put(obj);
            }
        }

        if (activityArr != null && activityArr.length() > 0) {
            for (int i = 0; i < activityArr.length(); i++) {
                JSONObject obj = activityArr.optJSONObject(i);
                try {
                    obj.put("CellViewType", 21);
                    obj.put("listTitle", getString(R.string.community_activity_hot));
                    if (i == 0) {
                        obj.put("CATE_TITLE_TAG", getString(R.string.community_activity_hot));
                    }
                    if (i == activityArr.length() - 1) {
                        if (activityArr.length() < 3) {
                            obj.put("line", true);
                        } else {
                            obj.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellItems.put(obj);
            }
        }

        // Unlike the course and activity loops, null entries are skipped here, so a missing
        // article adds no row and is not counted when choosing the first row that gets a title.
        if (articleArr != null && articleArr.length() > 0) {
            for (int j = 0; j < articleArr.length(); j++) {
                JSONObject jsonObject1 = articleArr.optJSONObject(j);
                if (jsonObject1 != null) {
                    try {
                        jsonObject1.put("CellViewType", 12);
                        jsonObject1.put("CATE_TITLE_TAG_ID", 7);
                        jsonObject1.put("listTitle", activity.getResources().getString(R.string.community_hot_artcle));
                        if (j == 0) {
                            jsonObject1.put("CATE_TITLE_TAG", activity.getResources().getString(R.string.community_hot_artcle));
                        }
                        if (j == articleArr.length() - 1) {
                            if (articleArr.length() < 3) {
                                jsonObject1.put("line", true);
                            } else {
                                jsonObject1.put("CATE_BOTTOM_DIVIDER", true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cellItems.put(jsonObject1);
                }
            }
        }
        // Replaces the adapter's data with the freshly built rows; sections with no items simply
        // leave no rows.
        serviceAdapter.setData(cellItems);
    }

    /**
     * Binds the banner gallery and its click routing, then the rest of the header: avatar,
     * identity and resume, follow state, the expandable resume and the follower avatars.
     */
    private void bindBanners() {
        final AutoPlayGallery bannerGallery = (AutoPlayGallery) headerView.findViewById(R.id.gallery_banner);
        final BaseAdapter bannerAdapter = new BaseAdapter(activity) {
            @Override
            public int getCount() {
                // effectively endless so the banners can loop
                if (banners == null || banners.length() == 0) {
                    return 0;
                }
                return Integer.MAX_VALUE;
            }

            @Override
            public Object getItem(int position) {
                // Positions past the end wrap with modulo; with 4 banners, position 6 shows banner
                // 6 % 4 = 2.
                if (position < banners.length()) {
                    return banners.optJSONObject(position);
                } else {
                    return banners.optJSONObject(position % banners.length());
                }
            }

            @TargetApi(21)
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // With no host activity, no view can be inflated, so the base adapter's view is
                // returned.
                if (activity == null) {
                    return super.getView(position, convertView, parent);
                }
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.daily_banner_item, null);
                    LinearLayout galleryLl = (LinearLayout) convertView.findViewById(R.id.banner_ll);
                }

                JSONObject obj = (JSONObject) getItem(position);
                if (obj != null) {
                    ImageView iv = (ImageView) convertView.findViewById(R.id.banner_iv);
                    ImageLoader2.loadRoundedImage(obj.optString("img_url"), iv, DensityUtils.dp2px(activity, 0f), R.drawable.bg_banner_null);
                }
                // The overlay view inside the banner item stays hidden on this page.
                convertView.findViewById(R.id.banner_bgv).setVisibility(View.GONE);
                return convertView;
            }
        };
        bannerGallery.setAdapter(bannerAdapter);
        // Opens a screen chosen by the banner's type: 1 article, 2 topic, 3 web page from title
        // and url, 4 and 5 the activity/class detail with its last argument 1 or 2, 6 goods detail
        // from the nested "data" object. Types 1, 4, 5 and 6 also log a tracking event first, and
        // any other type does nothing.
        bannerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                JSONObject item = (JSONObject) bannerAdapter.getItem(position);
                if (item != null) {
                    int type = item.optInt("type");
                    switch (type) {
                        case 1:
                            ((BaseActivity) activity).trackEvent("banner", item.optString("id"), "click_article", item.optString("data_id"));
                            intent = DailyArticleDetailActivity.createIntent(activity, item, item.optString("data_id"));
                            break;
                        case 2:
                            intent = DailyTopicDetailActivity.createIntent(activity, item.toString(), item.optString("data_id"));
                            break;
                        case 3:
                            intent = X5WebViewActivity.createIntent(activity, item.optString("title"), item.optString("url"), null);
                            break;
                        case 4:
                            ((BaseActivity) activity).trackEvent("banner", item.optString("id"), "click_activity", item.optString("data_id"));
                            intent = ActivityClassDetailActivity.createIntent(activity, item.optString("data_id"), null, 1);
                            break;
                        case 5:
                            ((BaseActivity) activity).trackEvent("banner", item.optString("id"), "click_curriculum", item.optString("data_id"));
                            intent = ActivityClassDetailActivity.createIntent(activity, item.optString("data_id"), null, 2);
                            break;
                        case 6:
                            ((BaseActivity) activity).trackEvent("banner", item.optString("id"), "click_goods", item.optJSONObject("data").optString("id"));
                            intent = new Intent(activity, EShopGoodsDetailActivity.class);
                            intent.putExtra("id", item.optJSONObject("data").optString("id"));
                            intent.putExtra("name", item.optJSONObject("data").optString("name"));
                            intent.putExtra("price", item.optJSONObject("data").optString("prices"));
                            break;
                        default:
                            break;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }

                }
            }
        });

        if (banners != null) {
            // Starts on a random banner, moved forward by one full cycle so the gallery also has
            // items to its left; with 4 banners and a random value of 0.6, the start is 2 + 4 = 6,
            // which shows banner 2.
            int position = (int) (Math.random() * banners.length());
            position += banners.length();
            bannerGallery.setSelection(position);
            bannerGallery.startAutoPlay();
        }

        final ImageView headImg = (ImageView) headerView.findViewById(R.id.head_img);
        ImageLoader2.loadImage(channel.optString("head_img"), headImg, ImageLoader2.STYLE_HEAD);

        final TextView tvTitle1 = (TextView) headerView.findViewById(R.id.title1_tv);
        final TextView tvTitle2 = (TextView) headerView.findViewById(R.id.title2_tv);
        tvTitle1.setText(channel.optString("identity"));
        tvTitle2.setText(channel.optString("resume"));

        // Called on every channel bind, so the follow buttons and count also update after the
        // reload that follows a follow toggle.
        bindFollowState();

        final TextView introduceTv = (TextView) headerView.findViewById(R.id.introduce_author_more);
        final View arrowView = headerView.findViewById(R.id.view_arrow);

        // Toggles between the full resume and six lines, swapping the label and arrow icon; the
        // flag flips on each tap.
        introduceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (authorIntroExpanded) {//页面是收缩状态
                    tvTitle2.setMaxLines(Integer.MAX_VALUE);
                    introduceTv.setText(getResources().getString(R.string.retract));
                    arrowView.setBackgroundResource(R.drawable.icon_read_more_up);
                    authorIntroExpanded = !authorIntroExpanded;
                } else {//页面是展开状态
                    tvTitle2.setMaxLines(6);
                    introduceTv.setText(getResources().getString(R.string.read_more));
                    arrowView.setBackgroundResource(R.drawable.icon_read_more_down);
                    authorIntroExpanded = !authorIntroExpanded;
                }
            }
        });

        tvTitle2.setText(channel.optString("resume"));
        // Posted so the line count is read after the text has been laid out; before layout,
        // getLineCount reports 0. Only a resume longer than six lines is clamped and gets the
        // "more" label.
        tvTitle2.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = tvTitle2.getLineCount();
                if (lineCount > 6) {
                    introduceTv.setVisibility(View.VISIBLE);
                    arrowView.setVisibility(View.VISIBLE);
                    tvTitle2.setMaxLines(6);
                    introduceTv.setText(getResources().getString(R.string.read_more));
                    introduceTv.setVisibility(View.VISIBLE);
                    authorIntroExpanded = true;
                }
            }
        });
        // 填入三个头像
        userList = new JSONArray();
        // Copies only indexes 0 to 2; a missing or empty "users" array leaves userList empty.
        JSONArray users = channel.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (i < 3) {
                userList.put(users.optJSONObject(i));
            }
        }
        if (userList != null) {
            headAdapter.notifyDataSetChanged();
        }
        // The grid is sized to fit its avatars exactly, 31dp wide per avatar by 26dp high, with
        // one column per avatar; 2 users give a 62dp wide, 2-column grid, and none give zero
        // width.
        int gw = DensityUtils.dp2px(activity, 31) * userList.length();
        headGrid.setLayoutParams(new LinearLayout.LayoutParams(gw, DensityUtils.dp2px(activity, 26)));
        headGrid.setNumColumns(userList.length());

    }

    /**
     * Shares the channel's name, resume, avatar and share_url taken from the last loaded channel.
     */
    private void showShareDialog() {
        ShareDialog dialog = new ShareDialog(activity);
        dialog.setShareTitle(channel.optString("name"));
        dialog.setDescription(channel.optString("resume"));
        dialog.setImageUrl(channel.optString("head_img"));
        dialog.setShareUrl(channel.optString("share_url"));
        dialog.showDialog();
    }

    /**
     * Single callback for both request types started by this fragment; the loading dialog and the
     * refresh spinner are cleared before the type is checked, so a failed request does not leave
     * either showing.
     */
    @Override
    public void onResult2(ApiTask.TaskType type, Object response) {
        super.onResult2(type, response);
        // A response that arrives after the fragment has left its activity is dropped, because
        // every step below touches views or resources.
        if (activity == null || !this.isAdded()) {
            return;
        }
        removeDialogById(BaseActivity.DIALOG_LOADING);
        listView.onRefreshComplete();
        // Failures arrive as an Error object, and its message is shown; a success that is not a
        // JSONObject leaves jsonObj null, and the channel bind is then skipped.
        if (response instanceof Error) {
            showMessage(((Error) response).getMessage());
        } else {
            JSONObject jsonObj = null;
            if (response instanceof JSONObject) {
                jsonObj = (JSONObject) response;
            }
            switch (type) {
                case TaskType_V3_EShop_Channel:
                    if (jsonObj != null) {
                        bindChannelData(jsonObj);
                    }
                    break;
                case TaskType_GetDailySubmitFavUserParams:
                    try {
                        // Flips the cached state without waiting for server data: followed "1"
                        // becomes "2" with one fewer follower, for example 5 becomes 4; any other
                        // value becomes "1" with one more follower.
                        if (channel.optString("followed").equalsIgnoreCase("1")) {
                            channel.put("followed", "2");
                            channel.put("follower_count", channel.optInt("follower_count") - 1);
                        } else {
                            channel.put("followed", "1");
                            channel.put("follower_count", channel.optInt("follower_count") + 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reloads the channel, so the header is rebound from the server's data after
                    // the local flip.
                    loadUserList();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The view is built here rather than in onCreateView, and the first refresh starts at once, so
     * the request runs as soon as the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_community_mer_index, null);
        channelId = getArguments().getString("channel_id");
        // Kept per instance because the static channelId can be overwritten by another instance of
        // this fragment.
        ownChannelId = channelId;
        initHeader();
        initListView();
        // Triggers onRefresh, which loads the channel and, through onResult2, fills the header and
        // the rows.
        listView.autoRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // ActivityListActivity's user lists, opened from this page, read the static id.
        channelId = ownChannelId;
    }
}
