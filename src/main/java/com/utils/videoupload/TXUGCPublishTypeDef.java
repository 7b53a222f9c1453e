package com.utils.videoupload;

/**
 * The types of a video publish: the listener, the parameters and the result.
 */
public class a_2 {

    /**
     * Hears a publish: a(uploaded, total) while bytes go up, b(result) once at the end.
     */
    public interface a_3 {
        void a(long uploadBytes, long totalBytes);

        void b(d_2 result);
    }

    /**
     * What to publish: a is the upload signature from the app's server, b the video file path.
     */
    public static class c_2 {
        public String a;
        public String b;
    }

    /**
     * How a publish ended: a is 0 on success, otherwise an error code; c is the video's URL.
     */
    public static class d_2 {
        public int a;
        public String c;
    }
}
