// Stand-in for the Qupai SDK's multipart request builder (small working replacement, not the SDK):
// collects the form and hands it as an upload Intent to AuthService.startUp, which posts it at once
// on the calling thread (AuthService.startAuth calls it from a background task).
package com.duanqu.qupai.upload;

import android.content.Intent;
import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;

public class MultipartUploadRequest {
    private final String mUploadId;
    private final String mServerUrl;
    private final Bundle mParameters = new Bundle();
    private String mCustomUserAgent;
    private int mMaxRetries;

    public MultipartUploadRequest(String uploadId, String serverUrl) throws MalformedURLException {
        new URL(serverUrl);
        mUploadId = uploadId;
        mServerUrl = serverUrl;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        mParameters.putString(name, value);
        return this;
    }

    public MultipartUploadRequest setCustomUserAgent(String customUserAgent) {
        mCustomUserAgent = customUserAgent;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        mMaxRetries = maxRetries;
        return this;
    }

    /** Posts the form to the server URL; AuthService gets onAuthComplte or onAuthError. */
    public void startAuth() {
        Intent intent = new Intent(AuthService.getActionUpload());
        intent.putExtra(AuthService.PARAM_ID, mUploadId);
        intent.putExtra(AuthService.PARAM_URL, mServerUrl);
        intent.putExtra(AuthService.PARAM_METHOD, "POST");
        intent.putExtra(AuthService.PARAM_CUSTOM_USER_AGENT, mCustomUserAgent);
        intent.putExtra(AuthService.PARAM_REQUEST_PARAMETERS, mParameters);
        intent.putExtra(AuthService.PARAM_MAX_RETRIES, mMaxRetries);
        intent.putExtra(AuthService.REQUEST_TYPE, AuthService.getRequestType());
        AuthService.getInstance().startUp(intent);
    }
}
