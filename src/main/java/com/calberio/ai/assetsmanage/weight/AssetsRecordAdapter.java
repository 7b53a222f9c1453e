/*
 * Cell holder that fills one asset application record: cover, name with asset code, a coloured
 * status label, borrower, count, use time and location. The record's "tab" field is read in two
 * places. For statuses 2 and 3 it picks the status wording, and on click it picks which activity
 * opens: AssetsDetailActivity for "application", AssetsLostActivity for anything else.
 */
package com.calberio.ai.assetsmanage.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.R;
import com.calberio.ai.assetsmanage.AssetsDetailActivity;
import com.calberio.ai.assetsmanage.AssetsLostActivity;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsRecordAdapter extends BaseCellHolder {
    public AssetsRecordAdapter(Context context, int resId) {
        // A resId of 0 selects the default record layout; any other layout must hold the same view
        // ids.
        super(context, resId==0?R.layout.item_assets_record_list:resId);
    }

    public void bind(JSONObject data) {
        itemView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createStrokeDrawable(context,8, Color.WHITE,Color.parseColor("#EDEDED"),DensityUtils.dpToPx(context,0.5f)));

        itemView.findViewById(R.id.cover_layout).setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor("#FAFAFA"),4));
        ImageView coverImg = itemView.findViewById(R.id.cover_img);


        Glide.with(coverImg).load(data.optString("assetCoverUrl"))
                .centerCrop()
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dpToPx(context, 4)))).placeholder(DrawableUtils.createRoundDrawable(context, Color.parseColor("#FAFAFA"), 4)).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImg);


        ((TextView)itemView.findViewById(R.id.name_tv)).setText(data.optString("assetName")+"("+data.optString("assetCode")+")");

        TextView statusTv = itemView.findViewById(R.id.status_tv);
        statusTv.setBackground(DrawableUtils.createRoundDrawable(context,Color.parseColor("#FAFAFA"),16));

        // optInt gives 0 when the key is missing, so such a record is shown as cancelled.
        int applicationStatus = data.optInt("applicationStatus");
        String status = "";
        // Grey is the default colour, kept for statuses 0, 4 and 5, and for 2 and 3 when the tab
        // is not "application".
        String color = "#646464";
        // Statuses 2 and 3 depend on the tab. Under "application" they read unreceived (orange)
        // and received (teal); otherwise 2 reads as passed (orange) and 3 as not passed (grey).
        switch(applicationStatus){
            case 0: //0：已撤销
                status = "• "+context.getString(R.string.assets_cancelled);
                break;
            case 1:
                status = "• "+context.getString(R.string.assets_pending);
                color = "#B55DCE";
                break;
            case 2://2:待领用
                if("application".equals(data.optString("tab"))){
                    status = "• "+context.getString(R.string.assets_unreceive);
                }else{
                    status = "• "+context.getString(R.string.lib_pass_yes);
                }

                color = "#F38E26";
                break;
            case 3:
                if("application".equals(data.optString("tab"))){
                    status = "• "+context.getString(R.string.assets_received);
                    color = "#03C2CA";
                }else{
                    status = "• "+context.getString(R.string.assets_not_pass);
                }

                break;
            case 4: //4:已拒绝
                status = "• "+context.getString(R.string.assets_not_pass);
                break;
            case 5: //5:已归还
                status = "• "+context.getString(R.string.assets_returned);
                break;
            default:
                // An unknown status gives empty text and no colour, so the text colour is not
                // changed and keeps whatever it had before.
                color = "";
                break;
        }
        statusTv.setText(status);
        if(!TextUtils.isEmpty(color)){
            statusTv.setTextColor(Color.parseColor(color));
        }
        ((TextView)itemView.findViewById(R.id.apply_user_tv)).setText(context.getString(R.string.assets_apply_user)+"："+data.optString("borrower"));
        ((TextView)itemView.findViewById(R.id.apply_count_tv)).setText(context.getString(R.string.assets_apply_count)+"："+data.optString("applicationNum"));

        TextView useDateTv = itemView.findViewById(R.id.use_date_tv);
        TextView applyLocationTv = itemView.findViewById(R.id.apply_location_tv);
        // Asset type 3 always shows the placeholder dash instead of a use time.
        if(data.optInt("assetType") == 3){
            useDateTv.setText(context.getString(R.string.assets_use_time)+"："+"- - -");
        }else{
            // Cycle type 0 shows start and end times as a range. Any other type shows useTime plus
            // a lesson range; for example, lessonStart 2 and lessonEnd 3 pass "2-3" into the
            // assets_tang format string.
            if(data.optInt("useCycleType") == 0){
                if(TextUtils.isEmpty(data.optString("borrowStartTime"))){
                    useDateTv.setText(context.getString(R.string.assets_use_time)+"："+"- - -");
                }else{
                    useDateTv.setText(context.getString(R.string.assets_use_time)+"："+CommonUtils.normalizeDateTime(data.optString("borrowStartTime")) + " - " + CommonUtils.normalizeDateTime(data.optString("borrowEndTime")));
                }
            }else{
                int lessionStart = data.optInt("lessonStart");
                int lessionEnd = data.optInt("lessonEnd");
                String useTime = data.optString("useTime");
                if(TextUtils.isEmpty(useTime)){
                    useDateTv.setText(context.getString(R.string.assets_use_time)+"："+"- - -");
                }else{
                    useDateTv.setText(context.getString(R.string.assets_use_time)+"："+useTime + " "+context.getString(R.string.assets_tang,lessionStart+"-"+lessionEnd));
                }

            }
        }
        // The location is the position name plus only its first child, e.g. "Building A > Room
        // 101"; an empty result shows "- - -".
        JSONObject position =  data.optJSONObject("positionVo");
        String location = "";
        if(position != null){
            JSONArray children = position.optJSONArray("children");
            if(children == null || children.length() == 0){
                location = position.optString("name");
            }else{
                location = position.optString("name") + " > "+children.optJSONObject(0).optString("name");
            }

        }
        applyLocationTv.setText(context.getString(R.string.assets_apply_location)+"："  +(TextUtils.isEmpty(location)?"- - -":location));

        // The whole record is sent as a JSON string under "data"; the tab value decides which
        // activity receives it.
        itemView.setOnClickListener(v -> {
            if("application".equals(data.optString("tab"))){
                Intent intent = new Intent(context, AssetsDetailActivity.class);
                intent.putExtra("data",data.toString());
                context.startActivity(intent);
            }else{
                Intent intent = new Intent(context, AssetsLostActivity.class);
                intent.putExtra("data",data.toString());
                context.startActivity(intent);
            }

        });
    }
}
