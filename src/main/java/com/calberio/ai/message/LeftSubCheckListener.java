/*
 * Forwards a check change on one left child row to the owning LeftCategoryAdapter.updateSelection,
 * then refreshes the activity's left adapter so the parent category box is recomputed.
 */
package com.calberio.ai.message;

import com.calberio.ai.widget.CustomFormCheckView;

import org.json.JSONObject;

class LeftSubCheckListener implements CustomFormCheckView.CheckChangeListener {
    final LeftCategoryAdapter.LeftSubAdapter adapter;
    final JSONObject object;

    LeftSubCheckListener(final LeftCategoryAdapter.LeftSubAdapter adapter, final JSONObject object) {
        this.adapter = adapter;
        this.object = object;
    }

    @Override
    public void onCheckChanged(boolean isCheck) {
        adapter.owner.updateSelection(object, isCheck);
        adapter.owner.activity.leftAdapter.notifyDataSetChanged();
    }
}
