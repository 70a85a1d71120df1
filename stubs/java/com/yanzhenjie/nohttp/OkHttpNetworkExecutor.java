// Stand-in for nohttp's OkHttp network executor (com.yanzhenjie.nohttp, not served): opens the
// connections of the queues with HttpURLConnection.
package com.yanzhenjie.nohttp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class OkHttpNetworkExecutor {
    public HttpURLConnection execute(String url, RequestMethod method, Map<String, String> headers, byte[] body,
                                     int connectTimeout, int readTimeout) throws IOException {
        Logger.d(method + " " + url);
        // Opens a plain HttpURLConnection, where the library's executor goes through OkHttp.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(method.name());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        return conn;
    }
}
