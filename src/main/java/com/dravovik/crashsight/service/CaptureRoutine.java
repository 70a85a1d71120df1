package com.dravovik.crashsight.service;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dravovik.crashsight.proguard.Logger2;

import java.io.File;

/**
 * Records the screen (and the microphone when needAudio) at width x height into
 * files/crashsight/routine_<time>.mp4, so a crash report can come with what led to it. start() asks
 * for screen capture through a headless fragment on the activity; the projection lives in
 * CaptureService, a foreground service of type mediaProjection (required from API 29). The recording
 * ends when the projection stops.
 */
public class CaptureRoutine {
    private static final String TAG = "CrashSight";
    private static final int REQUEST_CODE = 1001;
    // The routine the permission fragment and the service report to.
    private static CaptureRoutine current;
    private final Context context;
    private final int width, height, density;
    private final boolean needAudio;
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay display;

    public CaptureRoutine(Context context, int width, int height, int density, boolean needAudio) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.density = density;
        this.needAudio = needAudio;
    }

    public void start() {
        if (projection != null) {
            Logger2.e("routine start failed, already recording");
            return;
        }
        if (!(context instanceof Activity)) {
            Logger2.e("routine start failed, context is not an activity");
            return;
        }
        current = this;
        ((Activity) context).getFragmentManager().beginTransaction().add(new PermissionFragment(), TAG).commit();
    }

    private void record(int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            projection = manager.getMediaProjection(resultCode, data);
            File dir = new File(context.getFilesDir(), "crashsight");
            dir.mkdirs();
            String path = new File(dir, "routine_" + System.currentTimeMillis() + ".mp4").getPath();
            recorder = new MediaRecorder();
            if (needAudio)
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(path);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (needAudio)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            recorder.prepare();
            // From API 34 the callback must be registered before the virtual display is made.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stop();
                }
            }, new Handler(Looper.getMainLooper()));
            display = projection.createVirtualDisplay(TAG, width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
            Log.i(TAG, "routine recording to " + path);
        } catch (Exception e) {
            Logger2.e("routine record failed: " + e);
            stop();
        }
    }

    private void stop() {
        if (display != null)
            display.release();
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Thrown when nothing was recorded; the file is then unusable.
                Logger2.e("routine stop failed: " + e);
            }
            recorder.release();
        }
        if (projection != null)
            projection.stop();
        display = null;
        recorder = null;
        projection = null;
        context.stopService(new Intent(context, CaptureService.class));
    }

    /** Asks the player for screen capture and hands a granted result to CaptureService. */
    public static class PermissionFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            MediaProjectionManager manager = (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commit();
            if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK) {
                Logger2.e("routine start failed, screen capture refused");
                return;
            }
            Intent service = new Intent(activity, CaptureService.class);
            service.putExtra("code", resultCode);
            service.putExtra("data", data);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                activity.startForegroundService(service);
            else
                activity.startService(service);
        }
    }

    /** Foreground service that holds the projection while the routine records. */
    public static class CaptureService extends Service {
        private static final String CHANNEL_ID = "CrashSightCapture";

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Screen Recording", NotificationManager.IMPORTANCE_LOW);
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Screen Recording")
                    .setSmallIcon(getApplicationInfo().icon)
                    .setOngoing(true)
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(REQUEST_CODE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else
                startForeground(REQUEST_CODE, notification);
            current.record(intent.getIntExtra("code", 0), (Intent) intent.getParcelableExtra("data"));
            return START_NOT_STICKY;
        }
    }
}
