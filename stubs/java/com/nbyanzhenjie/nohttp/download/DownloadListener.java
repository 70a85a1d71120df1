// Stand-in for nohttp's DownloadListener (renamed com.nbyanzhenjie.nohttp, not served): the callbacks of a
// download, all on the main thread.
package com.nbyanzhenjie.nohttp.download;

import com.nbyanzhenjie.nohttp.Headers;

public interface DownloadListener {
    void onDownloadError(int what, Exception exception);

    void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount);

    void onProgress(int what, int progress, long fileCount, long speed);

    void onFinish(int what, String filePath);

    void onCancel(int what);
}
