/*
 * Gathers the app's server endpoints and tuning values. Each endpoint is built once, at class
 * load, by appending a path to one of two base addresses. The speed-test tuning values below are
 * not final, so they can be reassigned at run time.
 */
package cn.lantavex.bu4g.utils;

public class Constants {

    //service addr
    // The JVM system properties bu4g.server and bu4g.data_server point runs and tests elsewhere.
    public final static String SERVER_HOST = System.getProperty("bu4g.server", "https://app4g.speedprobe.example/api");
    /**
     * Read once when Constants loads, so the property must be set before this class is first used.
     */
    final static String DATA_SERVER = System.getProperty("bu4g.data_server", "http://app.speedprobe.example");

    /**
     * These two build on DATA_SERVER; every other endpoint builds on SERVER_HOST.
     */
    public final static String URL_VILLAGE = DATA_SERVER + "/busrv/user/userAction_downloadVillage2017.do";
    public final static String URL_ALLREGION = DATA_SERVER + "/busrv/user/userAction_downloadChinaRegion2017.do";
    public final static String URL_SPECIAL_REGION = SERVER_HOST + "/area/mode/query";


    public final static String URL_CODE = SERVER_HOST + "/sendCode";


    public final static String URL_REGISTER = SERVER_HOST + "/login";
    public final static String URL_CHECK_UPDATE = SERVER_HOST + "/config";
    public final static String URL_SPEED_TEST = SERVER_HOST + "/getSpeedTestUrl";
    public final static String URL_REPORT = SERVER_HOST + "/report";
    public final static String URL_PICK_RESULT = SERVER_HOST + "/pickReportResult";
    public final static String URL_HISTORY = SERVER_HOST + "/reportHistory";

    public final static String URL_UPDATE_KEY = SERVER_HOST + "/refreshKey";

    public final static String URL_UPLOAD_IMAGE = SERVER_HOST + "/uploadImage";

    //设置是否启用delta上报数据
    public static boolean ENABLE_DELTA = true;

    //测速线程数
    public static int SPEED_TEST_THREADS = 2;

    //等待百度定位时间 ms
    public static final long WAIT_BAIDU_TIME = 30 * 1000;

    /**
     * Unlike the API timeouts below, this is not final and can be changed at run time.
     */
    public static int SPEED_TEST_TIMEOUT = 15;

    public static final int API_READ_TIMEOUT = 20000;

    public static final int API_CONNECT_TIMEOUT = 20000;
}
