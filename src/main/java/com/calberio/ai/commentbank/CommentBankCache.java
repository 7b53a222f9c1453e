package com.calberio.ai.commentbank;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide static state shared by the comment-bank screens. It lives until the process ends.
 */
public class CommentBankCache {

    public static JSONArray commentBankList;//评语数据列表
    public static JSONArray stickerList;//评语贴图
    public static JSONArray tipsArray;//题目


    public static JSONObject teacherConfig;//教师配置
    public static JSONObject currentCommentBank;//当前评语库

    public static JSONArray yearList;//学年列表
    public static JSONObject currentYear;//当前学年
    public static JSONObject currentClass;//班级
    public static JSONObject currentStudent;//学生
    public static JSONArray classNames;//任务的班级名

    public static String lastKey;
    public static String lastValue;


    /**
     * Returns the current bank's id, or an empty string when no bank is set.
     */
    public static String getCurrentId(){
        String  id = "";
        if(CommentBankCache.currentCommentBank!=null){
            id = CommentBankCache.currentCommentBank.optString("id");
        }
        return id;
    }

    /**
     * Returns the current school year's id, or an empty string when no year is set.
     */
    public static String getYearId(){
        return currentYear != null ? currentYear.optString("id") : "";
    }







}
