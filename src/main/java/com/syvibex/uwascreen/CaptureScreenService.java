/*
 * Each start command sets up the channel and notification, moves the service to the foreground,
 * and only then forwards the code and data extras to the ScreenCaptureFrag singleton.
 * START_NOT_STICKY keeps the system from restarting the service after a kill with no pending
 * start, so the extras are read straight from the intent.
 */
package com.syvibex.uwascreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that holds the screen projection (required from API 29). ScreenCaptureFrag starts
 * it with the permission result in the "code" and "data" extras; the projection is created only after
 * the service is in the foreground.
 */
public class CaptureScreenService extends Service {
    private static final String TAG = "uwa_Screencap";
    private static final String CHANNEL_ID = "CaptureScreenChannel";
    private static final int NOTIFICATION_ID = 1000;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "CaptureScreenService onStartCommand");
        // Notification channels exist only from API 26; older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Screen Capture", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Screen Capture")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .build();
        // The startForeground form with a service type exists only from API 29; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // A missing code extra becomes 0.
        int code = intent.getIntExtra("code", 0);
        Intent data = intent.getParcelableExtra("data");
        ScreenCaptureFrag.getInstance().start(code, data);
        return START_NOT_STICKY;
    }
}
