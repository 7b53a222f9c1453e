/*
 * Renders one feed entry, held as a JSONObject in a JSONArray, into a list cell: author header,
 * text, like/collect/comment/view counters, up to three cover images, and either a plain card, a
 * lesson-grouped timeline row or a draft card. Like and collect taps change the item's JSON in
 * place, send a request through RequestParams, then call bind again on the same position so the
 * cell redraws from the changed data. The bottom menu leads to edit, publish, delete or
 * un-collect; publish, delete and collect results are announced on EventBus. Edits hand the item
 * to DreamStarterAddDynamicActivity through the static LessonCache.courseInfo rather than the
 * Intent. setCollectMode must be called before bind, because bind reads the flag for menu
 * visibility.
 */
package com.calberio.ai.dreamstarter.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.calendar.dialog.CommonBottomMenuDialog;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.dreamstarter.DreamStarterAddDynamicActivity;
import com.calberio.ai.dreamstarter.DreamStarterDynamicDetailActivity;
import com.calberio.ai.dreamstarter.util.LessonCache;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utilslibrary.widget.BaseCellHolder;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call to bind recomputes the whole cell from the item, so every visibility, margin and
 * background changed by one branch is reset explicitly by another branch.
 */
public class DreamStarterDynamicCell extends BaseCellHolder {

    /**
     * Shown while a publish or delete request runs and dismissed in that request's result
     * callback.
     */
    private LoadingDialog loadingDialog;
    /**
     * Key whose presence on a grouped item shows the lesson-name header above it. Only presence is
     * checked, not the value.
     */
    public static final String ITEMS_TITLE = "items_title";
    /**
     * When true, the menu icon is always shown and the menu offers only un-collecting.
     */
    private boolean collectMode;
    private int screenWidth;
    /**
     * Recomputed at the start of every bind from screenWidth and gapPx, then used to size the
     * cover images.
     */
    private int cellWidth;  //封面的宽
    /**
     * 16dp converted to pixels; used both as card margin and in the cover-width arithmetic.
     */
    int gapPx = DensityUtils.dp2px(context, 16.0F);

    /**
     * A vt of 0 selects the default cell layout; any other value is passed on unchanged as the
     * layout resource.
     */
    public DreamStarterDynamicCell(Context context, int vt) {
        super(context, vt == 0 ? R.layout.listcell_dreamstarter_dynamic : vt);
        screenWidth = ScreenUtils.getScreenWidth(context);
        loadingDialog = new LoadingDialog(context);
    }

    /**
     * Reads the item at position directly, so position must be a valid index holding an object.
     * The click handlers keep jsonArray and position so they can redraw this same row after
     * changing its data.
     */
    public void bind(JSONArray jsonArray, int position) {

        final JSONObject item = jsonArray.optJSONObject(position);

        // Reset to white on every bind because the draft branch below replaces this background
        // with grey.
        LinearLayout dynamicLayout = itemView.findViewById(R.id.dynamic_layout);
        dynamicLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.WHITE, 8));

        //计算封面图的宽
        if (item.optBoolean("isGroup")) {
            // Drafts use the full card width. Other grouped rows lose one more gap, which leaves
            // room for the timeline column. For example, with screenWidth 1080 and gapPx 48, a
            // draft or plain card gets 984 and a grouped row gets 936.
            if (item.optBoolean("isDraft")) {
                cellWidth = screenWidth - gapPx * 2;
            } else {
                cellWidth = screenWidth - gapPx * 3;
            }
        } else {
            cellWidth = screenWidth - gapPx * 2;
        }

        //头像
        ImageView userHeadImg = itemView.findViewById(R.id.user_head_img);
        //用户名
        TextView userNameTv = itemView.findViewById(R.id.user_name_tv);
        //提交日期
        TextView createTimeTv = itemView.findViewById(R.id.create_time_tv);
        //menu
        ImageView memuImg = itemView.findViewById(R.id.memu_img);
        //动态内容
        final TextView addContentTv = itemView.findViewById(R.id.content_tv);
        ImageLoader2.loadImage(item.optString("userHeadImg"), userHeadImg, ImageLoader2.STYLE_HEAD);
        userNameTv.setText(item.optString("userName"));
        createTimeTv.setText(item.optString("createTime"));
        // Empty or missing content hides the text view so it takes no space.
        if (TextUtils.isEmpty(item.optString("content"))) {
            addContentTv.setVisibility(View.GONE);
        } else {
            addContentTv.setVisibility(View.VISIBLE);
            addContentTv.setText(item.optString("content"));
        }

        //点赞
        final ImageView likeImg = itemView.findViewById(R.id.like_img);
        final TextView likeTv = itemView.findViewById(R.id.like_tv);
        //评论
        TextView commentTv = itemView.findViewById(R.id.comment_tv);
        //浏览
        TextView viewTv = itemView.findViewById(R.id.view_tv);
        //收藏
        final ImageView collectImg = itemView.findViewById(R.id.collect_img);
        final TextView collectTv = itemView.findViewById(R.id.collect_tv);

        likeTv.setText(item.optString("likesNum"));
        commentTv.setText(item.optString("commentNum"));
        viewTv.setText(item.optString("viewNum"));
        collectTv.setText(item.optString("collectNum"));

        // The like and collect flags arrive as ints, where 1 means set. The captured values fix
        // what the next tap does until bind runs again.
        final boolean liked = item.optInt("isLike") == 1;
        final boolean collected = item.optInt("isCollect") == 1;
        if (liked) {
            likeImg.setImageResource(R.drawable.icon_ds_like_pre);
            likeTv.setTextColor(Color.parseColor("#00B3F5"));
        } else {
            likeImg.setImageResource(R.drawable.icon_ds_like_nor);
            likeTv.setTextColor(Color.parseColor("#9C9C9C"));
        }
        if (collected) {
            collectImg.setImageResource(R.drawable.icon_ds_collect_pre);
            collectTv.setTextColor(Color.parseColor("#00B3F5"));
        } else {
            collectImg.setImageResource(R.drawable.icon_ds_collect_nor);
            collectTv.setTextColor(Color.parseColor("#9C9C9C"));
        }
        // Toggles the like state locally before the server replies, so the count shown changes at
        // once whatever the request's outcome.
        likeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int likesNum = item.optInt("likesNum");
                    if (liked) {
                        // Un-liking when the count is already below 1 does nothing, so the count
                        // never goes negative.
                        if (likesNum < 1) {
                            return;
                        }
                        item.put("likesNum", item.optInt("likesNum") - 1);
                        item.put("isLike", 0);
                        callSendLike(item.optString("id"), false);
                    } else {
                        item.put("likesNum", item.optInt("likesNum") + 1);
                        item.put("isLike", 1);
                        callSendLike(item.optString("id"), true);
                    }
                    // Rebinding re-reads the changed item and installs new listeners that capture
                    // the new liked value.
                    bind(jsonArray, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        // Works like the like toggle but sends both activityId and id. Unlike the like request,
        // its result posts a collect event.
        collectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int collectNum = item.optInt("collectNum");

                    //把动态收藏或取消收藏
                    if (collected) {
                        // Same guard as for likes: an un-collect at a count below 1 is ignored.
                        if (collectNum < 1) {
                            return;
                        }
                        item.put("collectNum", item.optInt("collectNum") - 1);
                        item.put("isCollect", 0);
                        callSendCollect(item.optString("activityId"), item.optString("id"), false);
                    } else {
                        item.put("collectNum", item.optInt("collectNum") + 1);
                        item.put("isCollect", 1);
                        callSendCollect(item.optString("activityId"), item.optString("id"), true);
                    }
                    bind(jsonArray, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        //封面
        RelativeLayout coverLayout = itemView.findViewById(R.id.cover_layout);
        ImageView cover1Img = itemView.findViewById(R.id.cover1_img);
        ImageView cover2Img = itemView.findViewById(R.id.cover2_img);
        ImageView cover3Img = itemView.findViewById(R.id.cover3_img);
        TextView resourcesNumTv = itemView.findViewById(R.id.resources_num_tv);
        resourcesNumTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#55000000"), 4));
        // May be null. The badge block below relies on the resulting exception to hide the badge
        // in that case.
        final JSONArray coverImgList = item.optJSONArray("coverImgList");
            try {
                // The badge shows how many resources are not among the covers. For example,
                // resourcesNum 5 with 3 covers shows "+2", and 0 or fewer hides the badge.
                int plus = item.optInt("resourcesNum") - coverImgList.length();
                if (plus > 0) {
                    resourcesNumTv.setVisibility(View.VISIBLE);
                    resourcesNumTv.setText("+" + plus);
                } else {
                    resourcesNumTv.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                resourcesNumTv.setVisibility(View.GONE);
            }

        // The cover count picks the layout: one large image, two side by side, or one large image
        // with two small ones. Covers beyond the third are not drawn.
        if (coverImgList != null && coverImgList.length() != 0) {

            coverLayout.setVisibility(View.VISIBLE);
            if (coverImgList.length() == 1) {
                cover1Img.setVisibility(View.VISIBLE);
                cover2Img.setVisibility(View.GONE);
                cover3Img.setVisibility(View.GONE);
                // Uses a 4:3 ratio, with division done before multiplying. For example, cellWidth
                // 984 gives 984 x 738.
                cover1Img.setLayoutParams(new RelativeLayout.LayoutParams(cellWidth, cellWidth / 4 * 3));
                ImageLoader2.loadImage(coverImgList.optString(0), cover1Img);
            } else if (coverImgList.length() == 2) {
                cover1Img.setVisibility(View.VISIBLE);
                cover2Img.setVisibility(View.VISIBLE);
                cover3Img.setVisibility(View.GONE);
                // Each image is half the width with a 4:3 ratio. For example, 984 gives 492 x 369,
                // since 984/8 = 123 and 123 * 3 = 369.
                int width = cellWidth / 2;
                int height = cellWidth / 8 * 3;
                // cover2's existing params are changed rather than replaced, so the RelativeLayout
                // position rules from the layout are kept. cover1 gets fresh params with no rules.
                RelativeLayout.LayoutParams cover2LP = (RelativeLayout.LayoutParams)cover2Img.getLayoutParams();
                cover2LP.height = height;
                cover2LP.width = width;
                cover1Img.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                cover2Img.setLayoutParams(cover2LP);
                ImageLoader2.loadImage(coverImgList.optString(0), cover1Img);
                ImageLoader2.loadImage(coverImgList.optString(1), cover2Img);
            } else if (coverImgList.length() >= 3) {
                cover1Img.setVisibility(View.VISIBLE);
                cover2Img.setVisibility(View.VISIBLE);
                cover3Img.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams cover2LP = (RelativeLayout.LayoutParams)cover2Img.getLayoutParams();
                // The width is split in elevenths: 8/11 for the large image and 3/11 for each
                // small one. For example, 984/11 truncates to 89, giving a large image of 712 x
                // 534 and small images of 267 x 267.
                cover2LP.width = cellWidth / 11 * 3;
                cover2LP.height = cellWidth / 11 * 3;
                RelativeLayout.LayoutParams cover3LP = (RelativeLayout.LayoutParams)cover3Img.getLayoutParams();
                cover3LP.width = cellWidth / 11 * 3;
                cover3LP.height = cellWidth / 11 * 3;
                cover1Img.setLayoutParams(new RelativeLayout.LayoutParams(cellWidth / 11 * 8, cellWidth / 11 * 6));
                cover2Img.setLayoutParams(cover2LP);
                cover3Img.setLayoutParams(cover3LP);
                ImageLoader2.loadImage(coverImgList.optString(0), cover1Img);
                ImageLoader2.loadImage(coverImgList.optString(1), cover2Img);
                ImageLoader2.loadImage(coverImgList.optString(2), cover3Img);
            }
        } else {
            coverLayout.setVisibility(View.GONE);
        }

        memuImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击 底部菜单
                showOptionsMenu(item);
            }
        });

        // The menu is shown in collect mode, or when the item grants edit rights through
        // editDynamicAuth == 1.
        if (collectMode) {
            memuImg.setVisibility(View.VISIBLE);
        } else if (item.optInt("editDynamicAuth") == 1) {
            memuImg.setVisibility(View.VISIBLE);
        } else {
            memuImg.setVisibility(View.GONE);
        }

        // True only for the final row of the whole list. It controls the bottom margin, while the
        // item's own isLast flag below controls the timeline lines.
        final boolean isLast = jsonArray.length() - 1 == position;
        if (item.optBoolean("isGroup")) {
            RelativeLayout lessonLayout = itemView.findViewById(R.id.lesson_layout);
            RelativeLayout dateLayout = itemView.findViewById(R.id.date_layout);
            View dynamicLine = itemView.findViewById(R.id.dynamic_line);
            TextView lessonTagTv = itemView.findViewById(R.id.lesson_tag_tv);
            TextView draftTagTv = itemView.findViewById(R.id.draft_tag_tv);
            RelativeLayout draftEditLayout = itemView.findViewById(R.id.draft_edit_layout);
            TextView draftEditTv = itemView.findViewById(R.id.draft_edit_tv);
            LinearLayout browseLayout = itemView.findViewById(R.id.browse_layout);

            // Grouped rows show the time in the timeline column instead, so the header time is
            // hidden.
            createTimeTv.setVisibility(View.GONE);

            // A draft returns early, so the status handling and the detail-page click listener
            // further down never apply to drafts.
            if (item.optBoolean("isDraft")) {   //草稿
                lessonLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
                dynamicLine.setVisibility(View.GONE);
                LinearLayout.LayoutParams dynamicLP = (LinearLayout.LayoutParams)dynamicLayout.getLayoutParams();
                dynamicLP.setMargins(0, gapPx, 0, 0);
                dynamicLayout.setLayoutParams(dynamicLP);
                dynamicLayout.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#EDF0F5"), 8));
                lessonTagTv.setVisibility(View.VISIBLE);
                lessonTagTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#EDEDED"), 50));
                lessonTagTv.setText(item.optString("lessonName"));
                draftTagTv.setVisibility(View.VISIBLE);
                draftTagTv.setBackground(DrawableUtils.createRoundRectDrawable(context, Color.parseColor("#EDEDED"), 50));
                draftEditLayout.setVisibility(View.VISIBLE);
                browseLayout.setVisibility(View.GONE);
                draftEditTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the whole draft to the edit screen through the shared static.
                        // pageType 2 is the same value the menu's edit action uses.
                        LessonCache.courseInfo = item;
                        Intent intent = new Intent(context, DreamStarterAddDynamicActivity.class);
                        intent.putExtra("pageType", 2);
                        context.startActivity(intent);
                    }
                });
                // Cleared because a recycled view may still hold the detail listener set for a
                // published item.
                itemView.setOnClickListener(null);
                return;
            } else {        //分组
                lessonLayout.setVisibility(View.VISIBLE);
                dateLayout.setVisibility(View.VISIBLE);
                dynamicLine.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams dynamicLP = (LinearLayout.LayoutParams)dynamicLayout.getLayoutParams();
                // Clears the top margin a draft may have left on this recycled view.
                dynamicLP.setMargins(0, 0, 0, 0);
                dynamicLayout.setLayoutParams(dynamicLP);
                lessonTagTv.setVisibility(View.GONE);
                draftTagTv.setVisibility(View.GONE);
                draftEditLayout.setVisibility(View.GONE);
                browseLayout.setVisibility(View.VISIBLE);

                View lessonDotView = itemView.findViewById(R.id.lesson_dot_view);
                View timeDotView = itemView.findViewById(R.id.time_dot_view);
                lessonDotView.setBackground(DrawableUtils.createStrokeRoundRectDrawable(context, 8, Color.parseColor("#99C81F"), Color.parseColor("#7EB900"), 5));
                timeDotView.setBackground(DrawableUtils.createStrokeRoundRectDrawable(context, 8, Color.parseColor("#F1F5FA"), Color.parseColor("#2EC2EF"), 5));
                TextView timeTv = itemView.findViewById(R.id.time_tv);
                timeTv.setText(item.optString("createTime"));
                TextView lessonNameTv = itemView.findViewById(R.id.lesson_name_tv);
                // Only rows carrying ITEMS_TITLE show the lesson name, so the header appears once
                // per lesson group.
                if (item.has(ITEMS_TITLE)) {
                    lessonLayout.setVisibility(View.VISIBLE);
                    lessonNameTv.setText(item.optString("lessonName"));
                } else {
                    lessonLayout.setVisibility(View.GONE);
                }
                //是否是最后一个item
                if (item.optBoolean("isLast")) {
                    dynamicLine.setVisibility(View.INVISIBLE);
                    View timeBottomLine = itemView.findViewById(R.id.time_bottom_line);
                    timeBottomLine.setVisibility(View.INVISIBLE);
                } else {
                    dynamicLine.setVisibility(View.VISIBLE);
                    View timeBottomLine = itemView.findViewById(R.id.time_bottom_line);
                    timeBottomLine.setVisibility(View.VISIBLE);
                }

                // Only the final row of the list gets bottom spacing. Other rows have it reset to
                // 0 for recycled views.
                if (isLast) {
                    LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams)dynamicLayout.getLayoutParams();
                    lLayoutParams.bottomMargin = gapPx;
                    dynamicLayout.setLayoutParams(lLayoutParams);
                } else {
                    LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams)dynamicLayout.getLayoutParams();
                    lLayoutParams.bottomMargin = 0;
                    dynamicLayout.setLayoutParams(lLayoutParams);
                }
            }
        } else {
            // Made visible again because a grouped binding of this recycled view may have hidden
            // it.
            createTimeTv.setVisibility(View.VISIBLE);
            // hideView skips ids that are absent, which covers custom layouts passed in through
            // vt.
            hideView(R.id.lesson_layout);
            hideView(R.id.date_layout);
            hideView(R.id.dynamic_line);
            hideView(R.id.lesson_tag_tv);
            hideView(R.id.draft_tag_tv);
            hideView(R.id.draft_edit_layout);
            if (isLast) {
                LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams)dynamicLayout.getLayoutParams();
                // Plain cards get gap margins on the sides and top. Only the last card in the list
                // also gets a bottom margin.
                lLayoutParams.setMargins(gapPx, gapPx, gapPx, gapPx);
                dynamicLayout.setLayoutParams(lLayoutParams);
            } else {
                LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams)dynamicLayout.getLayoutParams();
                lLayoutParams.setMargins(gapPx, gapPx, gapPx, 0);
                dynamicLayout.setLayoutParams(lLayoutParams);
            }
        }


            // Stores the item in LessonCache even when the tap then stops, which happens when
            // isDraft reads as the int 1 or status is not 1.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LessonCache.courseInfo = item;
                    //草稿或已删除的动态不进入详情
                    if (item.optInt("isDraft") == 1) {
                        return;
                    }

                    if (item.optInt("status") != 1) {
                        return;
                    }

                                    Intent intent = new Intent(context, DreamStarterDynamicDetailActivity.class);
                                    intent.putExtra("id", item.optString("id"));
                                    context.startActivity(intent);
                }
            });

        LinearLayout browseLayout = itemView.findViewById(R.id.browse_layout);
        // A status other than 1 replaces the text with the deleted-entry string and hides the
        // covers and counters. This runs last, so it overrides the earlier content and cover
        // settings.
        if (item.optInt("status") != 1) {
            addContentTv.setText(R.string.ds_dynamic_delete);
            addContentTv.setVisibility(View.VISIBLE);
            coverLayout.setVisibility(View.GONE);
            browseLayout.setVisibility(View.GONE);
        } else {
            // Restores cover visibility for recycled views, with the same rule used when the
            // covers were bound.
            coverLayout.setVisibility(coverImgList != null && coverImgList.length() != 0 ? View.VISIBLE : View.GONE);
            browseLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Call this before bind; changing it later has no effect until the next bind.
     */
    public void setCollectMode(boolean collectMode) {
        this.collectMode = collectMode;
    }

    /**
     * Looks the id up in the cell and does nothing when it is not found.
     */
    private void hideView(int id) {
        View view = itemView.findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    //------------------------------------数据-------------------------------------------

    //    1、	点赞功能
    private void callSendLike(String id, boolean isLike) {
        // No callback is passed, so the result is not handled and the optimistic count stays as it
        // is.
        HashMap<String, Object> params = RequestParams.dslaActivityLikeParams(1, id, isLike ? 1 : 0);
        RequestParams.getInstance(context).startTask(params, null);
    }

    //    2、	收藏功能
    private void callSendCollect(String activityId, String id, boolean isCollect) {
        // The constant 1 is passed in the same position as in the like request.
        HashMap<String, Object> params = RequestParams.createActivityCollectParams(activityId, 1, id, isCollect ? 1 : 0);
        RequestParams.getInstance(context).startTask(params, new ApiTask.TaskCallback() {
            @Override
            public void onStart2(ApiTask.TaskType type) {

            }

            @Override
            public void onCancel2(ApiTask.TaskType type) {

            }

            @Override
            public void onResultWithTag(ApiTask.TaskType type, Object data, Object tag) {

            }

            @Override
            public void onResult2(ApiTask.TaskType type, Object data) {
                // Fires on every result, including error results, so listeners can reload
                // collected items.
                EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Collect));
            }

            @Override
            public void onProgress2(ApiTask.TaskType type, int progress, int total) {

            }
        });
    }

    /**
     * isSend true publishes the draft with this id; false deletes the entry. Both share the same
     * result handling.
     */
    private void callSendOrDelete(boolean isSend, String id) {
        loadingDialog.show();
        HashMap<String, Object> params;
        if (isSend) {
            params = RequestParams.dslaActivityDynamicReleaseParams(id);
        } else {
            params = RequestParams.createDynamicDeleteParams(id);
        }
        RequestParams.getInstance(context).startTask(params, new ApiTask.TaskCallback() {
            @Override
            public void onStart2(ApiTask.TaskType type) {

            }

            @Override
            public void onCancel2(ApiTask.TaskType type) {

            }

            @Override
            public void onResultWithTag(ApiTask.TaskType type, Object data, Object tag) {

            }

            @Override
            public void onResult2(ApiTask.TaskType type, Object data) {
                // If the context is gone, nothing further runs, and that includes dismissing the
                // loading dialog.
                if (context == null) {
                    return;
                }
                loadingDialog.dismiss();
                // Errors are shown in a message dialog without listeners, and no event is posted.
                if (data instanceof Error) {
                    showMsgDialog(((Error) data).getMessage(), null, null);
                    return;
                }
                JSONObject result = null;
                if (data instanceof JSONObject) {
                    result = (JSONObject) data;
                }
                if (result == null) {
                    return;
                }
                // Only a JSONObject result posts the edit event, tagged with this class so
                // receivers can tell where it came from. Other result types end silently.
                EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Dynamic_Edit, getClass()));
            }

            @Override
            public void onProgress2(ApiTask.TaskType type, int progress, int total) {

            }
        });
    }

    /**
     * The menu content depends on mode. Collect mode shows only un-collect; otherwise publish
     * appears only for drafts, next to edit and delete.
     */
    private void showOptionsMenu(final JSONObject obj) {
        final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(context, R.layout.dialog_ds_edit);
        if (collectMode) {
            dialog.getDialog().findViewById(R.id.dialog_cancel_collect).setVisibility(View.VISIBLE);
            dialog.getDialog().findViewById(R.id.dialog_send).setVisibility(View.GONE);
            dialog.getDialog().findViewById(R.id.dialog_edit).setVisibility(View.GONE);
            dialog.getDialog().findViewById(R.id.dialog_delete).setVisibility(View.GONE);
        } else if (obj.optBoolean("isDraft")) {
            dialog.getDialog().findViewById(R.id.dialog_send).setVisibility(View.VISIBLE);
        } else {
            dialog.getDialog().findViewById(R.id.dialog_send).setVisibility(View.GONE);
        }
        dialog.setItemSelectListener(new CommonBottomMenuDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int itemId) {
                switch (itemId) {
                    case R.id.dialog_edit:
                        // Shares the item through the static LessonCache before the edit screen
                        // opens.
                        LessonCache.courseInfo = obj;
                        Intent intent1 = new Intent(context, DreamStarterAddDynamicActivity.class);
                        intent1.putExtra("pageType", 2);
                        context.startActivity(intent1);
                        break;
                    case R.id.dialog_send:
                        callSendOrDelete(true, obj.optString("id"));
                        break;
                    case R.id.dialog_delete:
                        // Delete asks for confirmation first, and only the confirm button sends
                        // the request.
                        showMsgDialog(context.getString(R.string.ds_tips8), new MsgDialog.ConfirmListener() {
                            @Override
                            public void onClick() {
                                callSendOrDelete(false, obj.optString("id"));
                            }
                        }, new MsgDialog.CancelListener() {
                            @Override
                            public void onClick() {

                            }
                        });
                        break;
                    case R.id.dialog_cancel_collect:
                        callSendCollect(obj.optString("activityId"), obj.optString("id"), false);
                        break;
                    default:
                        break;
                }
                // The menu closes after every choice, including delete, whose confirmation dialog
                // is a separate dialog.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The dialog can only be closed through its buttons. Null listeners are left unset, and any
     * exception while building or showing it is printed and swallowed.
     */
    protected void showMsgDialog(String content, MsgDialog.ConfirmListener l, MsgDialog.CancelListener cl) {
        try {
            MsgDialog dialog = new MsgDialog(context, null, null, content);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (l != null) {
                dialog.setConfirmListener(l);
            }
            if (cl != null) {
                dialog.setCancelListener(cl);
            }
            dialog.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
