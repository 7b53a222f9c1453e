/*
 * Builds comment cards for a comment bank list, one JSONObject per card, and sends taps to three
 * places. setData fills the author header, the review status, the text, a flow of tag chips, a
 * four-column image grid and the star and sticker totals, and sets most visibilities on every bind
 * because holders are recycled. Tapping the card or an empty grid cell opens
 * CommentBankDetailActivity with the comment as a JSON string. Tapping a real image opens
 * PhotoViewerActivity over all of the comment's images, and the edit icon calls the adapter's
 * item-click listener with the data position.
 */
package com.calberio.ai.commentbank.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.commentbank.CommentBankDetailActivity;
import com.calberio.ai.community.widget.NoScrollGridView;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.eshop.specsdialog.FlowLayout;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.utils.CommonUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListAdapter extends RecyclerArrayAdapter<JSONObject> {


    public CommentListAdapter(Context context) {
        super(context);
    }


    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup viewGroup, int i) {
        return new CommentHolder(viewGroup);
    }


    private class CommentHolder extends RecyclerViewHolder<JSONObject> {

        ImageView headImg = (ImageView) findViewById(R.id.head_img);
        TextView nameText = (TextView) findViewById(R.id.name_tv);
        TextView timeText = (TextView) findViewById(R.id.desc_tv);
        ImageView editImg = (ImageView) findViewById(R.id.edit_img);
        TextView contentText = (TextView) findViewById(R.id.content_tv);
        FlowLayout tagLayout = (FlowLayout) findViewById(R.id.tag_layout);
        NoScrollGridView imageGrid = (NoScrollGridView) findViewById(R.id.gridView);

        TextView statusText = (TextView) findViewById(R.id.status_tv);

        LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);

        TextView stickerText = (TextView) findViewById(R.id.sticker_tv);
        TextView starText = (TextView) findViewById(R.id.star_tv);
        TextView sourceText = (TextView) findViewById(R.id.source_tv);


        public CommentHolder(ViewGroup parent) {
            super(parent, R.layout.item_commentbank_comment_list);
        }


        @Override
        public void setData(JSONObject data) {
            super.setData(data);

            findViewById(R.id.content_layout).setBackground(DrawableUtils.createStrokeDrawable(getContext(), 8,
                    Color.WHITE, Color.parseColor("#F0F0F0"), 2));


            // The params are fetched once, changed in one of the two branches below, and written
            // back after both branches.
            LinearLayout.LayoutParams topLayoutParams = (LinearLayout.LayoutParams) topLayout.getLayoutParams();
            //设置头像和名称
            if (data.optBoolean("isZsMe")) {
                // When "isZsMe" is set, the author comes from "comment_user", and the header sits
                // flush on the card with no tint and no bottom gap.
                topLayout.setBackgroundColor(Color.TRANSPARENT);




                topLayoutParams.bottomMargin = 0;

                JSONObject userJson = data.optJSONObject("comment_user");
                if (userJson != null) {
                    nameText.setText(userJson.optString("name"));

                    ImageLoader2.loadImage(userJson.optString("headImg"), headImg, ImageLoader2.STYLE_HEAD);
                }

            } else {
                // Otherwise the header gets a tint rounded on its top corners and a 16dp gap below
                // it, and the author comes from "user".
                topLayout.setBackground(DrawableUtils.createDrawable(Color.parseColor("#FBEEFF"),
                        DrawableUtils.getCornerRadii(getContext(), 4, DrawableUtils.CornerPosition.TOP_ALL)));


                topLayoutParams.bottomMargin = DensityUtils.dp2px(getContext(), 16.0F);




                JSONObject userJson = data.optJSONObject("user");
                if (userJson != null) {
                    nameText.setText(userJson.optString("name"));

                    ImageLoader2.loadImage(userJson.optString("headImg"), headImg, ImageLoader2.STYLE_HEAD);
                }
            }

            // Writing the params back applies the changed bottomMargin; changing the fields of the
            // object alone does not request a new layout.
            topLayout.setLayoutParams(topLayoutParams);


            //来源
            if (data.optBoolean("isShowSource")) {
                // The source line shows the cb_from string, a space, then the "comment_user" name.
                sourceText.setVisibility(View.VISIBLE);
                JSONObject userJson = data.optJSONObject("comment_user");
                if (userJson != null) {
                    sourceText.setText(getContext().getString(R.string.cb_from) + " " + userJson.optString("name"));
                }

            } else {
                sourceText.setVisibility(View.GONE);
            }


            timeText.setText(data.optString("comment_time"));

            //editImg
            //hasEdit  true 是已编辑过
            if (data.optBoolean("hasEdit")) {
                //显示编辑
                editImg.setVisibility(View.VISIBLE);

                // With "hasEdit" set, the icon shows whatever the edit and delete flags say. Both
                // branches forward the tap to the same adapter listener with the view and the data
                // position.
                editImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommentListAdapter.this.getOnItemClickListener().onItemClick(v, getDataPosition());
                    }
                });


            } else {
                boolean editFlag = data.optBoolean("editFlag");
                boolean deleteFlag = data.optBoolean("deleteFlag");

                // Without "hasEdit", either permission flag alone is enough to show the icon. With
                // neither flag, the icon is hidden.
                if (editFlag || deleteFlag) {
                    editImg.setVisibility(View.VISIBLE);

                    editImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //编辑
                            CommentListAdapter.this.getOnItemClickListener().onItemClick(v, getDataPosition());
                        }
                    });


                } else {
                    //不显示
                    editImg.setVisibility(View.GONE);
                }
            }


            contentText.setText(data.optString("comment"));

            // Hidden when CommonUtils.isEmpty reports the comment empty, so a card with only
            // images or tags has no blank text block.
            if (CommonUtils.isEmpty(data.optString("comment"))) {
                contentText.setVisibility(View.GONE);
            } else {
                contentText.setVisibility(View.VISIBLE);
            }


            JSONArray tagJSONArray = data.optJSONArray("tag_list");

            // A missing or empty "tag_list" hides the flow. Otherwise a new tag adapter is built
            // for this bind and given the array after it is attached.
            if (tagJSONArray == null || tagJSONArray.length() == 0) {
                tagLayout.setVisibility(View.GONE);

            } else {
                tagLayout.setVisibility(View.VISIBLE);
                tagLayout.setHorizontalSpacing(10);

                BaseAdapter tagAdapter = new BaseAdapter(getContext()) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Inflates only when no recycled view is offered. The chip background and
                        // colors are applied again on every call.
                        if (convertView == null) {
                            convertView = View.inflate(CommentHolder.this.getContext(), R.layout.item_commentbank_tag_tab, null);
                        }


                        // dataArray here belongs to the tag adapter, so position indexes into
                        // tag_list.
                        JSONObject itemData = dataArray.optJSONObject(position);

                        TextView name = 	 convertView.findViewById(R.id.name_tv);

                        name.setBackground(DrawableUtils.createRoundDrawable(CommentHolder.this.getContext(),
                                Color.parseColor("#1C84EC"), 4));
                        name.setTextColor(Color.WHITE);

                        name.setText(itemData.optString("name"));


                        return convertView;
                    }
                };

                tagLayout.setAdapter(tagAdapter);

                tagAdapter.setData(tagJSONArray);
            }




            //补齐为4的倍数，空位为null
            JSONArray imgsJSONArray = data.optJSONArray("img_list");

            // Stays null when "img_list" is absent, and the grid then receives null data.
            JSONArray paddedImgsJSONArray = null;

            if (imgsJSONArray != null) {

                // Copies into a new array so that the null padding below never changes the data
                // object's own img_list. That list is later serialized for the detail screen and
                // read by the photo viewer.
                paddedImgsJSONArray = new JSONArray();
                for (int i = 0; i < imgsJSONArray.length(); i++) {
                    JSONObject jsonObject = imgsJSONArray.optJSONObject(i);
                    paddedImgsJSONArray.put(jsonObject);
                }

            }


            if (paddedImgsJSONArray != null) {
                // Example: 5 images give mod 1, so 3 nulls are added and fill two rows of 4. 8
                // images give mod 0 and no padding. An empty array stays empty.
                int mod = paddedImgsJSONArray.length()%4;

                if (mod != 0) {

                    int addsCount = 4 - mod;
                    for (int i = 0; i < addsCount; i++) {
                        paddedImgsJSONArray.put(null);
                    }

                }
            }


            //图片
            JSONObject comment = data; // inside the adapter below, data is the adapter's own image array
            BaseAdapter imgAdapter = new BaseAdapter(getContext()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
					View view = View.inflate(context, R.layout.item_album_photo_grid, null);


                    JSONObject imgJson = dataArray.optJSONObject(position);


                    //每行4个
                    int itemSize = (ScreenUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 64.0F)) / 4;

                    // itemSize is a quarter of the screen width after 64dp is removed. For
                    // example, on a 1080px-wide screen where 64dp is 192px, this gives (1080 -
                    // 192) / 4 = 222px square cells.
                    RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(itemSize, itemSize);

                    ImageView imageView =  view.findViewById(R.id.imageView);

                    view.setLayoutParams(imageLayoutParams);

                    // Padding cells show no image but still open the comment detail when tapped,
                    // so the whole grid area stays tappable.
                    if (imgJson == null) {
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(CommentHolder.this.getContext(), CommentBankDetailActivity.class);
                                intent.putExtra("data", comment.toString());
                                CommentHolder.this.getContext().startActivity(intent);
                            }
                        });
                        return view;
                    }


                    ImageLoader.loadImage(imageView, imgJson.optString("path"), null, 4);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ArrayList<MediaBean> medias = new ArrayList<MediaBean>();

					    	JSONArray img_array = comment.optJSONArray("img_list");

                            // Uses the unpadded img_list. Its indices match grid positions because
                            // nulls are appended only after the real images; e.g. tapping the
                            // third image passes position 2, and the viewer's list holds only real
                            // images.
                            for (int i = 0; i < img_array.length(); i++) {
                                MediaBean mb = new MediaBean();
                                mb.setType(1);
                                mb.setPath(img_array.optJSONObject(i).optString("path"));
                                medias.add(mb);
                            }

                            Intent intentZoomOut = new Intent(context, PhotoViewerActivity.class);
                            intentZoomOut.putParcelableArrayListExtra("mediaList", medias);
                            intentZoomOut.putExtra("position", position);
                            intentZoomOut.putExtra("isEdit", true);
                            context.startActivity(intentZoomOut);

                        }
                    });


                    return view;
                }
            };

            // The adapter is attached before its data is set. A new adapter on each bind keeps the
            // captured comment tied to this row.
            imageGrid.setAdapter(imgAdapter);
            imgAdapter.setData(paddedImgsJSONArray);



            //已发布的不显示
            if (data.optBoolean("isNoPublish")) {
                //状态 status  2：待审核 3：未通过
                int status = data.optInt("status");

                // Only unpublished comments with status 2 or 3 get a badge, each with its own
                // string and a matching text and stroke color. Every other case hides the badge.
                if (status == 2 || status == 3) {
                    statusText.setVisibility(View.VISIBLE);

                    if (status == 2) {
                        statusText.setText(R.string.cb_wait_approval);
                        statusText.setTextColor(Color.parseColor("#722ED1"));
                        statusText.setBackground(DrawableUtils.createStrokeDrawable(getContext(), 4, Color.WHITE,
                                Color.parseColor("#722ED1"), 2));
                    } else {
                        statusText.setText(R.string.cb_not_pass);
                        statusText.setTextColor(Color.parseColor("#F5222D"));
                        statusText.setBackground(DrawableUtils.createStrokeDrawable(getContext(), 4, Color.WHITE,
                                Color.parseColor("#F5222D"), 2));
                    }


                } else {
                    statusText.setVisibility(View.GONE);
                }

            } else {
                statusText.setVisibility(View.GONE);
            }


            JSONArray starList = data.optJSONArray("starList");
            JSONArray stickerList = data.optJSONArray("stickerList");

            // The bottom bar is shown on every bind, with a tint rounded on its bottom corners.
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.setBackground(DrawableUtils.createDrawable(Color.parseColor("#FBEEFF"),
                    DrawableUtils.getCornerRadii(getContext(), 4, DrawableUtils.CornerPosition.BOTTOM_ALL)));
            //颗粒
            if (starList != null && starList.length() > 0) {
                //颗粒显示


                findViewById(R.id.star_layout).setVisibility(View.VISIBLE);

                // Stars are summed over the "num" of each starList entry; e.g. nums 2 and 3 show
                // "*5". A missing or empty list shows "*0".
                int starCount = 0;
                for (int i = 0; i < starList.length(); i++) {
                    JSONObject jsonObject = starList.optJSONObject(i);

                    starCount += jsonObject.optInt("num");
                }

                starText.setText("*" + starCount);
            } else {
                //统计为0
                starText.setText("*0");
            }

            //贴纸
            stickerText.setVisibility(View.VISIBLE);
            // Stickers are counted by entries, not summed: a three-entry stickerList formats
            // cb_sticker_num with "3".
            if (stickerList != null && stickerList.length() > 0) {
                stickerText.setText(getContext().getString(R.string.cb_sticker_num,  ""+stickerList.length()));
            } else {
                stickerText.setText(getContext().getString(R.string.cb_sticker_num,  "0"));
            }


            // Sends the whole comment, including its unpadded img_list, to the detail screen as a
            // JSON string.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), CommentBankDetailActivity.class);
                    intent.putExtra("data", data.toString());
                    getContext().startActivity(intent);
                }
            });
        }
    }

}
