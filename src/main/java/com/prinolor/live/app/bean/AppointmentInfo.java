package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 预约频道
 */
public class AppointmentInfo {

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

    @SerializedName(value = "sub_num")
    private int subNum;

    @SerializedName(value = "active_num")
    private String activeNum;

    @SerializedName(value = "image_url")
    private String imageUrl;

    public String getChanId() {
        return chanId;
    }

    public void setChanId(String chanId) {
        this.chanId = chanId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSubNum() {
        return subNum;
    }

    public void setSubNum(int subNum) {
        this.subNum = subNum;
    }

    public String getActiveNum() {
        return activeNum;
    }

    public void setActiveNum(String activeNum) {
        this.activeNum = activeNum;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
