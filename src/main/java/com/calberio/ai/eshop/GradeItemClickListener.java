/*
 * Handles a tapped grade: the entry at that position in the activity's grade list supplies the
 * name shown in the dialog and the id stored as gradeId.
 */
package com.calberio.ai.eshop;

import android.content.DialogInterface;

class GradeItemClickListener implements DialogInterface.OnClickListener {
    final GradePicker picker;

    GradeItemClickListener(final GradePicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        picker.gradeView.setText(picker.activity.getGradeList().optJSONObject(which).optString("name"));
        picker.activity.setGradeId(picker.activity.getGradeList().optJSONObject(which).optString("id"));
    }
}
