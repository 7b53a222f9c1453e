package com.model;

/**
 * Build flags read by BaseFragment.checkAppFlags. FLAG_I is the build's own flag of that name.
 */
public class AppFlags {
    public static final boolean FLAG_I = com.calberio.ai.AppConfig.FLAG_I;
    public static final boolean FLAG_H = false;
}
