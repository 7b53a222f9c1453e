// Stands in for the Tencent COS SDK's CosXmlClientException: an upload that failed on this side (no file, unreadable, client released).
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public final int errorCode;

    public CosXmlClientException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
