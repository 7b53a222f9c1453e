// Stands in for the Tencent COS SDK's CosXmlProgressListener: bytes stored so far, of the whole.
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
