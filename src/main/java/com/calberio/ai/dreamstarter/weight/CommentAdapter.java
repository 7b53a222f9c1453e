/*
 * Binds one comment, a JSON object taken from an array, into a list cell and handles its like,
 * collect and options-menu actions. bindCommentItem reads fields from the JSON and sets margins,
 * text, icons and visibility. It also wires click listeners that change that same JSON object in
 * place, send a request through RequestParams, then rebind the cell so the change shows at once.
 * The options menu leads either to a confirm dialog and a delete request or to an uncollect
 * request. Outcomes are announced on the EventBus, not returned, and two flags set before binding
 * change the margin and menu behavior.
 */
package com.calberio.ai.dreamstarter.weight;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utilslibrary.widget.BaseCellHolder;
import com.utils.widget.DrawableUtils;
import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseCellHolder {

    /**
     * When true, the options icon shows for every comment and the menu shows uncollect while
     * hiding send, edit and delete. When false, the icon depends on editCommentAuth and the menu
     * only hides send and edit.
     */
    private boolean showEditMenu;
    /**
     * When true, no cell gets a top margin. When false, every cell gets a top margin and only the
     * last one gets a bottom margin.
     */
    private boolean noTopMargin;
    /**
     * Created once per holder and reused; it is shown while a delete request runs and dismissed in
     * that request's result callback.
     */
    private LoadingDialog loadingDialog;

    /**
     * A resId of 0 selects the default comment cell layout.
     */
    public CommentAdapter(Context context, int resId) {
        super(context, resId==0?R.layout.listcell_dreamstarter_comment:resId);
        loadingDialog = new LoadingDialog(context);
    }

    /**
     * Delete first asks for confirmation and sends the request only on confirm, while
     * cancel-collect sends an uncollect request directly. The menu dialog is dismissed for every
     * item, including ids not matched here.
     */
    private void onMenuItemClick(JSONObject comment,CommonBottomMenuDialog dialog,int viewId){
        if (viewId == R.id.dialog_delete) {
            showMessageDialog(
                    context.getString(R.string.ds_tips9),
                    new MsgDialog.ConfirmListener() {
                        @Override
                        public void onClick() {
                            // Reads the id when the user confirms, from the same JSON object that
                            // is bound to the cell.
                            deleteComment(comment.optString("id"));
                        }
                    }, new MsgDialog.CancelListener() {
                        @Override
                        public void onClick() {
                        }
                    }
            );
        } else if (viewId == R.id.dialog_cancel_collect) {
            collectActivity(comment.optString("activityId"),comment.optString("id"),false);
        }
        dialog.dismiss();
    }

    /**
     * Builds the collect params from the activity id, the fixed value 2, the comment id and 1 or 0
     * for isCollect. Any result, including an error, posts Event_DS_Collect so listeners can
     * react; the other callbacks do nothing.
     */
    private void collectActivity(String activityId,String commentId,boolean isCollect){
        HashMap<String,Object> map = RequestParams.createActivityCollectParams(activityId, 2, commentId, isCollect ? 1 : 0);
        RequestParams.getInstance(context).startTask(map, new ApiTask.TaskCallback() {
            @Override
            public void onResult2(ApiTask.TaskType taskType, Object result) {
                EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Collect));
            }

            @Override
            public void onStart2(ApiTask.TaskType taskType) {

            }

            @Override
            public void onProgress2(ApiTask.TaskType taskType, int percent, int current) {

            }

            @Override
            public void onCancel2(ApiTask.TaskType taskType) {

            }

            @Override
            public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag) {

            }
        });
    }

    /**
     * The request is sent with a null callback, so no result comes back here; the cell already
     * shows the new state from the local JSON change.
     */
    private void setLikeState(String commentId,boolean isLike){
        HashMap<String,Object> map = RequestParams.dslaActivityLikeParams(2, commentId, isLike ? 1 : 0);
        RequestParams.getInstance(context).startTask(map,null);
    }

    /**
     * Shows the loading dialog before sending the delete request. The result callback dismisses it
     * and shows an Error's message in a dialog with no listeners. A JSONObject result posts
     * Event_DS_Comment_Edit with the callback object's own Class as the extra argument.
     */
    private void deleteComment(String commentId){
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.createActivityCommentDeleteParams(commentId);
        RequestParams.getInstance(context).startTask(params, new ApiTask.TaskCallback() {
            @Override
            public void onResult2(ApiTask.TaskType taskType, Object result) {
                // The callback does nothing at all when context is null.
                if (context != null) {
                    loadingDialog.dismiss();
                    if (result instanceof Error) {
                        showMessageDialog(((Error) result).getMessage(), null, null);
                        return;
                    }
                    // A result that is neither an Error nor a JSONObject is dropped without
                    // posting an event.
                    JSONObject json = result instanceof JSONObject ? (JSONObject) result : null;
                    if (json != null){
                        EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Comment_Edit,getClass()));
                    }
                }
            }

            @Override
            public void onStart2(ApiTask.TaskType taskType) {

            }

            @Override
            public void onProgress2(ApiTask.TaskType taskType, int percent, int current) {

            }

            @Override
            public void onCancel2(ApiTask.TaskType taskType) {

            }

            @Override
            public void onResultWithTag(ApiTask.TaskType taskType, Object result, Object tag) {

            }
        });
    }

    /**
     * Builds a new bottom menu from dialog_ds_edit on each tap and sets item visibility from
     * showEditMenu before showing it. The lambda captures this comment and this dialog, so the
     * chosen item acts on the comment whose icon was tapped.
     */
    private void showOptionsMenu(JSONObject comment) {
        CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(context,R.layout.dialog_ds_edit);
        if (showEditMenu){
            dialog.getDialog().findViewById(R.id.dialog_cancel_collect).setVisibility(View.VISIBLE);
            dialog.getDialog().findViewById(R.id.dialog_send).setVisibility(View.GONE);
            dialog.getDialog().findViewById(R.id.dialog_edit).setVisibility(View.GONE);
            dialog.getDialog().findViewById(R.id.dialog_delete).setVisibility(View.GONE);
        }else {
            dialog.getDialog().findViewById(R.id.dialog_send).setVisibility(View.GONE);
            dialog.getDialog().findViewById(R.id.dialog_edit).setVisibility(View.GONE);
        }
        dialog.setItemSelectListener(viewId -> onMenuItemClick(comment,dialog,viewId));
        dialog.show();
    }

    /**
     * Fills the cell from comments[position] and installs listeners that capture that array, index
     * and JSON object. The liked and collected flags are fixed for each binding. Each tap
     * therefore calls this method again with the same arguments, which re-reads the changed JSON
     * and replaces the listeners so the next tap toggles the other way.
     */
    public void bindCommentItem(JSONArray comments, int position) {
        JSONObject comment = comments.optJSONObject(position);
        LinearLayout contentLayout = (LinearLayout) itemView.findViewById(R.id.content_layout);
        contentLayout.setBackground(DrawableUtils.createRoundBackground(context, Color.WHITE, 8));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        // Margins are 16dp converted to pixels. With three comments and noTopMargin false,
        // positions 0 and 1 get left, top and right margins, and position 2 also gets a bottom
        // margin.
        int margin16 = DensityUtils.dpToPx(context, 16.0F);
        if (noTopMargin){
            layoutParams.setMargins(margin16, 0, margin16, margin16);
            contentLayout.setLayoutParams(layoutParams);
        }else {
            if (comments.length() - 1 == position){
                layoutParams.setMargins(margin16, margin16, margin16, margin16);
                contentLayout.setLayoutParams(layoutParams);
            }else {
                layoutParams.setMargins(margin16, margin16, margin16, 0);
                contentLayout.setLayoutParams(layoutParams);
            }
        }

        ImageView headImg = (ImageView) itemView.findViewById(R.id.user_head_img);
        TextView userNameTv = (TextView) itemView.findViewById(R.id.user_name_tv);
        TextView createTimeTv = (TextView) itemView.findViewById(R.id.create_time_tv);
        ImageView menuImg = (ImageView) itemView.findViewById(R.id.memu_img);
        TextView contentTv = (TextView) itemView.findViewById(R.id.content_tv);
        ImageLoader2.loadImage(comment.optString("userHeadImg"), headImg, ImageLoader2.STYLE_HEAD);
        userNameTv.setText(comment.optString("userName"));
        createTimeTv.setText(comment.optString("createTime"));
        contentTv.setText(comment.optString("content"));
        TextView descTv = (TextView) itemView.findViewById(R.id.desc_tv);
        TextView teacherNameTv = (TextView) itemView.findViewById(R.id.teacher_name_tv);
        TextView lessonTv = (TextView) itemView.findViewById(R.id.lesson_tv);
        // The source fields are cleared when the source object is absent, because a reused cell
        // could still hold text from an earlier comment.
        JSONObject commentSourcesDto = comment.optJSONObject("commentSourcesDto");
        if (commentSourcesDto != null){
            descTv.setText(commentSourcesDto.optString("content"));
            teacherNameTv.setText(commentSourcesDto.optString("userName"));
            lessonTv.setText(commentSourcesDto.optString("lessonName"));
        }else {
            descTv.setText("");
            teacherNameTv.setText("");
            lessonTv.setText("");
        }
        ImageView likeImg = (ImageView) itemView.findViewById(R.id.like_img);
        TextView likeTv = (TextView) itemView.findViewById(R.id.like_tv);
        TextView viewTv = (TextView) itemView.findViewById(R.id.view_tv);
        ImageView collectImg = (ImageView) itemView.findViewById(R.id.collect_img);
        TextView collectTv = (TextView) itemView.findViewById(R.id.collect_tv);
        likeTv.setText(comment.optString("likesNum"));
        viewTv.setText(comment.optString("viewNum"));
        collectTv.setText(comment.optString("collectNum"));
        // Liked and collected count as set only when the value is exactly 1; a missing key reads
        // as 0.
        boolean liked = comment.optInt("isLike") == 1;//是否已经点赞
        boolean collected = comment.optInt("isCollect") == 1;//是否已经收藏
        if (liked){
            likeImg.setImageResource(R.drawable.icon_ds_like_pre);
            likeTv.setTextColor(Color.parseColor("#00B3F5"));
        }else {
            likeImg.setImageResource(R.drawable.icon_ds_like_nor);
            likeTv.setTextColor(Color.parseColor("#9C9C9C"));
        }
        if (collected){
            collectImg.setImageResource(R.drawable.icon_ds_collect_pre);
            collectTv.setTextColor(Color.parseColor("#00B3F5"));
        }else {
            collectImg.setImageResource(R.drawable.icon_ds_collect_nor);
            collectTv.setTextColor(Color.parseColor("#9C9C9C"));
        }
        //点赞
        likeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Unliking stops when likesNum is below 1, so this path does not push the
                    // count below zero. For example, likesNum 3 with isLike 1 becomes 2 with
                    // isLike 0, and the request goes out without waiting for the server.
                    int likesNum = comment.optInt("likesNum");
                    if (liked) {
                        if (likesNum < 1){
                            return;
                        }
                        comment.put("likesNum",comment.optInt("likesNum") - 1);
                        comment.put("isLike",0);
                        setLikeState(comment.optString("id"),false);
                    }else {
                        comment.put("likesNum",comment.optInt("likesNum") + 1);
                        comment.put("isLike",1);
                        setLikeState(comment.optString("id"),true);
                    }
                    // Rebinding redraws the icon, color and count from the changed JSON and
                    // installs listeners with the new flag.
                    bindCommentItem(comments,position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //收藏
        collectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Follows the same rule as likes: uncollect stops when collectNum is below 1,
                    // and the count changes locally before the request is answered.
                    int collectNum = comment.optInt("collectNum");
                    if (collected) {
                        if (collectNum < 1){
                            return;
                        }
                        comment.put("collectNum",comment.optInt("collectNum") - 1);
                        comment.put("isCollect",0);
                        collectActivity(comment.optString("activityId"),comment.optString("id"),false);
                    }else {
                        comment.put("collectNum",comment.optInt("collectNum") + 1);
                        comment.put("isCollect",1);
                        collectActivity(comment.optString("activityId"),comment.optString("id"),true);
                    }
                    bindCommentItem(comments,position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //弹出更多选项 删除
        menuImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsMenu(comment);
            }
        });
        // With showEditMenu false, the icon appears only when editCommentAuth is 1.
        if (showEditMenu){
            menuImg.setVisibility(View.VISIBLE);
        }else {
            if (comment.optInt("editCommentAuth") == 1){
                menuImg.setVisibility(View.VISIBLE);
            }else {
                menuImg.setVisibility(View.GONE);
            }
        }
        LinearLayout descLayout = (LinearLayout) itemView.findViewById(R.id.desc_layout);
        LinearLayout browseLayout = (LinearLayout) itemView.findViewById(R.id.browse_layout);
        // Any status other than 1, including a missing one, shows the deleted-comment text and
        // hides the source and count rows. Status 1 shows them again, which matters for reused
        // cells.
        if (comment.optInt("status") != 1) {
            contentTv.setText(R.string.ds_comment_delete);
            descLayout.setVisibility(View.GONE);
            browseLayout.setVisibility(View.GONE);
        }else {
            descLayout.setVisibility(View.VISIBLE);
            browseLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes effect at the next bindCommentItem call; cells that are already bound keep their menu
     * until they are rebound.
     */
    public void setShowEditMenu(boolean showEditMenu) {
        this.showEditMenu = showEditMenu;
    }

    /**
     * Like showEditMenu, this is read only during binding, so it must be set before cells are
     * bound.
     */
    public void setNoTopMargin(boolean noTopMargin) {
        this.noTopMargin = noTopMargin;
    }

    /**
     * Shows a centered message dialog that back and outside touches cannot dismiss. Listeners are
     * set only when non-null, and any exception from creating or showing the dialog is printed and
     * swallowed.
     */
    protected  void showMessageDialog(String errorMessage, MsgDialog.ConfirmListener confirmListener, MsgDialog.CancelListener cancelClickListener){
        try {
            MsgDialog noticeDialog = new MsgDialog(context, null, null, errorMessage);
            noticeDialog.setCancelable(false);
            noticeDialog.setCanceledOnTouchOutside(false);
            if(confirmListener!=null) {
                noticeDialog.setConfirmListener(confirmListener);
            }
            if(cancelClickListener!=null) {
                noticeDialog.setCancelListener(cancelClickListener);
            }
            noticeDialog.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
