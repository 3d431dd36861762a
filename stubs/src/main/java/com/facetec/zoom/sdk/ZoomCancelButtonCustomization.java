/*
 * Stand-in for FaceTec's ZoomSDK (com.facetec.zoom.sdk), which no registry here serves: only the members the SDK calls.
 */
package com.facetec.zoom.sdk;

public class ZoomCancelButtonCustomization {

    public enum ButtonLocation {
        DISABLED
    }

    public void setLocation(ButtonLocation location) {
    }
}
