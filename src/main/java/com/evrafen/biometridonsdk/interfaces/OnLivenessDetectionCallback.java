package com.evrafen.biometridonsdk.interfaces;

import android.support.annotation.Nullable;

import com.evrafen.biometridonsdk.enums.Errors;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Callback of the isolated liveness detection; BiometridOn keeps it for IsolatedLivenessSurface.
 */
public interface OnLivenessDetectionCallback extends Serializable {

    /**
     * Extends Serializable, so implementations must serialize all their fields.
     */
    void onDataRetrieved(boolean success, @Nullable JSONObject data, @Nullable Errors error);
}
