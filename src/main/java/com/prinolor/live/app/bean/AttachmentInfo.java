package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 图文直播条目的附件（图片、视频、音频）
 */
public class AttachmentInfo {

    /**
     * 原文件地址
     */
    @SerializedName(value = "url")
    private String url;

    /**
     * 缩略图地址
     */
    @SerializedName(value = "image_url")
    private String imageUrl;

    /**
     * 音频时长，直接显示
     */
    @SerializedName(value = "duration")
    private String duration;

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The value is kept as a String with no parsing. A missing key leaves it null.
     */
    public String getDuration() {
        return duration;
    }
}
