/*
 * Carries the liveness settings passed to IsolatedLivenessSurface as a Serializable intent extra.
 * The setters are public, while the token and license getters are package-private for that
 * activity.
 */
package com.evrafen.biometridonsdk.helpers;

import com.evrafen.biometridonsdk.R;

import java.io.Serializable;

public class LivenessCustomisation implements Serializable {

    private String mLivenessToken;
    private String mPublicKey;
    private int mViewId;

    private String mAppId;
    private String mExpiryDate;
    private String mLicenseKey;

    /**
     * Holds the SDK's bundled logo drawable until setAppLogo replaces it.
     */
    private int mAppLogo = R.drawable.zoom_your_app_logo;

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public void setExpiryDate(String expiryDate) {
        this.mExpiryDate = expiryDate;
    }

    public void setLicenseKey(String licenseKey) {
        this.mLicenseKey = licenseKey;
    }

    public void setLivenessToken(String livenessToken) {
        mLivenessToken = livenessToken;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setPublicKey(String publicKey) {
        this.mPublicKey = publicKey;
    }

    public boolean checkAvailability() {
        // && binds tighter than ||, so this is true when both token and public key are non-empty
        // or when a view id is set; an empty key with viewId 5 gives true. isEmpty is called on
        // the token, and on the key when the token is non-empty, so those must not be null.
        return !mLivenessToken.isEmpty() && !mPublicKey.isEmpty() || mViewId != 0;
    }

    public int getViewId() {
        return mViewId;
    }

    public void setViewId(int viewId) {
        this.mViewId = viewId;
    }

    String getAppId() {
        return mAppId;
    }

    String getExpiryDate() {
        return mExpiryDate;
    }

    String getLicenseKey() {
        return mLicenseKey;
    }

    String generateLivenessLicenseString() {
        // With appId a, expiryDate e and key k this yields three lines: appId = a, expiryDate = e,
        // key = k.
        return "appId = " + mAppId + "\nexpiryDate = " + mExpiryDate + "\nkey = " + mLicenseKey;
    }

    String getLivenessToken() {
        return mLivenessToken;
    }

    public int getAppLogo() {
        return mAppLogo;
    }

    public void setAppLogo(int appLogo) {
        mAppLogo = appLogo;
    }
}
