// Stands in for the Tencent COS SDK's CosXmlRequest: the bucket, key and headers of one upload.
package com.tencent.cos.xml.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CosXmlRequest {
    private final String bucket;
    private final String cosPath;
    private final Map<String, List<String>> headers = new LinkedHashMap<>();

    public CosXmlRequest(String bucket, String cosPath) {
        this.bucket = bucket;
        this.cosPath = cosPath;
    }

    public void addHeader(String name, String value) {
        List<String> values = headers.get(name);
        if (values == null) {
            values = new ArrayList<>();
            headers.put(name, values);
        }
        values.add(value);
    }

    public Map<String, List<String>> getRequestHeaders() {
        return headers;
    }
}
