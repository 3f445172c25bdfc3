// Stand-in for the Qupai SDK's tracking request builder (small working replacement, not the SDK):
// collects the JSON body and headers and hands them as an upload Intent to TrackService.startUp,
// which posts them at once on the calling thread (TrackService calls it from a background task).
package com.duanqu.qupai.upload;

import android.content.Intent;
import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;

public class BinaryTrackRequest {
    private final String mUploadId;
    private final String mServerUrl;
    private final Bundle mHeaders = new Bundle();
    private String mJson;
    private String mCustomUserAgent;
    private int mMaxRetries;

    public BinaryTrackRequest(String uploadId, String serverUrl) throws MalformedURLException {
        new URL(serverUrl);
        mUploadId = uploadId;
        mServerUrl = serverUrl;
    }

    public BinaryTrackRequest addHeader(String name, String value) {
        mHeaders.putString(name, value);
        return this;
    }

    public BinaryTrackRequest setJson(String json) {
        mJson = json;
        return this;
    }

    public BinaryTrackRequest setCustomUserAgent(String customUserAgent) {
        mCustomUserAgent = customUserAgent;
        return this;
    }

    public BinaryTrackRequest setMaxRetries(int maxRetries) {
        mMaxRetries = maxRetries;
        return this;
    }

    /** Posts the JSON with its headers to the server URL. */
    public void startTrack() {
        Intent intent = new Intent(TrackService.getActionUpload());
        intent.putExtra(AuthService.PARAM_ID, mUploadId);
        intent.putExtra(AuthService.PARAM_URL, mServerUrl);
        intent.putExtra(AuthService.PARAM_METHOD, "POST");
        intent.putExtra(AuthService.PARAM_CUSTOM_USER_AGENT, mCustomUserAgent);
        intent.putExtra(AuthService.PARAM_REQUEST_HEADERS, mHeaders);
        intent.putExtra(AuthService.ACTION_JSON, mJson);
        intent.putExtra(AuthService.PARAM_MAX_RETRIES, mMaxRetries);
        intent.putExtra(AuthService.REQUEST_TYPE, TrackService.getRequestType());
        TrackService.getInstance().startUp(intent);
    }
}
