// Stand-in for the Qupai SDK's upload task base (small working replacement, not the SDK): sends the
// request an upload Intent describes (AuthService's PARAM_* extras: url, method, user agent, headers
// as a Bundle, retries) over HttpURLConnection (the JVM proxy settings apply) and hands the answer or
// the failure to the subclass. The subclass writes the body.
package com.duanqu.qupai.upload;

import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HttpUploadTask implements Runnable {
    private static final int TIMEOUT_MS = 15000;

    protected final AuthService service;
    private final String mUrl;
    private final String mMethod;
    private final String mCustomUserAgent;
    private final Bundle mRequestHeaders;
    private final int mMaxRetries;

    HttpUploadTask(AuthService service, Intent intent) {
        this.service = service;
        mUrl = intent.getStringExtra(AuthService.PARAM_URL);
        String method = intent.getStringExtra(AuthService.PARAM_METHOD);
        mMethod = method != null ? method : "POST";
        mCustomUserAgent = intent.getStringExtra(AuthService.PARAM_CUSTOM_USER_AGENT);
        Bundle headers = intent.getBundleExtra(AuthService.PARAM_REQUEST_HEADERS);
        mRequestHeaders = headers != null ? headers : new Bundle();
        mMaxRetries = intent.getIntExtra(AuthService.PARAM_MAX_RETRIES, 0);
    }

    @Override
    public void run() {
        int attempt = 0;
        while (true) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod(mMethod);
                if (mCustomUserAgent != null) {
                    conn.setRequestProperty("User-Agent", mCustomUserAgent);
                }
                for (String name : mRequestHeaders.keySet()) {
                    conn.setRequestProperty(name, mRequestHeaders.getString(name));
                }
                conn.setRequestProperty("Content-Type", getContentType());
                OutputStream out = conn.getOutputStream();
                try {
                    writeBody(out);
                } finally {
                    out.close();
                }
                int code = conn.getResponseCode();
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String body = in != null ? readAll(in) : "";
                onServerResponse(code, body);
                return;
            } catch (IOException e) {
                if (attempt >= mMaxRetries) {
                    onFailure(e);
                    return;
                }
                attempt++;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    protected abstract String getContentType();

    protected abstract void writeBody(OutputStream out) throws IOException;

    /** The server answered (any HTTP status). */
    protected abstract void onServerResponse(int code, String body);

    /** No answer after all retries. */
    protected abstract void onFailure(IOException e);

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
