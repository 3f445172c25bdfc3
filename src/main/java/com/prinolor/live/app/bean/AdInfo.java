package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 启动页广告
 */
public class AdInfo {

    @SerializedName(value = "img_url")
    private String imgUrl;

    @SerializedName(value = "link_url")
    private String linkUrl;

    /**
     * The getter names keep the JSON key spelling, while the fields use camel case.
     */
    public String getImg_url() {
        return imgUrl;
    }

    public String getLink_url() {
        return linkUrl;
    }
}
