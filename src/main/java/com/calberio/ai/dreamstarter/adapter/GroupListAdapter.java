/*
 * Fills a list row for each group JSON object in dataArray with its name, rounded logo and a count
 * badge. Tapping a row stores that group in the static LessonCache.userInfo and opens the class
 * list screen, passing along the status given to the constructor.
 */
package com.calberio.ai.dreamstarter.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.dreamstarter.DreamStarterClassListActivity;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import org.json.JSONObject;

public class GroupListAdapter extends BaseAdapter {

    /**
     * Forwarded unchanged as the "status" extra to every class list screen this adapter opens.
     */
    private int status;

    public GroupListAdapter(Context context,int status) {
        super(context);
        this.status=status;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view==null){
            view= LayoutInflater.from(context).inflate(R.layout.item_dreamstarter_group,null);
        }

        JSONObject group=dataArray.optJSONObject(i);

        TextView titleTv=view.findViewById(R.id.title_tv);
        TextView dotTv=view.findViewById(R.id.dot_tv);
        ImageView logoImg=view.findViewById(R.id.logo_img);

        titleTv.setText(group.optString("groupsName"));
        ImageLoader2.loadRoundedImage(group.optString("logo"),logoImg,5);

        int num=group.optInt("num");
        dotTv.setBackground(DrawableUtils.strokeRoundRect(context,20,Color.parseColor("#7EB900"),Color.parseColor("#F1F5FA"),5));
        // Visibility and text size are reset before branching because a recycled row may have been
        // hidden or shrunk for an earlier group.
        dotTv.setVisibility(View.VISIBLE);
        dotTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        // A num of 0 hides the badge. Above 99 the badge shows "99+" at 8dip so it fits, e.g. 150
        // gives "99+". Otherwise it shows the count itself, e.g. 7 gives "7".
        if(num==0){
            dotTv.setVisibility(View.GONE);
        }else if(num>99){
            dotTv.setText("99+");
            dotTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,8);
        }else {
            dotTv.setText(num+"");
        }


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(context, DreamStarterClassListActivity.class);
                intent.putExtra("status",status);
                LessonCache.userInfo=group;
                context.startActivity(intent);
            }
        });


        return view;
    }
}
