/*
 * Shares one API base URL, from ConstNB.API_HOST, for building request paths.
 */
package com.belsano.main;

abstract class ApiHostBase {
    // API部分请求的域名地址
    protected static String apiHost = ConstNB.API_HOST;
}
