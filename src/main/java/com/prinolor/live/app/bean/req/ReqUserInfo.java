package com.prinolor.live.app.bean.req;

import com.prinolor.live.app.annotation.ParamName;

/**
 * 用户提交的信息
 */
public class ReqUserInfo extends Common {

    @ParamName(value="nick_name")
    public String nickName;

    /**
     * No annotation here, so portrait and password are sent under their field names.
     */
    public String portrait;

    @ParamName(value="mobile_phone_number")
    public String phone;

    @ParamName(value="account")
    public String account;

    public String password;

}
