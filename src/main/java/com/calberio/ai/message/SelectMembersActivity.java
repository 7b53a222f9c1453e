/*
 * Lets the user pick members of one group and records the picks in the shared Selector singleton.
 * onCreate reads the intent extras, builds the views, looks up this group's Select record and
 * starts a members request. onResult2 turns the reply into rows: one title row with cellType 1,
 * then member rows with cellType 2. It then fixes the Select counts and fills the left list.
 * Checking rows adds or removes users in Selector and moves selectInfo.selectNum, the right tab
 * lists only rows whose userid Selector holds, and the search box filters both lists.
 */
package com.calberio.ai.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.Select;
import com.calberio.ai.bean.Selector;
import com.calberio.ai.bean.User;
import com.calberio.ai.widget.CustomFormCheckView;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.ChangeTopView;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.TabBarView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectMembersActivity extends BaseActivity {

	private ListView leftListView;
	private ListView rightListView;
	
	private ChangeTopView topView;
	
	/**
	 * Full row list from buildRows. Index 0 is always the title row, and it stays null until the
	 * members reply arrives.
	 */
	private JSONArray allRows;

	/**
	 * Rows for the right tab, rebuilt from Selector each time tab 1 is chosen and pruned in place
	 * by removeMember.
	 */
	private JSONArray selectedRows;
	private JSONArray filteredSelectedRows;
	
	/**
	 * What the left adapter shows. While null the adapter reports zero rows.
	 */
	private JSONArray filteredRows;

	private TabBarView tabBar;
	private String[] tabTitles = null;
	
	private int groupId;
	/**
	 * Overwritten in onCreate from the "userType" extra (default 0) before any row is bound, so
	 * the initializer never reaches Selector.
	 */
	private int userType9=1;
	/**
	 * This group's selection record. The category checkbox shows as checked only while its
	 * selectNum equals num.
	 */
	private Select selectInfo;
	
	private BaseAdapter leftAdapter;
	private BaseAdapter rightAdapter;
	
	/**
	 * Each member is copied by a toString/parse round trip, so adding name, userid and cellType
	 * leaves the reply object untouched. userid is stored as a string, but later code reads it
	 * with optInt, which parses numeric strings. Three members give four rows.
	 */
	protected JSONArray buildRows(JSONArray members){
		JSONArray rows = new JSONArray();
		
		JSONObject title = new JSONObject();
		try {
			title.put("name", getIntent().getStringExtra("title"));
			title.put("cellType", 1);
			rows.put(title);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(members != null && members.length() > 0){
			for(int i=0; i < members.length(); i++){
				JSONObject obj = members.optJSONObject(i);
				if(obj != null){
					try {
						JSONObject m = new JSONObject(obj.toString());
						m.put("name", obj.optString("name"));
						m.put("userid", obj.optString("userid"));
						m.put("cellType", 2);
						rows.put(m);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return rows;
	}
	
	/**
	 * Counts the sub-categories of the given Select that have at least one pick.
	 */
	public int countSelectedCategories(Select select){
		int num = 0;
		for (Select cate : select.cates) {
			if(cate.selectNum!=0){
				num++;
			}
		}
		return num;
	}
	
	/**
	 * Returns null when there are no rows, and allRows itself for empty text. Otherwise it returns
	 * the title row followed by members whose name contains the text in any case, so "an" keeps
	 * "Anna" and "Dan". The loop starts at 0, but the cellType test keeps the title from being
	 * added twice.
	 */
	protected JSONArray filterRows(String text){
		if(allRows == null || allRows.length() == 0){ return null; }
		
		if(text == null || text.equalsIgnoreCase("")){
			return allRows;
		}
		
		JSONArray rets = new JSONArray();
		rets.put(allRows.optJSONObject(0));
		
		for(int i=0; i < allRows.length(); i++){
			JSONObject obj = allRows.optJSONObject(i);
			if(obj  != null && obj.optInt("cellType") == 2){
				String name = obj.optString("name");
				if (name.toLowerCase().contains(text.toLowerCase()))
					rets.put(obj);
			}
		}
		
		return rets;
	}
	
	// category row plus the members that are in the selector
	protected JSONArray buildSelectedRows(){
		// Users are matched by userid alone, not by group. A row is added once for each matching
		// Selector entry, so repeated entries for the same id repeat the row.
		JSONArray rows = new JSONArray();
		
		final ArrayList<User> users = Selector.getInstance().getUserList();
		if(allRows == null || allRows.length() == 0){ return rows; }
		
		for(int i=0; i < allRows.length(); i++){
			JSONObject obj = allRows.optJSONObject(i);
			if(obj != null){
				if(obj.optInt("cellType") == 1){
					rows.put(obj);
				}else{
					for (User user : users) {
						if( obj.optString("userid").equalsIgnoreCase(""+user.userId) ){
							rows.put(obj);
						}
					}
				}
			}
		}
		
		return rows;
	}
	
	/**
	 * Unlike filterRows, every category row is kept, and none is inserted up front. Null or empty
	 * input gives null, and empty text returns the same array.
	 */
	protected JSONArray filterSelectedRows(String text){
		if(selectedRows == null || selectedRows.length() == 0){ return null; }
		
		if(text == null || text.equalsIgnoreCase("")){
			return selectedRows;
		}
		
		JSONArray rets = new JSONArray();
		
		for(int i=0; i < selectedRows.length(); i++){
			JSONObject obj = selectedRows.optJSONObject(i);
			if(obj  != null){
				if(obj.optInt("cellType") == 1){
					rets.put(obj);
				}else{
					String name = obj.optString("name");
					if (name.toLowerCase().contains(text.toLowerCase()))
						rets.put(obj);
				}
			}
		}
		
		return rets;
	}
	
	class MemberViewHolder extends BaseCellHolder{
		public MemberViewHolder(Context context, int layoutId) {
			super(context, layoutId);
		}

		/**
		 * These values are both the cellType stored in each row and the adapters' view types.
		 */
		public final static int CELL_TYPE_CATEGORY = 1;
		public final static int CELL_TYPE_MEMBER = 2;
		
		public final static String CELL_TYPE_KEY = "cellType";

		/**
		 * setAllSelected moves selectNum by one per member, so the count is then forced to num or
		 * 0. For example, num 5 and selectNum 2 become 7 after checking all, then 5. Redrawing the
		 * left list rebinds every member checkbox from Selector.
		 */
		public void onCategoryChecked(boolean checked){
			setAllSelected(checked);
			selectInfo.selectNum =(checked? selectInfo.num: 0);
			Selector.getInstance().sendCheckChangeMsg(selectInfo.id);
			leftAdapter.notifyDataSetChanged();
		}
		
		/**
		 * The counter is not clamped. Redrawing the left list is what updates the visible
		 * checkbox, because bind reads the state back from Selector.hasUser.
		 */
		public void setMemberChecked(boolean checked, int userid, int userType){
			if(checked){
				Selector.getInstance().addUser(groupId, userid,userType);
				selectInfo.selectNum++;
			}else{
				Selector.getInstance().removeUser(groupId, userid,userType);
				selectInfo.selectNum--;
			}
			Selector.getInstance().sendCheckChangeMsg(selectInfo.id );
			leftAdapter.notifyDataSetChanged();
		}
		
		public void bind(final JSONObject object, int cellType, boolean isLeft) {
			switch(cellType){
			case CELL_TYPE_CATEGORY:{
				final CustomFormCheckView checkView = (CustomFormCheckView)itemView.findViewById(R.id.formcheck);
				// The category row shows as checked only when every member counted in num is
				// picked.
				checkView.setCheck( (selectInfo.selectNum == selectInfo.num)? true : false);
				checkView.setContent(context, 0, object.optString("name"));
				checkView.setIsCheckListener(new CustomFormCheckView.CheckChangeListener() {
					
					@Override
					public void onCheckChanged(boolean arg) {
						onCategoryChecked(arg);
					}
					
				});
			}break;
			case CELL_TYPE_MEMBER:{
				final CustomFormCheckView checkView = (CustomFormCheckView)itemView.findViewById(R.id.formcheck);
				checkView.setContent(context, 0, object.optString("name"));

				// check user in or not
				checkView.setCheck(Selector.getInstance().hasUser(groupId, object.optInt("userid"), userType9 ));
				
				TextView contentTextView = checkView.getContentTextView();
				
				// Rows are recycled, so the label is hidden first and the else branch re-enables
				// the row. Otherwise a reused view would keep the disabled look of an is_free row.
				TextView tv_right = (TextView)itemView.findViewById(R.id.tv_right_text);
				tv_right.setVisibility(View.GONE);
				
				if (object.optInt("is_free")==1) {
					tv_right.setVisibility(View.VISIBLE);
					tv_right.setText(getString(R.string.free_version));
					itemView.setEnabled(false);
					checkView.setClickEnable(false);
					contentTextView.setTextColor(Color.parseColor("#a5a5a5"));
					// is_free rows are shown unchecked and cannot be toggled, even if Selector
					// holds them.
					checkView.setCheck(false);
				}else {
					itemView.setEnabled(true);
					checkView.setClickEnable(true);
					contentTextView.setTextColor(Color.parseColor("#282828"));
				}
				
				
				checkView.setIsCheckListener(new CustomFormCheckView.CheckChangeListener() {
					
					@Override
					public void onCheckChanged(boolean arg) {
						setMemberChecked(arg, object.optInt("userid"),userType9 );
						
					}
				});
				
				itemView.findViewById(R.id.select_bar).setVisibility(View.GONE);
				itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
				// A tap toggles relative to the checkbox's current state. The new state appears
				// when setMemberChecked triggers a rebind.
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						setMemberChecked(!checkView.isChecked(), object.optInt("userid"),userType9 );
					}
				});
			}break;
			}
		}
		
	}
	
	/**
	 * The search watcher and the left adapter are both set up here. The watcher uses rightAdapter
	 * only if initRightList has already run.
	 */
	protected void initLeftList(){
		leftListView = (ListView)findViewById(R.id.leftListView);
		
		final EditText searchText = (EditText)findViewById(R.id.search_text);
		searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String str = searchText.getText().toString();
				// The placeholder hint under the search field is shown only while the field is
				// empty.
				if(str.length() == 0){
					findViewById(R.id.search_layout_text).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.search_layout_text).setVisibility(View.GONE);
				}
				filteredRows = filterRows(str.trim());
				leftAdapter.notifyDataSetChanged();
				
				if(rightAdapter != null){
					filteredSelectedRows = filterSelectedRows(str.trim());
					rightAdapter.notifyDataSetChanged();
				}
			}
		});
		
		BaseListAdapter adapter = new BaseListAdapter(){

			@Override
			public int getCount() {
				if(filteredRows == null) return 0;
				
				return filteredRows.length();
			}

			@Override
			public int getViewTypeCount() {
				// ListView needs every view type below this count, and the cell types are 1 and 2,
				// so 3 is the smallest value that fits.
				return 3;
			}
			
			@Override
			public int getItemViewType(int idx) {
				if(filteredRows == null || filteredRows.length() <= 0) return MemberViewHolder.CELL_TYPE_CATEGORY;
				JSONObject object = filteredRows.optJSONObject(idx);
				if(object != null){
					return object.optInt(MemberViewHolder.CELL_TYPE_KEY);
				}
				
				return MemberViewHolder.CELL_TYPE_CATEGORY;
			}

			@Override
			public View getView(int position, View item, ViewGroup parent) {
				JSONObject object = filteredRows.optJSONObject(position);
				if(object != null){
					int cellType = object.optInt(MemberViewHolder.CELL_TYPE_KEY);
					
					// A new view is inflated only when none is recycled. Because getItemViewType
					// returns the cellType, a recycled view always has the matching layout.
					if(item == null){
						switch(cellType){
						case MemberViewHolder.CELL_TYPE_CATEGORY:{
							item = new MemberViewHolder(SelectMembersActivity.this, R.layout.item_user_list_category).createView();
						}break;
						case MemberViewHolder.CELL_TYPE_MEMBER:{
							item = new MemberViewHolder(SelectMembersActivity.this, R.layout.item_user_list_content).createView();
						}
						}
					}
					
					// The holder is read back from the view's tag, and bind fills it for this row.
					MemberViewHolder holder = (MemberViewHolder)item.getTag();
					holder.bind(object, cellType, true);
				}
				
				return item;
			}
		};
		leftAdapter = adapter;
		leftListView.setAdapter(adapter);
	}
	
	protected void initRightList(){
		rightListView = (ListView)findViewById(R.id.rightListView);

		// Unlike the left list, this adapter shows filteredSelectedRows, which stay null until tab
		// 1 is first chosen.
		SelectedMembersAdapter adapter = new SelectedMembersAdapter();
		rightAdapter = adapter;
		rightListView.setAdapter(adapter);
	}
	
	/**
	 * Titles come from a string array. Only positions 0 and 1 get the rounded left and right
	 * backgrounds.
	 */
	protected void initTabBar(){
		tabTitles = getResources().getStringArray(R.array.select_user_tabbar_name);
		
		tabBar = (TabBarView)findViewById(R.id.navbar_tabbar);
		tabBar.setBackgroundResource(R.drawable.navbar_tab_blue_select);
		tabBar.setAdapter(new TabBarView.TabAdapter() {
			
			@Override
			public int getCount() {
				return tabTitles.length;
			}
			
			@Override
			public void onTabStateChanged(View view, boolean isSelected) {
				
			}
			
			@Override
			public View getSelectedView(int position, View view) {
				TextView textView = null;
				if(view == null){
					textView = new TextView(SelectMembersActivity.this);
				}else{
					textView = (TextView)view;
				}
				
				textView.setBackgroundColor(Color.rgb(0, 192, 203));
				textView.setBackgroundColor(Color.TRANSPARENT);
				textView.setTextColor(Color.rgb(74,144,226));
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(15.0f);
				
				textView.setText(tabTitles[position]);
				
				return textView;
			}
			
			@Override
			public View getNormalView(int position, View view) {
				TextView textView = null;
				if(view == null){
					textView = new TextView(SelectMembersActivity.this);
				}else{
					textView = (TextView)view;
				}
				
				textView.setBackgroundColor(Color.TRANSPARENT);
				textView.setTextColor(Color.WHITE);
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(15.0f);
				
				textView.setText(tabTitles[position]);
				
				if(position == 0){
					textView.setBackgroundResource(R.drawable.bg_tabbar_blue_left);
				}else if(position == 1){
					textView.setBackgroundResource(R.drawable.bg_tabbar_blue_right);
				}
				
				return textView;
			}
		});
		tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(int position) {
				// Tab 1 rebuilds the selected rows from Selector, so picks made on tab 0 show up.
				// Passing null ignores any text in the search box.
				if(position == 1){
					rightListView.setVisibility(View.VISIBLE);
					leftListView.setVisibility(View.GONE);
					selectedRows = buildSelectedRows();
					filteredSelectedRows = filterSelectedRows(null);
					rightAdapter.notifyDataSetChanged();
				}else if(position == 0){
					leftListView.setVisibility(View.VISIBLE);
					rightListView.setVisibility(View.GONE);
					
					leftAdapter.notifyDataSetChanged(); 
				}
				
			}
		});
		// The screen opens on the full member list.
		tabBar.selectTab(0);
	}
	
	/**
	 * The tab bar and Confirm text appear only when the "showTabbar" extra is true. Otherwise the
	 * title extra is shown in the top bar.
	 */
	protected void initView(){
		initLeftList();
		initRightList();
		
		if(getIntent().getBooleanExtra("showTabbar", false)){
			TextView tvRight = (TextView)findViewById(R.id.navbar_top_right_text);
			tvRight.setText(getString(R.string.confirm));
			tvRight.setTextColor(Color.rgb(74,144,226));
			
			View tabBar = findViewById(R.id.navbar_tabbar);
			tabBar.setVisibility(View.VISIBLE);
			
			initTabBar();
		}else{
			findViewById(R.id.navbar_tabbar).setVisibility(View.GONE);
			
			TextView tvTitle = (TextView)findViewById(R.id.navbar_top_title);
			tvTitle.setText(getIntent().getStringExtra("title"));
		}
	}
	
	// for selected users
	class SelectedMembersAdapter extends BaseListAdapter {
		
		/**
		 * Same row and view-type scheme as the left adapter, but read from filteredSelectedRows.
		 */
		@Override
		public int getCount() {
			if(filteredSelectedRows == null) return 0;
			
			return filteredSelectedRows.length();
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		@Override
		public int getItemViewType(int idx) {
			if(filteredSelectedRows == null || filteredSelectedRows.length() <= 0) return MemberViewHolder.CELL_TYPE_CATEGORY;
			JSONObject object = filteredSelectedRows.optJSONObject(idx);
			if(object != null){
				return object.optInt(MemberViewHolder.CELL_TYPE_KEY);
			}
			
			return MemberViewHolder.CELL_TYPE_CATEGORY;
		}
		
		/**
		 * The row is dropped from both right-side arrays, so it disappears without rebuilding from
		 * Selector. The user is then removed from Selector and selectNum lowered by one.
		 */
		public void removeMember(final int userid, int user_type){
			selectInfo.selectNum--;
			filteredSelectedRows = withoutUser(filteredSelectedRows, userid);
			selectedRows = withoutUser(selectedRows, userid);
			rightAdapter.notifyDataSetChanged(); 

			Selector.getInstance().removeUser(groupId, userid, user_type);
		}
		
		/**
		 * Keeps rows whose integer userid differs. The title row has no userid, so optInt gives 0
		 * and the title survives unless user_id is 0.
		 */
		public JSONArray withoutUser(JSONArray source, int user_id){
			JSONArray array = new JSONArray();
			if(source != null && source.length() > 0){
				for(int i=0; i<source.length(); i++){
					JSONObject object = source.optJSONObject(i);
					if(object != null && object.optInt("userid") != user_id){
						array.put(object);
					}
				}
			}
			
			return array;
		}

		@Override
		public View getView(int position, View item, ViewGroup parent) {
			JSONObject object = filteredSelectedRows.optJSONObject(position);
			if(object != null){
				int cellType = object.optInt(MemberViewHolder.CELL_TYPE_KEY);
				
				if(item == null){
					switch(cellType){
					case MemberViewHolder.CELL_TYPE_CATEGORY:{
						item = new MemberViewHolder(SelectMembersActivity.this, R.layout.item_user_list_category).createView();
					}break;
					case MemberViewHolder.CELL_TYPE_MEMBER:{
						item = new MemberViewHolder(SelectMembersActivity.this, R.layout.item_user_list_content).createView();
						item.findViewById(R.id.select_bar).setVisibility(View.GONE);
						item.findViewById(R.id.right_arrow).setVisibility(View.GONE);
					}
					}
				}
				
				// Binding runs for recycled views too. Category rows hide their left icon, so the
				// title shows no checkbox here.
				switch(cellType){
				case MemberViewHolder.CELL_TYPE_CATEGORY:{
					CustomFormCheckView checkView = (CustomFormCheckView)item.findViewById(R.id.formcheck);
					checkView.setLeftIconVisibility(View.GONE);
					checkView.setContent(SelectMembersActivity.this, 0, object.optString("name"));
				}break;
				case MemberViewHolder.CELL_TYPE_MEMBER:{
					final CustomFormCheckView checkView = (CustomFormCheckView)item.findViewById(R.id.formcheck);
					checkView.setContent(SelectMembersActivity.this, 0, object.optString("name"));
					// Every row here is selected by construction. Unchecking the box or tapping
					// the row removes the member.
					checkView.setCheck( true);
					checkView.setIsCheckListener(new CustomFormCheckView.CheckChangeListener() {
						
						@Override
						public void onCheckChanged(boolean arg) {
							if(!arg){
								removeMember(object.optInt("userid"), userType9);
							}
						}
					});
					
					item.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							removeMember(object.optInt("userid"), userType9);
						}
					});
				}
					break;
				}
			}
			
			return item;
		}
		
		
	}
	
	/**
	 * Adds or removes every member row of this group in Selector and moves selectNum by one per
	 * row. Both callers then reset selectNum to the correct total.
	 */
	public void setAllSelected(boolean checked){
		if(allRows == null || allRows.length() <= 0){
			return;
		}
		
		for(int i=0; i < allRows.length(); i++){
			JSONObject obj = allRows.optJSONObject(i);
			if(obj != null && obj.optInt("cellType") == 2){
				if(checked){
					Selector.getInstance().addUser(groupId, obj.optInt("userid"),userType9);
					selectInfo.selectNum++;
				}else{
					Selector.getInstance().removeUser(groupId, obj.optInt("userid"),userType9);
					selectInfo.selectNum--;
				}
			}
		}
	}
	
	/**
	 * Returns only the group id to the caller.
	 */
	public void finishWithGroupId(){
		Intent intent = new Intent();
		intent.putExtra("groups_id", groupId);
		setResult(Activity.RESULT_OK, intent);
		
		finish();
	}
	
	/**
	 * Returns every user id held by Selector, across all groups, as strings.
	 */
	public void finishWithUserIds(){
		ArrayList<User> userList = Selector.getInstance().getUserList();
		
		ArrayList<String> users = new ArrayList<String>();
		for (User user : userList) {
			users.add(user.userId+"");
		}
		
		Intent intent = new Intent();
		intent.putStringArrayListExtra("userIds", users);
		setResult(Activity.RESULT_OK, intent);
		
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_members);
		
		// userType is read before initView, so rows bound early already use the right type.
		userType9 = getIntent().getIntExtra("userType", 0);
		
		initView();
		
		// groupId is read after initView, but before the Selector lookup and the members request
		// that need it.
		groupId = getIntent().getIntExtra("groups_id", 0);
		selectInfo = Selector.getInstance().getSelecterByid(null, groupId, userType9);
		// The dialog id must match removeDialog(DIALOG_LOADING) in onResult2.
		showLoading(DIALOG_LOADING);
		// The reply arrives in onResult2, which closes the loading dialog.
		RequestParams.getInstance(this).startTask(RequestParams.buildGroupsMembersParams(groupId+"", true, userType9), this);
	}
	
	@Override
	public void onResult2(ApiTask.TaskType type, Object object) {
		super.onResult2(type, object);
		// The dialog is closed before the null and Error checks, so it also goes away on failure.
		removeDialog(DIALOG_LOADING);
		if(object == null){ return;}
		if(object instanceof Error){ 
			showMessageDialog(((Error)object).getMessage(), null, null);
			return; 
		}
		JSONObject obj = null;
		if(object instanceof JSONObject){
			obj = (JSONObject)object;
		}
		
		switch(type){
			case TaskType_GroupsMembers:{
				if(obj == null || !obj.has("members")){ return; }
				JSONArray members = obj.optJSONArray("members");
				
				allRows = buildRows(members);
				// Types 0 and 1 keep the record found in onCreate. With "clean" set, Selector is
				// emptied and a fresh record is made whose num excludes the title row, so four
				// rows give num 3. Otherwise the record is fetched again.
				int selectType = getIntent().getIntExtra("type", 0);
				if (selectType==1||selectType==0) {
					
				}else if(getIntent().getBooleanExtra("clean", false)){
					Selector.getInstance().cleanSelect();
					selectInfo = new Select(groupId);
					selectInfo.name = getIntent().getStringExtra("title");
					selectInfo.num = (allRows == null ? 0: allRows.length()-1);
					selectInfo.selectNum = 0;
					selectInfo.type=selectType;
					selectInfo.userType=userType9;
					Selector.getInstance().setSelecter(selectInfo);
				}else{
					selectInfo = Selector.getInstance().getSelecterByid(null, groupId,userType9);
				}
				
				// Zero picks drop this group's users from Selector. A full count re-adds every
				// member and resets the count: num 3 with selectNum 3 goes to 6 in setAllSelected,
				// then back to 3.
				if(selectInfo != null && selectInfo.selectNum == 0){
					Selector.getInstance().removeUser(groupId,userType9);
				}else if(selectInfo != null && selectInfo.selectNum == selectInfo.num){
					setAllSelected(true);
					selectInfo.selectNum = selectInfo.num;
				}
				
				final EditText searchText = (EditText)findViewById(R.id.search_text);
				// The current search text is applied, so anything typed before the reply arrived
				// still filters the list.
				filteredRows = filterRows(searchText.getText().toString().trim());
				leftAdapter.notifyDataSetChanged();
			}break;
		}
	}
	
	public void onLeftTextClick(View view){
		// Types above 1 return user ids, and all other types return the group id. The back button
		// and back key follow the same rule.
		if(getIntent().getIntExtra("type", 0)>1){
			finishWithUserIds();
		}else{
			finishWithGroupId();
		}
	}
	
	@Override
	public void onBtnBackClick(View view) {
		
		if(getIntent().getIntExtra("type", 0)>1){
			finishWithUserIds();
		}else{
			finishWithGroupId();
		}
		
		System.out.println("===onLeftTextClick "+getIntent().getIntExtra("type", 0));
	}
	
	/**
	 * Confirm always returns user ids, whatever the type.
	 */
	public void onRightTextClick(View view){
		finishWithUserIds();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key-down is consumed and returns true, so the default back handling does not
		// also finish the activity.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){
			if(getIntent().getIntExtra("type", 0)>1){
				finishWithUserIds();
			}else{
				finishWithGroupId();
			}
			
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}

}
