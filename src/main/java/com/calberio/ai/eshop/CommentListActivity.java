/*
 * Lists the items of one order that can be reviewed, loaded by one request built from the
 * "dataType" and "orderNumber" extras. Pull-to-refresh calls loadCommentList, and onResult2 hands
 * the response's "data" array to the adapter. Each row shows buttons chosen by the item's
 * "status". These open CommentAddActivity in add or edit mode, or a web page for the saved
 * comment. Any RESULT_OK from a started activity reloads the list.
 */
package com.calberio.ai.eshop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.model.AppConfig;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;
import com.utils.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListActivity extends BaseActivity {

    private FullListView listView;
    private CommentGoodsAdapter goodsAdapter;

    /**
     * Shared by the add and edit launches; onActivityResult doesn't check it.
     */
    private static final int REQUEST_COMMENT = 101;

    private int dataType;
    private String orderNumber;

    private void readIntentExtras() {
        // dataType defaults to 0, and orderNumber is null when the extra is absent.
        dataType = getIntent().getIntExtra("dataType", 0);
        orderNumber = getIntent().getStringExtra("orderNumber");
    }

    private void initListView() {
        listView = (FullListView) findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Load-more stays off, so only a refresh loads data and there is no paging.
        listView.setRemoreable(false);
        listView.setOnListener(new FullListView.OnListListener() {
            @Override
            public void onRefresh() {
                loadCommentList();
            }
            @Override
            public void onLoadMore() {
            }
            @Override
            public void onScroll(int scrollY) {
            }
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        goodsAdapter = new CommentGoodsAdapter(this);
        listView.setAdapter(goodsAdapter);
    }

    private void loadCommentList() {
        HashMap<String, Object> params = RequestParams.commentGoodListParams(dataType, orderNumber);
        RequestParams.getInstance(this).startTask(params, this);
    }


    private void initView() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentListActivity.this.finish();
            }
        });
        initListView();
    }



    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        // Ends the refresh state and keeps load-more off whatever the result.
        listView.onRefreshComplete();
        listView.setRemoreable(false);
        removeDialog(DIALOG_LOADING);

        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
        } else {
            JSONObject json = null;
            if (result instanceof JSONObject) {
                json = (JSONObject) result;
            }
            switch (taskType) {
                case TaskType_Comment_Good_List:
                    // Replaces the whole adapter data with the new array.
                    goodsAdapter.setData(json.optJSONArray("data"));
                    break;
            }
        }
    }


    /**
     * Binds each row from the inherited dataArray, one JSON object per position.
     */
    private class CommentGoodsAdapter extends BaseAdapter {

        public CommentGoodsAdapter(Context contexts) {
            super(contexts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; each bind resets every field, visibility and listener, so
            // a recycled row never shows an older item.
            if (convertView == null) {
                convertView = LayoutInflater.from(CommentListActivity.this).inflate(R.layout.item_goods_commment_list, null);
            }
            ImageView goodsImage = convertView.findViewById(R.id.goods_img);
            TextView goodsNameText = convertView.findViewById(R.id.goods_name_tv);
            TextView goodsSpecText = convertView.findViewById(R.id.goods_specif_tv);
            TextView goodsPriceText = convertView.findViewById(R.id.goods_price_tv);
            TextView goodsNumberText = convertView.findViewById(R.id.goods_number_tv);

            JSONObject item = dataArray.optJSONObject(position);
            ImageLoader2.loadImage(item.optString("img"),goodsImage);
            goodsNameText.setText(item.optString("goodsName"));
            goodsSpecText.setText(item.optString("specificationsName"));
            goodsPriceText.setText(item.optString("amount"));
            goodsNumberText.setText("x"+item.optString("number"));

            // Operation
            TextView commentTipsText = convertView.findViewById(R.id.comment_tips_tv);
            TextView commentGoText = convertView.findViewById(R.id.comment_go_tv);
            TextView commentCheckText = convertView.findViewById(R.id.comment_check_tv);
            TextView commentUpdateText = convertView.findViewById(R.id.comment_update_tv);
            commentGoText.setBackground(DrawableUtils.createRoundSolid(CommentListActivity.this.context, Color.parseColor("#F7598F"), 20));
            commentCheckText.setBackground(DrawableUtils.createRoundStroke(CommentListActivity.this.context,20,0,Color.parseColor("#1677ff"),2));
            commentUpdateText.setBackground(DrawableUtils.createRoundSolid(CommentListActivity.this.context, Color.parseColor("#1677ff"), 20));
            commentTipsText.setText(item.optString("commentTips"));
            // Status 1 shows only the write button, 2 shows view and update, 3 shows only view,
            // and any other value hides all three.
            switch (item.optInt("status")) {
                case 1:
                    commentGoText.setVisibility(View.VISIBLE);
                    commentCheckText.setVisibility(View.GONE);
                    commentUpdateText.setVisibility(View.GONE);
                    break;
                case 2:
                    commentGoText.setVisibility(View.GONE);
                    commentCheckText.setVisibility(View.VISIBLE);
                    commentUpdateText.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    commentGoText.setVisibility(View.GONE);
                    commentCheckText.setVisibility(View.VISIBLE);
                    commentUpdateText.setVisibility(View.GONE);
                    break;
                default:
                    commentGoText.setVisibility(View.GONE);
                    commentCheckText.setVisibility(View.GONE);
                    commentUpdateText.setVisibility(View.GONE);
            }
            // The item goes over as a JSON string, which CommentAddActivity parses back into
            // itemData.
            commentGoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CommentListActivity.this.context, CommentAddActivity.class);
                    intent.putExtra("pageType", CommentAddActivity.PAGE_TYPE_ADD);
                    intent.putExtra("data",item.toString());
                    startActivityForResult(intent, REQUEST_COMMENT);
                }
            });
            commentCheckText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CommentListActivity.this.context, CommentWebActivity.class);
                    // The page URL joins the configured base with dataId, the saved comment's id,
                    // the current session token and dataType, so this path reads the item's
                    // "comment" object.
                    String href = AppConfig.appBaseUrlCurrent+"front/page/daily/comment/detail/star_comment_detail.html?dataId="+item.optString("dataId")
                            +"&parentId="+item.optJSONObject("comment").optInt("id")
                            +"&token="+ RequestParams.getInstance(CommentListActivity.this.context).getToken()
                            +"&dataType="+item.optInt("dataType");
                    intent.putExtra("url", href);
                    intent.putExtra("title", getString(R.string.eshop_comment_reply_detail));
                    startActivity(intent);
                }
            });
            commentUpdateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CommentListActivity.this.context, CommentAddActivity.class);
                    // Edit mode reads the item's "comment" object to pre-fill the form.
                    intent.putExtra("pageType", CommentAddActivity.PAGE_TYPE_EDIT);
                    intent.putExtra("data",item.toString());
                    startActivityForResult(intent, REQUEST_COMMENT);
                }
            });

            if (item.optInt("status") ==2) {
                ImageView goodCommentImg;
                goodCommentImg = new ImageView(context);

                JSONArray imgArr = item.optJSONObject("comment").optJSONArray("imgList");
                if (imgArr != null) {
                    for(int i=0; i<imgArr.length(); i++){
                        ImageLoader2.loadImage(imgArr.optString(i), goodCommentImg);
                    }
                }
            }

            return convertView;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful return reloads the whole list behind a loading dialog.
        if (resultCode == RESULT_OK ) {
            showLoading(DIALOG_LOADING);
            loadCommentList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        readIntentExtras();
        initView();
        // Must follow initView, which creates listView.
        listView.refresh();
    }

}
