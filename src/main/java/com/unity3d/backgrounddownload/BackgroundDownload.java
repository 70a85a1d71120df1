package com.unity3d.backgrounddownload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static entry of the game (called through Unity's AndroidJavaClass). It hands a set of downloads to
 * DownloadService and reads the progress that the service keeps per file name.
 */
public class BackgroundDownload {
    private static final String TAG = "BackgroundDownload";
    public static int _iconId;
    public static String _NotifyName = "";
    public static String _CompleteStr = "";

    /**
     * Starts (or replaces) the set of downloads: downloadUris[i] is saved to the file localPaths[i].
     * notifyName is the title of the progress notification, completeStr its text when all are done.
     */
    public static void StartDownload(final Context context, final String[] downloadUris, String[] localPaths, String notifyName, String completeStr) {
        _NotifyName = notifyName;
        _CompleteStr = completeStr;
        // DownloadService reads the destination as a file URI (DownloadManager needs the file scheme).
        final ConcurrentHashMap<String, String> uriMap = new ConcurrentHashMap<>();
        for (int i = 0; i < downloadUris.length; ++i) {
            uriMap.put(downloadUris[i], Uri.fromFile(new File(localPaths[i])).toString());
        }
        // The service walks the list on the main looper, so the list is swapped there too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DownloadService._needDownloadUriList.clear();
                DownloadService._needDownloadUriList.addAll(Arrays.asList(downloadUris));
                DownloadService._needDownloadUriHashMap = uriMap;
                Log.i(TAG, "StartDownload count = " + downloadUris.length);

                Intent intent = new Intent(context, DownloadService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        });
    }

    /**
     * Progress 0-100 of one download, keyed as the service keys it: by the URL's file name.
     * 100 only once the file has its final name.
     */
    public static int GetProgress(String downloadUri) {
        ConcurrentHashMap<String, Integer> progress = DownloadService._downloadProgressHashMap;
        if (progress == null)
            return 0;
        return progress.getOrDefault(Uri.parse(downloadUri).getLastPathSegment(), 0);
    }
}
