package com.calberio.ai.photoalbum;

import android.net.Uri;

/**
 * One image of a MediaStore bucket, as AlbumManager reads it.
 */
public class PhotoInfo {
    public String id;
    public String path;
    public String displayName;
    public Uri uri;
    public String thumbnailPath;
    public boolean selected;
}
