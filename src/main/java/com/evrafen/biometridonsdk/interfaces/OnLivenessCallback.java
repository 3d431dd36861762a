package com.evrafen.biometridonsdk.interfaces;

import android.support.annotation.Nullable;

import com.evrafen.biometridonsdk.enums.Errors;

/**
 * Liveness callback of a host that starts the liveness detection without documents.
 */
public interface OnLivenessCallback {

    /**
     * auditTrailPath and error are nullable, matching the success flag.
     */
    void onLivenessDetectionCallback(boolean success, @Nullable String auditTrailPath, @Nullable Errors error);
}
