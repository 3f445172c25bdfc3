package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 图文直播间的一条内容
 */
public class TxtItemInfo {

    @SerializedName(value = "id")
    private int id;

    /**
     * 0 文字，1 图片，2 视频，3 音频
     */
    @SerializedName(value = "type")
    private int type;

    @SerializedName(value = "icon_url")
    private String iconUrl;

    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "content")
    private String content;

    @SerializedName(value = "time")
    private String time;

    @SerializedName(value = "attachment_info_list")
    private List<AttachmentInfo> attachmentInfoList;

    public int getId() {
        return id;
    }

    /**
     * Pick the row layout by type. Values outside 0 to 3 have no listed meaning.
     */
    public int getType() {
        return type;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    /**
     * Null when the JSON has no attachment list, so check before iterating.
     */
    public List<AttachmentInfo> getAttachmentInfoList() {
        return attachmentInfoList;
    }
}
