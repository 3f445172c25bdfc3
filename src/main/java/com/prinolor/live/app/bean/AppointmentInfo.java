package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 预约频道
 */
public class AppointmentInfo {

    /**
     * The channel id is a string here, unlike the int ids in VideoInfo and BannerInfo.
     */
    @SerializedName(value = "chan_id")
    private String chanId;

    /**
     * 频道类型，1 视频直播，2 图文直播
     */
    @SerializedName(value = "type")
    private int type;

    /**
     * 直播状态，1 未播，2 直播中，3 已结束
     */
    @SerializedName(value = "status")
    private int status;

    @SerializedName(value = "title")
    private String title;

    /**
     * sub_num is numeric, while active_num arrives as a string and is passed on unchanged.
     */
    @SerializedName(value = "sub_num")
    private int subNum;

    @SerializedName(value = "active_num")
    private String activeNum;

    @SerializedName(value = "image_url")
    private String imageUrl;

    public String getChanId() {
        return chanId;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public int getSubNum() {
        return subNum;
    }

    public String getActiveNum() {
        return activeNum;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
