// Stands in for the Tencent COS SDK's TransferManager: starts uploads through a storage client.
package com.tencent.cos.xml.transfer;

import android.os.Handler;
import android.os.Looper;

import com.tencent.cos.xml.CosXmlService;

import java.io.InputStream;

public class TransferManager {
    private final CosXmlService service;

    public TransferManager(CosXmlService service, TransferConfig config) {
        this.service = service;
    }

    /**
     * Uploads the stream (closed when done) as bucket's object key. The upload runs once the caller's
     * turn on the main thread ends, so the listeners set on the returned task hear all of it.
     */
    public COSXMLUploadTask upload(String bucket, String key, InputStream stream) {
        COSXMLUploadTask task = new COSXMLUploadTask(service, bucket, key, stream);
        new Handler(Looper.getMainLooper()).post(task::run);
        return task;
    }
}
