/*
 * Declares the callbacks through which the SDK hands results back to the app: one per kind of
 * request (creating a process, reading the current step, submitting a form, ID card or file,
 * reading process data), plus one for video-conference outcomes and one for realtime socket
 * events. Each reports a success flag, usually the step involved, an optional JSON payload and an
 * optional Errors value.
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

    void onCreateProcessCallback(boolean success, @Nullable String mProcessId,
                                 StepType stepType,
                                 @Nullable JSONObject response,
                                 @Nullable Errors error);

    void onCurrentStepCallback(boolean success, @Nullable StepType stepType,
                               @Nullable JSONObject attributes,
                               @Nullable Errors error);

    void onSubmitFormCallback(boolean success, StepType stepType,
                              @Nullable JSONObject response,
                              @Nullable Errors error);

    void onSubmitIdCardCallback(boolean success, StepType stepType,
                                @Nullable JSONObject response,
                                @Nullable Errors error);

    void onSubmitFileCallback(boolean success, StepType stepType,
                              @Nullable JSONObject response,
                              @Nullable Errors error);

    void onProcessDataCallback(boolean success, @Nullable JSONObject response, @Nullable Errors error);

    /**
     * VideoConference calls this after its init request with a null state and its stored queue and
     * video flags; OnWebViewActivity calls it when the call ends, with both flags false and a
     * concrete state.
     */
    void onVideoConferenceCallback(boolean success, StepType stepType, boolean inQueue, boolean inVideo,
                                   VideoConferenceState videoConferenceState,
                                   Errors errors);

    void onPusherEventsCallback(@NonNull String channelName, @NonNull String eventName,
                                @NonNull JSONObject data, @Nullable Errors error);
}
