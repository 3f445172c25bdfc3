package com.prinolor.live.app.interfaces;

import android.view.View;

/**
 * 初始化操作
 */
public interface BaseFragmentInterface {
    /**
     * 初始化View
     * @param view 根View
     */
    void initView(View view);

    /**
     * 初始化Data
     */
    void initData();
}
