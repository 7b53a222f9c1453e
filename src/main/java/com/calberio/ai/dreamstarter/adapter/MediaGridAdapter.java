/*
 * Drives a RecyclerView grid of MediaBean items (local picks or remote images and videos) whose
 * cell count, add tile, overlays and tap handling all depend on one mode field. In the normal and
 * deletable modes an add tile follows the items while fewer than maxCount exist; MODE_ADD_FIRST
 * always puts it at position 0, shifting every item index by one; other modes show only items.
 * Selection state lives on the beans themselves as cover flag and number, checked and collected,
 * and taps in the check and numbered modes toggle it here and redraw the grid instead of reaching
 * the click listener. onBindViewHolder reads mode, size options and listeners on each bind, so
 * they are meant to be set before the grid binds.
 */
package com.calberio.ai.dreamstarter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.calberio.ai.R;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.luck.picture.lib.entity.LocalMedia;
import com.utils.widget.DrawableUtils;

import com.utils.DensityUtils;
import com.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MediaViewHolder> {
    /**
     * Values for setMode; each changes the cell count, where the add tile sits, which overlays
     * show and what a tap does.
     */
    public static final int MODE_NORMAL = 0;

    public static final int MODE_CHECK_ONE = 1;

    public static final int MODE_CHECK_MANY = 2;

    public static final int MODE_NUMBERED_ONE = 1;

    public static final int MODE_NUMBERED_MANY = 2;
    //设置最多3个
    public static final int MODE_NUMBERED = 3;

    public static final int MODE_LONG_PRESS = 4;

    public static final int MODE_ADD_FIRST = 5;
    //可删除
    public static final int MODE_DELETABLE = 6;
    //可删除，可添加
    public static final int MODE_DELETABLE_ADD = 7;

    /**
     * Owned by the adapter: the constructor and setData copy the given items into it, while
     * getData hands out this same list.
     */
    private final ArrayList<MediaBean> mediaList = new ArrayList<>();

    private Context context;
    private final LayoutInflater inflater;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    public static final String TAG = "PictureSelector";
    /**
     * Side in pixels of each square cell, applied only when fixedSize is true and the mode is not
     * MODE_ADD_FIRST.
     */
    private int itemSize;
    private boolean fixedSize;
    private int mode;
    /**
     * Limit for the add tile in the normal and deletable modes: once the list holds this many
     * items, the tile is dropped.
     */
    private int maxCount = 9;
    //默认false 显示删除按钮
    private boolean hideDelete;

    public MediaGridAdapter(Context context, List<MediaBean> images) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        mediaList.addAll(images);
    }

    /**
     * Counts beans flagged as cover, which in MODE_NUMBERED are the selected images; used for the
     * limit of three and for numbering.
     */
    private int countSelected() {
        int selected = 0;
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i).isCover())
                selected++;
        }
        return selected;
    }

    /**
     * True only for the slot just past the last item, where the trailing add tile sits.
     */
    private boolean isAddPosition(int position) {
        return position == mediaList.size();
    }


    public ArrayList<MediaBean> getData() {
        return mediaList;
    }

    @Override
    public int getItemCount() {
        // With maxCount 9, four items give five cells (the last is the add tile) and nine items
        // give nine cells with no tile. MODE_ADD_FIRST always adds one leading tile.
        if (mode == MODE_NORMAL || mode == MODE_DELETABLE || mode == MODE_DELETABLE_ADD) {
            return mediaList.size() < maxCount ? mediaList.size() + 1 : mediaList.size();
        } else if (mode == MODE_ADD_FIRST) {
            return mediaList.size() + 1;
        } else {
            return mediaList.size();
        }
    }


    @Override
    public int getItemViewType(int position) {
        if (mode == MODE_NORMAL || mode == MODE_DELETABLE || mode == MODE_DELETABLE_ADD) {
            // Type 1 is the add tile and 2 is a media cell. Both inflate the same layout, so the
            // type only steers binding.
            return isAddPosition(position) ? 1 : 2;
        } else if (mode == MODE_ADD_FIRST && position == 0) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Collects each bean's LocalMedia in list order; a bean without one adds null, so the result
     * has one entry per item.
     */
    public ArrayList<LocalMedia> getLocalMedias() {
        ArrayList<LocalMedia> localMedias = new ArrayList<>();
        if (mediaList != null && mediaList.size() > 0) {
            for (int i = 0; i < mediaList.size(); i++) {
                LocalMedia media = mediaList.get(i).getLocalMedia();
                localMedias.add(media);
            }
        }
        return localMedias;
    }


    public int getMaxCount() {
        return maxCount;
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {

        if (mode == MODE_ADD_FIRST) {
            // Cells are a fifth of the screen width, e.g. 1080px gives 216px squares, whatever
            // setSizeOptions says.
            int size = ScreenUtils.getScreenWidth(context) / 5;
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        } else {
            if (fixedSize) {
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
            }
        }
        // All overlays start hidden because holders are recycled between positions; the branches
        // below show only what this item needs.
        holder.deleteBtn.setVisibility(View.INVISIBLE);
        holder.coverNumTv.setVisibility(View.INVISIBLE);
        holder.coverTv.setVisibility(View.INVISIBLE);
        holder.collectIv.setVisibility(View.INVISIBLE);
        holder.checkIv.setVisibility(View.INVISIBLE);

        if (getItemViewType(position) == 1) {
            // The add tile uses a different icon in MODE_DELETABLE than in every other mode, with
            // the same 4dp rounded crop as the media cells.
            Glide.with(holder.itemView.getContext())
                    .load(mode==MODE_DELETABLE?R.drawable.icon_album_add_pic:R.drawable.icon_msg_add_pic)
                    .centerCrop()
                    .apply(new RequestOptions()
                            .transform(new CenterCrop(),
                                    new RoundedCorners(DensityUtils.dp2px(context,4)))).placeholder(R.color.chat_background_color)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.image);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onAddClick();
                    }
                }
            });
        } else {
            MediaBean media;
            // Item index is position minus one when the add tile leads, e.g. position 3 shows
            // mediaList index 2.
            if (mode == MODE_ADD_FIRST) {
                media = mediaList.get(position - 1);
            } else {
                media = mediaList.get(position);
            }

            // MODE_CHECK_ONE marks the checked flag, while MODE_CHECK_MANY marks the collected
            // flag with the same icons.
            if (mode == MODE_CHECK_ONE) {
                holder.checkIv.setVisibility(View.VISIBLE);
                if (media.isChecked()) {
                    holder.checkIv.setImageResource(R.drawable.icon_ds_checked);
                } else {
                    holder.checkIv.setImageResource(R.drawable.icon_ds_check);
                }
            }

            if (mode == MODE_CHECK_MANY) {
                holder.checkIv.setVisibility(View.VISIBLE);
                if (media.isCollected()) {
                    holder.checkIv.setImageResource(R.drawable.icon_ds_checked);
                } else {
                    holder.checkIv.setImageResource(R.drawable.icon_ds_check);
                }
            }

            if (mode == MODE_NUMBERED) {
                // Shows the cover number (1 to 3) only on selected items; the badge is made
                // visible and then hidden again when the item is not a cover.
                holder.coverNumTv.setBackground(DrawableUtils.roundRect(context, Color.parseColor("#00B3F5"), 20));
                holder.coverNumTv.setVisibility(View.VISIBLE);
                if (media.isCover()) {
                    holder.coverNumTv.setVisibility(View.VISIBLE);
                    holder.coverNumTv.setText("" + media.getCoverNum());
                } else {
                    holder.coverNumTv.setVisibility(View.INVISIBLE);
                }

            }

            // In normal and long-press modes, a cover label and a collected icon follow the bean's
            // flags.
            if (mode == MODE_NORMAL || mode == MODE_LONG_PRESS) {
                if (media.isCover()) {
                    holder.coverTv.setBackground(DrawableUtils.cornerRect(Color.parseColor("#00B3F5"), DrawableUtils.cornerRadii(
                            context, 4, DrawableUtils.CornerPosition.TOP_LEFT)));
                    holder.coverTv.setVisibility(View.VISIBLE);
                } else {
                    holder.coverTv.setVisibility(View.INVISIBLE);
                }

                if (media.isCollected()) {
                    holder.collectIv.setVisibility(View.VISIBLE);
                } else {
                    holder.collectIv.setVisibility(View.INVISIBLE);
                }
            }

            if (mode == MODE_DELETABLE || mode == MODE_DELETABLE_ADD) {
                if (hideDelete) {
                    holder.deleteBtn.setVisibility(View.INVISIBLE);
                } else {
                    holder.deleteBtn.setVisibility(View.VISIBLE);
                    holder.deleteBtn.setOnClickListener(view -> {
                        // The position is read at tap time, not taken from this bind, so a delete
                        // after earlier removals takes the right item; the size check drops taps
                        // on stale or out-of-range cells.
                        int position1 = holder.getAbsoluteAdapterPosition();
                        if (position1 != RecyclerView.NO_POSITION && mediaList.size() > position1) {
                            mediaList.remove(position1);
                            // The full rebind also brings the trailing add tile back once the
                            // count falls below maxCount.
                            notifyDataSetChanged();
                        }
                    });
                }
            }

            if (mode == MODE_ADD_FIRST) {
                if (media.isCover()) {
                    holder.coverTv.setBackground(DrawableUtils.cornerRect(Color.parseColor("#00B3F5"), DrawableUtils.cornerRadii(
                            context, 4, DrawableUtils.CornerPosition.TOP_LEFT)));
                    holder.coverTv.setVisibility(View.VISIBLE);
                } else {
                    holder.coverTv.setVisibility(View.INVISIBLE);
                }

                holder.deleteBtn.setVisibility(View.VISIBLE);
                holder.deleteBtn.setOnClickListener(view -> {
                    int position1 = holder.getAbsoluteAdapterPosition();
                    // Adapter positions are one ahead of list indexes here, so position1 - 1 is
                    // the item removed.
                    if (position1 != RecyclerView.NO_POSITION && mediaList.size() + 1 > position1) {
                        mediaList.remove(position1 - 1);

                        // If no cover is left after the removal, the first remaining image (type
                        // 1) becomes cover number 1; with no images left, none is chosen.
                        if(countSelected()==0){
                            for(int i=0;i<mediaList.size();i++){
                                if(mediaList.get(i).getType()==1){
                                    mediaList.get(i).setCover(true);
                                    mediaList.get(i).setCoverNum(1);
                                    break;
                                }
                            }
                        }

                        // Renumbers the remaining covers, e.g. after removing cover 1 of covers 1
                        // and 2, the other goes from 2 to 1.
                        refreshSelectedNumbers();

                        notifyDataSetChanged();
                    }
                });
            }

            holder.durationTv.setBackground(DrawableUtils.cornerRect(Color.parseColor("#55000000"),
                    DrawableUtils.cornerRadii(context, 4, DrawableUtils.CornerPosition.ALL)));
            // The source is picked in order: a local pick's available path, else the image URL for
            // type 1, else the thumbnail URL, which is what videos use.
            String path;
            LocalMedia localMedia = media.getLocalMedia();
            if (localMedia != null) {
                path = localMedia.getAvailablePath();
            } else if (media.getType() == 1) {
                path = media.getImageUrl();
            } else {
                path = media.getThumbUrl();
            }
            // Type 2 items show their duration text; every other type removes the label from
            // layout (GONE).
            if (media.getType() == 2) {
                holder.durationTv.setVisibility(View.VISIBLE);
                holder.durationTv.setBackground(DrawableUtils.roundRect(context, Color.parseColor("#55000000"), 20));
                holder.durationTv.setText(media.getDuration());
            } else {
                holder.durationTv.setVisibility(View.GONE);
            }

            Glide.with(holder.itemView.getContext())
                    .load(path)
                    .centerCrop()
                    .apply(new RequestOptions()
                            .transform(new CenterCrop(),
                                    new RoundedCorners(DensityUtils.dp2px(context, 4)))).placeholder(R.color.chat_background_color)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.image);

            // Clicks are wired only when an item listener is set, so the selection toggles below
            // also need one to be set.
            if (itemClickListener != null) {
                MediaBean finalMedia = media;
                holder.itemView.setOnClickListener(view -> {
                    int position1 = holder.getAbsoluteAdapterPosition();
                    // Normal and deletable modes report the adapter position, which equals the
                    // list index because their add tile trails the items.
                    if (mode == MODE_NORMAL || mode == MODE_DELETABLE || mode == MODE_DELETABLE_ADD) {
                        itemClickListener.onItemClick(view, position1);
                    } else if (mode == MODE_ADD_FIRST) {
                        // Reports the position from this bind minus one, the list index of this
                        // item.
                        itemClickListener.onItemClick(view,position-1);
                    } else {
                        // The remaining modes never call the listener; they change the bean and
                        // redraw.
                        if (mode == MODE_NUMBERED) {
                            // Only images (type 1) can be numbered.
                            if (finalMedia.getType() != 1) {
                                //只能选择图片
                                return;
                            }
                            // Deselecting renumbers the rest. Selecting is refused once three are
                            // chosen, and a new pick takes the next number, e.g. with covers 1 and
                            // 2 chosen the third gets 3.
                            if (finalMedia.isCover()) {
                                finalMedia.setCover(false);
                                refreshSelectedNumbers();
                            } else {
                                //当前选中的数量超过3
                                int checkedMediaCount = countSelected();
                                if (checkedMediaCount >= 3) {
                                    return;
                                }
                                finalMedia.setCover(true);
                                finalMedia.setCoverNum(countSelected());
                            }
                        }

                        if (mode == MODE_CHECK_ONE) {
                            finalMedia.setChecked(!finalMedia.isChecked());
                        }

                        if (mode == MODE_CHECK_MANY) {
                            finalMedia.setCollected(!finalMedia.isCollected());
                        }

                        // One full redraw refreshes every badge and check mark, since a toggle can
                        // change other cells' numbers.
                        notifyDataSetChanged();
                    }
                });
            }
            if (itemLongClickListener != null) {
                // The long press is consumed in every mode but forwarded only in MODE_LONG_PRESS.
                holder.itemView.setOnLongClickListener(view -> {
                    if (mode == MODE_LONG_PRESS) {
                        itemLongClickListener.onItemLongClick(holder, holder.getAbsoluteAdapterPosition(), view);
                    }
                    return true;
                });
            }
        }

    }


    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.gv_filter_image, parent, false);
        return new MediaViewHolder(itemView);
    }

    /**
     * Takes effect only on cells bound after the call, and never in MODE_ADD_FIRST.
     */
    public void setSizeOptions(boolean fixedSize, int itemSize) {
        this.itemSize = itemSize;
        this.fixedSize = fixedSize;
    }

    public void setOnItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * No notify is sent here, so cells already bound keep the old mode until the grid rebinds.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setHideDelete(boolean hideDelete) {
        this.hideDelete = hideDelete;
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Keeps cover numbers consecutive after a deselect or delete. With one cover left it becomes
     * 1. With two, nothing changes if numbers 1 and 2 are both present; otherwise each cover
     * numbered 2 or more drops by one, e.g. 1 and 3 become 1 and 2, and 2 and 3 become 1 and 2.
     * Three covers or none are left as they are.
     */
    public void refreshSelectedNumbers() {
        if (mediaList == null || mediaList.size() == 0) {
            return;
        }
        int count = countSelected();
        boolean one=false;
        boolean two=false;
        for(int i=0; i<mediaList.size(); i++){
            if(mediaList.get(i).isCover()){
                int n=mediaList.get(i).getCoverNum();
                if(n==1){
                    one=true;
                }else if(n==2){
                    two=true;
                }
            }
        }
        for (int i = 0; i < mediaList.size(); i++) {
            if (mediaList.get(i).isCover()) {
                if (count == 1) {
                    mediaList.get(i).setCoverNum(1);
                }
                if (count == 2) {
                    if (mediaList.get(i).getCoverNum() >= count) {
                        if(one&&two){
                            return;
                        }
                        mediaList.get(i).setCoverNum(mediaList.get(i).getCoverNum() - 1);

                    }
                }
            }
        }
    }

    public void setData(ArrayList<MediaBean> data) {
        // Replaces the contents in place, so the list handed out by getData stays the same object.
        mediaList.clear();
        mediaList.addAll(data);
        notifyDataSetChanged();
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * onAddClick comes from the add tile; onItemClick comes only from the normal, deletable and
     * add-first modes.
     */
    public interface ItemClickListener {
        void onAddClick();

        void onItemClick(View view, int position);
    }

    /**
     * Receives the holder, its current adapter position and the pressed view.
     */
    public interface ItemLongClickListener {
        void onItemLongClick(RecyclerView.ViewHolder viewHolder, int position, View v);
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView deleteBtn;
        TextView durationTv;
        TextView coverTv;
        ImageView checkIv;
        TextView coverNumTv;
        ImageView collectIv;

        /**
         * Looks up every overlay once per inflated cell, so binds only toggle them.
         */
        public MediaViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.fiv);
            deleteBtn = itemView.findViewById(R.id.iv_del);
            durationTv = (TextView) itemView.findViewById(R.id.tv_duration);
            coverTv = (TextView) itemView.findViewById(R.id.tv_cover);
            checkIv = itemView.findViewById(R.id.iv_check);
            coverNumTv = itemView.findViewById(R.id.tv_cover_num);
            collectIv = itemView.findViewById(R.id.iv_collect);

        }
    }
}
