package com.prinolor.live.app.ui;

import android.view.View;

import com.prinolor.live.app.enums.EmptyType;

/**
 * 空数据视图的显示和隐藏，BaseActivity 和 BaseFragment 共用；emptyLayout 为 null（界面没有空数据视图）时不做任何事
 */
public class EmptyViewHelper {

    public static void show(EmptyLayout emptyLayout, EmptyType type) {
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
            // Called on every show, so a layout that is already visible can switch from one empty
            // type to another.
            emptyLayout.setCurrentType(type);
        }
    }

    public static void hide(EmptyLayout emptyLayout) {
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }
    }
}
