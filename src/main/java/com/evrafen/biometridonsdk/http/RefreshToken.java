/*
 * Obtains a new API token by posting the key, secret and flow id as form fields to the
 * "/clients/init" path of the REST API URL. On a reply with "data", it stores
 * data.attributes.token in the BiometridOn singleton and passes the stored value to the callback.
 * Any other reply, a JSON error or a network error yields onTokenRefreshed(false, null).
 */
package com.evrafen.biometridonsdk.http;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by the request tasks in this package when the server reports INVALID_API_TOKEN; each of
 * them passes itself as the callback.
 */
public class RefreshToken extends AsyncTask<Void, Void, Void> {
    private String mRestApiURL;
    private String mRestApiKey;
    private String mRestApiSecret;
    private String mRestApiFlowId;
    private RefreshTokenCallback mCallback;

    public RefreshToken(@NonNull String restApiURL,
                         @NonNull String restApiKey,
                         @NonNull String restApiSecret,
                         @NonNull String restApiFlowId,
                         @NonNull RefreshTokenCallback callback) {

        mRestApiURL = restApiURL;
        mRestApiKey = restApiKey;
        mRestApiSecret = restApiSecret;
        mRestApiFlowId = restApiFlowId;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        OkHttpClient client = new OkHttpClient();

        RequestBody formBody = new FormBody.Builder()
                .add("key", mRestApiKey)
                .add("secret", mRestApiSecret)
                .add("flow", mRestApiFlowId)
                .build();

        // Unlike the other requests, this one carries no Authorization header; the credentials
        // travel in the form body.
        Request request = new Request.Builder()
                .post(formBody)
                .url(mRestApiURL + "/clients/init")
                .build();

        try {
            OkHttpClient clientWith15sTimeout = client.newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();

            // Blocks the worker thread with 15-second connect, read and write limits; a timeout
            // goes to the IOException handler.
            Response response = clientWith15sTimeout.newCall(request).execute();

            try {
                JSONObject json = new JSONObject(response.body().string());

                if (json.has("data")) {
                    // The token is stored in the singleton first, and the callback then receives
                    // the value read back from it.
                    BiometridOn.getInstance().setToken(json.getJSONObject("data").getJSONObject("attributes").getString("token"));

                    mCallback.onTokenRefreshed(true, BiometridOn.getInstance().getToken());
                } else {
                    // A reply without "data", such as an error object, counts as a failed refresh.
                    mCallback.onTokenRefreshed(false, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mCallback.onTokenRefreshed(false, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mCallback.onTokenRefreshed(false, null);
        }

        return null;
    }
}
