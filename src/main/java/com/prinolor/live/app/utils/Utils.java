package com.prinolor.live.app.utils;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * 通用工具
 */
public class Utils {

    /**
     * 大陆手机号：1开头，第二位3-9，共11位
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean checkPhone(String phone) {
        return phone != null && PHONE_PATTERN.matcher(phone).matches();
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at
        // density 2.75 gives 28.
        return (int) (dpValue * scale + 0.5f);
    }
}
