/*
 * Shows one notice title in a list cell, and opens the notice screen with that notice's title and
 * content when the cell's content area is tapped.
 */
package com.calberio.ai.library.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.library.LibBannerActivity;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONObject;

import com.utils.DensityUtils;

public class LibNoticeCell extends BaseCellHolder {

    public LibNoticeCell(Context context, int resId) {
        // A resId of 0 selects the default notice layout.
        super(context, resId == 0 ? R.layout.listcell_lib_index_notice : resId);
    }

    public void bindNotice(JSONObject object) {
        TextView titleView = (TextView) itemView.findViewById(R.id.title_tv);
        titleView.setText(object.optString("title"));
        // 16dp converted to pixels. It is applied on every side, except that non-first notices get
        // no top padding.
        int padding = DensityUtils.dip2px(context, 16.0F);
        LinearLayout contentLayout = (LinearLayout) itemView.findViewById(R.id.content_layout);
        // optBoolean yields false when isFirst is missing, so only an object flagged true gets top
        // padding. Later notices sit closer, spaced by the bottom padding of the cell above.
        if (object.optBoolean("isFirst")) {
            contentLayout.setPadding(padding, padding, padding, padding);
        } else {
            contentLayout.setPadding(padding, 0, padding, padding);
        }
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title and content are read from the captured JSON object at tap time.
                Intent intent = new Intent(context, LibBannerActivity.class);
                intent.putExtra("content", object.optString("content"));
                intent.putExtra("title", object.optString("title"));
                context.startActivity(intent);
            }
        });
    }
}
