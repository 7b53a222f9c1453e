/*
 * Holds fixed build-time constants for the app: a debug switch, the application id, build type and
 * flavor, version code and name, the base server and payment addresses, and three boolean flags.
 */
package com.calberio.ai;

public final class AppConfig {
	public static final boolean DEBUG_MODE = false;
	public static final String APPLICATION_ID = "com.calberio.ai";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "g_umeng_release";
	public static final int    VERSION_CODE = 706;
	public static final String VERSION_NAME = "1.2.16";
	public static final String SERVER_URL = "https://app.example/";
	public static final String PAYMENT_URL = "https://pay.example/";
	public static final boolean FLAG_I = false;
	public static final boolean FLAG_J = false;
	public static final boolean FLAG_K = true;
}
