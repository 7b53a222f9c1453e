/*
 * Inflates one menu entry per label, pairs each with the icon at the same index, and routes a tap
 * by position. The first two open the goods list sorted hot or new, the third the merchant list,
 * and every later index the goods types page. The labels and icons must come in that order, with
 * at least as many icons as labels.
 */
package com.calberio.ai.community.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityListActivity;
import com.calberio.ai.community.merchants.GoodsClassActivity;
import com.calberio.ai.community.merchants.GoodsListActivity;
import com.utilslibrary.widget.BaseCellHolder;

import java.util.ArrayList;

/**
 * The goods plaza menu: popular goods, new goods, shops and goods types, in that order (labels and
 * icons by index).
 */
public class PlazaMenuCell extends BaseCellHolder {

    public PlazaMenuCell(Context context, int layoutRes) {
        super(context, layoutRes == 0 ? R.layout.listcell_community_plaza_menu : layoutRes);
    }

    public void bindItems(ArrayList<String> labels, ArrayList<Integer> iconIds) {
        ViewGroup container = rootView.findViewById(R.id.menu_container);
        container.removeAllViews();
        // The loop runs over labels only. If iconIds is shorter than labels, iconIds.get throws
        // IndexOutOfBoundsException at the first missing icon.
        for (int i = 0; i < labels.size(); i++) {
            View item = LayoutInflater.from(context).inflate(R.layout.item_community_menu, container, false);
            ((TextView) item.findViewById(R.id.menu_name)).setText(labels.get(i));
            ((ImageView) item.findViewById(R.id.menu_icon)).setImageResource(iconIds.get(i));
            // Index and label are copied into finals so each entry's click opens its own target.
            final int index = i;
            final String label = labels.get(i);
            item.setOnClickListener(v -> open(index, label));
            container.addView(item);
        }
    }

    private void open(int index, String label) {
        Intent intent;
        switch (index) {
            case 0:
            case 1:
                intent = new Intent(context, GoodsListActivity.class);
                intent.putExtra("title", label);
                // Index 0 sorts by "hot" and index 1 by "new". Both pass the label as the page
                // title.
                intent.putExtra("sort", index == 0 ? "hot" : "new");
                break;
            case 2:
                intent = ActivityListActivity.createIntent(context, label, ActivityListActivity.CategoryType.Merchants);
                break;
            // Index 3 and any later entries land here, and the label is not passed to the types
            // page.
            default:
                intent = new Intent(context, GoodsClassActivity.class);
                break;
        }
        context.startActivity(intent);
    }
}
