package com.utils.videoupload;

/**
 * The types of a video publish: the listener, the parameters and the result.
 */
public class TXUGCPublishTypeDef {

    /**
     * Hears a publish: onPublishProgress(uploaded, total) while bytes go up, onPublishComplete(result) once at the end.
     */
    public interface ITXVideoPublishListener {
        void onPublishProgress(long uploadBytes, long totalBytes);

        void onPublishComplete(TXPublishResult result);
    }

    /**
     * What to publish: signature is the upload signature from the app's server, videoPath the video file path.
     */
    public static class TXPublishParam {
        public String signature;
        public String videoPath;
    }

    /**
     * How a publish ended: retCode is 0 on success, otherwise an error code; videoURL is the video's URL.
     */
    public static class TXPublishResult {
        public int retCode;
        public String videoURL;
    }
}
