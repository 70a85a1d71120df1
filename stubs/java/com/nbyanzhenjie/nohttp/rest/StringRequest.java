// Stand-in for nohttp's StringRequest (renamed com.nbyanzhenjie.nohttp, not served): a request whose body is read
// as a UTF-8 String.
package com.nbyanzhenjie.nohttp.rest;

import com.nbyanzhenjie.nohttp.RequestMethod;

public class StringRequest extends Request<String> {
    public StringRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    protected String parseResponse(byte[] body) throws Exception {
        return new String(body, "UTF-8");
    }
}
