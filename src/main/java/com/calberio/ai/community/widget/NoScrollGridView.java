package com.calberio.ai.community.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.utilslibrary.widget.StaticGridView;

/**
 * A GridView that measures all its rows, for grids placed inside a scrolling parent.
 */
public class NoScrollGridView extends StaticGridView {

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
