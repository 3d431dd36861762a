/*
 * Uploads a step that mixes text fields and images. The optional FormBuilder's fields and one JPEG
 * part per entry of the file mapping go into a multipart/form-data POST, sent on an AsyncTask
 * worker with the token as the Authorization header. readBytesFromFile re-encodes each image path
 * to JPEG before it is attached. A "data" reply gives the next step, may update the
 * VideoConference singleton and start OnPusher, and ends in a success onDataSubmissionCallback
 * tagged FormFile. An INVALID_API_TOKEN error instead runs RefreshToken, whose onTokenRefreshed
 * rebuilds and resends the whole upload.
 */
package com.evrafen.biometridonsdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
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

public class SubmitFormWithFiles extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {

    private String mDomain;
    private String mUrl;
    private String mToken;
    private OnProcessCallback mProcessCallback;
    /**
     * Optional; when it is null the request carries only the file parts.
     */
    private FormBuilder mFormBuilder;
    /**
     * Maps each multipart field name to a local image path that readBytesFromFile decodes.
     */
    private Map<String, String> mFileMapping;
    /**
     * Every file part is labelled image/jpeg, which matches the JPEG output of readBytesFromFile
     * whatever format the source file had.
     */
    private final MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");

    public SubmitFormWithFiles(@NonNull String domain,
                               @NonNull String url,
                               @NonNull String token,
                               @Nullable FormBuilder builder,
                               @NonNull Map<String, String> fileMapping,
                               @NonNull OnProcessCallback processCallback) {

        this.mDomain = domain;
        this.mUrl = url;
        this.mToken = token;
        this.mFormBuilder = builder;
        this.mFileMapping = fileMapping;
        this.mProcessCallback = processCallback;
    }

    @Override
    public JSONObject doInBackground(Void... nothing) {

        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();

        //Upload all form data values
        if (mFormBuilder != null) {
            Map<String, String> formData = mFormBuilder.retrieveFormData();
            // The i-th key is paired with the i-th value by indexing array copies of keySet and
            // values, which relies on both views iterating in the same order. Both arrays are
            // rebuilt on every pass, so the work grows with the square of the entry count.
            // String.valueOf turns a null key or value into the text "null".
            for (int i = 0 ; i < formData.size() ; i++){
                String key = String.valueOf(formData.keySet().toArray()[i]);
                String value = String.valueOf(formData.values().toArray()[i]);
                multipartBuilder.addFormDataPart(key, value);
            }
        }

        // Each part's file name is this prefix plus the loop index; for example, the third mapped
        // entry is sent as multi_file2.jpeg.
        String imageFileName = "multi_file";

        //Upload all files mapped
        for (int i = 0 ; i < mFileMapping.size() ; i++){
            String key = String.valueOf(mFileMapping.keySet().toArray()[i]);
            String value = String.valueOf(mFileMapping.values().toArray()[i]);
            // A path that cannot be decoded still produces a part, with an empty body, so the
            // upload goes ahead without that image.
            multipartBuilder.addFormDataPart(key,  imageFileName + i + ".jpeg", RequestBody.create(MEDIA_TYPE, readBytesFromFile(value)));
        }

        // Switches the body from OkHttp's default multipart/mixed to multipart/form-data, which
        // named form fields need.
        multipartBuilder.setType(MultipartBody.FORM);
        RequestBody requestBody = multipartBuilder.build();

        Request request = new Request.Builder()
                .header("Authorization", this.mToken)
                .url(this.mDomain + this.mUrl)
                .post(requestBody)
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

                // The whole body is read into a string at once. A body that is not JSON throws
                // JSONException and is reported as INTERNAL_SERVER_ERROR.
                JSONObject jResponse = new JSONObject(response.body().string());


                // A reply with neither "data" nor "errors" fires no callback at all.
                if (jResponse.has("data")) {
                    JSONObject data = jResponse.getJSONObject("data");
                    StepType stepType = BiometridOn.getInstance().translateStepType(data.getString("type"));

                    if (data.has("attributes")){
                        JSONObject attributes = data.getJSONObject("attributes");
                        if (stepType == StepType.VideoConference){
                            boolean inQueue = attributes.getBoolean("inQueue");
                            VideoConference.getInstance().setInQueue(inQueue);

                            boolean inVideo = attributes.getBoolean("inVideo");
                            VideoConference.getInstance().setInVideo(inVideo);
                        }
                    }

                    if (jResponse.has("meta")) {
                        String channel_name = jResponse.getJSONObject("meta").getJSONObject("socket").getString("name");
                        boolean isPrivate = jResponse.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");

                        if (stepType == StepType.VideoConference){
                            String webView = data.getJSONObject("attributes").getString("webview");
                            VideoConference.getInstance().setWebView(webView);
                        }

                        if (stepType != null) {
                            OnPusher.getInstance().initPusher(mProcessCallback, mToken, channel_name, isPrivate, stepType);
                        }
                    }

                    // The second argument names the kind of submission that was made, and the
                    // third is the next step the server sent back.
                    mProcessCallback.onDataSubmissionCallback(true, StepType.FormFile, stepType, data, null);

                } else if (jResponse.has("errors")) {

                    JSONArray errors = jResponse.getJSONArray("errors");

                    // Only the first error's id is checked. An expired token triggers a refresh
                    // and retry instead of a failure callback.
                    if (BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN){
                        new RefreshToken(BiometridOn.getInstance().getRestApiURL(),
                                BiometridOn.getInstance().getRestApiKey(),
                                BiometridOn.getInstance().getRestApiSecret(),
                                BiometridOn.getInstance().getRestApiFlowId(), this)
                                .execute();
                    } else {
                        mProcessCallback.onDataSubmissionCallback(false, StepType.FormFile, null, jResponse, BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mProcessCallback.onDataSubmissionCallback(false, StepType.FormFile, null, null, Errors.INTERNAL_SERVER_ERROR);
            }

        } catch (IOException e) {
            e.printStackTrace();
            mProcessCallback.onDataSubmissionCallback(false, StepType.FormFile, null, null, Errors.INTERNAL_SERVER_ERROR);
        }


        return null;
    }


    /**
     * Reverses StepType.getName to map text to a StepType; unknown text gives null.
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
     * A successful refresh starts a new task with the new token and the same form builder and file
     * mapping. The form data is therefore read again and every image is decoded and re-encoded
     * again. A failed refresh reports INVALID_API_TOKEN.
     */
    @Override
    public void onTokenRefreshed(boolean status, String newToken) {
        if (!status) {
            mProcessCallback.onDataSubmissionCallback(false, StepType.FormFile, null, null, Errors.INVALID_API_TOKEN);
        } else if (mFileMapping != null){
            new SubmitFormWithFiles(mDomain, mUrl, newToken, mFormBuilder, mFileMapping, mProcessCallback)
                    .execute();
        }
    }

    /**
     * Decodes the image at the path into a full-size Bitmap and re-encodes it as JPEG at quality
     * 90. decodeFile returns null when the file is missing or is not a decodable image; in that
     * case an empty array is returned and an error is logged.
     */
    private static byte[] readBytesFromFile(String imagePath) {
        Bitmap original  = BitmapFactory.decodeFile(imagePath);
        byte[] imageBytesArray;
        if (original != null) {
            ByteArrayOutputStream byteArrayOs = new ByteArrayOutputStream();
            original.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOs);
            imageBytesArray = byteArrayOs.toByteArray();
        } else {
            imageBytesArray = new byte[] {};

            //In case of error, get log
            Log.e("ReadFromFile", "No Image found on specified path");
        }

        return imageBytesArray;


    }

}
