/*
 * Handles the check box on a left category row. It pushes the new state to each child in the row's
 * "cates" array through Selector.updateListSelectNum, then refreshes the activity's left adapter
 * so the group and child boxes are recomputed from Selector.
 */
package com.calberio.ai.message;

import com.calberio.ai.bean.Select;
import com.calberio.ai.bean.Selector;
import com.calberio.ai.widget.CustomFormCheckView;

import org.json.JSONArray;
import org.json.JSONObject;

class LeftCategoryCheckListener implements CustomFormCheckView.CheckChangeListener {
    final LeftCategoryAdapter adapter;
    final JSONObject category;

    LeftCategoryCheckListener(final LeftCategoryAdapter adapter, final JSONObject category) {
        this.adapter = adapter;
        this.category = category;
    }

    @Override
    public void onCheckChanged(boolean isCheck) {
        JSONArray arry = category.optJSONArray("cates");
        // A missing or empty cates array changes nothing, but the list is still refreshed.
        if (arry != null && arry.length() > 0) {
            for (int i = 0; i < arry.length(); i++) {
                JSONObject object = arry.optJSONObject(i);
                if (object != null) {
                    Select sselect = Selector.getInstance().getSelecterByid(null, object.optInt("id"), object.optInt("user_type"));
                    Selector.getInstance().updateListSelectNum(sselect, isCheck, object.optInt("user_type"));
                }
            }
        }
        adapter.activity.leftAdapter.notifyDataSetChanged();
    }
}
