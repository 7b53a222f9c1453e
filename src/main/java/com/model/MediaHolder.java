package com.model;

import com.calberio.ai.photoalbum.bean.MediaBean;

import java.util.List;

/**
 * Hands a media list from the album screens to PhotoViewerActivity (isStaticData), which is too
 * large to pass through an Intent.
 */
public class MediaHolder {
    public static List<MediaBean> mediaList;
}
