// Stands in for Umeng push's UMessage: a push read from its JSON ("text", "img", and the "extra" object of strings).
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public String text;
    public String img;
    public Map<String, String> extra;

    public UMessage(JSONObject json) {
        text = json.optString("text");
        img = json.optString("img");
        JSONObject extraJson = json.optJSONObject("extra");
        if (extraJson != null) {
            extra = new HashMap<>();
            for (Iterator<String> keys = extraJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extra.put(key, extraJson.optString(key));
            }
        }
    }
}
