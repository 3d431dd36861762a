/*
 * Hosts LivenessFragment as this Activity's whole content and hands it the launching intent's
 * extras unchanged as its arguments.
 */
package com.evrafen.biometridonsdk.helpers;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows LivenessFragment with the extras of BiometridOn.startLivenessDetection as its arguments.
 */
public class LivenessSurface extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LivenessFragment fragment = new LivenessFragment();
        fragment.setArguments(getIntent().getExtras());
        // replace rather than add swaps out any fragment already in the content container, leaving
        // this fragment as the only one there.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
