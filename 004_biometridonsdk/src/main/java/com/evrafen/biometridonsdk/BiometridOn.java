/*
 * Holds the SDK's single shared client and its session. init stores the API base URL, key, secret
 * and flow id, then an AsyncTask posts them to /clients/init; on success it saves the returned
 * token in the static sToken and sets sInitialized. Every process method then works in the same
 * order: check connectivity through the callback's Context, check isInit, build a path under
 * /processes/<token>, and hand the base URL, the path and sToken to a task class that reports back
 * through the callback. Failures reach the caller as Errors constants, and getErrorType maps
 * server error ids to them. The video conference entry point picks between queuing and starting by
 * reading the flags of the shared VideoConference singleton.
 */
package com.evrafen.biometridonsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.helpers.Fingerprint;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.http.CreateProcess;
import com.evrafen.biometridonsdk.http.GetCurrentStep;
import com.evrafen.biometridonsdk.http.GetProcessData;
import com.evrafen.biometridonsdk.http.SubmitFile;
import com.evrafen.biometridonsdk.http.SubmitForm;
import com.evrafen.biometridonsdk.http.SubmitIdCard;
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

    /**
     * Session token taken from the init response and passed to every request task. Only Initialize
     * assigns it, and it does so just before setting sInitialized, so isInit stays false while it
     * is unset.
     */
    public static String sToken;
    /**
     * Set to true only after a token is stored. isInit needs this flag as well as the four
     * credential fields, because init assigns those fields before the network call returns.
     */
    private static boolean sInitialized = false;

    private String mRestApiURL;
    private String mRestApiKey;
    private String mRestApiSecret;
    private String mRestApiFlowId;

    /**
     * Eager singleton. The class declares no constructor, so instances built elsewhere would share
     * sToken and sInitialized but keep their own credential fields.
     */
    private static final BiometridOn INSTANCE = new BiometridOn();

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

    /**
     * Right after a first init call returns, the four fields are set but sInitialized is still
     * false. Process calls made in that window get NOT_INITIALIZED until the background request
     * succeeds.
     */
    public Boolean isInit() {
        return mRestApiURL != null
                && mRestApiKey != null
                && mRestApiSecret != null
                && mRestApiFlowId != null
                && sInitialized;
    }

    /**
     * Method used to initlaize BiometrodOn object with required credentials.
     *
     * @param url Endpoint to BiometridOn API.
     * @param key Client API key.
     * @param secret Client API secret.
     * @param flow_id Client flow id.
     * @param initializationCallback Interface defined as callback.
     *
     */
    public void init(@NonNull String url, @NonNull String key, @NonNull String secret,
                     @NonNull String flow_id,
                     @NonNull OnInitializationCallback initializationCallback) {

        // Credentials are stored only when the connectivity check passes. On NO_INTERNET the
        // previous values stay in place.
        if (isInternetAvailable(initializationCallback)) {
            mRestApiURL = url;
            mRestApiKey = key;
            mRestApiSecret = secret;
            mRestApiFlowId = flow_id;

            // The task gets its own copies of the four strings, so it posts exactly the
            // credentials of this call.
            new Initialize(mRestApiURL, mRestApiKey, mRestApiSecret, mRestApiFlowId,
                    initializationCallback).execute();
        } else {
            initializationCallback.onInitCallback(false, Errors.NO_INTERNET);
        }
    }

    /**
     * Runs the init request off the main thread. Its callback calls are made inside
     * doInBackground, so they run on the background thread. No onPostExecute is defined here, so
     * the Boolean result reaches the caller only through the callback.
     */
    private static class Initialize extends AsyncTask<Void, Void, Boolean> {

        private String mRestApiURL;
        private String mRestApiKey;
        private String mRestApiSecret;
        private String mRestApiFlowId;
        private OnInitializationCallback initializationCallback;

        private Initialize(@NonNull String mRestApiURL, @NonNull String mRestApiKey,
                           @NonNull String mRestApiSecret, @NonNull String mRestApiFlowId,
                           @NonNull OnInitializationCallback initializationCallback) {
            this.mRestApiURL = mRestApiURL;
            this.mRestApiKey = mRestApiKey;
            this.mRestApiSecret = mRestApiSecret;
            this.mRestApiFlowId = mRestApiFlowId;
            this.initializationCallback = initializationCallback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            OkHttpClient client = new OkHttpClient();

            // The three credentials travel as form-encoded fields named key, secret and flow.
            RequestBody formBody = new FormBody.Builder()
                    .add("key", mRestApiKey)
                    .add("secret", mRestApiSecret)
                    .add("flow", mRestApiFlowId)
                    .build();

            Request request = new Request.Builder()
                    .post(formBody)
                    .url(mRestApiURL+"/clients/init")
                    .build();

            try {
                // The plain client only serves to derive one with 15-second connect, read and
                // write timeouts. A slower server produces an IOException, which is reported as
                // INTERNAL_SERVER_ERROR.
                OkHttpClient clientWith15sTimeout = client.newBuilder()
                        .readTimeout(15, TimeUnit.SECONDS)
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .build();

                Response response = clientWith15sTimeout.newCall(request).execute();

                try {

                    String response_str = response.body().string();

                    JSONObject jsonObject = new JSONObject(response_str);

                    // A data object marks success, and its attributes.token becomes sToken. If
                    // attributes or token is missing, the lookups throw JSONException before
                    // anything is assigned, and the caller gets INTERNAL_SERVER_ERROR.
                    if (jsonObject.has("data")) {
                        sToken = jsonObject.getJSONObject("data").getJSONObject("attributes")
                                .getString("token");

                        sInitialized = true;
                        initializationCallback.onInitCallback(true, null);
                    } else if (jsonObject.has("errors")) {
                        // Only the first error entry counts. For example, [{"id":"INVALID_FLOW"}]
                        // yields Errors.INVALID_FLOW, and an id that matches no constant yields
                        // INTERNAL_SERVER_ERROR.
                        JSONArray jsonArray = jsonObject.getJSONArray("errors");
                        initializationCallback.onInitCallback(false,
                                getErrorType(jsonArray.getJSONObject(0).getString("id")));
                    }

                    // Both the data and errors branches return true. So does a body containing
                    // neither key, and in that case no callback is made at all.
                    return true;

                } catch (JSONException e) {
                    // Covers bodies that are not a JSON object and errors entries without a string
                    // id.
                    e.printStackTrace();
                    initializationCallback.onInitCallback(false, Errors.INTERNAL_SERVER_ERROR);
                }
            } catch (IOException e) {
                // Covers connection failures and timeouts thrown by execute or while reading the
                // body.
                e.printStackTrace();
                initializationCallback.onInitCallback(false, Errors.INTERNAL_SERVER_ERROR);
            }
            return false;
        }
    }

    /**
     * Scans every constant in declaration order and returns the first whose getId equals the given
     * id. The id must not be null, since equals is called on it. For example,
     * PROCESS_ALREADY_IN_QUEUE maps to ALREADY_IN_QUEUE, while ALREADY_IN_QUEUE matches nothing
     * and falls back to INTERNAL_SERVER_ERROR.
     */
    public static Errors getErrorType(String id) {
        for (Errors error : Errors.values()) {
            if (id.equals(error.getId())) {
                return error;
            }
        }
        return Errors.INTERNAL_SERVER_ERROR;
    }

    /**
     * Method used to create new process using BiometridOn Rest API without bulding
     * a fingerprint.
     *
     * @param processCallback Interface defined as callback.
     *
     */
    public void createProcess(@NonNull OnProcessCallback processCallback) {
        // Connectivity is checked before initialization, so an offline device gets NO_INTERNET
        // even when the SDK was never initialized.
        if (isInternetAvailable(processCallback)) {
            if (!isInit()) {
                processCallback.onCreateProcessCallback(false, null, null, null,
                        Errors.NOT_INITIALIZED);
            } else {
                // Only the relative path is built here; the task receives the base URL separately
                // and the token as sToken.
                String url = "/processes";
                new CreateProcess(mRestApiURL, url, sToken, processCallback).execute();
            }
        } else {
            processCallback.onCreateProcessCallback(false, null, null, null, Errors.NO_INTERNET);
        }

    }

    /**
     * Method returns current step the process is on. This step represent the next step the
     * potential client needs to execute in order to fill out the form, upload the documents,
     * or start the video chat.
     *
     * @param processCallback Interface defined as callback.
     *
     */
    public void getCurrentStep(@NonNull String processToken, @NonNull OnProcessCallback processCallback) {
        if (isInternetAvailable(processCallback)) {
            if (!isInit()) {
                processCallback.onCurrentStepCallback(false, null, null,
                        Errors.NOT_INITIALIZED);
            } else {
                // The token is inserted without encoding, so token abc gives /processes/abc/step.
                // The submit methods use this same path.
                String url = "/processes/" + processToken + "/step";
                new GetCurrentStep(mRestApiURL, url, sToken, processCallback).execute();
            }
        } else {
            processCallback.onCurrentStepCallback(false, null, null, Errors.NO_INTERNET);
        }

    }

    /**
     * Method is returning process data for processToken
     *
     * @param processCallback Interface defined as callback.
     *
     */
    public void getProcessData(@NonNull String processToken, @NonNull OnProcessCallback processCallback) {
        if (isInternetAvailable(processCallback)) {
            if (!isInit()) {
                processCallback.onProcessDataCallback(false, null, Errors.NOT_INITIALIZED);
            } else {
                // Reads /processes/<token> itself, without the /step suffix used by the step and
                // submit calls.
                String url = "/processes/" + processToken;
                new GetProcessData(mRestApiURL, url, sToken, processCallback).execute();
            }
        } else {
            processCallback.onProcessDataCallback(false, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Method used to submit the form data to BiometridOn shuch as email, phone, name, surname...
     *
     * @param processCallback Interface defined as callback.
     *
     */
    public void submitForm(@NonNull String processToken, @NonNull FormBuilder formBuilder,
                           @NonNull OnProcessCallback processCallback) {

        if (isInternetAvailable(processCallback)) {
            if (!isInit()) {
                processCallback.onSubmitFormCallback(false, null, null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken + "/step";
                // The FormBuilder is handed to SubmitForm unchanged.
                new SubmitForm(mRestApiURL, url, sToken, formBuilder, processCallback).execute();
            }
        } else {
            processCallback.onSubmitFormCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Method used to submit data to BiometridOn in form of Hash Map.
     *
     * @param processCallback Interface defined as callback.
     *
     */
    public void submitForm(@NonNull String processToken, @NonNull Map<String, String> formBuilder,
                           @NonNull OnProcessCallback processCallback) {

        if (isInternetAvailable(processCallback)) {
            if (!isInit()) {
                processCallback.onSubmitFormCallback(false, null, null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/" + processToken + "/step";
                // Same path, checks and callback as the FormBuilder overload; only the SubmitForm
                // constructor that takes the Map differs.
                new SubmitForm(mRestApiURL, url, sToken, formBuilder, processCallback).execute();
            }
        } else {
            processCallback.onSubmitFormCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Method used to upload any file from client's phone to BiometridOn.
     *
     * @param filepath File path on the potential client's phone.
     * @param processCallback Interface defined as callback.
     *
     */
    public void submitFiles(@NonNull String processToken, @NonNull String filepath,
                            @NonNull OnProcessCallback processCallback) {

        if (isInternetAvailable(processCallback)) {
            if (!isInit()) {
                processCallback.onSubmitFileCallback(false, null, null,
                        Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/"+processToken+"/step";
                // Only one file path is sent per call, and SubmitFile receives it exactly as
                // given.
                SubmitFile submitFile = new SubmitFile(mRestApiURL, url, sToken, filepath, processCallback);
                submitFile.execute();
            }
        } else {
            processCallback.onSubmitFileCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Method used to upload ID card to BiometridOn's verification.
     *
     * @param filepath_front Front side of ID card (path on client's phone).
     * @param filepath_back Back side of ID card or passport.
     * @param processCallback Interface defined as callback.
     *
     */
    public void submitIdCard(@NonNull String processToken, @NonNull String filepath_front,
                             @NonNull String filepath_back ,@NonNull OnProcessCallback processCallback) {

        if (isInternetAvailable(processCallback)) {
            if (!isInit()) {
                processCallback.onSubmitIdCardCallback(false, null, null,
                        Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/"+processToken+"/step";
                // Both sides of the card go to the same step path in a single task.
                new SubmitIdCard(mRestApiURL, url, sToken, filepath_front, filepath_back,
                        processCallback).execute();
            }
        } else {
            processCallback.onSubmitIdCardCallback(false, null, null, Errors.NO_INTERNET);
        }

    }

    /***
     * Method used to start the conference with the operator. After this method is called,
     * the process gets automatically added to the queue and is waiting to be picked
     * by a BiometridOn agent.
     *
     * @param processCallback Interface defined as callback.
     *
     */
    public void startVideoConference(@NonNull String processToken, OnProcessCallback processCallback) {

        // Reads the singleton's queue and video flags. With neither set, a conference is
        // requested. When queued but not yet in video, success is reported with the third argument
        // true and no request is made. When in video, whether queued or not, the conference is
        // started.
        if (isInternetAvailable(processCallback) && isInit()) {
            boolean in_queue = VideoConference.getInstance().getInQueue();
            boolean in_video = VideoConference.getInstance().getInVideo();

            if (!in_queue && !in_video)
                requestVideoConference(processToken, processCallback);
            else if (in_queue && !in_video)
                processCallback.onVideoConferenceCallback(true, null, true, false, null, null);
            else
                startConference(processToken, processCallback);
        } else if (!isInternetAvailable(processCallback)) {
            // Connectivity is queried a second time here to choose the error. If it passed, the
            // final else branch means isInit was false.
            processCallback.onVideoConferenceCallback(false, null, false, false, null, Errors.NO_INTERNET);
        } else {
            processCallback.onVideoConferenceCallback(false, null, false, false, null, Errors.NOT_INITIALIZED);
        }
    }

    /**
     * Repeats both checks that startVideoConference, its only caller, has already passed. It gives
     * VideoConference.init the step path, not the base URL, together with sToken.
     */
    private void requestVideoConference(@NonNull String processToken, @NonNull OnProcessCallback processCallback) {
        if (isInternetAvailable(processCallback)) {
            if (this.isInit() == false) {
                processCallback.onVideoConferenceCallback(false, null, false, false, null, Errors.NOT_INITIALIZED);
            } else {
                String url = "/processes/"+processToken+"/step";
                VideoConference.getInstance().init(url, BiometridOn.sToken, processCallback);
            }
        } else {
            processCallback.onVideoConferenceCallback(false, null, false, false, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Gives VideoConference.start the raw process token rather than a path. Its error callbacks
     * pass true as the fourth argument, where requestVideoConference passes false.
     */
    private void startConference(String process_id, @NonNull OnProcessCallback processCallback) {
        if (isInternetAvailable(processCallback)) {
            if (this.isInit() == false) {
                processCallback.onVideoConferenceCallback(false, null, false, true, null, Errors.NOT_INITIALIZED);
            } else {
                VideoConference.getInstance().start(process_id, processCallback);
            }
        } else {
            processCallback.onVideoConferenceCallback(false, null, false, true, null, Errors.NO_INTERNET);
        }
    }

    private Fingerprint assembleDeviceFingerprint() {
        return null;
    }

    /**
     * Reaches ConnectivityManager by casting the callback to Context, so a real check happens only
     * when the callback object is itself a Context such as an Activity. A null manager or no
     * active network gives false.
     */
    private boolean isInternetAvailable(OnInitializationCallback initializationCallback) {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager)((Context)initializationCallback).
                            getSystemService(Context.CONNECTIVITY_SERVICE);

            // Check if there is internet avaiable
            NetworkInfo activeInternet = connectivityManager != null ?
                    connectivityManager.getActiveNetworkInfo() : null;
            return activeInternet != null && activeInternet.isConnected();
        } catch (Exception exc) {
            // The callback is not a Context: the check can't be made, we treat the internet as ok.
            return true;
        }
    }

    /**
     * Same check for process callbacks. It queries the active network afresh on each call, and the
     * public methods call it once or twice per request.
     */
    private boolean isInternetAvailable(OnProcessCallback initializationCallback) {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager)((Context)initializationCallback).
                            getSystemService(Context.CONNECTIVITY_SERVICE);

            // Check if there is internet avaiable
            NetworkInfo activeInternet = connectivityManager != null ?
                    connectivityManager.getActiveNetworkInfo() : null;
            return activeInternet != null && activeInternet.isConnected();
        } catch (Exception exc) {
            // TODO : Need to catch internet outage when sending the request
            //        For now we treat this case that the internet is ok.
            return true;
        }
    }
}
