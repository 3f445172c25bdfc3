// Stand-in for the Qupai SDK's multipart upload task (small working replacement, not the SDK): posts
// the Intent's parameters (Bundle PARAM_REQUEST_PARAMETERS) and files (Bundle PARAM_FILES: part name ->
// file path) as multipart/form-data and reports to AuthService: a 2xx answer to onAuthComplte, any
// other answer or no answer to onAuthError.
package com.duanqu.qupai.upload;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class MultipartUploadTask extends HttpUploadTask {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String mBoundary = "----QupaiFormBoundary" + System.currentTimeMillis();
    private final Bundle mParameters;
    private final Bundle mFiles;

    public MultipartUploadTask(AuthService service, Intent intent) {
        super(service, intent);
        Bundle parameters = intent.getBundleExtra(AuthService.PARAM_REQUEST_PARAMETERS);
        mParameters = parameters != null ? parameters : new Bundle();
        Bundle files = intent.getBundleExtra(AuthService.PARAM_FILES);
        mFiles = files != null ? files : new Bundle();
    }

    @Override
    protected String getContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    protected void writeBody(OutputStream out) throws IOException {
        for (String name : mParameters.keySet()) {
            String value = mParameters.getString(name);
            out.write(("--" + mBoundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                    + (value != null ? value : "") + "\r\n").getBytes(UTF8));
        }
        for (String name : mFiles.keySet()) {
            File file = new File(mFiles.getString(name));
            out.write(("--" + mBoundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF8));
            InputStream in = new FileInputStream(file);
            try {
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes(UTF8));
        }
        out.write(("--" + mBoundary + "--\r\n").getBytes(UTF8));
    }

    @Override
    protected void onServerResponse(int code, String body) {
        if (code >= 200 && code < 300) {
            service.onAuthComplte(code, body);
        } else {
            service.onAuthError(code, body);
        }
    }

    @Override
    protected void onFailure(IOException e) {
        service.onAuthError(-1, String.valueOf(e.getMessage()));
    }
}
