/*
 * Runs the camera screen for file and selfie steps as an activity, picking the camera side from
 * the orientation extra. onCreate takes the pending callback from the ImageCapture singleton,
 * reads the extras and inflates the layout. addCameraVideo then builds the capturer and preview
 * and only afterwards attaches the button listeners, so no picture or flash change can be
 * requested before a capturer exists. A picture is written to a temporary JPEG in the cache
 * directory, the screen is finished, and the callback receives the path or an error.
 */
package com.evrafen.biometridonsdk.wrappers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evrafen.biometridonsdk.R;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.Orientation;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.twilio.video.CameraCapturer;
import com.twilio.video.CameraParameterUpdater;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.VideoConstraints;
import com.twilio.video.VideoDimensions;
import com.twilio.video.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class ImageCaptureSurface extends Activity {

    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private CameraCapturer cameraCapturer;
    private LocalVideoTrack localVideoTrack;
    private VideoView videoView;
    /**
     * Kept as fields because their listeners are attached later, in addCameraVideo, not in
     * onCreate.
     */
    private ImageButton toggleFlashButton;
    private ImageButton takePictureButton;
    private boolean flashOn = false;
    private Orientation orientation;
    private OnCameraCallback cameraCallback;

    private final View.OnClickListener toggleFlashButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleFlash();
        }
    };

    private final View.OnClickListener takePictureButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            takePicture();
        }
    };

    public ImageCaptureSurface() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StepType stepType = (StepType) getIntent().getSerializableExtra("step_type");
        // Throws NullPointerException from ImageCapture.getInstance when the SDK is not
        // initialised; the callback is null if startCapture was not called.
        cameraCallback = ImageCapture.getInstance().getCallback();
        // Echoed back unchanged in the success callback and also chooses the camera side below.
        orientation = (Orientation) getIntent().getSerializableExtra("orientation");

        if (stepType == StepType.Selfie) {
            setContentView(R.layout.activity_capture);
        } else {
            setContentView(R.layout.activity_capture);
        }

        videoView = (VideoView) findViewById(R.id.video_view);
        toggleFlashButton = (ImageButton) findViewById(R.id.toggle_flash_button);
        takePictureButton = (ImageButton) findViewById(R.id.take_picture_button);

        // Until permission is granted, setup waits for onRequestPermissionsResult and the buttons
        // have no listeners.
        if (!checkPermissionForCamera()) {
            requestPermissionForCamera();
        } else {
            addCameraVideo(orientation);
        }
    }

    private void addCameraVideo(Orientation orientation) {
        // Only Back selects the rear camera; Front and a null orientation both fall to the front
        // camera.
        if (orientation == Orientation.Back) {
            cameraCapturer = new CameraCapturer(this, CameraCapturer.CameraSource.BACK_CAMERA);
        } else {
            // Mirrors only the on-screen front-camera preview.
            videoView.setMirror(true);
            cameraCapturer = new CameraCapturer(this, CameraCapturer.CameraSource.FRONT_CAMERA);
        }
        // Equal minimum and maximum pin the capture size at 1080p; frame rate stays between 5 and
        // 10 per second.
        VideoConstraints videoConstraints = new VideoConstraints.Builder()
                .minFps(5)
                .maxFps(10)
                .minVideoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS)
                .maxVideoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS)
                .build();

        localVideoTrack = LocalVideoTrack.create(this, true, cameraCapturer, videoConstraints);
        localVideoTrack.addRenderer(videoView);
        // Attached only here, after cameraCapturer is set, which is what lets toggleFlash and
        // takePicture skip a null check.
        toggleFlashButton.setOnClickListener(toggleFlashButtonClickListener);
        takePictureButton.setOnClickListener(takePictureButtonClickListener);
    }


    private final CameraParameterUpdater flashToggle =
            new CameraParameterUpdater() {
                @Override
                public void apply(Camera.Parameters parameters) {
                    if (parameters.getFlashMode() != null) {
                        // Example: with flashOn false this sets torch and flashOn turns true; the
                        // next press sets off and it turns false.
                        String flash = flashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
                        parameters.setFlashMode(flash);
                        flashOn = !flashOn;
                    } else {
                        // A null flash mode means the camera reports no flash; the user gets a
                        // toast and flashOn is left as it was.
                        Toast.makeText(ImageCaptureSurface
                                .this, "flash not supported", Toast.LENGTH_LONG).show();
                    }
                }
            };

    private void toggleFlash() {
        cameraCapturer.updateCameraParameters(flashToggle);
    }

    private final CameraCapturer.PictureListener photographer =
            new CameraCapturer.PictureListener() {
                @Override
                public void onShutter() {
                }

                @Override
                public void onPictureTaken(byte[] picture) {
                    File path = getCacheDir();
                    try {
                        // Unique name with prefix tmp and suffix .jpeg in the cache directory;
                        // nothing here deletes the file.
                        File file = File.createTempFile("tmp", ".jpeg", path);
                        // try-with-resources closes the stream even if the write throws, sending
                        // control to the catch.
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(picture);
                        }
                        // finish only schedules the close, so the callback still runs afterwards;
                        // the error path does the same, so the screen closes on either outcome.
                        ImageCaptureSurface.this.finish();
                        cameraCallback.onCaptureImageCallback(orientation, file.getAbsolutePath(), null);
                    } catch (IOException e) {
                        ImageCaptureSurface.this.finish();
                        cameraCallback.onCaptureImageCallback(null, null, Errors.INTERNAL_SERVER_ERROR);
                    }
                }
            };

    private void takePicture() {
        cameraCapturer.takePicture(photographer);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Starts true and ANDs every result, so one denied entry counts as refusal.
            boolean permissionsGranted = true;
            for (int i : grantResults) {
                permissionsGranted &= i == PackageManager.PERMISSION_GRANTED;
            }
            if (permissionsGranted) {
                addCameraVideo(orientation);
            } else {
                // Refusal shows a toast and closes the screen without calling the capture
                // callback.
                Toast.makeText(this, "permissions", Toast.LENGTH_LONG).show();
                ImageCaptureSurface.this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Null when the preview never started; clearing it keeps the track from being released
        // twice.
        if (localVideoTrack != null) {
            localVideoTrack.removeRenderer(videoView);
            localVideoTrack.release();
            localVideoTrack = null;
        }
        super.onDestroy();
    }

    private boolean checkPermissionForCamera() {
        int resultCamera = ContextCompat.checkSelfPermission(this
                , Manifest.permission.CAMERA);
        return resultCamera == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCamera() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }
}
