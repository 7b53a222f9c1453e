// Stands in for TUICore's CenterConfig: the chat settings the app sets (language, user id, whether a screen shows notices itself).
package com.tencent.qcloud.tuicore;

public class CenterConfig {
    private static final CenterConfig instance = new CenterConfig();
    private int language;
    private String userId;
    private boolean showNotice;

    public static CenterConfig getInstance() {
        return instance;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setShowNotice(boolean showNotice) {
        this.showNotice = showNotice;
    }

    public boolean isShowNotice() {
        return showNotice;
    }
}
