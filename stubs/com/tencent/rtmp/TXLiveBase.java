// Stands in for the LiteAV SDK's TXLiveBase: keeps the player licence's URL and key; the licence server can't be had, so loading always fails.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TXLiveBase {
    static final int LICENCE_REFUSED = -1;
    private static final TXLiveBase instance = new TXLiveBase();
    private static TXLiveBaseListener listener;
    private String licenceUrl;
    private String licenceKey;

    public static TXLiveBase getInstance() {
        return instance;
    }

    public static void setListener(TXLiveBaseListener baseListener) {
        listener = baseListener;
    }

    /** The outcome reaches the listener set when the load ends, after the caller's turn on the main thread. */
    public void setLicence(Context context, String url, String key) {
        licenceUrl = url;
        licenceKey = key;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onLicenceLoaded(LICENCE_REFUSED, "licence server unavailable: " + licenceUrl);
        });
    }
}
