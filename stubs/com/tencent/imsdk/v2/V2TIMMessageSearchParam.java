// Stands in for the Tencent IM SDK's V2TIMMessageSearchParam: what searchLocalMessages looks for, and which page.
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMMessageSearchParam {
    List<String> keywordList;
    int pageSize = 100;
    int pageIndex;

    public void setKeywordList(List<String> keywordList) {
        this.keywordList = keywordList;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
