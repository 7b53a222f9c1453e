/*
 * Shows album photos grouped by date, with each list row holding a grid of that group's photos and
 * videos. setData also flattens every group's photos into one MediaBean list, and the photo viewer
 * uses that list's order to find the clicked item. In select mode each cell gets a check mark
 * whose state is written back into the photo's own JSON as isCheck, so the checked count is
 * rebuilt from the data, and a listener is told after each change. Display flags are plain fields
 * read when cells are drawn.
 */
package com.calberio.ai.aialbum.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.community.widget.NoScrollGridView;
import com.calberio.ai.config.ImageLoader;
import com.calberio.ai.dreamstarter.photoviewer.PhotoViewerActivity;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.utils.widget.BaseAdapter;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumPhotoAdapter extends BaseAdapter {

    /**
     * Used for the grid's column setting when a row view is first made, and for the cell width and
     * approval-label rule each time a cell is drawn.
     */
    private int columnCount = 3;
    /**
     * Appended to fileUrl for grid images and for each MediaBean's path and preview path, while
     * the original path keeps the bare URL.
     */
    private String thumbnailSuffix = "?imageMogr2/thumbnail/480x480";
    /**
     * Flat copy of all groups' photos in display order, rebuilt by buildMediaList and passed to
     * the photo viewer.
     */
    private ArrayList<MediaBean> mediaList;
    private boolean deleteAuth;
    private boolean selectMode;
    private boolean limitSelect;
    /**
     * Upper bound on checked photos, enforced only while limitSelect is on.
     */
    private int maxSelectCount = 50;
    private CheckChangeListener checkListener;

    public AlbumPhotoAdapter(Context context) {
        super(context);
    }

    @Override
    public void setData(JSONArray data) {
        // The media list is rebuilt after the base adapter stores the new groups, so its order
        // matches the data just set.
        super.setData(data);
        buildMediaList();
    }

    public void buildMediaList() {
        // A fresh list is made before the empty check, so empty or null data leaves an empty list
        // instead of the previous entries.
        mediaList = new ArrayList<>();
        if (dataArray == null || dataArray.length() == 0) {
            return;
        }

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject dateJson = dataArray.optJSONObject(i);
            // Each group is expected to carry a photos array. Items are appended group by group,
            // so index n is the n-th photo counted across all groups.
            JSONArray photos = dateJson.optJSONArray("photos");
            for (int j = 0; j < photos.length(); j++) {
                JSONObject json = photos.optJSONObject(j);
                Logger.debug(json.toString());
                int type = json.optInt("fileType");
                MediaBean mediaBean = new MediaBean();

                mediaBean.setId(json.optString("id"));
                // Videos (fileType 2) take videoId as their cover, and every other type takes
                // thumbnail.
                mediaBean.setCover(json.optString(type == 2 ? "videoId" : "thumbnail"));
                mediaBean.setType(type);
                mediaBean.setName(json.optString("fileName"));
                mediaBean.setDuration(json.optString("videoDuration"));
                mediaBean.setPath(json.optString("fileUrl") + thumbnailSuffix);
                mediaBean.setPreviewPath(json.optString("fileUrl") + thumbnailSuffix);
                mediaBean.setOriginalPath(json.optString("fileUrl"));
                // Beans always start unchecked and not original, whatever the JSON holds.
                mediaBean.setCheckedIndex(0);
                mediaBean.setChecked(false);
                mediaBean.setOriginal(false);

                mediaList.add(mediaBean);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoGroupHolder holder;
        // The inner grid and its adapter are made once per row view. A reused row keeps both and
        // only receives new photos further down.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_album_photo, null);
            holder = new PhotoGroupHolder();
            holder.gridView = convertView.findViewById(R.id.gridView);
            holder.gridView.setNumColumns(columnCount);

            // Inside this anonymous BaseAdapter, dataArray means the inner adapter's own field.
            // That field holds one group's photos, set at the end of the outer getView, not the
            // outer list of groups.
            holder.gridView.setAdapter(new BaseAdapter(context) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each cell is inflated anew on every call, so no state from an earlier cell
                    // carries over.
                    View gridItemView = View.inflate(context, R.layout.item_album_photo_grid, null);
                    final JSONObject photo = dataArray.optJSONObject(position);

                    // Cells are square: screen width minus 32dp, divided by the column count. For
                    // example, a 1080px screen at density 3 gives (1080 - 96) / 3 = 328px.
                    int width = (ScreenUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 32)) / columnCount;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
                    ImageView imageView = gridItemView.findViewById(R.id.imageView);
                    gridItemView.setLayoutParams(params);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finds the clicked photo's place in the flat media list by id. An id
                            // that is not found gives 0, so the viewer opens at the first item.
                            int postion = indexOfMediaId(photo.optString("id"));
                            Logger.debug("postion= " + postion);
                            Intent intent = new Intent(context, PhotoViewerActivity.class);
                            // Large lists are cut to a range around the clicked item before being passed on
                            if (mediaList.size() > 500) {
                                // The window starts 250 items before the click, clamped at 0. With
                                // 1200 items and a click at 1000, start is 750 and finish is
                                // min(1250, 1200) = 1200. With a click at 100, start is 0 and
                                // finish stays 250, giving items 0 to 249.
                                int start = postion - 250 < 0 ? 0 : postion - 250;
                                int finish = 250;
                                if (start != 0) {
                                    finish = start + 500 > mediaList.size() ? mediaList.size() : start + 500;
                                }
                                Logger.debug("start = " + start + "  end = " + finish);
                                List<MediaBean> tempList = mediaList.subList(start, finish);
                                // subList is a view of mediaList, so it is copied into an
                                // ArrayList before being put into the intent.
                                ArrayList<MediaBean> arrayList = new ArrayList<>(tempList);
                                intent.putParcelableArrayListExtra("mediaList", arrayList);

                                // The position is found again inside the window by id: in the
                                // 750-to-1200 example the item clicked at 1000 lands at 250. If no
                                // id matches, 0 is kept.
                                int index = 0;
                                for (int i = 0; i < arrayList.size(); i++) {
                                    if (arrayList.get(i).getId().equals(photo.optString("id"))) {
                                        index = i;
                                        break;
                                    }
                                }
                                intent.putExtra("position", index);
                            } else {
                                intent.putParcelableArrayListExtra("mediaList", mediaList);
                                intent.putExtra("position", postion);
                            }

                            // The clicked photo's approval state and the AI-album flag are sent to
                            // the viewer along with the list.
                            intent.putExtra("approvalState", photo.optInt("approvalState"));
                            intent.putExtra("isAiAlbum", true);
                            context.startActivity(intent);
                        }
                    });
                    String imgUrl;

                    TextView durationTv = gridItemView.findViewById(R.id.duration_tv);
                    // fileType 1 loads the file URL with the thumbnail suffix and hides the
                    // duration label. Any other type loads the thumbnail field and shows the video
                    // duration on a translucent rounded background.
                    if (photo.optInt("fileType") == 1) {
                        imgUrl = photo.optString("fileUrl") + thumbnailSuffix;
                        durationTv.setVisibility(View.GONE);
                    } else {
                        imgUrl = photo.optString("thumbnail");
                        durationTv.setText(photo.optString("videoDuration"));
                        durationTv.setVisibility(View.VISIBLE);
                        Drawable drawable = DrawableUtils.createSolidRadiusBackground(context, Color.parseColor("#50000000"), DensityUtils.dp2px(context, 2));
                        durationTv.setBackground(drawable);
                    }
                    ImageLoader.loadImage(imageView, imgUrl, null, 4);

                    View dotView = gridItemView.findViewById(R.id.dot_view);
                    dotView.setBackground(DrawableUtils.createRoundBackground(context, 6, Color.RED, Color.WHITE, 0));

                    final ImageView checkView = gridItemView.findViewById(R.id.iv_check);
                    if (selectMode) {
                        checkView.setVisibility(View.VISIBLE);
                        // The icon reflects the isCheck value stored on the photo's JSON, which
                        // defaults to unchecked.
                        if (photo.optBoolean("isCheck", false)) {
                            checkView.setImageResource(R.drawable.icon_ds_checked);
                        } else {
                            checkView.setImageResource(R.drawable.icon_ds_check);
                        }
                        checkView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The limit is checked only when a photo is being turned on,
                                    // so unchecking always goes through.
                                    if (limitSelect && !photo.optBoolean("isCheck", false)) {
                                        // AlbumPhotoAdapter.this is needed to reach the outer list
                                        // of groups, because a plain dataArray here would mean
                                        // this cell's own group.
                                        JSONArray groups = AlbumPhotoAdapter.this.dataArray;
                                        int checkCount = 0;
                                        for (int i = 0; i < groups.length(); i++) {
                                            JSONObject json = groups.optJSONObject(i);
                                            JSONArray photos = json.optJSONArray("photos");
                                            if (photos != null) {
                                                for (int j = 0; j < photos.length(); j++) {
                                                    JSONObject photoJson = photos.optJSONObject(j);
                                                    if (photoJson.optBoolean("isCheck")) {
                                                        checkCount++;
                                                    }
                                                }
                                            }
                                        }

                                        // With maxSelectCount at 50 and 50 photos already checked,
                                        // a further check is refused with a toast showing the
                                        // count, and nothing changes.
                                        if (checkCount >= maxSelectCount) {
                                            ToastUtils.showToast(context.getString(R.string.album_check_max, "" + checkCount));
                                            return;
                                        }
                                    }
                                    // The new state is written into the photo's JSON, the same
                                    // object the count above walks, so later counts and redraws
                                    // see it.
                                    photo.put("isCheck", !photo.optBoolean("isCheck", false));
                                    if (photo.optBoolean("isCheck", false)) {
                                        checkView.setImageResource(R.drawable.icon_ds_checked);
                                    } else {
                                        checkView.setImageResource(R.drawable.icon_ds_check);
                                    }

                                    // The listener fires after the icon is updated, on both
                                    // checking and unchecking.
                                    if (checkListener != null) {
                                        checkListener.onCheckChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        checkView.setVisibility(View.GONE);
                    }

                    // Runs after the select-mode branch and overrides it: the check mark is hidden
                    // unless the adapter has delete rights, selection is limited, or the photo
                    // itself carries deleteAuth.
                    if (!deleteAuth && !limitSelect && !photo.optBoolean("deleteAuth")) {
                        checkView.setVisibility(View.GONE);
                    }

                    TextView approvalTv = gridItemView.findViewById(R.id.approval_tv);
                    Drawable mask = DrawableUtils.createCornerMask(Color.parseColor("#B55DCE"),
                            DrawableUtils.createCornerDrawable(context, 4, DrawableUtils.CornerPosition.TOP_RIGHT));
                    approvalTv.setBackground(mask);
                    // The approval label and the half-transparent image appear only for
                    // approvalState 1, outside select mode, and with exactly three columns.
                    if (photo.optInt("approvalState") == 1 && !selectMode && columnCount == 3) {
                        approvalTv.setVisibility(View.VISIBLE);
                        imageView.setAlpha(0.5f);
                    } else {
                        approvalTv.setVisibility(View.GONE);
                        imageView.setAlpha(1.0f);
                    }
                    return gridItemView;
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (PhotoGroupHolder) convertView.getTag();
        }

        // Each outer row is one date group: its createDate heads the row and its photos array
        // becomes the grid's data.
        JSONObject photoGroup = dataArray.optJSONObject(position);
        JSONArray photos = photoGroup.optJSONArray("photos");

        TextView dateTv = convertView.findViewById(R.id.create_time_tv);
        dateTv.setText(photoGroup.optString("createDate"));

        BaseAdapter adapter = (BaseAdapter) holder.gridView.getAdapter();
        adapter.setData(photos);

        return convertView;
    }

    /**
     * Linear search by id over the flat media list. It returns 0 both for the first item and for
     * an id that is missing.
     */
    public int indexOfMediaId(String id) {
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i).getId().equals(id)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Holds the grid so that a reused row view can reach its inner adapter through the view's tag.
     */
    static class PhotoGroupHolder {
        NoScrollGridView gridView;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Only this setter triggers a redraw. The other flags take effect the next time cells are
        // drawn.
        notifyDataSetChanged();
    }

    public void setDeleteAuth(boolean deleteAuth) {
        this.deleteAuth = deleteAuth;
    }

    public void setLimitSelect(boolean limitSelect) {
        this.limitSelect = limitSelect;
    }

    public void setColumnCount(int columnCount) {
        // Grids that already exist keep the column count they were built with, while cell width
        // and the approval rule read the new value on the next draw.
        this.columnCount = columnCount;
    }

    public void setCheckListener(CheckChangeListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * Called after any photo's check state flips, whether it was checked or unchecked.
     */
    public interface CheckChangeListener {
        void onCheckChanged();
    }
}
