package api.natsuite.natcorder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import api.natsuite.natcorder.internal.AVMediaWriter;
import api.natsuite.natcorder.internal.HardwareRecorder;
import api.natsuite.natcorder.internal.MediaWriter;

import java.io.IOException;

/**
 * Media recorder for recording encoded MP4 with H.265/HEVC video.
 * The recorder can write MP4 to a local file path.
 */
public class HEVCRecorder extends HardwareRecorder {

    /**
     * Create a MP4 recorder.
     * @param path Output file path.
     * @param width Video frame width.
     * @param height Video frame height.
     * @param frameRate Video frame rate.
     * @param sampleRate Audio sample rate. Pass zero for video-only recording.
     * @param channelCount Audio channel count. Pass zero for video-only recording.
     * @param videoBitrate Video bitrate in bits/second.
     * @param keyframeInterval Video keyframe interval in seconds.
     * @param audioBitrate Audio bitrate in bits/second.
     * @throws IOException The file or an encoder could not be created.
     */
    public HEVCRecorder (
        String path,
        int width, int height,
        float frameRate,
        int sampleRate, int channelCount,
        int videoBitrate, int keyframeInterval,
        int audioBitrate
    ) throws IOException {
        // Check if we should encode audio
        boolean encodeAudio = sampleRate > 0 && channelCount > 0;
        // Declared outside the try so the catch block can release whatever was created before a
        // failure.
        MediaWriter mediaWriter = null;
        MediaCodec  videoCodec = null, audioCodec = null;
        MediaFormat videoFormat, audioFormat;
        // Only IOException is caught. After its cleanup, it is thrown on to the caller.
        try {
            // Create writer
            mediaWriter = encodeAudio ? new AVMediaWriter(path) : new MediaWriter(path);
            // Create video format
            videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);
            // Flexible YUV 420 input with no surface: frames are supplied through codec buffers.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            videoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
            // Seconds, not frames. For example, 2 at 30 fps gives a keyframe every 60 frames.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
            // Create video codec
            videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            // Null surface and null crypto, so this is a plain buffer-fed encoder.
            videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Log.v("NatML", "HEVCRecorder prepared video encoder with format: " + videoFormat);
            // Create audio format if needed
            if (encodeAudio) {
                audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
                // Exactly 2 channels gives stereo; any other positive count is tagged mono.
                audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                // Each audio input buffer is capped at 16 * 1024 = 16384 bytes.
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
                // Create audio codec
                audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                Log.v("NatML", "HEVCRecorder prepared audio encoder with format: " + audioFormat);
            }
            // Start
            start(videoCodec, audioCodec, mediaWriter);
        } catch (IOException ex) {
            Log.e("NatML", "HEVCRecorder failed to create encoder", ex);
            // Cleanup covers only what exists: the writer is finished with no format (an
            // audio-video writer once per track), the codecs are released, and the caller gets the
            // failure.
            if (mediaWriter != null) mediaWriter.finishWriting(null);
            if (mediaWriter instanceof AVMediaWriter) mediaWriter.finishWriting(null);
            if (videoCodec != null) videoCodec.release();
            if (audioCodec != null) audioCodec.release();
            throw ex;
        }
    }
}
