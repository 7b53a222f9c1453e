/*
 * Shows one comment-bank entry read-only, built entirely from a JSON string passed in the "data"
 * intent extra. onCreate sets the layout, parseData turns that extra into the data field, and
 * initView binds the views and fills each section: question prompt, review badge, author headers,
 * text, tags, image grid, sticker and star ratings. Sections whose source is empty or missing are
 * hidden. The re-edit button forwards the same JSON to CommentBankAddActivity with a page type
 * chosen from userType. The screen closes itself when a comment-bank list update event arrives.
 */
package com.calberio.ai.commentbank;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollGridView;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.eshop.specsdialog.FlowLayout;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import per.wsj.library.AndRatingBar;

public class CommentBankDetailActivity extends BaseActivity {

    private TextView contentTv;
    private FlowLayout tagLayout;//标签
    private NoScrollGridView imageGrid;//图片网格
    private LinearLayout topUserLayout;
    private ImageView topUserHeadImg;
    private TextView topUserNameTv;
    private TextView topUserTimeTv;
    private RelativeLayout commentUserLayout;
    private ImageView commentUserHeadImg;
    private TextView commentUserNameTv;
    private TextView commentUserTimeTv;
    //贴图
    private LinearLayout stickerLayout;
    private ImageView stickerImg;
    private TextView stickerTv;
    //星级
    private LinearLayout starLayout;
    private ListView starListView;
    private BaseAdapter starAdapter;
    //重新编辑
    private LinearLayout resetEditLayout;
    private TextView resetEditTv;

    private TextView statusTv;//审核状态
    //题目
    private LinearLayout tipsLayout;
    private TextView tipsTv;

    /**
     * Parsed entry from the intent. It stays null when parsing fails, and initView then leaves
     * every section at its layout default.
     */
    private JSONObject data;

    private void parseData(){
        try{
            // A missing or malformed extra ends in the catch below, so data stays null instead of
            // the activity crashing.
            data = new JSONObject(getIntent().getStringExtra("data"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initView(){

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        contentTv = (TextView) findViewById(R.id.content_tv);
        tagLayout = (FlowLayout) findViewById(R.id.tag_layout);
        imageGrid = (NoScrollGridView) findViewById(R.id.gridView);
        commentUserLayout = (RelativeLayout) findViewById(R.id.comment_user_layout);
        commentUserHeadImg = (ImageView) findViewById(R.id.comment_user_head_img);
        commentUserNameTv = (TextView) findViewById(R.id.comment_user_name_tv);
        commentUserTimeTv = (TextView) findViewById(R.id.comment_user_time_tv);
        topUserLayout = (LinearLayout) findViewById(R.id.top_user_layout);
        topUserHeadImg = (ImageView) findViewById(R.id.top_user_head_img);
        topUserNameTv = (TextView) findViewById(R.id.top_user_name_tv);
        topUserTimeTv = (TextView) findViewById(R.id.top_user_time_tv);
        //贴图
        stickerLayout = (LinearLayout) findViewById(R.id.sticker_layout);
        stickerImg = (ImageView) findViewById(R.id.sticker_img);
        stickerTv = (TextView) findViewById(R.id.sticker_tv);
        //星级
        starLayout = (LinearLayout) findViewById(R.id.star_layout);

        resetEditLayout = (LinearLayout) findViewById(R.id.reset_edit_layout);
        resetEditTv = (TextView) findViewById(R.id.reset_edit_tv);

        statusTv = (TextView) findViewById(R.id.status_tv);

        tipsLayout = (LinearLayout) findViewById(R.id.tips_layout);
        tipsTv = (TextView) findViewById(R.id.tips_tv);

        // This listener is registered before the data null check further down, so the button is
        // wired even without data. Its own guard then makes a click do nothing.
        resetEditTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(data == null){
                    return;
                }

                Intent intent = new Intent(context, CommentBankAddActivity.class);
                intent.putExtra("isEdit",true);
                intent.putExtra("data",data.toString());

                // The page type comes from the inherited userType: 1 gives subject, 3 gives
                // personal, and 2 depends on who wrote the entry. Any other value leaves pageType
                // unset on the intent.
                if(userType == 1){
                    intent.putExtra("pageType",CommentBankAddActivity.PAGE_TYPE_SUBJECT);
                }

                if(userType == 3){
                    intent.putExtra("pageType",CommentBankAddActivity.PAGE_TYPE_PERSONAL);
                }
                if(userType == 2){
                    // The login id is turned into a string so it can be compared with optString.
                    // An entry without a user yields "", so it opens as a comment page unless the
                    // login id is also empty.
                    String student_id = ""+RequestParams.getInstance(context).getLoginUserId();
                    JSONObject user = data.optJSONObject("user");
                    String user_id =  user !=null ? user.optString("id"):"";

                    if(student_id.equals(user_id)){
                        intent.putExtra("pageType",CommentBankAddActivity.PAGE_TYPE_PERSONAL);
                    }else{
                        intent.putExtra("pageType",CommentBankAddActivity.PAGE_TYPE_COMMENT);
                    }
                }

                // studentObj is attached only when the entry has a user object; the add screen
                // gets no such extra otherwise.
                if(data.optJSONObject("user") != null){
                    intent.putExtra("studentObj",data.optJSONObject("user").toString());
                }

                startActivity(intent);

            }
        });

        if(data == null){
            return;
        }

        String questionContent = data.optString("questionContent");
        if(TextUtils.isEmpty(questionContent)){
            tipsLayout.setVisibility(View.GONE);
        }else{
            tipsLayout.setVisibility(View.VISIBLE);
            tipsTv.setText(data.optString("questionContent"));
        }

        //审核状态
        boolean isNoPublish = data.optBoolean("isNoPublish",false);
        if(isNoPublish){
            int status = data.optInt("status");
            if(status==2 || status==3){
                statusTv.setVisibility(View.VISIBLE);
                if(status==2){
                    statusTv.setText(R.string.cb_wait_approval);
                    statusTv.setTextColor(Color.parseColor("#722ED1"));
                    statusTv.setBackground(DrawableUtils.createStrokeDrawable(context,4, Color.WHITE, Color.parseColor("#722ED1"),2));
                }else{
                    statusTv.setText(R.string.cb_not_pass);
                    statusTv.setTextColor(Color.parseColor("#F5222D"));
                    statusTv.setBackground(DrawableUtils.createStrokeDrawable(context,4, Color.WHITE, Color.parseColor("#F5222D"),2));
                }
            }else{
                statusTv.setVisibility(View.GONE);
            }
        }else{
            statusTv.setVisibility(View.GONE);
        }


        JSONObject comment_user = data.optJSONObject("comment_user");
        JSONObject user = data.optJSONObject("user");

        if(comment_user!=null){
            commentUserNameTv.setText(comment_user.optString("name"));
            ImageLoader2.loadImage(comment_user.optString("headImg"),commentUserHeadImg,ImageLoader2.STYLE_HEAD);
        }

        if(user!=null){
            topUserNameTv.setText(user.optString("name"));
            ImageLoader2.loadImage(user.optString("headImg"),topUserHeadImg,ImageLoader2.STYLE_HEAD);
        }

        // Both header time views get the same comment_time because only one of the two headers is
        // visible at a time, as chosen by editFlag below.
        commentUserTimeTv.setText(data.optString("comment_time"));
        topUserTimeTv.setText(data.optString("comment_time"));

        // With editFlag true, the top author header and the re-edit button show. A missing or
        // false editFlag shows the commenter header instead and hides re-edit.
        if(data.optBoolean("editFlag")){
            topUserLayout.setVisibility(View.VISIBLE);
            commentUserLayout.setVisibility(View.GONE);
            resetEditLayout.setVisibility(View.VISIBLE);
        }else{
            topUserLayout.setVisibility(View.GONE);
            commentUserLayout.setVisibility(View.VISIBLE);
            resetEditLayout.setVisibility(View.GONE);
        }

        contentTv.setText(data.optString("comment"));
        // The text is already set above, so a blank comment only changes visibility here.
        if(CommonUtils.isBlank(data.optString("comment"))){
            contentTv.setVisibility(View.GONE);
        }else{
            contentTv.setVisibility(View.VISIBLE);
        }


        JSONArray tag_list = data.optJSONArray("tag_list");

        if(tag_list == null || tag_list.length()==0){
            tagLayout.setVisibility(View.GONE);
        }else{
            tagLayout.setVisibility(View.VISIBLE);
            tagLayout.setHorizontalSpacing(10);
            // The tag adapter reuses convertView and draws each tag name as white text on a solid
            // blue rounded background.
            BaseAdapter tagAdapter = new BaseAdapter(context) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if(convertView == null){
                        convertView = View.inflate(CommentBankDetailActivity.this.context,R.layout.item_commentbank_tag_tab,null);
                    }
                    JSONObject jsonObject = dataArray.optJSONObject(position);
                    TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                    nameTv.setBackground(DrawableUtils.createSolidDrawable(CommentBankDetailActivity.this.context, Color.parseColor("#1C84EC"),4));
                    nameTv.setTextColor(Color.WHITE);
                    nameTv.setText(jsonObject.optString("name"));
                    return convertView;
                }
            };
            tagLayout.setAdapter(tagAdapter);
            tagAdapter.setData(tag_list);
        }

        JSONArray img_list = data.optJSONArray("img_list");
        // This adapter inflates a fresh cell on every call and sizes it as a square of a quarter
        // of the screen width minus 48dp. For example, a 1080px screen at density 3 gives (1080 -
        // 144) / 4 = 234px.
        BaseAdapter imageAdapter = new BaseAdapter(context) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                convertView = View.inflate(context, R.layout.item_album_photo_grid,null);
                JSONObject jsonObject = dataArray.optJSONObject(position);
                int width =  (ScreenUtils.getScreenWidth(context)-DensityUtils.dp2px(context,48))/4;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,width);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                convertView.setLayoutParams(layoutParams);
                // A null entry still returns the sized, empty cell, so the grid keeps its slot.
                if (jsonObject == null) {
                    return convertView;
                }
                ImageLoader.loadImage(imageView,jsonObject.optString("path"),null, 4);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the viewer list from non-null entries only. start counts the
                        // non-null entries before the tapped position, so the viewer opens on the
                        // tapped image even when nulls are skipped. For example, [a, null, c] with
                        // c tapped at position 2 gives list [a, c] and start 1.
                        ArrayList<MediaBean> list = new ArrayList<>();
                        int start = 0;
                        for(int i=0;i<img_list.length();i++){
                            JSONObject imgObj = img_list.optJSONObject(i);
                            if(imgObj == null){
                                continue;
                            }
                            if(i < position){
                                start++;
                            }
                            MediaBean mediaBean = new MediaBean();
                            mediaBean.setType(1);
                            mediaBean.setPath(imgObj.optString("path"));

                            list.add( mediaBean);
                        }
                        Intent intent = new Intent(context, PhotoViewerActivity.class);
                        intent.putParcelableArrayListExtra("mediaList",list);
                        intent.putExtra("position",start);
                        intent.putExtra("isEdit",true);
                        context.startActivity(intent);
                    }
                });

                return convertView;
            }
        };
        imageGrid.setAdapter(imageAdapter);
        imageAdapter.setData(img_list);

        JSONArray stickerList = data.optJSONArray("stickerList");
        if(stickerList==null || stickerList.length() == 0){
            stickerLayout.setVisibility(View.GONE);
        }else{
            stickerLayout.setVisibility(View.VISIBLE);
            // Only the first sticker in the array is displayed.
            JSONObject sticker = stickerList.optJSONObject(0);
            if(sticker!=null){
                ImageLoader.loadImage(stickerImg,sticker.optString("picture"));
            }
        }
        JSONArray starList = data.optJSONArray("starList");
        // Only ratings with num above 0 are kept. For example, nums [3, 0, 5] give two rows, and
        // an all-zero list hides the whole star section.
        JSONArray starArray = new JSONArray();
        if(starList!=null){
            for(int i=0;i<starList.length();i++){
                if(starList.optJSONObject(i).optInt("num")>0){
                    starArray.put(starList.optJSONObject(i));
                }
            }
        }
        if(starArray.length() == 0){
            starLayout.setVisibility(View.GONE);
        }else{
            // 8dp of vertical padding is applied to each rating row's content.
            int padding = DensityUtils.dp2px(context,8);
            starLayout.setVisibility(View.VISIBLE);
            // The star list view is looked up only on this branch, so starListView stays null when
            // the section is hidden.
            starListView = (ListView) findViewById(R.id.star_listview);
            starAdapter = new BaseAdapter(context) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if(convertView == null){
                        convertView = View.inflate(CommentBankDetailActivity.this.context,R.layout.item_commentbank_points,null);
                    }
                    JSONObject item = dataArray.optJSONObject(position);
                    LinearLayout contentLayout = (LinearLayout) convertView.findViewById(R.id.content_layout);
                    contentLayout.setGravity(Gravity.CENTER);
                    contentLayout.setPadding(0,padding,0,padding);
                    ImageView image = (ImageView) convertView.findViewById(R.id.cover_img);
                    TextView title = (TextView) convertView.findViewById(R.id.rating_tv);
                    AndRatingBar ratingBar = (AndRatingBar) convertView.findViewById(R.id.ratingBar);
                    ratingBar.setIsIndicator(true);
                    ImageLoader.loadImage(image,item.optString("icon"));
                    title.setText(item.optString("name"));
                    // The integer num is used directly as the star count.
                    ratingBar.setRating(item.optInt("num"));
                    // An empty or malformed "color" makes parseColor throw. That exception is
                    // swallowed, so the bar keeps its default tint.
                    try{
                        ratingBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(item.optString("color"))));
                    }catch (Exception e){}
                    return convertView;
                }
            };
            starListView.setAdapter(starAdapter);
            starAdapter.setData(starArray);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentbank_detail);
        parseData();
        initView();

    }

    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch (event.type){
            case Event_Commentbank_List_Update:{//列表刷新
                finish();
                break;
            }
            default:break;
        }
    }

}
