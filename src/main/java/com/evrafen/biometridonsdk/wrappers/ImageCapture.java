package com.evrafen.biometridonsdk.wrappers;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Orientation;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;

/**
 * ImageCapture class is wrapper for image capturing operations
 */
public class ImageCapture {

    /**
     * Single shared instance. The callback is kept here instead of in the Intent, and the capture
     * screen reads it back through getCallback.
     */
    private static final ImageCapture INSTANCE = new ImageCapture();

    private static final String UNINITIALISED_EXCEPTION_MESSAGE = "ERROR: BiometridOn Not mInitialized";

    private OnCameraCallback mCallback;

    /**
     * returns ImageCapture instance after checks is BiometridOn SDK initialized
     */
    public static ImageCapture getInstance() {
        // Throws NullPointerException, not IllegalStateException, when the SDK is not initialised,
        // so callers that catch must catch this type.
        if (!BiometridOn.getInstance().isInit()) {
            throw new NullPointerException(UNINITIALISED_EXCEPTION_MESSAGE);
        }
        return INSTANCE;
    }

    /**
     * Starts ImageCapture Activity
     *  @param step        Step type {@link StepType}
     *  @param orientation Orientation scope {@link Orientation}
     *  @param callback    Main interface {@link OnCameraCallback }
     */
    public void startCapture(@NonNull StepType step,
                             @NonNull Orientation orientation,
                             @NonNull OnCameraCallback callback)  {

        // Stored before the screen starts so that ImageCaptureSurface.onCreate finds it. A second
        // call replaces the callback of a capture still open.
        mCallback = callback;
        // The callback must be an Activity or the cast throws. Other step types start no screen
        // but still replace the callback.
        if (step == StepType.IdCard) {
            ((Activity) callback).startActivityForResult(new Intent((Activity) callback, CardReaderSurface.class)
                            .putExtra("orientation", orientation), 200);

        } else if (step == StepType.File || step == StepType.Selfie) {
            ((Activity) callback).startActivityForResult(new Intent((Activity) callback, ImageCaptureSurface.class)
                            .putExtra("step_type", step)
                            .putExtra("orientation", orientation), 200);
        }
    }

    /**
     * The callback of the capture in progress, for the capture screen
     */
    OnCameraCallback getCallback() {
        return mCallback;
    }
}
