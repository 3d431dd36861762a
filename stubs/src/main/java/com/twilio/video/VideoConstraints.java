/*
 * Stand-in for Twilio's Video SDK (com.twilio.video), which no registry here serves with the API the SDK calls.
 * It drives the camera, a device: only the members the SDK calls, on Android's Camera.
 */
package com.twilio.video;

public class VideoConstraints {

    private final VideoDimensions maxVideoDimensions;

    private VideoConstraints(Builder builder) {
        this.maxVideoDimensions = builder.maxVideoDimensions;
    }

    VideoDimensions getMaxVideoDimensions() {
        return maxVideoDimensions;
    }

    public static class Builder {
        private VideoDimensions maxVideoDimensions = VideoDimensions.HD_1080P_VIDEO_DIMENSIONS;

        /**
         * Ignored here, like maxFps and minVideoDimensions; Twilio applies them.
         */
        public Builder minFps(int fps) {
            return this;
        }

        public Builder maxFps(int fps) {
            return this;
        }

        public Builder minVideoDimensions(VideoDimensions dimensions) {
            return this;
        }

        public Builder maxVideoDimensions(VideoDimensions dimensions) {
            maxVideoDimensions = dimensions;
            return this;
        }

        public VideoConstraints build() {
            return new VideoConstraints(this);
        }
    }
}
