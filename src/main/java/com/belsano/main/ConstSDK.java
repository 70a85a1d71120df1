/*
 * Shared mutable SDK settings: the channel key, feature switches, customer-service and login keys,
 * and the common request parameters. Only SPLASH_DELAY_TIME, EXIT_GAME and GOOGLE_PAY_CHECK_URL
 * are final. Every other field is a plain static that code in this package may overwrite at
 * startup. The device fields start empty and hold whatever value was last assigned before a
 * request reads them.
 */
package com.belsano.main;

/**
 * 基础配置类
 */
class ConstSDK {

    //-------------------------------------------------------渠道配置---------------------------------------------

    /**渠道ID（最重要的一个参数，对应不同的渠道）*/
    protected static String PF_KEY_TO_BELSANO  = "google-hk";
    //-------------------------------------------------------渠道配置---------------------------------------------

    protected static boolean IS_SPLASH_SCREEN   = false;  //是否显示闪屏

    /**
     * Package-wide switches read elsewhere in the SDK. Both default to off.
     */
    protected static boolean IS_OPEN_POP = false;
    protected static boolean IS_OPEN_LOG = false;
    protected static boolean IS_OPEN_PERMISSION = true; //是否开启权限获取
    protected static boolean IS_SAVE_ACCOUNT_IMAGE = true; //是否保存帐号头像

    protected static boolean IS_OPEN_WX_KF = false; //是否使用微信客服

    /**
     * Default customer-service QQ number, used when no other value is assigned.
     */
    protected static String KEFU_QQ               = "123456789"; //客服qq
    protected static String GOOGLE_LOGIN_WEB_CLIENT_ID  = "";   //Google 平台web id
    protected static String AF_DEV_KEY  = "";                   //appsflyer的key

    protected static final int SPLASH_DELAY_TIME        = 2000;                   //闪屏时长（毫秒单位）
    protected static final boolean EXIT_GAME            = false;                  //当游戏为false时（为自己的退出界面）
    /**
     * Relative path, so it must be joined to a host before use.
     */
    protected static final String GOOGLE_PAY_CHECK_URL  = "/pf/google/go-notify";   //谷歌支付检验服务器路径

    /**SDK 公共请求参数*/
    protected static String CHID              = "";
    protected static String ANDROID_ID        = "";
    protected static String UA                = "";           //APP的UserAgent
    protected static String UDID              = "";           //GAID 广告ID
    protected static String IMEI_1            = "";           //SIM卡1-IMEI
    protected static String IMEI_2            = "";           //SIM卡2-IMEI
    protected static String MAC_ID            = "";           //MAC
    protected static String MEID              = "";
    protected static String UUID              = "";           //UUID(设备唯一标识)
}
