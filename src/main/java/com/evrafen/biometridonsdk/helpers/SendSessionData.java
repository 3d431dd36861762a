/*
 * Submits one liveness-backed step of a process to the REST API. On a worker thread it POSTs a
 * JSON body to the process's step endpoint, with the stored API token and any custom headers; the
 * body holds base64 document images, the audit-trail selfie, the facemap, the session id and the
 * doc type. A response with "data" updates VideoConference state, may start an OnPusher channel,
 * and reports success with the next step type. A response with "errors" reports the mapped error,
 * except an invalid API token, which starts RefreshToken; on success that starts a new
 * SendSessionData with the same inputs.
 */
package com.evrafen.biometridonsdk.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.DocType;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.http.RefreshToken;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.ByteArrayOutputStream;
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

/**
 * Implements RefreshTokenCallback so that a token refresh it starts can report back and retry the
 * submission.
 */
class SendSessionData extends AsyncTask<Void, Void, Void> implements RefreshTokenCallback {

    private OnProcessCallback mProcessCallback;
    private ArrayList<String> mFiles;
    private MediaType JSON = MediaType.parse("application/json");
    private DocType mDocType;
    private String mAudit;
    private String mLivenessToken;
    private String mFacemap;
    private String mSessionId;
    private StepType mStepType;
    private String mProcessToken;

    SendSessionData(String processToken, StepType stepType, DocType docType, ArrayList<String> files, String audit, String livenessToken, String facemap, String sessionId, OnProcessCallback processCallback) {
        this.mProcessToken = processToken;
        this.mStepType = stepType;
        this.mDocType = docType;
        this.mFiles = files;
        this.mAudit = audit;
        this.mFacemap = facemap;
        this.mSessionId = sessionId;
        this.mLivenessToken = livenessToken;
        this.mProcessCallback = processCallback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Example: with API URL "X" and process token "abc", this gives "X/processes/abc/step".
        String url = BiometridOn.getInstance().getRestApiURL() + "/processes/" + mProcessToken + "/step";

        try {
            OkHttpClient client = new OkHttpClient();

            Headers.Builder headersApi = new Headers.Builder();
            headersApi.add("Authorization", BiometridOn.getInstance().getToken());

            if (BiometridOn.getInstance().getCustomHeaders() != null) {
                // Keys and values are taken by index from the keySet and values arrays of the same
                // map, which iterate in matching order, so each key pairs with its own value.
                for (int i = 0; i < BiometridOn.getInstance().getCustomHeaders().size(); i++) {
                    String key = String.valueOf(BiometridOn.getInstance().getCustomHeaders().keySet().toArray()[i]);
                    String value = String.valueOf(BiometridOn.getInstance().getCustomHeaders().values().toArray()[i]);
                    headersApi.add(key, value);
                }
            }

            Request request = new Request.Builder()
                    .headers(headersApi.build())
                    .url(url)
                    .post(generateBody())
                    .build();

            // A client derived from the default one, with 45-second read, connect and write
            // timeouts.
            OkHttpClient cloned = client.newBuilder()
                    .readTimeout(45, TimeUnit.SECONDS)
                    .connectTimeout(45, TimeUnit.SECONDS)
                    .writeTimeout(45, TimeUnit.SECONDS)
                    .build();

            Response response = cloned.newCall(request).execute();
            // A body that is missing or not JSON throws here and ends as INTERNAL_SERVER_ERROR.
            JSONObject json_data = new JSONObject(response.body().string());

            if (json_data.has("data")) {
                JSONObject data = json_data.getJSONObject("data");
                // Next step type returned by the server; an unrecognised name gives null.
                StepType stepType = translateStepType(data.getString("type"));

                if (data.has("attributes")) {
                    JSONObject attributes = data.getJSONObject("attributes");
                    if (stepType == StepType.VideoConference) {
                        // getBoolean throws when inQueue or inVideo is absent, which ends in the
                        // catch as INTERNAL_SERVER_ERROR.
                        boolean inQueue = attributes.getBoolean("inQueue");
                        VideoConference.getInstance().setInQueue(inQueue);
                        boolean inVideo = attributes.getBoolean("inVideo");
                        VideoConference.getInstance().setInVideo(inVideo);
                    }
                }

                if (json_data.has("meta")) {
                    // When "meta" is present, its socket object must hold both name and isPrivate,
                    // or the exception path is taken.
                    String channel_name = json_data.getJSONObject("meta").getJSONObject("socket").getString("name");
                    boolean isPrivate = json_data.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");
                    if (stepType == StepType.VideoConference) {
                        String webView = data.getJSONObject("attributes").getString("webview");
                        VideoConference.getInstance().setWebView(webView);
                    }
                    // A push channel is opened only when the server's step type was recognised.
                    if (stepType != null) {
                        OnPusher.getInstance().initPusher(mProcessCallback, BiometridOn.getInstance().getToken(), channel_name, isPrivate, stepType);
                    }
                }

                // Reports the submitted step (mStepType) and the next step (stepType) together
                // with the response's data object.
                mProcessCallback.onDataSubmissionCallback(true, mStepType, stepType, data, null);
            } else if (json_data.has("errors")) {
                JSONArray errors = json_data.getJSONArray("errors");

                // Only the first error's id is examined.
                if (BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN) {
                    // The refresh is started on the main thread through a Handler; this task then
                    // returns without calling back, and the outcome arrives through
                    // onTokenRefreshed.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new RefreshToken(BiometridOn.getInstance().getRestApiURL(), BiometridOn.getInstance().getRestApiKey(), BiometridOn.getInstance().getRestApiSecret(), BiometridOn.getInstance().getRestApiFlowId(), SendSessionData.this).execute();
                        }
                    });
                } else {
                    mProcessCallback.onDataSubmissionCallback(false, mStepType, null, json_data, BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));// something went wrong.
                }
            }
        } catch (Exception e) {
            // Network, parsing and missing-field failures all become INTERNAL_SERVER_ERROR. A
            // response with neither "data" nor "errors" produces no callback at all.
            mProcessCallback.onDataSubmissionCallback(false, mStepType, null, null, Errors.INTERNAL_SERVER_ERROR);
        }

        return null;
    }

    @Override
    public void onTokenRefreshed(boolean isSuccess, String token) {
        if (isSuccess) {
            new SendSessionData(mProcessToken, mStepType, mDocType, mFiles, mAudit, mLivenessToken, mFacemap, mSessionId, mProcessCallback).execute();
        } else {
            mProcessCallback.onDataSubmissionCallback(false, mStepType, null, null, Errors.INVALID_API_TOKEN);
        }
    }

    /**
     * Maps the API step name to StepType, for example "multi-file" to MultiFile; any other name
     * gives null, and a null name throws in the switch.
     */
    private StepType translateStepType(String name) {
        StepType stepType = null;
        switch (name) {
            case "form":
                stepType = StepType.Form;
                break;
            case "idcard":
                stepType = StepType.IdCard;
                break;
            case "selfie":
                stepType = StepType.Selfie;
                break;
            case "file":
                stepType = StepType.File;
                break;
            case "videoconference":
                stepType = StepType.VideoConference;
                break;
            case "multi-file":
                stepType = StepType.MultiFile;
                break;
            case "form-file":
                stepType = StepType.FormFile;
                break;
            case "ocr-selfie":
                stepType = StepType.OcrSelfie;
                break;
        }
        return stepType;
    }

    /**
     * Converts the file path to base 64.
     *
     * @param path file path.
     * @return base 64 string.
     */
    private String convertPathToBase64(String path) {
        // Decodes the image file and re-encodes it as JPEG at quality 50 before base64 encoding
        // without line breaks; an undecodable file gives a null bitmap and compress throws.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * Builds the request body from the documents, the audit trail image and the liveness result.
     *
     * @return request body.
     */
    private RequestBody generateBody() {
        String attachmentNameBack = "back";
        String attachmentNameFront = "front";
        String attachmentNameSelfie = "file_selfie";
        String attachmentNameFacemap = "facemap";
        String attachmentNameSessionId = "zoomSessionId";
        String attachmentNameDocType = "doctype";

        JSONObject json = new JSONObject();
        try {
            // Passport with exactly one file sends it as front; IdCard with two or more sends the
            // first two as front and back. Any other combination, such as IdCard with one file,
            // sends no document image.
            if (mFiles.size() == 1 && mDocType == DocType.Passport) {
                json.put(attachmentNameFront, BiometridOn.getInstance().convertPathToBase64(mFiles.get(0)));
            } else if (mFiles.size() > 1 && mDocType == DocType.IdCard) {
                json.put(attachmentNameFront, BiometridOn.getInstance().convertPathToBase64(mFiles.get(0)));
                json.put(attachmentNameBack, BiometridOn.getInstance().convertPathToBase64(mFiles.get(1)));
            }

            // The selfie is the audit-trail image saved by LivenessFragment, compressed again here
            // at quality 50.
            json.put(attachmentNameSelfie, convertPathToBase64(mAudit));
            json.put(attachmentNameFacemap, mFacemap);
            json.put(attachmentNameSessionId, mSessionId);
            if (mDocType != null) {
                json.put(attachmentNameDocType, mDocType.getName());
            }
        } catch (JSONException e) {
            // After reporting PROBLEM_OCCURRED, a body is still built from the fields added so
            // far, and doInBackground still sends it.
            mProcessCallback.onDataSubmissionCallback(false, mStepType, null, null, Errors.PROBLEM_OCCURRED);
        }

        return RequestBody.create(JSON, json.toString());
    }

}
