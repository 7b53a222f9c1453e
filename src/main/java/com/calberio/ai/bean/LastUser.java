/*
 * Holds public string fields plus an int user type for the last user.
 */
package com.calberio.ai.bean;

public class LastUser {
    public String phoneCode;
    public String th_code;
    public String th_type;
    public String schoolName;
    public String userName;
    public String pwd;
    public String schoolCode;
    public int userType;
}
