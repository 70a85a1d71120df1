/*
 * Runs the whole save on a new background thread. It gets the image bytes either by decoding a
 * data URL or by downloading them with HttpURLConnection, then settles on a MIME type. It then
 * inserts a MediaStore image row and writes the bytes into it. Success or any exception is posted
 * to the activity's UI thread, so callbacks never run on the worker thread.
 */
package app.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把网页中长按的图片（http(s) 地址或 data:image/...;base64 地址）保存到系统相册。
 */
public class ImageSaver {

    public interface ImageCallback {
        void onSuccess();

        void onFailure(String message);
    }

    public static void saveImage(final Activity activity, final String url, final ImageCallback callback) {
        new Thread(() -> {
            try {
                String mimeType;
                byte[] bytes;
                if (url.startsWith("data:")) {
                    // data:image/png;base64,xxxx
                    int comma = url.indexOf(',');
                    // For "data:image/png;base64,AAAA" the header between index 5 and the comma is
                    // "image/png;base64", and its first part becomes the MIME type; with no comma,
                    // substring throws and the failure callback runs.
                    String header = url.substring(5, comma);
                    mimeType = header.split(";")[0];
                    bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
                } else {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The connection waits up to 15 s to connect and up to 30 s for each read; a
                    // timeout throws and ends in onFailure.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("HTTP " + connection.getResponseCode());
                    }
                    mimeType = connection.getContentType();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] chunk = new byte[8192];
                        int n;
                        while ((n = in.read(chunk)) != -1) {
                            buffer.write(chunk, 0, n);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    bytes = buffer.toByteArray();
                }
                if (mimeType == null || !mimeType.startsWith("image/")) {
                    mimeType = "image/jpeg";
                }
                // Parameters are dropped, so "image/png; charset=binary" is stored as "image/png".
                mimeType = mimeType.split(";")[0].trim();

                ContentValues values = new ContentValues();
                // The display name carries no extension; MediaStore gets the MIME type separately.
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Set only from Android Q on, where this column exists, to put the image under
                    // Pictures.
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                }
                ContentResolver resolver = activity.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the provider refuses the row, and that is turned into a
                // failure.
                if (uri == null) {
                    throw new Exception("MediaStore insert failed");
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    out.write(bytes);
                }
                activity.runOnUiThread(callback::onSuccess);
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // passing null.
                final String message = String.valueOf(e.getMessage());
                activity.runOnUiThread(() -> callback.onFailure(message));
            }
        }).start();
    }
}
