/*
 * Lists a detail screen's related items in a recycler view, where each item's JSON type number
 * picks one of two holders. RelatedVideoHolder shows a title, detail text and a Glide-loaded
 * image, and on click opens the item's url in WebViewActivity. RelatedFileHolder shows a file
 * name, a formatted size and an icon chosen by isImageFile. On click it shows images in an
 * ImageViewerPopup and hands other files to the system as a VIEW intent. When the context is a
 * SuperPlayerActivity, the player is paused while the popup shows and resumed on dismiss.
 */
package com.calberio.ai.vod.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calberio.ai.R;
import com.calberio.ai.WebViewActivity;
import com.calberio.ai.photoview.ImageViewerPopup;
import com.calberio.ai.vod.SuperPlayerActivity;
import com.tencent.qcloud.tuicore.util.FileUtil;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utils.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import com.utils.widget.ycrefreshviewlib.holder.RecyclerViewHolder;

import org.json.JSONObject;

import com.utils.DensityUtils;

public class VodDetailRelatedAdapter extends RecyclerArrayAdapter<JSONObject> {

    public VodDetailRelatedAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gives the video layout and 2 the file layout. Any other value, including the 0
        // that getViewType returns for a missing item or key, also gets the video layout.
        if (viewType == 1) {
            return new RelatedVideoHolder(parent, R.layout.item_vod_related);
        }
        else if (viewType == 2) {
            return new RelatedFileHolder(parent, R.layout.item_vod_file);
        }
        return new RelatedVideoHolder(parent, R.layout.item_vod_related);
    }

    /**
     * Matches by substring after lowercasing, not only at the end, so "Photo.JPG" and "a.png.txt"
     * both count as images but "scan.gif" does not. The .jpeg check is needed because .jpg is not
     * a substring of it.
     */
    public boolean isImageFile(String fileName) {
        fileName = fileName.toLowerCase();
        if (fileName.contains(".png")) {
            return true;
        }
        if (fileName.contains(".jpg")) {
            return true;
        }
        if (fileName.contains(".jpeg")) {
            return true;
        }
        return false;
    }

    @Override
    public int getViewType(int position) {
        // A null item or a missing "type" key gives 0, which OnCreateViewHolder treats as a video
        // row.
        JSONObject item = getItem(position);
        if (item != null) return item.optInt("type");
        return 0;
    }

    public class RelatedVideoHolder extends RecyclerViewHolder<JSONObject> {

        ImageView thumbnail;
        TextView titleView;
        TextView detailView;
        public RelatedVideoHolder(ViewGroup itemView, int resId) {
            super(itemView, resId);
            thumbnail = (ImageView) findViewById(R.id.imageView);
            titleView = (TextView) findViewById(R.id.title_tv);
            detailView = (TextView) findViewById(R.id.resume_tv);
        }

        @Override
        public void setData(JSONObject data) {
            titleView.setText(data.optString("title"));
            detailView.setText(data.optString("detail"));
            // Glide shows bg_banner_null when loading fails (error) or the model is null
            // (fallback).
            Glide.with(getContext())
                    .load(data.optString("image"))
                    .error(R.drawable.bg_banner_null)
                    .fallback(R.drawable.bg_banner_null)
                    .into(thumbnail);

            // The background is set again on every bind because holders are reused. The last
            // argument converts 1dp to pixels for the current screen density.
            itemView.setBackground(DrawableUtils.createRoundRectDrawable(getContext(), 5, -1, Color.parseColor("#55CCCCCC"), DensityUtils.dpToPx(getContext(), 1.0F)));
            // The listener captures this bind's data, so binding a reused holder replaces it with
            // a listener for the new item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra("url", data.optString("url"));
                    getContext().startActivity(intent);
                }
            });
        }
    }

    public class RelatedFileHolder extends RecyclerViewHolder<JSONObject> {

        ImageView thumbnail;
        TextView titleView;
        TextView detailView;
        public RelatedFileHolder(ViewGroup itemView, int resId) {
            super(itemView, resId);
            thumbnail = (ImageView) findViewById(R.id.imageView);
            titleView = (TextView) findViewById(R.id.title_tv);
            detailView = (TextView) findViewById(R.id.resume_tv);
        }

        @Override
        public void setData(JSONObject data) {
            final String fileName = data.optString("file_name");
            titleView.setText(fileName);
            detailView.setText(FileUtil.formatFileSize(data.optLong("size")));
            // The icon only marks image versus other file; the actual image is not loaded here.
            boolean imgFile = isImageFile(fileName);
            if (imgFile) {
                thumbnail.setImageResource(R.drawable.file_upload_jpg);
            }
            else {
                thumbnail.setImageResource(R.drawable.file_upload_doc);
            }

            itemView.setBackground(DrawableUtils.createRoundRectDrawable(getContext(), 5, -1, Color.parseColor("#55CCCCCC"), DensityUtils.dpToPx(getContext(), 1.0F)));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Recomputed from the same captured file name, so the click action always
                    // matches the icon chosen at bind time.
                    boolean imgFile = isImageFile(fileName);
                    if (!imgFile) {
                        // Any failure, such as no installed app handling the URI, is caught and
                        // shown as a toast instead of ending the app.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(data.optString("file_url"));
                            intent.setData(uri);
                            getContext().startActivity(intent);
                        }
                        catch (Exception e) {
                            ToastUtils.show("無效地址");
                            e.printStackTrace();
                        }
                    } else {
                        ImageViewerPopup imageViewerPopup = new ImageViewerPopup(getContext(), 0);
                        imageViewerPopup.setUrl(data.optString("file_url"));
                        // Set before show so the player is resumed however the popup is closed.
                        imageViewerPopup.setDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                if (getContext() instanceof SuperPlayerActivity) {
                                    ((SuperPlayerActivity) getContext()).resumeActivity();
                                }
                            }
                        });
                        imageViewerPopup.show(view);
                        // The player is paused only after the viewer is shown. A context that is
                        // not a SuperPlayerActivity skips both the pause and the resume.
                        if (getContext() instanceof SuperPlayerActivity) {
                            ((SuperPlayerActivity) getContext()).pauseActivity();
                        }
                    }
                }
            });
        }
    }
}
