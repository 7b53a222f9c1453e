// Stand-in for Android-PickerView (com.bigkoo.pickerview): the time picker's choice callback.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
