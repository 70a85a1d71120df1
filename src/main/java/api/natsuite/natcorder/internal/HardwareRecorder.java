/*
 * Converts frames and audio from the game into encoder input and passes encoded output to a
 * MediaWriter. A subclass configures the codecs and the writer and must call start before any
 * commit call, because every other method reads the fields start sets. A null audio codec is
 * skipped everywhere. finishWriting stores the callback and queues end of stream. After that, each
 * drain thread stops and releases its codec and calls the writer's finishWriting with the stored
 * callback.
 */
package api.natsuite.natcorder.internal;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import api.natsuite.natcorder.MediaRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Recorder over MediaCodec encoders: frames and samples are queued into the encoders on the caller's
 * thread; one thread per encoder drains its output into the MediaWriter and finishes the writer at end
 * of stream.
 */
public abstract class HardwareRecorder implements MediaRecorder {
    private MediaCodec videoCodec, audioCodec;
    private MediaWriter mediaWriter;
    /**
     * finishWriting writes this on the caller's thread, and the drain threads read it after end of
     * stream; volatile makes that write visible to them.
     */
    private volatile MediaRecorder.Callback completionHandler;

    @Override
    public int frameWidth () {
        return videoCodec.getInputFormat().getInteger(MediaFormat.KEY_WIDTH);
    }

    @Override
    public int frameHeight () {
        return videoCodec.getInputFormat().getInteger(MediaFormat.KEY_HEIGHT);
    }

    /** RGBA8888 to the encoder's YUV 4:2:0 input image (BT.601, video range). Timestamp in nanoseconds */
    @Override
    public void commitFrame (final ByteBuffer pixelBuffer, final long timestamp) {
        // A timeout of -1 blocks until the encoder frees an input buffer, so a slow encoder stalls
        // the caller here.
        final int index = videoCodec.dequeueInputBuffer(-1);
        final int size = videoCodec.getInputBuffer(index).capacity();
        final Image image = videoCodec.getInputImage(index);
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer yPlane = planes[0].getBuffer(), uPlane = planes[1].getBuffer(), vPlane = planes[2].getBuffer();
        // Row and pixel strides let one loop fill both planar chroma (pixel stride 1) and
        // interleaved chroma (pixel stride 2).
        final int yRow = planes[0].getRowStride(), yPixel = planes[0].getPixelStride();
        final int uRow = planes[1].getRowStride(), uPixel = planes[1].getPixelStride();
        final int vRow = planes[2].getRowStride(), vPixel = planes[2].getPixelStride();
        final int width = image.getWidth(), height = image.getHeight();
        for (int y = 0; y < height; ++y) {
            // Unity's pixel buffers start with the bottom row
            int src = (height - 1 - y) * width * 4;
            // With width 4 and height 2, output row 0 starts reading at byte (2-1-0)*4*4 = 16,
            // which is the second source row; each pixel advances src by 4 bytes.
            for (int x = 0; x < width; ++x, src += 4) {
                // The & 0xFF turns signed bytes into 0..255; the alpha byte at src + 3 is never
                // read.
                final int r = pixelBuffer.get(src) & 0xFF, g = pixelBuffer.get(src + 1) & 0xFF, b = pixelBuffer.get(src + 2) & 0xFF;
                // Luma uses fixed-point weights scaled by 256: white (255,255,255) gives
                // ((220*255+128)>>8)+16 = 235 and black gives 16, the video-range limits.
                yPlane.put(y * yRow + x * yPixel, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                // One chroma sample per 2x2 block, taken from its top-left pixel
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // For grey input the chroma weights sum to zero, so U and V come out at the
                    // neutral 128.
                    uPlane.put(y / 2 * uRow + x / 2 * uPixel, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    vPlane.put(y / 2 * vRow + x / 2 * vPixel, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
        // Timestamps arrive in nanoseconds while MediaCodec takes microseconds: 33,333,333 ns is
        // queued as 33,333.
        videoCodec.queueInputBuffer(index, 0, size, timestamp / 1000, 0);
    }

    /** Interleaved float samples to 16-bit PCM. Timestamp in nanoseconds */
    @Override
    public void commitSamples (final float[] sampleBuffer, final long timestamp) {
        final int index = audioCodec.dequeueInputBuffer(-1);
        final ByteBuffer buffer = audioCodec.getInputBuffer(index).order(ByteOrder.nativeOrder());
        // Samples are clamped to [-1, 1] before scaling, so 0.5 becomes (short) 16383.5 = 16383
        // and an out-of-range 1.7 becomes 32767.
        for (final float sample : sampleBuffer)
            buffer.putShort((short) (Math.max(-1f, Math.min(1f, sample)) * Short.MAX_VALUE));
        // Two bytes were written per sample, so 480 floats queue 960 bytes.
        audioCodec.queueInputBuffer(index, 0, sampleBuffer.length * 2, timestamp / 1000, 0);
    }

    /** Ends the streams; the encoding threads finish the writer, which calls back with the path */
    @Override
    public void finishWriting (final MediaRecorder.Callback callback) {
        // The callback is stored before end of stream is queued, so the drain threads receive it,
        // since they read it only after they see end of stream.
        completionHandler = callback;
        videoCodec.queueInputBuffer(videoCodec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        if (audioCodec != null)
            audioCodec.queueInputBuffer(audioCodec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    protected final void start (final MediaCodec videoCodec, final MediaCodec audioCodec, final MediaWriter mediaWriter) {
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.mediaWriter = mediaWriter;
        drain(videoCodec, true);
        if (audioCodec != null)
            drain(audioCodec, false);
    }

    private void drain (final MediaCodec codec, final boolean video) {
        codec.start();
        new Thread(new Runnable() {
            @Override
            public void run () {
                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                MediaFormat format = null;
                try {
                    while (true) {
                        final int index = codec.dequeueOutputBuffer(info, -1);
                        // The format-changed status arrives before the first encoded buffer, so
                        // format is set by the time it is passed to the writer.
                        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                            format = codec.getOutputFormat();
                        if (index < 0)
                            continue;
                        final ByteBuffer buffer = codec.getOutputBuffer(index);
                        if (video)
                            mediaWriter.appendVideoFrame(format, buffer, info);
                        else
                            mediaWriter.appendAudioFrame(format, buffer, info);
                        codec.releaseOutputBuffer(index, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            break;
                    }
                    codec.stop();
                } catch (final Exception ex) {
                    // Errors are only logged; the lines below still release the codec and finish
                    // the writer, so the callback still runs.
                    Log.e("NatML", HardwareRecorder.this.getClass().getSimpleName() + " failed to encode", ex);
                }
                codec.release();
                mediaWriter.finishWriting(completionHandler);
            }
        }, getClass().getSimpleName() + (video ? " Video" : " Audio") + " Encoding Thread").start();
    }
}
