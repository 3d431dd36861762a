/*
 * Runs a face liveness check with the ZoomSDK and returns its result in one of two modes.
 * onCreateView reads a serialized customisation from the arguments and takes the registered
 * callback from BiometridOn. If that callback is an OnLivenessCallback and no file list was
 * passed, plain liveness mode is used; if it is an OnProcessCallback and files were passed,
 * process-submission mode is used. Both modes configure and initialize the SDK through initEngine,
 * then start ZoomVerificationActivity from this fragment. onActivityResult extracts the
 * audit-trail image, facemap and session id, and handleResult repeats the same mode test to route
 * them, in process mode through a SendSessionData upload; when neither mode matches, nothing is
 * started or reported.
 */
package com.evrafen.biometridonsdk.helpers;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facetec.zoom.sdk.ZoomAuditTrailType;
import com.facetec.zoom.sdk.ZoomCancelButtonCustomization;
import com.facetec.zoom.sdk.ZoomCustomization;
import com.facetec.zoom.sdk.ZoomExitAnimationStyle;
import com.facetec.zoom.sdk.ZoomFeedbackCustomization;
import com.facetec.zoom.sdk.ZoomFrameCustomization;
import com.facetec.zoom.sdk.ZoomOvalCustomization;
import com.facetec.zoom.sdk.ZoomSDK;
import com.facetec.zoom.sdk.ZoomVerificationActivity;
import com.facetec.zoom.sdk.ZoomVerificationResult;
import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.R;
import com.evrafen.biometridonsdk.enums.DocType;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnLivenessCallback;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Hosts the liveness flow and receives the verification activity's result; the state it keeps
 * between onCreateView and onActivityResult is held in the fields below.
 */
public class LivenessFragment extends Fragment {

    private String mLivenessToken;
    private String mPublicKey;
    private String mProcessToken;
    private StepType mStepType;
    /**
     * Callback object returned by BiometridOn; its runtime type, together with whether mFiles is
     * null, selects the mode in onCreateView and again in handleResult.
     */
    private Serializable mContext;
    /**
     * Document image paths from the "files" argument; null means plain liveness mode, non-null
     * means process mode, where they are later sent as the document images.
     */
    private ArrayList<String> mFiles;
    private DocType mDocType;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_liveness, container, false);

        Bundle args = getArguments();
        if (args != null) {
            LivenessCustomisation customisation = (LivenessCustomisation) args.getSerializable("customisation");
            if (customisation != null) {
                this.mLivenessToken = customisation.getLivenessToken();
                this.mPublicKey = customisation.getPublicKey();
                this.mProcessToken = args.getString("process_token", null);
                // True only when app id, expiry date and license key are all non-null; initEngine
                // then initializes with a generated license string instead of the liveness token
                // alone.
                boolean hasCustomLicense = customisation.getAppId() != null && customisation.getExpiryDate() != null && customisation.getLicenseKey() != null;

                mContext = BiometridOn.getInstance().getLivenessCallback();
                mFiles = args.getStringArrayList("files");

                // This condition must stay identical to the one in handleResult, otherwise a
                // result could be routed to a different callback than the one that started the
                // session.
                if (mContext instanceof OnLivenessCallback && mFiles == null) {
                    OnLivenessCallback context = (OnLivenessCallback) mContext;
                    initSurface(customisation, hasCustomLicense, context);
                } else if (mContext instanceof OnProcessCallback && mFiles != null) {
                    // Step and document type are read only in process mode; they are echoed back
                    // in callbacks and decide which document images go into the request body.
                    mStepType = (StepType) args.getSerializable("step_type");
                    mDocType = (DocType) args.getSerializable("doc_type");
                    OnProcessCallback context = (OnProcessCallback) mContext;
                    initSurface(mStepType, customisation, hasCustomLicense, context);
                }
            }
        }

        return rootView;
    }

    /**
     * Initiates FaceTec Service before allowing to open its activity.
     *
     * @param customisation  customisation parameters.
     * @param hasAllCreds    flag which indicates availability of all the credentials.
     * @param livenessResult interface callback for delivering the result of liveness.
     */
    public void initSurface(LivenessCustomisation customisation, boolean hasAllCreds, final OnLivenessCallback livenessResult) {
        try {
            ZoomSDK.preload(getActivity());
            ZoomSDK.InitializeCallback callbackFaceTec = new ZoomSDK.InitializeCallback() {
                @Override
                public void onCompletion(boolean successful) {
                    if (successful) {
                        surfaceCustomization();
                        Intent intent = new Intent(getActivity(), ZoomVerificationActivity.class);
                        // Starting from the fragment sends the activity's result to this
                        // fragment's onActivityResult rather than only to the host activity.
                        getActivity().startActivityFromFragment(LivenessFragment.this, intent, LivenessManagedSession.VERIFICATION_REQUEST_CODE);
                    } else {
                        // Failed SDK initialization is reported as WRONG_LIVENESS_CONFIGURATION
                        // with no image path.
                        livenessResult.onLivenessDetectionCallback(false, null, Errors.WRONG_LIVENESS_CONFIGURATION);
                    }
                }
            };

            initEngine(hasAllCreds, customisation, callbackFaceTec);
        } catch (Exception e) {
            // Exceptions thrown by preload or by initEngine are reported with the same error as a
            // failed initialization.
            livenessResult.onLivenessDetectionCallback(false, null, Errors.WRONG_LIVENESS_CONFIGURATION);
        }
    }

    /**
     * Initiates FaceTec Service before allowing to open its activity.
     *
     * @param customisation     customisation parameters.
     * @param hasAllCreds       flag which indicates availability of all the credentials.
     * @param processSubmission interface callback for delivering the result of liveness.
     */
    public void initSurface(final StepType stepType, LivenessCustomisation customisation, final boolean hasAllCreds, final OnProcessCallback processSubmission) {
        // The process callback must also be a Context, usually the host activity, or this cast
        // throws; this first call is outside the try, so such a failure propagates out of
        // onCreateView.
        ZoomSDK.preload((Context) processSubmission);

        try {
            ZoomSDK.preload((Context) processSubmission);
            ZoomSDK.InitializeCallback callbackFaceTec = new ZoomSDK.InitializeCallback() {
                @Override
                public void onCompletion(boolean successful) {
                    if (successful) {
                        surfaceCustomization();
                        // Set after surfaceCustomization, so when the activity starts the settings
                        // in effect are these: no pre-enrollment screen, no exit animations and a
                        // full-size frame.
                        ZoomCustomization customization = new ZoomCustomization();
                        customization.showPreEnrollmentScreen = false;
                        customization.setExitAnimationSuccessCustom(ZoomExitAnimationStyle.NONE);
                        customization.setExitAnimationUnsuccessCustom(ZoomExitAnimationStyle.NONE);

                        ZoomFrameCustomization frameCustomization = new ZoomFrameCustomization();
                        frameCustomization.sizeRatio = 1.0f;
                        customization.setFrameCustomization(frameCustomization);
                        ZoomSDK.setCustomization(customization);
                        Intent intent = new Intent(getActivity(), ZoomVerificationActivity.class);
                        getActivity().startActivityFromFragment(LivenessFragment.this, intent, LivenessManagedSession.VERIFICATION_REQUEST_CODE);
                    } else {
                        // Failure is reported with the step type that was being submitted and no
                        // next step or data.
                        processSubmission.onDataSubmissionCallback(false, stepType, null, null, Errors.WRONG_LIVENESS_CONFIGURATION);
                    }
                }
            };

            initEngine(hasAllCreds, customisation, callbackFaceTec);
        } catch (Exception e) {
            processSubmission.onDataSubmissionCallback(false, stepType, null, null, Errors.WRONG_LIVENESS_CONFIGURATION);
        }
    }

    /**
     * Needs mPublicKey and mLivenessToken already set by onCreateView. It sets the facemap
     * encryption key and a 640-high audit trail, then initializes with the token alone or, when
     * hasAllCreds is true, with the license string generated from customisation.
     */
    private void initEngine(boolean hasAllCreds, LivenessCustomisation customisation, ZoomSDK.InitializeCallback callbackFaceTec) {
        ZoomSDK.setFacemapEncryptionKey(mPublicKey);
        ZoomSDK.setAuditTrailType(ZoomAuditTrailType.HEIGHT_640);

        if (!hasAllCreds) {
            ZoomSDK.initialize(getActivity(), this.mLivenessToken, callbackFaceTec);
        } else {
            ZoomSDK.initializeWithLicense(getActivity(), customisation.generateLivenessLicenseString(), this.mLivenessToken, callbackFaceTec);
        }
    }

    /**
     * Saves the first audit trail image from the FaceTec result to a temp file and returns the local path to it.
     *
     * @param keyName keyname used to identify FaceTec outputs.
     * @param data    intent data which contains processed FaceTec result.
     * @return local path to the generated image.
     */
    private String getSessionPhoto(String keyName, Intent data) {
        String auditTrailFile = null;
        // keyName is the intent extra key; onActivityResult passes a string resource value. A
        // missing extra leaves result null, and the next line throws.
        ZoomVerificationResult result = data.getParcelableExtra(keyName);

        FileOutputStream fos = null;
        // Returns null when there are no face metrics, the audit trail is empty, the temp file
        // cannot be created, or compression fails.
        if (result.getFaceMetrics() != null) {
            ArrayList<Bitmap> auditTrailImages = result.getFaceMetrics().getAuditTrail();

            if (auditTrailImages.size() > 0) {
                final File file;
                try {
                    file = File.createTempFile("temp_", ".jpeg");
                    try {
                        fos = new FileOutputStream(file.getAbsolutePath());
                        // Only the first audit-trail image is written, as JPEG at quality 70; the
                        // path is kept only if compress reports success.
                        if (auditTrailImages.get(0).compress(Bitmap.CompressFormat.JPEG, 70, fos)) {
                            auditTrailFile = file.getAbsolutePath();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The stream is closed whether or not writing succeeded; close errors are
                        // only printed.
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return auditTrailFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With null data nothing is reported to any callback.
        if (data != null) {
            // A missing extra makes result null, so the next line throws and the catch below
            // reports failure.
            ZoomVerificationResult result = data.getParcelableExtra("zoomsdk.signup.verifyResult");

            try {
                if (result.getFaceMetrics() != null) {
                    // getSessionPhoto can return null; the isEmpty call below then throws, and the
                    // catch turns that into a failure result.
                    String audit_trail = this.getSessionPhoto(getString(R.string.LIVENESS_VERIFY_STATEMENT), data);
                    String facemap = LivenessUtilities.convertFacemapToBase64String(result.getFaceMetrics().getZoomFacemap());
                    String session_id = result.getSessionId();

                    // Success requires all three values to be non-empty; otherwise handleResult
                    // gets nulls and failure.
                    if (!audit_trail.isEmpty() && !facemap.isEmpty() && !session_id.isEmpty()) {
                        handleResult(true, audit_trail, facemap, session_id);
                    } else handleResult(false, null, null, null);
                } else {
                    handleResult(false, null, null, null);
                }
            } catch (Exception e) {
                handleResult(false, null, null, null);
            }
        }
    }

    /**
     * Along with many params, this method helps to identify the result context so it can decide which method to trigger.
     *
     * @param isSuccess    indicates whether we have a successful liveness result.
     * @param audit        the local string path of the audit trail image.
     * @param facemap      the generated base64 facemap result from liveness.
     * @param sessionId    the session id of the liveness result.
     */
    private void handleResult(boolean isSuccess, String audit, String facemap, String sessionId) {
        // In liveness mode only the audit image path is delivered, and the error argument is null
        // even when isSuccess is false.
        if (mContext instanceof OnLivenessCallback && mFiles == null) {
            OnLivenessCallback onLiveness = (OnLivenessCallback) mContext;
            onLiveness.onLivenessDetectionCallback(isSuccess, audit, null);
        } else if (mContext instanceof OnProcessCallback && mFiles != null) {
            // onActivityResult passes either all three values or none, so when audit is non-null,
            // facemap and sessionId are non-null too.
            if (audit != null && !audit.isEmpty() && !facemap.isEmpty() && !sessionId.isEmpty()) {
                OnProcessCallback processCallback = (OnProcessCallback) mContext;
                // The upload runs as an AsyncTask; its outcome reaches processCallback from
                // SendSessionData, not from here.
                new SendSessionData(mProcessToken, mStepType, mDocType, mFiles, audit, mLivenessToken, facemap, sessionId, processCallback).execute();
            } else {
                OnProcessCallback processCallback = (OnProcessCallback) mContext;
                // A missing or empty liveness result stops the step from being submitted and is
                // reported as NO_LIVENESS_RESULT.
                processCallback.onDataSubmissionCallback(false, mStepType, null, null, Errors.NO_LIVENESS_RESULT);
            }
        }
    }

    /**
     * Applies the default look of the liveness screen.
     */
    private static void surfaceCustomization() {
        // Builds a dark theme with a blue oval progress ring and a disabled cancel button, and
        // installs it as the SDK customization.
        ZoomCustomization customization = new ZoomCustomization();
        customization.setExitAnimationSuccessCustom(ZoomExitAnimationStyle.NONE);
        customization.setExitAnimationUnsuccessCustom(ZoomExitAnimationStyle.NONE);
        ZoomOvalCustomization oval = new ZoomOvalCustomization();
        ZoomFeedbackCustomization feedback = new ZoomFeedbackCustomization();
        ZoomFrameCustomization frame = new ZoomFrameCustomization();
        frame.sizeRatio = 1.0f;
        // Color strings use Android's #AARRGGBB form, so the leading c0 makes the frame background
        // partly transparent.
        frame.backgroundColor = Color.parseColor("#c0000000");

        // Hide the "Cancel" button.
        ZoomCancelButtonCustomization cancelButtonCustomization = new ZoomCancelButtonCustomization();
        cancelButtonCustomization.setLocation(ZoomCancelButtonCustomization.ButtonLocation.DISABLED);

        customization.mainBackgroundColor = Color.parseColor("#000000");
        customization.mainForegroundColor = Color.parseColor("#FFFFFF");
        customization.resultsScreenForegroundColor = Color.parseColor("#FFFFFF");
        customization.showPreEnrollmentScreen = false;
        oval.progressColor1 = Color.parseColor("#1777A4");
        oval.progressColor2 = Color.parseColor("#1777A4");
        oval.strokeColor = Color.parseColor("#c0145740");
        // This second assignment to mainBackgroundColor overrides the opaque value set above.
        customization.mainBackgroundColor = Color.parseColor("#c01777A4");
        customization.setFeedbackCustomization(feedback);
        customization.setFrameCustomization(frame);
        customization.setOvalCustomization(oval);
        customization.setCancelButtonCustomization(cancelButtonCustomization);
        ZoomSDK.setCustomization(customization);
    }

}
