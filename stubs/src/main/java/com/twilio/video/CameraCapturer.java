/*
 * Stand-in for Twilio's Video SDK (com.twilio.video), which no registry here serves with the API the SDK calls.
 * It drives the camera, a device: only the members the SDK calls, on Android's Camera.
 */
package com.twilio.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

@SuppressWarnings("deprecation")
public class CameraCapturer {

    public enum CameraSource {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    public interface PictureListener {
        void onShutter();

        void onPictureTaken(byte[] picture);
    }

    private final CameraSource source;
    private Camera camera;
    private VideoDimensions dimensions;

    public CameraCapturer(Context context, CameraSource source) {
        this.source = source;
    }

    void startCapture(VideoConstraints constraints) {
        dimensions = constraints.getMaxVideoDimensions();
        camera = Camera.open(source == CameraSource.BACK_CAMERA
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(dimensions.width, dimensions.height);
        camera.setParameters(parameters);
        camera.startPreview();
    }

    void stopCapture() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public boolean updateCameraParameters(CameraParameterUpdater updater) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        updater.apply(parameters);
        camera.setParameters(parameters);
        return true;
    }

    /**
     * Hands the listener the current frame, a JPEG of the constrained size.
     */
    public boolean takePicture(PictureListener listener) {
        if (camera == null) {
            return false;
        }
        listener.onShutter();
        // The frame is a blank bitmap, not a camera image; Twilio's takePicture delivers the
        // captured photo.
        Bitmap frame = Bitmap.createBitmap(dimensions.width, dimensions.height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        listener.onPictureTaken(jpeg.toByteArray());
        return true;
    }
}
