/*
 * Renders the left list of SelectUserActivity. Each row is one entry of activity.leftDisplayData:
 * a category check box above a nested list of that entry's "cates" children. Check states are read
 * from the Selector singleton on every bind, and a node counts as checked when its selectNum
 * equals its num. Check and click events go to LeftCategoryCheckListener, LeftSubCheckListener and
 * LeftSubClickListener. Those change Selector and then notify activity.leftAdapter, so every row
 * is rebound from the new state.
 */
package com.calberio.ai.message;

import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.R;
import com.calberio.ai.bean.Select;
import com.calberio.ai.bean.Selector;
import com.calberio.ai.widget.CustomFormCheckView;
import com.calberio.ai.widget.CustomSelectCountBar;
import com.utils.widget.BaseListAdapter;
import com.utilslibrary.widget.StaticListView;

import org.json.JSONArray;
import org.json.JSONObject;

class LeftCategoryAdapter extends BaseListAdapter {
	final SelectUserActivity activity;
	LeftCategoryAdapter(SelectUserActivity activity){
		this.activity=activity;
	}
    @Override
    public int getCount() {
        // leftDisplayData is null when filterCates finds no loaded data, which gives an empty
        // list.
        if(activity.leftDisplayData==null){
            return 0;
        }else{
            return activity.leftDisplayData.length();
        }
    }
    /**
     * Returns true only when at least one child matches and every child's Select has selectNum
     * equal to num. An empty array or a null entry therefore gives false. Example: three children
     * with two matching give a count of 2, not 3, so the result is false.
     */
    public boolean isAllSelected(JSONArray arr) {
    	int count=0;
    	for(int i=0;i<arr.length();i++) {
			JSONObject object =  arr.optJSONObject(i);
			if(object != null) {
				Select sselect = Selector.getInstance().getSelecterByid(null, object.optInt("id"), object.optInt("user_type"));
				if(sselect !=null && sselect.selectNum == sselect.num) {
					count++;
				}
			}
		}
    	return count==0? false: count==arr.length();
    }
	class LeftViewHolder {
		CustomFormCheckView checkBox;
		StaticListView listView;
		LeftSubAdapter subAdapter;
	}
	/**
	 * Called from the child check listener. It passes the new state to updateListSelectNum, then
	 * calls removeUser with the row's own id for grouped rows or with the looked-up Select's id
	 * for leaves, so for leaves the lookup must return a Select.
	 */
	public void updateSelection(JSONObject object,boolean isCheck) {
		Select sselect = Selector.getInstance().getSelecterByid(null, object.optInt("id"), object.optInt("user_type"));
		 Selector.getInstance().updateListSelectNum(sselect,isCheck, object.optInt("user_type"));
		 if(object.has("cates")) {
			 Selector.getInstance().removeUser(object.optInt("id"), object.optInt("user_type"));
		 }else {
			 Selector.getInstance().removeUser(sselect.id, object.optInt("user_type"));
		 }
	}
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		LeftViewHolder viewHolder = null;

        // Recycled rows reuse the holder stored in the tag, so each row view creates its nested
        // list and LeftSubAdapter once and afterwards only rebinds them.
        if (convertView == null) {
        	viewHolder = new LeftViewHolder();
            convertView = View.inflate(activity, R.layout.item_select_member, null);
            viewHolder.checkBox = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
            viewHolder.listView = (StaticListView) convertView.findViewById(R.id.listView);
            viewHolder.subAdapter = new LeftSubAdapter();
            viewHolder.listView.setAdapter(viewHolder.subAdapter);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (LeftViewHolder)convertView.getTag();
        }
        
        final JSONObject object = activity.leftDisplayData.optJSONObject(position);
        if (object != null) {
        	// linkSchool does not change after onCreate, so hiding the box and divider without a
        	// matching show is consistent for recycled rows.
        	if(activity.linkSchool) {
        		 viewHolder.checkBox.setVisibility(View.GONE);
        		 convertView.findViewById(R.id.driver_line).setVisibility(View.GONE);
        	}
            viewHolder.checkBox.setContent(activity,0, object.optString("name"));
            // A new listener is created on every bind and captures this row's object, so a
            // recycled view never acts on the row it showed before.
            viewHolder.checkBox.setIsCheckListener(new LeftCategoryCheckListener(this, object));
            
        	JSONArray arry = object.optJSONArray("cates");
            // The group box is derived from its children on every bind rather than stored.
            boolean ischeck = isAllSelected(arry);
            viewHolder.checkBox.setCheck(ischeck);
            
            viewHolder.subAdapter.setData(arry);
            viewHolder.subAdapter.notifyDataSetChanged();
        }
        return convertView;

    }

	/**
	 * Lists the children of one category row; it keeps no selection state and rereads Selector for
	 * each child it binds.
	 */
	class LeftSubAdapter extends BaseListAdapter{

		// 所属的分组适配器，供监听器使用
		final LeftCategoryAdapter owner = LeftCategoryAdapter.this;

		JSONArray data;
		public void setData(JSONArray data) {
			this.data=data;
		}

		@Override
	    public int getCount() {
	        if(data==null){
	            return 0;
	        }else{
	            return data.length();
	        }
	    }

		@Override
	    public View getView(final int pos, View v, ViewGroup parent) {

			if(v==null){
		    	v= View.inflate(activity, R.layout.item_user_list_content, null);
		    }
    		final JSONObject object= data.optJSONObject(pos);
    		if(object!=null){
    			CustomFormCheckView formCheck	=(CustomFormCheckView) v.findViewById(R.id.formcheck);
    			Select sselect = Selector.getInstance().getSelecterByid(null, object.optInt("id"), object.optInt("user_type"));
    			
    			formCheck.setContent(activity,0, object.optString("name"));
    			// When Selector has no Select for the child, the row shows unchecked with a count
    			// of 0 of 0.
    			boolean needcheck = (sselect !=null && sselect.selectNum == sselect.num);
    			formCheck.setCheck(needcheck);
    			formCheck.setIsCheckListener(new LeftSubCheckListener(this, object));
    			
    			
				CustomSelectCountBar countView	=(CustomSelectCountBar) v.findViewById(R.id.select_bar);
				// Grouped children show how many sub-nodes have a nonzero selectNum against num;
				// leaves show selectNum against num, for example 3 of 5.
				if(object.has("cates")) {
					countView.setCount(activity, activity.countSelectedCates(sselect),sselect==null ? 0 : sselect.num);
				}else {
					countView.setCount(activity, sselect==null ? 0 : sselect.selectNum,sselect==null ? 0 : sselect.num);
					
				}
				
				if(activity.linkSchool ) {
					v.findViewById(R.id.select_bar).setVisibility(View.INVISIBLE);
					v.findViewById(R.id.right_arrow).setVisibility(View.INVISIBLE);
					v.findViewById(R.id.select_bar).setVisibility(View.INVISIBLE);
				}
    			// The flag passed is the inverse of the current state, so in linkSchool mode a tap
    			// flips the row.
    			v.setOnClickListener(new LeftSubClickListener(this, object, !needcheck));
    		}
    		
        return v;
	    }

  }

}
