package com.calberio.ai.library.adapter;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The books of a classification or a search, as one grid row: [{"items": [book, ...]}]. The
 * entries are the books themselves, and a list of results carries no rank badges.
 */
public class ClassAdapter extends BookGridAdapter {

    public ClassAdapter(Context context) {
        super(context);
        wrappedItems = true;
    }

    @Override
    public void setData(JSONArray data) {
        JSONArray books = data == null || data.optJSONObject(0) == null ? null : data.optJSONObject(0).optJSONArray("items");
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            try {
                if (book != null) {
                    book.put("notTag", true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.setData(data);
    }
}
