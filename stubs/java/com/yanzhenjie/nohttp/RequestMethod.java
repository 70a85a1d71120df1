// Stand-in for nohttp's RequestMethod (com.yanzhenjie.nohttp, not served): the HTTP method of a request.
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET, POST
}
