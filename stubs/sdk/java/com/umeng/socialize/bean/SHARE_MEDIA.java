// Stand-in for the Umeng share SDK's platform enum (plain stand-in, not the SDK): the platforms ShareDialog offers.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA,
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE
}
