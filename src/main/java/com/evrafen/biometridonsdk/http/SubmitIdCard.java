/*
 * Uploads the front and back images of an ID card as a multipart form to the domain plus path,
 * with the stored token in the Authorization header, and reports every outcome through
 * OnProcessCallback; the task itself always returns null. Each file is decoded and re-encoded as
 * JPEG before it is added. Step data in the response updates the VideoConference singleton and may
 * open an OnPusher channel; other errors go back to the caller; an invalid token triggers
 * RefreshToken, whose onTokenRefreshed re-runs the upload in a new task.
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

/**
 * This class takes care of submitting two IDCards, returns information
 * about the next step in process.
 * In case of an invalid token, this class obtains a new one and calls itself again by
 * calling {@link SubmitIdCard#onTokenRefreshed(boolean, String)}.
 */

public class SubmitIdCard extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {

    /**
     * Matches the JPEG re-encoding in readBytesFromFile, so the declared type always fits the
     * bytes sent.
     */
    private final MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");

    private String mDomain;
    private String mUrl;
    private String mToken;
    /**
     * The paths, not image bytes, are kept so a retry after a token refresh reads the files again.
     */
    private String mFilepathFront;
    private String mFilepathBack;
    private OnProcessCallback mProcessCallback;

    public SubmitIdCard(@NonNull String domain, @NonNull String url, @NonNull String token, @NonNull String filepath_front, @NonNull String filepath_back, @NonNull OnProcessCallback callback) {

        this.mDomain = domain;
        this.mUrl = url;
        this.mToken = token;
        this.mFilepathFront = filepath_front;
        this.mFilepathBack = filepath_back;
        this.mProcessCallback = callback;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        OkHttpClient client = new OkHttpClient();
        // These part names and file names are what the server receives, front first and back
        // second.
        String attachmentNameBack = "back";
        String attachmentNameFront = "front";
        String attachmentFileNameBack = "id_file_back.jpeg";
        String attachmentFileNameFront = "id_file_front.jpeg";

        // Both images are read and compressed here, before the try block and on the worker thread.
        RequestBody formData = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(attachmentNameFront, attachmentFileNameFront, RequestBody.create(MEDIA_TYPE, readBytesFromFile(mFilepathFront)))
                .addFormDataPart(attachmentNameBack, attachmentFileNameBack, RequestBody.create(MEDIA_TYPE, readBytesFromFile(mFilepathBack)))

                .build();

        Request request = new Request.Builder()
                .header("Authorization", mToken)
                .url(mDomain + mUrl)
                .post(formData)
                .build();

        Response response;
        try {

            // Each phase gets 45 seconds, leaving room for two image uploads; a timeout raises
            // IOException.
            OkHttpClient clientWith45sTimeout = client.newBuilder()
                    .readTimeout(45, TimeUnit.SECONDS)
                    .connectTimeout(45, TimeUnit.SECONDS)
                    .writeTimeout(45, TimeUnit.SECONDS)
                    .build();

            response = clientWith45sTimeout.newCall(request).execute();
            try {

                // Parsed as JSON whatever the HTTP status; a non-JSON body ends in the
                // JSONException branch.
                JSONObject result = new JSONObject(response.body().string());

                //Does the Server return us step data?
                if (result.has("data")) {
                    // The type string is mapped by the local translateStepType; an unrecognised
                    // value gives null, which skips the push channel but still reaches the success
                    // callback.
                    JSONObject data = result.getJSONObject("data");

                    //which type is the next step?
                    StepType stepType = translateStepType(data.getString("type"));

                    if (data.has("attributes")) {
                        JSONObject attributes = data.getJSONObject("attributes");

                        if (stepType == StepType.VideoConference) {
                            // Both flags are required for video-conference steps, otherwise
                            // getBoolean throws.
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

                        // The webview is read from data.attributes, which must be present or a
                        // JSONException follows.
                        if (stepType == StepType.VideoConference) {

                            //we save the variables of the step for later usage
                            String webView = data.getJSONObject("attributes").getString("webview");
                            VideoConference.getInstance().setWebView(webView);
                        }

                        if (stepType != null) {
                            OnPusher.getInstance().initPusher(mProcessCallback, mToken, channelName, isPrivate, stepType);
                        }

                    }

                    // StepType.IdCard names the step just submitted; stepType and data describe
                    // the next one.
                    mProcessCallback.onDataSubmissionCallback(true, StepType.IdCard, stepType, data, null);

                } else if (result.has("errors")) {
                    // Only the first error's id is checked; a response with neither data nor
                    // errors triggers no callback.
                    JSONArray errorsArray = result.getJSONArray("errors");
                    //The current token is maybe invalid, lets get a new one
                    if (BiometridOn.getErrorType(errorsArray.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN) {
                        // No callback is made now; the result arrives through onTokenRefreshed.
                        new RefreshToken(BiometridOn.getInstance().getRestApiURL(),
                                BiometridOn.getInstance().getRestApiKey(),
                                BiometridOn.getInstance().getRestApiSecret(),
                                BiometridOn.getInstance().getRestApiFlowId(),
                                this).execute();

                        //After we obtain a new token, we repeat the last action, see method -> onTokenRefreshed

                    //It's not a token problem, so we give the resulting error data back
                    } else {
                        // Other errors return the full response object with the mapped error type.
                        mProcessCallback.onDataSubmissionCallback(false, StepType.IdCard, null, result, BiometridOn.getErrorType(errorsArray.getJSONObject(0).getString("id")));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Missing keys or malformed JSON are reported as INTERNAL_SERVER_ERROR with no
                // data.
                mProcessCallback.onDataSubmissionCallback(false, StepType.IdCard, null, null, Errors.INTERNAL_SERVER_ERROR);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Network failures and timeouts are reported with the same code.
            mProcessCallback.onDataSubmissionCallback(false, StepType.IdCard, null, null, Errors.INTERNAL_SERVER_ERROR);
        }

        return null;
    }

    /**
     * Decodes the whole image into memory and re-encodes it as JPEG at quality 90 on the 0 to 100
     * scale, so a PNG path is also sent as JPEG. A missing or undecodable file is logged and
     * yields an empty array, so the part is still sent with zero bytes and the server decides.
     */
    private static byte[] readBytesFromFile(String filePath) {

        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        byte[] bs;
        if (bitmap != null) {
            ByteArrayOutputStream presentIdFile = new ByteArrayOutputStream();
            //we need the file as a JPEG byte array
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, presentIdFile);
            bs = presentIdFile.toByteArray();
            if (bs == null) {
                return new byte[0];
            }
            return bs;
        } else {
            Log.e("ReadFromFile", "No Image found on specified path");
            return new byte[0];
        }
    }

    /**
     * Case-sensitive mapping of the server's type names: "selfie" gives Selfie, while "Selfie" or
     * any other unlisted string gives null.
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
     * A fresh task is needed because an AsyncTask instance can be executed only once; it reuses
     * both paths and the callback with the new token, and a failed refresh is reported as
     * INVALID_API_TOKEN.
     */
    @Override
    public void onTokenRefreshed(boolean success, String newToken) {
        if (success) {
            new SubmitIdCard(mDomain, mUrl, newToken, mFilepathFront, mFilepathBack, mProcessCallback).execute();
        } else {
            mProcessCallback.onDataSubmissionCallback(false, StepType.IdCard, null, null, Errors.INVALID_API_TOKEN);
        }
    }
}
