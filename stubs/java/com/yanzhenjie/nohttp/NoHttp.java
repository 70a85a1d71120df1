// Stand-in for NoHttp (com.yanzhenjie.nohttp, not served): keeps the config and makes the request and
// download queues; the queues do real HTTP on worker threads and answer on the main looper.
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.error.NetworkError;
import com.yanzhenjie.nohttp.error.TimeoutError;
import com.yanzhenjie.nohttp.error.URLError;
import com.yanzhenjie.nohttp.error.UnKnownHostError;
import com.yanzhenjie.nohttp.rest.RequestQueue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NoHttp {
    private static Config sConfig = new Config();

    public static class Config {
        private OkHttpNetworkExecutor networkExecutor = new OkHttpNetworkExecutor();
        private int connectTimeout = 10 * 1000;
        private int readTimeout = 10 * 1000;

        public Config setNetworkExecutor(OkHttpNetworkExecutor networkExecutor) {
            this.networkExecutor = networkExecutor;
            return this;
        }

        public Config setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Config setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }
    }

    public static void initialize(Context context, Config config) {
        sConfig = config;
    }

    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(threadPoolSize);
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }

    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String fileName, boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, fileName, isRange, isDeleteOld);
    }

    /** Opens a connection with the configured executor and timeouts (for the queues). */
    public static HttpURLConnection connect(String url, RequestMethod method, Map<String, String> headers, byte[] body) throws IOException {
        Config config = sConfig;
        return config.networkExecutor.execute(url, method, headers, body, config.connectTimeout, config.readTimeout);
    }

    /** The error class a failed connection is reported as (for the queues). */
    public static Exception error(Exception e) {
        if (e instanceof UnknownHostException) return new UnKnownHostError(e.getMessage());
        if (e instanceof SocketTimeoutException) return new TimeoutError(e.getMessage());
        if (e instanceof MalformedURLException) return new URLError(e.getMessage());
        if (e instanceof IOException) return new NetworkError(e.toString());
        return e;
    }

    /** Worker threads of the queues; daemon threads so an idle queue does not keep the process alive. */
    public static ExecutorService executor(int threads, final String name) {
        return Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
