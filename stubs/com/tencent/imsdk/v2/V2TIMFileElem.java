// Stands in for the Tencent IM SDK's V2TIMFileElem: the file of a file message (this stand-in sends none).
package com.tencent.imsdk.v2;

public class V2TIMFileElem {
    private String fileName;

    public String getFileName() {
        return fileName;
    }
}
