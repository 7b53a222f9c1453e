/*
 * Opens a cancelable list dialog of grade names when its view is tapped, and passes the tapped
 * position to GradeItemClickListener, which updates the grade text view and the activity's
 * gradeId.
 */
package com.calberio.ai.eshop;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class GradePicker implements View.OnClickListener {
    final SubmitOrderActivity activity;
    final TextView gradeView;

    GradePicker(final SubmitOrderActivity activity, final TextView gradeView) {
        this.activity = activity;
        this.gradeView = gradeView;
    }

    @Override
    public void onClick(View view) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < activity.getGradeList().length(); i++) {
            JSONObject object = activity.getGradeList().optJSONObject(i);
            list.add(object.optString("name"));
        }
        // Names keep the grade list's order, so a dialog position is the same index the item
        // listener reads from the grade list.
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity.context)
                .setCancelable(true)
                .setItems(items, new GradeItemClickListener(this))
                .create();
        dialog.show();
    }
}
