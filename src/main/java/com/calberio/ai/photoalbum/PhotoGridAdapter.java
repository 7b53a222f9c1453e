/*
 * Shows one album's PhotoInfo list as grid cells: a cropped image with a CheckBox over its top
 * corner. The ticked photos are kept in selectedPhotos. A tap on a cell calls toggle, which
 * changes PhotoInfo.selected and the map together. It then redraws the grid so the boxes follow
 * the flags, and reports the new count to the optional listener. The limit counts this adapter's
 * ticks plus the shared PhotoUtils.selectedPaths, so photos picked elsewhere use up room here.
 */
package com.calberio.ai.photoalbum;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One album's photos with a tick each. A tap ticks or unticks the photo; ticking beyond
 * PhotoUtils.maxSelection, counting the paths already picked, sends message 0 to the handler
 * instead.
 */
public class PhotoGridAdapter extends BaseAdapter {
    public interface OnSelectionChangeListener {
        /**
         * count is the size of selectedPhotos only; the paths in PhotoUtils.selectedPaths are not
         * included.
         */
        void onSelectionChanged(int count);
    }

    /** The ticked photos by id, in the order they were ticked. */
    public final Map<String, PhotoInfo> selectedPhotos = new LinkedHashMap<>();
    private final Activity activity;
    private final List<PhotoInfo> photos;
    /**
     * Receives message 0 when the limit refuses a tick; it may be null, and then a refused tick
     * happens silently.
     */
    private final Handler handler;
    private OnSelectionChangeListener listener;

    public PhotoGridAdapter(Activity activity, List<PhotoInfo> photos, Handler handler) {
        this.activity = activity;
        this.photos = photos;
        this.handler = handler;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public PhotoInfo getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Ticks or unticks a photo, within the limit. */
    void toggle(PhotoInfo photo) {
        // Unticking is always allowed, even when the limit is reached.
        if (photo.selected) {
            photo.selected = false;
            selectedPhotos.remove(photo.id);
        } else if (selectedPhotos.size() + PhotoUtils.selectedPaths.size() >= PhotoUtils.maxSelection) {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            return;
        } else {
            photo.selected = true;
            selectedPhotos.put(photo.id, photo);
        }
        // A redraw is needed because the CheckBox only shows PhotoInfo.selected when getView binds
        // it.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(selectedPhotos.size());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout cell = (FrameLayout) convertView;
        if (cell == null) {
            // A cell's height is a quarter of the grid's width, for example 180 px on a 720 px
            // grid. The height is set only when the cell is built, and 180 px is used before
            // layout.
            int side = parent.getWidth() > 0 ? parent.getWidth() / 4 : 180;
            cell = new FrameLayout(activity);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            CheckBox tick = new CheckBox(activity);
            // The box cannot be clicked itself, so taps reach the cell's listener and go through
            // toggle. This keeps the flag, the map and the limit in step.
            tick.setClickable(false);
            cell.addView(tick, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        PhotoInfo photo = getItem(position);
        // The content Uri is preferred over the file path when the photo has one.
        Glide.with(activity).load(photo.uri != null ? photo.uri : photo.path).into((ImageView) cell.getChildAt(0));
        ((CheckBox) cell.getChildAt(1)).setChecked(photo.selected);
        // The listener is set again on every bind, because a recycled cell must toggle the photo
        // now at its position, not the one it first showed.
        cell.setOnClickListener(v -> toggle(photo));
        return cell;
    }
}
