package com.calberio.ai.community.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.utilslibrary.widget.StaticListView;

/**
 * A ListView that measures all its rows, for lists placed inside a scrolling parent.
 */
public class NoScrollListView extends StaticListView {

    public NoScrollListView(Context context) {
        super(context);
    }

    public NoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
