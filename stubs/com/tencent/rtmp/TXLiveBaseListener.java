// Stands in for the LiteAV SDK's TXLiveBaseListener: told how loading the player's licence ended.
package com.tencent.rtmp;

public interface TXLiveBaseListener {
    void onLicenceLoaded(int result, String reason);
}
