/*
 * Stand-in for FaceTec's ZoomSDK (com.facetec.zoom.sdk), which no registry here serves: only the members the SDK calls.
 */
package com.facetec.zoom.sdk;

import android.app.Activity;

/**
 * The engine's verification screen is not rebuilt: the stand-in's licence check never lets it open.
 */
public class ZoomVerificationActivity extends Activity {
}
