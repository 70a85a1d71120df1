package api.natsuite.natcorder;

import java.nio.ByteBuffer;

/**
 * A recorder the game drives through Unity's Java bridge: it commits RGBA video frames and float PCM
 * samples (timestamps in nanoseconds), then finishes and gets the file path back.
 */
public interface MediaRecorder {

    /** Width of the frames the recorder takes. */
    int frameWidth ();

    /** Height of the frames the recorder takes. */
    int frameHeight ();

    /** Commit an RGBA8888 pixel buffer of frameWidth x frameHeight. */
    void commitFrame (ByteBuffer pixelBuffer, long timestamp);

    /** Commit interleaved float samples in [-1, 1]. */
    void commitSamples (float[] sampleBuffer, long timestamp);

    /** Stop recording; the callback gets the path of the file, or null when writing failed. */
    void finishWriting (Callback callback);

    interface Callback {
        void onRecording (String path);
    }
}
