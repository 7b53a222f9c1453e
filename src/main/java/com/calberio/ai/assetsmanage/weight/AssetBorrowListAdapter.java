/*
 * Fills rows of a list view with borrowed-asset JSON records taken by position from the dataArray
 * held by BaseAdapter. Each row shows the asset name, its stock code, a count and a rounded cover
 * image loaded with Glide.
 */
package com.calberio.ai.assetsmanage.weight;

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
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;

import org.json.JSONObject;

public class AssetBorrowListAdapter extends BaseAdapter {
    public AssetBorrowListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A recycled row is reused. Views are looked up on every call and every field is
        // rewritten, so no text from an earlier record is left behind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_asset_borrow_list, null);
        }
        JSONObject object = dataArray.optJSONObject(i);
        // The bordered background is rebuilt on every call, including for recycled rows.
        convertView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createStrokeDrawable(context,4,Color.WHITE,Color.parseColor("#EDEDED"),2));
        TextView nameTv = convertView.findViewById(R.id.name_tv);
        ImageView coverImg = convertView.findViewById(R.id.cover_img);
        TextView codeTv = convertView.findViewById(R.id.code_tv);
        TextView countTv = convertView.findViewById(R.id.count_tv);

        nameTv.setText(object.optString("assetName"));
        codeTv.setText(context.getString(R.string.assets_item_code)+object.optString("stockCode"));
        // The count text is fixed at 1 for every row and is not read from the record.
        countTv.setText(context.getString(R.string.notice_number_text)+"："+1);
        // The image is centre-cropped, then its corners are rounded by 4dp. A grey rounded
        // placeholder shows while it loads, it cross-fades in, and Glide caches both the source
        // and the transformed image on disk.
        Glide.with(coverImg).load(object.optString("assetCoverUrl"))
                .centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dpToPx(context,4)))).placeholder(DrawableUtils.createRoundDrawable(context, Color.parseColor("#DEDEDE"),4)).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImg);
        return convertView;
    }
}
