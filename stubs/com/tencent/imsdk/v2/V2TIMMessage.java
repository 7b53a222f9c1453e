// Stands in for the Tencent IM SDK's V2TIMMessage: one message as its owner (sender or receiver) keeps it.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    public static final int V2TIM_ELEM_TYPE_TEXT = 1;
    public static final int V2TIM_ELEM_TYPE_CUSTOM = 2;
    public static final int V2TIM_ELEM_TYPE_IMAGE = 3;
    public static final int V2TIM_ELEM_TYPE_SOUND = 4;
    public static final int V2TIM_ELEM_TYPE_VIDEO = 5;
    public static final int V2TIM_ELEM_TYPE_FILE = 6;
    public static final int V2TIM_ELEM_TYPE_FACE = 8;

    private final int elemType;
    private final V2TIMTextElem textElem;
    private final V2TIMCustomElem customElem;
    String sender;
    /** The other user of the one-to-one conversation the message belongs to. */
    String userID;
    boolean self;
    /** Seconds since the epoch. */
    long timestamp;
    private String cloudCustomData = "";
    V2TIMOfflinePushInfo offlinePushInfo = new V2TIMOfflinePushInfo();

    V2TIMMessage(int elemType, V2TIMTextElem textElem, V2TIMCustomElem customElem) {
        this.elemType = elemType;
        this.textElem = textElem;
        this.customElem = customElem;
    }

    /** The copy the other side of the conversation keeps. */
    V2TIMMessage copyFor(String owner) {
        V2TIMMessage copy = new V2TIMMessage(elemType, textElem, customElem);
        copy.sender = sender;
        copy.self = sender.equals(owner);
        copy.userID = copy.self ? userID : sender;
        copy.timestamp = timestamp;
        copy.cloudCustomData = cloudCustomData;
        copy.offlinePushInfo = offlinePushInfo;
        return copy;
    }

    public int getElemType() {
        return elemType;
    }

    public V2TIMTextElem getTextElem() {
        return textElem;
    }

    public V2TIMCustomElem getCustomElem() {
        return customElem;
    }

    public V2TIMFileElem getFileElem() {
        return null;
    }

    public String getCloudCustomData() {
        return cloudCustomData;
    }

    public void setCloudCustomData(String data) {
        cloudCustomData = data == null ? "" : data;
    }

    public V2TIMOfflinePushInfo getOfflinePushInfo() {
        return offlinePushInfo;
    }

    public String getUserID() {
        return userID;
    }

    public boolean isSelf() {
        return self;
    }
}
