/*
 * Row cell holder built either from an existing root view or from a layout id, where a layout of 0
 * selects listcell_daily_topic_horizon.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.view.View;

import com.calberio.ai.R;
import com.utilslibrary.widget.BaseCellHolder;

public class DailyTopicCell extends BaseCellHolder {
    public DailyTopicCell(Context context, View rootView) {
        super(context, rootView);
    }
    public DailyTopicCell(Context context, int layout) {
        super(context, layout == 0 ? R.layout.listcell_daily_topic_horizon : layout);
    }

}
