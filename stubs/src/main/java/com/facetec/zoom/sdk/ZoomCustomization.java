/*
 * Stand-in for FaceTec's ZoomSDK (com.facetec.zoom.sdk), which no registry here serves: only the members the SDK calls.
 * The stand-in draws no screen, so the look it is given is not kept.
 */
package com.facetec.zoom.sdk;

public class ZoomCustomization {

    public boolean showPreEnrollmentScreen = true;
    public int mainBackgroundColor;
    public int mainForegroundColor;
    public int resultsScreenForegroundColor;

    private final ZoomOverlayCustomization overlayCustomization = new ZoomOverlayCustomization();

    public void setExitAnimationSuccessCustom(ZoomExitAnimationStyle style) {
    }

    public void setExitAnimationUnsuccessCustom(ZoomExitAnimationStyle style) {
    }

    public void setFrameCustomization(ZoomFrameCustomization customization) {
    }

    public void setFeedbackCustomization(ZoomFeedbackCustomization customization) {
    }

    public void setOvalCustomization(ZoomOvalCustomization customization) {
    }

    public void setCancelButtonCustomization(ZoomCancelButtonCustomization customization) {
    }

    public ZoomOverlayCustomization getOverlayCustomization() {
        return overlayCustomization;
    }
}
