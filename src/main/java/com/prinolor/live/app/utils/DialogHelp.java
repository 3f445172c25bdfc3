package com.prinolor.live.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 对话框工具
 */
public class DialogHelp {

    /**
     * 举报评论的确认对话框，显示评论内容，确认后回调onClickListener
     */
    public static AlertDialog.Builder getReportDialog(Context context, String content,
                                                      DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("举报该评论？");
        builder.setMessage(content);
        builder.setPositiveButton("举报", onClickListener);
        // A null listener lets cancel close the dialog without a callback.
        builder.setNegativeButton("取消", null);
        // Returns the builder, not a dialog; the caller shows it.
        return builder;
    }
}
