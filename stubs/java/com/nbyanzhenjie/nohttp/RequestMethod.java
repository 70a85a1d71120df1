// Stand-in for nohttp's RequestMethod (renamed com.nbyanzhenjie.nohttp, not served): the HTTP method of a request.
package com.nbyanzhenjie.nohttp;

public enum RequestMethod {
    GET, POST
}
