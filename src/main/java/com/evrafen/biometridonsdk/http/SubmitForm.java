/*
 * Posts form fields as a URL-encoded body to the domain plus path, with the stored token in the
 * Authorization header, and reports every outcome through OnProcessCallback; the task's own return
 * value is always null. The fields come from the FormBuilder when one was given, otherwise from
 * the map. A response with a data object has its step type resolved, video-conference flags and
 * webview stored on the VideoConference singleton, and a socket channel opened through OnPusher
 * when meta is present. An invalid-token error starts RefreshToken with this task as listener, and
 * onTokenRefreshed repeats the submission in a fresh task with the new token.
 */
package com.evrafen.biometridonsdk.http;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class takes care of submitting the contents of a Form, returns information
 * about the next step in process.
 * In case of an invalid token, this class obtains a new one and calls itself again by
 * calling {@link SubmitForm#onTokenRefreshed(boolean, String)}.
 */

public class SubmitForm extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {

    private String mDomain;
    private String mUrl;
    private String mToken;
    /**
     * Each constructor sets only one of mMap and mFormBuilder; doInBackground and onTokenRefreshed
     * both test mFormBuilder first to pick the source.
     */
    private Map<String, String> mMap;
    private OnProcessCallback mProcessCallback;
    private FormBuilder mFormBuilder;

    /**
     * The builder's fields are pulled only when the task runs, in doInBackground, not here.
     */
    public SubmitForm(@NonNull String domain, @NonNull String url, @NonNull String token, @NonNull FormBuilder form, @NonNull OnProcessCallback callback) {
        mDomain = domain;
        mUrl = url;
        mToken = token;
        this.mFormBuilder = form;
        this.mProcessCallback = callback;
    }

    public SubmitForm(@NonNull String domain, @NonNull String url, @NonNull String token, @NonNull Map<String, String> map, @NonNull OnProcessCallback callback) {
        mDomain = domain;
        mUrl = url;

        mToken = token;
        mMap = map;

        mProcessCallback = callback;
    }

    @Override
    public JSONObject doInBackground(Void... noInput) {

        // Only used as the base for the client with timeouts built inside the try block.
        OkHttpClient client = new OkHttpClient();

        final FormBody.Builder formBuilder;

        Map<String, String> fields;

        formBuilder = new FormBody.Builder();

        if (mFormBuilder != null) {
            fields = mFormBuilder.retrieveFormData();
        }

        else {
            fields = mMap;
        }

        // Pairs the i-th key with the i-th value, which relies on keySet and values iterating in
        // the same order; a map {a=1, b=2} becomes the body a=1&b=2.
        for (int i = 0; i < fields.size(); i++) {
            String key = String.valueOf(fields.keySet().toArray()[i]);
            String value = String.valueOf(fields.values().toArray()[i]);
            formBuilder.add(key, value);
        }

        RequestBody formData = formBuilder.build();

        Request request = new Request.Builder()
                .header("Authorization", mToken)
                .url(mDomain + mUrl)
                .post(formData)
                .build();

        Response response;
        try {

            // Connect, write and read each get 15 seconds; a timeout raises IOException and ends
            // in the outer catch.
            OkHttpClient clientWith15sTimeout = client.newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();

            response = clientWith15sTimeout.newCall(request).execute();
            try {

                // The body is parsed as JSON whatever the HTTP status; a non-JSON body throws
                // JSONException.
                JSONObject result = new JSONObject(response.body().string());

                //Does the Server return us step data?
                if (result.has("data")) {
                    JSONObject data = result.getJSONObject("data");

                    //which type is the next step?
                    StepType stepType = BiometridOn.getInstance().translateStepType(data.getString("type"));

                    // stepType may be null here; such a step still reaches the success callback,
                    // but no push channel is opened for it.
                    if (data.has("attributes")) {
                        JSONObject attributes = data.getJSONObject("attributes");

                        if (stepType == StepType.VideoConference) {
                            // Video-conference steps must carry both flags, otherwise getBoolean
                            // throws and the caller gets INTERNAL_SERVER_ERROR.
                            boolean inQueue = attributes.getBoolean("inQueue");
                            VideoConference.getInstance().setInQueue(inQueue);

                            boolean inVideo = attributes.getBoolean("inVideo");
                            VideoConference.getInstance().setInVideo(inVideo);
                        }
                    }
                    if (result.has("meta")) {
                        // meta must hold a socket object with a name and an isPrivate flag.
                        String channelName = result.getJSONObject("meta").getJSONObject("socket").getString("name");
                        boolean isPrivate = result.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");

                        // The webview is read from data.attributes, which must exist at this point
                        // or a JSONException follows.
                        if (stepType == StepType.VideoConference) {

                            //we save the variables of the step for later usage
                            String webView = data.getJSONObject("attributes").getString("webview");
                            VideoConference.getInstance().setWebView(webView);
                        }

                        if (stepType != null) {
                            OnPusher.getInstance().initPusher(mProcessCallback, mToken, channelName, isPrivate, stepType);
                        }

                    }

                    // StepType.Form names the step just submitted, stepType the next one; the
                    // error argument is null on success.
                    mProcessCallback.onDataSubmissionCallback(true, StepType.Form, stepType, data, null);

                } else if (result.has("errors")) {
                    // Only the id of the first error decides between a token refresh and
                    // reporting; a response with neither data nor errors triggers no callback.
                    JSONArray errorsArray = result.getJSONArray("errors");

                    //The current token is maybe invalid, lets get a new one
                    if (BiometridOn.getErrorType(errorsArray.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN) {
                        // No callback is made now; the caller hears back only through
                        // onTokenRefreshed.
                        new RefreshToken(BiometridOn.getInstance().getRestApiURL(),
                                BiometridOn.getInstance().getRestApiKey(),
                                BiometridOn.getInstance().getRestApiSecret(),
                                BiometridOn.getInstance().getRestApiFlowId(),
                                this).execute();

                        //After we obtain a new token, we repeat the last action, see method -> onTokenRefreshed

                        //It's not a Token problem, so we give the resulting error data back
                    } else {
                        // Any other error returns the whole response object with the mapped error
                        // type.
                        mProcessCallback.onDataSubmissionCallback(false, StepType.Form, null, result, BiometridOn.getErrorType(errorsArray.getJSONObject(0).getString("id")));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON and missing required keys are reported as INTERNAL_SERVER_ERROR
                // with no data.
                mProcessCallback.onDataSubmissionCallback(false, StepType.Form, null, null, Errors.INTERNAL_SERVER_ERROR);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Network failures and timeouts get the same error code as bad JSON.
            mProcessCallback.onDataSubmissionCallback(false, StepType.Form, null, null, Errors.INTERNAL_SERVER_ERROR);
        }

        return null;
    }

    /**
     * Maps the server's lowercase type names to StepType; any other string, such as "Form", gives
     * null.
     */
    private StepType translateStepType(String stepType) {

        StepType currentStep = null;

        switch (stepType) {
            case "form":
                currentStep = StepType.Form;
                break;
            case "idcard":
                currentStep = StepType.IdCard;
                break;
            case "selfie":
                currentStep = StepType.Selfie;
                break;
            case "file":
                currentStep = StepType.File;
                break;
            case "videoconference":
                currentStep = StepType.VideoConference;
                break;
        }

        return currentStep;
    }

    /**
     * A new task is created because an AsyncTask instance can be executed only once; domain, url,
     * callback and data source are reused, and a failed refresh is reported as INVALID_API_TOKEN.
     */
    @Override
    public void onTokenRefreshed(boolean success, String newToken) {
        if (!success) {
            mProcessCallback.onDataSubmissionCallback(false, StepType.Form, null, null, Errors.INVALID_API_TOKEN);
        }

        else if (mFormBuilder != null) {
            new SubmitForm(mDomain, mUrl, newToken, mFormBuilder, mProcessCallback).execute();
        }

        else {
            new SubmitForm(mDomain, mUrl, newToken, mMap, mProcessCallback).execute();
        }
    }
}
