package com.syvibex.uwascreen;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    private static final String TAG = "uwa_Screencap";

    /**
     * Makes the folder and an empty file in it when they are missing. dir ends with "/" or is "".
     */
    public static File createFile(String dir, String name) {
        File file = new File(dir + name);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "createFile failed: " + file, e);
        }
        return file;
    }

    /**
     * Writes the bitmap over the file at path: format "PNG" gives PNG, anything else ("JPG") JPEG.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap, String format, int quality) {
        Bitmap.CompressFormat compressFormat = "PNG".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(compressFormat, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap failed: " + path, e);
            return false;
        }
    }
}
