/*
 * Lets the user pick members of one group from a name search and hands the picks back through the
 * Selector singleton. onCreate seeds selectedUserMap, keyed by userid, from Selector's stored
 * search users and then starts the search request. onResult2 appends the returned members to
 * searchResults and refreshes the list. Each row's checked state is recomputed from
 * selectedUserMap on every getView. confirmSelection writes the map's values back to Selector and
 * finishes with result code 10026.
 */
package com.calberio.ai.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.Selector;
import com.calberio.ai.widget.CustomFormCheckView;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUserListActivity extends BaseActivity {
    private ListView listView;
    /**
     * Holds only the ids from the initial selection; checking or unchecking rows does not change
     * it.
     */
    private ArrayList<String> selectedUserIds;
    private HashMap<String,Object> selectedUserMap; // 選中的用戶
    private BaseAdapter adapter;
    /**
     * Created once in initView and only ever appended to, so results from repeated responses
     * accumulate.
     */
    private JSONArray searchResults;
    private JSONArray cachedUsers;
    private JSONArray initialSelection;

    private String searchName;
    private int groupId;


    private void initView(){
        searchResults = new JSONArray();
        listView = (ListView) findViewById(R.id.userListView);
        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                if (searchResults==null)
                    return 0;
                return searchResults.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null ;
                // Rows are recycled through the holder, which is why the enabled state, label
                // visibility and both listeners are reset on every call rather than only at
                // inflation.
                if (convertView == null){
                    holder = new ViewHolder();
                    convertView = View.inflate(SearchUserListActivity.this,R.layout.item_search_user_list,null);
                    holder.checkView = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
                    holder.rightText = (TextView) convertView.findViewById(R.id.tv_right_text);
                    convertView.setTag(holder);
                }else{
                    holder = (ViewHolder) convertView.getTag();
                }
                final ViewHolder clickHolder = holder;
                // optJSONObject returns null for a non-object entry, and such a row is returned
                // with whatever the recycled view last showed.
                final JSONObject user = searchResults.optJSONObject(position);

                if (user!=null){
                    holder.checkView.setup(SearchUserListActivity.this,0,user.optString("name"));
                    // Only the exact string "1" disables the row and shows the free-version label;
                    // a missing is_free reads as empty and leaves the row selectable.
                    if(user.optString("is_free").equals("1")){
                        holder.checkView.setClickEnable(false);
                        convertView.setClickable(false);
                        convertView.setEnabled(false);
                        holder.rightText.findViewById(R.id.tv_right_text).setVisibility(View.VISIBLE);
                        ((TextView)holder.rightText.findViewById(R.id.tv_right_text)).setText(R.string.free_version);
                    }else{
                        holder.checkView.setClickEnable(true);
                        convertView.setClickable(true);
                        convertView.setEnabled(true);
                        holder.rightText.findViewById(R.id.tv_right_text).setVisibility(View.GONE);
                    }
                    holder.checkView.setIsCheckListener(new CustomFormCheckView.CheckChangeListener() {
                        @Override
                        public void onCheckChanged(boolean filterChecked) {
                            if (filterChecked){
                                selectedUserMap.put(user.optString("userid"), user);
                            }else{
                                selectedUserMap.remove(user.optString("userid"));
                            }
                            // Refreshing the list makes getView recompute every visible row's
                            // check state from selectedUserMap.
                            notifyDataSetChanged();
                        }
                    });
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean isChecked = clickHolder.checkView.isChecked();
                            clickHolder.checkView.setCheck(!isChecked);
                            if (!isChecked){
                                selectedUserMap.put(user.optString("userid"), user);
                            }else{
                                selectedUserMap.remove(user.optString("userid"));
                            }
                            notifyDataSetChanged();
                        }
                    });
                    // A row is checked only when its userid is in the map, selectedUserIds is
                    // non-null, and either the stored object equals this row's object or the id
                    // came from the initial selection. The second case covers seeded users, whose
                    // stored objects came from Selector rather than from this search.
                    if (!selectedUserMap.isEmpty()&&selectedUserMap.get(user.optString("userid"))!=null
                            && selectedUserIds!=null){
                        if (selectedUserMap.get(user.optString("userid")).equals(user)||(selectedUserIds.contains(user.optString("userid")))){
                            holder.checkView.setCheck(true);
                        }else{
                            holder.checkView.setCheck(false);
                        }
                    }else{
                        holder.checkView.setCheck(false);
                    }
                }
                return convertView;
            }
            class ViewHolder{
                public CustomFormCheckView checkView;
                public TextView rightText;
            }
        };
        listView.setAdapter(adapter);
    }

    private void searchUsers(){
        // An empty search name sends no request, so the list stays empty with no loading dialog.
        if (searchName.equals(""))
            return;

        showLoading(DIALOG_LOADING);
        // The response comes back through onResult2, because this activity is passed as the
        // callback.
        RequestParams.getInstance(this).startTask(RequestParams.searchGroupsMembersParams(groupId + "", "y", searchName), this);
    }


    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        JSONObject resultJSON;
        // A null result shows the no-result panel, while an Error result only shows its message
        // and leaves that panel hidden.
        if (result == null) {
            findViewById(R.id.ll_no_result).setVisibility(View.VISIBLE);
            return;
        }
        if (result instanceof Error){
            Error error = (Error) result;
            showMessageDialog(error.getMessage(),null,null);
            return;
        }
        if (result instanceof JSONObject) {
            resultJSON = (JSONObject) result;
        } else {
            resultJSON = null;
        }
        switch (taskType) {
            case TaskType_SearchGroupsMembers:
                // A response without "members" shows the no-result panel, but an empty members
                // array just refreshes an empty list.
                if (resultJSON!=null && resultJSON.has("members")){
                    JSONArray members = resultJSON.optJSONArray("members");
                    for (int i = 0;i<members.length();i++) {
                        JSONObject member = members.optJSONObject(i);
                        if (member!=null)
                            searchResults.put(member);
                    }
                    adapter.notifyDataSetChanged();
                }else{
                    findViewById(R.id.ll_no_result).setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user_list);
        ((TextView)findViewById(R.id.navbar_top_title)).setText(R.string.select_user_list);
        ((TextView)findViewById(R.id.navbar_top_title)).setTextColor(Color.rgb(74, 144, 226));
        TextView rightText = (TextView)findViewById(R.id.navbar_top_right_text);
        rightText.setText(getString(R.string.confirm));
        rightText.setTextColor(Color.rgb(74, 144, 226));
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back uses the same result code as confirm but never calls setResult on Selector,
                // so the stored selection stays as it was.
                setResult(10026);
                finish();
            }
        });
        // initView runs before selectedUserMap exists, which works because getView only reads the
        // map once results arrive after onCreate.
        initView();
        selectedUserMap = new HashMap<>();
        selectedUserIds = new ArrayList<>();
        searchName = getIntent().getStringExtra("searchName");
        groupId = getIntent().getIntExtra("groups_id",0);
        initialSelection = Selector.getInstance().getSearchUser();
        // Seeding by userid means a duplicated id in the stored selection keeps the last object in
        // the map but appears twice in selectedUserIds.
        if (initialSelection!= null && initialSelection.length()>0){
            for (int i = 0;i<initialSelection.length();i++){
                JSONObject selectedUser = initialSelection.optJSONObject(i);
                selectedUserIds.add(selectedUser.optString("userid"));
                selectedUserMap.put(selectedUser.optString("userid"), selectedUser);
            }
        }
        searchUsers();
    }

    public void onRightTextClick(View view){
        confirmSelection();
    }

    public void confirmSelection() {
        Intent intent = new Intent();
        JSONArray result = new JSONArray();

        // The order follows HashMap iteration, not the order in which users were checked.
        for (String key:selectedUserMap.keySet()){
            result.put(selectedUserMap.get(key));
        }

        Selector.getInstance().setSearchUser(result);
        // The intent carries no extras; the caller is expected to read the selection from
        // Selector.
        setResult(10026,intent);
        finish();
    }
}
