/*
 * Fills list view rows for assets being received or returned, using JSON records taken by position
 * from BaseAdapter's dataArray. Each row shows the asset name, its stock code and a rounded cover
 * image loaded with Glide; unlike the borrow list row, it has no count line.
 */
package com.calberio.ai.assetsmanage.weight;

import android.content.Context;
import android.graphics.Color;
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

public class AssetsReceiveReturnAdapter extends BaseAdapter {
    public AssetsReceiveReturnAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // The row is inflated only when no recycled view is given; every field below is set again
        // on each call.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_assets_receive_return_list, null);
        }
        JSONObject object = dataArray.optJSONObject(i);
        // The bordered card background is rebuilt on every bind.
        convertView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createStrokeDrawable(context,4,Color.WHITE,Color.parseColor("#EDEDED"),2));

        TextView nameTv = convertView.findViewById(R.id.name_tv);
        TextView codeTv = convertView.findViewById(R.id.code_tv);
        ImageView coverImg = convertView.findViewById(R.id.cover_img);

        nameTv.setText(object.optString("assetName"));
        codeTv.setText(context.getString(R.string.assets_item_code) + object.optString("stockCode"));
        // The image is centre-cropped and then rounded by 4dp. It shows a grey placeholder while
        // loading, fades in, and is cached on disk in both source and transformed form.
        Glide.with(coverImg).load(object.optString("assetCoverUrl"))
                .centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dpToPx(context, 4)))).placeholder(DrawableUtils.createRoundDrawable(context, Color.parseColor("#DEDEDE"), 4)).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImg);
        return convertView;
    }
}
