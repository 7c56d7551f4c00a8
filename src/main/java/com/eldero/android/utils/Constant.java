/*
 * Mutable static settings read by the HTTP and signing code; Host rewrites the three URLs at test
 * time, and a test turns GOT_DEVICE_PLUGIN off then back on.
 */
package com.eldero.android.utils;

public class Constant {
    public static boolean GOT_DEVICE_PLUGIN = true;//设备能力组件开关
    public static String NEW_APPMARK = "jssdk";//应用在用户中心的标识
    public static String NEW_APPWORD = "jssdk_appword";//应用在用户中心的密钥
    public static String USER_URL = "http://localhost:8080/user";//用户中心
    public static String USER_URL_Auth = "http://localhost:8080/auth";//实名认证
    public static String FACE_APPID = "jssdk_face";//人脸核验应用id
    public static String JMAS_URL = "http://localhost:8080/jmas/";//JMAS网关
}
