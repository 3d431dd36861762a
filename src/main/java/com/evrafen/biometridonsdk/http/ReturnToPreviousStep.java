/*
 * Sends a GET to domain plus url with the process token as the Authorization header and reports
 * the step the server returns through onReturnToPreviousStepCallback. A "data" reply yields the
 * step type and its data. For a videoconference step it also stores the queue, video and webview
 * state in the VideoConference singleton, and a "meta.socket" block starts OnPusher on the named
 * channel. An "errors" reply whose first id means INVALID_API_TOKEN launches RefreshToken with
 * this task as its callback, and onTokenRefreshed resends the same request with the new token.
 * Other errors, network failures and malformed JSON go straight to the callback as failures.
 */
package com.evrafen.biometridonsdk.http;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnToPreviousStep extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback{

    private String mDomain;
    private String mUrl;
    private String mToken;
    private OnProcessCallback mProcessCallback;

    public ReturnToPreviousStep(@NonNull String domain,
                                @NonNull String url,
                                @NonNull String token,
                                @NonNull OnProcessCallback processCallback) {

        this.mDomain = domain;
        this.mUrl = url;
        this.mToken = token;
        this.mProcessCallback = processCallback;
    }

    @Override
    protected JSONObject doInBackground(Void... v) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .header("Authorization", mToken)
                .url(this.mDomain + this.mUrl)
                .build();

        try {

            // Set a timeout of 15 seconds
            client = client.newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();

            Response response = client.newCall(request).execute();

            try {

                JSONObject jResponse = new JSONObject(response.body().string());

                if (jResponse.has("data")) {
                    JSONObject data = jResponse.getJSONObject("data");

                    // The null check further down only lets OnPusher start when this translation
                    // gives a known StepType. The callback below receives the value either way.
                    StepType stepType = BiometridOn.getInstance().translateStepType(data.getString("type"));
                    if (data.has("attributes")){
                        JSONObject attributes = data.getJSONObject("attributes");
                        if (stepType == StepType.VideoConference){
                            // getBoolean throws if inQueue or inVideo is absent. A videoconference
                            // reply lacking either one therefore ends in INTERNAL_SERVER_ERROR
                            // instead of a success callback.
                            boolean inQueue = attributes.getBoolean("inQueue");
                            VideoConference.getInstance().setInQueue(inQueue);

                            boolean inVideo = attributes.getBoolean("inVideo");
                            VideoConference.getInstance().setInVideo(inVideo);
                        }
                    }

                    if (jResponse.has("meta")) {
                        // Both values sit under meta.socket. A meta object without socket, name or
                        // isPrivate throws and is reported as INTERNAL_SERVER_ERROR.
                        String channel_name = jResponse.getJSONObject("meta").getJSONObject("socket").getString("name");
                        boolean isPrivate = jResponse.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");

                        if (stepType == StepType.VideoConference){
                            // This reads attributes directly, without the has() check used above.
                            // A videoconference reply that has meta but no attributes therefore
                            // fails with INTERNAL_SERVER_ERROR.
                            String webView = data.getJSONObject("attributes").getString("webview");
                            VideoConference.getInstance().setWebView(webView);
                        }

                        if (stepType != null) {
                            // Pusher setup is requested before the callback below fires, so the
                            // channel has already been asked for when the listener learns of the
                            // step.
                            OnPusher.getInstance().initPusher(mProcessCallback, mToken, channel_name, isPrivate, stepType);
                        }
                    }

                    if (mProcessCallback != null) {
                        // This runs on the AsyncTask worker thread, not the UI thread, so a
                        // listener that touches views has to switch threads itself.
                        mProcessCallback.onReturnToPreviousStepCallback(true, stepType, data, null);
                    }

                } else if (jResponse.has("errors")) {

                    JSONArray errors = jResponse.getJSONArray("errors");
                    // Only the first entry of the errors array decides what happens; any further
                    // errors are ignored.
                    if (BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN){
                        // No callback fires on this path. The outcome arrives later through
                        // onTokenRefreshed, which this object implements.
                        new RefreshToken(BiometridOn.getInstance().getRestApiURL(),
                                BiometridOn.getInstance().getRestApiKey(),
                                BiometridOn.getInstance().getRestApiSecret(),
                                BiometridOn.getInstance().getRestApiFlowId(), this)
                                .execute();
                    } else {

                        if (mProcessCallback != null) {
                            mProcessCallback.onReturnToPreviousStepCallback(false, null, jResponse, BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));
                        }

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                mProcessCallback.onReturnToPreviousStepCallback(false, null, null, Errors.INTERNAL_SERVER_ERROR);
            }

        } catch (IOException e) {
            e.printStackTrace();
            mProcessCallback.onReturnToPreviousStepCallback(false, null, null, Errors.INTERNAL_SERVER_ERROR);
        }


        return null;
    }


    /**
     * Maps the server's type text to a StepType, reversing StepType.getName for all seven
     * constants. Any other text gives null.
     */
    private StepType translateStepType(String type){

        switch (type) {
            case "form":
                return StepType.Form;
            case "idcard":
                return StepType.IdCard;
            case "selfie":
                return StepType.Selfie;
            case "file":
                return StepType.File;
            case "videoconference":
                return StepType.VideoConference;
            case "multi-file":
                return StepType.MultiFile;
            case "form-file":
                return StepType.FormFile;
            default:
                return null;
        }
    }

    /**
     * On success a fresh task is built, because an AsyncTask instance can run only once. It reuses
     * domain, url and callback with the new token. If that retry meets INVALID_API_TOKEN again,
     * the refresh cycle repeats.
     */
    @Override
    public void onTokenRefreshed(boolean status, String newToken) {
        if (!status) {
            mProcessCallback.onReturnToPreviousStepCallback(false, null, null, Errors.INVALID_API_TOKEN);
        } else if (mProcessCallback != null){
            new ReturnToPreviousStep(mDomain, mUrl, newToken, mProcessCallback)
                    .execute();
        }
    }
}
