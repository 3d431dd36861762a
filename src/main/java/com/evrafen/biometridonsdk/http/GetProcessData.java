/*
 * Loads the process record with a GET and hands the "data" object to onProcessDataCallback. It
 * resolves the current step from data.currentStep and, for a video-conference step, copies the
 * inQueue and inVideo flags into the VideoConference singleton; it opens no socket subscription.
 * When the first returned error is INVALID_API_TOKEN, it starts RefreshToken and, on success, runs
 * a new GetProcessData with the new token. Network and JSON parsing failures become
 * INTERNAL_SERVER_ERROR.
 */
package com.evrafen.biometridonsdk.http;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProcessData extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {

    private String mDomain;
    private String mUrl;
    private String mToken;
    private OnProcessCallback mProcessCallback;

    public GetProcessData(@NonNull String domain,
                         @NonNull String url,
                         @NonNull String token,
                         @NonNull OnProcessCallback processCallback) {
        mDomain = domain;
        mUrl = url;
        mToken = token;
        mProcessCallback = processCallback;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        OkHttpClient client = new OkHttpClient();

        // Without a method call the builder produces a GET, authorised by the raw token header.
        Request request = new Request.Builder()
                .header("Authorization", mToken)
                .url(mDomain + mUrl)
                .build();

        try {
            // Same 15-second connect, read and write limits as the other requests; a timeout
            // surfaces as IOException.
            OkHttpClient clientWith15sTimeout = client.newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
            Response response = clientWith15sTimeout.newCall(request).execute();

            try {
                JSONObject json = new JSONObject(response.body().string());

                if (json.has("data")) {
                    JSONObject process = json.getJSONObject("data");
                    // The key read here is "currentStep", not "type". The resolved type only
                    // decides whether the video-conference flags are read and is not passed to the
                    // callback.
                    StepType type = BiometridOn.getInstance().translateStepType(process.getString("currentStep"));

                    if (process.has("attributes")) {
                        JSONObject vcAttributes = process.getJSONObject("attributes");

                        if (type == StepType.VideoConference) {
                            // A video-conference step must carry both boolean flags; a missing one
                            // throws JSONException and the caller gets INTERNAL_SERVER_ERROR
                            // instead of the data.
                            boolean inQueue = vcAttributes.getBoolean("inQueue");
                            VideoConference.getInstance().setInQueue(inQueue);

                            boolean inVideo = vcAttributes.getBoolean("inVideo");
                            VideoConference.getInstance().setInVideo(inVideo);
                        }
                    }

                    mProcessCallback.onProcessDataCallback(true, process, null);

                } else if (json.has("errors")) {
                    JSONArray errors = json.getJSONArray("errors");

                    // Only the first error's id is mapped; INVALID_API_TOKEN leads to a refresh
                    // instead of a callback.
                    if (BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN) {
                        new RefreshToken(BiometridOn.getInstance().getRestApiURL(),
                                BiometridOn.getInstance().getRestApiKey(),
                                BiometridOn.getInstance().getRestApiSecret(),
                                BiometridOn.getInstance().getRestApiFlowId(), this).execute();
                    } else {
                        if (mProcessCallback != null) {
                            // Reports the full reply object together with the mapped error type.
                            mProcessCallback.onProcessDataCallback(false, json, BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                mProcessCallback.onProcessDataCallback(false, null, Errors.INTERNAL_SERVER_ERROR);
            }

        } catch (IOException e) {
            e.printStackTrace();
            mProcessCallback.onProcessDataCallback(false, null, Errors.INTERNAL_SERVER_ERROR);
        }

        // The return value is always null; the outcome is delivered through the callback.
        return null;
    }

    @Override
    public void onTokenRefreshed(boolean status, String newToken) {
        // A failed refresh becomes INVALID_API_TOKEN; a successful one starts a new task, since
        // this one has already run.
        if (!status) {
            mProcessCallback.onProcessDataCallback(false, null, Errors.INVALID_API_TOKEN);
        } else if (mProcessCallback != null) {
            new GetProcessData(mDomain, mUrl, newToken, mProcessCallback).execute();
        }
    }

    /**
     * Maps the five known step names to StepType; any other string leaves the result null.
     */
    private StepType translateStepType(String step) {
        StepType type = null;

        switch (step) {
            case "form":
                type = StepType.Form;
                break;
            case "idcard":
                type = StepType.IdCard;
                break;
            case "selfie":
                type = StepType.Selfie;
                break;
            case "file":
                type = StepType.File;
                break;
            case "videoconference":
                type = StepType.VideoConference;
                break;
        }

        return type;
    }
}
