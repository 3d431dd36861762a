/*
 * Declares the listener for the results of identity-process operations, one method per operation,
 * each carrying a success flag, an optional JSON payload, an optional Errors value and, in most
 * cases, a StepType. Extending Serializable marks every implementation as serializable.
 */
package com.evrafen.biometridonsdk.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.enums.VideoConferenceState;

import java.io.Serializable;

import org.json.JSONObject;

public interface OnProcessCallback extends Serializable {

    /**
     * partnerToken may be null, while stepType carries no nullability annotation.
     */
    void onCreateProcessCallback(boolean success, @Nullable String partnerToken, StepType stepType, @Nullable JSONObject data, @Nullable Errors error);

    void onCurrentStepCallback(boolean success, @Nullable StepType stepType, @Nullable JSONObject data, @Nullable Errors error);

    void onProcessDataCallback(boolean success, @Nullable JSONObject data, @Nullable Errors error);

    void onDeleteProcessCallback(boolean success, @Nullable JSONObject data, @Nullable Errors error);

    void onReturnToPreviousStepCallback(boolean success, @Nullable StepType stepType, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * The submit callbacks pass stepType without an annotation, unlike the current-step and
     * return-to-previous-step callbacks, which mark it nullable.
     */
    void onSubmitFormCallback(boolean success, StepType stepType, @Nullable JSONObject data, @Nullable Errors error);

    void onSubmitFormWithFilesCallback(boolean success, StepType stepType, @Nullable JSONObject data, @Nullable Errors error);

    void onSubmitFileCallback(boolean success, StepType stepType, @Nullable JSONObject data, @Nullable Errors error);

    void onSubmitMultipleFilesCallback(boolean success, StepType stepType, @Nullable JSONObject data, @Nullable Errors error);

    void onSubmitIdCardCallback(boolean success, StepType stepType, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * This one reports mute, speaker and conference state in place of a JSON payload.
     */
    void onVideoConferenceCallback(boolean success, StepType stepType, boolean isMuted, boolean isSpeakerOn, VideoConferenceState state, Errors errors);

    /**
     * Channel, event name and data are marked non-null, and only the error may be null.
     */
    void onPusherEventsCallback(@NonNull String channel, @NonNull String eventName, @NonNull JSONObject data, @Nullable Errors errors);
}
