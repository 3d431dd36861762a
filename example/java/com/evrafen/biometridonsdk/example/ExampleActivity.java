/*
 * Runs one onboarding pass through the SDK, driven entirely by callbacks: onCreate configures the
 * socket and calls init, a successful init creates a process, and a process whose first step is
 * Form gets a two-field form submitted. Each callback prints its name and arguments. Any failure,
 * any other first step, or any answer to the submission finishes the Activity. The remaining
 * process callbacks only print. The Activity implements both callback interfaces, so it passes
 * itself as the callback at every step.
 */
package com.evrafen.biometridonsdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.enums.VideoConferenceState;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.interfaces.OnInitializationCallback;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The README's example host: initialises the SDK, creates a process and submits its first step (a form),
 * printing each callback; it finishes once the step is submitted.
 */
public class ExampleActivity extends Activity implements OnInitializationCallback, OnProcessCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // socket is chained before init, so the socket address is set before initialisation
        // starts. A missing "socket_port" extra falls back to 0, and missing string extras reach
        // the SDK as null.
        BiometridOn.getInstance()
                .socket(getIntent().getStringExtra("socket_host"), getIntent().getIntExtra("socket_port", 0))
                .init(getIntent().getStringExtra("url"), getIntent().getStringExtra("key"),
                        getIntent().getStringExtra("secret"), getIntent().getStringExtra("flow"), this);
    }

    /**
     * Arrays.toString prints a null argument as "null", so a failed callback still logs its error
     * and its empty slots.
     */
    private static void print(String callback, Object... arguments) {
        System.out.println(callback + " " + Arrays.toString(arguments));
    }

    @Override
    public void onInitCallback(boolean success, Errors error) {
        print("onInitCallback", success, error);
        if (success) {
            // Only a successful init continues. The process callback is this Activity, which
            // receives the process token needed for the next call.
            BiometridOn.getInstance().createProcess(this);
        } else {
            finish();
        }
    }

    @Override
    public void onCreateProcessCallback(boolean success, String processToken, StepType step, JSONObject data, Errors error) {
        print("onCreateProcessCallback", success, processToken, step, data, error);
        // The form is submitted only when success is true and the process starts on a Form step.
        // An error, or a process that starts on IdCard or Selfie for example, goes to finish
        // instead.
        if (success && step == StepType.Form) {
            BiometridOn.getInstance().submitForm(processToken, new FormBuilder().addField("name", "Ana").addField("city", "Porto"), this);
        } else {
            finish();
        }
    }

    @Override
    public void onDataSubmissionCallback(boolean success, StepType step, StepType nextStep, JSONObject data, Errors error) {
        print("onDataSubmissionCallback", success, step, nextStep, data, error);
        // The example finishes on the submission answer whether it succeeded or not, so the step
        // after the form is never handled.
        finish();
    }

    /**
     * None of these callbacks is requested by the example's own flow. They only log.
     */
    @Override
    public void onCurrentStepCallback(boolean success, StepType type, JSONObject data, Errors error) {
        print("onCurrentStepCallback", success, type, data, error);
    }

    @Override
    public void onRemainingStepsCallback(boolean success, ArrayList<StepType> types, JSONObject data, Errors error) {
        print("onRemainingStepsCallback", success, types, data, error);
    }

    @Override
    public void onCompletedStepsCallback(boolean success, ArrayList<StepType> types, JSONObject data, Errors error) {
        print("onCompletedStepsCallback", success, types, data, error);
    }

    @Override
    public void onProcessDataCallback(boolean success, JSONObject data, Errors error) {
        print("onProcessDataCallback", success, data, error);
    }

    @Override
    public void onDeleteProcessCallback(boolean success, JSONObject data, Errors error) {
        print("onDeleteProcessCallback", success, data, error);
    }

    @Override
    public void onReturnToPreviousStepCallback(boolean success, StepType type, JSONObject data, Errors error) {
        print("onReturnToPreviousStepCallback", success, type, data, error);
    }

    @Override
    public void onVideoConferenceCallback(boolean success, StepType step, boolean inQueue, boolean inVideo, VideoConferenceState state, Errors error) {
        print("onVideoConferenceCallback", success, step, inQueue, inVideo, state, error);
    }

    @Override
    public void onPusherEventsCallback(String channel, String event, JSONObject data, Errors error) {
        print("onPusherEventsCallback", channel, event, data, error);
    }
}
