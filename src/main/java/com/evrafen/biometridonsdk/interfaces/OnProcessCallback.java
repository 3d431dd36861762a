/*
 * Declares the listener that the SDK's network tasks report each process operation to. Each method
 * receives a success flag, an optional error mapped from the API, and raw JSON. Extending
 * Serializable means every field of an implementation must itself be serializable for the object
 * to be written.
 */
package com.evrafen.biometridonsdk.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.enums.VideoConferenceState;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Process call backs interface
 */
public interface OnProcessCallback extends Serializable {


    /**
     * Delivers the result of creating a process, including the new process token and its first
     * step when available.
     */
    void onCreateProcessCallback(boolean success, @Nullable String processToken, StepType step, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * Callback after getting process current step
     * @param success returns true if error is null
     * @param type returns step type
     * @param data returns step data
     * @param error return error object
     */
    void onCurrentStepCallback(boolean success, @Nullable StepType type, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * The remaining-steps task always passes null types, giving the "data" object on success or
     * the whole response on an API error.
     */
    void onRemainingStepsCallback(boolean success, @Nullable ArrayList<StepType> types, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * Filled the same way as the remaining-steps callback but invoked on the main thread by its
     * task.
     */
    void onCompletedStepsCallback(boolean success, @Nullable ArrayList<StepType> types, @Nullable JSONObject data, @Nullable Errors error);

    void onProcessDataCallback(boolean success, @Nullable JSONObject data, @Nullable Errors error);

    void onDeleteProcessCallback(boolean success, @Nullable JSONObject data, @Nullable Errors error);

    void onReturnToPreviousStepCallback(boolean success, @Nullable StepType type, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * Reports the step that was submitted, plus the following step when one exists.
     */
    void onDataSubmissionCallback(boolean success, StepType step, @Nullable StepType nextStep, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * Carries the queue and video flags together with a VideoConferenceState for the conference
     * step.
     */
    void onVideoConferenceCallback(boolean success, StepType step,boolean inQueue, boolean inVideo, VideoConferenceState state,Errors error);

    /**
     * Forwards a socket event by channel and event name with its payload.
     */
    void onPusherEventsCallback(@NonNull String channel, @NonNull String event, @NonNull JSONObject socketData, @Nullable Errors error);


}
