/*
 * Uploads document images as base64 JSON to the REST API on an AsyncTask worker thread and reports
 * the outcome through OnProcessCallback. doInBackground builds headers from the token plus any
 * global custom headers, posts the body built by generateBody with 45-second timeouts, then parses
 * the reply. A "data" object updates VideoConference state, may start a Pusher channel, and is
 * passed back as success. An "errors" array either starts a token refresh or is reported as a
 * failure. After a successful refresh, onTokenRefreshed starts a new task with the new token.
 */
package com.evrafen.biometridonsdk.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.DocType;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitDocument extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {

    private String mDomain, mUrl, mToken;
    private DocType mDocType;
    private ArrayList<String> mFiles;
    private OnProcessCallback mProcessCallback;


    /**
     * Media type of every request body; no charset is given.
     */
    private MediaType JSON = MediaType.parse("application/json");

    /**
     * files holds image paths read by position in generateBody: index 0 is the front, index 1 the
     * back.
     */
    public SubmitDocument(@NonNull String mRestApiURL, @NonNull String url, @NonNull String token, DocType docType, @NonNull ArrayList<String> files, @NonNull OnProcessCallback callback) {
        this.mDomain = mRestApiURL;
        this.mUrl = url;
        this.mToken = token;
        this.mDocType = docType;
        this.mFiles = files;
        this.mProcessCallback = callback;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {

        OkHttpClient client = new OkHttpClient();

        final Headers.Builder headers = new Headers.Builder();
        headers.add("Authorization", mToken);
        if (BiometridOn.getInstance().getCustomHeaders() != null) {
            // Each header pair is matched by index across separate keySet and values arrays, so
            // this relies on both views of the map iterating in the same order.
            for (int i = 0; i < BiometridOn.getInstance().getCustomHeaders().size(); i++) {
                String key = String.valueOf(BiometridOn.getInstance().getCustomHeaders().keySet().toArray()[i]);
                String value = String.valueOf(BiometridOn.getInstance().getCustomHeaders().values().toArray()[i]);
                headers.add(key, value);
            }
        }

        // The URL is plain concatenation of domain and path, so any separating slash must already
        // be in one of them; generateBody runs here, keeping the base64 file conversion on the
        // worker thread.
        final Request request = new Request.Builder().headers(headers.build()).url(mDomain + mUrl).post(generateBody()).build();

        try {
            OkHttpClient clientWith45sTimeout = client.newBuilder()
                    .readTimeout(45, TimeUnit.SECONDS)
                    .connectTimeout(45, TimeUnit.SECONDS)
                    .writeTimeout(45, TimeUnit.SECONDS)
                    .build();
            Response response = clientWith45sTimeout.newCall(request).execute();
            try {
                // The body is read once as text; a reply that is not JSON throws JSONException and
                // is reported as INTERNAL_SERVER_ERROR.
                JSONObject jsonObject = new JSONObject(response.body().string());
                if (jsonObject.has("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // The step type can be null, which is why the Pusher setup below checks it.
                    StepType stepType = BiometridOn.getInstance().translateStepType(data.getString("type"));

                    if (data.has("attributes")) {
                        JSONObject attributes = data.getJSONObject("attributes");
                        // For a video step both flags are required; if either is missing the whole
                        // reply is reported as an internal error.
                        if (stepType == StepType.VideoConference) {
                            boolean inQueue = attributes.getBoolean("inQueue");
                            VideoConference.getInstance().setInQueue(inQueue);
                            boolean inVideo = attributes.getBoolean("inVideo");
                            VideoConference.getInstance().setInVideo(inVideo);
                        }
                    }

                    if (jsonObject.has("meta")) {
                        // When meta is present, socket.name and socket.isPrivate must both exist
                        // or parsing fails.
                        String channel_name = jsonObject.getJSONObject("meta").getJSONObject("socket").getString("name");
                        boolean isPrivate = jsonObject.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");
                        if (stepType == StepType.VideoConference) {
                            // Reads attributes again, so a video step whose reply has meta but no
                            // attributes fails here.
                            String webView = data.getJSONObject("attributes").getString("webview");
                            VideoConference.getInstance().setWebView(webView);
                        }
                        if (stepType != null) {
                            OnPusher.getInstance().initPusher(mProcessCallback, mToken, channel_name, isPrivate, stepType);
                        }
                    }

                    // Success is always reported as an IdCard step, whatever DocType was sent.
                    mProcessCallback.onDataSubmissionCallback(true, StepType.IdCard, stepType, data, null);
                } else if (jsonObject.has("errors")) {
                    JSONArray errors = jsonObject.getJSONArray("errors");
                    // Only the first error's id decides the branch.
                    if (BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN) {
                        // Refresh the token on the main thread, then retry via onTokenRefreshed
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The refresh runs with the global API credentials, and this task
                                // receives its result.
                                new RefreshToken(BiometridOn.getInstance().getRestApiURL(), BiometridOn.getInstance().getRestApiKey(), BiometridOn.getInstance().getRestApiSecret(), BiometridOn.getInstance().getRestApiFlowId(), SubmitDocument.this).execute();
                            }
                        });
                    } else {
                        mProcessCallback.onDataSubmissionCallback(false, StepType.IdCard, null, jsonObject, BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mProcessCallback.onDataSubmissionCallback(false, StepType.IdCard, null, null, Errors.INTERNAL_SERVER_ERROR);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mProcessCallback.onDataSubmissionCallback(false, StepType.IdCard, null, null, Errors.INTERNAL_SERVER_ERROR);
        }
        // The return value carries nothing; results only go through the callback.
        return null;
    }

    private RequestBody generateBody() {
        String attachmentNameBack = "back";
        String attachmentNameFront = "front";
        String attachmentNameDocType = "doctype";
        JSONObject body = new JSONObject();
        try {
            // A passport with exactly one file sends front only; an IdCard with two or more sends
            // front and back and ignores extras. Any other mix, e.g. an IdCard with one file,
            // sends no images, only doctype.
            if (mFiles.size() == 1 && mDocType == DocType.Passport) {
                body.put(attachmentNameFront, BiometridOn.getInstance().convertPathToBase64(mFiles.get(0)));
            } else if (mFiles.size() > 1 && mDocType == DocType.IdCard) {
                body.put(attachmentNameFront, BiometridOn.getInstance().convertPathToBase64(mFiles.get(0)));
                body.put(attachmentNameBack, BiometridOn.getInstance().convertPathToBase64(mFiles.get(1)));
            }
            if (mDocType != null) {
                body.put(attachmentNameDocType, mDocType.getName());
            }
        } catch (JSONException e) {
            // A failed put is only logged, and the partly built body is still sent.
            e.printStackTrace();
        }
        return RequestBody.create(JSON, body.toString());
    }

    @Override
    public void onTokenRefreshed(boolean refreshed, String token) {
        if (refreshed) {
            // A fresh instance is needed because an AsyncTask executes only once; a repeated
            // INVALID_API_TOKEN reply would start another refresh.
            new SubmitDocument(mDomain, mUrl, token, mDocType, mFiles, mProcessCallback).execute();
        } else {
            mProcessCallback.onDataSubmissionCallback(false, StepType.IdCard, null, null, Errors.INVALID_API_TOKEN);
        }
    }
}
