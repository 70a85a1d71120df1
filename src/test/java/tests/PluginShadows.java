/*
 * Robolectric shadows for PluginsTest. The download manager really fetches files on a background
 * thread and reports live progress through its query cursor. The media codec's input images expose
 * planar YUV 4:2:0 planes over the codec's own input buffer. Image-reader images carry one padded
 * RGBA plane. Each shadow replaces only the methods shown and inherits the rest from the stock
 * shadow.
 */
package tests;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.*;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

import static android.app.DownloadManager.*;

/** For PluginsTest, the steps Robolectric's shadows do not carry. */
public class PluginShadows {

    /** ShadowDownloadManager fetches nothing and its cursor's getInt gives only the status: this one fetches and counts. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // super registers the request and assigns the id; the copy runs on its own thread so
            // enqueue returns at once and callers poll query for progress.
            long id = super.enqueue(request);
            ShadowRequest r = Shadow.extract(request);
            new Thread(() -> {
                try {
                    URLConnection c = new URL(r.getUri().toString()).openConnection();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(r.getDestination().getPath())) {
                        // getContentLengthLong gives -1 when no length is sent, and that value
                        // then shows as the total size.
                        r.setTotalSize(c.getContentLengthLong());
                        r.setStatus(STATUS_RUNNING);
                        // Copies byte by byte so bytesSoFar rises with every byte written.
                        for (int b; (b = in.read()) >= 0; r.setBytesSoFar(r.getBytesSoFar() + 1)) out.write(b);
                    }
                    // Set only after both streams are closed, so a caller that sees success finds
                    // the whole file on disk.
                    r.setStatus(STATUS_SUCCESSFUL);
                } catch (IOException e) {
                    // Any failure to connect, read or write marks the download failed; a partial
                    // file stays in place.
                    r.setStatus(STATUS_FAILED);
                }
            }).start();
            return id;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The base cursor only decides which ids match; every other column is read fresh from
            // the request's shadow, so progress written by the copy thread shows up.
            Cursor all = super.query(query);
            MatrixCursor rows = new MatrixCursor(new String[]{COLUMN_ID, COLUMN_URI, COLUMN_LOCAL_URI, COLUMN_STATUS,
                    COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES});
            while (all.moveToNext()) {
                ShadowRequest r = Shadow.extract(getRequest(all.getLong(all.getColumnIndex(COLUMN_ID))));
                rows.addRow(new Object[]{r.getId(), r.getUri(), r.getDestination(), r.getStatus(), r.getBytesSoFar(), r.getTotalSize()});
            }
            return rows;
        }
    }

    /** ShadowMediaCodec gives no input image: this one gives planar YUV 4:2:0 over the input buffer. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @Implementation
        protected Image getImage(boolean input, int index) {
            ByteBuffer buffer = getBuffer(input, index);
            int w = getInputFormat().getInteger(MediaFormat.KEY_WIDTH), h = getInputFormat().getInteger(MediaFormat.KEY_HEIGHT);
            // The buffer holds Y at full size, then U and V at a quarter each: for a 4x2 frame Y
            // is bytes 0 to 7, U bytes 8 and 9, V bytes 10 and 11, with row strides 4 and 2.
            Image.Plane[] planes = {plane(buffer, 0, w * h, w), plane(buffer, w * h, w * h / 4, w / 2), plane(buffer, w * h * 5 / 4, w * h / 4, w / 2)};
            return new Image() {
                public int getFormat() { return ImageFormat.YUV_420_888; }
                public int getWidth() { return w; }
                public int getHeight() { return h; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Plane[] getPlanes() { return planes; }
                public void close() { }
            };
        }

        private static Image.Plane plane(ByteBuffer buffer, int offset, int size, int rowStride) {
            // duplicate leaves the codec buffer's position and limit untouched, and slice shares
            // its bytes, so writes through a plane land in the input buffer.
            ByteBuffer part = buffer.duplicate().limit(offset + size).position(offset).slice();
            return new Image.Plane() {
                public int getRowStride() { return rowStride; }
                public int getPixelStride() { return 1; }
                public ByteBuffer getBuffer() { return part; }
            };
        }
    }

    /** ShadowImageReader's images have no planes: this one gives one RGBA plane, rows padded to 64 bytes as GPUs lay them out. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The real image, passed to the plane constructor as its enclosing instance.
         */
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            // The plane is a non-public nested class whose constructor takes the enclosing image,
            // then row stride, pixel stride and buffer.
            Constructor<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane")
                    .getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            // Created with the plane's own class, so the array can be used as an array of that
            // type.
            Object[] planes = (Object[]) Array.newInstance(plane.getDeclaringClass(), 1);
            // Rounds each 4-byte-per-pixel row up to a multiple of 64: width 10 needs 40 bytes and
            // gets 64, width 17 needs 68 and gets 128.
            int rowStride = (getWidth() * 4 + 63) / 64 * 64;
            // Pixel stride 4 for RGBA, and the buffer holds height rows of the padded stride.
            planes[0] = plane.newInstance(image, rowStride, 4, ByteBuffer.allocate(rowStride * getHeight()));
            return planes;
        }
    }
}
