/*
 * A ListView popup two thirds of the screen wide that is dropped down from an anchor and dismisses
 * on outside taps.
 */
package com.utils.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * 下拉的列表弹窗：显示在锚点视图下方，点外面关闭
 */
public class PopListWindow extends PopupWindow {

    private final ListView listView;

    public PopListWindow(Context context) {
        super(context);
        listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        setContentView(listView);
        // E.g. 1080 px screen width gives 720 px.
        setWidth(context.getResources().getDisplayMetrics().widthPixels * 2 / 3);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /** 显示在 anchor 下方，右边对齐 */
    public void show(View anchor) {
        // The negative x offset lines up right edges: a 200 px anchor with a 720 px popup shifts
        // it by -520.
        showAsDropDown(anchor, anchor.getWidth() - getWidth(), 0);
    }
}
