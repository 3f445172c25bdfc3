package com.prinolor.live.app;

/**
 * Shared constants for the app. Every request URL below is URL_DOMAIN plus a "?service=" query
 * naming the server action, so changing URL_DOMAIN moves every endpoint at once.
 */
public interface Constants {
    int TIME_DEFAULT = 0;
    int APP_NUM = 0;
    /**
     * Boolean flags sent and read as the strings "0" and "1" rather than as Java booleans.
     */
    String FALSE = "0";
    String TRUE = "1";
    /**
     * Message codes for handler-style dispatch.
     */
    int PAGE_REFRESH = 0;// 页面刷新标志位
    int COMMENT_REFRESH = 2;
    int LIVE_RECONNECT = 3;
    int TXT_ITEM_REFRESH = 4;// 文字直播 数据刷新

    /**
     * Request codes for image pick, camera capture and crop results. They only need to be distinct
     * within one activity's result handling.
     */
    int ACTIVITY_REQUESTCODE_PICK = 0;
    int ACTIVITY_REQUESTCODE_TAKE = 1;
    int ACTIVITY_REQUESTCODE_CUTTING = 2;

    /**
     * Key under which the image source type is passed between activities.
     */
    String ACTIVITY_IMAGE_TYPE = "image_type";

    /**
     * 分享链接
     */
    String SHARE_URL = "http://live-api.example/video/attachment/index.html";// 共用的分享链接

    /**
     * 获取域名
     */
    String URL_DOMAIN = "https://live-api.example/video/";

    /**
     * 版本检测的地址
     */
    String URL_FETCH_LAST_APPINFO = URL_DOMAIN
            + "?service=Basic.GetLatestAndroidApp";

    /**
     * 检测name和pwd 的有效性
     */
    String URL_LOGIN = URL_DOMAIN + "?service=User.Login";

    /* 注册 */
    String URL_REGISTER = URL_DOMAIN + "?service=User.Register";

    /* 记者登录 */
    String URL_REPORTER_LOGIN = URL_DOMAIN
            + "?service=User.reporterLogin";

    /* 验证token是否过期 */
    String URL_CHECK_TOKEN = URL_DOMAIN + "?service=User.IsTokenExpired";

    /* 上传用户头像 */
    String URL_UPLOAD_AVATAR = URL_DOMAIN
            + "?service=User.UploadUserPortrait";

    /* 发送验证码 */
    String URL_SEND_SMS = URL_DOMAIN + "?service=User.SendSms";

    /* 核验验证码 */
    String URL_CHECK_SMS_CODE = URL_DOMAIN + "?service=User.CheckSmsCode";

    /* 修改密码 */
    String URL_CHANGE_PWD = URL_DOMAIN + "?service=User.ChangePassword";

    /* 修改昵称 */
    String URL_CHANGE_NICKNAME = URL_DOMAIN + "?service=User.ChangeNickName";

    /**
     * 首页图像的URL
     */
    String URL_FETCH_BANNERS = URL_DOMAIN
            + "?service=Basic.getBannarList";

    /**
     * 首页 推荐的URL
     */
    String URL_FETCH_RECOMMEND = URL_DOMAIN
            + "?service=Basic.getRecommendList";

    /* 首页-广告 */
    String URL_FETCH_AD = URL_DOMAIN + "?service=Basic.GetAd";

    /* 音视频直播 开始直播 */
    String URL_VIDEO_START = URL_DOMAIN + "?service=Video.Start";
    /* 音视频直播 获取当前直播状态 */
    String URL_VIDEO_STATUS = URL_DOMAIN
            + "?service=Video.GetViewStatus";
    /* 音视频直播 获取直播列表 */
    String URL_FETCH_VIDEO = URL_DOMAIN
            + "?service=Video.GetLivePageList";
    /* 音视频直播 频道列表 */
    String URL_VIDEO_CHANS = URL_DOMAIN
            + "?service=Video.GetChannelList";
    /* 音视频直播 结束直播 */
    String URL_VIDEO_CLOSE = URL_DOMAIN + "?service=Video.Stop";
    /* 获取预约的url */
    String URL_FETCH_LIVE_APPOINTMENT_LIST = URL_DOMAIN
            + "?service=Video.GetSubscribedChannels";
    /* 获取未预约的url */
    String URL_FETCH_LIVE_UNAPPOINTMENT_LIST = URL_DOMAIN
            + "?service=Video.GetNotSubscribedChannels";
    /* 预约 */
    String URL_LIVE_APPOINTMENT_ADD = URL_DOMAIN
            + "?service=Video.SubscribeChannel";
    /* 取消预约 */
    String URL_LIVE_APPOINTMENT_REMOVE = URL_DOMAIN
            + "?service=Video.UnsubscribeChannel";
    /* 赞 */
    String URL_VIDEO_PRAISE = URL_DOMAIN + "?service=Video.Praise";
    /* 取消 赞 */
    String URL_VIDEO_UNPRAISE = URL_DOMAIN + "?service=Video.Unpraise";

    /* 频道详情 */
    String URL_VIDEO_DETAIL = URL_DOMAIN
            + "?service=Video.getChannelInfoById";
    /* 上传图片 */
    String URL_TXT_UPLOAD_BITMAP = URL_DOMAIN
            + "?service=Basic.UploadPicture";
    /* 文字直播 开始直播 */
    String URL_TXT_START = URL_DOMAIN + "?service=Video.roomStart";
    /* 文字直播 拉新 */
    String URL_TXT_LIST = URL_DOMAIN + "?service=Video.GetRoomContent";
    /* 文字直播 切换房间 */
    String URL_TXT_CHANS = URL_DOMAIN
            + "?service=Video.getRoomChannelList";
    /* 文字直播 提交内容 */
    String URL_TXT_SUBMIT = URL_DOMAIN
            + "?service=Video.CommitRoomContent";
    /* 文字直播 删除条目 */
    String URL_TXT_REMOVE_ITEM = URL_DOMAIN
            + "?service=Video.DeleteRoomContent";
    /* 文字直播 结束直播 */
    String URL_TXT_CLOSE = URL_DOMAIN + "?service=Video.roomStop";
    /* 文字直播 搜索关键字 */
    String URL_SEARCH_TXT = URL_DOMAIN + "?service=Basic.SearchRoom";
    /* 音视频直播 搜索关键字 */
    String URL_SEARCH_VIDEO = URL_DOMAIN
            + "?service=Basic.SearchVideo";
    /* 图/文详情-标记已经读 */
    String URL_REPORT_READ_ADD = URL_DOMAIN
            + "?service=Read.IncreaseViewNum";
    /* 图/文详情-标记已经分享 */
    String URL_REPORT_SHARE_ADD = URL_DOMAIN
            + "?service=Read.IncreaseShareNum";
    /* 图/文详情-添加收藏 */
    String URL_ARTICLE_COLLECT_ADD = URL_DOMAIN
            + "?service=Read.Collect";
    /* 图/文详情-添加点赞 */
    String URL_ARTICLE_PRAISE_ADD = URL_DOMAIN
            + "?service=Read.Like";
    /* 图/文详情-取消点赞 */
    String URL_ARTICLE_PRAISE_REMOVE = URL_DOMAIN
            + "?service=Read.Unlike";
    /* 图/文详情-获取文章信息 */
    String URL_FETCH_ARTICLE_DETAILS = URL_DOMAIN
            + "?service=Read.GetArticleStatistics";
    /* 图/文详情-获取评论列表 */
    String URL_FETCH_COMMENT_LIST = URL_DOMAIN
            + "?service=Read.GetCommentList";
    /* 图/文详情-提交评论 */
    String URL_SUBMIT_COMMENT = URL_DOMAIN
            + "?service=Read.CommitComment";
    /* 头部 搜索 */
    String URL_FETCH_ARTICLE_SEARCH = URL_DOMAIN
            + "?service=Basic.SearchArticle";

    /**
     * 获取我的收藏列表
     */
    String URL_FETCH_COLLECT_ARTICLE_LIST = URL_DOMAIN
            + "?service=Read.GetFavoriteList";

    /* 删除我的收藏列表 */
    String URL_DELETE_COLLECT_ARTICLE_LIST = URL_DOMAIN
            + "?service=Read.BatchDiscard";

    /**
     * 提交评论
     */
    String URL_COMMENT_SEND = URL_DOMAIN
            + "?service=Basic.CommitChannelComment";
    /**
     * Fetches the channel comments posted through URL_COMMENT_SEND.
     */
    String URL_COMMENT_LIST = URL_DOMAIN
            + "?service=Basic.GetChannelComment";
    /**
     * Reports a channel comment.
     */
    String URL_COMMENT_REPORT = URL_DOMAIN
            + "?service=Basic.ReportChannelComment";

    /**
     * Asks the server where a file for text live content should be uploaded.
     */
    String URL_TXT_GET_UPLOAD_PATH = URL_DOMAIN + "?service=File.GetUploadPath";
    /* 直播 离开时减少在线观看人数 */
    String URL_REPORT_LEAVE = URL_DOMAIN
            + "?service=Video.DecreaseOnlineWatchPeople";
}
