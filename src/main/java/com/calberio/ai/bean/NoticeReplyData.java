/*
 * Plain holder for a reply: question id, answer and remark strings.
 */
package com.calberio.ai.bean;

public class NoticeReplyData {

    public String question_id;
    public String answer;
    public String remark;

    public NoticeReplyData(){

    }
}
