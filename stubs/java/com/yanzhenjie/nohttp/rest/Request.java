// Stand-in for nohttp's Request (com.yanzhenjie.nohttp, not served): url, method and form params of a
// request, and how its body is parsed.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Request<T> {
    final String url;
    final RequestMethod method;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void add(Map<String, ?> params) {
        for (Map.Entry<String, ?> param : params.entrySet()) {
            if (param.getValue() != null) {
                this.params.put(param.getKey(), String.valueOf(param.getValue()));
            }
        }
    }

    /** The params form-encoded in UTF-8. */
    String form() throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    /**
     * Gets only the body here; the library's parseResponse also receives the response Headers.
     */
    protected abstract T parseResponse(byte[] body) throws Exception;
}
