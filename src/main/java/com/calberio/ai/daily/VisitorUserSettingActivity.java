/*
 * Shows a visitor's profile screen: the user's name, avatar and a visitor label at the top, then a
 * list of setting groups, each drawn as a four-column grid of function items. onCreate reads the
 * current user and calls initView, which fills the header, attaches SettingGroupAdapter and calls
 * loadSettingGroups to build the groups locally as JSON. Each group row holds its own
 * FunctionGridAdapter, which draws badges, disabled styling and a click action for each item.
 * Header buttons open account settings or child account binding, or close the screen, and an
 * avatar event reloads the head image.
 */
package com.calberio.ai.daily;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.account.AccountSetActivity;
import com.calberio.ai.account.PairAccountActivity;
import com.calberio.ai.account.ParentRegisterActivity;
import com.calberio.ai.config.ImageLoader2;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utilslibrary.widget.StaticGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorUserSettingActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Current user, read once in onCreate and used for the name and head_img. The avatar event
     * handler reads the user again rather than using this field.
     */
    private JSONObject userInfo;
    SettingGroupAdapter groupAdapter;
    ListView listView;
    /**
     * Group objects with name, items and an optional img drawable id. Set to a new array on each
     * loadSettingGroups call, and null only before initView runs.
     */
    private JSONArray settingGroups;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_function2);
        // Read before initView, which uses it straight away.
        userInfo=RequestParams.getInstance(this).getCurrentUser();
        initView();
    }
    private void initView(){
        findViewById(R.id.visitorbindstudent_tips).setVisibility(View.VISIBLE);
        findViewById(R.id.icon_next).setVisibility(View.GONE);
        findViewById(R.id.icon_back).setVisibility(View.VISIBLE);
        findViewById(R.id.icon_back).setOnClickListener(this);
        findViewById(R.id.function_setting).setOnClickListener(this);
        findViewById(R.id.visitorbindstudent_tips).setOnClickListener(this);
        ((TextView)findViewById(R.id.user_name)).setText(userInfo.optString("name"));
        ImageView userHeader=(ImageView) findViewById(R.id.user_header);
        ImageLoader2.loadImage(userInfo.optString("head_img"), userHeader,ImageLoader2.STYLE_HEAD);
        ((TextView)findViewById(R.id.user_school)).setText(getString(R.string.user_type_visitor));
        listView = (ListView) findViewById(R.id.listView);
        // The adapter is attached before loadSettingGroups, so that method finds groupAdapter set
        // and notifies it.
        listView.setAdapter(groupAdapter = new SettingGroupAdapter());
        loadSettingGroups();
    }

    /**
     * Returns the activity's own settingGroups array, not a copy.
     */
    static JSONArray getSettingGroups(VisitorUserSettingActivity activity) {
        return activity.settingGroups;
    }



    class SettingGroupAdapter extends BaseListAdapter {

        @Override
        public int getCount() {
            // Reports no rows until loadSettingGroups has created the array.
            if (settingGroups == null)
                return 0;
            else
                return settingGroups.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard holder pattern: a new row inflates its cell and caches its views and grid
            // adapter in the tag, and a recycled row takes them back from the tag.
            GroupViewHolder holder = null;
            View groupView;
            if (convertView == null) {
                holder = new GroupViewHolder();
                groupView = View.inflate(VisitorUserSettingActivity.this.context,
                        R.layout.listcell_grid_in_list, null);
                holder.titleView = (TextView) groupView
                        .findViewById(R.id.list_title);
                holder.gridView = (StaticGridView) groupView
                        .findViewById(R.id.gridView);
                holder.gridView.setNumColumns(4);
                holder.iconView = (ImageView) groupView.findViewById(R.id.imageView);


                // Each row keeps its own grid adapter for as long as the row view is reused. Only
                // its items change when the row is bound to another group.
                holder.gridAdapter = this.new FunctionGridAdapter();
                holder.gridView.setAdapter(holder.gridAdapter);
                groupView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
                groupView = convertView;

            }


            JSONObject group = settingGroups.optJSONObject(position);
            holder.titleView.setText(group.optString("name"));

            JSONArray items = group.optJSONArray("items");
            // A group without items shows its img drawable instead of a grid. The one group built
            // by loadSettingGroups has four items, so it shows the grid.
            if (items == null || items.length() == 0) {
                holder.gridView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setBackgroundResource(group.optInt("img"));
            } else {
                holder.gridView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);
            }

            // items may be null here. The grid adapter's getCount then returns 0.
            holder.gridAdapter.setItems(items);
            holder.gridAdapter.notifyDataSetChanged();

            return groupView;
        }

        class GroupViewHolder {
            TextView titleView;
            StaticGridView gridView;
            ImageView iconView;
            FunctionGridAdapter gridAdapter;
        }

        class FunctionGridAdapter extends BaseListAdapter {
            JSONArray items;

            public void setItems(JSONArray items) {
                this.items = items;
            }

            public int getCount() {
                if (items == null)
                    return 0;
                else
                    return items.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = View.inflate(VisitorUserSettingActivity.this.context,
                            R.layout.item_function, null);
                }
                final JSONObject item = items.optJSONObject(position);
                // Clears the background and badge left over from a recycled cell before this item
                // is drawn.
                convertView.setBackgroundResource(0);
                convertView.findViewById(R.id.function_red_point).setVisibility(
                        View.INVISIBLE);
                if (item != null) {

                    // Items built by loadSettingGroups have no hasNew or disable keys, so optInt
                    // gives 0, optBoolean gives false, and the badge stays hidden. A hasNew of 150
                    // would show "99+", and 7 would show "7".
                    int hasNew = item.optInt("hasNew");
                    TextView redPoint = (TextView) convertView
                            .findViewById(R.id.function_red_point);
                    if (hasNew > 0 && !item.optBoolean("disable")) {

                        redPoint.setVisibility(View.VISIBLE);
                        redPoint.setText((hasNew > 99) ? "99+" : hasNew + "");

                    } else {
                        redPoint.setVisibility(View.INVISIBLE);
                    }

                    // This background is replaced below. The disable check sets the final one:
                    // none for disabled items, click_bg for all others.
                    convertView
                            .setBackgroundResource(item.has("function_name") ? R.drawable.click_bg
                                    : 0);
                    convertView.findViewById(R.id.function_icon).setVisibility(
                            View.VISIBLE);

                    convertView.findViewById(R.id.function_icon)
                            .setBackgroundResource(
                                    item.optInt("function_icon"));

                    convertView.findViewById(R.id.function_name).setVisibility(
                            item.has("function_name") ? View.VISIBLE
                                    : View.GONE);

                    if (item.optBoolean("disable")) {
                        ((TextView) convertView
                                .findViewById(R.id.function_name))
                                .setTextColor(Color.parseColor("#9F9F9F"));
                    }

                    ((TextView) convertView.findViewById(R.id.function_name))
                            .setText(item.optString("function_name"));
                    convertView
                            .setBackgroundResource(item
                                    .optBoolean("disable") ? 0
                                    : R.drawable.click_bg);
                    // A missing itemId reads as 0, which matches no case and falls to default.
                    final int itemId = item.optInt("itemId");
                    convertView.setOnClickListener(new View.OnClickListener() {
                        // Every visible item gets a listener, but only ACCOUNT_LINK starts an
                        // activity.
                        public void onClick(View v) {
                            // Only the account link item is available to visitors
                            switch (itemId) {
                                case FunctionItemIds.PROFILE:
                                    break;

                                case FunctionItemIds.ACCOUNT_LINK:
                                    VisitorUserSettingActivity.this.context.startActivity(new Intent(VisitorUserSettingActivity.this.context,
                                            PairAccountActivity.class));

                                    break;
                                case FunctionItemIds.PORTFOLIO:
                                    break;
                                case FunctionItemIds.ACTIVITIES:
                                default:
                                    break;
                            }

                        }
                    });

                } else {
                    // A null item keeps the cell in place but hides its icon and clears its label.
                    convertView.findViewById(R.id.function_icon).setVisibility(
                            View.INVISIBLE);
                    ((TextView) convertView.findViewById(R.id.function_name))
                            .setText("");
                }

                return convertView;
            }
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        if(result instanceof Error){
            showToast(((Error) result).getMessage());
        }
        JSONObject jObj = null;
        if(result instanceof JSONObject){
            jObj = (JSONObject) result;
        }
        switch(taskType){
            default:

                break;

        }
    }
    /**
     * Ids stored under the itemId key of each grid item, which the click switch in
     * FunctionGridAdapter matches.
     */
    class FunctionItemIds {
        public static final int ACCOUNT_LINK = 1;
        public static final int PROFILE = 2;
        public static final int PORTFOLIO = 3;
        public static final int ACTIVITIES = 4;
        public static final String KEY_ITEM_ID = "itemId";
    }
    /**
     * Only user type 5 gets content: one group whose four items appear in the order account link,
     * profile, portfolio, activities. For any other type the array stays empty and the list shows
     * no rows. Icons are stored as drawable resource ids and read back with optInt.
     */
    public  void loadSettingGroups() {
        settingGroups = new JSONArray();
        try {
                if(RequestParams.getInstance(context).getUserType() == 5){
                    JSONObject group = new JSONObject();
                    JSONArray items = new JSONArray();

                    JSONObject chang_Account = new JSONObject();
                    chang_Account.put("function_icon", R.drawable.icon_user);
                    chang_Account.put("function_name", getString(R.string.function_account_link));
                    chang_Account.put("itemId", FunctionItemIds.ACCOUNT_LINK);

                    JSONObject my_profile = new JSONObject();
                    my_profile.put("function_icon", R.drawable.icon_profile_disable);
                    my_profile.put("function_name", getString(R.string.function_profile));
                    my_profile.put("itemId", FunctionItemIds.PROFILE);

                    JSONObject my_portfolio = new JSONObject();
                    my_portfolio.put("function_icon", R.drawable.icon_portfolio_disable);
                    my_portfolio.put("function_name",getString(R.string.function_myportfolio));
                    my_portfolio.put("itemId", FunctionItemIds.PORTFOLIO);

                    JSONObject my_activities = new JSONObject();
                    my_activities.put("function_icon", R.drawable.icon_eca_disable);
                    my_activities.put("function_name",  getString(R.string.function_activities));
                    my_activities.put("itemId", FunctionItemIds.ACTIVITIES);

                    items.put(chang_Account);
                    items.put(my_profile);
                    items.put(my_portfolio);
                    items.put(my_activities);

                    group.put("name", getString(R.string.function_title1));
                    group.put("items", items);
                    settingGroups.put(group);

                    // Needed because this method may run after the adapter is attached.
                    // groupAdapter is null only if the method is called before initView.
                    if (groupAdapter != null) {
                        groupAdapter.notifyDataSetChanged();
                    }

                }


        } catch (JSONException e) {

            // On a JSONException the group being built is not added, so settingGroups stays empty.
            e.printStackTrace();
        }
    }
    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        EventType type = eventMessage.type;
        switch (type) {

            case Event_Update_Avater:

                JSONObject userInfo=RequestParams.getInstance(this).getCurrentUser();
                ImageView userHeader=(ImageView) findViewById(R.id.user_header);
                ImageLoader2.loadImage(userInfo.optString("head_img"),
                        userHeader,ImageLoader2.STYLE_HEAD);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.function_setting:
                context.startActivity(new Intent(context,
                        AccountSetActivity.class));///打开“设置”菜单页
                break;
            case R.id.icon_back:
                finish();
                break;
            // Opens child account registration with the same type_tag and title as the fragment's
            // first-use prompt.
            case R.id.visitorbindstudent_tips://绑定学生账号
                Intent intent = new Intent(context,ParentRegisterActivity.class);
                intent.putExtra("type_tag",5);
                intent.putExtra("title", getString(R.string.bind_add_child_account));
                context.startActivity(intent);
                break;
        }
    }
}
