/*
 * Binds one article entry from a JSON array into a reusable list cell. The cell shows a comment
 * badge, an optional section header with a top "more" button, an optional bottom "more" link with
 * a divider, a thumbnail, the title and author, a colored category tag and a per-row action
 * button. bindArticle reads everything from the item at the given position and sets each view's
 * visibility on every call, so rebinding the holder to another item leaves no earlier state
 * behind. The first binds capture the layout's default "more" text and tag colors in fields, and
 * later binds restore them before applying item values.
 */
package com.calberio.ai.widget.daily;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.ActivityListActivity;
import com.calberio.ai.community.CommunitySearchActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.daily.DailyAuthorDetailActivity;
import com.calberio.ai.daily.DailyCateListActivity;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyArticleCell extends BaseCellHolder {

    /**
     * These are marker keys put into an item's JSON. bindArticle tests them with has(), so only
     * their presence matters. KEY_CATE_TITLE also carries the header text, and KEY_CATE_TITLE_ID
     * carries the number that picks the "more" targets.
     */
    public static final String KEY_CATE_TITLE= "CATE_TITLE_TAG";
    public static final String KEY_CATE_TITLE_ID= "CATE_TITLE_TAG_ID";
    public static final String KEY_CATE_BOTTOM_DIVIDER = "CATE_BOTTOM_DIVIDER";
    public static final String KEY_CATE_TOP_MORE = "CATE_TOP_MORE";

    //显示更多按钮的位置
    public static class PositionHolder{
        /**
         * The caller shares this across cells, and only the cell whose bound position equals this
         * value shows btn_more_article. The default -1 matches no row.
         */
        public int position = -1;
    }

    public boolean showHead = false;//编辑器显示

    private OnArticleActionListener listener;
    /**
     * This is captured from tv_more before any text change, so that rows whose type id is not 4
     * can put the layout's text back after a type-4 row replaced it on the same holder.
     */
    private CharSequence defaultMoreText;
    /**
     * Together with defaultTopicColor, this holds the tv_topic background and text colors as
     * inflated.
     */
    private Drawable defaultTopicBg;
    private ColorStateList defaultTopicColor;
    public void setListener(OnArticleActionListener listener){
        this.listener = listener;
    }
    public interface OnArticleActionListener{
        void onArticleAction(int position,int id);
    }


    public DailyArticleCell(Context context,int layout) {
        // A layout id of 0 selects the default article layout, and any other id must contain every
        // view id looked up in bindArticle.
        super(context, layout==0?R.layout.listcell_daily_index_article:layout);
    }

    public void bindArticle(final JSONArray delegate, final int position, PositionHolder positionHolder){
        // optJSONObject returns null for an out-of-range index or a non-object entry, and the cell
        // is then left as it was.
        final JSONObject item = delegate.optJSONObject(position);
        if(item == null)
            return;
        ImageView imgComment = (ImageView)itemView.findViewById(R.id.comment_img);
        ImageView imgFire = (ImageView)itemView.findViewById(R.id.comment_fire);

        // A missing commentIconType reads as 0 and hides both icons. A value of 1 shows only the
        // comment icon, and 2 shows only the fire icon.
        int commentType = item.optInt("commentIconType");
        switch (commentType){
            default:
                imgComment.setVisibility(View.GONE);
                imgFire.setVisibility(View.GONE);
                break;
            case 1:
                imgComment.setVisibility(View.VISIBLE);
                imgFire.setVisibility(View.GONE);
                break;
            case 2:
                imgComment.setVisibility(View.GONE);
                imgFire.setVisibility(View.VISIBLE);
                break;
        }

        TextView tvCate = (TextView)itemView.findViewById(R.id.tv_article_cate_title);
        RelativeLayout topLayout = (RelativeLayout)itemView.findViewById(R.id.tv_article_cate);//topView
        if (item.has(KEY_CATE_TITLE)) {
          tvCate.setText(item.optString(KEY_CATE_TITLE));
          topLayout.setVisibility(View.VISIBLE);//topView显示
        }else {
            topLayout.setVisibility(View.GONE);//topView不显示
        }



        View moreBtn = itemView.findViewById(R.id.btn_more_recommend);
        View divider = itemView.findViewById(R.id.bottom_more_divider);
        View btnMore =itemView.findViewById(R.id.btn_more);//顶部view

        if (item.has(KEY_CATE_TOP_MORE)){
             btnMore.setVisibility(View.VISIBLE);//顶部view显示
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only id 9 acts here: it switches the host screen to its second tab. The cast
                    // means the cell's context has to be a CommunitySearchActivity.
                    int cateID = item.optInt(KEY_CATE_TITLE_ID);
                    if (cateID == 9){
                        ((CommunitySearchActivity)context).selectTab(1);
                    }
                }
            });
        }else {
            btnMore.setVisibility(View.GONE);
        }

        if(item.has(KEY_CATE_BOTTOM_DIVIDER)) {
            moreBtn.setVisibility(View.VISIBLE);//more ++按钮
            divider.setVisibility(View.VISIBLE);//more ++分界线
            int typeId = item.optInt(KEY_CATE_TITLE_ID);
            TextView tvOfMore = (TextView)itemView.findViewById(R.id.tv_more);
            if (defaultMoreText == null) defaultMoreText = tvOfMore.getText();
            // Type 4 swaps in the recommend-more text and hides the divider that was just shown.
            // For example, an item with KEY_CATE_TITLE_ID 4 shows the button with no line unless
            // it also has "line".
            if (typeId == 4){
                tvOfMore.setText(R.string.community_recommend_more);
                divider.setVisibility(View.GONE);
            } else {
                tvOfMore.setText(defaultMoreText);
            }
            moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each id opens a different list. Ids 1 and 2 open DailyCateListActivity with
                    // the id as extra "type". Ids 3, 4 and 12 use string-resource titles. Id 5
                    // takes the static DailyAuthorDetailActivity.authorName as its title. Ids 6, 7
                    // and 8 use listTitle, and 8 also passes topicid. Ids 10 and 11 pass
                    // sponsorId. Id 9, or any id not listed, opens nothing.
                    int typeID = item.optInt(KEY_CATE_TITLE_ID);
                    if(typeID == 1) {
                        String title = context.getString(R.string.community_gifted_talent);
                        Intent intent = DailyCateListActivity.createIntent(context, title, DailyCateListActivity.CateType.ArticleInterest).putExtra("type", typeID);
                        context.startActivity(intent);
                    }else if(typeID == 2){
                        String title = context.getString(R.string.community_potential_interests);
                        Intent intent = DailyCateListActivity.createIntent(context,title, DailyCateListActivity.CateType.ArticleInterest).putExtra("type", typeID);
                        context.startActivity(intent);
                    }else if(typeID == 3){
                        String title = context.getString(R.string.community_hot_artcle);
                        Intent intent = ActivityListActivity.createIntent(context,title, ActivityListActivity.CategoryType.ArticleHot);
                        context.startActivity(intent);
                    }else if(typeID == 4){
                        String title = context.getString(R.string.community_new_artcle);
                        Intent intent = ActivityListActivity.createIntent(context,title, ActivityListActivity.CategoryType.ArticleNew);
                        context.startActivity(intent);
                    }else if(typeID == 5){
                        String title = DailyAuthorDetailActivity.authorName;
                        Intent intent = ActivityListActivity.createIntent(context,title, ActivityListActivity.CategoryType.UserArticle);
                        context.startActivity(intent);
                    }else if(typeID == 6){
                        String title = item.optString("listTitle");
                        Intent intent = ActivityListActivity.createIntent(context,title, ActivityListActivity.CategoryType.FAVORITE_NEW_ARTICLE);
                        context.startActivity(intent);
                    }else if(typeID == 7){
                        String title = item.optString("listTitle");
                        Intent intent = ActivityListActivity.createIntent(context,title, ActivityListActivity.CategoryType.UserArticle);
                        context.startActivity(intent);
                    }else if(typeID == 8){
                        Intent intent = DailyCateListActivity.createTopicIntent(context, item.optString("listTitle"),item.optString("topicid"), DailyCateListActivity.CateType.TopicAll);
                        context.startActivity(intent);
                    }else if (typeID == 9) {
                        //由顶部的更多按钮处理
                    }else if(typeID == 10) {
                        String title = context.getString(R.string.community_new_artcle);
                        Intent intent = ActivityListActivity.createIntentWithSponsor(context,title, ActivityListActivity.CategoryType.SponsorArticleNew,item.optString("sponsorId"),"");
                        context.startActivity(intent);
                    }else if(typeID == 11) {
                        String title = context.getString(R.string.community_article_recommend);
                        Intent intent = ActivityListActivity.createIntentWithSponsor(context,title, ActivityListActivity.CategoryType.SponsorArticleRecommend,item.optString("sponsorId"),"");
                        context.startActivity(intent);
                    }else if(typeID == 12){//电商关联文章
                        String title = context.getString(R.string.community_related_article);
                        Intent intent = ActivityListActivity.createIntent(context,title,ActivityListActivity.CategoryType.EShop_Article);
                        context.startActivity(intent);
                    }
                }
            });
        }else {
            divider.setVisibility(View.GONE);
            moreBtn.setVisibility(View.GONE);
        }

        // This runs after the divider branch, so the key forces the divider visible even where
        // that branch hid it.
        if (item.has("line")){
            divider.setVisibility(View.VISIBLE);
        }

        ImageView img = (ImageView)itemView.findViewById(R.id.image_thumbnail);

        // optString yields an empty string for a missing key, so both an absent and an empty
        // thumbnail hide the image.
        if(item.optString("thumbnail").equalsIgnoreCase("")){
            img.setVisibility(View.GONE);
        }else{
            img.setVisibility(View.VISIBLE);
            ImageLoader2.loadRoundedImage(item.optString("thumbnail"),img, DensityUtils.dp2px(context,5),R.drawable.bg_article_null);
        }

        ((TextView)itemView.findViewById(R.id.tv_article_title)).setText(item.optString("title"));


        ImageView imgHead = (ImageView)itemView.findViewById(R.id.image_head);
        // The name is cleared when create_user is absent, so a previous item's name does not
        // remain.
        JSONObject userObj = item.optJSONObject("create_user");
        if(userObj != null){
            ((TextView)itemView.findViewById(R.id.tv_user_name)).setText(userObj.optString("name"));
        }else{
            ((TextView)itemView.findViewById(R.id.tv_user_name)).setText("");
        }
        // The avatar shows only when showHead is on and create_user exists, and it is loaded in
        // the head style.
        if(showHead){
            if(userObj != null){
                ((TextView)itemView.findViewById(R.id.tv_user_name)).setText(userObj.optString("name"));
                imgHead.setVisibility(View.VISIBLE);
                ImageLoader2.loadImage(userObj.optString("head_img"),imgHead,ImageLoader2.STYLE_HEAD);
            }else{
                ((TextView)itemView.findViewById(R.id.tv_user_name)).setText("");
                imgHead.setVisibility(View.GONE);
            }
        }else{
            imgHead.setVisibility(View.GONE);
        }

        bindTopic(item);

        // A reused holder hides this button when its position no longer matches. The click handler
        // reports the position captured by this call.
        if(positionHolder.position == position){
            itemView.findViewById(R.id.btn_more_article).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.btn_more_article).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null)
                        listener.onArticleAction(position,v.getId());
                }
            });
        }else{
            itemView.findViewById(R.id.btn_more_article).setVisibility(View.GONE);
        }
    }

    public void setShowHead(boolean showHead) {
        this.showHead = showHead;
    }

    private void bindTopic(final JSONObject obj){
                TextView tvTopic = (TextView)itemView.findViewById(R.id.tv_topic);
                // defaultTopicColor acts as the "already captured" flag, so the defaults are read
                // only once, before any item colors are applied.
                if (defaultTopicColor == null) {
                    defaultTopicBg = tvTopic.getBackground();
                    defaultTopicColor = tvTopic.getTextColors();
                }
                tvTopic.setVisibility(View.GONE);
                final JSONObject topicObj = obj.optJSONObject("dailyClass");
                if(topicObj !=null) {
                    tvTopic.setVisibility(View.VISIBLE);
                    tvTopic.setText(topicObj.optString("name"));
                    // Defaults are reapplied before parsing. If color is missing or unparseable,
                    // parseColor throws, the exception is printed, and the tag keeps the default
                    // look. If only font_color fails, the new background stays with the default
                    // text color.
                    tvTopic.setBackground(defaultTopicBg);
                    tvTopic.setTextColor(defaultTopicColor);
                    try {
                        tvTopic.setBackground(DrawableUtils.createRoundDrawable(context, Color.parseColor(topicObj.optString("color")), 3));
                        tvTopic.setTextColor(Color.parseColor(topicObj.optString("font_color")));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
    }
}
