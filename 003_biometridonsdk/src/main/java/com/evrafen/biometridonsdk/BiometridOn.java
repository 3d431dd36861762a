package com.evrafen.biometridonsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.helpers.Fingerprint;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.http.CreateProcess;
import com.evrafen.biometridonsdk.http.DeleteProcess;
import com.evrafen.biometridonsdk.http.GetCompletedSteps;
import com.evrafen.biometridonsdk.http.GetCurrentStep;
import com.evrafen.biometridonsdk.http.GetProcessData;
import com.evrafen.biometridonsdk.http.GetRemainingSteps;
import com.evrafen.biometridonsdk.http.ReturnToPreviousStep;
import com.evrafen.biometridonsdk.http.SubmitFile;
import com.evrafen.biometridonsdk.http.SubmitForm;
import com.evrafen.biometridonsdk.http.SubmitFormWithFiles;
import com.evrafen.biometridonsdk.http.SubmitIdCard;
import com.evrafen.biometridonsdk.http.SubmitMultipleFiles;
import com.evrafen.biometridonsdk.interfaces.OnInitializationCallback;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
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

public class BiometridOn {
    private String mRestApiURL;
    private String mRestApiKey;
    private String mRestApiSecret;
    private String mRestApiFlowId;

    /** Set once the server has accepted the initialization request. */
    private static boolean sInitialized = false;

    public static String sToken;

    private static final BiometridOn INSTANCE = new BiometridOn();

    public static BiometridOn getInstance() {
        return INSTANCE;
    }

    public String getRestApiURL() {return mRestApiURL;}
    public String getRestApiKey() {return mRestApiKey;}
    public String getRestApiSecret() {return mRestApiSecret;}
    public String getRestApiFlowId() {return mRestApiFlowId;}

    /**
     * Verifies if the package has been initialized and it is ready to send a request.
     *
     * @return true if it was successful, false otherwise.
     */
    public Boolean isInit(){
        // Being ready needs both halves: all four settings stored by init and a token accepted by
        // the server. sInitialized is static while the settings live on the single instance, so
        // the two only stay in step because INSTANCE is the one object.
        return (mRestApiURL != null) && (mRestApiKey != null) && (mRestApiSecret != null) &&
                (mRestApiFlowId != null) && sInitialized;
    }

    /**
     * Initializes the package.  Required call before any other SDK call.<p>
     *     <p>
     *
     * @param  url                the base URL of the REST API.
     * @param  key                the API Key used to identify this client.
     * @param  secret             the API Secret used to identify this client.
     * @param  flow_id            the Flow ID that identifies the process flow.
     * @param  initializationCallback
     *                            a callback function that will be executed when the
     *                            initialization is finished.
     */
    public void init(@NonNull String url,
                        @NonNull String key,
                        @NonNull String secret,
                        @NonNull String flow_id,
                        @NonNull OnInitializationCallback initializationCallback) {
        // The connectivity check works only when the callback object is also a Context, such as an
        // Activity. For any other callback the cast fails, the check reports a connection, and the
        // request goes ahead.
        if (isInternetAvailable(initializationCallback)) {
            // These settings are stored before the server answers, so isInit still depends on
            // sInitialized to report readiness.
            mRestApiURL = url;
            mRestApiKey = key;
            mRestApiSecret = secret;
            mRestApiFlowId = flow_id;

            Initialize initialize = new Initialize(mRestApiURL, mRestApiKey, mRestApiSecret,
                    mRestApiFlowId, initializationCallback);

            // AsyncTask.execute must be called from the main thread, so init has to be called from
            // there too.
            initialize.execute();
        } else {
            // With no connection the callback runs at once on the caller's thread. A server result
            // is always posted to the main thread instead.
            initializationCallback.onInitCallback(false, Errors.NO_INTERNET);
        }
    }

    /** Sends the client credentials to the server and stores the returned session token. */
    private static class Initialize extends AsyncTask<Void, Void, Boolean> {
        private String mRestApiURL;
        private String mRestApiKey;
        private String mRestApiSecret;
        private String mRestApiFlowId;
        private OnInitializationCallback initializationCallback;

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
        protected Boolean doInBackground(Void... params) {
            OkHttpClient client = new OkHttpClient();

            RequestBody formBody = new FormBody.Builder()
                    .add("key", mRestApiKey)
                    .add("secret", mRestApiSecret)
                    .add("flow",mRestApiFlowId)
                    .build();

            Request request = new Request.Builder()
                    .post(formBody)
                    .url(mRestApiURL+"/clients/init")
                    .build();

            try {
                // This derived client gets 15-second limits on connect, read and write. A server
                // that stalls longer makes the call fail with IOException, which is reported as
                // INTERNAL_SERVER_ERROR.
                OkHttpClient clientWith15sTimeout = client.newBuilder()
                        .readTimeout(15, TimeUnit.SECONDS)
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .build();

                Response response = clientWith15sTimeout.newCall(request).execute();

                try {
                    // string() reads the whole body and closes it, so the body can be read only
                    // once.
                    String response_str = response.body().string();
                    JSONObject jsonObject = new JSONObject(response_str);

                    if (jsonObject.has("data")) {
                        // The token must sit at data.attributes.token. A missing level throws
                        // JSONException and is reported as INTERNAL_SERVER_ERROR.
                        sToken = jsonObject.getJSONObject("data").getJSONObject("attributes").getString("token");
                        sInitialized = true;
                        report(true, null);
                    } else if (jsonObject.has("errors")) {
                        JSONArray errors = jsonObject.getJSONArray("errors");
                        sInitialized = false;
                        // Only the first entry of "errors" is mapped, and its id must be present.
                        // Any later errors are ignored.
                        report(false, getErrorType(errors.getJSONObject(0).getString("id")));
                    }

                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // This also catches a response body that is not JSON, such as an HTML error
                    // page.
                    report(false, Errors.INTERNAL_SERVER_ERROR);
                }
            } catch (IOException e) {
                e.printStackTrace();
                report(false, Errors.INTERNAL_SERVER_ERROR);
            }

            return false;
        }

        /** Hands the outcome to the app's callback on the main thread, where it may update its views. */
        private void report(final boolean success, final Errors error) {
            // doInBackground runs on a worker thread, so the outcome is posted to the main looper
            // before the app's callback runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    initializationCallback.onInitCallback(success, error);
                }
            });
        }
    }

    /**
     * Maps a server error id to its Errors value.
     *
     * @param id the error id returned by the server.
     * @return the matching Errors value, or INTERNAL_SERVER_ERROR if none matches.
     */
    public static Errors getErrorType(String id){
        // Matching is exact and case-sensitive against each value's id. A null id throws
        // NullPointerException, because equals is called on it.
        for (Errors error: Errors.values() ) {
            if (id.equals(error.getId())){
                return error;
            }
        }
        // An unknown id falls back to the generic server error, so new server error ids never go
        // unreported.
        return Errors.INTERNAL_SERVER_ERROR;
    }

    /**
     * Builds the device fingerprint.
     *
     * @return always null.
     */
    @SuppressWarnings("unused")
    private Fingerprint assembleDeviceFingerprint(){
        return null;
    }


    /**
     * Verifies the device has an Internet connection to request the server to init the SDK.
     *
     * @return  True if finds an active network connection, False if fails.
     */
    private boolean isInternetAvailable(OnInitializationCallback context) {
        try {
            // Get an instance of ConnectivityManager to manage connectivity requests.
            ConnectivityManager connectivityManager = (ConnectivityManager) ((Context) context).getSystemService(Context.CONNECTIVITY_SERVICE);

            // Retrieve Active Network Info and Is Connected State
            NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception exception) {
            // If the check cannot be made (e.g. the callback is not a Context), assume a connection
            return true;
        }
    }

    /**
     * Verify an internet connection before initiating the process.
     *
     * @return  True if finds an active network connection or the check itself fails,
     *          False otherwise.
     */
    private boolean isInternetAvailable(OnProcessCallback context) {
        try {
            // Get an instance of ConnectivityManager to manage connectivity requests.
            ConnectivityManager connectivityManager =
                    (ConnectivityManager)
                            ((Context) context).getSystemService(Context.CONNECTIVITY_SERVICE);


            // Retrieve Active Network Info and Is Connected State
            NetworkInfo activeNetworkInfo =
                    connectivityManager != null
                            ? connectivityManager.getActiveNetworkInfo()
                            : null;

            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception exception) {
            // If the check cannot be made (e.g. the callback is not a Context), assume a connection
           return true;
        }
    }

    /**
     * Creates a Video Conference.
     *
     * @param   processToken
     *          a unique process identifier used in all calls.
     */
    @SuppressWarnings("WeakerAccess")
    public void startVideoConference(@NonNull String processToken, OnProcessCallback callback){
        // Both conditions are checked together here. The branches below re-check the connection
        // only to decide which error to report.
        if (isInternetAvailable(callback) && this.isInit()){
            boolean inQueue = VideoConference.getInstance().getInQueue();
            boolean inVideo = VideoConference.getInstance().getInVideo();

            // No queue entry and no call yet, so a new conference is requested.
            if (!inQueue && !inVideo) {
                // Request a Video Conference to the server
                requestVideoConference(processToken, callback);
            } else if (inQueue && !inVideo){
                // Still waiting in the queue
                callback.onVideoConferenceCallback(true, null, true, false,null, null);
            } else {
                // Starts a conference
                startConference(processToken, callback);
            }
        } else if (!isInternetAvailable(callback)) {
            callback.onVideoConferenceCallback(false, null, false, false, null, Errors.NO_INTERNET);
        } else {
            callback.onVideoConferenceCallback(false, null, false, false, null, Errors.NOT_INITIALIZED);
        }
    }

    /**
     * Requests a Video Conference Session.
     *
     * @param   processToken
     *          a unique process identifier used in all calls.
     */
    private void requestVideoConference(@NonNull String processToken, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)){
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onVideoConferenceCallback(false, null, false, false, null, Errors.NOT_INITIALIZED);
            } else {
                // Only the path is given here, with no base URL. It is the same step path used by
                // getCurrentStep and the submit calls.
                String url = "/processes/" + processToken + "/step";
                VideoConference.getInstance().init(url, sToken, callback);
            }
        } else {
            callback.onVideoConferenceCallback(false, null, false, false,null, Errors.NO_INTERNET);
        }
    }

    /**
     * Starts the video conference of a process.
     *
     * @param   process_id
     *          the process whose conference is started.
     */
    @SuppressWarnings("WeakerAccess")
    private void startConference(String process_id, @NonNull OnProcessCallback callback){
        if (isInternetAvailable(callback)) {
            if (!this.isInit()){
                // The fourth argument is true on both failure paths of startConference, unlike the
                // request path, so the callback can tell which stage failed.
                callback.onVideoConferenceCallback(false, null, false, true,null, Errors.NOT_INITIALIZED);
            } else {
                VideoConference.getInstance().start(process_id, callback);
            }
        } else {
            callback.onVideoConferenceCallback(false, null, false, true,null, Errors.NO_INTERNET);
        }
    }


    /**
     * Creates a process (a unique transaction identifier / flow id) used on all SDK calls.
     */
    public void createProcess(@NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)){
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onCreateProcessCallback(false, null,null,null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes";
                // The session token from init authorizes the request. The task runs on its own,
                // and its result arrives through the callback.
                CreateProcess createProcess = new CreateProcess(mRestApiURL, url, sToken, callback);
                createProcess.execute();
            }
        } else {
            callback.onCreateProcessCallback(false, null,null,null, Errors.NO_INTERNET);
        }
    }

    /**
     * Deletes a created process.
     * @param processToken a unique process identifier used in all SDK calls.
     */
    public void deleteProcess(@NonNull String processToken, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onDeleteProcessCallback(false, null, Errors.NOT_INITIALIZED);
            } else {
                // Deleting uses the same path as getProcessData. Only the task class tells the two
                // requests apart.
                String url = "/processes/" + processToken;
                new DeleteProcess(mRestApiURL, url, sToken, callback).execute();
            }
        } else {
            callback.onDeleteProcessCallback(false, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Returns the data assigned to the process.
     * @param processToken a unique identifier to identify the process in all SDK calls.
     */
    public void getProcessData(@NonNull String processToken, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onProcessDataCallback(false, null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken;
                new GetProcessData(mRestApiURL, url, sToken, callback).execute();
            }
        } else {
            callback.onProcessDataCallback(false, null, Errors.NO_INTERNET);
        }
    }

    /**
     * It returns the information of the last accepted step and is the main method to identify the
     * current step where the process is located.
     *
     * @param processToken a unique identifier to identify the process in all SDK calls.
     */
    public void getCurrentStep(@NonNull String processToken, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onCurrentStepCallback(false, null, null, Errors.NOT_INITIALIZED);
            } else {
                // The same "/step" path serves both reading the current step and all submit calls.
                // The task class decides which request is made.
                String url = "/processes/" + processToken + "/step";
                new GetCurrentStep(mRestApiURL, url, sToken, callback).execute();
            }
        } else {
            callback.onCurrentStepCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * It returns the steps left to complete before the flow ends successfully.
     *
     * @param processToken a unique identifier to identify the process in all SDK calls.
     */
    public void getRemainingSteps(@NonNull String processToken, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onRemainingStepsCallback(false, null, null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken + "/remaining-steps";
                new GetRemainingSteps(mRestApiURL, url, processToken, callback).execute();
            }
        } else {
            callback.onRemainingStepsCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Returns the steps the current process has already completed.
     *
     * @param processToken a unique identifier to identify the process in all SDK calls.
     */
    public void getCompletedSteps(@NonNull String processToken, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onCompletedStepsCallback(false, null, null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken + "/completed-steps";
                new GetCompletedSteps(mRestApiURL, url, processToken, callback).execute();
            }
        } else {
            callback.onCompletedStepsCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Returns back a step to a previous step.
     *
     * @param processToken a unique identifier to identify the process in all SDK calls.
     */
    public void returnToPreviousStep(@NonNull String processToken, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onReturnToPreviousStepCallback(false, null, null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken + "/step/back";
                new ReturnToPreviousStep(mRestApiURL, url, processToken, callback).execute();
            }
        } else {
            callback.onReturnToPreviousStepCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Submits information using a Form Builder object.
     *
     * @param processToken a unique identifier to identify the process in all SDK calls.
     * @param formBuilder the data to be submitted in the current form.
     *
     */
    public void submitForm(@NonNull String processToken, @NonNull FormBuilder formBuilder, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onSubmitFormCallback(false, null,null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken + "/step";
                SubmitForm submitForm = new SubmitForm(mRestApiURL, url, sToken, formBuilder, callback);
                submitForm.execute();
            }
        } else {
            callback.onSubmitFormCallback(false, null,null, Errors.NO_INTERNET);
        }
    }

    /**
     * Submits information via a Map<> object.  The KEY is the key of the parameter and the VALUE
     * of the map is the value to be submitted for that parameter.
     *
     * @param processToken a unique identifier to identify the process in all SDK calls.
     * @param map the data to be submitted in the current form.
     *
     */
    public void submitForm(@NonNull String processToken, @NonNull Map<String, String> map, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onSubmitFormCallback(false, null,null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken + "/step";
                // This overload sends the map's entries as the form fields. An empty map sends a
                // form with no fields.
                SubmitForm submitForm = new SubmitForm(mRestApiURL, url, sToken, map, callback);
                submitForm.execute();
            }
        } else {
            callback.onSubmitFormCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Submits a single file given a filepath.
     *
     * @param processToken a unique identifier to identify the process in all SDK calls.
     * @param filepath a String with the relative filepath to be submitted.
     */
    public void submitFiles(@NonNull String processToken, @NonNull String filepath, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onSubmitFileCallback(false, null, null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken + "/step";
                SubmitFile submitFile = new SubmitFile(mRestApiURL, url, sToken, filepath, callback);
                submitFile.execute();
            }
        } else {
            callback.onSubmitFileCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Submits form data together with files.
     *
     * @param processToken a unique identifier to identify the process in all SDK calls.
     * @param formBuilder the form data to be submitted, may be null.
     * @param fileMapping the files to be submitted.
     */
    public void submitFormWithFiles(@NonNull String processToken, @Nullable FormBuilder formBuilder, @NonNull Map<String, String> fileMapping, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                // Form-with-files and multiple-file submissions report through
                // onSubmitFileCallback, the same callback as the single-file call.
                callback.onSubmitFileCallback(false, null, null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken + "/step";
                // formBuilder may be null here, so that only files are sent.
                SubmitFormWithFiles submitFormWithFiles = new SubmitFormWithFiles(mRestApiURL, url, sToken, formBuilder, fileMapping, callback);
                submitFormWithFiles.execute();
            }
        } else {
            callback.onSubmitFileCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Submits several files at once.
     *
     * @param processToken a unique identifier to identify the process in all SDK calls.
     * @param fileMapping the files to be submitted.
     */
    public void submitMultipleFiles(@NonNull String processToken, @NonNull Map<String, String> fileMapping, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onSubmitFileCallback(false, null, null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken + "/step";
                SubmitMultipleFiles submitMultipleFiles = new SubmitMultipleFiles(mRestApiURL, url, sToken, fileMapping, callback);
                submitMultipleFiles.execute();
            }
        } else {
            callback.onSubmitFileCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Submits an ID Card picture to the platform, front side and back side.
     *
     * @param processToken a unique identifier to identify the process in all SDK calls.
     * @param filepath_front a String with the path to load the picture (front side of the card).
     * @param filepath_back a String with the path to load the picture (back side of the card).
     *
     */
    public void submitIdCard(@NonNull String processToken, @NonNull String filepath_front, @NonNull String filepath_back, @NonNull OnProcessCallback callback) {
        if (isInternetAvailable(callback)) {
            // Check if the package has been initialized
            if (!this.isInit()) {
                callback.onSubmitIdCardCallback(false, null, null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken + "/step";
                // Both sides of the card go in one request to the step path, and the front path
                // comes first.
                SubmitIdCard submitFile = new SubmitIdCard(mRestApiURL, url, sToken, filepath_front, filepath_back, callback);
                submitFile.execute();
            }
        } else {
            callback.onSubmitIdCardCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

}
