package com.prinolor.live.app.enums;

/**
 * 空页面的类型
 */
public enum EmptyType {
    /**
     * 网络错误
     */
    NETWORK_ERROR,
    /**
     * 没有数据
     */
    NO_DATA,
    /**
     * 网络错误，背景透明
     */
    NETWORK_ERROR_TRANSPARENT
}
