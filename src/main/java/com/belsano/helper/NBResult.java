package com.belsano.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * 结果状态常量接口
 *
 * @Description 该接口定义了初始化、登录、支付、登出和退出等操作可能出现的各种结果状态常量，
 *              并提供结果回调方法。
 */
public interface NBResult {

    /**
     * Map<String, String> DEFAULT_RESULT 默认结果信息
     */
    Map<String, String> DEFAULT_RESULT = new HashMap<>();

    /**
     * int SUCCESS = 0 成功
     */
    int SUCCESS = 0;

    /**
     * int FAILED = 1 失败
     */
    int FAILED = 1;

    /**
     * int INIT_SUCCESS = 100 初始化成功
     */
    int INIT_SUCCESS = 100;

    /**
     * int INIT_FAILED = 101 初始化失败
     */
    int INIT_FAILED = 101;

    /**
     * int INIT_START = 102 初始化开始
     */
    int INIT_START = 102;

    /**
     * int INIT_BEFORE_USER_AGREEMENT_ACCEPTED = 103 用户未同意协议前初始化
     */
    int INIT_BEFORE_USER_AGREEMENT_ACCEPTED = 103;

    /**
     * int LOGIN_SUCCESS = 200 登陆成功
     */
    int LOGIN_SUCCESS = 200;

    /**
     * int LOGIN_FAILED = 201 登陆失败
     */
    int LOGIN_FAILED = 201;

    /**
     * int LOGIN_START = 202 登陆开始
     */
    int LOGIN_START = 202;

    /**
     * int PAY_SUCCESS = 300 支付成功
     */
    int PAY_SUCCESS = 300;

    /**
     * int PAY_FAILED  = 301 支付失败
     */
    int PAY_FAILED = 301;

    /**
     * int PAY_ORDER_SUCCESS = 302 下单成功
     */
    int PAY_ORDER_SUCCESS = 302;

    /**
     * int PAY_ORDER_FAILED  = 303 下单失败
     */
    int PAY_ORDER_FAILED = 303;

    /**
     * int NB_PAY_SUCCESS  = 304 NB支付成功
     */
    int NB_PAY_SUCCESS = 304;

    /**
     * int NB_PAY_FAILED   = 305 NB支付失败
     */
    int NB_PAY_FAILED = 305;

    /**
     * int NB_PAY_CANCEL   = 306 NB支付取消
     */
    int NB_PAY_CANCEL = 306;

    /**
     * int NB_PAYMENT_DIALOG_CLOSED  = 307 NB支付对话框关闭
     */
    int NB_PAYMENT_DIALOG_CLOSED = 307;

    /**
     * int EXIT_SUCCESS    = 500 退出成功
     */
    int EXIT_SUCCESS = 500;

    /**
     * int LOGOUT_SUCCESS    = 400 登出成功
     */
    int LOGOUT_SUCCESS = 400;

    /**
     * int LOGOUT_FAILED    = 401 登出失败
     */
    int LOGOUT_FAILED = 401;

    /**
     * int NB_PAY_GUEST    = 412 用户是游客，登陆后发起的支付
     */
    int NB_PAY_GUEST = 412;

    /**
     * 结果回调接口
     *
     * @param code   结果码
     * @param result 结果信息
     */
    void onResult(int code, Map<String, String> result);
}
