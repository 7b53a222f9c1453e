/*
 * Renders one borrowed-book row per JSON object in the inherited data array: name, author,
 * publisher, a borrowed-count line and a rounded cover loaded through Glide. Each row has a check
 * icon whose state is stored in the row's own "isCheck" key, so selection survives view recycling
 * and can be read back from the data. When showBookCode is set, the check icon is hidden and the
 * count line shows the book code instead.
 */
package com.calberio.ai.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BookBorrowListAdapter extends BaseAdapter {

    /**
     * Read on every bind, so a change appears only once the rows are redrawn.
     */
    private boolean showBookCode;

    public BookBorrowListAdapter(Context context) {
        super(context);
    }

    public void setShowBookCode(boolean showBookCode) {
        this.showBookCode = showBookCode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lib_book_borrow_list, null);
        }
        JSONObject item = dataArray.optJSONObject(position);
        // The bordered background is rebuilt on each bind, recycled views included.
        convertView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createStrokeDrawable(context, 4, Color.WHITE, Color.parseColor("#EDEDED"), 2));
        TextView nameTv = convertView.findViewById(R.id.name_tv);
        TextView authorTv = convertView.findViewById(R.id.author_tv);
        TextView publishTv = convertView.findViewById(R.id.publish_tv);
        ImageView coverImg = convertView.findViewById(R.id.cover_img);
        ImageView checkImg = convertView.findViewById(R.id.check_img);
        TextView borrowNumTv = convertView.findViewById(R.id.borrowed_tv);
        // When showBookCode is true, this text is overwritten with the book code further down, so
        // the order of the two writes matters.
        borrowNumTv.setText(context.getString(R.string.lib_borrowed_num, item.optString("bookBorrowedNum")));
        nameTv.setText(item.optString("libraryBookName"));
        authorTv.setText(item.optString("author"));
        publishTv.setText(item.optString("publisher"));
        // The 4dp radius is converted to pixels for the rounded-corner transform; the grey
        // placeholder shows while loading and bg_books_null replaces a failed load.
        Glide.with(coverImg)
                .load(item.optString("libraryBookCoverUrl")).centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(context, 4.0F))))
                .placeholder(DrawableUtils.createRoundDrawable(context, Color.parseColor("#DEDEDE"), 4))
                .error(R.drawable.bg_books_null)
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(coverImg);
        // A missing "isCheck" key reads as false, so rows start unselected.
        if (item.optBoolean("isCheck")) {
            checkImg.setImageResource(R.drawable.ico_yuan_p);
        } else {
            checkImg.setImageResource(R.drawable.ico_yuan);
        }
        if (showBookCode) {
            checkImg.setVisibility(View.GONE);
            borrowNumTv.setText(item.optString("bookCode"));

        } else {
            checkImg.setVisibility(View.VISIBLE);
            borrowNumTv.setVisibility(View.VISIBLE);
        }
        // A new listener is attached on every bind, so a recycled view always toggles the row it
        // currently shows.
        checkImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // optJSONObject returns the object held in the array, so flipping the flag
                    // changes the adapter's own data; notifyDataSetChanged then rebinds the rows
                    // and the icon follows the new value.
                    item.put("isCheck", !item.optBoolean("isCheck"));
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return convertView;
    }
}
