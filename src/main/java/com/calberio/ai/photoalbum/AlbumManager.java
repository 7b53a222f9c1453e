/*
 * Builds an in-memory list of albums from the device's MediaStore images, grouped by bucket. A
 * single shared instance must get a Context through attachContext before getAlbums is called,
 * because scanning queries through the ContentResolver taken from that context. getAlbums runs
 * scanImages when asked to refresh or when nothing has loaded yet. scanImages first fills the
 * thumbnail map from the thumbnails table, then reads every image row, creating one AlbumInfo per
 * bucket id and adding a PhotoInfo for each photo. The thumbnail map, the album map and the loaded
 * flag live on the instance and persist between calls.
 */
package com.calberio.ai.photoalbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumManager {
    private static AlbumManager instance;
    ContentResolver contentResolver;
    Context context;

    /**
     * Maps an image id, as a decimal string, to its thumbnail file path. It is not cleared between
     * scans, so a later read overwrites the earlier entry for the same id.
     */
    HashMap<String, String> thumbnails = new HashMap<>();
    /**
     * Keyed by bucket id and cleared at the start of each scan, so albums from an earlier scan
     * never linger.
     */
    HashMap<String, AlbumInfo> albumsByBucket = new HashMap<>();
    boolean loaded = false;

    private AlbumManager() {
    }

    public static AlbumManager getInstance() {
        if (instance == null) {
            instance = new AlbumManager();
        }
        return instance;
    }

    private void loadThumbnails() {
        String[] projection = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
        Cursor cursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
        readThumbnails(cursor);
        cursor.close();
    }

    private void readThumbnails(Cursor cursor) {
        if (cursor.moveToFirst()) {
            int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            do {
                int imageID = cursor.getInt(imageIdColumn);
                String imagePath = cursor.getString(dataColumn);
                thumbnails.put("" + imageID, imagePath);
            } while (cursor.moveToNext());
        }
    }

    void scanImages() {
        albumsByBucket.clear();
        loadThumbnails();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.PICASA_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor.moveToFirst()) {
            int photoIDIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int photoPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int photoDisplayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int photoNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int idBucketNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            do {
                String _id = cursor.getString(photoIDIndex);
                String _displayName = cursor.getString(photoDisplayNameIndex);
                String name = cursor.getString(photoPathIndex);
                String albumName = cursor.getString(photoNameIndex);
                String bucketId = cursor.getString(idBucketNameIndex);
                // The first photo seen for a bucket creates its AlbumInfo and sets the album name.
                // Later photos in the same bucket only raise count and extend photos, so after a
                // scan count equals photos.size().
                AlbumInfo albumInfo = albumsByBucket.get(bucketId);
                if (albumInfo == null) {
                    albumInfo = new AlbumInfo();
                    albumsByBucket.put(bucketId, albumInfo);
                    albumInfo.photos = new ArrayList<>();
                    albumInfo.name = albumName;
                }
                albumInfo.count += 1;
                PhotoInfo photoInfo = new PhotoInfo();
                photoInfo.id = _id;
                photoInfo.path = name;
                photoInfo.displayName = _displayName;
                // The content Uri is the images collection Uri with the row id appended, so id 42
                // gives the collection Uri followed by /42.
                photoInfo.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _id);
                // Null when the thumbnails table had no row for this image id.
                photoInfo.thumbnailPath = thumbnails.get(_id);

                albumInfo.photos.add(photoInfo);
            }
            while (cursor.moveToNext());

        }
        cursor.close();
        loaded = true;
    }

    public List<AlbumInfo> getAlbums(boolean refresh) {
        // Equivalent to refresh || !loaded: a forced refresh or a first call triggers a full
        // rescan.
        if (refresh || (!refresh && !loaded)) {
            scanImages();
        }
        // A new list is built on each call, ordered by HashMap iteration, which follows neither
        // album name nor bucket id.
        List<AlbumInfo> list = new ArrayList<>();
        for (Map.Entry<String, AlbumInfo> entry : albumsByBucket.entrySet()) {
            list.add(entry.getValue());
        }
        return list;
    }


    /**
     * Only the first context is kept and later calls are ignored, so the resolver always comes
     * from the first caller.
     */
    public void attachContext(Context context) {
        if (this.context == null) {
            this.context = context;
            contentResolver = context.getContentResolver();
        }
    }
}
