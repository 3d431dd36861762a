/*
 * Runs a liveness check in its own Activity. onCreate reads a LivenessCustomisation and a process
 * token from the launching intent, puts the logo on the ZoomSDK overlay, and initialises ZoomSDK,
 * using a license string only when all three license fields are set. A successful initialisation
 * creates a LivenessManagedSession, and the result delivered back to this activity is forwarded to
 * that session. Failures finish the activity and report an Errors value through the
 * OnLivenessDetectionCallback taken from the BiometridOn singleton.
 */
package com.evrafen.biometridonsdk.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facetec.zoom.sdk.ZoomAuditTrailType;
import com.facetec.zoom.sdk.ZoomCustomization;
import com.facetec.zoom.sdk.ZoomSDK;
import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.interfaces.OnLivenessDetectionCallback;

import java.io.Serializable;

import org.json.JSONObject;

public class IsolatedLivenessSurface extends Activity {


    private LivenessManagedSession mLivenessSession;
    private String mLivenessToken;
    private String mProcessToken;
    /**
     * Holds the callback from BiometridOn typed as Serializable; every use casts it to
     * OnLivenessDetectionCallback, which throws ClassCastException if it is anything else.
     */
    private Serializable mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            try {
                LivenessCustomisation livenessCustomisation = (LivenessCustomisation) getIntent().getSerializableExtra("customisation");
                if (livenessCustomisation != null) {
                    mLivenessToken = livenessCustomisation.getLivenessToken();
                    mProcessToken = getIntent().getStringExtra("process_token");
                    mContext = BiometridOn.getInstance().getLivenessCallback();
                    // A license is used only if appId, expiryDate and licenseKey are all non-null;
                    // if any is null, the plain token and public key initialisation runs instead.
                    boolean hasLicense = false;
                    if (livenessCustomisation.getAppId() != null && livenessCustomisation.getExpiryDate() != null && livenessCustomisation.getLicenseKey() != null)
                        hasLicense = true;
                    // Customisation is applied before either initialize call is made.
                    surfaceCustomization(livenessCustomisation);

                    if (!hasLicense)
                        com.facetec.zoom.sdk.ZoomSDK.initialize(this, livenessCustomisation.getLivenessToken(),
                                livenessCustomisation.getPublicKey(), false, generateLivenessCallback());
                    else
                        com.facetec.zoom.sdk.ZoomSDK.initializeWithLicense(this,
                                livenessCustomisation.generateLivenessLicenseString(),
                                livenessCustomisation.getLivenessToken(),
                                livenessCustomisation.getPublicKey(), false, generateLivenessCallback());
                }
            } catch (Exception e) {
                // Any exception, including a failed cast of the customisation extra, is only
                // printed, and the activity is not finished here.
                e.printStackTrace();
            }
        }
    }

    private void surfaceCustomization(LivenessCustomisation customisation) {
        com.facetec.zoom.sdk.ZoomSDK.setAuditTrailType(ZoomAuditTrailType.HEIGHT_640);
        ZoomCustomization zoomCustomization = new ZoomCustomization();
        zoomCustomization.getOverlayCustomization().brandingImage = customisation.getAppLogo();
        ZoomSDK.setCustomization(zoomCustomization);
    }

    private com.facetec.zoom.sdk.ZoomSDK.InitializeCallback generateLivenessCallback() {
        return new com.facetec.zoom.sdk.ZoomSDK.InitializeCallback() {
            @Override
            public void onCompletion(boolean successful) {
                if (successful) {
                    mLivenessSession = new LivenessManagedSession(managedSession(), IsolatedLivenessSurface.this,
                            mLivenessToken, mProcessToken, (OnLivenessDetectionCallback) mContext);
                } else {
                    // finish only schedules closing, so the error callback on the next line still
                    // runs.
                    finish();
                    ((OnLivenessDetectionCallback) mContext).onDataRetrieved(false, null, Errors.WRONG_LIVENESS_CONFIGURATION);
                }
            }
        };
    }

    private LivenessManagedSession.LivenessManagedSessionCallback managedSession() {
        return new LivenessManagedSession.LivenessManagedSessionCallback() {

            @Override
            public void onLivenessManagedSessionComplete(LivenessManagedSession.LivenessManagedSessionStatus status, JSONObject sessionResultJSON) {
                // Only non-SUCCESS statuses are handled here; on SUCCESS this callback does
                // nothing.
                if (status != LivenessManagedSession.LivenessManagedSessionStatus.SUCCESS) {
                    finish();
                    ((OnLivenessDetectionCallback) mContext).onDataRetrieved(false, null, Errors.NO_LIVENESS_RESULT);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requires mLivenessSession, which is assigned only after a successful ZoomSDK
        // initialisation; the session receives the request code, result code and data unchanged.
        finish();
        mLivenessSession.processLivenessManagedSessionResult(requestCode, resultCode, data);
    }

}
