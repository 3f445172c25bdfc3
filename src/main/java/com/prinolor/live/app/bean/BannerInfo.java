package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 首页轮播广告
 */
public class BannerInfo {

    /**
     * 文章id或频道id
     */
    @SerializedName(value = "id")
    private int id;

    /**
     * 0 文章，1 直播，2 回放，3 图文直播，4 图文回放
     */
    @SerializedName(value = "type")
    private int type;

    @SerializedName(value = "title")
    private String title;

    @SerializedName(value = "content_url")
    private String contentUrl;

    @SerializedName(value = "image_url")
    private String imageUrl;

    /**
     * Read id together with getType(): type 0 makes it an article id, and types 1 to 4 make it a
     * channel id.
     */
    public int getId() {
        return id;
    }

    /**
     * Values outside 0 to 4 have no listed meaning.
     */
    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
