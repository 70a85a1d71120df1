package com.dravovik.crashsight.service;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.dravovik.crashsight.proguard.Logger2;

import java.io.File;
import java.io.IOException;

/**
 * Records the screen (and the microphone when needAudio) at width x height into
 * files/crashsight/routine_<time>.mp4, so a crash report can come with what led to it. start() asks
 * for screen capture through a headless fragment on the activity; the projection lives in
 * CaptureService, a foreground service of type mediaProjection (required from API 29). The recording
 * ends when the projection stops.
 */
public class CaptureRoutine {
    private static final int REQUEST_CODE = 1001;
    // The routine the permission fragment and the service report to.
    private static CaptureRoutine current;
    private final Context context;
    private final int width, height, density;
    private final boolean needAudio;

    public CaptureRoutine(Context context, int width, int height, int density, boolean needAudio) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.density = density;
        this.needAudio = needAudio;
    }

    public void start() {
        current = this;
        ((Activity) context).getFragmentManager().beginTransaction().add(new PermissionFragment(), "CrashSight").commit();
    }

    private void record(final Service service, int resultCode, Intent data) throws IOException {
        MediaProjection projection = ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
        File dir = new File(context.getFilesDir(), "crashsight");
        dir.mkdirs();
        final MediaRecorder recorder = new MediaRecorder();
        if (needAudio)
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(new File(dir, "routine_" + System.currentTimeMillis() + ".mp4").getPath());
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (needAudio)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoSize(width, height);
        recorder.setVideoFrameRate(30);
        recorder.prepare();
        // From API 34 the callback must be registered before the virtual display is made. The system
        // releases the display when the projection stops; the file is finished then.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                recorder.stop();
                recorder.release();
                service.stopSelf();
            }
        }, null);
        projection.createVirtualDisplay("CrashSight", width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        recorder.start();
    }

    /** Asks the player for screen capture and hands a granted result to CaptureService. */
    public static class PermissionFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            startActivityForResult(((MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), REQUEST_CODE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK)
                ContextCompat.startForegroundService(getActivity(), new Intent(getActivity(), CaptureService.class).putExtra("code", resultCode).putExtra("data", data));
            else
                Logger2.e("routine start failed, screen capture refused");
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /** Foreground service that holds the projection while the routine records. */
    public static class CaptureService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder("CrashSight", NotificationManagerCompat.IMPORTANCE_LOW).setName("Screen Recording").build());
            ServiceCompat.startForeground(this, REQUEST_CODE, new NotificationCompat.Builder(this, "CrashSight").setContentTitle("Screen Recording").setSmallIcon(getApplicationInfo().icon).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            try {
                current.record(this, intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
            } catch (IOException | RuntimeException e) {
                Logger2.e("routine record failed: " + e);
                stopSelf();
            }
            return START_NOT_STICKY;
        }
    }
}
