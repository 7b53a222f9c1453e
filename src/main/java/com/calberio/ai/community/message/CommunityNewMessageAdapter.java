/*
 * Adapter for a list of message groups, where each row shows a date header or a plain divider, an
 * optional more button, and a nested list of that group's messages. The nested list gets a fresh
 * inner adapter on every getView call, built over the row's items array, and each message view
 * comes from CommunityNewMessageItem. Read events from those message views are passed up through
 * this adapter's ItemActionListener.
 */
package com.calberio.ai.community.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.BaseAdapter;
import com.utilslibrary.widget.StaticListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityNewMessageAdapter extends BaseAdapter{
    /**
     * When true, every row shows a more button that opens CommunityNewMessageAllActivity; when
     * false, the button is INVISIBLE and still takes up its space.
     */
    private boolean showMore = true;
    private ItemActionListener listener;

    public CommunityNewMessageAdapter(Context c){
        super(c);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_new_message, null);
        }

        JSONObject object = dataArray.optJSONObject(position);
        TextView dateView = (TextView)convertView.findViewById(R.id.date_tv);
        LinearLayout topLayout = (LinearLayout)convertView.findViewById(R.id.top_layout);
        View line = convertView.findViewById(R.id.line);
        // A group with an empty or missing name shows only the divider line; otherwise the header
        // is shown with the name as its date text.
        if(TextUtils.isEmpty(object.optString("name"))){
            topLayout.setVisibility(View.GONE);
            line.setVisibility(View.VISIBLE);
        }else{
            topLayout.setVisibility(View.VISIBLE);
            line.setVisibility(View.GONE);
            dateView.setText(object.optString("name"));
        }

        TextView moreButton = (TextView)convertView.findViewById(R.id.btn_more);

        if(showMore){
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, CommunityNewMessageAllActivity.class);
                    context.startActivity(i);
                }
            });
        } else {
            moreButton.setVisibility(View.INVISIBLE);
        }


        final JSONArray items = object.optJSONArray("items");
        StaticListView listView = (StaticListView)convertView.findViewById(R.id.listview);
        // A new inner adapter is built on each bind, so the nested list reads the items of the row
        // being bound now, even when convertView is recycled.
        listView.setAdapter(new android.widget.BaseAdapter() {

            @Override
            public int getCount() {
                // A group without an items array shows no messages.
                if(items == null){
                    return 0;
                }
                return items.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = new CommunityNewMessageItem(context, 0).getView();
                }
                // The item object is read back from the view's tag for both new and recycled
                // views, and it is bound again for this position.
                CommunityNewMessageItem item = (CommunityNewMessageItem)convertView.getTag();
                // The listener field is read only when a message is marked read, not when the row
                // is bound, so setListener can be called after rows are shown; with no listener
                // set, the event is dropped.
                item.setListener(new CommunityNewMessageItem.ReadListener() {
                    @Override
                    public void onMessageRead(String id, String type, String date) {
                        if (listener != null) {
                            listener.onAction(id, type, date);
                        }
                    }
                });
                item.bindMessage(items, position);

                return convertView;
            }
        });

        return convertView;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public interface ItemActionListener{
        void onAction(String id, String type, String date);
    }
}
