package com.calberio.ai.dreamstarter.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide static state. Each getter creates an empty object on first use, or after its field
 * is set to null, so the getters never return null.
 */
public class LessonCache {
    public static JSONObject lessonInfo;
    public static JSONObject courseInfo;
    public static JSONObject userInfo;

    public static JSONObject getLessonInfo() {
        if(lessonInfo==null){
            lessonInfo = new JSONObject();
        }
        return lessonInfo;
    }

    public static JSONObject getCourseInfo() {
        if(courseInfo==null){
            courseInfo = new JSONObject();
        }
        return courseInfo;
    }

    public static JSONObject getUserInfo() {
        if(userInfo==null){
            userInfo = new JSONObject();
        }
        return userInfo;
    }

    /** The post (dynamic) last opened: the cells hand it over as courseInfo. */
    public static JSONObject getDynamicInfo() {
        return getCourseInfo();
    }

    /** The class (activity) of the post: the class opened last. */
    public static JSONObject getActivityInfo() {
        return getLessonInfo();
    }

    // Returns the last lesson in the list whose lessonStatus is not 2
    public static JSONObject getUnfinishedLesson(){
        JSONObject result = null;
        JSONArray jsonArray = getLessonInfo().optJSONArray("lessonList");
        if(jsonArray!=null){
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject lesson = jsonArray.optJSONObject(i);
                // A missing lessonStatus reads as 0 and counts as unfinished.
                if(lesson.optInt("lessonStatus")!=2){
                    result = lesson;
                }
            }
        }
        // Null when lessonList is absent, empty, or every entry has status 2.
        return result;
    }
}
