// Stands in for the SuperPlayer module's SuperPlayerModel: what to play (a URL, or an app id with a video id) and its title.
package com.tencent.liteav.demo.play;

public class SuperPlayerModel {
    public int appId;
    public String url;
    public SuperPlayerVideoId videoId;
    public String title;
}
