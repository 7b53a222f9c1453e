/*
 * Shows a list of video comments, each a JSONObject with a point time and a nested reply list, and
 * sends reply, delete and "understood" taps to a ReplyActionListener. On each bind, the logged-in
 * user id is compared with the entry's userId and with the highlightUserId given to the
 * constructor. That comparison picks the author label, its colour and whether the delete control
 * shows. Understood taps change the bound JSONObject in place and refresh the list before the
 * listener is told, so the callback reports a change the screen already shows. Nested replies go
 * through an inline BaseAdapter built over the entry's replyList array.
 */
package com.calberio.ai.vod.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollListView;
import com.calberio.ai.config.ImageLoader2;
import com.model.RequestParams;
import com.tencent.liteav.demo.play.utils.TCTimeUtil;
import com.utils.CommonUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarrageReplyAdapter extends RecyclerArrayAdapter<JSONObject> {

    /**
     * Entries by this user get the accent colour, and when the viewer is this user, delete shows
     * on every entry; a null or empty value turns both off.
     */
    private String highlightUserId;

    /**
     * When true, the delete control shows on every entry whatever its author; false until
     * setReplyEnabled is called.
     */
    private boolean replyEnabled;

    /**
     * May stay null: each tap handler then skips the callback, but understood taps still toggle
     * the local data.
     */
    private ReplyActionListener listener;

    public BarrageReplyAdapter(Context context, String userId) {
        super(context);
        this.highlightUserId = userId;
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new ReplyViewHolder(parent, R.layout.item_vod_barrage_reply);
    }

    public void setListener(ReplyActionListener listener) {
        this.listener = listener;
    }

    /**
     * Read only during binding, so rows already on screen change only after they are rebound.
     */
    public void setReplyEnabled(boolean enabled) {
        this.replyEnabled = enabled;
    }


    public class ReplyViewHolder extends RecyclerViewHolder<JSONObject> {


        /**
         * Views are looked up once when the holder is built and reused for every entry later bound
         * to it.
         */
        private ImageView headImage = (ImageView) findViewById(R.id.head_img);
        private ImageView comprehendImage = (ImageView) findViewById(R.id.comprehend_img);

        private TextView contentText = (TextView) findViewById(R.id.content_tv);

        private TextView timeText = (TextView) findViewById(R.id.time_tv);
        private TextView replyText = (TextView) findViewById(R.id.reply_tv);
        private TextView deleteText = (TextView) findViewById(R.id.delete_tv);
        private TextView resumeText = (TextView) findViewById(R.id.resume_tv);

        /**
         * Hosts the nested replies; its adapter is replaced on every bind.
         */
        private NoScrollListView childList = (NoScrollListView) findViewById(R.id.listView);

        public ReplyViewHolder(ViewGroup parent, int res) {
            super(parent, res);
        }

        @Override
        public void setData(JSONObject data) {

            // Runs before the login id is read on every bind; the id is turned into a String by
            // concatenation so it can be compared with optString values.
            RequestParams.getInstance(getContext()).loadUserInfo();

            String userId = RequestParams.getInstance(getContext()).getLoginUserId() + "";

            ImageLoader2.loadImage(data.optString("image"), headImage, ImageLoader2.STYLE_HEAD);

            // Delete is shown to moderators, to the highlighted user and to the comment's author
            boolean replyButtonEnabled = replyEnabled
                    || (!TextUtils.isEmpty(highlightUserId)
                    && userId.equals(highlightUserId));
            replyButtonEnabled = replyButtonEnabled || userId.equals(data.optString("userId"));

            // The label ends with a full-width colon; a missing userName gives "" from optString,
            // which leaves just the colon.
            String author = data.optString("userName") + "：";
            String authorColor = "#282828";

            // The viewer's own entries use the vod_my string as the label, together with the
            // accent colour.
            if (userId.equals(data.optString("userId"))) {
                author = getContext().getString(R.string.vod_my) + "：";
                authorColor = "#e3851b";
            }

            // Runs after the own-entry check, so a highlighted author keeps their name as the
            // label but gets the accent colour.
            if (!TextUtils.isEmpty(highlightUserId)
                    && data.optString("userId").equals(highlightUserId)) {
                authorColor = "#e3851b";
            }



            // For example, with replyEnabled false and no highlight, a viewer id "42" shows delete
            // on entries whose userId is "42" and hides it on entries with "7".
            if (replyButtonEnabled) {
                deleteText.setVisibility(View.VISIBLE);
            } else {
                deleteText.setVisibility(View.GONE);
            }

            // The label is wrapped in font and strong tags, and the whole string, including the
            // context text, is parsed by Html.fromHtml.
            contentText.setText(
                    Html.fromHtml("<font color='" + authorColor + "'><strong>" + author + "</strong></font>" + data.optString("context")));

            // The relative creation time, a separator, then vod_understood filled with the count,
            // which is 0 when the field is missing.
            resumeText.setText(CommonUtils.formatTimeAgo(getContext(), data.optString("createTime")) + "．" + getContext().getString(R.string.vod_understood, data.optInt("understandCount") + ""));
            // pointTime is read as an int, 0 when missing, and formatted by TCTimeUtil.
            timeText.setText(TCTimeUtil.formattedTime(data.optInt("pointTime")));

            // An effectively final copy lets the click listener capture the label, so onReply
            // receives the vod_my text for the viewer's own entries.
            String finalAuthor = author;

            replyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onReply(data.optString("id"), finalAuthor);
                    }
                }
            });

            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete(data.optString("id"));
                    }
                }
            });

            // Only understand == 1 counts as marked; any other value, including a missing field
            // (0) or 2, shows the off icon.
            if (data.optInt("understand") == 1) {
                comprehendImage.setImageResource(R.drawable.icon_comprehend_on);
            } else {
                comprehendImage.setImageResource(R.drawable.icon_comprehend_off);
            }

            // The toggle writes into the bound JSONObject itself, so the change survives rebinds
            // until the item is replaced. For example, understand 1 and count 5 become 2 and 4,
            // while understand 0 and count 5 become 1 and 6.
            comprehendImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (data.optInt("understand") == 1) {
                            data.put("understand", 2);
                            if (data.optInt("understand") > 0) {
                                data.put("understandCount", data.optInt("understandCount") - 1);
                            }
                        } else {
                            data.put("understand", 1);
                            data.put("understandCount", data.optInt("understandCount") + 1);
                        }
                        // The refresh comes before the callback, and the callback gets the entry
                        // id with an empty child id to mark a top-level change.
                        notifyDataSetChanged();

                        if (listener != null) {
                            listener.onUnderstandChanged(data.optString("id"), "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // This is null when replyList is missing or not an array; getCount then returns 0, so
            // getView never reads it.
            JSONArray array = data.optJSONArray("replyList");
            // A new adapter is built on each bind, closing over this entry's array and data, so a
            // recycled holder never lists another entry's replies.
            childList.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    if (array != null) {
                        return array.length();
                    }
                    return 0;
                }

                // getItem and getItemId return placeholders; getView reads the array by position
                // instead.
                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled row is reused when one is offered; every field below is set again
                    // on each call, so no text or icon carries over from an earlier position.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_vod_barrage_child_reply, null);
                    }

                    JSONObject child = array.optJSONObject(position);

                    // These locals shadow the holder fields of the same names and point at views
                    // inside this child row.
                    TextView contentText = (TextView) convertView.findViewById(R.id.content_tv);
                    TextView resumeText = (TextView) convertView.findViewById(R.id.resume_tv);
                    ImageView comprehendImage = (ImageView) convertView.findViewById(R.id.comprehend_img);

                    // The label and colour follow the same rules as the top-level entry: the
                    // viewer gets vod_my and the accent colour, and the highlighted user gets the
                    // accent colour.
                    String author = child.optString("userName") + "：";
                    String authorColor = "#282828";

                    if (userId.equals(child.optString("userId"))) {
                        author = getContext().getString(R.string.vod_my) + "：";
                        authorColor = "#e3851b";
                    }

                    if (!TextUtils.isEmpty(highlightUserId)
                            && child.optString("userId").equals(highlightUserId)) {
                        authorColor = "#e3851b";
                    }

                    String finalAuthor = author;
                    contentText.setText(
                            Html.fromHtml("<font color='" + authorColor + "'><strong>" + finalAuthor + "</strong></font>" + child.optString("context")));

                    // Holds the vod_understood text with the reply's count, which is 0 when
                    // missing.
                    String displayTime = getContext().getString(R.string.vod_understood, child.optInt("understandCount") + "");

                    // A missing createTime reads as "", so the reply shows the time_now string
                    // instead of a relative time.
                    if (TextUtils.isEmpty(child.optString("createTime"))){
                        resumeText.setText(getContext().getString(R.string.time_now) + "．" + displayTime);
                    } else {
                        resumeText.setText(CommonUtils.formatTimeAgo(getContext(), child.optString("createTime")) + "．" + displayTime);
                    }

                    if (child.optInt("understand") == 1) {
                        comprehendImage.setImageResource(R.drawable.icon_comprehend_on);
                    } else {
                        comprehendImage.setImageResource(R.drawable.icon_comprehend_off);
                    }

                    // This is the same toggle and arithmetic as the top-level entry, applied to
                    // the reply object inside replyList.
                    comprehendImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (child.optInt("understand") == 1) {
                                    child.put("understand", 2);
                                    if (child.optInt("understand") > 0) {
                                        child.put("understandCount", child.optInt("understandCount") - 1);
                                    }
                                } else {
                                    child.put("understand", 1);
                                    child.put("understandCount", child.optInt("understandCount") + 1);
                                }
                                // Inside this anonymous BaseAdapter the call resolves to the child
                                // adapter, so only the nested list re-renders.
                                notifyDataSetChanged();
                                if (listener != null) {
                                    // The listener gets the parent entry id plus the reply's own
                                    // id.
                                    listener.onUnderstandChanged(data.optString("id"), child.optString("id"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    return convertView;
                }
            });

        }
    }

    /**
     * Raised from row taps; ids are read with optString, so a missing id arrives as an empty
     * string.
     */
    public interface ReplyActionListener {
        void onReply(String id, String author);
        /**
         * childId is empty for a top-level entry; otherwise it is the id of a reply under replyId.
         */
        void onUnderstandChanged(String replyId, String childId);
        void onDelete(String id);
    }
}
