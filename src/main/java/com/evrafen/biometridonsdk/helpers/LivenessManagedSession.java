/*
 * Opens the liveness verification screen as soon as the session is constructed. It later turns
 * that screen's activity result into a JSON object holding the session id, the base 64 facemap and
 * a base 64 JPEG of the first audit-trail image. The owning Activity must forward its
 * onActivityResult arguments to processLivenessManagedSessionResult. The session callback always
 * hears the outcome as SUCCESS or NO_RESULT. The detection callback hears only a successful
 * result.
 */
package com.evrafen.biometridonsdk.helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.evrafen.biometridonsdk.R;
import com.evrafen.biometridonsdk.interfaces.OnLivenessDetectionCallback;
import com.facetec.zoom.sdk.ZoomVerificationActivity;
import com.facetec.zoom.sdk.ZoomVerificationResult;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One liveness session of the isolated liveness detection: opens the verification screen and turns its result
 * into the session's result JSON.
 */
public class LivenessManagedSession {

    /**
     * This is the request code the constructor starts the screen with.
     * processLivenessManagedSessionResult ignores any result that carries a different code.
     */
    static final int VERIFICATION_REQUEST_CODE = 1002;

    public interface LivenessManagedSessionCallback {
        void onLivenessManagedSessionComplete(LivenessManagedSessionStatus status, JSONObject sessionResultJSON);
    }

    /**
     * NO_RESULT covers every failure alike: a cancelled screen, missing data or metrics, an empty
     * audit trail, or a JSON error.
     */
    public enum LivenessManagedSessionStatus {
        SUCCESS,
        NO_RESULT
    }

    private LivenessManagedSessionCallback mSessionCallback;
    private Activity mActivity;
    private OnLivenessDetectionCallback mDetectionCallback;

    /**
     * Building the session starts the verification Activity immediately, so a session should be
     * created only once the caller is ready for its result. The two token arguments are not kept.
     */
    public LivenessManagedSession(LivenessManagedSessionCallback sessionCallback, Activity activity, String livenessToken,
                                  String processToken, OnLivenessDetectionCallback detectionCallback) {
        this.mSessionCallback = sessionCallback;
        this.mActivity = activity;
        this.mDetectionCallback = detectionCallback;
        activity.startActivityForResult(new Intent(activity, ZoomVerificationActivity.class), VERIFICATION_REQUEST_CODE);
    }

    /**
     * Works only inside the Activity's onActivityResult. sessionResult stays null unless every
     * check below passes, and that null alone selects NO_RESULT.
     */
    public void processLivenessManagedSessionResult(int requestCode, int resultCode, Intent data) {
        JSONObject sessionResult = null;
        if (requestCode == VERIFICATION_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The result parcel is looked up under a key read from a string resource, so the key
            // depends on the app's resources.
            ZoomVerificationResult result = data.getParcelableExtra(mActivity.getString(R.string.LIVENESS_VERIFY_STATEMENT));
            // Each link of the chain must be non-null before anything is encoded, and the audit
            // trail needs at least one image because only index 0 is used.
            if (result != null && result.getFaceMetrics() != null && !result.getFaceMetrics().getAuditTrail().isEmpty()) {
                ByteArrayOutputStream auditTrail = new ByteArrayOutputStream();
                // The first audit image is compressed to JPEG at quality 70 into memory. Only
                // those bytes are encoded, never the Bitmap itself.
                result.getFaceMetrics().getAuditTrail().get(0).compress(Bitmap.CompressFormat.JPEG, 70, auditTrail);
                try {
                    // NO_WRAP keeps both base 64 strings on one line, with no newline characters
                    // inside the JSON values.
                    sessionResult = new JSONObject()
                            .put("zoomSessionId", result.getSessionId())
                            .put("facemap", LivenessUtilities.convertFacemapToBase64String(result.getFaceMetrics().getZoomFacemap()))
                            .put("file_selfie", Base64.encodeToString(auditTrail.toByteArray(), Base64.NO_WRAP));
                } catch (JSONException e) {
                    // A JSONException leaves sessionResult null, so the session reports NO_RESULT
                    // instead of throwing.
                    e.printStackTrace();
                }
            }
        }

        // On success the session callback runs first, then the detection callback with a null
        // error.
        if (sessionResult != null) {
            mSessionCallback.onLivenessManagedSessionComplete(LivenessManagedSessionStatus.SUCCESS, sessionResult);
            mDetectionCallback.onDataRetrieved(true, sessionResult, null);
        } else {
            // On failure only the session callback is told. The detection callback gets no call.
            mSessionCallback.onLivenessManagedSessionComplete(LivenessManagedSessionStatus.NO_RESULT, null);
        }
    }
}
