/*
 * Binds one album item JSON object to a grid cell. It picks the image URL by file type, shows a
 * duration badge for non-photo items, shows a check icon while the item is in check mode, and
 * marks approved items with a badge and a dimmed image. setData reads the showApproval, selectable
 * and deletable flags and the listener on every bind, so callers set them through the setters
 * before binding. Taps on the image and on the check icon both reach the same listener with the
 * data position, and the receiver tells them apart by the view.
 */
package com.calberio.ai.aialbum.adapter.viewholder;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.config.ImageLoader;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import com.utils.DensityUtils;

import org.json.JSONObject;

public class AlbumNewPhotoViewHolder extends RecyclerViewHolder<JSONObject> {

    private ImageView photoView;
    private TextView durationView;
    private TextView approvalView;

    private ImageView checkView;
    private View dotView;
    /**
     * Appended to a photo's fileUrl to request a 480x480 thumbnail; other file types use their own
     * thumbnail field instead.
     */
    private String thumbnailSuffix = "?imageMogr2/thumbnail/480x480";

    private OnItemClickListener listener;
    private boolean showApproval;
    private boolean selectable;
    private boolean deletable;

    public AlbumNewPhotoViewHolder(ViewGroup viewGroup) {
        super(viewGroup, R.layout.item_album_new_photo_grid);
        photoView = (ImageView) findViewById(R.id.imageView);
        durationView = (TextView) findViewById(R.id.duration_tv);
        dotView = findViewById(R.id.dot_view);
        checkView = (ImageView) findViewById(R.id.iv_check);
        approvalView = (TextView) findViewById(R.id.approval_tv);
    }

    @Override
    public void setData(JSONObject object) {
        super.setData(object);

        String uri;
        // Only fileType 1 takes the photo branch; any other value, including a missing key (optInt
        // gives 0), is shown with the thumbnail and duration fields.
        if (object.optInt("fileType") == 1) {
            uri = object.optString("fileUrl") + thumbnailSuffix;
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            durationView.setVisibility(View.INVISIBLE);
        } else {
            uri = object.optString("thumbnail");
            durationView.setText(object.optString("videoDuration"));
            durationView.setVisibility(View.VISIBLE);
            durationView.setBackground(DrawableUtils.createRoundDrawable(getContext(),
                    Color.parseColor("#50000000"), DensityUtils.dpToPx(getContext(), 2)
            ));
        }

        ImageLoader.loadImage(photoView, uri, null, 4);

        // listener and getDataPosition are read at click time, so a listener set after binding
        // still receives clicks with the holder's current position.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onItemClick(view, getDataPosition());
            }
        });

        dotView.setBackground(DrawableUtils.createDotDrawable(getContext(), 6, Color.RED, Color.WHITE, 0));

        // 选择模式
        final boolean checkStatus = object.optBoolean("isCheckStatus");
        // isCheckStatus and isCheck are read from the bound object itself; a missing isCheckStatus
        // reads as false and hides the check icon.
        if (checkStatus) {
            checkView.setVisibility(View.VISIBLE);
            if (object.optBoolean("isCheck", false)) {
                checkView.setImageResource(R.drawable.icon_ds_checked);
            } else {
                checkView.setImageResource(R.drawable.icon_ds_check);
            }

            checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onItemClick(view, getDataPosition());
                }
            });
        } else checkView.setVisibility(View.GONE);

        // Runs after the check-mode branch and overrides it: with neither flag set on the holder
        // and no deleteAuth on the item, the icon stays hidden even in check mode.
        if (!selectable && !deletable && !object.optBoolean("deleteAuth"))
            checkView.setVisibility(View.GONE);

        approvalView.setBackground(DrawableUtils.createCornerDrawable(Color.parseColor("#B55DCE"),
                DrawableUtils.getCornerRadii(getContext(), 4, DrawableUtils.CornerPosition.TOP_RIGHT)
        ));

        // All three conditions are needed for the badge, and the image is dimmed to half alpha;
        // the else branch resets alpha to 1 because a reused holder keeps the alpha of its
        // previous item.
        if (object.optInt("approvalState") == 1 && !checkStatus && showApproval) {
            approvalView.setVisibility(View.VISIBLE);
            photoView.setAlpha(0.5f);
        } else {
            approvalView.setVisibility(View.INVISIBLE);
            photoView.setAlpha(1.0f);
        }
    }

    public void setShowApproval(boolean showApproval) {
        this.showApproval = showApproval;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the clicked view and the data position for both image and check-icon taps.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
