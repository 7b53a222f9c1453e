/*
 * Lets a user write or edit a review for one ordered item. The item arrives as a JSON string extra
 * and fills the header views; in edit mode its nested "comment" object also pre-fills the star
 * rating, the text and the image list. A horizontal media strip collects pictures from the camera
 * or the system gallery through PictureSelector. On submit, a non-empty strip is first sent to
 * Base64UploadActivity, and the list it returns replaces the strip data before submitComment
 * builds the request. Both network calls come back to onResult2, which either renders the
 * suggestion tags or finishes with RESULT_OK.
 */
package com.calberio.ai.eshop;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.cos.Base64UploadActivity;
import com.calberio.ai.dreamstarter.adapter.MediaGridAdapter;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.widget.PictureDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.DateUtils;
import com.model.ApiTask;
import com.model.RequestParams;
import com.utils.PictureSelectorHelper;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAddActivity extends BaseActivity  {

    private ImageView goodsImage;
    private TextView goodsNameText;
    private TextView goodsSpecText;
    private TextView goodsPriceText;
    private TextView goodsNumberText;

    private RatingBar ratingBar;
    /**
     * Whole-star rating, kept in step by the rating bar listener and read by submitComment; 0
     * means nothing chosen and blocks submission.
     */
    private int starRating;
    private EditText contentEdit;
    private LinearLayout likeLayout;
    private TextView submitButton;

    /**
     * Order item parsed from the "data" extra; the header, submitComment (dataId,
     * eshopOrderItemId, dataType) and, in edit mode, its "comment" object all read from it.
     */
    private JSONObject itemData;
    /**
     * Suggestions from the server; each entry's "isCheck" flag is written in place by tag clicks
     * and by the edit-mode restore, and read when the request is built.
     */
    private JSONArray guessLikeList;
    private PictureDialog pictureDialog;

    public static final int PAGE_TYPE_ADD = 1;
    public static final int PAGE_TYPE_EDIT = 2;
    /**
     * PAGE_TYPE_ADD or PAGE_TYPE_EDIT; edit mode pre-fills the form and adds the saved comment id
     * to the submit request.
     */
    private int pageType;

    private MediaGridAdapter mediaAdapter;
    private ArrayList<MediaBean> mediaList;
    private RecyclerView mediaRecycler;
    /**
     * Cap on strip items, handed to the adapter and used to choose single or multiple gallery
     * selection.
     */
    private int maxSelectNum = 9;


    /**
     * Turns picker results into MediaBeans and appends them to the adapter's list, so existing
     * items stay. Type 2 marks video and 1 marks image, the same 1 used for restored URLs in
     * loadIntentData; any other MIME type is skipped. For example, an image, a video and an audio
     * file give two appended beans.
     */
    private void addLocalMedia(ArrayList<LocalMedia> list) {
        runOnUiThread(()->{
            List<MediaBean> addMediaList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                LocalMedia item = list.get(i);
                int mediaType;
                if (PictureMimeType.isHasVideo(item.getMimeType())) {
                    mediaType = 2;
                } else if (PictureMimeType.isHasImage(item.getMimeType())) {
                    mediaType = 1;
                } else {
                    continue;
                }
                MediaBean mediaBean = new MediaBean();
                mediaBean.setLocalMedia(item);
                mediaBean.setMediaType(mediaType);
                mediaBean.setFileName(item.getFileName());
                mediaBean.setDuration(DateUtils.formatDurationTime(item.getDuration()));
                addMediaList.add(mediaBean);
            }
            mediaAdapter.getData().addAll(addMediaList);
            mediaAdapter.notifyDataSetChanged();
        });
    }


    private void loadIntentData() {
        // Falls back to add mode when the extra is absent.
        pageType = getIntent().getIntExtra("pageType", PAGE_TYPE_ADD);
        try{
            // A parse failure is only printed, so itemData is left unset.
            itemData = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ImageLoader2.loadImage(itemData.optString("img"),goodsImage);
        goodsNameText.setText(itemData.optString("goodsName"));
        goodsSpecText.setText(itemData.optString("specificationsName"));
        goodsPriceText.setText(itemData.optString("amount"));
        // The quantity gets an "x" prefix, e.g. number 2 shows "x2".
        goodsNumberText.setText("x"+itemData.optString("number"));

        if (pageType == PAGE_TYPE_ADD) {
            requestGuessLikeList();
        } else { // edit
            JSONObject comment = itemData.optJSONObject("comment");
            // The saved rating goes into both the field and the bar, so submit sees it even if the
            // bar is never touched; optInt gives 0 when the key is missing.
            starRating = comment.optInt("starRating");
            ratingBar.setRating(starRating);
            contentEdit.setText(comment.optString("content"));

            // 渲染图片
            JSONArray imgArr = comment.optJSONArray("imgList");
            // Only images are restored, as beans that carry a url and no LocalMedia.
            if (imgArr!=null && imgArr.length()>0) {
                ArrayList<MediaBean> imgList = new ArrayList<>();
                for(int i=0; i< imgArr.length(); i++){
                    String imgItem = imgArr.optString(i);
                    MediaBean mediaBean = new MediaBean();
                    mediaBean.setMediaType(1);
                    mediaBean.setUrl(imgItem);
                    // The file name is the text after the last slash, e.g. ".../a/b.jpg" gives
                    // "b.jpg"; with no slash, lastIndexOf returns -1 and the whole string is kept.
                    mediaBean.setFileName(imgItem.substring(imgItem.lastIndexOf("/")+1, imgItem.length()));
                    imgList.add(mediaBean);
                }
                mediaAdapter.getData().addAll(imgList);
                mediaAdapter.notifyDataSetChanged();
            }

            // 推荐评价
            requestGuessLikeList();
        }
    }


    /**
     * Builds the horizontal strip over mediaList with the adapter in deletable-add mode. Add taps
     * open the picture dialog, and item taps open the viewer.
     */
    private void initMediaRecycler() {
        mediaRecycler = findViewById(R.id.recycler);
        mediaRecycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        RecyclerView.ItemAnimator itemAnimator = mediaRecycler.getItemAnimator();
        // Turns off change animations so notifyDataSetChanged updates don't cross-fade the items.
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        int divide = DensityUtils.dp2px(context,8);
        mediaRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // The first item is padded on all four sides and later items skip the left side,
                // because the previous item's right padding already covers it. This gives equal
                // 8dp gaps.
                if (parent.getChildAdapterPosition(view) == 0){
                    outRect.set(divide, divide,divide,divide);
                } else {
                    outRect.set(0, divide,divide,divide);
                }
            }
        });
        mediaList = new ArrayList<>();
        mediaAdapter = new MediaGridAdapter(context, mediaList);
        mediaAdapter.setMaxCount(maxSelectNum);
        mediaAdapter.setMode(MediaGridAdapter.MODE_DELETABLE_ADD);
        // The item size is a third of the screen width after four gaps, e.g. a width of 1080px
        // with divide 24px gives (1080 - 96) / 3 = 328px.
        mediaAdapter.setSizeOptions(true, (ScreenUtils.getScreenWidth(this) - (divide * 4) ) / 3);
        mediaRecycler.setAdapter(mediaAdapter);
        mediaAdapter.setOnItemClickListener(new MediaGridAdapter.ItemClickListener() {
            @Override
            public void onAddClick() {
                showPictureDialog();
            }
            @Override
            public void onItemClick(View view, int position) {
                // The viewer gets the whole current list plus the tapped position.
                Intent intent;
                intent = new Intent(context, PhotoViewerActivity.class);
                intent.putParcelableArrayListExtra("mediaList", getSelectedMedia());
                intent.putExtra("position", position);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_alpha,R.anim.activity_close_alpha);
            }
        });

    }


    /**
     * The reply comes to onResult2 as TaskType_Comment_Guess_Like_List, which also clears this
     * loading dialog.
     */
    private void requestGuessLikeList() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.commentGuessLikeListParams();
        RequestParams.getInstance(this).startTask(params, this);
    }


    /**
     * Checks the form before building the request. A zero rating, or text shorter than 10
     * characters, shows a notice and returns without sending anything.
     */
    private void submitComment() {
        String content = contentEdit.getText().toString();
        String dataId = itemData.optString("dataId");
        String eshopOrderItemId = itemData.optString("eshopOrderItemId");
        int dataType = itemData.optInt("dataType");
        if (starRating == 0) {
            openNoticeLink(getString(R.string.ehosp_comment_input_rating));
            return ;
        }
        // Length counts every character, spaces included, so 9 is rejected and 10 is accepted.
        if (TextUtils.isEmpty(content) || content.length()<10) {
            openNoticeLink(getString(R.string.ehosp_comment_input_tips));
            return;
        }

        // 封装图片
        String imgIdStr = "";
        // Joins the media ids with commas and drops the trailing one, e.g. ids 5 and 7 give "5,7,"
        // and then "5,7". Through onActivityResult the list here is the one the upload screen
        // returned.
        if (!getSelectedMedia().isEmpty()) {
            for (MediaBean mediaBean:getSelectedMedia()) {
                imgIdStr += mediaBean.getMediaId()+",";
            }
            if (!TextUtils.isEmpty(imgIdStr)) {
                imgIdStr = imgIdStr.substring(0, imgIdStr.length()-1);
            }
        }
        // 封装推荐评价
        String guessLikeIdStr = "";
        // Same join for the checked suggestion ids; the result stays empty when nothing is checked
        // or the list never loaded.
        if (guessLikeList != null) {
            for(int i=0; i<guessLikeList.length(); i++){
                if (guessLikeList.optJSONObject(i).optBoolean("isCheck")) {
                    guessLikeIdStr += guessLikeList.optJSONObject(i).optString("id")+",";
                }
            }
            if (!TextUtils.isEmpty(guessLikeIdStr)) {
                guessLikeIdStr = guessLikeIdStr.substring(0, guessLikeIdStr.length()-1);
            }
        }
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.commentReplyParams(content, dataId, dataType, eshopOrderItemId, "",  starRating, "0", guessLikeIdStr, imgIdStr);
        // Edit mode reuses the same request and only adds params_id, the saved comment's id.
        if (pageType == PAGE_TYPE_EDIT) {
            params.put("params_id", itemData.optJSONObject("comment").optInt("id"));
        }
        // The response comes back to onResult2 as TaskType_Comment_Reply.
        RequestParams.getInstance(this).startTask(params, this);
    }


    /**
     * 功能：打开相机
     */
    private void openCamera() {
        // Image-only capture; results go through addLocalMedia, and cancelling does nothing.
        PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setLanguage(PictureSelectorHelper.getLanguage(context))
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        addLocalMedia(result);
                    }
                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * 功能：打开系统相册
     */
    private void openGallery() {
        // 系统相册选择
        PictureSelector.create(this)
                .openSystemGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.MULTIPLE)
                .setSelectionMode(maxSelectNum - mediaAdapter.getData().size() > 1 ? SelectModeConfig.MULTIPLE : SelectModeConfig.SINGLE)
                .forSystemResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Gallery picks are appended the same way. The second setSelectionMode
                        // call above replaces the first: selection is multiple only while more
                        // than one slot is left, e.g. 7 of 9 used leaves 2 (multiple), while 8
                        // used leaves 1 (single).
                        addLocalMedia(result);
                    }
                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * The dialog is created once and reused. Item 1 opens the camera, item 2 the gallery, and item
     * 3 dismisses the dialog.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(this);
            pictureDialog.setOnPictureItemClickListener(new PictureDialog.OnPictureItemClickListener() {
                @Override
                public void onItemClick(int id) {
                    if (id == R.id.dialog_item1) {
                        openCamera();
                    } else if (id == R.id.dialog_item2) {
                        openGallery();
                    } else if (id == R.id.dialog_item3){
                        pictureDialog.dismissDialog();
                    }
                }
            });
        }
        pictureDialog.showDialog();
    }


    /**
     * Sends the current media list to the upload screen. Its result comes back in onActivityResult
     * under Base64UploadActivity.REQUEST_CODE, which then submits.
     */
    private void uploadMedia() {

        Intent intent = new Intent(context, Base64UploadActivity.class);
        intent.putExtra("isUpLoadfileDialy", true);
        intent.putExtra("mediaList", getSelectedMedia());
        startActivityForResult(intent, Base64UploadActivity.REQUEST_CODE);
        overridePendingTransition(R.anim.activity_open_alpha,R.anim.activity_close_alpha);
    }


    /**
     * Binds views and listeners and creates the media adapter; loadIntentData depends on all of
     * these, so this must run first.
     */
    private void initView() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentAddActivity.this.finish();
            }
        });
        goodsImage = findViewById(R.id.goods_img);
        goodsNameText = findViewById(R.id.goods_name_tv);
        goodsSpecText = findViewById(R.id.goods_specif_tv);
        goodsPriceText = findViewById(R.id.goods_price_tv);
        goodsNumberText = findViewById(R.id.goods_number_tv);

        ratingBar = findViewById(R.id.ratingbar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                // The cast drops any fraction, e.g. 3.5 becomes 3.
                starRating = (int)rating;
            }
        });

        contentEdit = findViewById(R.id.content_edit);
        likeLayout = findViewById(R.id.like_layout);

        float roundMaxValue = DensityUtils.dp2px(this, 25);
        submitButton = findViewById(R.id.submit_btn);
        submitButton.setBackground(DrawableUtils.createGradient(new int[]{0xFFEF9420,0xFFE88406},
                new float[]{roundMaxValue,roundMaxValue,roundMaxValue,roundMaxValue,roundMaxValue,roundMaxValue,roundMaxValue,roundMaxValue}));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without media the comment is sent at once. With media the upload runs first, and
                // submitComment runs only when the upload returns RESULT_OK, so form checks happen
                // after the upload.
                if (getSelectedMedia().isEmpty()) {
                    submitComment();
                } else {
                    uploadMedia();
                }
            }
        });

        initMediaRecycler();
    }


    /**
     * Returns the adapter's own list, so changes to it change the strip; a fresh empty list is
     * returned when the adapter holds none.
     */
    public ArrayList<MediaBean> getSelectedMedia() {
        if (mediaAdapter.getData() == null) {
            return new ArrayList<>();
        }
        return mediaAdapter.getData();
    }


    /**
     * First marks the saved ids as checked (edit mode only, since only that item carries
     * "comment"), then rebuilds one tag per suggestion. Ids are matched as ints, e.g. 12 in
     * guessLikeIdList checks the entry whose "id" is 12.
     */
    public  void renderGuessLikeTags() {
        if (guessLikeList != null) {
            JSONObject comment = itemData.optJSONObject("comment");
            JSONArray comGuessIdArr = comment != null ? comment.optJSONArray("guessLikeIdList") : null;
            if (comGuessIdArr != null) {
                for(int i=0; i<comGuessIdArr.length(); i++){
                    for(int j=0; j<guessLikeList.length(); j++){
                        if (comGuessIdArr.optInt(i) == guessLikeList.optJSONObject(j).optInt("id")){
                            try {
                                guessLikeList.optJSONObject(j).put("isCheck", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // 初始化
            likeLayout.removeAllViews();
            for(int i=0; i< guessLikeList.length(); i++){
                TextView tag = new TextView(this);
                tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                tag.setPadding(DensityUtils.dp2px(this,10),DensityUtils.dp2px(this,2),DensityUtils.dp2px(this,10),DensityUtils.dp2px(this,2));
                tag.setBackground(DrawableUtils.createRoundStroke(context,25,0, Color.parseColor("#949494"),1));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0,0,DensityUtils.dp2px(this,5),0);
                tag.setLayoutParams(layoutParams);
                tag.setTextColor(Color.parseColor("#949494"));
                tag.setText(guessLikeList.optJSONObject(i).optString("content"));

                // Checked tags use an orange stroke and text, unchecked ones grey; this overrides
                // the grey default set just above.
                if (guessLikeList.optJSONObject(i).optBoolean("isCheck")) {
                    tag.setBackground(DrawableUtils.createRoundStroke(context,25,0,Color.parseColor("#DB8526"),1));
                    tag.setTextColor(Color.parseColor("#DB8526"));
                }  else {
                    tag.setBackground(DrawableUtils.createRoundStroke(context,25,0, Color.parseColor("#949494"),1));
                    tag.setTextColor(Color.parseColor("#949494"));
                }
                // A copy of the index that the click listener can capture.
                int position = i;
                tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Flips the flag stored in guessLikeList itself, which submitComment
                            // reads later, then repaints only this tag.
                            guessLikeList.optJSONObject(position).put("isCheck", !guessLikeList.optJSONObject(position).optBoolean("isCheck"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (guessLikeList.optJSONObject(position).optBoolean("isCheck")) {
                            tag.setBackground(DrawableUtils.createRoundStroke(context,25,0,Color.parseColor("#DB8526"),1));
                            tag.setTextColor(Color.parseColor("#DB8526"));
                        }  else {
                            tag.setBackground(DrawableUtils.createRoundStroke(context,25,0, Color.parseColor("#949494"),1));
                            tag.setTextColor(Color.parseColor("#949494"));
                        }
                    }
                });

                likeLayout.addView(tag);
            }
        }
    }


    /**
     * Clears both loading dialogs before branching. An Error is shown as a message; a null result
     * does nothing.
     */
    @Override
    public void onResult2(ApiTask.TaskType taskType, Object result) {
        super.onResult2(taskType, result);
        removeDialog(DIALOG_LOADING);
        removeDialog(DIALOG_LOADING_FINISHABLE);

        if (result instanceof Error) {
            showMessageDialog(((Error) result).getMessage(), null, null);
        }
        else if (result != null) {
            JSONObject json = null;
            if (result instanceof JSONObject) {
                json = (JSONObject) result;
            }
            switch (taskType) {
                case TaskType_Comment_Reply:
                    removeDialog(DIALOG_LOADING);
                    // RESULT_OK makes the list screen reload.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case TaskType_Comment_Guess_Like_List:
                    removeDialog(DIALOG_LOADING);
                    // Replaces any earlier list; if "data" is missing it becomes null and
                    // renderGuessLikeTags draws nothing.
                    guessLikeList = json.optJSONArray("data");
                    renderGuessLikeTags();
                    break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code matches the one used in uploadMedia. The returned list replaces the
        // adapter data before submitting.
        if (resultCode == RESULT_OK && requestCode == Base64UploadActivity.REQUEST_CODE) {
            ArrayList<MediaBean> mediaList = data.getParcelableArrayListExtra("mediaList");
            mediaAdapter.setData(mediaList);
            submitComment();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry and pans the window so a focused field stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_comment_add);

        // initView must come first, because loadIntentData writes into its views and adapter.
        initView();
        loadIntentData();
    }

}
