/*
 * All fields are public strings, including totalamount and timestamp, so no number parsing happens
 * here.
 */
package com.calberio.ai.bean;

public class PayMentOrder {

    public String authcode;
    public String payerid;
    public String appid;
    public String tradeno;
    public String itemsno;
    public String timestamp;
    public String notifyurl;
    public String body;
    public String subject;
    public String totalamount;
    public String itemsbody;

}
