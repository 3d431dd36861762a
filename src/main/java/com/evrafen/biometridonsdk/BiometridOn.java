/*
 * Keeps one shared client object that stores the server URL, credentials, flow id, session token
 * and connection options, and forwards each API call to a dedicated background task. The caller
 * starts with init, which posts the credentials to /clients/init on an AsyncTask; on success that
 * task stores the returned token and sets the ready flag. The process, step and submission methods
 * first check connectivity through the caller's callback, then check isInit, then build a path
 * under /processes/<token> and start a task that reports back through the same callback. Failures
 * found by those two checks are reported at once on the calling thread with NO_INTERNET or
 * NOT_INITIALIZED. The video-conference and liveness entry points hand off to other singletons or
 * to a new Activity instead.
 */
package com.evrafen.biometridonsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrafen.biometridonsdk.enums.DocType;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.helpers.IsolatedLivenessSurface;
import com.evrafen.biometridonsdk.helpers.LivenessCustomisation;
import com.evrafen.biometridonsdk.helpers.LivenessSurface;
import com.evrafen.biometridonsdk.http.CreateProcess;
import com.evrafen.biometridonsdk.http.DeleteProcess;
import com.evrafen.biometridonsdk.http.GetCompletedSteps;
import com.evrafen.biometridonsdk.http.GetCurrentStep;
import com.evrafen.biometridonsdk.http.GetProcessData;
import com.evrafen.biometridonsdk.http.GetRemainingSteps;
import com.evrafen.biometridonsdk.http.ReturnToPreviousStep;
import com.evrafen.biometridonsdk.http.SubmitDocument;
import com.evrafen.biometridonsdk.http.SubmitFile;
import com.evrafen.biometridonsdk.http.SubmitForm;
import com.evrafen.biometridonsdk.http.SubmitFormWithFiles;
import com.evrafen.biometridonsdk.http.SubmitMultipleFiles;
import com.evrafen.biometridonsdk.interfaces.OnInitializationCallback;
import com.evrafen.biometridonsdk.interfaces.OnLivenessDetectionCallback;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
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
 * Shared state lives on the single eagerly created INSTANCE; the nested Initialize task writes the
 * token and the ready flag back into it through getInstance rather than through a reference it was
 * given.
 */
public class BiometridOn {

    private static final BiometridOn INSTANCE = new BiometridOn();

    /**
     * These four are assigned by init before its network request finishes, so they can be non-null
     * while mInitialized is still false; isInit needs both.
     */
    private String mRestApiURL;
    private String mRestApiKey;
    private String mRestApiSecret;
    private String mRestApiFlowId;
    /**
     * Set true only by Initialize when the init response contains data, and set back to false when
     * the response contains errors.
     */
    private boolean mInitialized = false;

    /**
     * Defaults to true until pusher(false) is called; read back only through isPusherAllowed.
     */
    private boolean mPusher = true;
    /**
     * Optional extra HTTP headers; Initialize copies every entry onto the init request, and a null
     * map adds none.
     */
    private Map<String, String> mHeaders;
    /**
     * Set only through socket(); until then the host is null and the port is 0.
     */
    private String mSocketHost;
    private int mSocketPort;
    /**
     * Overwritten by each startLivenessDetection call, whichever overload is used, and read back
     * through getLivenessCallback.
     */
    private Serializable mLivenessCallback;

    public static BiometridOn getInstance() {
        return INSTANCE;
    }

    public String getRestApiURL() {
        return mRestApiURL;
    }

    public String getRestApiKey() {
        return mRestApiKey;
    }

    public String getRestApiSecret() {
        return mRestApiSecret;
    }

    public String getRestApiFlowId() {
        return mRestApiFlowId;
    }

    private void setInitialized() {
        mInitialized = true;
    }

    /**
     * Session token taken from the init response; it is passed to the request tasks built by
     * createProcess, deleteProcess, getCurrentStep, getProcessData, the submissions and
     * requestVideoConference.
     */
    private String mToken;

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public boolean isPusherAllowed() {
        return mPusher;
    }

    public String getSocketHost() {
        return mSocketHost;
    }

    public int getSocketPort() {
        return mSocketPort;
    }

    public Serializable getLivenessCallback() {
        return mLivenessCallback;
    }

    public Map<String, String> getCustomHeaders() {
        return mHeaders;
    }

    /**
     * Same effect as headers(), but returns nothing, so it can't be chained.
     */
    public void setCustomHeaders(Map<String, String> headers) {
        this.mHeaders = headers;
    }

    // Methods

    public Boolean isInit() {
        // Calling init alone is not enough: this stays false until the background init request
        // succeeds. For example, right after init returns, the four strings are set but
        // mInitialized may still be false.
        return mRestApiURL != null && mRestApiKey != null && mRestApiSecret != null && mRestApiFlowId != null && mInitialized;
    }

    public BiometridOn init(@NonNull final String url,
                            @NonNull final String key,
                            @NonNull final String secret,
                            @NonNull final String flow_id,
                            @NonNull final OnInitializationCallback initializationCallback) {

        // When the check fails, the stored settings are left unchanged and no request is made.
        if (isInternetAvailable(initializationCallback)) {
            this.mRestApiURL = url;
            this.mRestApiKey = key;
            this.mRestApiSecret = secret;
            this.mRestApiFlowId = flow_id;

            // A new task is made on every call, and the credentials are passed in as values. The
            // outcome arrives later on the main thread through initializationCallback, while init
            // itself returns at once so calls can be chained.
            new Initialize(mRestApiURL, mRestApiKey, mRestApiSecret, mRestApiFlowId, initializationCallback).execute();
        }
        else {
            initializationCallback.onInitCallback(false, Errors.NO_INTERNET);
        }

        return this;
    }

    public BiometridOn pusher(boolean allow) {
        mPusher = allow;
        return this;
    }

    public BiometridOn headers(Map<String, String> headers) {
        mHeaders = headers;
        return this;
    }

    public BiometridOn socket(String host, int port) {
        mSocketHost = host;
        mSocketPort = port;
        return this;
    }

    // Processes

    public void createProcess(@NonNull final OnProcessCallback callback) {

        // Each request method below keeps this order: connectivity check, then init check, then a
        // path relative to mRestApiURL. Both early failures are reported synchronously on the
        // calling thread, before any task exists.
        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onCreateProcessCallback(false, null, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                // Creation posts to the collection path and needs no process token.
                String url = "/processes";
                new CreateProcess(mRestApiURL, url, mToken, callback).execute();
            }
        }
        else {
            callback.onCreateProcessCallback(false, null, null, null, Errors.NO_INTERNET);
        }
    }
    public void deleteProcess(@NonNull final String process_token, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onDeleteProcessCallback(false,null, Errors.NOT_INITIALIZED);
            }
            else {
                // Deletion and getProcessData use the same path, /processes/<token>, and differ
                // only in which task handles it.
                String url = "/processes/" + process_token;
                new DeleteProcess(mRestApiURL, url, mToken, callback).execute();
            }
        }
        else {
            callback.onDeleteProcessCallback(false,null, Errors.NO_INTERNET);
        }
    }
    public void getCurrentStep(@NonNull final String process_token, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onCurrentStepCallback(false, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                // Reading the current step and every submission method use this same /step path;
                // for example, token abc gives /processes/abc/step.
                String url = "/processes/" + process_token + "/step";
                new GetCurrentStep(mRestApiURL, url, mToken, callback).execute();
            }
        }
        else {
            callback.onCurrentStepCallback(false, null, null, Errors.NO_INTERNET);
        }
    }
    public void getRemainingSteps(@NonNull final String process_token, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onRemainingStepsCallback(false, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                // The path adds a suffix to the process path, e.g. /processes/abc/remaining-steps.
                String url = "/processes/"+process_token+"/remaining-steps";
                new GetRemainingSteps(mRestApiURL, url, process_token, callback).execute();
            }
        }
        else {
            callback.onRemainingStepsCallback(false, null, null, Errors.NO_INTERNET);
        }
    }
    public void getCompletedSteps(@NonNull final String process_token, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onCompletedStepsCallback(false, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                String url = "/processes/"+process_token+"/completed-steps";
                new GetCompletedSteps(mRestApiURL, url, process_token, callback).execute();
            }
        }
        else {
            callback.onCompletedStepsCallback(false, null, null, Errors.NO_INTERNET);
        }
    }
    public void getProcessData(@NonNull final String process_token, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onProcessDataCallback(false, null, Errors.NOT_INITIALIZED);
            }
            else {
                String url = "/processes/"+process_token;
                new GetProcessData(mRestApiURL, url, mToken, callback).execute();
            }
        }
        else {
            callback.onProcessDataCallback(false, null, Errors.NO_INTERNET);
        }
    }
    public void returnToPreviousStep(@NonNull final String process_token, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onReturnToPreviousStepCallback(false, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                // Stepping back has its own sub-path under /step.
                String url = "/processes/"+process_token+"/step/back";
                new ReturnToPreviousStep(mRestApiURL, url, process_token, callback).execute();
            }
        }
        else {
            callback.onReturnToPreviousStepCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    // Submissions

    public void submitForm(@NonNull final String process_token, @NonNull final FormBuilder formBuilder, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                // Both submitForm overloads report with StepType.Form; only the payload type
                // differs, a FormBuilder here and a plain key/value map in the overload below.
                callback.onDataSubmissionCallback(false, StepType.Form, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                String url = "/processes/" + process_token + "/step";
                new SubmitForm(mRestApiURL, url, mToken, formBuilder, callback).execute();
            }
        }
        else {
            callback.onDataSubmissionCallback(false, StepType.Form, null, null, Errors.NO_INTERNET);
        }
    }
    public void submitForm(@NonNull final String process_token, @NonNull final Map<String, String> map, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onDataSubmissionCallback(false, StepType.Form, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                String url = "/processes/" + process_token + "/step";
                new SubmitForm(mRestApiURL, url, mToken, map, callback).execute();
            }
        }
        else {
            callback.onDataSubmissionCallback(false, StepType.Form, null, null, Errors.NO_INTERNET);
        }
    }

    public void submitFile(@NonNull final String process_token, @NonNull final String filepath, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onDataSubmissionCallback(false, StepType.File, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                String url = "/processes/" + process_token + "/step";
                new SubmitFile(mRestApiURL, url, mToken, filepath, callback).execute();
            }
        }
        else {
            callback.onDataSubmissionCallback(false, StepType.File, null, null, Errors.NO_INTERNET);
        }
    }

    public void submitFormWithFiles(@NonNull final String process_token, @Nullable final FormBuilder formBuilder, @NonNull final Map<String, String> fileMapping, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onDataSubmissionCallback(false, StepType.FormFile, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                String url = "/processes/" + process_token + "/step";
                // formBuilder may be null here, so the task receives it as given, alongside the
                // file mapping.
                new SubmitFormWithFiles(mRestApiURL, url, mToken, formBuilder, fileMapping, callback).execute();
            }
        }
        else {
            callback.onDataSubmissionCallback(false, StepType.FormFile, null, null, Errors.NO_INTERNET);
        }
    }

    public void submitMultipleFiles(@NonNull final String process_token, @NonNull final Map<String, String> fileMapping, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onDataSubmissionCallback(false, StepType.MultiFile, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                String url = "/processes/" + process_token + "/step";
                new SubmitMultipleFiles(mRestApiURL, url, mToken, fileMapping, callback).execute();
            }
        }
        else {
            callback.onDataSubmissionCallback(false, StepType.MultiFile, null, null, Errors.NO_INTERNET);
        }
    }

    public void submitIdDocument(@NonNull final String process_token, final DocType docType, @NonNull final ArrayList<String> files, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onDataSubmissionCallback(false, StepType.IdCard, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                String url = "/processes/" + process_token + "/step";
                // docType is not marked @NonNull and is passed to SubmitDocument as is, together
                // with the list of file paths.
                new SubmitDocument(mRestApiURL, url, mToken, docType, files, callback).execute();
            }
        }
        else {
            callback.onDataSubmissionCallback(false, StepType.IdCard, null, null, Errors.NO_INTERNET);
        }
    }


    // Video Conference

    public void startVideoConference(@NonNull final String process_token, OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (isInit()) {
                // Both flags are read from the VideoConference singleton, so they carry over
                // between calls. With neither set, a conference is requested. If queued but not
                // yet in video, success is reported at once with the third argument true and no
                // request is sent. If in video, whatever the queue flag, the conference is
                // started.
                boolean inQueue = VideoConference.getInstance().getInQueue();
                boolean inVideo = VideoConference.getInstance().getInVideo();

                if (!inQueue && !inVideo) {
                    requestVideoConference(process_token, callback);
                }
                else if (inQueue && !inVideo) {
                    callback.onVideoConferenceCallback(true, null, true, false, null, null);
                }
                else {
                    startConference(process_token, callback);
                }
            }
            else {
                callback.onVideoConferenceCallback(false, null, false, false, null, Errors.NOT_INITIALIZED);
            }
        }
        else {
            callback.onVideoConferenceCallback(false, null, false, false, null, Errors.NO_INTERNET);
        }
    }
    /**
     * Repeats the connectivity and init checks its caller has just passed, then gives the /step
     * path and the session token to VideoConference.init.
     */
    private void requestVideoConference(@NonNull final String process_token, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onVideoConferenceCallback(false,null, false, false,null,Errors.NOT_INITIALIZED);
            }
            else {
                String url = "/processes/"+process_token+"/step";
                VideoConference.getInstance().init(url, mToken, callback);
            }
        }
        else {
            callback.onVideoConferenceCallback(false,null, false, false,null,Errors.NO_INTERNET);
        }
    }
    /**
     * Unlike the request path, error reports here pass true in the fourth argument.
     */
    private void startConference(String process_id, @NonNull final OnProcessCallback callback) {

        if (isInternetAvailable(callback)) {
            if (!isInit()) {
                callback.onVideoConferenceCallback(false,null, false, true, null, Errors.NOT_INITIALIZED);
            }
            else {
                VideoConference.getInstance().start(process_id, callback);
            }
        }
        else {
            callback.onVideoConferenceCallback(false,null, false, true, null, Errors.NO_INTERNET);
        }
    }


    // Liveness Detection

    public void startLivenessDetection(String process_token, StepType step_type, DocType docType, @NonNull LivenessCustomisation customisation, ArrayList<String> files, OnProcessCallback context) {

        // There is no connectivity check on this path. The callback must also be an Activity,
        // because it is cast to one to launch the screen; otherwise the cast throws
        // ClassCastException.
        if (getInstance().isInit()) {
            // Stored before launching, so it can already be fetched through getLivenessCallback
            // when the new screen starts.
            mLivenessCallback = context;
            ((Activity) context).startActivity(new Intent((Activity) context, LivenessSurface.class)
                    .putExtra("process_token", process_token)
                    .putExtra("customisation", customisation)
                    .putExtra("step_type", step_type)
                    .putExtra("doc_type", docType)
                    .putExtra("files", files));
        }
        else {
            // The error is reported through the same callback, with the caller's step_type echoed
            // back.
            context.onDataSubmissionCallback(false, step_type, null, null, Errors.NOT_INITIALIZED);
        }
    }
    public void startLivenessDetection(String process_token, @NonNull LivenessCustomisation customisation, OnLivenessDetectionCallback context) {

        // This variant sends only the token and the customisation to IsolatedLivenessSurface, and
        // reports a failed init check through onDataRetrieved instead of a submission callback.
        if (getInstance().isInit()) {
            mLivenessCallback = context;
            ((Activity)context).startActivity(new Intent((Activity)context, IsolatedLivenessSurface.class)
                    .putExtra("process_token", process_token)
                    .putExtra("customisation", customisation));
        }
        else {
            context.onDataRetrieved(false, null, Errors.NOT_INITIALIZED);
        }
    }

    // Utils

    public StepType translateStepType(String step) {
        // A switch on a String throws NullPointerException when step is null. Unknown names return
        // null, so callers must handle a null StepType. For example, "multi-file" maps to
        // MultiFile, while "Multi-File" returns null because matching is case-sensitive.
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
            case "multi-file":
                return StepType.MultiFile;
            case "form-file":
                return StepType.FormFile;
            case "ocr-selfie":
                return StepType.OcrSelfie;
            default:
                return null;
        }
    }
    public String convertPathToBase64(String path) {
        // Returns null when the file is missing or can't be decoded as an image.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The image is always re-encoded as JPEG at quality 50, whatever its original format, so
        // the Base64 text describes the recompressed image and not the original bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();

        // NO_WRAP leaves out line breaks, so the result can be embedded as a single JSON string
        // value.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }


    // Initialize
    private static class Initialize extends AsyncTask<Void, Void, Boolean> {

        private OnInitializationCallback initializationCallback;
        /**
         * Content type for the init body.
         */
        private MediaType JSON = MediaType.parse("application/json");

        private String mRestApiURL;
        private String mRestApiKey;
        private String mRestApiSecret;
        private String mRestApiFlowId;

        private Initialize(@NonNull String mRestApiURL,
                           @NonNull String mRestApiKey,
                           @NonNull String mRestApiSecret,
                           @NonNull String mRestApiFlowId,
                           @NonNull OnInitializationCallback initializationCallback) {
            this.mRestApiURL = mRestApiURL;
            this.mRestApiKey = mRestApiKey;
            this.mRestApiSecret = mRestApiSecret;
            this.mRestApiFlowId = mRestApiFlowId;

            this.initializationCallback = initializationCallback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The base client is used only to derive the client with timeouts below.
            OkHttpClient client = new OkHttpClient();

            Headers.Builder headers = new Headers.Builder();

            if (BiometridOn.getInstance().getCustomHeaders() != null) {
                // Each key is paired with a value by the same index from two separate toArray
                // calls. This relies on keySet and values iterating the map in the same order,
                // which standard Map implementations guarantee.
                for (int i=0; i<BiometridOn.getInstance().getCustomHeaders().size(); i++) {
                    String key = String.valueOf(BiometridOn.getInstance().getCustomHeaders().keySet().toArray()[i]);
                    String value = String.valueOf(BiometridOn.getInstance().getCustomHeaders().values().toArray()[i]);

                    headers.add(key, value);
                }
            }

            // The body looks like {"key":..., "secret":..., "flow":...}, built from the values
            // captured when the task was made.
            JSONObject body = new JSONObject();
            try {
                body.put("key", mRestApiKey);
                body.put("secret", mRestApiSecret);
                body.put("flow", mRestApiFlowId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestBody formBody = RequestBody.create(
                    JSON,
                    body.toString()
            );

            // The init endpoint is the base URL plus /clients/init; the base URL is expected to
            // have no trailing slash.
            Request request = new Request.Builder()
                    .headers(headers.build())
                    .post(formBody)
                    .url(mRestApiURL+"/clients/init")
                    .build();

            try {
                // Set timeOut
                OkHttpClient clientWith15sTimeout = client.newBuilder()
                        .readTimeout(15, TimeUnit.SECONDS)
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .build();

                Response response = clientWith15sTimeout.newCall(request).execute();
                try {
                    if (response.body() != null) {

                        // string() reads and consumes the whole body, so it is read only once and
                        // parsed here.
                        JSONObject jsonObject = new JSONObject(response.body().string());

                        if (jsonObject.has("data")) {
                            // The token is stored before setInitialized, so isInit never turns
                            // true without a token. A missing attributes, token or pusherKey
                            // throws JSONException, which is reported below as
                            // INTERNAL_SERVER_ERROR.
                            BiometridOn.getInstance().setToken(jsonObject.getJSONObject("data").getJSONObject("attributes").getString("token"));
                            BiometridOn.getInstance().setInitialized();
                            OnPusher.getInstance().setPusherKey(jsonObject.getJSONObject("data").getJSONObject("attributes").getString("pusherKey"));
                            report(true, null);
                        }
                        else if (jsonObject.has("errors")) {
                            JSONArray errors = jsonObject.getJSONArray("errors");
                            BiometridOn.getInstance().mInitialized = false;
                            // Only the first entry of the errors array is used, and its id is
                            // mapped through getErrorType.
                            report(false, BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));
                        }
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed or unexpected response body is reported as
                    // INTERNAL_SERVER_ERROR, not as a separate parse error.
                    report(false, Errors.INTERNAL_SERVER_ERROR);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Connection failures and timeouts also end up here and are reported as
                // INTERNAL_SERVER_ERROR, not NO_INTERNET.
                report(false, Errors.INTERNAL_SERVER_ERROR);
            }
            return false;
        }

        // The app's callback runs on the main thread, where it may update its views
        private void report(final boolean success, final Errors error) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    initializationCallback.onInitCallback(success, error);
                }
            });
        }
    }

    // Others
    public static Errors getErrorType(String id) {
        // Linear scan comparing id with each Errors constant's getId. An unknown id falls back to
        // INTERNAL_SERVER_ERROR, and a null id throws NullPointerException from equals.
        for (Errors error : Errors.values()) {
            if (id.equals(error.getId())) return error;
        }
        return Errors.INTERNAL_SERVER_ERROR;
    }

    private boolean isInternetAvailable(OnInitializationCallback context) {

        try {
            // The callback is cast to Context, so a callback that is not a Context makes the cast
            // throw, and the catch below then reports the network as available.
            ConnectivityManager connectivityManager = (ConnectivityManager) ((Context)context).getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            // Counts as connected only if an active network exists and is connected.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            return true; // Unable to check internet, then continue the flow
        }
    }
    /**
     * Same check as the overload above, needed because OnProcessCallback and
     * OnInitializationCallback are separate types; the two bodies must be kept in step.
     */
    private boolean isInternetAvailable(OnProcessCallback context) {

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ((Context)context).getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            return true; // Unable to check internet, then continue the flow
        }
    }
}
