// Stands in for the Tencent COS SDK's COSXMLTask: a transfer and the listeners it reports to.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;

/**
 * States are only passed to the listener; unlike COS, this stub task keeps none to query.
 */
public abstract class COSXMLTask {
    protected CosXmlProgressListener progressListener;
    protected CosXmlResultListener resultListener;
    protected TransferStateListener stateListener;

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        progressListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        resultListener = listener;
    }

    public void setTransferStateListener(TransferStateListener listener) {
        stateListener = listener;
    }

    protected void changeState(TransferState state) {
        if (stateListener != null) stateListener.onStateChanged(state);
    }
}
