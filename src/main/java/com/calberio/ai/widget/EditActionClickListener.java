/*
 * Opens the message editor for the record whose edit popup was tapped. It closes the popup, then
 * starts AddNewActivity in modify mode with extras taken from the item, data type and record held
 * by the popup listener. The comma-separated "imgs" field is passed twice: once resolved to full
 * image URLs and once as the raw names. The title and creation time come from different fields
 * depending on the data type.
 */
package com.calberio.ai.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.message.AddNewActivity;

import org.json.JSONObject;

/**
 * Reads its inputs from the owning EditPopupClickListener, so the intent reflects the record
 * captured when that listener was created during bindItem.
 */
class EditActionClickListener implements View.OnClickListener {
    final EditPopupClickListener popupListener;
    final PopupWindow pop;

    EditActionClickListener(final EditPopupClickListener popupListener, final PopupWindow pop) {
        this.popupListener = popupListener;
        this.pop = pop;
    }

    @Override
    public void onClick(View v) {
        // The popup is dismissed before the activity starts, so it does not stay open over the
        // list when the user returns.
        pop.dismiss();
        Intent intent = new Intent(popupListener.cell.context, AddNewActivity.class);
        intent.putExtra("modifyNew", true);
        // A missing or empty "imgs" gives a zero-length array rather than one empty name. For
        // example, "a.jpg,b.jpg" gives two names.
        String[] imgStr = TextUtils.isEmpty(popupListener.item.optString("imgs"))
                ? new String[0] : popupListener.item.optString("imgs").split(",");
        // Holds the resolved URLs at the same indexes as the raw names, so entry i in both arrays
        // describes the same image.
        String[] urls = new String[imgStr.length];
        for (int i = 0; i < imgStr.length; i++) {
            String temp = imgStr[i];
            if (temp != null)
                urls[i] = ImageLoader2.resolveImageUrl(temp);
        }
        // "imgs" is always put, even as an empty array, while "imgUrls" below is added only when
        // the item has images.
        intent.putExtra("imgs", urls);
        if (!TextUtils.isEmpty(popupListener.item.optString("imgs")))
            intent.putExtra("imgUrls", imgStr);
        // Data type 2 takes its time and text from the item itself. Every other type takes the
        // title from the record's nested "item" and the time from the record's own "time".
        if (popupListener.dataType == 2) {
            intent.putExtra("createTime", popupListener.item.optString("create_time"));
            intent.putExtra("modifyTitle", popupListener.item.optString("content"));
        } else {
            JSONObject item2 = popupListener.data.optJSONObject("item");
            if (item2 != null)
                intent.putExtra("modifyTitle", item2.optString("title"));
            intent.putExtra("createTime", popupListener.data.optString("time"));
        }
        popupListener.cell.context.startActivity(intent);
    }
}
