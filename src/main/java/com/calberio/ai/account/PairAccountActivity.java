/*
 * Lists the accounts linked to the signed-in user, and the RequestParams user type selects the
 * source. Type 3 reads a "students" array from locally loaded user info, type 2 requests the
 * current user's parents from the server, and type 5 shows two fixed rows. buildItems turns a
 * source array into the shared items array of header rows (cellType 1) and user rows (cellType 2),
 * ending with a row that has no userid. PairAccountAdapter reads items by position, and
 * PairAccountCell binds each row and routes its taps. onCreate builds the views before loadData,
 * because loadData uses topBar and the adapter; pull-to-refresh and user-info or avatar events
 * rerun loadData.
 */
package com.calberio.ai.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.BlankActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.daily.VisitorUserSettingActivity;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.ChangeTopView;
import com.utilslibrary.widget.BaseCellHolder;
import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * APP亲子绑定
 * */
public class PairAccountActivity extends BaseActivity {

    /**
     * Pull-to-refresh bar attached to listView. Its onRefresh reruns loadData, and its refreshing
     * flag is cleared when data is shown or a response arrives.
     */
    private ChangeTopView topBar;
    private ListView listView;
    /**
     * Created in setupListView for every user type except 2. For type 2 it stays null until a
     * TaskType_UserParents response creates it.
     */
    private PairAccountAdapter adapter;
    /**
     * userid of the current user, sent with the parents request. It keeps its previous value, 0 on
     * first load, when getCurrentUser returns null.
     */
    private int selectedUserId;
    /**
     * Inflated only for user type 2; its layout_main panel is shown when the parents list is
     * empty.
     */
    private View headerView;
    /**
     * Row model read by the adapter. Each entry is a JSONObject whose cellType selects a header or
     * a user row, and each load replaces it with a new array.
     */
    private JSONArray items;

    private void initView() {
        setupListView();
        setupTopBar();

        // Only the top bar is added here; listView is passed to it through attachTo in
        // setupTopBar, so setupListView must run first.
        FrameLayout layout = findViewById(R.id.content_layout);
        layout.addView(topBar);
    }

    private void setupListView() {
        listView = new ListView(this);
        listView.setDividerHeight(0);

        // *设置listview的padding
        listView.setPadding(0, DensityUtils.dpToPx(this, 50), 0, 0);
        listView.setBackgroundColor(Color.parseColor("#e5e5e5"));
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));

        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);

        // Type 2 adds a header and leaves the adapter to onResult2. Every other type gets its
        // adapter now, so loadData can notify it right away.
        if (RequestParams.getInstance(this).getUserType() == 2) {
            headerView = View.inflate(this, R.layout.listcell_header_pair_account, null);
        } else {
            adapter = new PairAccountAdapter();
            listView.setAdapter(adapter);
        }
    }

    private void loadData() {
        if (RequestParams.getInstance(this).getUserType() == 3) {
            // Students come from locally stored user info, so type 3 needs no request and
            // refreshing stops at once.
            JSONObject jsonObject = RequestParams.getInstance(this).loadUserInfo();
            buildItems(jsonObject.optJSONArray("students"));

            adapter.notifyDataSetChanged();
            topBar.setRefreshing(false);
        } else if (RequestParams.getInstance(this).getUserType() == 2) {
            JSONObject currentUser = RequestParams.getInstance(this).getCurrentUser();
            if (currentUser != null) {
                selectedUserId = currentUser.optInt("userid");
            }

            // The reply arrives in onResult2 as TaskType_UserParents; the list is rebuilt there.
            RequestParams.getInstance(this).startTask(RequestParams.userParentsParams("" + selectedUserId), this);
        } else if (RequestParams.getInstance(this).getUserType() == 5) {
            // Type 5 shows a bind-child header and a link-child row without userid. Tapping that
            // row opens child registration in PairAccountCell.
            items = new JSONArray();

            JSONObject item = new JSONObject();
            JSONObject item1 = new JSONObject();
            try {
                item.put("title", getString(R.string.account_set_bind_child));
                item.put("cellType", 1);

                item1.put("name", getString(R.string.account_set_link_child));
                item1.put("cellType", 2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.put(item);
            items.put(item1);

            adapter.notifyDataSetChanged();
            topBar.setRefreshing(false);
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Refreshing stops on every reply, including null and Error results.
        topBar.setRefreshing(false);
        if (result == null) return;
        if (result instanceof Error) {
            Error error = (Error) result;
            showMessageDialog(error.getMessage(), null, null);

            return;
        }

        JSONObject jsonObject = null;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }

        // A reply that is not a JSONObject leaves jsonObject null, so no case changes the list.
        switch (taskType) {
            case TaskType_UserParents:
                // * 显示家长列表
                if (jsonObject != null) {
                    JSONArray jsonParents = jsonObject.optJSONArray("parents");
                    buildItems(jsonParents);


                    // The header is added once, and later refreshes reuse it. headerView exists
                    // only for type 2, the only path in this class that starts this request.
                    if (listView.getHeaderViewsCount() == 0) {
                        listView.addHeaderView(headerView);
                    }
                    // With no parents, buildItems has left items empty, so only the header shows,
                    // with layout_main visible on a white background.
                    if (jsonParents == null || jsonParents.length() == 0) {
                        listView.setBackgroundColor(Color.WHITE);

                        View layout = headerView.findViewById(R.id.layout_main);
                        layout.setVisibility(View.VISIBLE);
                    } else {
                        View layout = headerView.findViewById(R.id.layout_main);
                        layout.setVisibility(View.GONE);

                        listView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                    }

                    // A new adapter is set on every reply, replacing any earlier one.
                    adapter = new PairAccountAdapter();
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds items as a header row, one user row per non-null object in the array, then a final
     * row without userid. The source objects themselves are changed and stored. A null or empty
     * array leaves items empty, with no header and no final row. Example: two parents give four
     * rows: header, parent, parent, add-parent.
     */
    protected void buildItems(JSONArray jsonParents) {
        items = new JSONArray();
        if (jsonParents == null || jsonParents.length() == 0) {
            return;
        }

        JSONObject item = new JSONObject();
        try {
            // A user type other than 3 or 2 gets a header without "title", which bindView shows
            // blank with its dot hidden.
            if (RequestParams.getInstance(this).getUserType() == 3) {
                item.put("title", getString(R.string.account_set_bind_child));
            } else if (RequestParams.getInstance(this).getUserType() == 2) {
                item.put("title", getString(R.string.account_set_pair_parent));
            }
            item.put("cellType", 1);
            items.put(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        for (int i = 0; i < jsonParents.length(); i++) {
            JSONObject item1 = jsonParents.optJSONObject(i);
            if (item1 == null) continue;
            try {
                // bottomText comes from "lasttime" through CommonUtils.formatRelativeDay, and
                // rightText from "type_name" through getRelationName.
                item1.put("cellType", 2);
                item1.put("nameText", item1.optString("name"));
                String bottomText = CommonUtils.formatRelativeDay(this, item1.optString("lasttime"));
                item1.put("bottomText", bottomText);
                String rightText = this.getRelationName(item1.optInt("type_name"));
                item1.put("rightText", rightText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            items.put(item1);
        }

        // The final row has a name but no userid; PairAccountCell treats a missing userid as the
        // add or link action.
        item = new JSONObject();
        try {
            if (RequestParams.getInstance(this).getUserType() == 3) {
                item.put("name", getString(R.string.account_set_link_child));
            } else if (RequestParams.getInstance(this).getUserType() == 2) {
                item.put("name", getString(R.string.account_set_add_parent));
            }
            item.put("cellType", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        items.put(item);
    }

    /**
     * Type 2 shows a two-line title with the current user's name below, or an empty name if there
     * is no current user; other types show one title. The bar's 50 dp height matches the top
     * padding that setupListView gives listView.
     */
    protected void setupTopBar() {
        topBar = new ChangeTopView(this);
        topBar.attachTo(listView);

        View topView = View.inflate(this, R.layout.navbar_top, null);

        if (RequestParams.getInstance(this).getUserType() == 2) {
            View layout = topView.findViewById(R.id.layout_title);
            layout.setVisibility(View.VISIBLE);

            TextView textView = (TextView) topView.findViewById(R.id.mtop_title);
            textView.setText(getString(R.string.function_account_link));

            String name = "";
            JSONObject currentUser = RequestParams.getInstance(this).getCurrentUser();
            if (currentUser != null) {
                name = currentUser.optString("name");
            }
            textView = (TextView) topView.findViewById(R.id.stop_title);
            textView.setText(name);
        } else {
            TextView textView = (TextView) topView.findViewById(R.id.navbar_top_title);
            textView.setText(getString(R.string.function_account_link));
        }

        topView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(this, 50)));
        topBar.setTopBar(topView);
        topBar.setOnListener(new ChangeTopView.TopViewListener() {
            @Override
            public void onRefresh() {
                loadData();
            }

            @Override
            public void onBack() {

            }

            @Override
            public void onMore() {

            }
        });
    }

    /**
     * Maps the tapped button id to relationType "1" to "8" and opens BlankActivity in PAIR_PARENT
     * mode with it. An id with no case sends an empty relationType.
     */
    public void onBindClick(View v) {
        String relationType = "";
        switch (v.getId()) {
            case R.id.btn_bind_father:
                relationType = "1";
                break;
            case R.id.btn_bind_mother:
                relationType = "2";
                break;
            case R.id.btn_bind_caretaker:
                relationType = "3";
                break;
            case R.id.btn_bind_other:
                relationType = "4";
                break;
            case R.id.btn_bind_randpa:
                relationType = "5";
                break;
            case R.id.btn_bind_randma:
                relationType = "6";
                break;
            case R.id.btn_bind_randpa2:
                relationType = "7";
                break;
            case R.id.btn_bind_randma2:
                relationType = "8";
                break;
            default:
                break;
        }
        Intent intent = new Intent(this, BlankActivity.class);
        intent.putExtra("type", BlankActivity.PAIR_PARENT);
        intent.putExtra("relationType", relationType);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_account);

        // initView must come first, because loadData uses topBar and, for types 3 and 5, the
        // adapter.
        initView();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((CalberioApp) getApplication()).removeActivity(this);
    }

    /**
     * Searches config "parentRelas" for the first entry whose code equals type and returns its
     * name. It returns "" when the array is missing or empty or nothing matches, and an entry
     * without "code" counts as 0. Example: type 2 with [{code:1},{code:2,name:"X"}] returns "X".
     */
    private String getRelationName(int type) {
        String name = "";
        JSONObject config = RequestParams.getInstance(this).getConfig();
        JSONArray jsonArray = config.optJSONArray("parentRelas");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                if (item != null) {
                    int code = item.optInt("code");
                    if (code == type) {
                        name = item.optString("name");
                        break;
                    }
                }
            }
        }

        return name;
    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);

        // User-info and avatar updates rerun loadData, so the list reflects the change.
        switch (event.type) {
            case Event_Update_UserInfo:
            case Event_Update_Avater:
                loadData();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the outer items field on every call, so replacing items and notifying is enough to
     * show new rows.
     */
    class PairAccountAdapter extends BaseListAdapter {
        @Override
        public int getCount() {
            return items == null ? 0 : items.length();
        }

        @Override
        public int getViewTypeCount() {
            // Covers type 0, which getItemViewType returns for missing or out-of-range rows, plus
            // header 1 and user 2.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;
            // Position one past the end returns 0, which getView uses to hide the divider on the
            // last row.
            if (items == null || position >= items.length()) {
                return type;
            }
            JSONObject postion = items.optJSONObject(position);
            if (postion != null) {
                type = postion.optInt("cellType");
            }

            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject postion = items.optJSONObject(position);

            if (postion != null) {
                int cellType = postion.optInt("cellType");

                // Only cellType 1 and 2 inflate a view; the cell is then read back from the view's
                // tag for new and reused views alike.
                if (convertView == null) {
                    if (cellType == PairAccountCell.TYPE_HEADER) {
                        BaseCellHolder cellHolder = new PairAccountCell(PairAccountActivity.this, R.layout.item_list_header);
                        convertView = cellHolder.createView();
                    } else if (cellType == PairAccountCell.TYPE_USER) {
                        BaseCellHolder cellHolder = new PairAccountCell(PairAccountActivity.this, R.layout.listcell_pair_account_user);
                        convertView = cellHolder.createView();
                    }
                }
                PairAccountCell cell = (PairAccountCell) convertView.getTag();

                boolean isShowLine = true;
                // The divider shows only when the next row has the same type. Example: for header,
                // parent, parent, add, the header (next is 2) and the add row (next is 0) hide it,
                // and both parents show it.
                if (getItemViewType(position + 1) != cellType) {
                    isShowLine = false;
                }
                cell.bindView(position, postion, isShowLine);
            }
            return convertView;
        }
    }

    class PairAccountCell extends BaseCellHolder {
        public static final int TYPE_USER = 2;
        public static final int TYPE_HEADER = 1;

        public static final String KEY_CELL_TYPE = "cellType";

        public PairAccountCell(Context context, int layout) {
            super(context, layout);
        }

        /**
         * Fills one row from its item. Header rows get a title and dot; user rows show either a
         * linked account (item has userid) or the add or link action. The row's tap target is
         * chosen by user type.
         */
        public void bindView(int position, final JSONObject item, boolean isShowLine) {
            if (item == null) return;
            int cellType = item.optInt(KEY_CELL_TYPE);
            if (cellType == TYPE_HEADER) {
                TextView text = (TextView) itemView.findViewById(R.id.title);
                String title = "";
                if (item.has("title")) {
                    title = item.optString("title");
                }
                text.setText(title);

                // The dot shows only when the item has a "title" key; otherwise it is INVISIBLE,
                // so it still takes up space.
                itemView.findViewById(R.id.title_dot1).setVisibility(item.has("title") ? View.VISIBLE : View.INVISIBLE);

            } else if (cellType == TYPE_USER) {
                TextView name = (TextView) itemView.findViewById(R.id.name);
                TextView bottomText = (TextView) itemView.findViewById(R.id.school);
                View line = itemView.findViewById(R.id.line);

                line.setVisibility(isShowLine ? View.VISIBLE : View.INVISIBLE);

                ImageView header = (ImageView) itemView.findViewById(R.id.user_header);
                if (item.has("userid")) {
                    // Rows for linked accounts always show the divider, overriding isShowLine.
                    line.setVisibility(View.VISIBLE);
                    ImageLoader2.loadImage(item.optString("head_img"), header, ImageLoader2.STYLE_HEAD);
                    name.setTextColor(Color.parseColor("#282828"));
                    bottomText.setVisibility(View.VISIBLE);
                    bottomText.setTextSize(14);
                    bottomText.setText(item.optString("bottomText"));
                    // "school_name", when present, replaces the relative-time text.
                    if (item.has("school_name")) {
                        bottomText.setText(item.optString("school_name"));
                    }

                    TextView rightText = (TextView) itemView.findViewById(R.id.right_text);
                    rightText.setTextColor(Color.parseColor("#9C9CA1"));
                    rightText.setTextSize(13);
                    // Type 3 shows "name - class_no" with an arrow and no right text. Other types
                    // show the relation in blue, with the main-account suffix and icon when
                    // "ismaster" is "1".
                    if (RequestParams.getInstance(context).getUserType() == 3) {
                        View arrowView = itemView.findViewById(R.id.right_arrow);
                        arrowView.setVisibility(View.VISIBLE);
                        rightText.setText("");

                        name.setText(item.optString("name") + " - " + item.optString("class_no"));
                    } else {
                        View arrowView = itemView.findViewById(R.id.right_arrow);
                        arrowView.setVisibility(View.GONE);
                        name.setText(item.optString("name"));
                        rightText.setTextColor(Color.parseColor("#67A7F1"));

                        //是否是主要帐号
                        if (item.optString("ismaster").equalsIgnoreCase("1")) {
                            View iconView = itemView.findViewById(R.id.icon_main_parent);
                            iconView.setVisibility(View.VISIBLE);
                            String text = item.optString("rightText") + PairAccountActivity.this.getString(R.string.account_set_main_parent);
                            rightText.setText(text);
                        } else {
                            View iconView = itemView.findViewById(R.id.icon_main_parent);
                            iconView.setVisibility(View.INVISIBLE);
                            String text = item.optString("rightText");
                            rightText.setText(text);
                        }


                    }
                } else {
                    // show "link account" button
                    ((TextView) itemView.findViewById(R.id.right_text)).setText("");
                    bottomText.setVisibility(View.GONE);
                    name.setText(item.optString("name"));
                    name.setTextColor(Color.parseColor("#282828"));
                    bottomText.setText("");
                    // The default avatar is replaced by the add_user icon on every bind, so a
                    // reused row does not keep a previous image.
                    header.setImageResource(R.drawable.add_user);

                    View arrowView = itemView.findViewById(R.id.right_arrow);
                    arrowView.setVisibility(View.GONE);
                }

                // A new listener is set on each bind because it captures this item; a reused row
                // would otherwise act on its previous item.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For type 2, only the row without userid responds, opening BlankActivity
                        // in PAIR_PARENT mode without a relationType; taps on listed parents do
                        // nothing.
                        if (RequestParams.getInstance(context).getUserType() == 2) {
                            if (!item.has("userid")) {
                                Intent intent = new Intent(context, BlankActivity.class);
                                intent.putExtra("type", BlankActivity.PAIR_PARENT);
                                PairAccountActivity.this.startActivity(intent);
                            }
                        } else if (RequestParams.getInstance(context).getUserType() == 3) {
                            if (!item.has("userid")) {
                                // The type 3 link row opens registration with type_tag 5, then
                                // closes VisitorUserSettingActivity and this screen through
                                // CalberioApp by class name.
                                Intent intent = new Intent(context, ParentRegisterActivity.class);
                                intent.putExtra("type_tag", 5);
                                intent.putExtra("title", getString(R.string.bind_add_child_account));
                                PairAccountActivity.this.startActivity(intent);

                                ((CalberioApp) getApplication()).finishActivityByClassName(VisitorUserSettingActivity.class.getName());
                                ((CalberioApp) getApplication()).finishActivityByClassName(PairAccountActivity.class.getName());

                            } else {
                                // A student row opens MyAccountActivity for that student's userid,
                                // with isCheckChild set.
                                Intent intent = new Intent(context, MyAccountActivity.class);
                                intent.putExtra("isCheckChild", true);
                                intent.putExtra("userid", item.optInt("userid"));
                                PairAccountActivity.this.startActivity(intent);
                            }
                        } else if (RequestParams.getInstance(context).getUserType() == 5) {
                            if (!item.has("userid")) {
                                // Type 5 opens the same registration screen as type 3 but closes
                                // no other activities.
                                Intent intent = new Intent(context, ParentRegisterActivity.class);
                                intent.putExtra("type_tag", 5);
                                intent.putExtra("title", getString(R.string.bind_add_child_account));
                                PairAccountActivity.this.startActivity(intent);
                            }
                        }
                    }
                });

            }
        }
    }
}
