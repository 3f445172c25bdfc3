package com.prinolor.live.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 登录用户信息
 */
public class UserInfo {

    @SerializedName(value = "uid")
    private String uid;

    @SerializedName(value = "token")
    private String token;

    @SerializedName(value = "nick_name")
    private String nickName;

    @SerializedName(value = "portrait")
    private String portrait;

    @SerializedName(value = "mobile_phone_number")
    private String phone;

    public String getUid() {
        return uid;
    }

    /**
     * Sent with uid on requests that need login. A token-error response logs the user out.
     */
    public String getToken() {
        return token;
    }

    public String getNickName() {
        return nickName;
    }

    /**
     * Only the nick name and portrait have setters, so profile edits update the cached user in
     * place.
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getPhone() {
        return phone;
    }
}
