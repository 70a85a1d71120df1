/*
 * Muxes encoded video and audio samples into one file through the inherited muxer, with video and
 * audio feeding separate methods. The audio path records the latest audio format and writes
 * samples only once the muxer is running. The first non-empty video frame blocks, polling until
 * that format exists, then adds both tracks and starts the muxer, so audio samples arriving before
 * that are dropped. Finishing needs one call per track, and the superclass closes the file on the
 * second.
 */
package api.natsuite.natcorder.internal;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import api.natsuite.natcorder.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/** An audio-video media muxer */
public final class AVMediaWriter extends MediaWriter {
    /**
     * Volatile because the video and audio methods read and write these from different threads; -1
     * means the track has not been added yet.
     */
    private volatile int videoTrack = -1, audioTrack = -1;
    private volatile boolean muxerStarted = false;
    private volatile MediaFormat audioFormat;
    private int tracks = 2; // Tracks we are writing to this file

    public AVMediaWriter (final String path) throws IOException {
        super(path);
    }

    @Override
    public void appendVideoFrame (final MediaFormat format, final ByteBuffer buffer, final MediaCodec.BufferInfo info) {
        // Ignore empty frames
        if (info.size == 0) return;
        // Write
        try {
            // Start the muxer once the audio format is known
            if (!muxerStarted) {
                waitUntil(() -> audioFormat != null);
                videoTrack = muxer.addTrack(format);
                audioTrack = muxer.addTrack(audioFormat);
                muxer.start();
                muxerStarted = true;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                muxer.writeSampleData(videoTrack, buffer, info);
        } catch (final Exception ex) {
            Log.e("", "MediaWriter failed to write video frame for time " + info.presentationTimeUs, ex);
        }
    }

    @Override
    public void appendAudioFrame (final MediaFormat format, final ByteBuffer buffer, final MediaCodec.BufferInfo info) {
        // Ignore empty frames
        if (info.size == 0) return;
        // Stored before the config check so that even a codec-config buffer publishes the format
        // that unblocks the video path.
        audioFormat = format;
        // Ignore codec config buffers
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) return;
        // Check muxer
        if (!muxerStarted) return;
        // Write
        try {
            muxer.writeSampleData(audioTrack, buffer, info);
        } catch (final Exception ex) {
            Log.e("", "MediaWriter failed to write audio frame for time " + info.presentationTimeUs, ex);
        }
    }

    /**
     * Synchronized countdown: the first call takes tracks from 2 to 1 and returns, and the second
     * takes it to 0 and finishes the file.
     */
    @Override public synchronized void finishWriting (final MediaRecorder.Callback callback) {
        if (--tracks <= 0) super.finishWriting(callback);
    }

    /**
     * Polls every 10 ms; an interrupt ends the wait silently.
     */
    private static void waitUntil (final Predicate predicate) {
        try {
            while (!predicate.get())
                Thread.sleep(10);
        } catch (final InterruptedException ignored) { }
    }

    interface Predicate {
        boolean get ();
    }
}
