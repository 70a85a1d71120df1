// Stand-in for nohttp's DownloadQueue (com.yanzhenjie.nohttp, not served): downloads each request to
// fileFolder/fileName on a worker thread (into fileName.nohttp first; with isRange a partial one is resumed) and
// answers its listener on the main looper.
package com.yanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.error.ServerError;
import com.yanzhenjie.nohttp.error.StorageReadWriteError;
import com.yanzhenjie.nohttp.error.StorageSpaceNotEnoughError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class DownloadQueue {
    private final ExecutorService executor = NoHttp.executor(1, "NoHttp-download");

    /**
     * There is no cancel or stop and onCancel is never called, unlike the library's queue, which
     * can cancel downloads.
     */
    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        executor.execute(() -> download(what, request, listener, new Handler(Looper.getMainLooper())));
    }

    private static void download(final int what, DownloadRequest request, final DownloadListener listener, Handler main) {
        File folder = new File(request.fileFolder);
        final File file = new File(folder, request.fileName);
        File temp = new File(folder, request.fileName + ".nohttp");
        if (request.isDeleteOld) {
            file.delete();
            temp.delete();
        }
        if (file.exists()) { // downloaded before
            main.post(() -> listener.onFinish(what, file.getAbsolutePath()));
            return;
        }
        HttpURLConnection conn = null;
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new StorageReadWriteError("Cannot create folder " + folder);
            }
            long before = request.isRange && temp.exists() ? temp.length() : 0;
            Map<String, String> headers = new HashMap<String, String>();
            if (before > 0) {
                headers.put("Range", "bytes=" + before + "-");
            }
            conn = NoHttp.connect(request.url, RequestMethod.GET, headers, null);
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new ServerError("HTTP " + code + " " + request.url);
            }
            final boolean isResume = before > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            final long rangeSize = isResume ? before : 0;
            long length = conn.getContentLengthLong();
            final long allCount = length < 0 ? 0 : rangeSize + length;
            if (length > folder.getUsableSpace()) {
                throw new StorageSpaceNotEnoughError("Need " + length + " bytes in " + folder);
            }
            final Headers responseHeaders = new Headers(conn.getHeaderFields());
            main.post(() -> listener.onStart(what, isResume, rangeSize, responseHeaders, allCount));

            InputStream in = conn.getInputStream();
            OutputStream out = open(temp, isResume);
            long done = rangeSize;
            long startTime = System.currentTimeMillis();
            int lastProgress = -1;
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    write(out, buffer, n, temp);
                    done += n;
                    final int progress = allCount > 0 ? (int) (done * 100 / allCount) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final long fileCount = done;
                        final long speed = (done - rangeSize) * 1000 / Math.max(1, System.currentTimeMillis() - startTime);
                        main.post(() -> listener.onProgress(what, progress, fileCount, speed));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new StorageReadWriteError("Cannot rename " + temp + " to " + file);
            }
            main.post(() -> listener.onFinish(what, file.getAbsolutePath()));
        } catch (Exception e) {
            final Exception error = NoHttp.error(e);
            main.post(() -> listener.onDownloadError(what, error));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static OutputStream open(File temp, boolean append) throws StorageReadWriteError {
        try {
            return new FileOutputStream(temp, append);
        } catch (IOException e) {
            throw new StorageReadWriteError(e.toString());
        }
    }

    private static void write(OutputStream out, byte[] buffer, int n, File temp) throws StorageReadWriteError {
        try {
            out.write(buffer, 0, n);
        } catch (IOException e) {
            throw new StorageReadWriteError("Cannot write " + temp + ": " + e);
        }
    }
}
