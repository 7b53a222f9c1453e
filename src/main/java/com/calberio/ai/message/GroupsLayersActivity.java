/*
 * Shows one level of a nested group tree for picking users and keeps check state in Select objects
 * held by the Selector singleton. The node passed as JSON in the "cates" extra becomes one row: a
 * check box for the whole node over a nested list of its children, each with its own box and a
 * selected-of-total count bar. Checking a child marks it fully selected or cleared, after which
 * refreshSelectCount recounts and broadcasts the node's id. Tapping a child opens this screen
 * again one level down, or SelectMembersActivity for a leaf, and an OK return redraws the list.
 */
package com.calberio.ai.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.Select;
import com.calberio.ai.bean.Selector;
import com.calberio.ai.widget.CustomFormCheckView;
import com.calberio.ai.widget.CustomSelectCountBar;
import com.utils.widget.BaseListAdapter;
import com.utilslibrary.widget.StaticListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsLayersActivity extends BaseActivity {
    private ListView leftList ;
    private BaseListAdapter contentAdapter;
    /**
     * Kept so onDestroy can unregister the same listener instance from the Selector.
     */
    private Selector.CheckChangeListener checkListener;
    private Select rootSelect;
    /**
     * rootData wraps the incoming node in a one-element array; filteredData is what the list
     * shows, either rootData itself or a filtered copy from filterByKeyword.
     */
    private JSONArray rootData,filteredData;



    /**
     * Sets the node's selectNum to the number of children whose own selectNum equals their num, so
     * three children with two fully selected give 2. It then broadcasts the node's id so a
     * listener that lists this node as a child can recount in turn.
     */
    protected void refreshSelectCount() {
        int j = 0;
        for (Select select : rootSelect.cates) {
            if (select.selectNum == select.num){
                j++;
            }
        }
        rootSelect.selectNum = j;
        Selector.getInstance().sendCheckChangeMsg(rootSelect.id);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nested layers return RESULT_OK through finishWithResult, which lands in case 1010 and
        // redraws the check boxes and counts.
        if (resultCode != RESULT_OK || resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 1010:
                if (contentAdapter != null) {
                    contentAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onBtnBackClick(View view) {
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_layers);
        // Registered before the intent is parsed; it reads rootSelect only when a check message
        // arrives.
        Selector.getInstance().setCheckChangeListener(checkListener = new Selector.CheckChangeListener() {
            @Override
            public void check(int id) {
                // Reacts only to ids of this node's direct children, such as a child node that a
                // deeper layer just recounted; other ids are ignored.
                boolean isThisLayer = false;
                for (Select select : rootSelect.cates) {
                    if(select.id == id){
                        isThisLayer = true;
                    }
                }
                if(isThisLayer){
                    refreshSelectCount();
                }
            }
        });
        try {
            JSONObject root  = new JSONObject(getIntent().getStringExtra("cates"));
            // The root is looked up with a null parent, while children are looked up under
            // rootSelect in SubItemAdapter.
            rootSelect = Selector.getInstance().getSelecterByid(null,root.optInt("id"),root.optInt("user_type"));
            rootData = new JSONArray();
            rootData.put(root);
            // Starts unfiltered, sharing the same array as rootData.
            filteredData = rootData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Selector.getInstance().removeCheckChangeListener(checkListener);
    }

    public void onLeftTextClick(View v){
        finishWithResult();

    }

    /**
     * Returns null when there is no root and the unfiltered rootData for a null or empty keyword.
     * Otherwise it returns a one-element array holding a copy of the root whose "cates" keeps only
     * children whose name contains the keyword, ignoring case: keyword "ab" keeps "Lab A". A root
     * without "cates" gives an empty array, so the list shows no rows.
     */
    protected JSONArray filterByKeyword(String keyword){

        JSONArray source = rootData;
        if (source == null || source.length() == 0){
            return  null;
        }
        if (keyword == null || keyword.equalsIgnoreCase("")){
            return source;
        }
        JSONArray array = new JSONArray();
        JSONObject root = source.optJSONObject(0);

        if (root != null && root.has("cates")){
            JSONArray subArray = root.optJSONArray("cates");
            JSONArray subArray2 = new JSONArray();
            if (subArray != null && subArray.length() > 0){
                for (int i = 0; i < subArray.length(); ++i){
                    JSONObject json = subArray.optJSONObject(i);
                    String name = json.optString("name");
                    if (name.toLowerCase().contains(keyword.toLowerCase())){
                        subArray2.put(json);
                    }
                }
            }

            try {
                // Round-tripping through toString makes a separate copy, so putting the filtered
                // "cates" does not overwrite the children held in rootData.
                JSONObject rootObject = new JSONObject(root.toString());
                rootObject.put("cates",subArray2);
                array.put(rootObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    public void initViews(){
        Intent intent = getIntent();
        TextView titleText = (TextView)findViewById(R.id.navbar_top_title);
        titleText.setText(intent.getStringExtra("title"));
        TextView listText = (TextView)findViewById(R.id.navbar_top_left_text);
        listText.setTextColor(Color.rgb(0x4a,0x90,0xe2));
        listText.setText(getString(R.string.select_user_list));

        final EditText searchEdit = (EditText)findViewById(R.id.search_text);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String searchText = searchEdit.getText().toString();
                    // search_layout shows only while the box is empty. Visibility uses the raw
                    // text while filtering uses the trimmed text, so typing spaces alone hides it
                    // yet still matches every child.
                    if (searchText.length() == 0 ){
                        findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.search_layout).setVisibility(View.GONE);
                    }
                filteredData = filterByKeyword(searchText.trim());
                contentAdapter.notifyDataSetChanged();
            }
        });
        leftList = (ListView)findViewById(R.id.leftListView);
        contentAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                // At most one row: the node itself, or none when filtering left no data.
                return filteredData == null ? 0 : filteredData.length();
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                // Local holder class; each row caches its check box and its nested child list with
                // that list's adapter in the view's tag.
                class MemberViewHolder{
                    CustomFormCheckView checkView;
                    StaticListView listView;
                    SubItemAdapter subAdapter;
                }
                MemberViewHolder holder = null;
                if (view == null) {
                    holder = new MemberViewHolder();
                    view = View.inflate(GroupsLayersActivity.this, R.layout.item_select_member, null);
                    holder.checkView = (CustomFormCheckView)view.findViewById(R.id.formcheck);
                    holder.listView = (StaticListView) view.findViewById(R.id.listView);
                    holder.subAdapter = new SubItemAdapter();
                    holder.listView.setAdapter(holder.subAdapter);
                    view.setTag(holder);
                }
                else {
                    holder = (MemberViewHolder)view.getTag();
                }
                final JSONObject item = filteredData.optJSONObject(position);
                if (item != null) {
                    // The node's box shows checked only when its recounted selectNum reaches its
                    // num.
                    holder.checkView.setCheck(rootSelect.selectNum == rootSelect.num);
                    holder.checkView.setup(GroupsLayersActivity.this, 0, item.optString("name"));
                    holder.checkView.setIsCheckListener(new CustomFormCheckView.CheckChangeListener() {
                        @Override
                        public void onCheckChanged(boolean isCheck) {
                            // Selector applies the check to the whole node, scoped by the item's
                            // user_type; redrawing then refreshes every child box and count bar.
                            Selector.getInstance().updateListSelectNum(rootSelect,isCheck,item.optInt("user_type"));
                            contentAdapter.notifyDataSetChanged();
                        }
                    });
                    // Receives the possibly filtered children; the row then notifies the nested
                    // adapter itself, since setSubItems only stores the array.
                    holder.subAdapter.setSubItems(item.optJSONArray("cates"));
                    holder.subAdapter.notifyDataSetChanged();
                }
                return view;
            }
            class SubItemAdapter extends BaseListAdapter{
                JSONArray subItems;
                public void setSubItems(JSONArray array){
                    this.subItems = array;
                }
                @Override
                public int getCount() {
                    return subItems == null ? 0 : subItems.length();
                }

                @Override
                public View getView(final int position, View view, ViewGroup viewGroup) {
                    if (view == null) {
                        view = View.inflate(GroupsLayersActivity.this, R.layout.item_user_list_content, null);
                    }
                    final JSONObject object = subItems.optJSONObject(position);
                    // Looks up each child's Select under rootSelect by id and user_type on every
                    // bind, so boxes and counts reflect the shared Selector state.
                    final Select subSelect  = Selector.getInstance().getSelecterByid(rootSelect,object.optInt("id"),object.optInt("user_type"));
                    CustomFormCheckView checkView = (CustomFormCheckView)view.findViewById(R.id.formcheck);
                    checkView.setCheck(subSelect.selectNum == subSelect.num);
                    checkView.setup(GroupsLayersActivity.this,0,object.optString("name"));
                    checkView.setIsCheckListener(new CustomFormCheckView.CheckChangeListener() {
                        @Override
                        public void onCheckChanged(boolean isCheck) {
                            // All-or-nothing: checking sets selectNum to the child's num,
                            // unchecking clears it to 0, and then the parent count and the whole
                            // list are refreshed.
                            subSelect.selectNum = isCheck ? subSelect.num : 0;
                            refreshSelectCount();
                            contentAdapter.notifyDataSetChanged();
                        }
                    });
                    CustomSelectCountBar countBar = (CustomSelectCountBar)view.findViewById(R.id.select_bar);
                    // Shows selectNum out of num for this child.
                    countBar.setCount(GroupsLayersActivity.this,subSelect.selectNum,subSelect.num);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Children that have their own "cates" open another layer of this
                            // screen with that child's JSON; others open SelectMembersActivity
                            // with the group id and user type. Both use request code 1010, so a
                            // return redraws this list.
                            if (object.has("cates")){
                                Intent intent = new Intent(GroupsLayersActivity.this,GroupsLayersActivity.class);
                                intent.putExtra("title",object.optString("name"));
                                intent.putExtra("cates",object.toString());
                                // The "type" extra is passed on unchanged to every deeper layer.
                                intent.putExtra("type",GroupsLayersActivity.this.getIntent().getIntExtra("type",0));
                                startActivityForResult(intent, 1010);
                            }else {
                                Intent intent = new Intent(GroupsLayersActivity.this,SelectMembersActivity.class);
                                intent.putExtra("title",object.optString("name"));
                                intent.putExtra("groups_id",object.optInt("id"));
                                intent.putExtra("type",GroupsLayersActivity.this.getIntent().getIntExtra("type",0));
                                intent.putExtra("userType",object.optInt("user_type"));
                                startActivityForResult(intent, 1010);
                            }
                        }
                    });
                    return view;
                }
            }
        };
        leftList.setAdapter(contentAdapter);
    }
    /**
     * Always reports RESULT_OK with an empty intent, so the calling layer's 1010 branch redraws;
     * both the back button and the left text use it.
     */
    public  void finishWithResult(){
        Intent i = new Intent();
        setResult(RESULT_OK,i);
        finish();
    }
}
