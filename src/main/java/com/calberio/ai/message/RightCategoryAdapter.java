/*
 * Renders the right list of SelectUserActivity, which shows only categories that hold a selection.
 * Each row is an entry of rightDisplayData: a label header with its "cates" shown in a nested
 * RightUserAdapter. Child rows read their check state and counts from the Selector singleton.
 * Their check boxes and clicks go to RightUserCheckListener and RightUserClickListener, which call
 * back into updateSelection and refresh activity.rightAdapter.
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

class RightCategoryAdapter extends BaseListAdapter {
	final SelectUserActivity activity;
	RightCategoryAdapter(SelectUserActivity activity){
		this.activity=activity;
	}
    @Override
    public int getCount() {
        // rightDisplayData is null when buildSelectedCates produced nothing, which gives an empty
        // list.
        if(activity.rightDisplayData==null){
            return 0;
        }else{
            return activity.rightDisplayData.length();
        }
    }
	class RightViewHolder {
		CustomFormCheckView checkBox;
		StaticListView listView;
		RightUserAdapter subAdapter;
	}
	/**
	 * removeUser runs only for rows that have their own cates; leaf rows only have their Select
	 * count updated.
	 */
	public void updateSelection(JSONObject object,boolean isCheck) {
		Select sselect = Selector.getInstance().getSelecterByid(null, object.optInt("id"), object.optInt("user_type"));
		 Selector.getInstance().updateListSelectNum(sselect,isCheck, object.optInt("user_type"));
		 if(object.has("cates")) {
			 Selector.getInstance().removeUser(object.optInt("id"), object.optInt("user_type"));
		 }
	}
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		RightViewHolder viewHolder = null;

        // Recycled rows reuse the holder stored in the tag, so the nested list and its adapter are
        // created once per row view.
        if (convertView == null) {
        	viewHolder = new RightViewHolder();
            convertView = View.inflate(activity, R.layout.item_select_member, null);
            viewHolder.checkBox = (CustomFormCheckView) convertView.findViewById(R.id.formcheck);
            viewHolder.listView = (StaticListView) convertView.findViewById(R.id.listView);
            viewHolder.subAdapter = new RightUserAdapter();
            viewHolder.listView.setAdapter(viewHolder.subAdapter);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (RightViewHolder)convertView.getTag();
        }
        
        final JSONObject object = activity.rightDisplayData.optJSONObject(position);
        if (object != null) {
        	if(activity.linkSchool) {
       		 viewHolder.checkBox.setVisibility(View.GONE);
       		 convertView.findViewById(R.id.driver_line).setVisibility(View.GONE);
       	}
       	// Header rows are labels only: the left icon is hidden, and no check state or listener is
       	// set on them.
       	viewHolder.checkBox.setLeftIconVisibility(View.GONE);
        	JSONArray arry = object.optJSONArray("cates");
            viewHolder.checkBox.setContent(activity,0, object.optString("name"));
            viewHolder.subAdapter.setData(arry);
            viewHolder.subAdapter.notifyDataSetChanged();
        }
        return convertView;

    }

	/**
	 * Lists the children of one right-hand category; it rereads Selector for each child it binds.
	 */
	class RightUserAdapter extends BaseListAdapter{

		// 所属的分组适配器，供监听器使用
		final RightCategoryAdapter owner = RightCategoryAdapter.this;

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
		
		/**
		 * Counts direct sub-nodes with a nonzero selectNum. Example: sub-nodes at 0, 2 and 4 give
		 * 2. A partly selected sub-node counts the same as a full one.
		 */
		public int countSelectedChildren(Select category) {
			int value =0;
			for(Select sc : category.cates) {
				if(sc.selectNum!=0)
					value++;
			}
			return value;
		}
		
		@Override
	    public View getView(final int pos, View v, ViewGroup parent) {

			if(v==null){
		    	v= View.inflate(activity, R.layout.item_user_list_content, null);
		    }
    		final JSONObject object= data.optJSONObject(pos);
    		if(object!=null){
    			CustomFormCheckView formCheck	=(CustomFormCheckView) v.findViewById(R.id.formcheck);
    			Select sselect = Selector.getInstance().getSelecterByid(null, object.optInt("id"),object.optInt("user_type"));
    			// The lookup must return a Select. Rows here come from buildSelectedCates, which
    			// keeps only children matched by id and user_type to an entry of Selector's list.
    			boolean isCheck = sselect.selectNum==sselect.num;
    			formCheck.setCheck(isCheck);
    			formCheck.setContent(activity,0, object.optString("name"));
    			formCheck.setIsCheckListener(new RightUserCheckListener(this, object));
    			CustomSelectCountBar countView	=(CustomSelectCountBar) v.findViewById(R.id.select_bar);
    			// Grouped rows show how many sub-nodes hold any selection against num; leaf rows
    			// show selectNum against num.
    			if(object.has("cates")) {
    				countView.setCount(activity,countSelectedChildren(sselect),sselect.num);
    			}else {
    				countView.setCount(activity,sselect.selectNum,sselect.num);
    			}
				
				if(activity.linkSchool ) {
					v.findViewById(R.id.select_bar).setVisibility(View.INVISIBLE);
					v.findViewById(R.id.right_arrow).setVisibility(View.INVISIBLE);
					v.findViewById(R.id.select_bar).setVisibility(View.INVISIBLE);
				}
    			// The flag is the inverse of the current state, so a tap in linkSchool mode flips
    			// the row.
    			v.setOnClickListener(new RightUserClickListener(this, object, !isCheck));
    		}
    		
    		return v;
    }
  }
 }
