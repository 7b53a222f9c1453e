/*
 * Keeps every server and page address as a mutable static field, all recomputed together by
 * switchEnvironment from one base. The static initializer runs it with 0, so the production
 * settings are in place before any field is read. productionServer, uatMode and debugHintEnabled
 * are set from the same env value as the addresses. local moves an absolute address onto whichever
 * serverUrl is current.
 */
package com.model;

/**
 * The addresses of the school's servers and web pages. All of them derive from one setting, the
 * system property "calberio.server" (default http://127.0.0.1:8080/, where the school server
 * stand-in in stubs/server listens), so every run and test talks to this machine.
 * switchEnvironment picks the environment stored by AccountSetActivity (1 test, 2 UAT, anything
 * else production); the test and UAT servers are the settings "calberio.server.test" and
 * "calberio.server.uat", which default to "calberio.server".
 */
public class AppConfig {

    public static final String DEFAULT_SERVER = "http://127.0.0.1:8080/";

    /**
     * True for any env other than 1 and 2, including 0 and negative values.
     */
    public static boolean productionServer;
    public static boolean uatMode;
    /**
     * Always the opposite of productionServer, so it is on in both test and UAT.
     */
    public static boolean debugHintEnabled;

    /**
     * The server of the current environment, ending with "/".
     */
    public static String serverUrl;
    /**
     * None of these fields is final and switchEnvironment reassigns all of them, so a value read
     * before a switch is not updated by it.
     */
    public static String mobileBaseUrl;
    public static String dailyApiBaseUrl;
    public static String appBaseUrlCurrent;
    public static String webBaseUrl;
    public static String shortLinkBaseUrl;
    public static String appNestUrl;
    /**
     * Alias of appNestUrl, reassigned along with it.
     */
    public static String WEB_URL;
    public static String couponsHubUrl;
    public static String couponRuleSetUrl;
    public static String freightRulesUrl;
    public static String conditionsUrl;
    public static String eshopHelpUrl;
    public static String helpCenterUrl;
    public static String sysmUrl;
    public static String sysmEnUrl;
    public static String stateUrl;
    public static String stateEnUrl;
    public static String growingRemitUrl;
    public static String remitRecordUrl;
    public static String ATTENDANCE_RECORD_URL;
    public static String studentDetailUrl;
    public static String STUDENT_DETAIL_URL;
    public static String leaveDetailUrl;
    public static String LEAVE_DETAIL_URL;
    public static String profileAUrl;
    public static String profileIUrl;
    public static String profileDUrl;
    public static String lifeHistoryUrl;
    public static String gradeAnalysisUrl;
    public static String gradeAnalysisStudentUrl;
    public static String dashboardClassesUrl;
    public static String dashboardStudentUrl;
    public static String dashboardProfileUrl;
    public static String cloudChartUrl;
    public static String futureBotProtocolUrl;
    public static String jitsiTeacherManualUrl;
    public static String jitsiUserManualUrl;
    public static String sfLockerUrl;
    public static String sfStoreAddressUrl;

    static {
        // Runs when the class first loads, so every field is filled before first use.
        switchEnvironment(0);
    }

    public static void switchEnvironment(int env) {
        // env 2 gives productionServer false, uatMode true and debugHintEnabled true; env 1
        // differs only in uatMode being false.
        productionServer = env != 1 && env != 2;
        uatMode = env == 2;
        debugHintEnabled = !productionServer;
        // The properties are read on every call, so a value changed at run time takes effect at
        // the next switch.
        String server = System.getProperty("calberio.server", DEFAULT_SERVER);
        if (env == 1) {
            server = System.getProperty("calberio.server.test", server);
        } else if (env == 2) {
            server = System.getProperty("calberio.server.uat", server);
        }
        // Adds the slash only when it is missing, so the segments below never join without one and
        // never get a double slash.
        serverUrl = server.endsWith("/") ? server : server + "/";
        mobileBaseUrl = serverUrl + "mobile/";
        dailyApiBaseUrl = serverUrl + "daily/";
        appBaseUrlCurrent = serverUrl + "app/";
        webBaseUrl = serverUrl + "web/";
        // Nests under webBaseUrl, so this has to follow the line that sets it.
        shortLinkBaseUrl = webBaseUrl + "s/";
        appNestUrl = webBaseUrl + "app-nest/";
        WEB_URL = appNestUrl;
        couponsHubUrl = webBaseUrl + "coupons/hub";
        couponRuleSetUrl = webBaseUrl + "coupons/rule_set";
        freightRulesUrl = webBaseUrl + "eshop/freight_rules";
        conditionsUrl = webBaseUrl + "eshop/conditions";
        eshopHelpUrl = webBaseUrl + "eshop/help";
        helpCenterUrl = webBaseUrl + "help/center";
        sysmUrl = webBaseUrl + "terms/system";
        sysmEnUrl = webBaseUrl + "terms/system_en";
        stateUrl = webBaseUrl + "terms/statement";
        stateEnUrl = webBaseUrl + "terms/statement_en";
        growingRemitUrl = webBaseUrl + "remit/growing";
        remitRecordUrl = webBaseUrl + "remit/record";
        ATTENDANCE_RECORD_URL = webBaseUrl + "attendance/record";
        studentDetailUrl = webBaseUrl + "attendance/student_detail";
        // Alias kept equal to studentDetailUrl; the same holds for LEAVE_DETAIL_URL below.
        STUDENT_DETAIL_URL = studentDetailUrl;
        leaveDetailUrl = webBaseUrl + "attendance/leave_detail";
        LEAVE_DETAIL_URL = leaveDetailUrl;
        profileAUrl = webBaseUrl + "profile/attendance";
        profileIUrl = webBaseUrl + "profile/info";
        profileDUrl = webBaseUrl + "profile/diary";
        lifeHistoryUrl = webBaseUrl + "profile/life_history";
        gradeAnalysisUrl = webBaseUrl + "grade/analysis";
        gradeAnalysisStudentUrl = webBaseUrl + "grade/student";
        dashboardClassesUrl = webBaseUrl + "dashboard/classes";
        dashboardStudentUrl = webBaseUrl + "dashboard/student";
        dashboardProfileUrl = webBaseUrl + "dashboard/profile";
        cloudChartUrl = webBaseUrl + "commentbank/cloud_chart";
        futureBotProtocolUrl = webBaseUrl + "vm/protocol";
        jitsiTeacherManualUrl = webBaseUrl + "jitsi/teacher_manual";
        jitsiUserManualUrl = webBaseUrl + "jitsi/user_manual";
        sfLockerUrl = webBaseUrl + "eshop/sf_locker";
        sfStoreAddressUrl = webBaseUrl + "eshop/sf_store";
    }

    /**
     * An outside address named in the code, moved onto the current server with its path kept:
     * "https://host.example/api/x" becomes serverUrl + "api/x".
     */
    public static String local(String url) {
        int host = url.indexOf("://");
        // The search starts past "://" so the scheme's slashes are skipped; with no "://" it
        // starts at 0, so "a/b" yields serverUrl plus "b".
        int path = url.indexOf('/', host < 0 ? 0 : host + 3);
        return serverUrl + (path < 0 ? "" : url.substring(path + 1));
    }
}
