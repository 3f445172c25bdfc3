// Stand-in for the Qupai recorder SDK's result reader (plain stand-in, not the SDK): reads what the
// recorder page (RecorderActivity) hands back: the video file and its thumbnail(s).
package com.duanqu.qupai.editor;

import android.content.Intent;

public class EditorResult {
    public static final String RESULT_KEY_PATH = "qupai.result.path";
    public static final String RESULT_KEY_THUMBNAIL = "qupai.result.thumbnail";

    private final Intent mData;

    public EditorResult(Intent data) {
        mData = data;
    }

    public String getPath() {
        return mData.getStringExtra(RESULT_KEY_PATH);
    }

    public String[] getThumbnail() {
        String[] thumbnail = mData.getStringArrayExtra(RESULT_KEY_THUMBNAIL);
        return thumbnail != null ? thumbnail : new String[0];
    }
}
