// Stand-in for the Qupai SDK's tracking upload task (small working replacement, not the SDK): posts
// the Intent's JSON (extra AuthService.ACTION_JSON) with its headers and reports the answer to
// TrackService (onTrackComplte for 2xx, onTrackError otherwise).
package com.duanqu.qupai.upload;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class BinaryTrackTask extends HttpUploadTask {
    private final String mJson;

    public BinaryTrackTask(AuthService service, Intent intent) {
        super(service, intent);
        mJson = intent.getStringExtra(AuthService.ACTION_JSON);
    }

    @Override
    protected String getContentType() {
        return "application/json; charset=UTF-8";
    }

    @Override
    protected void writeBody(OutputStream out) throws IOException {
        if (mJson != null) {
            out.write(mJson.getBytes(Charset.forName("UTF-8")));
        }
    }

    @Override
    protected void onServerResponse(int code, String body) {
        if (code >= 200 && code < 300) {
            TrackService.getInstance().onTrackComplte(code, body);
        } else {
            TrackService.getInstance().onTrackError(code, body);
        }
    }

    @Override
    protected void onFailure(IOException e) {
        TrackService.getInstance().onTrackError(-1, String.valueOf(e.getMessage()));
    }
}
