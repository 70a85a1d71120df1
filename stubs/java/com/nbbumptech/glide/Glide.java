// Stand-in for Glide (renamed com.nbbumptech.glide, not served): with(ctx).load(url)[.error(resId)].into(imageView)
// fetches the image with HttpURLConnection off the main thread and shows it, or the error drawable, on the main thread.
package com.nbbumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Glide {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "Glide");
        thread.setDaemon(true);
        return thread;
    });
    // the last load asked for each view (main thread only), so a recycled list row shows only its own image
    private static final Map<ImageView, Glide> TARGETS = new WeakHashMap<ImageView, Glide>();

    private final Context context;
    private String url;
    private int errorId;

    private Glide(Context context) {
        this.context = context;
    }

    public static Glide with(Context context) {
        return new Glide(context);
    }

    public Glide load(Object model) {
        this.url = model == null ? null : model.toString();
        return this;
    }

    public Glide error(int resourceId) {
        this.errorId = resourceId;
        return this;
    }

    public void into(final ImageView view) {
        TARGETS.put(view, this);
        view.setImageDrawable(null);
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(10 * 1000);
                InputStream in = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                conn.disconnect();
            } catch (Exception e) {
                Log.w("Glide", "Load failed: " + url + ": " + e);
            }
            final Bitmap result = bitmap;
            main.post(() -> {
                if (TARGETS.get(view) != this) {
                    return;
                }
                TARGETS.remove(view);
                if (result != null) {
                    view.setImageBitmap(result);
                } else if (errorId != 0) {
                    view.setImageDrawable(context.getResources().getDrawable(errorId, context.getTheme()));
                }
            });
        });
    }
}
