/*
 * Forwards a check change on a right child row to RightCategoryAdapter.updateSelection, then
 * refreshes the activity's right adapter so the row redraws from Selector's updated counts.
 */
package com.calberio.ai.message;

import com.calberio.ai.widget.CustomFormCheckView;

import org.json.JSONObject;

class RightUserCheckListener implements CustomFormCheckView.CheckChangeListener {
    final RightCategoryAdapter.RightUserAdapter adapter;
    final JSONObject object;

    RightUserCheckListener(final RightCategoryAdapter.RightUserAdapter adapter, final JSONObject object) {
        this.adapter = adapter;
        this.object = object;
    }

    @Override
    public void onCheckChanged(boolean isCheck) {
        adapter.owner.updateSelection(object, isCheck);
        adapter.owner.activity.rightAdapter.notifyDataSetChanged();
    }
}
