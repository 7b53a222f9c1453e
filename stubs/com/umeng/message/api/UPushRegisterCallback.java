// Stands in for Umeng push's UPushRegisterCallback: how registering this device for pushes ended.
package com.umeng.message.api;

public interface UPushRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}
