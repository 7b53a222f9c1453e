/*
 * Records a user-interaction event in two places: every call appends a JSON record to a collection
 * kept by AppPreferenceStore, and events whose name is on a fixed list are also sent to Firebase
 * Analytics. The Firebase copy carries a similar record serialized into one string parameter. Both
 * records take the user id from RequestParams, choosing the student id or the plain id by user
 * type. logFirebaseEvent is a separate direct path that sends caller-built parameters to Firebase
 * without touching the local collection.
 */
package com.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.model.AppPreferenceStore;
import com.model.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsHelper {

    /**
     * Builds the local record first, then the Firebase one. The two are assembled independently,
     * so each gets its own timestamp, and only the Firebase record drops an empty event_data_id.
     * event_name must be non-null, because the filter below calls equals on it. A JSONException
     * while filling the local record is printed, and the fields already added are still saved.
     */
    public static void trackEvent(Context context, String source, String source_data_id, String event_name, String event_data_id) {
        // Read once and reused by both records. With type 2, the user_id field holds the student
        // id, and types 2 and 3 also carry stu_user_id. For example, type 3 yields user_id from
        // getUserId plus stu_user_id from getStudentUserId.
        int user_type = RequestParams.getInstance(context).getUserType();

        JSONObject user_info = new JSONObject();
        try {
            user_info.put("os", "android");

            if (user_type == 2) {
                user_info.put("user_id", RequestParams.getInstance(context).getStudentUserId());
            } else {
                user_info.put("user_id", RequestParams.getInstance(context).getUserId());
            }

            // Null or empty source and source_data_id are left out rather than written as empty
            // keys.
            if (!TextUtils.isEmpty(source)) {
                user_info.put("source", source);
            }

            if (!TextUtils.isEmpty(source_data_id)) {
                user_info.put("source_data_id", source_data_id);
            }
            if (user_type == 3 || user_type == 2) {
                user_info.put("stu_user_id", RequestParams.getInstance(context).getStudentUserId());
            }
            user_info.put("event", event_name);
            // Unlike the Firebase record, put is called here even for an empty event_data_id. With
            // org.json, a null value removes the key instead of storing it.
            user_info.put("event_data_id", event_data_id);
            user_info.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Read-append-write: the stored array is fetched, the new record is added at its end, and
        // the whole array is saved back. Each call therefore grows the saved array by exactly one
        // entry.
        JSONArray collect_array = new AppPreferenceStore().getCollection(context);
        // No saved collection yet, so a fresh array is started and the first event is still
        // stored.
        if (collect_array == null) {
            collect_array = new JSONArray();
        }
        collect_array.put(user_info);
        new AppPreferenceStore().saveCollection(context, collect_array);

        // only these events are also reported to Firebase
        if (event_name.equals("enter_app") || event_name.equals("enter_agenda")
                || event_name.equals("enter_community") || event_name.equals("enter_plaza")
                || event_name.equals("click_article")
                || event_name.equals("click_activity")
                || event_name.equals("click_curriculum")
                || event_name.equals("click_goods")
                || event_name.equals("click_share_article")
                || event_name.equals("click_share_goods")
                || event_name.equals("click_share_channel")
                || event_name.equals("enter_plaza_activity")
                || event_name.equals("enter_plaza_curriculum")
                || event_name.equals("enter_plaza_goods")
                || event_name.equals("enter_daily")
                || event_name.equals("add_cart")
                || event_name.equals("enter_jitsi")
                || event_name.equals("enter_growth_experience")
                || event_name.equals("enter_growth_diary")
                || event_name.equals("enter_funtions_list")
                || event_name.equals("enter_homework_log")
                || event_name.equals("homework_log_id")
                || event_name.equals("enter_notice")
                || event_name.equals("enter_instant_message")
                || event_name.equals("enter_students_attendance")
                || event_name.equals("enter_calberio_pay")
                || event_name.equals("enter_service")
                || event_name.equals("video_view_id")
                || event_name.equals("enter_vod")
                || event_name.equals("enter_notice_detail")
                || event_name.equals("enter_app_teacher")
                || event_name.equals("enter_app_student")
                || event_name.equals("enter_app_parent")
                || event_name.equals("enter_app_general_user")
                || event_name.equals("enter_app_tourist")
                || event_name.equals("school_confirm_order")
                || event_name.equals("school_confirm_pay")
                || event_name.equals("school_cancel_order")
                || event_name.equals("plaza_confirm_order")
                || event_name.equals("plaza_confirm_pay")
                || event_name.equals("plaza_cancel_order")
                || event_name.equals("specialtopic")
                || event_name.equals("specialtopic_view_artical")
                || event_name.equals("binding_credit_card")
                || event_name.equals("binding_credit_card_sucess")
                || event_name.equals("enter_sponsor")
                || event_name.equals("click_banner")
                || event_name.equals("show_banner")
                || event_name.equals("sponsor_content_view_id")
                || event_name.equals("enter_growth_path_detail")
                || event_name.equals("enter_growth_path_group")
                || event_name.equals("enter_growth_path_indroduce_h5")
                || event_name.equals("enter_growth_path_ladder2D")
                || event_name.equals("enter_im")
                || event_name.equals("enter_calendar")
                || event_name.equals("enter_calendar_view")
        ) {

            // Every Firebase event carries a single string parameter, ext_info, whose value is the
            // JSON text of an object holding one user_info object. That inner object has the same
            // fields as the local record, except that an empty event_data_id is skipped.
            try {
                Bundle bundle = new Bundle();

                JSONObject ext_json = new JSONObject();

                JSONObject analytics_json = new JSONObject();

                if (user_type == 2) {
                    analytics_json.put("user_id", RequestParams.getInstance(context).getStudentUserId());
                } else {
                    analytics_json.put("user_id", RequestParams.getInstance(context).getUserId());
                }

                if (user_type == 3 || user_type == 2) {
                    analytics_json.put("stu_user_id", RequestParams.getInstance(context).getStudentUserId());
                }

                if (!TextUtils.isEmpty(source)) {
                    analytics_json.put("source", source);
                }

                if (!TextUtils.isEmpty(source_data_id)) {
                    analytics_json.put("source_data_id", source_data_id);
                }

                if (!TextUtils.isEmpty(event_data_id)) {
                    analytics_json.put("event_data_id", event_data_id);
                }

                analytics_json.put("os", "android");
                analytics_json.put("timestamp", System.currentTimeMillis());

                ext_json.put("user_info", analytics_json);

                bundle.putString("ext_info", ext_json.toString());

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                // Collection is switched on before every logEvent call, so an earlier disable does
                // not keep these events from being sent.
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
                mFirebaseAnalytics.logEvent(event_name, bundle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends any event name with caller-supplied parameters straight to Firebase, skipping both the
     * local collection and trackEvent's event-name filter. Collection is enabled first, as in
     * trackEvent.
     */
    public static void logFirebaseEvent(Context context, String event_name, Bundle params) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        mFirebaseAnalytics.logEvent(event_name, params);
    }
}
