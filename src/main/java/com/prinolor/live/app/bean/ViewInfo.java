package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Playback details for one video; Gson fills fields by their SerializedName keys.
 */
public class ViewInfo {

    /**
     * No SerializedName here, so the JSON key must be exactly vid.
     */
    private String vid;

    /**
     * A missing numeric key leaves 0, so absence cannot be told apart from a real zero.
     */
    @SerializedName(value = "view_code")
    private int viewCode;

    @SerializedName(value = "total_time")
    private int totalTime;

    @SerializedName(value = "play_list")
    private List<PlayInfo> playInfos;

    @SerializedName(value = "play_url")
    private String playUrl;

    @SerializedName(value = "view_name")
    private String viewName;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public int getViewCode() {
        return viewCode;
    }

    public void setViewCode(int viewCode) {
        this.viewCode = viewCode;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public List<PlayInfo> getPlayInfos() {
        return playInfos;
    }

    public void setPlayInfos(List<PlayInfo> playInfos) {
        this.playInfos = playInfos;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }
}
