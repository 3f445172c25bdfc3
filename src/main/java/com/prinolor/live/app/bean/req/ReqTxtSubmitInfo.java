package com.prinolor.live.app.bean.req;

import com.prinolor.live.app.annotation.ParamName;

/**
 * 图文直播发布内容请求参数
 */
public class ReqTxtSubmitInfo extends Common {

    public String token;

    /**
     * The field is called userId, but it is sent under the name uid.
     */
    @ParamName(value = "uid")
    public String userId;

    @ParamName(value = "chan_id")
    public int chanId;

    public String content;

    /**
     * 0 文字，1 图片，2 视频，3 音频
     */
    public int type;

    /**
     * 附件个数，服务器据此生成上传路径
     */
    public int num;
}
