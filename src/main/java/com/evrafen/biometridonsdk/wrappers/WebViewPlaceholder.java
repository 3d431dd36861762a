/*
 * Shows a video-conference web page in a fragment and turns the page's navigations into calls on a
 * host-supplied callback. The host gets an instance from newInstance, which stores the callback,
 * and must also attach an arguments bundle holding the room id, access token and base URL.
 * onCreateView reads that bundle, sets up the WebView, and loads the base URL with the room id
 * appended, sending the token as a header. Navigations whose URL contains one of five keywords
 * fire the matching callback method instead of ordinary handling.
 */
package com.evrafen.biometridonsdk.wrappers;

import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrafen.biometridonsdk.R;
import com.evrafen.biometridonsdk.interfaces.OnVideoConferenceCallback;

import java.util.HashMap;

public class WebViewPlaceholder extends Fragment {

    private String mRoomId;
    private String mWebURL;
    private String mAccessToken;

    /**
     * Set only by newInstance, so an instance made with the bare constructor has no callback when
     * a keyword URL arrives.
     */
    private OnVideoConferenceCallback mCallback;

    public WebViewPlaceholder() {
        // Required empty public constructor
    }

    /**
     * Only the callback is stored here; the caller must still call setArguments with "room_id",
     * "access_token" and "web_url" before the view is created.
     */
    public static WebViewPlaceholder newInstance(String processId, OnVideoConferenceCallback callback) {

        WebViewPlaceholder frag = new WebViewPlaceholder();
        frag.setArgs(callback);
        return frag;
    }

    private void setArgs(OnVideoConferenceCallback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_web, container,false);

        // A missing bundle makes the following getString calls throw, and a missing key leaves
        // that field null.
        Bundle bundle = this.getArguments();
        mRoomId = bundle.getString("room_id");
        mAccessToken = bundle.getString("access_token");
        mWebURL = bundle.getString("web_url");

        WebView wv = (WebView) view.findViewById(R.id.web_view);
        wv.getSettings().setJavaScriptEnabled(true);
        // Each load skips the cache and goes back to the network.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Remote debugging of the page only in a debuggable build of the app
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // PermissionRequest exists only from Lollipop on; every resource the page asks
                // for, such as camera or microphone, is granted as requested.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request.grant(request.getResources());
                }
            }
        });

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                    // Refuse pages whose certificate fails validation
                    handler.cancel();

                }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keywords are plain substring tests checked in this order, and only the first
                // match fires, so a URL containing both "rejected" and "review" reports only a
                // rejection.
                if(url.contains("closeVideo"))
                {
                    mCallback.onVideoConferenceClose();
                    // After notifying the host, the fragment's onDestroy is invoked directly, and
                    // returning false still lets the WebView load the URL itself.
                    onDestroy();
                    return false;
                }

                if(url.contains("finishVideo"))
                {
                    mCallback.onVideoConferenceFinish();
                    onDestroy();
                    return false;
                }

                if(url.contains("notAllowed"))
                {
                    mCallback.onVideoConferenceNotAllowed();
                    onDestroy();
                    return false;
                }

                if(url.contains("rejected"))
                {
                    mCallback.onVideoConferenceRejected();
                    onDestroy();
                    return false;
                }

                if(url.contains("review"))
                {
                    mCallback.onVideoConferenceReview();
                    onDestroy();
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, url);

            }
        });

        HashMap<String,String> map = new HashMap<String, String>();
        // The token is sent exactly as stored, with no scheme prefix added.
        map.put("Authorization", mAccessToken);

        // No separator is inserted, so a base URL ending in "/" plus room id "42" yields the base
        // followed directly by "42".
        wv.loadUrl(mWebURL + mRoomId, map);

        return view;
    }
}
