/*
 * Holds one media item's strings, counters, flags and an optional PictureSelector LocalMedia, and
 * carries them across Parcel boundaries. Many accessors are aliases that write the same field, so
 * whichever setter runs last wins for every name that shares the field. Parceling writes the
 * twelve strings, the eight ints and the eight booleans as three arrays in a fixed order, followed
 * by the LocalMedia. The Parcel constructor reads them back in that same order. A new field must
 * therefore be added at the same index in both places, and the array sizes changed together.
 */
package com.calberio.ai.photoalbum.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;

/**
 * One photo or video handed between the pickers, the upload screens and the viewers.
 * The screens name the same value in several ways; each group of names below shares one field:
 * the media's place on the server, which an upload fills (url, path, uploadPath, uploadName,
 * uploadedId, filePath, src, mediaId), the thumbnail (thumbUrl, thumbnailUrl, previewUrl,
 * previewPath, imageUrl, coverUrl, uploadUrl), the original (originalUrl, originUrl, originalPath,
 * fileUrl), the video id (fileId, thumbnail,
 * videoIdOrThumbnail, cover as text), name/fileName, type/fileType/mediaType/dataType,
 * duration/videoDuration, collect/collected and sort/sortIndex.
 */
public class MediaBean implements Parcelable {
    /**
     * The order of these twelve strings is the order of the string array in writeToParcel and in
     * the Parcel constructor.
     */
    private String id, url, thumbUrl, originalUrl, coverImg, fileId, name, originName,
            duration, description, jsonString, uploadInfo;
    /**
     * type, sort and the other ints start at 0 until a setter or a parcel fills them.
     */
    private int type, sort, index, number, coverNum, checkedIndex, sourceType, status;
    private boolean cover, collect, checked, selected, checkable, deletable, deleted, original;
    private LocalMedia localMedia;

    public MediaBean() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    /** The picture to show: its url, or the original where a screen only gave that. */
    public String getUrl() { return url != null ? url : originalUrl; }
    /**
     * Once url is set, getUrl stops falling back to originalUrl; setting it back to null brings
     * the fallback back.
     */
    public void setUrl(String url) { this.url = url; }
    /**
     * getPath reads url directly without the fallback, so it can be null where getUrl is not.
     */
    public String getPath() { return url; }
    public void setPath(String path) { this.url = path; }

    public String getThumbUrl() { return thumbUrl; }
    public void setThumbUrl(String thumbUrl) { this.thumbUrl = thumbUrl; }
    public String getThumbnailUrl() { return thumbUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbUrl = thumbnailUrl; }
    /**
     * The preview and upload-url setters have no getter of their own; their value is read back
     * through getThumbUrl and the other thumbnail getters.
     */
    public void setPreviewUrl(String previewUrl) { this.thumbUrl = previewUrl; }
    public void setPreviewPath(String previewPath) { this.thumbUrl = previewPath; }
    public String getImageUrl() { return thumbUrl; }
    public void setImageUrl(String imageUrl) { this.thumbUrl = imageUrl; }
    public String getCoverUrl() { return thumbUrl; }
    public void setCoverUrl(String coverUrl) { this.thumbUrl = coverUrl; }
    public void setUploadUrl(String uploadUrl) { this.thumbUrl = uploadUrl; }

    public String getOriginalUrl() { return originalUrl; }
    public void setOriginalUrl(String originalUrl) { this.originalUrl = originalUrl; }
    /**
     * Each of these names overwrites originalUrl, so it also changes what getUrl returns while url
     * is null.
     */
    public void setOriginUrl(String originUrl) { this.originalUrl = originUrl; }
    public void setOriginalPath(String originalPath) { this.originalUrl = originalPath; }
    public void setFileUrl(String fileUrl) { this.originalUrl = fileUrl; }

    public String getUploadPath() { return url; }
    public void setUploadPath(String uploadPath) { this.url = uploadPath; }
    /** A school video picked from its list is on the server already: its file id names it. */
    public String getUploadName() { return url == null && type == 2 ? fileId : url; }
    /**
     * setUploadName writes url, so afterwards getUploadName returns that value even for a video.
     */
    public void setUploadName(String uploadName) { this.url = uploadName; }
    /**
     * getUploadedId, getSrc and getMediaId return url as stored, without the video fallback that
     * getUploadName and getFilePath apply.
     */
    public String getUploadedId() { return url; }
    /** Its place in a message: a school video's is its cover with its file id, "cover.jpg?fileId=vod-1". */
    public String getFilePath() { return url == null && type == 2 ? (thumbUrl == null ? "" : thumbUrl) + "?fileId=" + fileId : url; }
    public String getSrc() { return url; }
    public String getMediaId() { return url; }
    public void setOriginName(String originName) { this.originName = originName; }

    /** The JSON that a web upload leaves (path, url, name, size). */
    public void setUploadInfo(String uploadInfo) { this.uploadInfo = uploadInfo; }
    /**
     * The stored upload JSON is returned as given, not built from the fields, and is null until
     * setUploadInfo has run.
     */
    public String toJsonString() { return uploadInfo; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFileName() { return name; }
    public void setFileName(String fileName) { this.name = fileName; }

    /** 1 image, 2 video. */
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    /**
     * type starts at 0, which is neither image nor video. getUploadName and getFilePath treat only
     * 2 as a video.
     */
    public int getFileType() { return type; }
    public void setFileType(int fileType) { this.type = fileType; }
    public int getMediaType() { return type; }
    public void setMediaType(int mediaType) { this.type = mediaType; }
    public int getDataType() { return type; }
    public void setDataType(int dataType) { this.type = dataType; }

    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public void setVideoDuration(String videoDuration) { this.duration = videoDuration; }


    public boolean isCover() { return cover; }
    public void setCover(boolean cover) { this.cover = cover; }
    /**
     * coverImg is a field of its own, apart from thumbUrl (which setCoverUrl writes) and fileId
     * (which setCover(String) writes).
     */
    public String getCoverImg() { return coverImg; }
    public void setCoverImg(String coverImg) { this.coverImg = coverImg; }
    public int getCoverNum() { return coverNum; }
    public void setCoverNum(int coverNum) { this.coverNum = coverNum; }

    public boolean isCollect() { return collect; }
    public void setCollect(boolean collect) { this.collect = collect; }
    public boolean isCollected() { return collect; }
    public void setCollected(boolean collected) { this.collect = collected; }

    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    /**
     * checkedIndex is separate from checked; setChecked does not change it.
     */
    public void setCheckedIndex(int checkedIndex) { this.checkedIndex = checkedIndex; }
    public void setCheckable(boolean checkable) { this.checkable = checkable; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public void setDeletable(boolean deletable) { this.deletable = deletable; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public void setOriginal(boolean original) { this.original = original; }

    public int getSort() { return sort; }
    public void setSort(int sort) { this.sort = sort; }
    /**
     * setSortIndex writes sort, so getSort returns whichever of the two setters ran last.
     */
    public void setSortIndex(int sortIndex) { this.sort = sortIndex; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }
    public void setSourceType(int sourceType) { this.sourceType = sourceType; }
    public void setStatus(int status) { this.status = status; }

    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    /** The album screens pass a video's id (or, for a photo, its unused thumbnail) under these. */
    public void setThumbnail(String thumbnail) { this.fileId = thumbnail; }
    public void setVideoIdOrThumbnail(String videoIdOrThumbnail) { this.fileId = videoIdOrThumbnail; }
    /**
     * This is an overload of setCover(boolean): text passed here is stored as fileId, and the
     * cover flag is left unchanged.
     */
    public void setCover(String cover) { this.fileId = cover; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getJsonString() { return jsonString; }
    public void setJsonString(String jsonString) { this.jsonString = jsonString; }

    public LocalMedia getLocalMedia() { return localMedia; }
    public void setLocalMedia(LocalMedia localMedia) { this.localMedia = localMedia; }

    /** The picked file on this device, or null for media that only lives on the server. */
    public File getFile() {
        // The File is built from LocalMedia's real path without checking that the file is still
        // there.
        return localMedia == null ? null : new File(localMedia.getRealPath());
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them. Parcel's array reads
     * need arrays of the written lengths (12, 8 and 8).
     */
    protected MediaBean(Parcel in) {
        String[] s = new String[12];
        in.readStringArray(s);
        id = s[0]; url = s[1]; thumbUrl = s[2]; originalUrl = s[3]; coverImg = s[4]; fileId = s[5];
        name = s[6]; originName = s[7]; duration = s[8]; description = s[9];
        jsonString = s[10]; uploadInfo = s[11];
        int[] n = new int[8];
        in.readIntArray(n);
        type = n[0]; sort = n[1]; index = n[2]; number = n[3];
        coverNum = n[4]; checkedIndex = n[5]; sourceType = n[6]; status = n[7];
        boolean[] b = new boolean[8];
        in.readBooleanArray(b);
        cover = b[0]; collect = b[1]; checked = b[2]; selected = b[3]; checkable = b[4];
        deletable = b[5]; deleted = b[6]; original = b[7];
        // LocalMedia comes from a library, so its own class loader is given. It comes back null
        // when null was written.
        localMedia = in.readParcelable(LocalMedia.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the assignments in the Parcel constructor index by index;
        // otherwise fields swap silently after unparceling.
        dest.writeStringArray(new String[]{id, url, thumbUrl, originalUrl, coverImg, fileId,
                name, originName, duration, description, jsonString, uploadInfo});
        dest.writeIntArray(new int[]{type, sort, index, number, coverNum, checkedIndex, sourceType, status});
        dest.writeBooleanArray(new boolean[]{cover, collect, checked, selected, checkable, deletable,
                deleted, original});
        // The LocalMedia is written last because the constructor reads it last.
        dest.writeParcelable(localMedia, flags);
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields holds a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires CREATOR to rebuild a MediaBean, or an array of them, from a parcel.
     */
    public static final Creator<MediaBean> CREATOR = new Creator<MediaBean>() {
        @Override
        public MediaBean createFromParcel(Parcel in) {
            return new MediaBean(in);
        }

        @Override
        public MediaBean[] newArray(int size) {
            return new MediaBean[size];
        }
    };
}
