// Stands in for the Tencent COS SDK's CosXmlResult: what a finished request hands back (its URL and headers).
package com.tencent.cos.xml.model;

import java.util.HashMap;
import java.util.Map;

public class CosXmlResult {
    public String accessUrl;
    private final Map<String, String> headers = new HashMap<>();

    public void putHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getHeader(String name) {
        return headers.get(name);
    }
}
