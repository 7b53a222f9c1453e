/*
 * Fills a horizontal gallery inside one list cell with every topic in the given JSON array.
 * Tapping a topic opens its detail screen, and a "more" button opens the full topic list.
 * bindTopics installs a new adapter and click listener on each call, and queues an align call on
 * the gallery.
 */
package com.calberio.ai.widget.daily;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.daily.DailyCateListActivity;
import com.calberio.ai.daily.DailyTopicDetailActivity;
import com.calberio.ai.daily.DailyTopicListActivity;
import com.utils.widget.BaseAdapter;
import com.utilslibrary.widget.BaseCellHolder;
import com.utilslibrary.widget.GalleryAlign;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyTopicGalleryCell extends BaseCellHolder {

    public static class GalleryState{
        public DailyCateListActivity.CateType listType;
    }

    public DailyTopicGalleryCell(Context context, int layout) {
        super(context, layout==0?R.layout.listcell_daily_topic_horizon:layout);
    }

    public void bindTopics(final JSONArray delegate, final int position, GalleryState state){
        if(delegate == null)
            return;

        final GalleryAlign gallery = (GalleryAlign)itemView.findViewById(R.id.topic_gallery);
        // align is posted rather than called directly, so it runs later on the UI thread after
        // this bind returns. The 240dp and 10dp values are converted to pixels first.
        gallery.post(new Runnable() {
            @Override
            public void run() {
                gallery.align(itemView, DensityUtils.dp2px(context,240),DensityUtils.dp2px(context,10));
            }
        });

        gallery.setAdapter(new BaseAdapter(context) {
            @Override
            public int getCount() {
                if(delegate == null)
                    return 0;
                else
                    return delegate.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is reused when one is supplied, and the item layout is inflated
                // otherwise. Entries that are not JSON objects are returned without setting a
                // title or image.
                if(convertView==null) {
                    convertView = View.inflate(context, R.layout.listcell_daily_topic_horizon_gallery, null);
                }
                JSONObject obj = delegate.optJSONObject(position);
                if(obj != null) {
                    ((TextView) convertView.findViewById(R.id.tv_title)).setText(obj.optString("title"));
                    ImageView img = (ImageView) convertView.findViewById(R.id.imageView);
                    ImageLoader2.loadRoundedImage(obj.optString("imgs"), img, DensityUtils.dp2px(context,5), R.drawable.bg_topic_hor_null);
                }
                return convertView;
            }
        });

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                // The tapped topic's whole JSON object is passed as a string in the detail
                // screen's intent.
                Intent intent = DailyTopicDetailActivity.createIntent(context,delegate.optJSONObject(pos).toString());
                context.startActivity(intent);
            }
        });

        final TextView btnMore = (TextView)itemView.findViewById(R.id.btn_more);
        // INVISIBLE keeps the button's space in the layout. For example, 9 topics hide it, and 10
        // or more show it.
        if(delegate != null && delegate.length() >=10) {
            btnMore.setVisibility(View.VISIBLE);
        }else{
            btnMore.setVisibility(View.INVISIBLE);
        }
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This opens the topic list with isoneme false and isshowhot true, while the
                // followed-topics link in DailyTopicCell passes isoneme true.
                Intent intent = new Intent(context,DailyTopicListActivity.class);
                intent.putExtra("title",context.getString(R.string.topic));
                intent.putExtra("isoneme",false);
                intent.putExtra("isshowhot",true);
                context.startActivity(intent);
            }
        });

    }

}
