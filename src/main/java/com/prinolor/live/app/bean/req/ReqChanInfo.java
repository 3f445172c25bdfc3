package com.prinolor.live.app.bean.req;

import com.prinolor.live.app.annotation.ParamName;

/**
 * 频道请求参数，可带token、uid
 */
public class ReqChanInfo extends Common {

    /**
     * Null values are still sent, as empty uid and token.
     */
    @ParamName(value = "uid")
    public String userId;

    @ParamName(value = "token")
    public String userToken;
}
