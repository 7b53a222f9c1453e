/*
 * Binds one push message JSON object into a list cell: its text, image, time, channel, unread dot,
 * optional section header or empty placeholder, and a see-detail button. When tapped, the button
 * first reports an unread message through ReadListener, then opens a screen chosen by the
 * message's data_type, using data_id or url from the same object. TITLE_TAG_KEY and NULL_FLAG_KEY
 * are extra flags read from the message object to show a header row, or a placeholder in place of
 * the content.
 */
package com.calberio.ai.community.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.community.ActivityClassDetailActivity;
import com.calberio.ai.community.SponsorDetailActivity;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.daily.DailyArticleDetailActivity;
import com.calberio.ai.daily.DailyTopicDetailActivity;
import com.calberio.ai.eshop.CommentWebActivity;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.calberio.ai.eshop.OrderDetailActivity;
import com.model.AppConfig;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ExpandableLayout;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityNewMessageItem extends BaseCellHolder{
    /**
     * When a message carries a non-empty string under this key, bindMessage shows the header row
     * with that text and a button that opens CommunityNewMessageAllActivity.
     */
    public static final String TITLE_TAG_KEY = "CATE_TITLE_TAG";
    /**
     * A true boolean under this key swaps the content layout for the null_layout text.
     */
    public static final String NULL_FLAG_KEY = "CATE_NULL";
    /**
     * While this is null, taps still navigate but no read report is sent.
     */
    private ReadListener listener;

    public interface ReadListener{
        void onMessageRead(String messageId, String receiverUserId,String receiverStudentUserId);
    }

    public CommunityNewMessageItem(Context context, int resId) {
        // A resId of 0 selects the default listcell_new_message layout.
        super(context, resId == 0?R.layout.listcell_new_message:resId);
    }

    /**
     * Reads only the element at index and captures it in the click handler, so each bind replaces
     * the handler left by the previous one.
     */
    public void bindMessage(JSONArray messages, int index){
        JSONObject messageJson = messages.optJSONObject(index);
        ImageView imageView = (ImageView)rootView.findViewById(R.id.message_image);
        ImageView channelImageView = (ImageView)rootView.findViewById(R.id.channel_img);
        TextView channelNameView = (TextView)rootView.findViewById(R.id.channel_name_tv);
        TextView resumeView = (TextView)rootView.findViewById(R.id.channel_resume_tv);
        TextView seeDetailView = (TextView)rootView.findViewById(R.id.see_detail_tv);
        ExpandableLayout contentView = (ExpandableLayout)rootView.findViewById(R.id.text_content);
        contentView.setTextGravity(Gravity.LEFT);
        contentView.setBackgroundColor(Color.WHITE);
        contentView.setTextColor(Color.parseColor("#282828"));
        contentView.setVisibility(View.VISIBLE);
        contentView.setIsPush(true);
        contentView.setTextGravity(Gravity.LEFT);
        // data_type drives both the text format here and the destination chosen in the click
        // handler.
        int dataType = messageJson.optInt("data_type");
        // Type 12 appends the comment under the content as HTML. With a user name, the name is
        // shown in its own font colour followed by the comment; without one, only the comment is
        // shown in another colour. Without a commentJson, or for any other type, the content is
        // plain text.
        if(dataType == 12){
            JSONObject commentJson = messageJson.optJSONObject("commentJson");
            if(commentJson != null){
                if(TextUtils.isEmpty(commentJson.optString("userName"))){
                    contentView.setText(Html.fromHtml(messageJson.optString("content")+"<br/><font color='#9e9e9e'>"+commentJson.optString("commentContent")+"</font>"));
                }else {
                    contentView.setText(Html.fromHtml(messageJson.optString("content")+"<br/><font color='#1890FF'>"+commentJson.optString("userName")+"</font>：" + commentJson.optString("commentContent")));
                }
            }else {
                contentView.setText(messageJson.optString("content"));
            }
        }else {
            contentView.setText(messageJson.optString("content"));
        }
        ImageLoader2.loadRoundedImage(messageJson.optString("img"), imageView, 0, R.drawable.bg_banner_null);
        // create_time is turned into display text by CommonUtils.formatTimeText.
        resumeView.setText(CommonUtils.formatTimeText(context, messageJson.optString("create_time")));
        JSONObject channelJson = messageJson.optJSONObject("channel");
        // The channel image and name are set only when the message has a channel object; otherwise
        // these views are not touched.
        if(channelJson != null) {
            ImageLoader2.loadImage(channelJson.optString("head_img"), channelImageView,ImageLoader2.STYLE_HEAD);
            channelNameView.setText(channelJson.optString("name"));
        }
        rootView.findViewById(R.id.content_layout).setBackground(DrawableUtils.createShapeDrawable(context,5, Color.WHITE, Color.parseColor("#ededed"), 1));
        JSONObject user = messageJson.optJSONObject("user");
        // The unread dot shows when user.isRead is false or absent. With no user object, its
        // visibility is not changed.
        if(user != null){
            View dotView = rootView.findViewById(R.id.read_dot);
            if(user.optBoolean("isRead")){
                dotView.setVisibility(View.GONE);
            }else {
                dotView.setVisibility(View.VISIBLE);
            }
        }
        LinearLayout topLayout = (LinearLayout)rootView.findViewById(R.id.top_layout);
        TextView dateTv = (TextView)rootView.findViewById(R.id.date_tv);
        // The header row shows only for messages that carry a section title under TITLE_TAG_KEY.
        if(!TextUtils.isEmpty(messageJson.optString(TITLE_TAG_KEY))){
            topLayout.setVisibility(View.VISIBLE);
            dateTv.setText(messageJson.optString(TITLE_TAG_KEY));
            rootView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full message screen with no extras.
                    Intent intent = new Intent(context, CommunityNewMessageAllActivity.class);
                    context.startActivity(intent);
                }
            });
        }else {
            topLayout.setVisibility(View.GONE);
            dateTv.setText("");
        }

        seeDetailView.setBackground(DrawableUtils.createShapeDrawable(context, 2, Color.TRANSPARENT, Color.parseColor("#08b8bf"), 1));
        seeDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The read callback fires only when a listener is set and the message has a user
                // that is unread; navigation below happens either way.
                if(listener != null && user != null && !user.optBoolean("isRead")) {
                    // The message id and the user's userId and studentUserId go to the listener;
                    // absent fields become empty strings through optString.
                    String messageId = messageJson.optString("id");
                    String receiverUserId = "";
                    String receiverStudentUserId = "";
                    if(user != null){
                        receiverUserId = user.optString("userId");
                        receiverStudentUserId = user.optString("studentUserId");
                    }
                    listener.onMessageRead(messageId,receiverUserId,receiverStudentUserId);
                }
                Intent intent = null;
                // Destination by data_type: 1 article, 2 topic, 4 and 5 class detail with last
                // argument 1 or 2, 6 goods, 7 merchants, 8 sponsor, 9 order detail. Types 10 and
                // 12 start their own screens and leave intent null; any other type opens nothing.
                switch (dataType){
                    case 1:
                        intent = DailyArticleDetailActivity.createIntent(context, messageJson, messageJson.optString("data_id"));
                        break;
                    case 2:
                        intent = DailyTopicDetailActivity.createIntent(context, messageJson.toString(), messageJson.optString("data_id"));
                        break;
                    case 4:
                        intent = ActivityClassDetailActivity.createIntent(context, messageJson.optString("data_id"), null, 1);
                        break;
                    case 5:
                        intent = ActivityClassDetailActivity.createIntent(context, messageJson.optString("data_id"), null, 2);
                        break;
                    case 6:
                        intent = new Intent(context, EShopGoodsDetailActivity.class);
                        intent.putExtra("id", messageJson.optString("data_id"));
                        break;
                    case 7:
                        intent = new Intent(context, CommunityMerchantsActivity.class);
                        intent.putExtra("id", messageJson.optString("data_id"));
                        break;
                    case 8:
                        intent = new Intent(context, SponsorDetailActivity.class);
                        intent.putExtra("id", messageJson.optString("data_id"));
                        break;
                    case 9:
                        intent = new Intent(context, OrderDetailActivity.class);
                        // Order detail gets pageType 0 and the id wrapped in a JSON string under
                        // the data extra.
                        intent.putExtra("pageType", 0);
                        JSONObject data = new JSONObject();
                        try {
                            data.put("id", messageJson.optString("data_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("data", data.toString());
                        break;
                    case 10:
                        String link = messageJson.optString("url");
                        // Only links matching Patterns.WEB_URL are opened; anything else does
                        // nothing. When CommonUtils.extractUrlParam gives 1 for inappwebview, the
                        // page opens in WebViewActivity; otherwise ACTION_VIEW lets the system
                        // pick an app to handle the link.
                        boolean isUrl = Patterns.WEB_URL.matcher(link).matches();
                        if(isUrl){
                            Uri.parse(link);
                            String inAppValue = CommonUtils.extractUrlParam(link, "inappwebview");
                            if(!TextUtils.isEmpty(inAppValue) && inAppValue.equals("1")){
                                Intent nIntent = new Intent(context, WebViewActivity.class);
                                nIntent.putExtra("url", link);
                                context.startActivity(nIntent);
                            }else {
                                Intent nIntent = new Intent(Intent.ACTION_VIEW);
                                nIntent.setData(Uri.parse(link));
                                context.startActivity(nIntent);
                            }
                        }
                        break;
                    case 12: // 评论回复
                        Intent commentDetailIntent = new Intent(context, CommentWebActivity.class);
                        // The url field is joined to AppConfig.appBaseUrlCurrent and the token is
                        // appended with '&', so the stored url needs to contain its own query
                        // string already.
                        commentDetailIntent.putExtra("url", AppConfig.appBaseUrlCurrent+messageJson.optString("url")+"&token="+RequestParams.getInstance(context).getToken());
                        commentDetailIntent.putExtra("title", context.getString(R.string.eshop_comment_reply_detail));
                        context.startActivity(commentDetailIntent);
                        break;
                }
                // intent is null for types 10 and 12 and for unmatched types, which have nothing
                // left to start here.
                if(intent != null) {
                    context.startActivity(intent);
                }
            }
        });

        RelativeLayout contentLayout = (RelativeLayout)rootView.findViewById(R.id.content_layout);
        TextView nullLayout = (TextView)rootView.findViewById(R.id.null_layout);
        // optBoolean gives false when the flag is absent, so ordinary messages show their content.
        if(messageJson.optBoolean(NULL_FLAG_KEY)){
            nullLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }else {
            nullLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener is read when the button is tapped, so one set after binding still receives
     * later taps.
     */
    public void setListener(ReadListener listener) {
        this.listener = listener;
    }
}
