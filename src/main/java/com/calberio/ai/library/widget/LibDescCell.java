/*
 * Shows a white rounded text panel under a tab bar and switches the panel's text between two
 * fields of a JSON object as tabs are selected. The tab labels come from a string array resource.
 * bind must be called with the object. It first finds and styles the text view, then installs the
 * tab adapter and selection listener, and finally selects tab 0. The order matters because the
 * selection listener writes into the text view that bindDesc looks up.
 */
package com.calberio.ai.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import org.json.JSONObject;

public class LibDescCell extends BaseCellHolder {

    /**
     * Set by bindDesc. The tab selection listener writes into it, so it must be assigned before
     * any tab is selected.
     */
    private TextView descView;

    public LibDescCell(Context context, int resId) {
        // A resId of 0 selects the default description layout; any other value is used as given.
        super(context, resId == 0 ? R.layout.listcell_lib_index_desc : resId);
    }

    private TabBarView tabBarView;

    private void bindDesc() {
        descView = (TextView) itemView.findViewById(R.id.desc_tv);
        // Gives the panel a white rounded background each time the cell is bound.
        descView.setBackground(DrawableUtils.getRoundDrawable(context, Color.WHITE, 8));
    }

    private void bindTabs(JSONObject object) {
        tabBarView = (TabBarView) itemView.findViewById(R.id.tabBarView);
        // The tab count and labels both come from this array, so adding an entry to it adds a tab.
        String[] tabNames = context.getResources().getStringArray(R.array.lib_tab_desc);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getNormalView(int position, View contentView) {
                return createTabView(position, contentView, false);
            }

            @Override
            public View getSelectedView(int position, View contentView) {
                return createTabView(position, contentView, true);
            }

            @Override
            public void onTabStateChanged(View v, boolean open) {
            }

            @Override
            public int getCount() {
                return tabNames.length;
            }

            public View createTabView(int position, View contentView, boolean isSelect) {
                if (contentView == null) {
                    // A view is inflated only when none is offered for reuse. A recycled view is
                    // fully restyled below for its new selected or normal state.
                    contentView = View.inflate(context, R.layout.tabcell_daily_main, null);
                }
                TextView tabText = (TextView) ViewHolderUtil.get(contentView, R.id.tv_name);
                tabText.setText(tabNames[position]);
                View tabLine = ViewHolderUtil.get(contentView, R.id.view_line);
                // This resource background is replaced by the color set in whichever branch runs
                // next.
                tabLine.setBackgroundResource(R.color.common_orange);
                if (isSelect) {
                    tabLine.setVisibility(View.VISIBLE);
                    tabLine.setBackgroundColor(Color.parseColor("#7EB900"));
                    tabText.setTextColor(Color.parseColor("#7EB900"));
                } else {
                    tabLine.setVisibility(View.INVISIBLE);
                    tabLine.setBackgroundColor(Color.parseColor("#00000000"));
                    tabText.setTextColor(Color.parseColor("#262626"));
                }
                return contentView;
            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int pos) {
                // Position 0 shows hourStr and every other position shows configStr. optString
                // yields an empty string for a missing key, so a missing field clears the panel
                // instead of failing.
                if (pos == 0) {
                    descView.setText(object.optString("hourStr"));
                } else {
                    descView.setText(object.optString("configStr"));
                }
            }
        });
        // Tab 0 is selected only after the adapter and listener are in place, so the bar starts on
        // the first tab.
        tabBarView.selectTab(0);
    }

    /**
     * Each call looks the views up again and replaces the adapter and listener, so binding again
     * with a new object is how the cell shows new data.
     */
    public void bind(JSONObject object) {
        bindDesc();
        bindTabs(object);
    }

}
