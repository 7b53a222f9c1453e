/*
 * Shows a small popup under the tapped add/edit button of a message cell, holding the cell, item,
 * data type and record it was bound with. Tapping the popup's content view hands over to
 * EditActionClickListener. That listener reads these fields and dismisses this popup.
 */
package com.calberio.ai.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import com.calberio.ai.R;

import com.utils.DensityUtils;

import org.json.JSONObject;

class EditPopupClickListener implements View.OnClickListener {
    final MessageCellView cell;
    final JSONObject item;
    final int dataType;
    final JSONObject data;

    EditPopupClickListener(final MessageCellView cell, final JSONObject item, final int dataType, final JSONObject data) {
        this.cell = cell;
        this.item = item;
        this.dataType = dataType;
        this.data = data;
    }

    @Override
    public void onClick(View v) {
        View add_new_view = View.inflate(cell.context, R.layout.add_diary_pop_view, null);
        // The popup is 130 by 40 dp, converted to pixels for the current screen density. The last
        // argument makes it focusable.
        final PopupWindow pop = new PopupWindow(add_new_view, DensityUtils.dpToPx(cell.context, 130), DensityUtils.dpToPx(cell.context, 40), true);
        // A transparent background drawable leaves the inflated layout to supply all the visuals.
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Passes both this listener and the popup, so the action can read the captured record and
        // close the popup before opening the editor.
        add_new_view.findViewById(R.id.contentView).setOnClickListener(new EditActionClickListener(this, pop));
        pop.showAsDropDown(v);
    }
}
