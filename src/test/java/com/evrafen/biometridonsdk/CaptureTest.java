/*
 * Drives the capture screens and CardReaderFragment under Robolectric's shadow camera and
 * permission model. Each screen is opened through ImageCapture.startCapture, its parcelled intent
 * is taken from the host, and the screen is built and set up. The picture result must arrive at
 * HostActivity as a "capture" call with the requested orientation and a saved file 1920 pixels
 * wide. The tests also cover flash toggling, front-camera mirroring, a refused permission, and a
 * fragment that asks for the permission itself.
 */
package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.evrafen.biometridonsdk.enums.Orientation;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.wrappers.CardReaderFragment;
import com.evrafen.biometridonsdk.wrappers.CardReaderSurface;
import com.evrafen.biometridonsdk.wrappers.ImageCapture;
import com.evrafen.biometridonsdk.wrappers.ImageCaptureSurface;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera screens and the camera fragment hand the saved picture back. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CaptureTest extends StandInTest {

    /**
     * Every test starts from an initialised SDK on an "onboarding" flow whose only step is idcard.
     */
    @Before
    public void start() throws Exception {
        serve("onboarding", "idcard");
        host = HostActivity.initialised(server, "onboarding");
    }

    /**
     * Starts a capture for that step and orientation, then builds whichever Activity class the
     * started intent names. The screen's class therefore comes from the SDK rather than from the
     * test. Permission is granted before the screen exists, because it is checked when the screen
     * starts.
     */
    @SuppressWarnings("unchecked")
    private Activity screen(StepType step, Orientation orientation, boolean cameraAllowed) throws Exception {
        if (cameraAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        ImageCapture.getInstance().startCapture(step, orientation, host);
        // The intent passes through a parcel round trip first, so the screen reads its extras as a
        // real delivery would.
        Intent intent = HostActivity.delivered(shadowOf(host).getNextStartedActivityForResult().intent);
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /**
     * capture[0] is the orientation and capture[1] is the file path, after "capture" is recorded
     * as orientation, path, error.
     */
    private void assertPictureSaved(Orientation orientation) {
        Object[] capture = host.await("capture");
        assertEquals(orientation, capture[0]);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the JPEG's dimensions, so outWidth is filled in without
        // decoding the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) capture[1], size);
        assertEquals(1920, size.outWidth);
    }

    @Test
    public void theIdCardScreenTogglesTheFlashAndHandsBackThePicture() throws Exception {
        // Forces the back camera's flash off first, so the later TORCH reading can only come from
        // the toggle button.
        Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK).getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        Activity screen = screen(StepType.IdCard, Orientation.Back, true);
        assertTrue(screen instanceof CardReaderSurface);

        screen.findViewById(R.id.toggle_flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK).getParameters().getFlashMode());
        screen.findViewById(R.id.take_picture_button).performClick();
        assertPictureSaved(Orientation.Back);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSelfieScreenMirrorsTheFrontCameraAndHandsBackThePicture() throws Exception {
        Activity screen = screen(StepType.Selfie, Orientation.Front, true);
        assertTrue(screen instanceof ImageCaptureSurface);
        // A scaleX of -1 means the preview view is flipped horizontally, which is the mirroring
        // expected for the front camera.
        assertEquals(-1f, screen.findViewById(R.id.video_view).getScaleX(), 0f);

        screen.findViewById(R.id.take_picture_button).performClick();
        assertPictureSaved(Orientation.Front);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutTheCameraPermissionTheScreenAsksForItAndRefusedCloses() throws Exception {
        // No grant is made here, so the screen has to request CAMERA and must stay open while that
        // request is pending.
        Activity screen = screen(StepType.File, Orientation.Back, false);
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(screen.isFinishing());

        // Delivering a denial for CAMERA is what makes the screen finish.
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
    }

    /**
     * The fragment receives its orientation as a Serializable argument and is added to the host's
     * own content. executePendingTransactions runs the commit now, so getView is non-null when
     * this returns.
     */
    private CardReaderFragment fragment(Orientation orientation) {
        CardReaderFragment fragment = new CardReaderFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("orientation", orientation);
        fragment.setArguments(arguments);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.getFragmentManager().executePendingTransactions();
        return fragment;
    }

    @Test
    public void theCameraFragmentInTheHostsActivityHandsThePictureToTheHost() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CardReaderFragment fragment = fragment(Orientation.Front);

        fragment.getView().findViewById(R.id.take_picture_button).performClick();
        assertPictureSaved(Orientation.Front);
        // The fragment removes itself after handing the picture over. The pending transaction must
        // run before isAdded reflects that removal.
        host.getFragmentManager().executePendingTransactions();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void theCameraFragmentAsksForThePermissionItselfAndStartsTheCameraOnceGranted() {
        // Without the permission, the first click records no capture.
        View takePicture = fragment(Orientation.Back).getView().findViewById(R.id.take_picture_button);
        takePicture.performClick();
        assertFalse(host.names().contains("capture"));

        // Under Robolectric the fragment's permission request appears as an Activity started for
        // result from the host. The test answers it with the platform's request-permissions result
        // extras, granting CAMERA.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        // A second click after the grant takes the picture with the fragment's Back orientation.
        takePicture.performClick();
        assertPictureSaved(Orientation.Back);
    }
}
