/*
 * Runs a batch of file downloads through the system DownloadManager as a foreground service and
 * shows their combined progress in one notification. The batch is described by static fields that
 * other code fills: an ordered list of remote URIs, a map from each remote URI to its local
 * destination, and a map of known sizes. onCreate adopts the DownloadManager rows that already
 * exist. onStartCommand then starts a loop on the main looper that runs once per second. Each tick
 * polls every row, turns finished "~" temp files into their final names, enqueues URIs that have
 * no row, and updates the notification. When every listed file reaches 100 the loop ends and
 * releases the batch state.
 */
package com.unity3d.backgrounddownload;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most state is static, so it outlives any one service instance; onCreate recreates only the
 * progress map.
 */
public class DownloadService extends Service {
    private static final String TAG = "BackgroundDownload";
    private DownloadManager downloadManager;
    /**
     * Holds IDs that were adopted or enqueued. The loop only compares its size against the
     * expected task count; onRelease clears it.
     */
    private static Set<Long> downloadIds = new HashSet<Long>();
    /**
     * Each download is written to its destination plus this suffix, and the suffix is stripped by
     * a rename once the file is complete.
     */
    private static final String TEMP_TAG = "~";
    /**
     * The list order drives both the totals and the enqueue pass in the loop. Only onRelease
     * empties it.
     */
    public static List<String> _needDownloadUriList = new ArrayList<String>();
    /**
     * Maps each remote URI to its destination URI. While it is null the loop does nothing, and
     * onRelease sets it back to null.
     */
    public static ConcurrentHashMap<String, String> _needDownloadUriHashMap;
    /**
     * Keeps the largest total size seen for each URI, so a smaller later report never shrinks it
     * within a batch.
     */
    public static ConcurrentHashMap<String, Long> _needDownloadUriSizeHashMap = new ConcurrentHashMap<>();  // 保存文件大小
    /**
     * Keyed by the last path segment, not by the full URI, so two URIs ending in the same file
     * name share one entry. Values run from 0 to 100, and 100 is written only after the final file
     * exists.
     */
    public static ConcurrentHashMap<String, Integer> _downloadProgressHashMap;  // 下载进度
    private static final boolean _isDebugMode = false;
    private Handler handler;

    // 添加通知相关变量
    private NotificationCompat.Builder notificationBuilder;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "DownloadChannel";
    private NotificationManagerCompat notificationManager;
    /**
     * Set when a poll saw no running row; the next poll then removes the pending rows.
     */
    private boolean needClearPending = false;
    private Runnable runnable;


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();
        // 初始化 DownloadManager
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // 初始化通知管理器
        notificationManager = NotificationManagerCompat.from(this);
        // Starts empty on each creation, and the duplicate check below depends on that.
        _downloadProgressHashMap = new ConcurrentHashMap<>();
        ///查找所有下载任务
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int bytesTotal  = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                String downloadUriString =  cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                // An unknown total such as -1, or one below the bytes received, is replaced by the
                // bytes received; for example -1 with 500 bytes received becomes 500.
                if (bytesDownloaded > bytesTotal)
                    bytesTotal = bytesDownloaded;
                if (bytesTotal > 0) {
                    long curSize = _needDownloadUriSizeHashMap.getOrDefault(downloadUriString, 0L);
                    curSize = Math.max(curSize, bytesTotal);
                    _needDownloadUriSizeHashMap.put(downloadUriString, curSize);
                }
                Uri downloadUri = Uri.parse(downloadUriString);
                String fileName = downloadUri.getLastPathSegment();
                // 失败和等待中的任务 都清除
                if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_PENDING) {
                    downloadManager.remove(downloadId);
                    continue;
                }
                // 重复的任务清除
                if (_downloadProgressHashMap.containsKey(fileName)) {
                    downloadManager.remove(downloadId);
                    Log.e(TAG, "任务重复 fileName = " + fileName + ", bytesDownloaded = " + bytesDownloaded + ", bytesTotal = " + bytesTotal + ", status = " + status);
                    continue;
                }
                if (bytesTotal != 0){
                    // For example 5,000 of 10,000 bytes gives 50. A fully received file gives 100,
                    // which is capped at 99 so that only the rename step can report completion.
                    int pro = (int) (bytesDownloaded * 100L / bytesTotal);
                    if (pro == 100)
                        pro = 99;
                    updateDownloadIdPros(downloadUriString, pro);
                }
                else{
                    updateDownloadIdPros(downloadUriString, 0);
                }

                downloadIds.add(downloadId);  // 添加到任务ID集合

            }
            cursor.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 开始监控下载进度
        monitorDownloadProgress();

        // 返回值决定了service在被杀死后的行为，这里设为 START_NOT_STICKY 表示service被杀死后，如果没有未传递的 Intent ，service就不会重启
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the loop by removing the posted runnable; the static batch state is left as it is.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
        Log.i(TAG, "所有任务下载完成（Destroy）");
        super.onDestroy();
    }

    /**
     * Called by the loop once the batch is complete. Setting the URI map to null makes any later
     * tick return at once; the progress map is not cleared here.
     */
    public void onRelease() {
        Log.i(TAG, "所有任务下载完成");
        downloadIds.clear();
        // 最后完成了才清下载链接
        _needDownloadUriList.clear();
        _needDownloadUriHashMap = null;
        _needDownloadUriSizeHashMap.clear();
    }

    /**
     * The containsKey, replace and put together act as a single put keyed by the file name.
     */
    private static void updateDownloadIdPros(String downloadUriString, int pro){
        Uri downloadUri = Uri.parse(downloadUriString);
        String fileName = downloadUri.getLastPathSegment();
        if (_downloadProgressHashMap.containsKey(fileName))
            _downloadProgressHashMap.replace(fileName, pro);
        else
            _downloadProgressHashMap.put(fileName, pro);
    }

    /**
     * Channels exist only from API 26 on; on older versions the channel ID given to the builder is
     * ignored.
     */
    private void createNotificationChannel() {
        // Android 8.0 以上需要的创建通知渠道代码
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Download Service Channel",
                    NotificationManager.IMPORTANCE_LOW  // 设为LOW以减少声音和干扰
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * downloadUriString must be a key of _needDownloadUriHashMap, otherwise localUriString is null
     * and endsWith throws. The destination becomes the mapped URI plus "~", for example
     * ".../a.bin" becomes ".../a.bin~".
     */
    private void startDownload(String downloadUriString) {
        String localUriString = _needDownloadUriHashMap.get(downloadUriString);
        Uri downloadUri = Uri.parse(downloadUriString);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        request.setTitle(BackgroundDownload._NotifyName);
        request.setDescription(BackgroundDownload._NotifyName);
        // Set the notification visibility
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);//VISIBILITY_VISIBLE 看热更新时可以开启显示通知栏，调试方便
        // 下载到带 ~ 后缀的临时文件
        if (!localUriString.endsWith(TEMP_TAG))
            localUriString += TEMP_TAG;
        Uri uri = Uri.parse(localUriString);
        request.setDestinationUri(uri);
        // A leftover temp file from an earlier attempt is deleted before the new request is
        // enqueued.
        File tempFile = new File(uri.getPath());
        if (tempFile.exists()) {
            Log.e(TAG, "文件已存在 开始下载完成 fileName = " + tempFile.getName());
            tempFile.delete();
        }

        // Enqueue the download request
        Long downloadId = downloadManager.enqueue(request);

        // Add the download ID to the set
        downloadIds.add(downloadId);
        // A freshly enqueued download always starts from progress 0.
        updateDownloadIdPros(downloadUriString, 0);
    }

    /**
     * Also stores the builder in notificationBuilder. The loop later edits that builder, and a
     * non-null builder tells monitorDownloadProgress that startForeground has already run.
     */
    private Notification createNotification() {
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(BackgroundDownload._NotifyName)
                .setContentText(BackgroundDownload._NotifyName)
                .setSmallIcon(BackgroundDownload._iconId)
                .setPriority(NotificationCompat.PRIORITY_MAX)  // 设置较高的优先级
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, true);  // 使用不确定进度条样式

        return notificationBuilder.build();
    }

    /**
     * A file counts as present only if it exists and can be opened for reading; the stream is
     * opened and closed just to test this.
     */
    private boolean FileExist(File file) {
        if (file.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                inputStream.close();
            } catch (IOException e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Forgets the ID here and removes the task from DownloadManager in one step.
     */
    private void RemoveDownloadId(long downloadId) {
        downloadIds.remove(downloadId);
        downloadManager.remove(downloadId);
    }

    // 更新下载任务进度
    private HashMap<String, Long> UpdateDownloadTask() {
        // Returns a map from remote URI to download ID for every row whose local URI carries the
        // temp suffix. A row removed later in the same pass is still in that map, so the loop does
        // not enqueue its URI again until the next tick.
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);
        HashMap<String, Long> curDownloadIdProHashMap = new HashMap<String, Long>();
        if (cursor == null) //查询不到下载任务(一般情况不存在)
            return curDownloadIdProHashMap;
        // Stays true unless some row is in the running state.
        boolean isHasPaused = true;  // 没有下载中的任务
        while (cursor.moveToNext()) {
            int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int bytesTotal  = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            String downloadUriString =  cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            String localUriString =   cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            // An unknown total (-1) is known only once the download has finished: the bytes so far.
            boolean sizeKnown = bytesTotal >= 0 || status == DownloadManager.STATUS_SUCCESSFUL;

            // 更新文件最大长度(最好一直保持   可能因为网络波动 有丢包或者其他问题，后期出现curByte > targetByte)
            if (bytesDownloaded > bytesTotal)
                bytesTotal = bytesDownloaded;
            if (bytesTotal > 0) {
                long curSize = _needDownloadUriSizeHashMap.getOrDefault(downloadUriString, 0L);
                curSize = Math.max(curSize, bytesTotal);
                _needDownloadUriSizeHashMap.put(downloadUriString, curSize);
            }

            // The local URI can be null before DownloadManager sets one. The intended destination
            // plus "~" is used instead, so that the suffix check below passes.
            if (localUriString == null)
                localUriString = _needDownloadUriHashMap.get(downloadUriString) + TEMP_TAG;


            // Any row without the temp suffix is removed and left out of the returned map.
            if (!localUriString.endsWith(TEMP_TAG) ) {
                Log.e(TAG, "下载地址不对 必须为 ~ localUriString = " + localUriString);
                RemoveDownloadId(downloadId);
                continue;
            }
            curDownloadIdProHashMap.put(downloadUriString, downloadId);

            // Pending rows are removed only if the previous poll found nothing running. The URI is
            // then missing from the next query, so the loop enqueues it again.
            if (status == DownloadManager.STATUS_PENDING && needClearPending){
                RemoveDownloadId(downloadId);
                updateDownloadIdPros(downloadUriString, 0);
                continue;
            }
            // && binds tighter than ||, so a failed row is removed whatever its byte counts. Its
            // progress goes back to 0, and a later tick enqueues it again.
            if (bytesDownloaded > 0 && bytesDownloaded > bytesTotal || status == DownloadManager.STATUS_FAILED) {
                Log.e(TAG, "下载失败 downloadUriString = " + downloadUriString + ", bytesDownloaded = " + bytesDownloaded + ", bytesTotal = " + bytesTotal + ", status = " + status);
                RemoveDownloadId(downloadId);
                updateDownloadIdPros(downloadUriString, 0);
                continue;
            }
            if (status == DownloadManager.STATUS_RUNNING) //当这个状态时候 清理pending任务就不好做了
                isHasPaused = false;
            // A paused download whose temp file cannot be opened is thrown away and restarted from
            // scratch.
            if (status == DownloadManager.STATUS_PAUSED) {
                Uri localUri = Uri.parse(localUriString);
                File localFile = new File(localUri.getPath());
                if (!FileExist(localFile)){ //只要文件不存在 任务就重新下载
                    Log.e(TAG, "暂停下载中(本地无缓存 重新下载) downloadUriString = " + downloadUriString + ", bytesDownloaded = " + bytesDownloaded + ", bytesTotal = " + bytesTotal + ", status = " + status);
                    RemoveDownloadId(downloadId);
                    updateDownloadIdPros(downloadUriString, 0);
                    continue;
                }
            }
            if (bytesDownloaded > bytesTotal)
                bytesTotal = bytesDownloaded;
            int pro = 0;
            // For example 3,000,000 of 4,000,000 bytes gives 75. A size that is still unknown on
            // an unfinished row gives 0.
            if (bytesTotal != 0 && sizeKnown)
                pro = (int) (bytesDownloaded * 100L / bytesTotal);
            else //大小不存在
                pro = 0;
            // At 100 the temp file "a.bin~" is turned into "a.bin". This succeeds if "a.bin"
            // already exists, or if the temp file exists and the rename works. On success progress
            // becomes 100; on failure it drops to 0 so the file is downloaded again. Either way
            // the row is removed from DownloadManager.
            if (pro == 100) { //下载完成了 零时转正式
                Uri localUri = Uri.parse(localUriString);
                File tempFile = new File(localUri.getPath());
                File storeDir = new File(tempFile.getParent());
                String removeFileName = tempFile.getName();
                boolean isSuccess = false;
                pro = 99;
                if (removeFileName.endsWith(TEMP_TAG)) { //缓存零时 转 正式文件
                    String storeFileName = removeFileName.substring(0, removeFileName.length() - TEMP_TAG.length());
                    File storeFile = new File(storeDir, storeFileName);
                    // 正式文件已存在，或临时文件改名为正式文件成功
                    isSuccess = FileExist(storeFile) || FileExist(tempFile) && tempFile.renameTo(storeFile);
                    if (isSuccess) {
                        updateDownloadIdPros(downloadUriString, 100);
                        pro = 100;
                    }
                }
                else
                    Log.e(TAG, "下载完成(后缀不对) localUri = " + localUri.getPath() + ", size = " + tempFile.length());
                if (pro == 100) {
                    RemoveDownloadId(downloadId);
                } else {
                    RemoveDownloadId(downloadId);
                    updateDownloadIdPros(downloadUriString, 0);
                    pro = 0;
                    Log.e(TAG, "下载完成(文件不存在) localUri = " + localUri.getPath() + ", size = " + tempFile.length());
                }
            }
            // Stores the final value for this row; in-flight rows never exceed 99.
            updateDownloadIdPros(downloadUriString, pro);
        }
        cursor.close();
        // The result is used by the pending check on the next poll.
        if (isHasPaused){
            needClearPending = true;
        }
        else{
            needClearPending = false;
        }
        return curDownloadIdProHashMap;
    }

    // 监控下载任务进度
    private void monitorDownloadProgress() {
        // The notification is created and startForeground is called only once per instance, on the
        // first start.
        if (notificationBuilder == null)
            startForeground(NOTIFICATION_ID, createNotification());

        // Cancels the loop already posted before a new one replaces it.
        if (handler != null) {
            Log.e(TAG, "下载服务已存在");
            handler.removeCallbacks(runnable);
        }
        // A repeated start ends the old loop, replaces the handler and posts a new runnable.
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                // The tick returns without posting again, so the loop ends until the next
                // onStartCommand.
                if (_needDownloadUriHashMap == null)
                    return;
                // 更新自身的任务下载进度
                HashMap<String, Long> curDownloadIdProHashMap = UpdateDownloadTask();
                // Completion is possible only once at least one size is known, and any listed file
                // below 100 rules it out.
                boolean isDownloadComplete = _needDownloadUriSizeHashMap.size() > 0;
                long allNeedBytes = 0;
                long downloadBytes = 0;
                for (int i = 0; i < _needDownloadUriList.size(); ++i) {
                    String downloadUri = _needDownloadUriList.get(i);
                    String fileName = Uri.parse(downloadUri).getLastPathSegment();
                    Integer pro = _downloadProgressHashMap.getOrDefault(fileName, 0);
                    if (pro != 100)
                        isDownloadComplete = false;
                    Long curNeedBytes = _needDownloadUriSizeHashMap.getOrDefault(downloadUri, 0L);
                    // Weights each size by its progress; for example 2,000,000 bytes at 50 adds
                    // 1,000,000.
                    downloadBytes += (long) (curNeedBytes * (pro * 0.01f));
                    allNeedBytes += curNeedBytes;
                }
                double downloadBytesMB = downloadBytes / 1024.0 / 1024.0;
                double allNeedBytesMB = allNeedBytes / 1024.0 / 1024.0;
                int totalProgress = 0;
                if (allNeedBytes != 0) {
                    // For example 1,000,000 done of 4,000,000 gives 25.
                    totalProgress = (int) (downloadBytes * 100 / allNeedBytes);
                }
                if (totalProgress == 0) {
                    Log.e(TAG, "进度为 0: _needDownloadUriSizeHashMap" + _needDownloadUriSizeHashMap + "---------_downloadProgressHashMap" + _downloadProgressHashMap);
                }
                // Shows the final state, releases the batch and returns without posting again,
                // which ends the loop.
                if (isDownloadComplete) {
                    notificationBuilder.setContentText(BackgroundDownload._CompleteStr)  // 设置成功或失败的状态文本
                            .setProgress(100, 100, false)  // 设置最终状态
                            .setAutoCancel(true)  // 允许用户点击后取消通知
                            .setOngoing(false);  // 允许用户清除通知
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());  // 更新通知
                    onRelease();
                    return;
                }
                // The text reads like "1.50M/6.00M(25%)", with sizes in units of 1024×1024 bytes.
                notificationBuilder.setProgress(100, totalProgress, false)
                        .setContentText(String.format("%.2fM/%.2fM(%d%%)", downloadBytesMB, allNeedBytesMB, totalProgress))
                        .setOngoing(totalProgress < 100);  // 在下载完成前防止用户清除通知
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                // 检测已完成任务
                int completeCount = 0;
                // The first URI for a file name wins. Later URIs with the same name are dropped
                // from the map but stay in the list. Files at 100 are counted, and files with no
                // DownloadManager row are enqueued.
                if (_needDownloadUriHashMap != null) {
                    HashMap<String, String> curDownloadFileHashMap = new HashMap<>();
                    completeCount = 0;
                    for (int i = 0; i < _needDownloadUriList.size(); ++i) {
                        String downloadUri = _needDownloadUriList.get(i);
                        String localSaveUri = _needDownloadUriHashMap.get(downloadUri);
                        String fileName = Uri.parse(downloadUri).getLastPathSegment();
                        if (curDownloadFileHashMap.containsKey(fileName)) {
                            String downloadUri2 = curDownloadFileHashMap.get(fileName);
                            Log.e(TAG, "----任务重复 downloadUri =" + downloadUri + "downloadUri2" + downloadUri2);
                            _needDownloadUriHashMap.remove(downloadUri);
                            continue;
                        }
                        else
                            curDownloadFileHashMap.put(fileName, downloadUri);
                        if (_downloadProgressHashMap != null && _downloadProgressHashMap.getOrDefault(fileName, 0) == 100) {
                            ++completeCount;
                        } else if (!curDownloadIdProHashMap.containsKey(downloadUri))
                            startDownload(downloadUri);
                    }
                }
                // Expected active tasks are the mapped URIs minus the completed ones; a mismatch
                // with downloadIds is only logged.
                int checkDownloadIdsCount = _needDownloadUriHashMap.size() - completeCount;
                if (checkDownloadIdsCount != 0 && checkDownloadIdsCount > downloadIds.size()) {
                    Log.e(TAG, "----任务数量不对 curDownloadIdProHashMap =" + curDownloadIdProHashMap.size() + ",  _needDownloadUriHashMap =" + checkDownloadIdsCount + ",  downloadIdsCount =" + downloadIds.size() + ",  completeCount =" + completeCount);
                }
                // 每秒更新进度
                if (handler != null)
                    handler.postDelayed(this, 1000);
            }
        };
        // The first tick runs as soon as the main looper reaches it, not after a one-second delay.
        handler.post(runnable);
    }

}
