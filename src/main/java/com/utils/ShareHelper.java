/*
 * Turns JSON records into share data, posts it to a share API, and reports the outcome with a
 * toast and an optional callback. parseShareInfo and parseShareDetail build ShareInfo objects from
 * a flat record or a detailed work record, and share sends one through RequestParams. The context
 * passed to share is kept in a field so the loading-dialog helpers can reach it. The callback is
 * read only when the result arrives, so it must be set before then.
 */
package com.utils;

import android.content.Context;
import android.widget.Toast;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.model.ApiTask;
import com.model.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareHelper {

    public interface ShareCallback {
        public abstract void onSuccess(Object o);
        public abstract void onFailure(Object o);
    }

    /**
     * ShareInfo is a non-static inner class, so instances are created through a ShareHelper, as
     * the parse methods do.
     */
    public class ShareInfo {
        public String title;        // 标题
        public String content;      // 带html格式的内容
        public String createTime;   // 创建时间
        public String shareUrl;     // 分享url
        public String cateName;     // 分类名称
        public boolean valid;       // 能否有效分享
    }

    // 构造分享的实体信息
    public  ShareInfo parseShareInfo(JSONObject object) {
        ShareInfo info = new ShareInfo();

        info.title = object.optString("title");
        info.content = "";
        info.valid = true;
        info.createTime = object.optString("create_time");
        info.shareUrl = object.optString("share_url");

        return info;
    }

    // 解析作品详情里的内容，构造成实体信息
    public ShareInfo parseShareDetail(JSONObject object) {
        ShareInfo info = new ShareInfo();

        JSONObject detailObj = object.optJSONObject("detail");
        JSONArray array = null;
        if (detailObj != null)
            array = detailObj.optJSONArray("cell");

        // With no detail or no cells, a blank ShareInfo is returned with null strings and valid
        // false.
        if (array == null || array.length() == 0)
            return info;

        // The first cell's type decides how every cell is read.
        int nType = array.optJSONObject(0).optInt("cell_type");
        String cateName = detailObj.optString("cate_name");
        String createTime = detailObj.optString("create_time");
        JSONObject subObj;

        String title = "";
        String content = "";
        String url = "";
        boolean valid = false;

        for (int i = 0; i < array.length(); i++) {
            subObj = array.optJSONObject(i);
            if (subObj == null)
                continue;

            // For types 16 and 17, the title comes from the first cell's mtitle, and each cell of
            // type 19 adds an img tag. The first such image becomes the share URL, and valid turns
            // true once a URL is found. For example, cells [16 with mtitle "A", 19 "u1", 19 "u2"]
            // give title "A", two img tags and URL "u1".
            if (nType == 16 || nType == 17) {
                if (i == 0)
                    title = subObj.optString("mtitle");
                if (subObj.optInt("cell_type") == 19) {
                    if (url.equalsIgnoreCase("")) {
                        url = subObj.optString("cell_data");
                    }
                    content += String.format("<img src=\"%s\"/>", subObj.optString("cell_data"));
                }
                valid = !url.equalsIgnoreCase("");

             } else {
                // Other types take the title from the first cell's stitle and a paragraph from its
                // mtitle. On the first cell only, every detail.imgs entry is added as an img tag,
                // with the first becoming the share URL. valid is true when the title is not
                // empty.
                if (i == 0) {
                    title = subObj.optString("stitle");
                    content += String.format("<p>\"%s\"<p>", subObj.optString("mtitle"));
                }
                JSONArray imgs = detailObj.optJSONArray("imgs");
                if (i == 0 && imgs != null && imgs.length() > 0) {
                    for (int j = 0; j < imgs.length(); j++) {
                        if (url.equalsIgnoreCase("")) {
                            url = imgs.optString(j);
                        }
                        content += String.format("<img src=\"%s\"/>", imgs.optString(j));
                    }
                }
                valid = !title.equalsIgnoreCase("");
            }

        }

        info.title = title;
        info.content = content;
        info.valid = valid;
        info.createTime = createTime;
        info.shareUrl = url;
        info.cateName = cateName;

        return info;
    }

    private ShareCallback callback;
    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    private Context context;

    private void showDialog() {
        if (context instanceof BaseActivity)
            ((BaseActivity) context).showLoading(BaseActivity.DIALOG_LOADING);
    }

    private void removeDialog() {
        if (context instanceof BaseActivity)
            ((BaseActivity) context).removeDialog(BaseActivity.DIALOG_LOADING);
    }

    //分享到facebook
    public void share(Context activity, ShareInfo info) {
        // Each call replaces the stored context used by showDialog and removeDialog.
        context = activity;

        String accout = RequestParams.getInstance(context).getCurrentUser().optString("account");
        HashMap<String, Object> params = RequestParams.buildDreamStarterShareParams(accout, info.title, info.content, info.createTime, info.shareUrl, info.cateName);

        RequestParams.getInstance(context).startTask(params, new ApiTask.TaskCallback() {
            @Override
            public void onStart2(ApiTask.TaskType type) {
                // 显示loading框
                showDialog();
            }

            @Override
            public void onProgress2(ApiTask.TaskType type, int bytesFinished, int totalSize) {

            }

            @Override
            public void onResult2(ApiTask.TaskType type, Object result) {
                // Logger methods have empty bodies, so these info calls produce no output.
                Logger.info("result===" + result);
                removeDialog();

                JSONObject object = null;
                if (result instanceof JSONObject)
                    object = (JSONObject) result;
                if (object != null) {
                    // A JSON result with code 200 counts as success; any other code shows the
                    // server's message and reports failure.
                    if (object.optInt("code") == 200) {
                        Toast.makeText(activity, activity.getString(R.string.facebook_share_success), Toast.LENGTH_SHORT).show();
                        if (callback != null)
                            callback.onSuccess(result);
                    }
                    else {
                        Toast.makeText(activity, object.optString("message"), Toast.LENGTH_SHORT).show();
                        if (callback != null)
                            callback.onFailure(result);
                    }
                }
                else {
                    // A non-JSON result always reports failure first. An Error whose message
                    // contains "404" then shows the not-supported toast and returns; any other
                    // result shows the generic failure toast.
                    if (callback != null)
                        callback.onFailure(result);
                    if (result instanceof Error && ((Error) result).getMessage().contains("404")) {
                        Toast.makeText(activity, activity.getString(R.string.facebook_share_not_support), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else {
                        Toast.makeText(activity, activity.getString(R.string.facebook_share_fail), Toast.LENGTH_SHORT).show();
                    }
                }
                Logger.info("====finish:" + result);
            }

            @Override
            public void onCancel2(ApiTask.TaskType type) {

            }

            @Override
            public void onResultWithTag(ApiTask.TaskType type, Object obj, Object o2) {
                Logger.info("====finish:" + obj);
            }
        });
    }

}
