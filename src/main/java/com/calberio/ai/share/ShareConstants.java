/*
 * Platform names that select a sign-in flow in ShareHelper.startLogin.
 */
package com.calberio.ai.share;

public final class ShareConstants {
    public static final String WechatName = "Wechat";
    public static final String FacebookName = "Facebook";
    public static final String GoogleName = "Google";
}
