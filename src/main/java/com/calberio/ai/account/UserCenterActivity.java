/*
 * Shows the signed-in user's profile as a scrolling list under a header, with a top bar whose look
 * changes as the list scrolls. onCreate builds the list and the top bar, then asks the server for
 * user info. onResult2 handles the reply. It rebuilds the shared cellData array from the reply's
 * "base" object and "expand" groups, fills the header from the current user, and tells the adapter
 * to redraw. Each cellData entry carries a cellType (category, item or empty) that picks the row
 * layout and how CellHolder binds it. initListView must run before initTopBar, because the top
 * view is given the list to follow.
 */
package com.calberio.ai.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.message.AddNewActivity;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.ChangeTopView;
import com.utilslibrary.widget.BaseCellHolder;
import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity{

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Header above the rows; bindHeaderView fills it from RequestParams' current user, not from
     * the server reply.
     */
    private RelativeLayout headerView;

    /**
     * Wraps the list, becomes the content view, and owns the pull-to-refresh indicator that
     * loadUserInfo and onResult2 switch on and off.
     */
    private ChangeTopView topView;

    /**
     * Rows shown by the adapter, in order, each a JSONObject whose cellType key selects the row
     * kind; onResult2 swaps in a fresh array on each user-info reply, so rows do not pile up
     * across refreshes.
     */
    private JSONArray cellData;
    /**
     * The "base" object of the last user-info reply; fillUserInfoCells reads the profile fields
     * from it and adds nothing while it is null.
     */
    private JSONObject userBase;

    private void initListView() {
        headerView = (RelativeLayout) View.inflate(this, R.layout.listcell_usercenter_header, null);

        listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.parseColor("#EDEDED"));
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The header is added before the adapter is set below, which older Android versions
        // require.
        listView.addHeaderView(headerView);

        adapter = new BaseListAdapter() {

            @Override
            public int getViewTypeCount() {
                // getItemViewType returns the cellType values 1 to 3, and 0 when a row has no
                // cellType; ListView needs every type to be below this count, so 4 covers 0
                // through 3.
                return 4;
            }

            @Override
            public int getItemViewType(int position) {
                // An empty list or a position past the end reports category (1). getView asks for
                // position + 1, so the last row is always followed by a "category". For example,
                // with 7 rows, row 6 asks for 7, gets 1, and its bottom line is hidden.
                if(cellData == null || cellData.length() <= 0) return 1;

                if (position >= cellData.length()) {
                    return 1;
                }

                JSONObject cellObject = cellData.optJSONObject(position);
                if (cellObject == null) return 1;
                return cellObject.optInt(CellHolder.KEY_CELL_TYPE);
            }

            @Override
            public int getCount() {
                return cellData == null ? 0 : cellData.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Positions here count cellData rows only; ListView's header wrapper offsets them,
                // so 0 is the first row below the header.
                JSONObject cellObject = cellData.optJSONObject(position);
                if (cellObject == null) return convertView;
                CellHolder holder;
                int type = cellObject.optInt(CellHolder.KEY_CELL_TYPE);

                // A row view is built only when ListView has none to recycle. ListView reuses
                // views only within the same view type, so a recycled convertView already has the
                // right layout. Item and empty rows use the same content layout.
                if(convertView == null) {

                    switch (type) {
                        case CellHolder.TYPE_CATEGORY:
                            holder = new CellHolder(UserCenterActivity.this, R.layout.listcell_usercenter_category);
                            convertView = holder.createView();
                            break;
                        case CellHolder.TYPE_ITEM:
                            holder = new CellHolder(UserCenterActivity.this, R.layout.listcell_usercenter_content);
                            convertView = holder.createView();
                            break;
                        case CellHolder.TYPE_EMPTY:
                            holder = new CellHolder(UserCenterActivity.this, R.layout.listcell_usercenter_content);
                            convertView = holder.createView();
                            break;
                    }

                }

                // Both new and recycled rows get their holder back from the view's tag, so this
                // cast depends on createView having stored it there.
                holder = (CellHolder) convertView.getTag();
                // the next cell's type decides whether the bottom divider is shown
                holder.bindCell(cellObject, getItemViewType(position + 1));

                return convertView;
            }
        };

        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list must exist before initTopBar, which hands it to the top view.
        initListView();
        initTopBar();
        setContentView(topView);

        // Runs after initTopBar because it turns on the top view's refresh indicator.
        loadUserInfo();
    }

    /**
     * Appends a category title row marked "edit", then six item rows built from userBase. Missing
     * string keys read as "" through optString.
     */
    protected void fillUserInfoCells() {
        if(userBase == null) return;

        if(cellData == null) {
            cellData = new JSONArray();
        }

        JSONObject titleObj = new JSONObject();

        try {
            titleObj.put(CellHolder.KEY_CELL_TYPE, CellHolder.TYPE_CATEGORY);
            titleObj.put("key", getString(R.string.user_center_title1));
            titleObj.put("value", "");
            titleObj.put("edit", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cellData.put(titleObj);

        JSONObject name = new JSONObject();
        JSONObject sex = new JSONObject();
        JSONObject birth = new JSONObject();
        JSONObject age = new JSONObject();
        JSONObject phone = new JSONObject();
        JSONObject email = new JSONObject();
        JSONObject about = new JSONObject();

        try {
            name.put(CellHolder.KEY_CELL_TYPE, CellHolder.TYPE_ITEM);
            name.put("name", getString(R.string.user_center_fullname));
            name.put("value", userBase.optString("name_zh"));

            sex.put(CellHolder.KEY_CELL_TYPE, CellHolder.TYPE_ITEM);
            sex.put("name", getString(R.string.user_center_gender));
            // A sex value of 0 gives an empty value, 1 gives the man label, and any other number,
            // such as 2, gives the woman label.
            sex.put("value", userBase.optInt("sex") == 0 ? "" :
                    userBase.optInt("sex") == 1 ? getString(R.string.user_center_gender_man) :
                            getString(R.string.user_center_gender_woman));

            birth.put(CellHolder.KEY_CELL_TYPE, CellHolder.TYPE_ITEM);
            birth.put("name", getString(R.string.user_center_birthday));
            birth.put("value", userBase.optString("birthday"));

            age.put(CellHolder.KEY_CELL_TYPE, CellHolder.TYPE_ITEM);
            age.put("name", getString(R.string.user_center_age));
            // The age is stored as a number; bindCell reads it with optString, which turns 25 into
            // "25", and a missing age shows as 0.
            age.put("value", userBase.optInt("age"));

            phone.put(CellHolder.KEY_CELL_TYPE, CellHolder.TYPE_ITEM);
            phone.put("name", getString(R.string.user_center_phone));
            phone.put("value", userBase.optString("phone"));

            email.put(CellHolder.KEY_CELL_TYPE, CellHolder.TYPE_ITEM);
            email.put("name", getString(R.string.user_center_email));
            email.put("value", userBase.optString("email"));

            about.put(CellHolder.KEY_CELL_TYPE, CellHolder.TYPE_ITEM);
            about.put("name", getString(R.string.user_center_about));
            about.put("value", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cellData.put(name);
        cellData.put(sex);
        cellData.put(birth);
        cellData.put(age);
        cellData.put(phone);
        cellData.put(email);
    }

    /**
     * Appends each group as a category header carrying the group's category name, the add label
     * and its type. The header is followed by one item row per object in "items", or by a single
     * empty row when there are none. For example, groups A with no items and B with items x and y
     * give five rows: A, empty, B, x, y. Entries that are not objects are skipped.
     */
    protected void appendExpandCells(JSONArray scholarships) {
        if(scholarships == null || scholarships.length() <= 0) return;
        if(cellData == null) {
            cellData = new JSONArray();
        }

        for (int i = 0; i < scholarships.length(); i++) {
            JSONObject group = scholarships.optJSONObject(i);
            if(group == null) continue;

            JSONObject header = new JSONObject();

            try {
                header.put(CellHolder.KEY_CELL_TYPE, CellHolder.TYPE_CATEGORY);
                header.put("key", group.optString("category"));
                header.put("value", getString(R.string.user_center_add));
                header.put("type", group.optInt("type"));
                cellData.put(header);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray groupItems = group.optJSONArray("items");

            if(groupItems == null || groupItems.length() <= 0) {
                JSONObject empty = new JSONObject();

                try {
                    empty.put(CellHolder.KEY_CELL_TYPE, CellHolder.TYPE_EMPTY);
                    empty.put("emptyText", getString(R.string.user_center_empty));
                    cellData.put(empty);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                for (int j = 0; j < groupItems.length(); j++) {
                    JSONObject jsonObject = groupItems.optJSONObject(j);
                    if(jsonObject == null) continue;

                    try {
                        // The server's own item objects are tagged and appended as they are.
                        // bindCell reads their "name" and "value" keys, so an item without them
                        // shows blank text.
                        jsonObject.put(CellHolder.KEY_CELL_TYPE, CellHolder.TYPE_ITEM);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    cellData.put(jsonObject);
                }
            }
        }
    }

    /**
     * Binds one row view, made from the layout given at construction, to one cellData entry.
     */
    class CellHolder extends BaseCellHolder {
        public static final String KEY_CELL_TYPE = "cellType";

        /**
         * These values are also the adapter's view types, so they must stay below
         * getViewTypeCount.
         */
        public static final int TYPE_CATEGORY = 1;
        public static final int TYPE_ITEM = 2;
        public static final int TYPE_EMPTY = 3;

        public CellHolder(Context context, int cellViewId) {
            super(context, cellViewId);
        }

        /**
         * nextCellType is the view type of the following row; the adapter passes category past the
         * end of the list.
         */
        public void bindCell(final JSONObject data, int nextCellType) {
            if(data == null) return;
            int type = data.optInt(KEY_CELL_TYPE);
            TextView textView;

            switch (type) {
                case TYPE_CATEGORY:
                    // A category row itself takes no clicks; only its right-hand text reacts.
                    cellView.setOnClickListener(null);

                    textView = (TextView) cellView.findViewById(R.id.header_title);
                    textView.setText(data.optString("key"));

                    textView = (TextView) cellView.findViewById(R.id.header_right_text);
                    textView.setText(data.optString("value"));
                    // A new listener is attached on every bind and captures this row's data, so a
                    // recycled view acts on the row it now shows.
                    cellView.findViewById(R.id.header_right_text).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The profile title row has no "type" key, so this reads 0 for it;
                            // expand headers carry the group's type.
                            int type = data.optInt("type");
                            // The title row, marked "edit", matches first. Expand headers of type
                            // 1 or 4 take the edit-screen branch. Every other header type opens
                            // AddNewActivity with its type and category name.
                            if(data.has("edit") && data.optBoolean("edit")) {
                            }
                            else if(type == 1 || type == 4) {
                                Intent intent = new Intent(UserCenterActivity.this, EditUserInfoActivity.class);
                                intent.putExtra("editType", 1);
                                intent.putExtra("type", type);
                                intent.putExtra("name", data.optString("key"));
                            }
                            else {
                                Intent intent = new Intent(UserCenterActivity.this, AddNewActivity.class);
                                intent.putExtra("type", type);
                                intent.putExtra("category", data.optString("key"));
                                startActivity(intent);
                            }
                        }
                    });

                    break;

                case TYPE_ITEM:
                    textView = (TextView) cellView.findViewById(R.id.content_title);
                    textView.setText(data.optString("name"));

                    textView = (TextView) cellView.findViewById(R.id.content_right_text);
                    textView.setText(data.optString("value"));

                    cellView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    // The divider shows only between two item rows. The last item before a header,
                    // or at the end of the list, has none.
                    cellView.findViewById(R.id.bottom_line).setVisibility(nextCellType == TYPE_ITEM ? View.VISIBLE : View.INVISIBLE);
                    break;

                case TYPE_EMPTY:
                    textView = (TextView) cellView.findViewById(R.id.content_title);
                    // The title and right text are cleared, so an empty row shows only the
                    // centered empty message.
                    textView.setText("");

                    textView = (TextView) cellView.findViewById(R.id.content_right_text);
                    textView.setText("");

                    textView = (TextView) cellView.findViewById(R.id.center_text);
                    textView.setText(data.optString("emptyText"));
                    cellView.findViewById(R.id.bottom_line).setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Needs listView to be set already, because the top view follows its scrolling.
     */
    protected void initTopBar() {
        topView = new ChangeTopView(this);
        topView.setScrollView(listView);

        final View navbarView = View.inflate(this, R.layout.navbar_top, null);
        navbarView.findViewById(R.id.navbar_top).setBackgroundColor(Color.TRANSPARENT);
        navbarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(this, 45.0F)));
        navbarView.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        topView.setTopBar(navbarView);

        // The starting state matches onScrollUp: round back button shown, plain one hidden,
        // transparent bar.
        navbarView.findViewById(R.id.btn_left).setVisibility(View.GONE);
        navbarView.findViewById(R.id.btn_left_round).setVisibility(View.VISIBLE);
        navbarView.findViewById(R.id.navbar_top).setBackgroundColor(Color.TRANSPARENT);
        navbarView.findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev);

        topView.setOnListener(new ChangeTopView.TopViewListener() {
            @Override
            public void onRefresh() {
                // Sends the same user-info request as loadUserInfo; onResult2 turns the refresh
                // indicator off when the reply arrives.
                RequestParams.getInstance(UserCenterActivity.this).startTask(RequestParams.buildUserInfoParams(RequestParams.getInstance(UserCenterActivity.this).getCurrentUser().optString("userid"), true), UserCenterActivity.this);
            }

            @Override
            public void onScrollUp() {
                navbarView.findViewById(R.id.btn_left_round).setVisibility(View.VISIBLE);
                navbarView.findViewById(R.id.btn_left).setVisibility(View.GONE);
                navbarView.findViewById(R.id.navbar_top).setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onScrollDown() {
                navbarView.findViewById(R.id.btn_left_round).setVisibility(View.GONE);
                navbarView.findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
                // When scrolled, the bar gets a mostly opaque light fill (alpha 0xdd), and the
                // plain back button replaces the round one.
                navbarView.findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#ddfffafa"));
            }
        });
    }

    /**
     * Reads the stored current user rather than the reply; it does nothing when there is none. The
     * level shows as "Lv." plus an integer, so 3 becomes "Lv.3" and a missing level "Lv.0".
     */
    protected void bindHeaderView() {
        JSONObject data = RequestParams.getInstance(this).getCurrentUser();
        if(data == null) return;

        ImageView icon = (ImageView) headerView.findViewById(R.id.user_center_header);
        ImageLoader2.loadImage(data.optString("head_img"), icon, ImageLoader2.STYLE_HEAD);

        TextView name = (TextView) headerView.findViewById(R.id.user_center_name);
        name.setText(data.optString("name"));

        TextView userclass = (TextView) headerView.findViewById(R.id.user_center_class);
        userclass.setText(data.optString("class_name"));

        TextView level = (TextView) headerView.findViewById(R.id.user_center_level);
        level.setText("Lv." + data.optInt("level"));
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object data) {
        super.onResult2(type, data);
        // The indicator is stopped before any early return, so it also ends on a null or Error
        // result.
        topView.setRefreshing(false);

        if(data == null) return;
        // A failed task delivers an Error, whose message is shown in a dialog; the rows stay as
        // they were.
        if(data instanceof Error) {
            showMessageDialog(((Error) data).getMessage(), null, null);
            return;
        }

        JSONObject serverData = null;
        if(data instanceof JSONObject) {
            serverData = (JSONObject) data;
        }

        switch (type) {
            case TaskType_UserInfo:
                if(serverData != null) {
                    // A fresh array replaces the old rows. Profile rows are filled first, then the
                    // expand groups, so the list order is profile section, then each group.
                    cellData = new JSONArray();
                    userBase = serverData.optJSONObject("base");
                    fillUserInfoCells();
                    appendExpandCells(serverData.optJSONArray("expand"));
                    bindHeaderView();
                    // The adapter reads cellData directly, so this call is what makes the new rows
                    // appear.
                    adapter.notifyDataSetChanged();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Starts the refresh indicator and requests info for the current user's userid, with this
     * activity as the callback target whose onResult2 stops the indicator.
     */
    protected void loadUserInfo() {
        topView.setRefreshing(true);
        RequestParams.getInstance(this).startTask(RequestParams.buildUserInfoParams(RequestParams.getInstance(this).getCurrentUser().optString("userid"), true), this);
    }
}
