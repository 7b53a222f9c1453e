// Stands in for the Tencent IM SDK's V2TIMOfflinePushInfo: the notice text a message carries for its receiver.
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushInfo {
    private String desc = "";

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
