// Stand-in for nohttp's StringRequest (com.yanzhenjie.nohttp, not served): a request whose body is read
// as a UTF-8 String.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

public class StringRequest extends Request<String> {
    public StringRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    protected String parseResponse(byte[] body) throws Exception {
        return new String(body, "UTF-8");
    }
}
