/*
 * Stand-in for Twilio's Video SDK (com.twilio.video), which no registry here serves with the API the SDK calls.
 * It drives the camera, a device: only the members the SDK calls, on Android's Camera.
 */
package com.twilio.video;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public interface CameraParameterUpdater {
    void apply(Camera.Parameters parameters);
}
