/*
 * Shows one media item as an image page. newInstance stores the item in the fragment's arguments,
 * and onCreate inflates the page layout, reads the item back and starts a Glide load into the
 * PhotoView, so instances need arguments set before onCreate runs.
 */
package com.calberio.ai.dreamstarter.photoviewer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.photoalbum.bean.MediaBean;
import com.calberio.ai.photoview.PhotoView;
import com.utils.widget.ImageStyleUtils;

import com.utils.DensityUtils;

public class PhotoPageFragment extends BaseFragment {

    private PhotoView photoView;
    private MediaBean mediaBean;

    /**
     * The key written here is the one readArguments reads back, so both must stay the same.
     */
    public static PhotoPageFragment newInstance(MediaBean mediaBean) {
        PhotoPageFragment photoFragment = new PhotoPageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("mediaBean", mediaBean);
        photoFragment.setArguments(bundle);
        return photoFragment;
    }

    private void readArguments(){
        mediaBean = getArguments().getParcelable("mediaBean");
    }

    private void initView() {
        photoView = rootView.findViewById(R.id.photoview);
        // A local copy wins over the remote address: its available path is used whenever
        // getLocalMedia is non-null, otherwise getUrl; the thumb url loads alongside as a quick
        // preview.
        String url = mediaBean.getLocalMedia() == null ? mediaBean.getUrl() : mediaBean.getLocalMedia().getAvailablePath();
        Glide.with(activity)
                .load(url)
                .thumbnail(Glide.with(activity).load(mediaBean.getThumbUrl()))
                .placeholder(ImageStyleUtils.create(activity,0, DensityUtils.dp2px(activity,0.0F)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(photoView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootView must be inflated before initView looks up the photo view, and readArguments
        // must run before initView, which dereferences mediaBean.
        rootView = (ViewGroup) View.inflate(activity, R.layout.photoview_cell, null);
        readArguments();
        initView();
    }
}
