package com.prinolor.live.app.bean.req;

import com.prinolor.live.app.annotation.ParamName;

/**
 * 图文直播间请求参数：频道列表、开始/停止直播、拉取内容
 */
public class ReqTxtInfo extends Common {

    @ParamName(value = "chan_id")
    public int chanId;

    @ParamName(value = "uid")
    public String userId;

    @ParamName(value = "token")
    public String userToken;

    public int size;

    /**
     * 排序 desc 或 asc
     */
    public String sort;

    @ParamName(value = "from_id")
    public int fromId;

    @ParamName(value = "to_id")
    public int toId;

    /**
     * Only chanId and userToken have setters. The other fields are assigned directly and default
     * to 0 or null.
     */
    public void setChanId(int chanId) {
        this.chanId = chanId;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }
}
