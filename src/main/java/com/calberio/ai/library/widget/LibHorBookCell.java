/*
 * Binds a horizontally scrolling row of book covers from a JSON object whose items array holds
 * entries that each carry a nested book. bindBooks sets up several parts. A gallery adapter draws
 * each entry's cover, name and colored category tag. A click listener opens the book detail screen
 * with the book id. The row title is set, and one of two background pairs is picked by
 * CellViewType. A more button reports that type to an optional listener. The fields set by
 * setMoreListener and setCellType are read when a click happens, so they may be set before or
 * after bindBooks.
 */
package com.calberio.ai.library.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.R;
import com.calberio.ai.library.BookDetailActivity;
import com.calberio.ai.library.adapter.IndexAdapter;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.GalleryAlign;

import org.json.JSONArray;
import org.json.JSONObject;

import com.utils.DensityUtils;

public class LibHorBookCell extends BaseCellHolder {

    public static final String CATE_TITLE_TAG = "CATE_TITLE_TAG";

    public void setMoreListener(IndexAdapter.OnIndexClickListener moreListener) {
        this.moreListener = moreListener;
    }

    /**
     * Receives the CellViewType value when the more button is tapped. While it is null, taps on
     * the button do nothing.
     */
    private IndexAdapter.OnIndexClickListener moreListener;
    /**
     * Read inside the item click handler at tap time, not at bind time.
     */
    private int cellType;

    public void setCellType(int cellType) {
        this.cellType = cellType;
    }

    public LibHorBookCell(Context context, int resId) {
        // A resId of 0 selects the default horizontal book row layout.
        super(context, resId == 0 ? R.layout.listcell_lib_horbook_item : resId);
    }

    public void bindBooks(JSONObject object) {
        // A null object returns at once, leaving any earlier adapter, title and listeners in
        // place.
        if (object == null) {
            return;
        }
        // optJSONArray yields null when items is missing or is not an array. getCount treats that
        // case as an empty row.
        JSONArray items = object.optJSONArray("items");
        GalleryAlign gallery = (GalleryAlign) itemView.findViewById(R.id.gallery);
        // The layout call is posted so it runs later on the UI thread, after the current pass. It
        // hands 160dp and 5dp, converted to pixels, to the gallery's own layout step.
        gallery.post(new Runnable() {
            @Override
            public void run() {
                gallery.layoutItems(itemView, DensityUtils.dip2px(context, 160.0F), DensityUtils.dip2px(context, 5.0F));
            }
        });
        // The base adapter's own "items" field shadows the local array inside this class, so the
        // array is also handed to it as its data.
        BaseAdapter galleryAdapter = new BaseAdapter(context) {
            @Override
            public int getCount() {
                return items == null ? 0 : items.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // A row view is inflated only when the gallery offers none to reuse.
                    convertView = View.inflate(context, R.layout.listcell_lib_horbook_gallery, null);
                }
                ImageView coverImg = (ImageView) convertView.findViewById(R.id.cover_img);
                TextView TagText = (TextView) convertView.findViewById(R.id.tag_tv);
                TextView nameText = (TextView) convertView.findViewById(R.id.name_tv);
                try {
                    // When an entry has no book object, none of the three views is touched for
                    // that position.
                    JSONObject item = items.optJSONObject(position);
                    JSONObject bookObj = item.optJSONObject("book");
                    if (bookObj != null) {
                        String coverUrl = bookObj.optString("coverUrl");
                        // Glide crops the cover to fill and rounds its corners by 8dp in pixels.
                        // It shows a rounded placeholder while loading and a fixed drawable on
                        // error, and it caches both the source and the transformed image on disk.
                        Glide.with(coverImg)
                                .load(coverUrl)
                                .centerCrop()
                                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dip2px(context, 8.0F))))
                                .placeholder(DrawableUtils.getRoundDrawable(context, Color.parseColor("#DEDEDE"), DensityUtils.dip2px(context, 4.0F)))
                                .error(R.drawable.bg_books_null)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(coverImg);

                        nameText.setText(bookObj.optString("name"));
                        // The tag comes from the book's own parentClassification first, then from
                        // one on the entry itself. With neither, the tag is made invisible, which
                        // keeps its space in the layout.
                        JSONObject tagObj = bookObj.optJSONObject("parentClassification");
                        if (tagObj != null) {
                            TagText.setVisibility(View.VISIBLE);
                            String tagName = tagObj.optString("name");
                            String fontColorStr = tagObj.optString("fontColor");
                            String bgColorStr = tagObj.optString("backgroundColor");
                            TagText.setText(tagName);
                            // Color.parseColor throws on an empty or malformed string, for example
                            // when fontColor is missing. The catch below logs it, leaving the tag
                            // visible with its text set but not fully styled.
                            TagText.setTextColor(Color.parseColor(fontColorStr));
                            TagText.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor(bgColorStr), 50));
                        } else {
                            JSONObject parentObj = item.optJSONObject("parentClassification");
                            if (parentObj != null) {
                                TagText.setVisibility(View.VISIBLE);
                                String tagName = parentObj.optString("name");
                                String fontColorStr = parentObj.optString("fontColor");
                                String bgColorStr = parentObj.optString("backgroundColor");
                                TagText.setText(tagName);
                                TagText.setTextColor(Color.parseColor(fontColorStr));
                                TagText.setBackground(DrawableUtils.getRoundDrawable(context, Color.parseColor(bgColorStr), 50));
                            } else {
                                TagText.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return convertView;
            }
        };
        galleryAdapter.setData(items);
        gallery.setAdapter(galleryAdapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // pos indexes the same items array the adapter draws from. Tapping an entry that
                // has no book does nothing.
                JSONObject item = items.optJSONObject(pos);
                JSONObject bookObj = item.optJSONObject("book");
                if (bookObj == null) {
                    return;
                }
                Intent intent = new Intent(context, BookDetailActivity.class);
                if (cellType == 0) {
                    intent.putExtra("id", bookObj.optString("id"));
                } else {
                    intent.putExtra("id", bookObj.optString("id"));
                }
                context.startActivity(intent);
            }
        });
        TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);
        // A missing items_title shows an empty title.
        titleView.setText(object.optString("items_title"));
        // optInt yields 0 when CellViewType is missing, so such an object gets the first style.
        // Values 0 and 1 swap which of content_layout and bg_shadow is white. Any other value
        // leaves both backgrounds as they were.
        int optInt = object.optInt("CellViewType");
        if (optInt == 0) {
            itemView.findViewById(R.id.content_layout).setBackgroundColor(Color.parseColor("#F5FCE8"));
            itemView.findViewById(R.id.bg_shadow).setBackgroundColor(Color.WHITE);
        }
        if (optInt == 1) {
            itemView.findViewById(R.id.content_layout).setBackgroundColor(Color.WHITE);
            itemView.findViewById(R.id.bg_shadow).setBackgroundColor(Color.parseColor("#E6F3AF"));
        }
        TextView moreText = (TextView) itemView.findViewById(R.id.btn_more);
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moreListener != null) {
                    // optInt was captured when bindBooks ran, so the listener receives the type
                    // from the most recent bind.
                    moreListener.onIndexClick(optInt);
                }
            }
        });
    }


}
