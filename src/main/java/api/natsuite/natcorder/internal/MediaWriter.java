package api.natsuite.natcorder.internal;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import api.natsuite.natcorder.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A single-track media muxer: the first stream that gives a frame becomes the file's only track */
public class MediaWriter {
    protected final MediaMuxer muxer;
    private final String path;
    private int track = -1;

    public MediaWriter (final String path) throws IOException {
        this.path = path;
        this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void appendVideoFrame (final MediaFormat format, final ByteBuffer buffer, final MediaCodec.BufferInfo info) {
        append(format, buffer, info);
    }

    public void appendAudioFrame (final MediaFormat format, final ByteBuffer buffer, final MediaCodec.BufferInfo info) {
        append(format, buffer, info);
    }

    /** Stops the muxer and gives the callback (if any) the file path, or null when the file could not be finished */
    public synchronized void finishWriting (final MediaRecorder.Callback callback) {
        String result = null;
        try {
            muxer.stop();
            result = path;
        } catch (final IllegalStateException ex) {
            Log.e("NatML", "MediaWriter failed to finish writing " + path, ex);
        }
        muxer.release();
        if (callback != null) callback.onRecording(result);
    }

    private synchronized void append (final MediaFormat format, final ByteBuffer buffer, final MediaCodec.BufferInfo info) {
        // Codec config travels in the format given to addTrack
        if (info.size == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return;
        try {
            if (track < 0) {
                track = muxer.addTrack(format);
                muxer.start();
            }
            muxer.writeSampleData(track, buffer, info);
        } catch (final Exception ex) {
            Log.e("NatML", "MediaWriter failed to write frame for time " + info.presentationTimeUs, ex);
        }
    }
}
