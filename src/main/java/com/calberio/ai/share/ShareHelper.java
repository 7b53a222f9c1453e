/*
 * Static helpers that start a platform sign-in and share a link to Facebook, WhatsApp or WeChat.
 * Sign-in launches AuthLoginEntryActivity for a result with request code 222. Facebook and
 * WhatsApp shares send plain text to the installed app. The two WeChat methods build a webpage
 * message, then on a background thread download the image, scale it to a 150×150 PNG thumbnail and
 * send it with a timestamped transaction id. Each share first checks that the target app is
 * installed and shows a notice if it is not.
 */
package com.calberio.ai.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calberio.ai.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.utils.CommonUtils;
import com.utils.ToastUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ShareHelper {

    /**
     * The context must be an Activity, because the result comes back to it under request code 222;
     * an unknown name starts nothing.
     */
    public static void startLogin(Context context, String authName) {
        switch (authName) {
            case ShareConstants.GoogleName: {
                ((Activity) context).startActivityForResult(AuthLoginEntryActivity.createIntent(context, ShareConstants.GoogleName), 222);
                break;
            }
            case ShareConstants.WechatName: {
                ((Activity) context).startActivityForResult(AuthLoginEntryActivity.createIntent(context, ShareConstants.WechatName), 222);
                break;
            }
            case ShareConstants.FacebookName: {
                ((Activity) context).startActivityForResult(AuthLoginEntryActivity.createIntent(context, ShareConstants.FacebookName), 222);
                break;
            }
        }
    }

    public static void shareToFacebook(Context context, String url, String slogn, String image) {
        if (CommonUtils.isPackageInstalled(context, "com.facebook.katana") == false) {
            ToastUtils.show(context.getString(R.string.not_instanll_facebook));
            return;
        }
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // The slogan and the URL are joined with a newline, so they arrive as two lines of text.
        share.putExtra(Intent.EXTRA_TEXT, slogn + "\n" + url);
        share.setType("text/plain");
        share.setPackage("com.facebook.katana");

        context.startActivity(share);
    }

    /**
     * Reads the whole response into memory in 128-byte chunks and decodes it. An I/O failure
     * returns null, and decodeByteArray also yields null for data it cannot decode.
     */
    static Bitmap loadBitmap(String url) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(new URL(url).openStream(), 128);

            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, 128);
            copyStream(in, out);
            out.flush();

            final byte[] data = dataStream.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the PNG bytes. When needRecycle is true the bitmap is recycled after compressing, so
     * the caller must not use it afterwards.
     */
    public static byte[] compressToPng(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * For "webpage" this gives "webpage" followed by the current millisecond count; a null type
     * yields the number alone.
     */
    static String newTransactionId(String type) {
        return appendTimestamp(type);
    }

    private static String appendTimestamp(String str) {
        if (str == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return str + System.currentTimeMillis();
        }
    }

    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        final byte[] buff = new byte[128];
        int len;
        // read returns -1 at the end of the stream, and each write copies only the len bytes
        // actually read.
        while ((len = is.read(buff)) != -1) {
            os.write(buff, 0, len);
        }
    }

    public static void shareWebpageToTimeline(Context context, String url, String slogn, String desc, String image) {
        if (CommonUtils.isPackageInstalled(context, "com.tencent.mm") == false) {
            ToastUtils.show(context.getString(R.string.not_instanll_wechat));
            return;
        }
        final IWXAPI api = WXAPIFactory.createWXAPI(context, null, false);
        api.registerApp("");

        final WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = slogn;
        msg.description = desc;

        // The download cannot run on the main thread, so loading, scaling and sending all happen
        // on a new thread that captures msg and api.
        new Thread() {
            @Override
            public void run() {
                super.run();
                Bitmap bmp = loadBitmap(image);
                // If the download fails, the launcher icon becomes the thumbnail source.
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_launcher);
                }
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                // createScaledBitmap can return the source itself when it is already 150×150, so
                // the source is recycled only when a new bitmap was made; compressToPng then
                // recycles the thumbnail.
                if (thumbBmp != bmp) {
                    bmp.recycle();
                }
                msg.thumbData = compressToPng(thumbBmp, true);

                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = newTransactionId("webpage");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline //分享到朋友圈
                ;
                api.sendReq(req);
            }
        }.start();

    }

    /**
     * Works like shareWebpageToTimeline, except the message is sent to a chat session instead of
     * the timeline.
     */
    public static void shareWebpageToSession(Context context, String url, String slogn, String desc, String image) {
        if (CommonUtils.isPackageInstalled(context, "com.tencent.mm") == false) {
            ToastUtils.show(context.getString(R.string.not_instanll_wechat));
            return;
        }
        final IWXAPI api = WXAPIFactory.createWXAPI(context, null, false);
        api.registerApp("");

        final WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = slogn;
        msg.description = desc;

        new Thread() {
            @Override
            public void run() {
                super.run();
                Bitmap bmp = loadBitmap(image);
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_launcher);
                }
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                if (thumbBmp != bmp) {
                    bmp.recycle();
                }
                msg.thumbData = compressToPng(thumbBmp, true);

                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = newTransactionId("webpage");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession  //分享好友
                ;
                api.sendReq(req);
            }
        }.start();
    }

    /**
     * The title and URL are sent as two lines of plain text straight to the WhatsApp app.
     */
    public static void shareToWhatsApp(Context context, String title, String url) {

        if (CommonUtils.isPackageInstalled(context, "com.whatsapp") == false) {
            ToastUtils.show(context.getString(R.string.not_install_whatsApp));
            return;
        }
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
        share.setType("text/plain");
        share.setPackage("com.whatsapp");
        context.startActivity(share);
    }
}
