package com.prinolor.live.app.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 字符串为null或长度为0
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as not empty.
        return str == null || str.length() == 0;
    }
}
