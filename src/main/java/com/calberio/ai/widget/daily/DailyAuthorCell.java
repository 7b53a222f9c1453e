/*
 * Binds one author entry from a JSON array into a list cell. The cell shows the avatar, name,
 * identity, follower count, counts for each permission the author has, a follow button styled by
 * follow state, and optional header, "more" and divider views. bindAuthor sets each view from the
 * item at the given position. The follow button's tag holds the author id, so the
 * OnAuthorActionListener can read it from the clicked view.
 */
package com.calberio.ai.widget.daily;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyAuthorCell extends BaseCellHolder {
    /**
     * The divider, top-more and "line" flags are read with optBoolean, so each must hold true or
     * "true"; presence alone does not show them. KEY_CATE_TITLE is tested with has().
     */
    public static final String KEY_CATE_TITLE= "CATE_TITLE_TAG";
    public static final String KEY_CATE_SMALL_TITLE= "CATE_SMALL_TITLE";
    public static final String KEY_CATE_BOTTOM_DIVIDER = "CATE_BOTTOM_DIVIDER";
    public static final String KEY_CATE_TOP_MORE = "CATE_TOP_MORE";

    public static class AuthorCellState{

    }

    private OnAuthorActionListener listener;
    public interface OnAuthorActionListener{
        public void onAuthorAction(int position, View v);
    }

    public void setListener(OnAuthorActionListener listener){
        this.listener = listener;
    }

    public DailyAuthorCell(Context context, int layout) {
        super(context, R.layout.listcell_daily_author);
    }

    public void bindAuthor(final JSONArray delegate, final int position, AuthorCellState state){
        final JSONObject obj = delegate.optJSONObject(position);
        if(obj == null)
            return;

        ImageView imhead = (ImageView)itemView.findViewById(R.id.image_head);
        ImageLoader2.loadImage(obj.optString("head_img"),imhead,2);
        ((TextView)itemView.findViewById(R.id.tv_user_name)).setText(obj.optString("name"));
        ((TextView)itemView.findViewById(R.id.tv_content)).setText(obj.optString("identity"));
        ((TextView)itemView.findViewById(R.id.follow_tv)).setText(context.getString(R.string.community_follow_num,obj.optInt("follower_count")+""));

        // Each permission flag equal to 1 appends its count, a label and four spaces. For example,
        // article_count 3 and goods_count 5, with both flags set, give 3 and the articles label,
        // then 5 and the goods label. With no flags set the text stays empty.
        String tag = "";
        if(obj.optInt("has_authority_article") == 1){
            tag = tag + obj.optInt("article_count")+context.getString(R.string.author_articles)+"    ";
        }

        if(obj.optInt("has_authority_eshop") == 1){
            tag = tag + obj.optInt("goods_count")+context.getString(R.string.author_goods)+"    ";
        }

        if(obj.optInt("has_authority_activity") == 1){
            tag = tag + obj.optInt("activity_count")+context.getString(R.string.author_activity)+"    ";
        }

        if(obj.optInt("has_authority_curriculum") == 1){
            tag = tag + obj.optInt("curriculum_count")+context.getString(R.string.author_courses)+"    ";
        }

        ((TextView)itemView.findViewById(R.id.tv_follow)).setText(tag);

        View icon_add = itemView.findViewById(R.id.icon_add);
        ImageView img_add = (ImageView)itemView.findViewById(R.id.icon_add);
        // Only the exact string "1" counts as followed. Anything else, including a missing key,
        // shows the not-followed color and the add icon.
        if(obj.optString("followed").equalsIgnoreCase("1")){
            ((TextView)itemView.findViewById(R.id.follow_tv)).setTextColor(Color.parseColor("#9EC84D"));
            icon_add.setBackgroundResource(R.drawable.bg_round_green);
            img_add.setImageResource(R.drawable.icon_white_check);
        }else{
            ((TextView)itemView.findViewById(R.id.follow_tv)).setTextColor(Color.parseColor("#3C7ADB"));
            icon_add.setBackgroundResource(R.drawable.bg_round_blue);
            img_add.setImageResource(R.drawable.icon_white_add);
        }

        if(obj.optBoolean(KEY_CATE_BOTTOM_DIVIDER)){
            itemView.findViewById(R.id.tv_more).setVisibility(View.VISIBLE);
        }else{
            itemView.findViewById(R.id.tv_more).setVisibility(View.GONE);
        }

        if(obj.optBoolean(KEY_CATE_TOP_MORE)){
            itemView.findViewById(R.id.btn_more).setVisibility(View.VISIBLE);
        }else{
            itemView.findViewById(R.id.btn_more).setVisibility(View.GONE);
        }

        if(obj.optBoolean("line")){
            itemView.findViewById(R.id.bottom_more_divider).setVisibility(View.VISIBLE);
        }else{
            itemView.findViewById(R.id.bottom_more_divider).setVisibility(View.GONE);
        }

        TextView topTitle = (TextView)itemView.findViewById(R.id.tv_top_title);
        View topline = itemView.findViewById(R.id.divider_top_line);
        if (obj.has(KEY_CATE_TITLE)) {
            // The title text, 16dp size and gray color are applied only when KEY_CATE_SMALL_TITLE
            // is also present. Otherwise the title is shown with the text it already has.
            if(obj.has(KEY_CATE_SMALL_TITLE)){
                topTitle.setText(obj.optString(KEY_CATE_TITLE));
                topTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
                topTitle.setTextColor(Color.parseColor("#646464"));
            }
            topTitle.setVisibility(View.VISIBLE);
            topline.setVisibility(View.VISIBLE);
        }else {
            topTitle.setVisibility(View.GONE);
            topline.setVisibility(View.GONE);
        }

        // The id is stored as the view's tag, and the listener receives this call's position
        // together with the clicked view.
        icon_add.setTag(obj.optString("id"));
        icon_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onAuthorAction(position,v);
            }
        });
    }
}
