/*
 * Holds a user's verification settings: the chosen method (one of the three TYPE constants), the
 * stored gesture string, the user identity and a set of on/off flags. It has only getters and
 * setters, with no checks on the values. GestureSetActivity loads one through AppPreferenceStore,
 * sets the gesture type and string, and saves it back.
 */
package com.calberio.ai.bean;

public class VerifyBean {
    public static final int TYPE_PASSWORD = 0; //密码登录
    public static final int TYPE_FINGER   = 1; //指纹登录
    public static final int TYPE_GESTURE  = 2; //手势登录

    /**
     * Holds one of the TYPE constants; until set it is 0, which is TYPE_PASSWORD.
     */
    public int verifyType;
    /**
     * Written by the gesture setup screen with the string that GestureLockView reports for the
     * drawn pattern.
     */
    public  String GesturePassword;
    public int userId;
    public String userName;
    public boolean login       = false;
    public boolean startUp     = false;
    public boolean replayNotice= false;
    public boolean calberioPay    = false;
    public boolean leave       = false;
    /**
     * Separate from verifyType: switching verifyType to TYPE_GESTURE does not change this flag.
     */
    public boolean isGestureLock;

    public String getGesturePassword() {
        return GesturePassword;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getVerifyType() {
        return verifyType;
    }

    public boolean isGestureLock() {
        return isGestureLock;
    }

    public boolean isCalberioPay() {
        return calberioPay;
    }

    public boolean isLeave() {
        return leave;
    }

    public boolean isLogin() {
        return login;
    }

    public boolean isReplayNotice() {
        return replayNotice;
    }

    public boolean isStartUp() {
        return startUp;
    }

    public void setGestureLock(boolean gestureLock) {
        isGestureLock = gestureLock;
    }

    public void setGesturePassword(String gesturePassword) {
        GesturePassword = gesturePassword;
    }

    public void setCalberioPay(boolean calberioPay) {
        this.calberioPay = calberioPay;
    }

    public void setLeave(boolean leave) {
        this.leave = leave;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public void setReplayNotice(boolean replayNotice) {
        this.replayNotice = replayNotice;
    }

    public void setStartUp(boolean startUp) {
        this.startUp = startUp;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVerifyType(int verifyType) {
        this.verifyType = verifyType;
    }
}
