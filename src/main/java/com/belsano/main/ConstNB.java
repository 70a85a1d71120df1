/*
 * Holds the SDK's fixed settings: its version, the game ID and key, a debug flag, the API and
 * event hosts, and the relative paths that get joined to those hosts. It also sets the network
 * pool size and timeouts, the game-check retry limit and the online heartbeat interval. GAME_ID,
 * GAME_KEY, IS_DEBUG_MODEL, API_HOST and EVENT_HOST are not final, so code in this package can
 * reassign them at runtime. All other fields are compile-time constants.
 */
package com.belsano.main;

/**
 * NB SDK 项目 初始化参数配置类
 *
 */
class ConstNB {
    /**sdk版本号*/
    protected static final String VERSION = "4.5.10";

    /**游戏ID ，需要分配 游戏唯一标识*/
    protected static String GAME_ID = "";

    /**游戏通信秘钥（不对外）*/
    protected static String GAME_KEY = "";

    /**是否是debug模式            注意：正式环境不要忘记改成false*/
    protected static boolean IS_DEBUG_MODEL = false;

    /**API域名，Debug输出模式（正式环境不要忘记改成false）*/
    protected static String API_HOST = "https://sdk.example";
    /**
     * Base for the EVENT_* paths below. It is separate from API_HOST so tracking events and API
     * calls can point at different hosts.
     */
    protected static String EVENT_HOST = "https://sdk.example";
    protected static final boolean HTTP_DEBUG = false;

    /**接口列表*/
    protected static final String API_GAME_CHECK    = "/game/check";                //游戏配置检测
    protected static final String API_SYS_MSG_CHECK = "/redpoint/check";            //游戏系统消息检测
    protected static final String API_SYS_MSG_ACK   = "/redpoint/ack";              //游戏系统消息确认
    protected static final String API_SYS           = "/platform/game/sys-param";  //获取平台系统参数
    protected static final String API_USER_LOGIN    = "/user/login";                //用户登陆
    protected static final String API_PAY_COUPON    = "/coupon/order";              //优惠卷订单提交
    protected static final String API_PAY_ORDER     = "/pay/order";                 //创建订单
    protected static final String API_REAL_AUTH     = "/user/real-auth";            //实名认证
    protected static final String AD_IAA            = "/belsano/iaa";                 //广告iaa
    /**
     * Ends in "?" so query parameters can be appended straight after the path.
     */
    protected static final String WX_KF             = "/kf/go?";

    /**埋点事件接口列表*/
    protected static final String EVENT_DEVICE_START_URI    = "/belsano/device-start";            //开始游戏
    protected static final String EVENT_GAME_ONLINE_URI     = "/belsano/game-online";             //游戏在线
    protected static final String EVENT_SERVER_ROLE_URI     = "/belsano/server-role";             //服务器和角色填写
    protected static final String EVENT_USER_LOGIN_URI      = "/belsano/user-login";              //用户登陆
    protected static final String EVENT_USER_LOGOUT_URI     = "/belsano/user-logout";             //退出登陆

    /**网络配置*/
    protected static final int HTTP_THREAD_POOL_SIZE     = 10;  //线程池大小
    /**
     * 30000 for reads, against 15000 for connecting on the next line.
     */
    protected static final int HTTP_READ_TIMEOUT       = 30000; //网络连接读取超时时间
    protected static final int HTTP_CONNECT_TIMEOUT    = 15000; //网络连接超时时间
    /**
     * A game check that fails this many times (3) stops counting toward further attempts.
     */
    protected static final int GAME_CHECK_MAX_FAILED_NUM    = 3;    //游戏公共配置项（游戏请求）失败最大次数
    protected static final int GAME_ONLINE_DELAY            = 2000; //游戏在线心跳时间（毫秒单位）

    /** 谷歌协议地址 */
    protected static final String PRIVACY_POLICY_URL_GG = "/pt?f=oEu2w3l&";
    protected static final String TERMS_OF_SERVICE_URL_GG = "/pt?f=zQzznEF&";

}
