/*
 * Holds shared static JSON text and array, and parses the text into a JSONObject, returning an
 * empty object whenever parsing throws.
 */
package com.calberio.ai.pmi;

import org.json.JSONArray;
import org.json.JSONObject;

public class PmiData {
    public static String jsonText;
    public static JSONArray dataArray;//json数组

    public static JSONObject parseJson(){
        JSONObject jsonData=new JSONObject();
        try {
            jsonData = new JSONObject(jsonText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonData;
    }
}
