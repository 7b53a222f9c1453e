/*
 * Same reply fields as NoticeReplyData, but the question is an int.
 */
package com.calberio.ai.bean;

public class NoticeTeacherReplyData {

    public int question;
    public String remark;
    public String answer;

    public NoticeTeacherReplyData(){

    }
}
