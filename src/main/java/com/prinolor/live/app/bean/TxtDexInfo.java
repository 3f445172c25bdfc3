package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 图文直播间内容
 */
public class TxtDexInfo {

    @SerializedName(value = "share_link")
    private String shareLink;

    @SerializedName(value = "items")
    private List<TxtItemInfo> items;

    public String getShareLink() {
        return shareLink;
    }

    /**
     * Null when the response lacks the items key, because Gson leaves the field unset.
     */
    public List<TxtItemInfo> getItems() {
        return items;
    }
}
