/*
 * Shows one author's profile header above a pull-to-refresh list of that author's content,
 * configured by the extras that createIntent sets. onCreate reads "cateType", "classId" and the
 * author JSON, then builds the header and the list; startRefresh fires onRefresh, which goes
 * through triggerLoad into loadData. loadData picks a request by cateType and passes it to
 * RequestParams with this activity as the receiver. onResult2 dispatches each response by task
 * type: it appends a paged article list, rebuilds the sectioned list in handleListResult, or flips
 * the follow state. authorJson is shared state: the follow response edits it in place and
 * bindFollowState redraws the header from it.
 */
package com.calberio.ai.daily;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.adapter.AuthorCollectAdapter;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.FullListView;
import com.utilslibrary.widget.StaticGridView;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyAuthorDetailActivity extends BaseActivity {

    /**
     * Holds the header as its first row; its refresh and load-more callbacks start every list
     * request.
     */
    FullListView listView;
    BaseAdapter authorAdapter;
    /**
     * Static, so all instances share it. Each onCreate and each loadData set it from this screen's
     * "classId" extra, and loadData may reset it to null.
     */
    static public String classId;
    JSONArray dataList;
    /**
     * Chooses the request in loadData and must be non-null before loadData runs, because switching
     * on a null enum throws NullPointerException.
     */
    DailyCateListActivity.CateType cateType;

    /**
     * Parsed from the "jsonData" extra. It stays null when parsing fails, and then
     * bindAuthorHeader and followAuthor return early.
     */
    JSONObject authorJson;
    /**
     * True after a pull-to-refresh, so the next article page replaces dataList instead of being
     * merged onto it.
     */
    boolean isRefresh;
    /**
     * 1-based. It is reset on refresh and advanced in onResult2 only while the response reports
     * more items than are loaded.
     */
    int page = 1;

    View headerView;
    GridView gridView;
    BaseAdapter userAdapter;
    /**
     * Follower entries taken from authorJson "users"; userAdapter reads them to draw the avatar
     * row.
     */
    JSONArray users;

    // true while the author introduction is collapsed
    boolean expanded = false;

    /**
     * Static, so it keeps the name from whichever author header was bound most recently, across
     * instances.
     */
    public static String authorName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_article_aut_detail);


        cateType = (DailyCateListActivity.CateType) getIntent().getSerializableExtra("cateType");
        classId = getIntent().getStringExtra("classId");

        try {
            // A parse failure is only logged and authorJson stays null.
            authorJson = new JSONObject(getIntent().getStringExtra("jsonData"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The header has to exist before initListView, which adds it to the list.
        initHeader();
        initListView();

        // No request is sent before this point: startRefresh triggers onRefresh, which issues the
        // first load.
        listView.startRefresh();
    }

    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);

        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);

        listView.addHeader(headerView);
        // Load-more stays off until a paged response reports more items than are loaded.
        listView.setRemoreable(false);

        listView.setOnListener(new FullListView.OnListViewListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                // Page 1 together with isRefresh makes the next result replace the list rather
                // than extend it.
                page = 1;
                isRefresh = true;
                triggerLoad(DailyAuthorDetailActivity.this);
            }

            @Override
            public void onLoadMore() {
                // page is not changed here; onResult2 already advanced it when the previous page
                // left items remaining.
                isRefresh = false;

                triggerLoad(DailyAuthorDetailActivity.this);

            }

            @Override
            public void onFirstVisibleItem(int firstItem) {

            }
        });

        authorAdapter = new AuthorCollectAdapter(context);
        listView.setAdapter(authorAdapter);
    }

    private void loadData() {
        // The extra is re-read on every load. An empty id is turned into null, so the request
        // builders get null instead of "".
        classId = getIntent().getStringExtra("classId");
        if (classId != null && classId.equalsIgnoreCase("")) {
            classId = null;
        }

        HashMap<String, Object> params = null;


        // Article and Topic both request the paged article list with the Topic type name. Author
        // requests the related list by classId only, without a page, and its response goes to
        // handleListResult. Any other value leaves params null.
        switch (cateType) {
            case Article:
            case Topic:
                params = RequestParams.dailyFavArticleListParams(page, null, classId, DailyCateListActivity.CateType.Topic.name(), false);
                break;
            case Author:

                params = RequestParams.buildAuthorRelatedListParams(classId);
                break;
        }
        // The response comes back through onResult2 on this activity.
        RequestParams.getInstance(this).startTask(params, this);
    }

    private void followAuthor() {
        if (authorJson == null) {
            return;
        }

        // When userType is 0, the login prompt is shown and no request is sent.
        if (userType == 0) {
            showLoginPrompt();
            return;
        }

        // The loading dialog is removed at the top of onResult2.
        showLoading(DIALOG_LOADING);

        // The same request is sent for both follow and unfollow; onResult2 decides which one took
        // place from the previous "followed" value.
        HashMap<String, Object> headers = RequestParams.buildDailySubmitFavUserParams(authorJson.optString("id"));
        RequestParams.getInstance(this).startTask(headers, this);
    }

    /**
     * Fills the header from authorJson. It is called once, from initHeader, after gridView and
     * userAdapter are set up.
     */
    private void bindAuthorHeader() {
        if (authorJson == null || headerView == null) {
            return;
        }

        headerView.findViewById(R.id.rl_author_view).setVisibility(View.VISIBLE);

        bindFollowState();

        ImageLoader2.loadImage(authorJson.optString("head_img"), (ImageView) headerView.findViewById(R.id.iv_head), 2);

        ((TextView) headerView.findViewById(R.id.tv_author_name)).setText(authorJson.optString("name"));

        ((TextView) headerView.findViewById(R.id.tv_signature)).setText(authorJson.optString("identity"));
        authorName = authorJson.optString("name");
        final TextView introduceTv = headerView.findViewById(R.id.tv_introduce_author);
        final TextView readMoreTv = headerView.findViewById(R.id.introduce_author_more);
        final View arrowView = headerView.findViewById(R.id.view_arrow);
        // A tap acts on the current state. When the text is limited to six lines, the tap lifts
        // the limit and shows the retract label and up arrow; otherwise it restores six lines with
        // the read-more label and down arrow.
        readMoreTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    introduceTv.setMaxLines(Integer.MAX_VALUE);
                    readMoreTv.setText(context.getResources().getString(R.string.retract));
                    arrowView.setBackgroundResource(R.drawable.icon_read_more_up);
                } else {
                    introduceTv.setMaxLines(6);
                    readMoreTv.setText(context.getResources().getString(R.string.read_more));
                    arrowView.setBackgroundResource(R.drawable.icon_read_more_down);
                }
                expanded = !expanded;
            }
        });
        // The text is set before the post below, so its line count is known once layout has run.
        introduceTv.setText(authorJson.optString("resume"));
        // Runs after layout, because getLineCount is 0 until a layout exists. For example, an
        // introduction that wraps to 9 lines is cut to 6 and the read-more control appears. Six
        // lines or fewer leave the controls untouched.
        introduceTv.post(new Runnable() {
            @Override
            public void run() {
                if (introduceTv.getLineCount() > 6) {
                    readMoreTv.setVisibility(View.VISIBLE);
                    arrowView.setVisibility(View.VISIBLE);
                    introduceTv.setMaxLines(6);
                    readMoreTv.setText(getResources().getString(R.string.read_more));
                    readMoreTv.setVisibility(View.VISIBLE);
                    expanded = true;
                }
            }
        });

        // users is replaced from authorJson, and the avatar grid is told to redraw only when the
        // array is present.
        users = authorJson.optJSONArray("users");
        if (users != null) {
            userAdapter.notifyDataSetChanged();
        }
        if (users == null) {
            return;
        }

        // Sizes the grid to one 31dp column per follower and 26dp high. For example, 4 users give
        // a grid 124dp wide with 4 columns, so the avatars sit in a single row.
        int width = DensityUtils.dpToPx(this, 31.0F) * users.length();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, DensityUtils.dpToPx(this, 26.0F));
        gridView.setLayoutParams(layoutParams);
        gridView.setNumColumns(users.length());
    }

    /**
     * Rebuilds dataList from the author-related response in a fixed order: courses, then
     * activities, then articles. Each section is capped at 10 entries and tagged for the adapter.
     */
    private void handleListResult(JSONObject result) {
        // The related list is not paged, so load-more is always turned off here.
        listView.setRemoreable(false);

        if (result == null) {
            return;
        }

        // Starts from an empty array, so earlier contents are replaced rather than merged.
        dataList = new JSONArray();

        JSONArray textList = null;
        if (result.optJSONArray("list") != null) {
            textList = result.optJSONArray("list");
        }
        JSONArray actList = null;
        if (result.optJSONArray("activity_list") != null) {
            actList = result.optJSONArray("activity_list");
        }
        JSONArray courseList = null;
        if (result.optJSONArray("curriculum_list") != null) {
            courseList = result.optJSONArray("curriculum_list");
        }
        // Courses are tagged CellViewType 30, and the first one carries the section title. Row 9
        // gets a bottom divider when the section holds at least 10 items; otherwise the last row
        // gets "line". For example, 12 courses show rows 0 to 9 with the divider on row 9, while 4
        // courses put "line" on row 3.
        if (courseList != null && courseList.length() > 0) {
            int size = courseList.length();
            if (size > 10) {
                size = 10;
            }

            for (int i = 0; i < size; i ++) {
                JSONObject data = courseList.optJSONObject(i);
                try {
                    // The tags are written into the response objects themselves, which are then
                    // added to dataList.
                    data.put("CellViewType", 30);
                    if (i == 0) {
                        data.put("CATE_TITLE_TAG", getString(R.string.community_course_new));
                    }
                    if (i == 9) {
                        if (courseList.length() >= 10) {
                            data.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    }
                    if (i == courseList.length() - 1) {
                        if (courseList.length() < 10) {
                            data.put("line", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dataList.put(data);
            }
        }

        // Activities follow the same section rules as courses, with CellViewType 20.
        if (actList != null && actList.length() > 0) {
            int size = actList.length();
            if (size > 10) {
                size = 10;
            }

            for (int i = 0; i < size; i ++) {
                JSONObject data = actList.optJSONObject(i);
                try {
                    data.put("CellViewType", 20);
                    if (i == 0) {
                        data.put("CATE_TITLE_TAG", getString(R.string.community_activity_new));
                    }
                    if (i == 9) {
                        if (actList.length() >= 10) {
                            data.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    }
                    if (i == actList.length() - 1) {
                        if (actList.length() < 10) {
                            data.put("line", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataList.put(data);
            }
        }


        // Articles get no CellViewType, only the title-tag id 5. Unlike the other two sections,
        // null entries are skipped here.
        if (textList != null && textList.length() > 0) {
            int size = textList.length();
            if (size > 10) {
                size = 10;
            }

            for (int i = 0; i < size; i ++) {
                JSONObject data = textList.optJSONObject(i);
                if (data == null) {
                    continue;
                }
                try {
                    data.put("CATE_TITLE_TAG_ID", 5);
                    if (i == 0) {
                        data.put("CATE_TITLE_TAG", "最新文章");
                    }
                    if (i == 9) {
                        if (textList.length() >= 10) {
                            data.put("CATE_BOTTOM_DIVIDER", true);
                        }
                    }
                    if (i == textList.length() - 1) {
                        if (textList.length() < 10) {
                            data.put("line", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataList.put(data);
            }
        }

        // The adapter receives all three sections in one array, in the order they were added.
        authorAdapter.setData(dataList);
    }

    /**
     * Static entry points that the anonymous listeners call to reach the private load and follow
     * methods.
     */
    static void triggerLoad(DailyAuthorDetailActivity activity) {
        activity.loadData();
    }

    static void triggerFollow(DailyAuthorDetailActivity activity) {
        activity.followAuthor();
    }

    /**
     * 创建启动Intent
     */
    public static Intent createIntent(Context context, String authorCode, DailyCateListActivity.CateType type, String jsonData) {
        // onCreate reads these keys back: authorCode becomes "classId", and jsonData must be a
        // JSON object string describing the author.
        Intent intent = new Intent(context, DailyAuthorDetailActivity.class);
        intent.putExtra("classId", authorCode);
        intent.putExtra("cateType", type);
        intent.putExtra("jsonData", jsonData);
        return intent;
    }

    /**
     * Wires both follow views to followAuthor and shows one of them according to "followed". It
     * runs from bindAuthorHeader and again after every follow response, setting the listeners anew
     * each time.
     */
    private void bindFollowState() {
        Button follow = (Button) headerView.findViewById(R.id.btn_watch_follow);
        View dived = headerView.findViewById(R.id.view_watch_followed);

        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerFollow(DailyAuthorDetailActivity.this);
            }
        });
        dived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerFollow(DailyAuthorDetailActivity.this);
            }
        });

        // Only "1" counts as followed. Any other value, including a missing one, shows the follow
        // button.
        String attentionState = authorJson.optString("followed"); //  1已关注  2取消关注
        if (attentionState.equalsIgnoreCase("1")) {
            follow.setVisibility(View.GONE);
            follow.setText(getString(R.string.community_follow));
            dived.setVisibility(View.VISIBLE);
        } else {
            follow.setVisibility(View.VISIBLE);
            dived.setVisibility(View.GONE);
        }

        ((TextView) headerView.findViewById(R.id.tv_num)).setText(String.format(getString(R.string.community_follow_author_text), authorJson.optString("follower_count")));

        // The more-authors view appears only above 6 followers: 7 shows it, 6 hides it. A missing
        // count reads as 0.
        if (authorJson.optInt("follower_count") > 6) {
            headerView.findViewById(R.id.view_more_author).setVisibility(View.VISIBLE);
        } else {
            headerView.findViewById(R.id.view_more_author).setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the header and attaches the avatar adapter before bindAuthorHeader runs, because
     * that method notifies userAdapter and resizes gridView.
     */
    private void initHeader() {
        headerView = View.inflate(this, R.layout.header_daily_author_detail_head, null);

        gridView = (StaticGridView) headerView.findViewById(R.id.grid_load);
        userAdapter = new BaseAdapter(this) {
            @Override
            public int getCount() {
                if (users == null) {
                    return 0;
                }
                return users.length();
            }

            @Override
            public Object getItem(int position) {
                if (users == null) {
                    return 0;
                }
                return users.optJSONObject(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View convert = convertView;
                if (convert == null) {
                    convert = View.inflate(DailyAuthorDetailActivity.this, R.layout.cell_daily_detail_watch_head, null);
                }

                // getCount returns 0 while users is null, so getView is reached only once users is
                // set.
                JSONObject data = users.optJSONObject(position);

                ImageLoader2.loadImage(data.optString("head_img"), (ImageView) convert.findViewById(R.id.iv_head_item), ImageLoader2.STYLE_HEAD);



                return convert;
            }
        };

        gridView.setAdapter(userAdapter);

        bindAuthorHeader();
    }

    /**
     * Reacts only to the follow button's id; clicks from any other view are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_watch_follow:
                followAuthor();
                break;
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);

        // The dialog is dismissed and the refresh indicator stopped for every response, errors
        // included.
        removeDialog(DIALOG_LOADING);
        listView.onRefreshComplete();

        // On an error the message goes to openNoticeLink and the list is left unchanged.
        if (result instanceof Error) {
            Error err = (Error) result;
            openNoticeLink(err.getMessage());
            return;
        }

        JSONObject resultJson = null;
        if (result instanceof JSONObject) {
            resultJson = (JSONObject) result;
        }
        switch (taskType) {
            case TaskType_GetDailyFavArticleListParams:
                if (resultJson == null) {
                    break;
                }

                // On refresh the new page replaces dataList; otherwise CommonUtils.mergeJsonArrays
                // joins it onto the loaded items.
                JSONArray simpleList = resultJson.optJSONArray("list");
                if (isRefresh) {
                    dataList = simpleList;
                } else {
                    dataList = CommonUtils.mergeJsonArrays(dataList, simpleList);
                }

                // More pages remain while the loaded count is below "total". For example, with
                // total 25 and 10 loaded, load-more stays on and page moves from 1 to 2 for the
                // next onLoadMore.
                if (dataList != null && dataList.length() < resultJson.optInt("total")) {
                    listView.setRemoreable(true);
                    page ++;
                } else {
                    listView.setRemoreable(false);
                }
                authorAdapter.setData(dataList);
                break;
            // The author-related response always rebuilds the whole list.
            case TaskOrMethod_Activity_Author_Related_List:
                handleListResult(resultJson);
                break;
            // The response body is not read. "followed" toggles between "1" and "2" and
            // follower_count moves by one, then the header is rebound.
            case TaskType_GetDailySubmitFavUserParams:
                try {
                    String attentionState = authorJson.optString("followed"); //  1已关注  2取消关注
                    if (attentionState.equalsIgnoreCase("1")) {
                        authorJson.put("followed", "2");
                        authorJson.put("follower_count", authorJson.optInt("follower_count") - 1);
                    } else {
                        authorJson.put("followed", "1");
                        authorJson.put("follower_count", authorJson.optInt("follower_count") + 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bindFollowState();
                break;
        }
    }
}
