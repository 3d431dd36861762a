package com.evrafen.biometridonsdk.helpers;

import android.util.Base64;

class LivenessUtilities {

    /**
     * Converts the facemap of a liveness result to base 64.
     *
     * @param facemap facemap bytes.
     * @return base 64 string.
     */
    static String convertFacemapToBase64String(byte[] facemap) {
        // NO_WRAP keeps the Base64 on one line, so no newline characters end up inside the JSON
        // string.
        return Base64.encodeToString(facemap, Base64.NO_WRAP);
    }
}
