package com.utils.widget.banner.listener;

/**
 * 点击轮播图，position 为第几张（从 0 开始）
 */
public interface OnBannerClickListener {
    void onBannerClick(int position);
}
