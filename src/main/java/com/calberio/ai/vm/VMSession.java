package com.calberio.ai.vm;

/**
 * Static state shared by the VM screens. Each field is null until set.
 */
public class VMSession {
    public static String headImg;//用户头像
    public static String greeting;//显示名
    public static String className;//班级名称
    public static String points;//总点数
}
