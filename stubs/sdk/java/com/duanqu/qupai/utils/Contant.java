// Stand-in for the Qupai SDK's shared constants (small working replacement, not the SDK): the app
// key, space and secret that AuthService.startAuth keeps for the tracking requests.
package com.duanqu.qupai.utils;

public class Contant {
    public static String appkey;
    public static String space;
    public static String appSecret;
}
