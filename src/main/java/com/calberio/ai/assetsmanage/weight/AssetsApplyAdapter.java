/*
 * Cell holder that fills one row of assets that can be applied for: cover, name, category path and
 * stock and available counts. Tapping the apply button or the row opens AssetsApplyDetailActivity
 * with the record. bind is the plain list form; bindDetail with home set to true also gives the
 * card a thin border and outer margins.
 */
package com.calberio.ai.assetsmanage.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.AssetsApplyDetailActivity;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsApplyAdapter extends BaseCellHolder {
    /**
     * 16dp converted to pixels once in the constructor; used as the card margins in home mode.
     */
    private int padding;
    public AssetsApplyAdapter(Context context,int rId) {
        // A layout id of 0 picks the default row layout; any other layout must contain the same
        // view ids that bindDetail looks up.
        super(context, rId==0?R.layout.item_assets_apply_list:rId);
        padding = DensityUtils.dpToPx(context,16);

    }

    public void bind(JSONObject object) {
        bindDetail(object,false);
    }
    public void bindDetail(JSONObject object,boolean home){
        ImageView coverImg = itemView.findViewById(R.id.cover_img);
        TextView nameTv = itemView.findViewById(R.id.name_tv);
        TextView classTv = itemView.findViewById(R.id.class_tv);
        TextView numberTv = itemView.findViewById(R.id.number_tv);

        Glide.with(coverImg).load(object.optString("coverUrl"))
                .centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dpToPx(context, 4)))).placeholder(DrawableUtils.createRoundDrawable(context, Color.parseColor("#FAFAFA"), 4)).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImg);
        // The category path is the parent name plus only the first child, e.g. "Sports" with
        // children [Balls, Nets] shows "Sports > Balls". When classificationVo is absent, classTv
        // is left as it is.
        JSONObject classObj = object.optJSONObject("classificationVo");
        if(classObj != null){
            String className = classObj.optString("name");
            JSONArray children = classObj.optJSONArray("children");
            if(children != null && children.length() != 0){
                className = className + " > "+ children.optJSONObject(0).optString("name");
            }

            classTv.setText(className);
        }
        nameTv.setText(object.optString("name"));

        // stockNum and availableNum are read as strings and placed, in that order, into the count
        // format string.
        numberTv.setText(context.getString(R.string.assets_count_desc,object.optString("stockNum"),object.optString("availableNum")));
        itemView.findViewById(R.id.apply_tv).setBackground(DrawableUtils.createRoundDrawable(context,Color.parseColor("#FFDB29"),24));
        // The button and the whole row start the same activity. The record is sent as a JSON
        // string under "data", so the receiver has to parse it back.
        itemView.findViewById(R.id.apply_tv).setOnClickListener(v -> {
            Intent intent = new Intent(context, AssetsApplyDetailActivity.class);
            intent.putExtra("data",object.toString());
            context.startActivity(intent);
        });
        itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, AssetsApplyDetailActivity.class);
            intent.putExtra("data",object.toString());
            context.startActivity(intent);
        });

        // Home mode draws a 0.5dp border with radius 8 and sets 16dp margins on the left, top and
        // right with none at the bottom. The cast requires content_layout to sit inside a
        // LinearLayout.
        if(home){
            LinearLayout contentLayout = itemView.findViewById(R.id.content_layout);
            contentLayout.setBackground(DrawableUtils.createStrokeDrawable(context,8,Color.WHITE,Color.parseColor("#EDEDED"),DensityUtils.dpToPx(context,0.5f)));

            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
            layoutParam.setMargins(padding,padding,padding,0);
            contentLayout.setLayoutParams(layoutParam);

        }
    }
}
