package com.prinolor.live.app.bean.req;

import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.Constants;
import com.prinolor.live.app.annotation.ParamName;
import com.prinolor.live.app.utils.Base64;
import com.prinolor.live.app.utils.TDevice;

/**
 * Parameters every request carries; subclasses add public fields, which generateBuilder picks up
 * by reflection.
 */
public class Common {

    @ParamName("t")
    public String timestamp;

    @ParamName("os_version")
    public String osVersion;

    public String uuid;
    public String os;
    public int app;
    public String sign;

    public Common() {
        String time = String.valueOf(System.currentTimeMillis());
        this.app = Constants.APP_NUM;
        // sign comes from the same time string sent as t, so both must share one value.
        this.sign = Base64.getMD5(time + "YOUR_SIGN_SALT");
        this.timestamp = time;
        this.os = "android";
        this.uuid = AppContext.uuId;
        this.osVersion = TDevice.getOSVersion();
    }
}
