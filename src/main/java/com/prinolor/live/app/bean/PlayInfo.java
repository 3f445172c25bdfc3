package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 回放视角中的一段视频
 */
public class PlayInfo {

    @SerializedName(value = "play_url")
    private String playUrl;

    /**
     * 时长，服务器下发为秒，VideoEngine解析后换算为毫秒
     */
    @SerializedName(value = "duration")
    private int duration;

    public String getPlayUrl() {
        return playUrl;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * The setter lets the parser swap seconds for milliseconds; for example, 90 becomes 90000.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }
}
