// Stand-in for the Qupai recorder SDK's service entry (plain stand-in, not the SDK): opens the
// recorder page (RecorderActivity) with the recorder settings; the result comes back to the
// calling activity's onActivityResult (read it with EditorResult).
package com.duanqu.qupai.android.app;

import android.app.Activity;
import android.content.Intent;

import com.duanqu.qupai.recorder.EditorCreateInfo;
import com.duanqu.qupai.recorder.RecorderActivity;

public class QupaiServiceImpl {
    private final EditorCreateInfo mEditorCreateInfo;

    private QupaiServiceImpl(EditorCreateInfo info) {
        mEditorCreateInfo = info;
    }

    public void showRecordPage(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, RecorderActivity.class);
        intent.putExtra(RecorderActivity.EXTRA_CREATE_INFO, mEditorCreateInfo);
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Builder {
        private EditorCreateInfo mEditorCreateInfo;

        public Builder setEditorCreateInfo(EditorCreateInfo info) {
            mEditorCreateInfo = info;
            return this;
        }

        public QupaiServiceImpl build() {
            return new QupaiServiceImpl(mEditorCreateInfo);
        }
    }
}
