/*
 * Fetches the process's remaining steps from the REST API with the same request, timeout and
 * token-refresh flow as the completed-steps task. It reports through onRemainingStepsCallback.
 * These calls are made directly inside doInBackground, so they run on the AsyncTask worker thread
 * rather than being posted to the main looper. An invalid-token error hands control to
 * RefreshToken, whose onTokenRefreshed either reports INVALID_API_TOKEN or starts a new task with
 * the fresh token.
 */
package com.evrafen.biometridonsdk.http;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches remaining steps from API endpoint
 */
public class GetRemainingSteps extends AsyncTask<Void,Void,JSONObject> implements RefreshTokenCallback{

    private String mDomain;
    private String mUrl;
    /**
     * Sent verbatim as the Authorization header; a refreshed token only ever goes into a new task
     * instance.
     */
    private String mToken;
    private OnProcessCallback mProcessCallback;

    public GetRemainingSteps(@NonNull String domain, @NonNull String url, @NonNull String token, @NonNull OnProcessCallback callback){
        mDomain = domain;
        mUrl = url;
        mToken = token;
        mProcessCallback = callback;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().header("Authorization",mToken).url(mDomain+mUrl).build();

        try {

            // Connect, read and write each time out after 15 seconds, surfacing as IOException.
            OkHttpClient clientWith15sTimeout = client.newBuilder().readTimeout(15, TimeUnit.SECONDS).connectTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).build();

            Response response = clientWith15sTimeout.newCall(request).execute();
            try {
                JSONObject object = new JSONObject(response.body().string());

                // A response with neither key produces no callback.
                if(object.has("data")){
                    JSONObject data = object.getJSONObject("data");

                    if(mProcessCallback!=null){
                        // Types stay null; the caller receives only the "data" object.
                        mProcessCallback.onRemainingStepsCallback(true,null,data,null);
                    }
                }else if(object.has("errors")){
                    JSONArray errors = object.getJSONArray("errors");
                    //Invalid Token
                    if(BiometridOn.getErrorType(errors.getJSONObject(0).getString("id"))== Errors.INVALID_API_TOKEN){
                        // Refresh credentials are read from the BiometridOn singleton at the
                        // moment of failure.
                        new RefreshToken(BiometridOn.getInstance().getRestApiURL(),BiometridOn.getInstance().getRestApiKey(),BiometridOn.getInstance().getRestApiSecret(),BiometridOn.getInstance().getRestApiFlowId(), this).execute();
                    }else{
                        //Remaining steps request error
                        if(mProcessCallback!=null){
                            // For API errors the full response object is passed, so the caller can
                            // inspect every entry in "errors".
                            mProcessCallback.onRemainingStepsCallback(false,null,object,BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));
                        }
                    }
                }
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                // Also reached when the body is not JSON at all.
                mProcessCallback.onRemainingStepsCallback(false,null,null,Errors.INTERNAL_SERVER_ERROR);
            }
            return null;



        } catch (IOException e) {
            e.printStackTrace();
            mProcessCallback.onRemainingStepsCallback(false,null,null,Errors.INTERNAL_SERVER_ERROR);
            return null;
        }


    }

    /**
     * Converts API step names to StepType, e.g. "videoconference" to VideoConference; unknown
     * names map to null.
     */
    private StepType translateStepType(String type){

        switch (type){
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
    public void onTokenRefreshed(boolean status, String value) {

        if(!status){
            mProcessCallback.onRemainingStepsCallback(false,null,null,Errors.INVALID_API_TOKEN);
        }else if(mProcessCallback!=null){
            // Retries the whole request with the new token and the original callback.
            new GetRemainingSteps(mDomain,mUrl,value,mProcessCallback).execute();
        }
    }
}
