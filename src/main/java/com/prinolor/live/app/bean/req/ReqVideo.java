package com.prinolor.live.app.bean.req;

import com.prinolor.live.app.annotation.ParamName;

/**
 * 视频频道请求参数
 */
public class ReqVideo extends Common {

    @ParamName(value = "chan_id")
    public int chanId;

    /**
     * Renamed on the request: userId is sent as uid and userToken as token.
     */
    @ParamName(value = "uid")
    public String userId;

    @ParamName(value = "token")
    public String userToken;

    public void setChanId(int chanId) {
        this.chanId = chanId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }
}
