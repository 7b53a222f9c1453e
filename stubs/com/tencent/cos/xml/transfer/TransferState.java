// Stands in for the Tencent COS SDK's TransferState: where an upload stands.
package com.tencent.cos.xml.transfer;

public enum TransferState {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
