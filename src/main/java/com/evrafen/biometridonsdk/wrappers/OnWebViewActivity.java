/*
 * Hosts the video-conference web page in a fragment and turns its end-of-call signals into one
 * onVideoConferenceCallback to the app. VideoConference.start launches it with extras for the
 * process id, page URL, room and access token, and stores the app callback that onCreate picks up
 * from the singleton; the fragment gets the whole bundle as arguments and this activity as its
 * listener.
 */
package com.evrafen.biometridonsdk.wrappers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evrafen.biometridonsdk.R;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.enums.VideoConferenceState;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.OnVideoConferenceCallback;

public class OnWebViewActivity extends FragmentActivity implements
                                        OnVideoConferenceCallback {

    private OnProcessCallback mCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_web_view);

        // Without extras no fragment is added and mCallback stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            mCallback = VideoConference.getInstance().getCallback();

            String processId = bundle.getString("process_id");
            Fragment fragment = WebViewPlaceholder.newInstance(processId, this);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.on_base_activity_container, fragment).commit();
        }
    }

    @Override
    public void onVideoConferenceClose() {
        // Each handler closes the screen first; finish does not stop the method, so the app
        // callback still runs after it, with both queue flags false since the call is over.
        finish();
        // Closing by the user reports failure without an Errors value.
        mCallback.onVideoConferenceCallback(false,
                StepType.VideoConference,
                false,
                false,
                VideoConferenceState.ClosedByUser,
                null);
    }

    @Override
    public void onVideoConferenceReview() {
        finish();
        // Review and finish are reported as success, each with no Errors value.
        mCallback.onVideoConferenceCallback(true,
                StepType.VideoConference,
                false,
                false,
                VideoConferenceState.SentToReview,
                null);
    }

    @Override
    public void onVideoConferenceFinish() {
        finish();
        mCallback.onVideoConferenceCallback(true,
                StepType.VideoConference,
                false,
                false,
                VideoConferenceState.FinishedWithSuccess,
                null);
    }

    @Override
    public void onVideoConferenceRejected() {
        finish();
        // Rejection, reload and not-allowed each pair a failure with a matching Errors value.
        mCallback.onVideoConferenceCallback(false,
                StepType.VideoConference,
                false,
                false,
                VideoConferenceState.RejectedByAgent,
                Errors.PROCESS_REJECTED);
    }

    @Override
    public void onVideoConferenceReload() {
        finish();
        mCallback.onVideoConferenceCallback(false,
                StepType.VideoConference,
                false,
                false,
                VideoConferenceState.ReloadedByAgent,
                Errors.PROCESS_RELOADED);
    }

    @Override
    public void onVideoConferenceNotAllowed() {
        finish();
        mCallback.onVideoConferenceCallback(false,
                StepType.VideoConference,
                false,
                false,
                VideoConferenceState.NotAllowed,
                Errors.PROCESS_NOT_FOUND);
    }
}
