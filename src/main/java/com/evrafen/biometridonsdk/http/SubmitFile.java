/*
 * Uploads an image as a multipart JPEG to the process endpoint and reports the server's answer
 * through onDataSubmissionCallback. readBytesFromFile decodes the file at mFilepath and re-encodes
 * it at JPEG quality 90 before the request is built. The reply's data.type names the resulting
 * step; its video-conference flags and web view are stored in the VideoConference singleton, and a
 * socket subscription is started through OnPusher when "meta" is present. Every callback from this
 * class passes StepType.File as its second argument. An INVALID_API_TOKEN error starts
 * RefreshToken, and a successful refresh rebuilds the upload in a new SubmitFile with the new
 * token; I/O and JSON failures become INTERNAL_SERVER_ERROR.
 */
package com.evrafen.biometridonsdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitFile extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {
    private String mDomain;
    private String mUrl;
    private String mToken;
    /**
     * Path of the image on the device. A retry after a token refresh decodes it again from this
     * path.
     */
    private String mFilepath;
    private OnProcessCallback mProcessCallback;

    /**
     * Content type attached to the uploaded part. The bytes come from JPEG compression in
     * readBytesFromFile, or are empty when decoding fails.
     */
    private final MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");

    public SubmitFile(@NonNull String domain,
                           @NonNull String url,
                           @NonNull String token,
                           @NonNull String filepath,
                           @NonNull OnProcessCallback cameraCallback) {

        mDomain = domain;
        mUrl = url;
        mToken = token;
        mFilepath = filepath;
        mProcessCallback = cameraCallback;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        OkHttpClient client = new OkHttpClient();

        // The server receives the part under form field "file" with the fixed filename
        // "file.jpeg", whatever the source file is called.
        String attachmentName = "file";
        String attachmentFileName = "file.jpeg";

        // The image is decoded and compressed here, before the try block, on the worker thread. An
        // unreadable path still produces a request whose part has zero bytes.
        RequestBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                        attachmentName,
                        attachmentFileName,
                        RequestBody.create(MEDIA_TYPE, readBytesFromFile(mFilepath)))
                .build();

        Request request = new Request.Builder()
                .header("Authorization", mToken)
                .url(mDomain + mUrl)
                .post(formBody)
                .build();

        try {
            OkHttpClient clientWith15sTimeout = client.newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();

            // The derived client allows 15 seconds each to connect, read and write; the call
            // blocks until the reply or an IOException.
            Response response = clientWith15sTimeout.newCall(request).execute();

            try {
                JSONObject json = new JSONObject(response.body().string());

                if (json.has("data")) {
                    JSONObject process = json.getJSONObject("data");
                    // This is the step type returned after the upload, which need not be File. It
                    // drives the video-conference handling below and becomes the callback's third
                    // argument.
                    StepType type = BiometridOn.getInstance().translateStepType(process.getString("type"));

                    if (process.has("attributes")) {
                        JSONObject vcAttributes = process.getJSONObject("attributes");

                        if (type == StepType.VideoConference) {
                            // For a video-conference step, both flags must be present or the whole
                            // reply is reported as INTERNAL_SERVER_ERROR.
                            boolean inQueue = vcAttributes.getBoolean("inQueue");
                            VideoConference.getInstance().setInQueue(inQueue);

                            boolean inVideo = vcAttributes.getBoolean("inVideo");
                            VideoConference.getInstance().setInVideo(inVideo);
                        }
                    }

                    if (json.has("meta")) {
                        String channel_name = json.getJSONObject("meta").getJSONObject("socket").getString("name");
                        boolean isPrivate = json.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");

                        if (type == StepType.VideoConference) {
                            // Requires attributes.webview for a video-conference reply that
                            // carries "meta"; a missing key sends control to the JSONException
                            // handler.
                            String webView = process.getJSONObject("attributes").getString("webview");
                            VideoConference.getInstance().setWebView(webView);
                        }

                        if (type != null) {
                            // Subscribes to meta.socket's channel only for a recognised step type.
                            OnPusher.getInstance().initPusher(mProcessCallback, mToken, channel_name, isPrivate, type);
                        }
                    }

                    // The second argument is the fixed File constant; the third is the type parsed
                    // from the reply, possibly null.
                    mProcessCallback.onDataSubmissionCallback(true, StepType.File, type, process, null);

                } else if (json.has("errors")) {
                    JSONArray errors = json.getJSONArray("errors");

                    // Only the first error's id is checked; an empty "errors" array throws and is
                    // reported as INTERNAL_SERVER_ERROR.
                    if (BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN) {
                        new RefreshToken(BiometridOn.getInstance().getRestApiURL(),
                                BiometridOn.getInstance().getRestApiKey(),
                                BiometridOn.getInstance().getRestApiSecret(),
                                BiometridOn.getInstance().getRestApiFlowId(), this).execute();
                    } else {
                        mProcessCallback.onDataSubmissionCallback(false, StepType.File, null, json, BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mProcessCallback.onDataSubmissionCallback(false, StepType.File, null, null, Errors.INTERNAL_SERVER_ERROR);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mProcessCallback.onDataSubmissionCallback(false, StepType.File, null, null, Errors.INTERNAL_SERVER_ERROR);
        }

        return null;
    }

    /**
     * Decodes the file into a Bitmap and re-encodes it as JPEG at quality 90, so any format
     * BitmapFactory can read, such as PNG, is uploaded as JPEG. When decoding yields null, for
     * example for a missing or non-image file, it logs an error and returns an empty array.
     */
    private static byte[] readBytesFromFile(String filePath) {
        Bitmap bm = BitmapFactory.decodeFile(filePath);

        byte[] byteArray = new byte[0];

        if (bm != null) {
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90, bStream);
            byteArray = bStream.toByteArray();
        }

        else {
            Log.e("ReadFromFile", "No Image found on specified path");
        }

        return byteArray;
    }

    /**
     * Converts a step string to StepType; strings other than the five listed cases give null.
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

    @Override
    public void onTokenRefreshed(boolean status, String newToken) {
        if (status) {
            // The retry is a new SubmitFile with the refreshed token; it re-reads and
            // re-compresses the image from mFilepath, because an AsyncTask runs only once.
            new SubmitFile(mDomain, mUrl, newToken, mFilepath, mProcessCallback).execute();
        } else {
            // A failed refresh still reports StepType.File, now with INVALID_API_TOKEN.
            mProcessCallback.onDataSubmissionCallback(false, StepType.File, null, null, Errors.INVALID_API_TOKEN);
        }
    }
}
