/*
 * Sends an HTTP DELETE to domain plus url on an AsyncTask background thread and reports the
 * outcome through onDeleteProcessCallback. The request carries the SDK-wide REST API key and
 * secret headers, which it reads from the BiometridOn singleton. The "status" boolean in the JSON
 * reply decides the result. True passes the reply on as success, and false reports
 * PROCESS_NOT_FOUND together with the reply. A network or parse failure reports
 * INTERNAL_SERVER_ERROR with no reply.
 */
package com.evrafen.biometridonsdk.http;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteProcess extends AsyncTask<String, Void, JSONObject> {

    private String mDomain;
    private String mUrl;
    private String mToken;
    private OnProcessCallback mProcessCallback;

    public DeleteProcess(@NonNull String domain,
                         @NonNull String url,
                         @NonNull String token,
                         @NonNull OnProcessCallback processCallback) {

        this.mDomain = domain;
        this.mUrl = url;
        this.mToken = token;
        this.mProcessCallback = processCallback;
    }

    protected JSONObject doInBackground(String... strings) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .header("x-biometrid-key", BiometridOn.getInstance().getRestApiKey())
                .header("x-biometrid-secret", BiometridOn.getInstance().getRestApiSecret())
                    .url(this.mDomain + this.mUrl)
                    .delete()
                    .build();

        // Set a timeout of 15 seconds
        client = client.newBuilder()
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();

        try {
            Response response = client.newCall(request).execute();

            JSONObject jResponse = new JSONObject(response.body().string());

            // getBoolean throws JSONException if "status" is missing or is not a boolean. That
            // lands in the catch below and is reported as INTERNAL_SERVER_ERROR.
            final boolean status = jResponse.getBoolean("status");

                if (status) {
                    mProcessCallback.onDeleteProcessCallback(true, jResponse, null);
                } else {
                    mProcessCallback.onDeleteProcessCallback(false, jResponse, Errors.PROCESS_NOT_FOUND);
                }


        } catch (IOException | JSONException e) {
            e.printStackTrace();
            mProcessCallback.onDeleteProcessCallback(false, null, Errors.INTERNAL_SERVER_ERROR);
        }

        // The callback has already fired on the background thread, so nothing is handed on to
        // onPostExecute.
        return null;
    }

}
