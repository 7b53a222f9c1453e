package com.calberio.ai.share;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a WeChat sign-in URL off the main thread and hands the reply body to the handler as
 * message what, under "result" in its data. A failed request hands over an empty body.
 */
public class WechatApiClient {

    private WechatApiClient() {
    }

    public static void requestUrl(final Handler handler, final String url, final int what) {
        new Thread(() -> {
            String body = "";
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    body = out.toString("UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            Message message = handler.obtainMessage(what);
            Bundle data = new Bundle();
            data.putString("result", body);
            message.setData(data);
            handler.sendMessage(message);
        }).start();
    }
}
