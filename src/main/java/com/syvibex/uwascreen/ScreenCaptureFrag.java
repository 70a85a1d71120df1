/*
 * Captures the screen through MediaProjection into a small ImageReader and turns its frames into
 * bitmaps. onActivityCreated shows the system consent dialog. onActivityResult then either passes
 * the grant to CaptureScreenService on Android O and later, or calls start directly; start builds
 * the projection, registers the stop callback and creates the virtual display. Each frame is
 * copied into a Bitmap and handed to the callback, and when SetImagePath has given a path, the
 * frame is saved as JPG once until a different path arrives. The stop callback releases the
 * display and reader, then either restarts with the saved grant or returns to IDLE.
 */
package com.syvibex.uwascreen;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.nio.ByteBuffer;

public class ScreenCaptureFrag extends Fragment {
    /**
     * onActivityResult acts only on results carrying this code.
     */
    public static final int RECORD_REQUEST_CODE = 1000;
    public enum State {
        IDLE, RUNNING,
    }
    private static final String TAG                        = "uwa_Screencap";
    private Activity         mActivity;
    private Context          mContext;

    /**
     * IDLE means capture may be requested; onActivityCreated sets RUNNING so it asks only once
     * while a request or capture is live.
     */
    public       State       state                         = State.IDLE;

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    /**
     * resultCode and intent keep the grant so onStop can call start again.
     */
    private int resultCode = 0;
    private Intent intent;
    private boolean needRestart = false;

    private static ScreenCaptureFrag instance;
    private ScreenCaptureCallback screenCaptureCallback;

    private long oldTime = 0;
    private int fps = 20;

    /**
     * Lets the next frame through to the save step; cleared after a file is written and set again
     * by SetImagePath.
     */
    private Boolean mCapture = true;
    /**
     * mImagePath holds only the folder part, ending in "/", and mImageName the file name after the
     * last "/".
     */
    private String mImagePath = null;
    private String mImageName;

    /**
     * Creates the shared fragment on first call; on versions below O, onActivityResult starts
     * capture through it.
     */
    public static ScreenCaptureFrag getInstance() {
        if (instance == null) {
            instance = new ScreenCaptureFrag();
        }
        return instance;
    }

    public void SetImagePath(String name)
    {
        Log.i(TAG, "SetImagePath");
        // Unchanged when it names the file already set (mImagePath keeps only its folder), compared by value.
        if( !name.trim().equals(mImagePath + mImageName) )
        {
            // A new name re-arms capture so the next frame is saved under it.
            mCapture = true;
        }
        else
        {
            return;
        }
        // Example: " /sdcard/shots/a.jpg " is trimmed and split into name "a.jpg" and folder
        // "/sdcard/shots/". With no "/", lastIndexOf gives -1, so the whole string is the name and
        // the folder is "". A null name throws at trim.
        mImagePath = name;
        Log.d(TAG, "mImagePath1:" + mImagePath);
        mImagePath = mImagePath.trim();
        mImageName = mImagePath.substring(mImagePath.lastIndexOf("/")+1);
        Log.d(TAG, "mImageName:" + mImageName);
        mImagePath = mImagePath.substring(0, mImagePath.lastIndexOf(mImageName));
        Log.d(TAG, "mImagePath2:" + mImagePath);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "ScreenCaptureFrag onAttach");
        // The host must be an Activity, or this cast throws; mActivity later supplies the system
        // service, the display metrics and the service start.
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "ScreenCaptureFrag onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "ScreenCaptureFrag onActivityCreated");
        projectionManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (projectionManager != null && state == State.IDLE) {
            Log.i(TAG, "this.projectionManager != null");
            // The consent dialog's answer arrives in onActivityResult.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), RECORD_REQUEST_CODE);
            state = State.RUNNING;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "ScreenCaptureFrag onActivityResult");
        Log.i(TAG, "init service");
        if (resultCode == Activity.RESULT_OK && requestCode == RECORD_REQUEST_CODE) {
            Log.i(TAG, "init service 1000");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i(TAG, "init service >= Q");
                // The grant travels to the foreground service as the extras "code" and "data".
                Intent service = new Intent(mActivity.getApplicationContext(), CaptureScreenService.class);
                Log.i(TAG, "new init service is done");
                service.putExtra("code", resultCode);
                service.putExtra("data", data);
                mActivity.startForegroundService(service);
            }
            else
            {
                getInstance().start(resultCode, data);
            }
        } else if (requestCode == RECORD_REQUEST_CODE) {
            // Declined: back to IDLE, so the capture can be asked for again.
            state = State.IDLE;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ScreenCaptureFrag onDestroy");
        // Ends the capture with its host; MediaProjectionStopCallback releases the rest.
        if (mediaProjection != null) mediaProjection.stop();
    }

    public void start(int resultCode, Intent data) {
        Log.i(TAG, "start: " + resultCode + " - " + data.toString());
        if (projectionManager != null) {
            // If getMediaProjection returns null, nothing is registered and no display is created.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection != null) {
                this.resultCode = resultCode;
                this.intent = data;
                Log.i(TAG, "start: resultCode: " + resultCode + " - intent: " + intent);
                // From API 34 the callback must be registered before the virtual display is made.
                mediaProjection.registerCallback(new MediaProjectionStopCallback(), null);
                initVirtualDisplay(mActivity);
            }
            Log.d(TAG, "Capture screen start success!");
        } else {
            Log.d(TAG, "Capture screen start failed! ProjectionManager is null");
        }
    }


    /**
     * Takes a projection obtained elsewhere. projectionManager is set only in onActivityCreated,
     * so before that call this only logs.
     */
    public void start(MediaProjection myMediaProjection)
    {
        Log.i(TAG, "start(MediaProjection mediaProjection)");
        mediaProjection = myMediaProjection;

        if (projectionManager != null) {
            Log.i(TAG, "this.projectionManager != null");
            mediaProjection.registerCallback(new MediaProjectionStopCallback(), null);
            initVirtualDisplay(mActivity);
        }
        else
        {
            Log.i(TAG, "this.projectionManager == null");
        }
    }

    public void initVirtualDisplay(Activity activity) {
        Log.i(TAG, "initVirtualDisplay");
        final int densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        @SuppressWarnings("deprecation") Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        defaultDisplay.getRealMetrics(displayMetrics);

        // The height is fixed at 405 and the width follows the real screen's aspect ratio,
        // multiplying before dividing. For a 1080x2340 screen, 405 * 1080 / 2340 = 186 after
        // integer division.
        final int height = 405;
        final int width = height * displayMetrics.widthPixels / displayMetrics.heightPixels;
        Log.i(TAG, "width：" + width);
        // With maxImages 1, only one frame can be held, so every acquired image must be closed
        // before the next can be acquired.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        // A null handler delivers frames on the calling thread's Looper.
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), null);
        virtualDisplay = mediaProjection.createVirtualDisplay("Screenshot", width, height, densityDpi, 9, imageReader.getSurface(), null, null);
    }

    /**
     * The bitmap passed to onBitmap is used again afterwards for saving, so the callback must not
     * recycle it.
     */
    public void setScreenCaptureCallback(ScreenCaptureCallback callback) {
        this.screenCaptureCallback = callback;
    }

    public interface ScreenCaptureCallback {
        void onBitmap(Bitmap bitmap);
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Log.i(TAG, "onImageAvailable");
            // acquireNextImage can return null when no new frame is ready; both branches below
            // allow for that.
            Image image = imageReader.acquireNextImage();
            Bitmap bitmap = null;
            int width = 0;
            long newTime = System.currentTimeMillis();

            // When capture is disarmed, the frame is dropped but still closed to free the reader's
            // single slot.
            if( mCapture != true)
            {
                if (image != null) {
                    image.close();
                }
                return;
            }
            Log.d(TAG, "capture next" );
            if (image != null ) {
                oldTime = newTime;
                final Image.Plane[] planes = image.getPlanes();
                // RGBA_8888 has a single plane with 4 bytes per pixel, so plane 0 holds the whole
                // frame.
                final ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                final int rowPadding = rowStride - pixelStride * image.getWidth();
                width = image.getWidth();
                final int height = image.getHeight();
                Log.d(TAG, "width:" +  width );
                Log.d(TAG, "height:" +  height );
                // The bitmap is widened by the row padding so its byte size matches the buffer for
                // copyPixelsFromBuffer. For example, width 186, pixelStride 4 and rowStride 768
                // give 24 padding bytes, which is 6 extra pixels and a 192-wide bitmap. It is then
                // cropped to the real width.
                bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                Bitmap padded = bitmap;
                bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
                // The padded bitmap is recycled once the crop is taken, keeping only one full
                // frame in memory.
                padded.recycle();
                if (screenCaptureCallback != null) {
                    screenCaptureCallback.onBitmap(bitmap);
                }

                // A save needs a path from SetImagePath. Quality 70 is passed with "JPG". Clearing
                // mCapture then drops further frames until SetImagePath receives a different name.
                if (bitmap != null && mImagePath != null && mImageName != null) {
                    Log.d(TAG, "mImagePath:" + mImagePath);
                    FileUtil.createFile(mImagePath, mImageName);
                    FileUtil.saveBitmap(mImagePath + mImageName, bitmap, "JPG", 70);
                    mCapture = false;
                }

            }
            if (image != null) {
                image.close();
            }
        }
    }

    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.i(TAG, "onStop: ");
            // Once the projection stops, the display is released, the listener is detached and the
            // reader closed (a restart makes a new one).
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (imageReader != null) {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
            }
            // A restart registers a fresh callback in start, so this one is removed.
            mediaProjection.unregisterCallback(this);
            if (needRestart) {
                needRestart = false;
                // Restarts with the grant saved by the earlier start.
                start(resultCode, intent);
            } else {
                state = State.IDLE;
                // Clearing mActivity means a later start needs onAttach to set it again, since
                // initVirtualDisplay reads it.
                mActivity = null;
            }
        }
    }
}
