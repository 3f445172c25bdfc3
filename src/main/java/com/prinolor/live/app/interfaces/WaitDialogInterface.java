package com.prinolor.live.app.interfaces;

import android.app.ProgressDialog;

/**
 * Shows and hides a wait dialog; each show returns the dialog it shows.
 */
public interface WaitDialogInterface {
    /**
     * 显示一个等待的对话框
     */
    ProgressDialog showWaitDialog();

    ProgressDialog showWaitDialog(int resId);

    ProgressDialog showWaitDialog(String message);

    void hideWaitDialog();
}
