/*
 * Stand-in for Twilio's Video SDK (com.twilio.video), which no registry here serves with the API the SDK calls.
 * It drives the camera, a device: only the members the SDK calls, on Android's Camera.
 */
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack {

    private final CameraCapturer capturer;

    private LocalVideoTrack(CameraCapturer capturer) {
        this.capturer = capturer;
    }

    /**
     * Ignores enabled, which Twilio honours.
     */
    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer, VideoConstraints constraints) {
        capturer.startCapture(constraints);
        return new LocalVideoTrack(capturer);
    }

    // The stand-in draws no frames on its renderers.
    public void addRenderer(VideoView videoView) {
    }

    public void removeRenderer(VideoView videoView) {
    }

    public void release() {
        capturer.stopCapture();
    }
}
