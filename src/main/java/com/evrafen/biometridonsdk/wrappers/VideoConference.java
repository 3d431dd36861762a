/*
 * Holds video-conference state for the current process and starts the call screen. init sends a
 * POST in the background; its response, or a later realtime token event handled by OnPusher, sets
 * the page URL, room and queue flags on the singleton. start needs that URL to be set, then
 * launches OnWebViewActivity and keeps the app callback for it. On an invalid API token the
 * request gets a fresh token and runs again with it, and results reach the app on the main thread.
 */
package com.evrafen.biometridonsdk.wrappers;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.http.RefreshToken;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoConference {

    private static final String UNINITIALISED_EXCEPTION_MESSAGE = "ERROR: BiometridOn not initialized";

    private static final String INVALID_TOKEN = "ERROR: VideoConference initialization required";

    private static final VideoConference INSTANCE = new VideoConference();

    private String mWebView;

    private String mRoom;

    private boolean mInQueue;

    private boolean mInVideo;

    private OnProcessCallback mCallback;

    /**
     * Throws while BiometridOn is not initialized, so every caller, including the background task
     * and the OnPusher listeners, depends on that having happened first.
     */
    public static VideoConference getInstance() {
        if (!BiometridOn.getInstance().isInit()) {
            throw new NullPointerException(UNINITIALISED_EXCEPTION_MESSAGE);
        }
        return INSTANCE;
    }


    /**
     * Returns at once; the outcome arrives later through callback.onVideoConferenceCallback.
     */
    public void init(@NonNull String url, @NonNull String initToken, OnProcessCallback callback) {

        new InitVideoConference(
                url,
                initToken,
                callback)
                .execute();
    }

    /**
     * Requires mWebView, set either from the init response or from a realtime token event;
     * callback must also be an Activity, since it is cast to start OnWebViewActivity.
     */
    public void start(String process_id, @NonNull OnProcessCallback callback) {
        if (mWebView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("process_id", process_id);
            bundle.putString("web_url", mWebView);
            bundle.putString("room_id", mRoom);
            bundle.putString("access_token", BiometridOn.getInstance().getToken());
            // Stored before launching so OnWebViewActivity.onCreate can read it back through
            // getCallback.
            mCallback = callback;
            ((Activity) callback).startActivity(new Intent((Activity) callback, OnWebViewActivity.class).putExtras(bundle));

        } else {
            throw new NullPointerException(INVALID_TOKEN);
        }
    }

    public void setWebView(String webView) {
        mWebView = webView;
    }

    public void setRoom(String room) {
        mRoom = room;
    }

    public void setInQueue(boolean inQueue) {
        this.mInQueue = inQueue;
    }

    public void setInVideo(boolean inVideo) {
        this.mInVideo = inVideo;
    }

    public boolean getInQueue() {
        return mInQueue;
    }

    public boolean getInVideo() {
        return mInVideo;
    }

    public OnProcessCallback getCallback() {
        return mCallback;
    }

    /**
     * Runs one init request and handles its reply; it is also the token-refresh listener that
     * retries with a new token.
     */
    private static class InitVideoConference extends AsyncTask<Void, Void, String> implements RefreshTokenCallback {

        private String url;
        private String initToken;
        private OnProcessCallback callback;

        InitVideoConference(String url, String initToken, OnProcessCallback callback) {
            this.url = url;
            this.initToken = initToken;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {

            OkHttpClient client = new OkHttpClient();
            // Empty form body: the request carries only the Authorization header.
            RequestBody formBody = new FormBody.Builder()
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", initToken)
                    .url(BiometridOn.getInstance().getRestApiURL() + url)
                    .post(formBody)
                    .build();

            try {
                // Connect, write and read are each limited to 15 seconds; a timeout raises
                // IOException and is reported as INTERNAL_SERVER_ERROR.
                OkHttpClient clientWith15sTimeout = client.newBuilder()
                        .readTimeout(15, TimeUnit.SECONDS)
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .build();

                Response response = clientWith15sTimeout.newCall(request).execute();

                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // When the type maps to a null step, the socket setup below is skipped but
                        // success is still reported.
                        StepType stepType = BiometridOn.getInstance().translateStepType(data.getString("type"));
                        if (data.has("attributes")) {
                            JSONObject attributes = data.getJSONObject("attributes");
                            // Queue flags are updated only for a video-conference step; otherwise
                            // they keep earlier values, which report then passes on.
                            if (stepType == StepType.VideoConference) {
                                boolean inQueue = attributes.getBoolean("inQueue");
                                VideoConference.getInstance().setInQueue(inQueue);
                                boolean inVideo = attributes.getBoolean("inVideo");
                                VideoConference.getInstance().setInVideo(inVideo);
                            }
                        }
                        // Expects meta.socket with name and isPrivate; a missing key throws
                        // JSONException, which skips the socket setup and the success report and
                        // sends INTERNAL_SERVER_ERROR instead.
                        if (jsonObject.has("meta") && stepType != null) {
                            String channel_name = jsonObject.getJSONObject("meta").getJSONObject("socket").getString("name");
                            boolean isPrivate = jsonObject.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");
                            if (jsonObject.getJSONObject("meta").has("videoconference")) {
                                // When meta has a videoconference entry, data.attributes.webview
                                // must exist too, or the JSONException path applies.
                                String webView = data.getJSONObject("attributes").getString("webview");
                                VideoConference.getInstance().setWebView(webView);
                            }
                            // Uses the token this request was sent with, so after a refresh the
                            // socket is authorized with the new one.
                            OnPusher.getInstance().initPusher(callback, initToken, channel_name, isPrivate, stepType);
                        }
                        report(true, stepType, null);
                    } else if (jsonObject.has("errors")) {
                        JSONArray errors = jsonObject.getJSONArray("errors");
                        if (BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN) {
                            // Refreshes credentials and, through onTokenRefreshed, repeats this
                            // same request; this attempt itself sends no report.
                            new RefreshToken(
                                    BiometridOn.getInstance().getRestApiURL(),
                                    BiometridOn.getInstance().getRestApiKey(),
                                    BiometridOn.getInstance().getRestApiSecret(),
                                    BiometridOn.getInstance().getRestApiFlowId(),
                                    this).execute();

                        } else {
                            if (callback != null) {
                                report(false, null, BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));
                            }
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    report(false, null, Errors.INTERNAL_SERVER_ERROR);
                }

            } catch (IOException e) {
                e.printStackTrace();
                report(false, null, Errors.INTERNAL_SERVER_ERROR);
            }
            return null;
        }

        // The app's callback runs on the main thread, where it may update its views
        private void report(final boolean success, final StepType stepType, final Errors error) {
            // Flags are read on the worker thread when report is called, so the posted callback
            // sees those values even if a later event changes them.
            final boolean inQueue = VideoConference.getInstance().getInQueue();
            final boolean inVideo = VideoConference.getInstance().getInVideo();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The state argument is null here; a concrete VideoConferenceState comes from
                    // OnWebViewActivity when the call ends.
                    callback.onVideoConferenceCallback(success, stepType, inQueue, inVideo, null, error);
                }
            });
        }

        /**
         * Maps the server's step names to StepType; any other string, including different letter
         * case, gives null.
         */
        private StepType translateStepType(String step) {
            switch (step) {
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
                default:
                    return null;
            }
        }

        @Override
        public void onTokenRefreshed(boolean success, String token) {
            if (!success) {
                report(false, null, Errors.INVALID_API_TOKEN);
                return;
            }
            new InitVideoConference(
                    this.url,
                    token,
                    this.callback)
                    .execute();
        }
    }
}
