/*
 * Renders sections of books: each outer row shows an optional title and fills a non-scrolling grid
 * with that section's "items" array through an inner adapter that is created anew on every bind.
 * Each grid cell shows a rank badge for the first ten positions, a cover, a name and an optional
 * category tag in colors taken from the data, and opens BookDetailActivity when tapped. An items
 * array of odd length gets a blank "isNull" entry appended so the grid fills whole rows of two.
 * The two public flags decide where a cell finds its book object and which id the detail screen
 * receives.
 */
package com.calberio.ai.library.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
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
import com.calberio.ai.community.widget.NoScrollGridView;
import com.calberio.ai.library.BookDetailActivity;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookGridAdapter extends BaseAdapter {

    public BookGridAdapter(Context context) {
        super(context);
    }

    /**
     * When false, each grid entry holds its book under a "book" key; when true, the entry is the
     * book itself. It is read by the inner adapter at bind time.
     */
    public boolean wrappedItems = false;
    /**
     * When true, the detail screen receives "libraryBookId" instead of "id" under the same extra
     * key.
     */
    public boolean useLibraryBookId = false;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lib_book_rank, null);
        }
        JSONObject item = dataArray.optJSONObject(position);
        TextView titleTv = convertView.findViewById(R.id.title_tv);
        // A missing title reads as an empty string and hides the title view.
        if (TextUtils.isEmpty(item.optString("title"))) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(item.optString("title"));
        }
        NoScrollGridView gridView = convertView.findViewById(R.id.gridView);
        // Created anew for every outer bind, so the grid keeps no cells or state from the section
        // this view showed before.
        BaseAdapter adapter = new BaseAdapter(context) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_lib_book_grid, null);
                }
                // This shadows the outer item: it is the grid entry, not the section.
                JSONObject item = dataArray.optJSONObject(position);
                // Padding entries return a freshly inflated empty cell rather than the recycled
                // one, so the blank slot shows no cover or name from an earlier book.
                if (item.optBoolean("isNull")) {
                    return LayoutInflater.from(context).inflate(R.layout.item_lib_book_grid, null);
                }
                ImageView coverImg = convertView.findViewById(R.id.cover_img);
                TextView tagTv = convertView.findViewById(R.id.tag_tv);
                TextView flagTv = convertView.findViewById(R.id.flag_tv);
                TextView nameTv = convertView.findViewById(R.id.name_tv);
                // Positions 0 to 9 show badges "1" to "10", and from position 10 onward the badge
                // is hidden; an entry with "notTag" hides it regardless.
                if (position < 10) {
                    flagTv.setVisibility(View.VISIBLE);
                    flagTv.setText("" + (position + 1));
                } else {
                    flagTv.setVisibility(View.GONE);
                }
                try {
                    if (item.optBoolean("notTag")) {
                        flagTv.setVisibility(View.GONE);
                    }
                    if (!wrappedItems) {
                        item = item.optJSONObject("book");
                    }
                    // With wrappedItems false and no "book" key, the cell returns early and leaves
                    // its cover, name, tag and click listener unbound.
                    if (item == null) {
                        return convertView;
                    }
                    JSONObject book = item;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, BookDetailActivity.class);
                            intent.putExtra("id", book.optString("id"));
                            // A second putExtra with the same key replaces the first, so only one
                            // id is sent.
                            if (useLibraryBookId) {
                                intent.putExtra("id", book.optString("libraryBookId"));
                            }
                            context.startActivity(intent);
                        }
                    });
                    String coverUrl = item.optString("coverUrl");
                    Glide.with(coverImg)
                            .load(coverUrl).centerCrop()
                            .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(context, 8.0F))))
                            .placeholder(DrawableUtils.createRoundDrawable(context, Color.parseColor("#DEDEDE"), DensityUtils.dp2px(context, 4.0F)))
                            .error(R.drawable.bg_books_null)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(coverImg);
                    nameTv.setText(item.optString("name"));
                    JSONObject parentClassification = item.optJSONObject("parentClassification");
                    if (parentClassification != null) {
                        tagTv.setVisibility(View.VISIBLE);
                        String value = parentClassification.optString("name");
                        String fontColor = parentClassification.optString("fontColor");
                        String bgColor = parentClassification.optString("backgroundColor");
                        tagTv.setText(value);
                        // Color.parseColor throws on a string it cannot parse; the catch below
                        // then ends binding for this cell with the tag only partly set.
                        tagTv.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor(bgColor), 50));
                        tagTv.setTextColor(Color.parseColor(fontColor));
                    } else {
                        // INVISIBLE rather than GONE keeps the space the tag takes in the cell
                        // layout.
                        tagTv.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return convertView;
            }
        };
        gridView.setAdapter(adapter);
        JSONArray items = item.optJSONArray("items");
        // For example, five items become six, with a blank last cell. The padding is written into
        // the section's own array, so later binds see an even length and do not pad again.
        if (items != null && items.length() % 2 != 0) {
            try {
                items.put(new JSONObject().put("isNull", true));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A section without "items" passes null here.
        adapter.setData(items);
        return convertView;
    }
}
