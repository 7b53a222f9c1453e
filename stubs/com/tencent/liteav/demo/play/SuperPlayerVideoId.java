// Stands in for the SuperPlayer module's SuperPlayerVideoId: a video named by file id and play signature.
package com.tencent.liteav.demo.play;

public class SuperPlayerVideoId {
    public String fileId;
    public String pSign;
}
