/*
 * Fills placeholder query parameters in a URL with session values. fillParams checks the URL for
 * each key from getKeys and picks a value from RequestParams, DialogUtils or a constant.
 * replaceParam then rewrites every key=value pair for that key with the URL-encoded value.
 */
package com.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.model.RequestParams;
import com.utilslibrary.DialogUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class SessionHeaders {
    private static final String LANGUAGE_KEY = "grwthwap_language";
    private static final String VERSION_KEY = "grwthwap_version";
    private static final String DEVICE_TOKEN_KEY = "grwthwap_deviceToken";
    private static final String SCHOOL_CODE_KEY = "grwthwap_schoolCode";
    private static final String AREA_CODE_KEY = "grwthwap_areaCode";
    private static final String USER_ID_KEY = "grwthwap_userId";
    private static final String USER_NAME_KEY = "grwthwap_userName";
    private static final String STUDENT_ID_KEY = "grwthwap_studentId";
    private static final String STUDENT_NAME_KEY = "grwthwap_studentName";
    private static final String PLATFORM_KEY = "grwthwap_platform";
    private static final String TOKEN_KEY = "grwthwap_token";

    /**
     * Rewrites each "key=" up to the next "&" or the end of the string, and quoteReplacement keeps
     * any "$" or "\" in the value literal. For example, "a?grwthwap_language=x&b=1" with "zh-HK"
     * becomes "a?grwthwap_language=zh-HK&b=1".
     */
    private static String replaceParam(String url, String key, String value) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            return url;
        }
        String regex = "(" + key + "=[^&]*)";
        String replaced = key + "=" + Uri.encode(value);
        return url.replaceAll(regex, Matcher.quoteReplacement(replaced));
    }

    /**
     * Builds a fresh list on each call; its order is the order in which fillParams substitutes
     * values.
     */
    public static ArrayList<String> getKeys(){
        ArrayList<String> keys = new ArrayList<>();
        keys.add(LANGUAGE_KEY);
        keys.add(VERSION_KEY);
        keys.add(DEVICE_TOKEN_KEY);
        keys.add(SCHOOL_CODE_KEY);
        keys.add(AREA_CODE_KEY);
        keys.add(USER_ID_KEY);
        keys.add(USER_NAME_KEY);
        keys.add(STUDENT_ID_KEY);
        keys.add(STUDENT_NAME_KEY);
        keys.add(PLATFORM_KEY);
        keys.add(TOKEN_KEY);
        return keys;
    }
    public static String fillParams(Context context, String url) {
        String newUrl = url;
        RequestParams requestParams = RequestParams.getInstance(context);
        ArrayList<String> keys = getKeys();
        for (int i=0; i<keys.size(); i++) {
            String key = keys.get(i);
            // This is a plain substring match on the original URL. A key present without "="
            // passes it, but replaceParam then finds nothing to change.
            if (url.contains(key)) {
                String value = "";
                // Keys with no case here, the user-name and student-name keys, keep the empty
                // default, so their placeholders are blanked.
                switch (key) {
                    case LANGUAGE_KEY:
                        value = requestParams.getLanguage();
                        break;
                    case VERSION_KEY:
                        value = DialogUtils.getVersionCode(context)+"";
                        break;
                    case DEVICE_TOKEN_KEY:
                        value = DialogUtils.getDeviceToken(context);
                        break;
                    case SCHOOL_CODE_KEY:
                        value = requestParams.getSchoolCode();
                        break;
                    case AREA_CODE_KEY:
                        value = requestParams.getCurrentUser().optString("school_region_code");
                        break;
                    case USER_ID_KEY:
                        value = requestParams.getUserId();
                        break;
                    case STUDENT_ID_KEY:
                        // The student id is filled with the user id only for user type 3;
                        // otherwise it is blanked.
                        if (RequestParams.getInstance(context).getUserType() == 3) {
                            value = requestParams.getUserId();
                        }
                        break;
                    case PLATFORM_KEY:
                        value = "Android";
                        break;
                    case TOKEN_KEY:
                        value = requestParams.getToken();
                        break;
                }
                newUrl = replaceParam(newUrl, key, value);
            }
        }
        return newUrl;
    }
}
