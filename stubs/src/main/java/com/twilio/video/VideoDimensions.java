/*
 * Stand-in for Twilio's Video SDK (com.twilio.video), which no registry here serves with the API the SDK calls.
 * It drives the camera, a device: only the members the SDK calls, on Android's Camera.
 */
package com.twilio.video;

public class VideoDimensions {

    public static final VideoDimensions HD_1080P_VIDEO_DIMENSIONS = new VideoDimensions(1920, 1080);

    public final int width;
    public final int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
