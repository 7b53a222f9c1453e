/*
 * Handles a tap on one tag. It flips the tag's "isCheck" flag in the shared JSON, then drops the
 * loaded lists of every group after the tapped one and collapses those groups, because their lists
 * were fetched for the earlier selection. Last, it pushes the activity's groups back into the
 * group adapter so that headers, cells and the cleared groups redraw. A cleared group loads again
 * only when its header is tapped, using the ids checked at that moment in the group before it.
 */
package com.calberio.ai.vod;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class FilterTagClickListener implements View.OnClickListener {

    final FilterTagAdapter tagAdapter;

    final JSONObject tag;

    FilterTagClickListener(final FilterTagAdapter tagAdapter, final JSONObject tag) {
        this.tagAdapter = tagAdapter;
        this.tag = tag;
    }

    @Override
    public void onClick(final View view) {
        try {
            // The toggle is made on the same object the adapter reads, so the change shows on the
            // next bind with nothing copied back.
            tag.put("isCheck", !tag.optBoolean("isCheck"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unchecking clears later groups just as checking does. Example: a tap in group 1 removes
        // the lists of groups 2 and 3. A tap in group 3 matches no case and clears nothing.
        switch (tagAdapter.groupIndex) {
            case 0:
                try {
                    // Putting null removes the "list" key. The header click then finds no list and
                    // requests it again instead of only toggling.
                    tagAdapter.groupAdapter.getData().optJSONObject(1).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(1).put("isOpen", false);
                    tagAdapter.groupAdapter.getData().optJSONObject(2).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(2).put("isOpen", false);
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("isOpen", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    tagAdapter.groupAdapter.getData().optJSONObject(2).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(2).put("isOpen", false);
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("isOpen", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("list", null);
                    tagAdapter.groupAdapter.getData().optJSONObject(3).put("isOpen", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        // Rebinding all rows repaints the header summaries and hides the grids of the cleared
        // groups.
        VodSelectTagActivity.getGroupAdapter(tagAdapter.groupAdapter.activity).setData(VodSelectTagActivity.getGroups(tagAdapter.groupAdapter.activity));
    }
}
