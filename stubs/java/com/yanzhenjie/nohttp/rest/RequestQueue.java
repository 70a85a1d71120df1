// Stand-in for nohttp's RequestQueue (com.yanzhenjie.nohttp, not served): runs each request over HTTP on
// a worker thread and answers its listener on the main looper.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.error.ServerError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class RequestQueue {
    private final ExecutorService executor;

    public RequestQueue(int threadPoolSize) {
        executor = NoHttp.executor(threadPoolSize, "NoHttp-request");
    }

    /**
     * In this stub each request is handed to the pool at once, with no way to cancel it, unlike
     * nohttp's own queue, which dispatches only after start() and lets queued requests be
     * cancelled.
     */
    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onStart(what));
        executor.execute(() -> {
            final Response<T> response = perform(request);
            main.post(() -> {
                if (response.isSucceed()) {
                    listener.onSucceed(what, response);
                } else {
                    listener.onFailed(what, response);
                }
                listener.onFinish(what);
            });
        });
    }

    private static <T> Response<T> perform(Request<T> request) {
        int code = 0;
        HttpURLConnection conn = null;
        try {
            String form = request.form();
            boolean post = request.method == RequestMethod.POST;
            String url = post || form.isEmpty() ? request.url : request.url + (request.url.contains("?") ? "&" : "?") + form;
            Map<String, String> headers = new HashMap<String, String>();
            if (post) {
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            }
            conn = NoHttp.connect(url, request.method, headers, post ? form.getBytes("UTF-8") : null);
            code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            T result = request.parseResponse(in == null ? new byte[0] : readAll(in));
            return new Response<T>(result, code, code >= 400 ? new ServerError("HTTP " + code + " " + request.url) : null);
        } catch (Exception e) {
            return new Response<T>(null, code, NoHttp.error(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
