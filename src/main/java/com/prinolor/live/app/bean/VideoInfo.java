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

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getActiveNum() {
        return activeNum;
    }

    public void setActiveNum(String activeNum) {
        this.activeNum = activeNum;
    }

    public String getTotalWatchNum() {
        return totalWatchNum;
    }

    public void setTotalWatchNum(String totalWatchNum) {
        this.totalWatchNum = totalWatchNum;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
