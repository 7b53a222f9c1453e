// Stands in for TUIChat's FaceManager: the plain chat screen of this stand-in has no emoji panel, so there are no emoji names to filter.
package com.tencent.qcloud.tuikit.tuichat.component.face;

public class FaceManager {
    public static void setEmojiFiltersValues() {
    }
}
