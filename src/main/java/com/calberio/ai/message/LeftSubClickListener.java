/*
 * Handles a tap on a left child row. In linkSchool mode it applies the precomputed flag through
 * updateSelection and refreshes the left list. Otherwise it opens GroupsLayersActivity with the
 * row serialized as JSON when the row has nested cates, or SelectMembersActivity with the row's id
 * and user type for a leaf.
 */
package com.calberio.ai.message;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

class LeftSubClickListener implements View.OnClickListener {
    final LeftCategoryAdapter.LeftSubAdapter adapter;
    final JSONObject object;
    final boolean checked;

    LeftSubClickListener(final LeftCategoryAdapter.LeftSubAdapter adapter, final JSONObject object, final boolean checked) {
        this.adapter = adapter;
        this.object = object;
        this.checked = checked;
    }

    @Override
    public void onClick(View v) {
        if (adapter.owner.activity.linkSchool) {
            adapter.owner.updateSelection(object, checked);
            adapter.owner.activity.leftAdapter.notifyDataSetChanged();
        } else {
            if (object.has("cates")) {
                Intent i = new Intent(adapter.owner.activity, GroupsLayersActivity.class);
                i.putExtra("title", object.optString("name"));
                i.putExtra("cates", object.toString());
                i.putExtra("type", adapter.owner.activity.getIntent().getIntExtra("type", 0));
                // Both screens use request code 1010. When the screen returns RESULT_OK,
                // SelectUserActivity.onActivityResult redraws the left list and rebuilds the right
                // list from Selector.
                adapter.owner.activity.startActivityForResult(i, 1010);
            } else {
                Intent i = new Intent(adapter.owner.activity, SelectMembersActivity.class);
                i.putExtra("title", object.optString("name"));
                i.putExtra("groups_id", object.optInt("id"));
                i.putExtra("type", adapter.owner.activity.getIntent().getIntExtra("type", 0));
                i.putExtra("userType", object.optInt("user_type"));
                adapter.owner.activity.startActivityForResult(i, 1010);
            }
        }
    }
}
