/*
 * Record of one picked user, compared field by field in Selector.
 */
package com.calberio.ai.bean;

public class User {
    public User(int groupId, int userId, int userType) {
        this.userId = userId;
        this.groupId = groupId;
        this.userType = userType;
    }

    public int userId;
    public int groupId;
    public int userType;
}
