// Stands in for the Tencent COS SDK's COSXMLUploadTask: an upload into this machine's upload folder.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** Copies a stream into the upload folder as the object key, reporting progress, and hands back the stored file's URL. */
public class COSXMLUploadTask extends COSXMLTask {
    static final int CLIENT_INVALID_ARGUMENT = 10000;
    static final int CLIENT_IO_ERROR = 10001;
    static final int CLIENT_RELEASED = 10002;

    private final CosXmlService service;
    private final String bucket;
    private final String key;
    private final InputStream stream;
    private final CosXmlRequest request;

    COSXMLUploadTask(CosXmlService service, String bucket, String key, InputStream stream) {
        this.service = service;
        this.bucket = bucket;
        this.key = key;
        this.stream = stream;
        this.request = new CosXmlRequest(bucket, key);
    }

    void run() {
        changeState(TransferState.IN_PROGRESS);
        if (service.isReleased()) {
            fail(new CosXmlClientException(CLIENT_RELEASED, "the storage client was released", null), null);
        } else if (stream == null) {
            fail(new CosXmlClientException(CLIENT_INVALID_ARGUMENT, "no data to upload", null), null);
        } else if (bucket == null || bucket.isEmpty()) {
            // A missing bucket is reported as the storage's NoSuchBucket refusal, though no
            // storage is asked.
            fail(null, new CosXmlServiceException("NoSuchBucket", "the bucket is missing"));
        } else if (key == null || key.isEmpty()) {
            fail(new CosXmlClientException(CLIENT_INVALID_ARGUMENT, "the object key is missing", null), null);
        } else {
            store();
        }
    }

    private void store() {
        // The object goes to a local file under the upload folder rather than to a bucket as in
        // COS, and the bucket name is only checked for being present.
        File target = new File(CosXmlService.getUploadFolder(), key);
        long total = -1;
        try {
            if (stream instanceof FileInputStream) {
                total = ((FileInputStream) stream).getChannel().size();
                request.addHeader("Content-Length", String.valueOf(total));
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            try (InputStream in = stream; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (progressListener != null) progressListener.onProgress(done, total < 0 ? done : total);
                }
            }
        } catch (IOException e) {
            fail(new CosXmlClientException(CLIENT_IO_ERROR, e.getMessage(), e), null);
            return;
        }
        COSXMLUploadTaskResult result = new COSXMLUploadTaskResult();
        result.accessUrl = CosXmlService.getAccessUrl(key);
        // The request id is a random UUID rather than one assigned by the storage.
        result.putHeader("x-cos-request-id", UUID.randomUUID().toString());
        changeState(TransferState.COMPLETED);
        if (resultListener != null) resultListener.onSuccess(request, result);
    }

    private void fail(CosXmlClientException clientException, CosXmlServiceException serviceException) {
        try {
            if (stream != null) stream.close();
        } catch (IOException ignored) {
        }
        changeState(TransferState.FAILED);
        if (resultListener != null) resultListener.onFail(request, clientException, serviceException);
    }

    public static class COSXMLUploadTaskResult extends CosXmlResult {
    }
}
