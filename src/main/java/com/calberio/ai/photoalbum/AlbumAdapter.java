/*
 * Turns a list of AlbumInfo into grid cells built in code: a vertical LinearLayout holding a
 * cropped cover ImageView and a caption TextView. getView reuses a recycled cell when it gets one
 * and only builds the views when it does not. It then loads the album's first photo with Glide and
 * writes the caption from the album's name and count.
 */
package com.calberio.ai.photoalbum;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The device albums grid: each cell shows the album's first photo, its name and photo count.
 */
public class AlbumAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<AlbumInfo> albums;

    public AlbumAdapter(Activity activity, List<AlbumInfo> albums) {
        this.activity = activity;
        this.albums = albums;
    }

    @Override
    public int getCount() {
        // A null list reads as empty, so the grid shows no cells instead of failing.
        return albums == null ? 0 : albums.size();
    }

    @Override
    public AlbumInfo getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout cell = (LinearLayout) convertView;
        // The cover height is a third of the grid's width. For example, a 720 px wide grid gives
        // 240 px covers. Before layout the width is 0, so 240 px is used.
        int side = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;
        if (cell == null) {
            cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView cover = new ImageView(activity);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The height is fixed only when a cell is first built; recycled cells keep the height
            // they were made with.
            cell.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
            cell.addView(new TextView(activity));
        }
        AlbumInfo album = getItem(position);
        ImageView cover = (ImageView) cell.getChildAt(0);
        // An album with no photos clears the cover, so a reused cell does not keep the picture of
        // the album it showed before.
        if (album.photos != null && !album.photos.isEmpty()) {
            PhotoInfo first = album.photos.get(0);
            // The photo's content Uri is preferred, and its file path is used only when it has no
            // Uri.
            Glide.with(activity).load(first.uri != null ? first.uri : first.path).into(cover);
        } else {
            cover.setImageDrawable(null);
        }
        ((TextView) cell.getChildAt(1)).setText(album.name + " (" + album.count + ")");
        return cell;
    }
}
