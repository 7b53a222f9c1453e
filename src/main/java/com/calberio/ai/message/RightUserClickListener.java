/*
 * Handles a tap on a right child row. In linkSchool mode it applies the precomputed check flag
 * through updateSelection and refreshes the right list. Otherwise it opens GroupsLayersActivity
 * with the row serialized as JSON when the row has nested cates, or SelectMembersActivity with the
 * row's id and user type for a leaf.
 */
package com.calberio.ai.message;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

class RightUserClickListener implements View.OnClickListener {
    final RightCategoryAdapter.RightUserAdapter adapter;
    final JSONObject object;
    final boolean check;

    RightUserClickListener(final RightCategoryAdapter.RightUserAdapter adapter, final JSONObject object, final boolean check) {
        this.adapter = adapter;
        this.object = object;
        this.check = check;
    }

    @Override
    public void onClick(View v) {
        if (adapter.owner.activity.linkSchool) {
            adapter.owner.updateSelection(object, check);
            adapter.owner.activity.rightAdapter.notifyDataSetChanged();
        } else {
            if (object.has("cates")) {
                Intent i = new Intent(adapter.owner.activity, GroupsLayersActivity.class);
                i.putExtra("title", object.optString("name"));
                i.putExtra("cates", object.toString());
                i.putExtra("type", adapter.owner.activity.getIntent().getIntExtra("type", 0));
                // The caller's "type" extra is passed on unchanged. Request code 1010 makes
                // onActivityResult rebuild the right list from Selector when the child screen
                // returns RESULT_OK.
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
