package com.evrafen.biometridonsdk.interfaces;

/**
 * Called by RefreshToken once the SDK has re-initialised, so that the caller repeats its request.
 */
public interface RefreshTokenCallback {

    /**
     * On false the submitters ignore token and report INVALID_API_TOKEN.
     */
    void onTokenRefreshed(boolean success, String token);
}
