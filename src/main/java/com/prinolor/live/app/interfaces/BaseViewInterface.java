package com.prinolor.live.app.interfaces;

import android.view.View;

/**
 * 初始化操作
 */
public interface BaseViewInterface extends View.OnClickListener {
    /**
     * 初始化View
     */
    void initView();

    /**
     * 初始化Data
     */
    void initData();
}
