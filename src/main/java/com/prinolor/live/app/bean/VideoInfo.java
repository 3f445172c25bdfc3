package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 视频直播或图文直播间
 */
public class VideoInfo {

    /**
     * 频道id
     */
    @SerializedName(value = "id")
    private int id;

    /**
     * 视频：0 回播，1 直播；图文：3 直播中
     */
    @SerializedName(value = "type")
    private int type;

    @SerializedName(value = "title")
    private String title;

    @SerializedName(value = "active_num")
    private String activeNum;

    @SerializedName(value = "total_watch_num")
    private String totalWatchNum;

    @SerializedName(value = "image_url")
    private String imageUrl;

    public int getId() {
        return id;
    }

    /**
     * The same number means different things by channel kind: 0 or 1 for video, and 3 for a live
     * text channel. Check the kind first.
     */
    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getActiveNum() {
        return activeNum;
    }

    public String getTotalWatchNum() {
        return totalWatchNum;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
