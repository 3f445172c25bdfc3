package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 视频频道详情
 */
public class VideoDesInfo {

    /**
     * 1 表示已点赞
     */
    @SerializedName(value = "praise")
    private int praise;

    @SerializedName(value = "share_link")
    private String shareLink;

    @SerializedName(value = "views")
    private List<ViewInfo> views;

    /**
     * Compare with 1. Any other value, including 0 from a missing field, means not praised.
     */
    public int getPraise() {
        return praise;
    }

    public String getShareLink() {
        return shareLink;
    }

    public List<ViewInfo> getViews() {
        return views;
    }
}
