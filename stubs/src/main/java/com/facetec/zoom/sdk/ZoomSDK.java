/*
 * Stand-in for FaceTec's ZoomSDK (com.facetec.zoom.sdk), which no registry here serves: only the members the SDK calls.
 * The liveness engine is not rebuilt. Its initialisation is FaceTec's licence check, which this stand-in cannot pass:
 * every form of initialize and initializeWithLicense answers onCompletion(false).
 */
package com.facetec.zoom.sdk;

import android.content.Context;

public class ZoomSDK {

    public interface InitializeCallback {
        void onCompletion(boolean successful);
    }

    public static void preload(Context context) {
    }

    public static void setFacemapEncryptionKey(String publicKey) {
    }

    public static void setAuditTrailType(ZoomAuditTrailType type) {
    }

    public static void setCustomization(ZoomCustomization customization) {
    }

    public static void initialize(Context context, String deviceLicenseKey, InitializeCallback callback) {
        callback.onCompletion(false);
    }

    public static void initialize(Context context, String deviceLicenseKey, String publicKey, boolean preload, InitializeCallback callback) {
        callback.onCompletion(false);
    }

    public static void initializeWithLicense(Context context, String licenseText, String deviceLicenseKey, InitializeCallback callback) {
        callback.onCompletion(false);
    }

    public static void initializeWithLicense(Context context, String licenseText, String deviceLicenseKey, String publicKey, boolean preload, InitializeCallback callback) {
        callback.onCompletion(false);
    }
}
