package com.calberio.ai.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.utilslibrary.widget.StaticGridView;

/**
 * A grid inside a scrolling list: as tall as all its rows, so none is cut off.
 */
public class MultiLineGridView extends StaticGridView {

    public MultiLineGridView(Context context) {
        super(context);
    }

    public MultiLineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
