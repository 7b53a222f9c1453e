package com.calberio.ai.share;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The account a third-party sign-in (Google, Wechat, Facebook) returned, handed back to the
 * sign-in, registration and settings screens in the result intent under "userInfo".
 */
public class ShareUserInfo implements Serializable {

    private String platform;
    private String userId;
    private String nickname;
    private String avatarUrl;
    private String email;
    private String unionId;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /** The platform's id of the user, which the server knows the account by. */
    public String getUid() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadImg() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    /** What the platform told about the user, as JSON, sent along with a third-party sign-in. */
    public String getLoginInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("platform", platform);
            info.put("name", nickname);
            info.put("head_img", avatarUrl);
            info.put("email", email);
            info.put("unionid", unionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    @Override
    public String toString() {
        return getLoginInfo();
    }
}
