package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 最新安卓版本信息
 */
public class AppInfo {

    /**
     * Filled from JSON by Gson through the serialized names below.
     */
    @SerializedName(value = "version_code")
    private int versionCode;

    @SerializedName(value = "version_name")
    private String versionName;

    @SerializedName(value = "download_url")
    private String downloadUrl;
}
