/*
 * Keeps one realtime socket subscription for the current process channel and passes its events to
 * the app. initPusher reconnects and subscribes when the channel name changes, and binds listeners
 * when the step's event list changes; each event payload is parsed as JSON and forwarded to the
 * stored OnProcessCallback. A video-conference token event also fills the VideoConference
 * singleton so a call can start. setPusherKey should run first, since subscribe builds the client
 * from that key.
 */
package com.evrafen.biometridonsdk.wrappers;

import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.util.HttpAuthorizer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OnPusher {

    private static final OnPusher INSTANCE = new OnPusher();

    private OnProcessCallback mProcessCallback;

    /**
     * Starts empty, so the first initPusher with a non-empty name always subscribes.
     */
    private String mChannelName = "";

    private String mToken;

    private String mPusherKey;

    private String[] mEvents = new String[0];

    private Channel channel;

    private Pusher mPusher;

    public static OnPusher getInstance() {
         return INSTANCE;
    }

    public void setPusherKey(String pusherKey) {
        mPusherKey = pusherKey;
    }

    public void initPusher(@NonNull OnProcessCallback processCallback,
                           @NonNull String token,
                           @NonNull String channelName,
                           boolean isPrivate,
                           @NonNull StepType stepType) {

        if (!BiometridOn.getInstance().isPusherAllowed()) {
            return;
        }
        mProcessCallback = processCallback;
        // Stored before subscribe runs, which sends it as the Authorization header of the channel
        // auth request.
        mToken = token;
        if (!mChannelName.equals(channelName)) {
            mChannelName = channelName;
            // Clearing the bound events makes the check below fail for any non-empty list, so the
            // new channel gets listeners even when the step has not changed.
            mEvents = new String[0];
            subscribe();
        }
        if (!Arrays.equals(mEvents, stepType.getEvents())) {
            mEvents = stepType.getEvents();

            if (mEvents != null) {
                setPusher(isPrivate);
            }
        }
    }

    private void subscribe() {

        HttpAuthorizer authorise = new HttpAuthorizer(BiometridOn.getInstance().getRestApiURL() + "/sockets/auth/client");
        Map<String, String> map = new HashMap<>();
        map.put("Authorization", mToken);
        authorise.setHeaders(map);
        PusherOptions options = new PusherOptions().setAuthorizer(authorise).setCluster("eu");
        if (BiometridOn.getInstance().getSocketHost() != null) {
            // Plain ws only beside a plain http API; with https, the socket is encrypted too
            options.setHost(BiometridOn.getInstance().getSocketHost()).setWsPort(BiometridOn.getInstance().getSocketPort())
                    .setWssPort(BiometridOn.getInstance().getSocketPort()).setEncrypted(BiometridOn.getInstance().getRestApiURL().startsWith("https:"));
        }

        // Only one client stays connected: the previous one is closed before a new one is built.
        if (mPusher != null) {
            mPusher.disconnect();
        }
        mPusher = new Pusher(mPusherKey, options);
        mPusher.connect();
        // Private channels are authorized through the HttpAuthorizer above, and the Pusher client
        // expects their names to start with private-.
        String channel_name = "private-" + mChannelName;
        channel = mPusher.subscribePrivate(channel_name);
    }

    private void setPusher(boolean isPrivate) {

        // Listeners are bound only when isPrivate is true; otherwise mEvents is already updated
        // but nothing listens.
        if (isPrivate) {
            for (String event : mEvents) {
                channel.bind(event, new PrivateChannelEventListener() {
                    @Override
                    public void onSubscriptionSucceeded(String channelName) {
                    }

                    @Override
                    public void onEvent(String channelName, String eventName, String data) {

                        try {
                            // Invalid JSON, or a token event that has room but no url, throws
                            // JSONException; it is only printed and the app gets no callback.
                            JSONObject jsonData = new JSONObject(data);
                            if(eventName.equals("videoconference-token") && jsonData.has("room")){
                                VideoConference.getInstance().setInQueue(true);
                                VideoConference.getInstance().setInVideo(true);
                                VideoConference.getInstance().setWebView(jsonData.getString("url"));
                                VideoConference.getInstance().setRoom(jsonData.getString("room"));
                            }
                            if(mProcessCallback != null)
                            mProcessCallback.onPusherEventsCallback(channelName, eventName, jsonData, null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAuthenticationFailure(String message, Exception e) {
                    }
                });
            }
        }
    }

    /**
     * False until subscribe has created the channel and the server has confirmed the subscription.
     */
    public boolean isSubscribed(){
        return channel != null && channel.isSubscribed();
    }
}
