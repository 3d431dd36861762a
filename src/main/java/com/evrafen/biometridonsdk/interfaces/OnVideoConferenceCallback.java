/*
 * Callback set through which a hosted video-conference page reports how the session ended or
 * changed state.
 */
package com.evrafen.biometridonsdk.interfaces;

public interface OnVideoConferenceCallback {
    public void onVideoConferenceClose();
    public void onVideoConferenceFinish();
    public void onVideoConferenceReview();
    public void onVideoConferenceRejected();
    public void onVideoConferenceNotAllowed();
    public void onVideoConferenceReload();
}
