package com.evrafen.biometridonsdk.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.Orientation;
import com.evrafen.biometridonsdk.enums.StepType;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * OnCameraCallback is an interface which needs to be implemented when startCapture
 * or submitProcess method are called.
 */
public interface OnCameraCallback extends Serializable {

    /**
     * Interface callback method. Returns current step result
     *
     * @param success   if true method executed successfully
     * @param stepType  BiometridOn step defined in application
     * @param errorResponse  error code
     * @param response  response body
     */
    void onCurrentStepCallback(Boolean success, @Nullable StepType stepType, @Nullable JSONObject response, @Nullable Errors errorResponse);

    /**
     * Interface callback method. Returns the captured image result
     *
     * @param orientation  Orientation - {@link Orientation}
     * @param imagePath    path to taken image
     * @param error        error code
     */
    void onCaptureImageCallback(Orientation orientation, @Nullable String imagePath, @Nullable Errors error);

    /**
     * Interface callback method. Returns ID card submission result
     *
     * @param success                        if true method executed successfully
     * @param stepType                       BiometridOn step defined in application
     * @param errorResponse                  error code
     * @param response                       Response body
     */
    void onSubmitIdCardCallback(Boolean success, StepType stepType, @Nullable JSONObject response, @Nullable Errors errorResponse);

    /**
     * Interface callback method. Returns file submission result
     *
     * @param success                        if true method executed successfully
     * @param stepType                       BiometridOn step defined in application
     * @param errorResponse                  error code
     * @param response                       Response body
     */
    void onSubmitFileCallback(Boolean success, StepType stepType, @Nullable JSONObject response, @Nullable Errors errorResponse);

    /**
     * Interface Video Conference callback method
     *
     * @param success if true method executed successfully
     * @param response response body
     * @param error error code
     */
    void onVideoConferenceCallback(Boolean success, @Nullable JSONObject response, @Nullable Errors error);

    /**
     * This callback is for pusher events callback method
     * @param event event name
     * @param channel channel name
     * @param body response body
     * @param error error code
     */
    void onPusherEventsCallback(@NonNull String event, @NonNull String channel, @NonNull JSONObject body, @Nullable Errors error);
}
