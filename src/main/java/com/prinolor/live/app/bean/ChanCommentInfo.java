package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Channel comment page as sent by the server; counts and time are kept as the raw strings
 * received.
 */
public class ChanCommentInfo {

    @SerializedName(value = "last_time")
    private String lastTime;

    @SerializedName(value = "active_num")
    private String activeNum;

    @SerializedName(value = "total_watch_num")
    private String totalWatchNum;

    /**
     * Stays null when the response has no comment_info key, so check before iterating.
     */
    @SerializedName(value = "comment_info")
    private List<PostInfo> postInfos;


    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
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


    public List<PostInfo> getPostInfos() {
        return postInfos;
    }

    public void setPostInfos(List<PostInfo> postInfos) {
        this.postInfos = postInfos;
    }

}
