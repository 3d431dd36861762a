/*
 * Shows a live back-camera preview inside a fragment and turns one button press into a JPEG file
 * for the hosting activity. onCreateView reads the orientation argument and wires the picture and
 * flash buttons. It starts the camera at once if camera permission is held, or later once
 * onRequestPermissionsResult grants it. A taken picture is written to a temporary file in the
 * cache directory, its path goes to the activity through OnCameraCallback, and the fragment then
 * removes itself; onDetach releases the video track.
 */
package com.evrafen.biometridonsdk.wrappers;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evrafen.biometridonsdk.R;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.Orientation;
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
public class CardReaderFragment extends Fragment {

    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;

    /**
     * Stays null until addCameraVideo runs, which is why toggleFlash and takePicture check it
     * first.
     */
    private CameraCapturer cameraCapturer;
    private LocalVideoTrack localVideoTrack;
    private VideoView videoView;
    /**
     * Tracks the flash mode this class last set, starting from off; it flips only when the device
     * reports a flash mode.
     */
    private boolean flashOn = false;
    /**
     * Passed back unchanged in the success callback; it stays null when the fragment has no
     * arguments.
     */
    private Orientation orientation;

    public CardReaderFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_id_card, container, false);
        if (getArguments() != null) {
            // The argument must hold an Orientation under the key orientation, or the cast throws.
            orientation = (Orientation) getArguments().getSerializable("orientation");
        }
        videoView = (VideoView) view.findViewById(R.id.video_view);

        ImageButton takePictureButton = (ImageButton) view.findViewById(R.id.take_picture_button);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        ImageButton toggleFlashButton = (ImageButton) view.findViewById(R.id.toggle_flash_button);
        toggleFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });
        // Without permission the preview is deferred until the user grants it in
        // onRequestPermissionsResult.
        if (!checkPermissionForCamera()) {
            requestPermissionForCamera();
        } else {
            addCameraVideo();
        }

        return view;
    }

    private void addCameraVideo() {
        cameraCapturer = new CameraCapturer(getActivity(), CameraCapturer.CameraSource.BACK_CAMERA);
        // Equal minimum and maximum fix the capture size at 1080p, with the frame rate kept
        // between 5 and 10.
        VideoConstraints videoConstraints = new VideoConstraints.Builder()
                .minFps(5)
                .maxFps(10)
                .minVideoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS)
                .maxVideoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS)
                .build();
        localVideoTrack = LocalVideoTrack.create(getActivity(), true, cameraCapturer, videoConstraints);
        localVideoTrack.addRenderer(videoView);
    }

    private final CameraParameterUpdater flashToggle =
            new CameraParameterUpdater() {
                @Override
                public void apply(Camera.Parameters parameters) {
                    // A null flash mode means the camera reports no flash, so nothing changes and
                    // flashOn keeps its value.
                    if (parameters.getFlashMode() != null) {
                        // Example: with flashOn false this requests torch and flashOn becomes
                        // true; the next press requests off and sets it back to false.
                        String flash = flashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
                        parameters.setFlashMode(flash);
                        flashOn = !flashOn;
                    }
                }
            };

    private void toggleFlash() {
        // Before permission is granted there is no capturer, so a press on the flash button is
        // ignored.
        if (cameraCapturer != null) {
            cameraCapturer.updateCameraParameters(flashToggle);
        }
    }

    private final CameraCapturer.PictureListener photographer =
            new CameraCapturer.PictureListener() {
                @Override
                public void onShutter() {
                }

                @Override
                public void onPictureTaken(byte[] picture) {
                    File path = getActivity().getCacheDir();
                    try {
                        // Creates a uniquely named file with prefix tmp and suffix .jpeg in the
                        // cache directory; nothing here deletes it.
                        File file = File.createTempFile("tmp", ".jpeg", path);
                        // try-with-resources closes the stream even when the write fails, and the
                        // IOException then reaches the catch below.
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(picture);
                        }
                        ((OnCameraCallback) getActivity()).onCaptureImageCallback(orientation, file.getAbsolutePath(), null);
                    } catch (IOException e) {
                        ((OnCameraCallback) getActivity()).onCaptureImageCallback(null, null, Errors.INTERNAL_SERVER_ERROR);
                    }
                    // Runs after both the success and the error callback, so the fragment removes
                    // itself after one picture whatever the outcome. The host activity must
                    // implement OnCameraCallback, as both casts above require.
                    getActivity()
                            .getFragmentManager()
                            .beginTransaction()
                            .remove(CardReaderFragment.this)
                            .commit();
                }
            };

    private void takePicture() {
        if (cameraCapturer != null) {
            cameraCapturer.takePicture(photographer);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Starts true and ANDs in every result, so a single denied entry keeps the camera off.
            boolean permissionsGranted = true;
            for (int i : grantResults) {
                permissionsGranted &= i == PackageManager.PERMISSION_GRANTED;
            }
            if (permissionsGranted) {
                addCameraVideo();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The track exists only if the camera was started; nulling it after release keeps a later
        // pass from releasing it twice.
        if (localVideoTrack != null) {
            localVideoTrack.removeRenderer(videoView);
            localVideoTrack.release();
            localVideoTrack = null;
        }
        super.onDestroy();
    }

    private boolean checkPermissionForCamera() {
        int resultCamera = ContextCompat.checkSelfPermission(getActivity()
                , Manifest.permission.CAMERA);
        return resultCamera == PackageManager.PERMISSION_GRANTED;

    }

    private void requestPermissionForCamera() {

        requestPermissions(new String[]{
                Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);

    }
}
