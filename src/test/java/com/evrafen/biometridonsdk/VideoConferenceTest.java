package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.enums.VideoConferenceState;
import com.evrafen.biometridonsdk.wrappers.OnWebViewActivity;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The video conference: queued, then the room's token over the socket, then the video screen and its outcomes. */
@RunWith(RobolectricTestRunner.class)
public class VideoConferenceTest extends StandInTest {

    @Before
    public void start() throws Exception {
        serve("video", "videoconference", "form");
        host = HostActivity.initialised(server, "video");
    }

    private WebView screen(Intent intent) {
        OnWebViewActivity screen = Robolectric.buildActivity(OnWebViewActivity.class, HostActivity.delivered(intent)).setup().get();
        return (WebView) screen.findViewById(R.id.web_view);
    }

    @Test
    public void videoConferenceQueuesThenLoadsTheRoomWithTheTokenAndReportsItsEnd() throws Exception {
        sdk.createProcess(host);
        final String process = (String) host.await("create")[1];
        sdk.startVideoConference(process, host);
        assertEquals(Arrays.asList(true, StepType.VideoConference, true, false), Arrays.asList(host.await("video")).subList(0, 4));
        assertTrue(host.onMainThread("video"));

        HostActivity.waitUntil(() -> server.isSubscribed(process));
        server.admitToVideo(process);
        assertEquals("videoconference-token", host.await("event")[1]);
        sdk.startVideoConference(process, host);

        WebView web = screen(shadowOf(host).getNextStartedActivity());
        assertEquals(server.url() + "/video/room-" + process, shadowOf(web).getLastLoadedUrl());
        assertEquals(sdk.getToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/finishVideo");
        assertEquals(VideoConferenceState.FinishedWithSuccess, host.await("video")[4]);
    }

    @Test
    public void eachOutcomeOfThePageReachesTheHostWithItsState() {
        Object[][] outcomes = {
                {"closeVideo", false, VideoConferenceState.ClosedByUser, null},
                {"finishVideo", true, VideoConferenceState.FinishedWithSuccess, null},
                {"notAllowed", false, VideoConferenceState.NotAllowed, Errors.PROCESS_NOT_FOUND},
                {"rejected", false, VideoConferenceState.RejectedByAgent, Errors.PROCESS_REJECTED},
                {"review", true, VideoConferenceState.SentToReview, null}};
        VideoConference.getInstance().setWebView(server.url() + "/video/");
        VideoConference.getInstance().setRoom("room");
        for (Object[] outcome : outcomes) {
            VideoConference.getInstance().start("process", host);
            WebView web = screen(shadowOf(host).getNextStartedActivity());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/" + outcome[0]);
            Object[] video = host.await("video");
            assertEquals(Arrays.asList(outcome[1], outcome[2], outcome[3]), Arrays.asList(video[0], video[4], video[5]));
        }
    }

    @Test
    public void aReplyThatIsNotJsonOrARefusedTokenRefreshAnswersTheRequestWithAnError() throws Exception {
        MockWebServer api = new MockWebServer();
        host = HostActivity.initialised(api);
        VideoConference.getInstance().setInQueue(false);
        VideoConference.getInstance().setInVideo(false);
        api.enqueue(new MockResponse().setBody("<html>"));
        sdk.startVideoConference("p1", host);
        Object[] video = host.await("video");
        assertEquals(Arrays.asList(false, Errors.INTERNAL_SERVER_ERROR), Arrays.asList(video[0], video[5]));

        HostActivity.refuseTokenRefresh(api);
        sdk.startVideoConference("p1", host);
        video = host.await("video");
        assertEquals(Arrays.asList(false, Errors.INVALID_API_TOKEN), Arrays.asList(video[0], video[5]));
        api.shutdown();
    }
}
