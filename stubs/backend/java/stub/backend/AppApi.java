/*
 * Stand-in for the app's own server API (http://api.example/video/?service=... and
 * http://api.live.example/video/?service=...): one method per service the engines call, with the
 * form fields the engines and request beans send and the keys the engines and beans read. Each
 * answer is the "data" object of the envelope {"ret":200,"data":{"code":N,...}}.
 * Codes: 0 ok, 9 uid/token not of a logged-in user, 3 not allowed, 2 live/room over, 4 bad or unknown
 * argument, 1 refused for the service's own reason (wrong password, already done, muted, ...).
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class AppApi {

    static final int OK = 0;
    static final int REFUSED = 1;
    static final int FINISHED = 2;
    static final int NOT_ALLOWED = 3;
    static final int BAD_ARGUMENT = 4;
    static final int TOKEN_ERROR = 9;

    /** SendSms: the option VerifyPhoneActivity sends for a new account. */
    static final String SMS_OPTION_REGISTER = "1";
    static final long SMS_INTERVAL_MS = 60 * 1000L;
    static final long SMS_VALID_MS = 10 * 60 * 1000L;
    static final int DEFAULT_PAGE_SIZE = 20;

    private final Store mStore;
    private final FileStore mFiles;
    private final SecureRandom mRandom = new SecureRandom();

    AppApi(Store store, FileStore files) {
        mStore = store;
        mFiles = files;
    }

    /** Runs one service; null when there is no such service. */
    JsonObject call(String service, Map<String, String> p) {
        switch (service) {
            case "User.Register":
                return register(p);
            case "User.Login":
                return login(p, false);
            case "User.reporterLogin":
                return login(p, true);
            case "User.IsTokenExpired":
                return isTokenExpired(p);
            case "User.SendSms":
                return sendSms(p);
            case "User.CheckSmsCode":
                return checkSmsCode(p);
            case "User.ChangePassword":
                return changePassword(p);
            case "User.ChangeNickName":
                return changeNickName(p);
            case "User.UploadUserPortrait":
                return uploadUserPortrait(p);
            case "Basic.GetAd":
                return getAd();
            case "Basic.getBannarList":
                return getBannarList();
            case "Basic.getRecommendList":
                return getRecommendList(p);
            case "Basic.GetLatestAndroidApp":
                return getLatestAndroidApp();
            case "Basic.SearchVideo":
                return searchChannels(p, Store.KIND_VIDEO, "video_list");
            case "Basic.SearchRoom":
                return searchChannels(p, Store.KIND_ROOM, "room_list");
            case "Basic.SearchArticle":
                return searchArticle(p);
            case "Basic.UploadPicture":
                return uploadPicture(p);
            case "Basic.CommitChannelComment":
                return commitChannelComment(p);
            case "Basic.GetChannelComment":
                return getChannelComment(p);
            case "Basic.ReportChannelComment":
                return reportChannelComment(p);
            case "Video.GetChannelList":
                return getChannelList(p);
            case "Video.Start":
                return videoStart(p);
            case "Video.Stop":
                return videoStop(p);
            case "Video.GetViewStatus":
                return getViewStatus(p);
            case "Video.GetLivePageList":
                return getLivePageList(p);
            case "Video.getChannelInfoById":
                return getChannelInfoById(p);
            case "Video.GetSubscribedChannels":
                return getSubscribedChannels(p);
            case "Video.GetNotSubscribedChannels":
                return getNotSubscribedChannels(p);
            case "Video.SubscribeChannel":
                return subscribeChannel(p);
            case "Video.UnsubscribeChannel":
                return unsubscribeChannel(p);
            case "Video.Praise":
                return praise(p, true);
            case "Video.Unpraise":
                return praise(p, false);
            case "Video.getRoomChannelList":
                return getRoomChannelList(p);
            case "Video.roomStart":
                return roomStart(p);
            case "Video.roomStop":
                return roomStop(p);
            case "Video.GetRoomContent":
                return getRoomContent(p);
            case "Video.CommitRoomContent":
                return commitRoomContent(p);
            case "Video.DeleteRoomContent":
                return deleteRoomContent(p);
            case "Video.DecreaseOnlineWatchPeople":
                return decreaseOnlineWatchPeople(p);
            case "Read.IncreaseViewNum":
                return increaseArticleNum(p, true);
            case "Read.IncreaseShareNum":
                return increaseArticleNum(p, false);
            case "Read.Like":
                return like(p, true);
            case "Read.Unlike":
                return like(p, false);
            case "Read.Collect":
                return collect(p);
            case "Read.BatchDiscard":
                return batchDiscard(p);
            case "Read.GetArticleStatistics":
                return getArticleStatistics(p);
            case "Read.GetCommentList":
                return getCommentList(p);
            case "Read.CommitComment":
                return commitComment(p);
            case "Read.GetFavoriteList":
                return getFavoriteList(p);
            case "File.GetUploadPath":
                return getUploadPath(p);
            default:
                return null;
        }
    }

    // ---- helpers ----

    private static JsonObject code(int code) {
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        return data;
    }

    private static String str(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v.trim();
    }

    private static int num(Map<String, String> p, String name, int def) {
        try {
            return Integer.parseInt(str(p, name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean isPhone(String phone) {
        return phone.matches("1\\d{10}");
    }

    private String newToken() {
        byte[] b = new byte[16];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** The caller named by uid + token, or null. */
    private Store.User authed(Map<String, String> p) {
        return mStore.authed(str(p, "uid"), str(p, "token"));
    }

    /** Where uid is optional: true when a uid is sent that is not backed by its token. */
    private boolean badOptionalLogin(Map<String, String> p) {
        return str(p, "uid").length() > 0 && authed(p) == null;
    }

    private static String watcherOf(Map<String, String> p) {
        String uuid = str(p, "uuid");
        return uuid.length() > 0 ? uuid : "anonymous";
    }

    private static <T> List<T> page(List<T> all, int currentPage, int size) {
        int from = Math.max(0, currentPage) * size;
        if (from >= all.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static int pageSize(Map<String, String> p) {
        int size = num(p, "size", DEFAULT_PAGE_SIZE);
        return size > 0 ? size : DEFAULT_PAGE_SIZE;
    }

    /** Page 0 starts a listing at "now"; later pages keep to what existed at that time. */
    private static int listingTime(Map<String, String> p) {
        int currentPage = num(p, "current_page", 0);
        int lastTime = num(p, "last_time", 0);
        return currentPage > 0 && lastTime > 0 ? lastTime : Store.nowSeconds();
    }

    private static void pageInfo(JsonObject data, int lastTime, int size) {
        data.addProperty("last_time", lastTime);
        data.addProperty("size", size);
    }

    // ---- User ----

    private JsonObject register(Map<String, String> p) {
        String phone = str(p, "mobile_phone_number");
        String password = str(p, "password");
        if (!isPhone(phone) || password.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        if (mStore.userByPhone(phone) != null) {
            return code(5);
        }
        Store.User user = new Store.User();
        user.mUid = String.valueOf(mStore.mNextUid++);
        user.mPhone = phone;
        user.mAccount = "";
        user.mPassword = password;
        user.mNickName = str(p, "nick_name");
        user.mPortrait = mStore.mDefaultPortrait;
        mStore.mUsers.put(user.mUid, user);
        // the checked SMS code was for this account; it does not also allow a password change
        Store.SmsRecord record = mStore.mSms.get(phone);
        if (record != null) {
            record.mVerified = false;
        }
        JsonObject data = code(OK);
        data.addProperty("uid", user.mUid);
        return data;
    }

    private JsonObject login(Map<String, String> p, boolean reporter) {
        String name = str(p, "account");
        if (name.length() == 0) {
            name = str(p, "mobile_phone_number");
        }
        String password = str(p, "password");
        if (name.length() == 0 || password.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        Store.User user = mStore.userByLogin(name);
        if (user == null || !user.mPassword.equals(password)) {
            return code(REFUSED);
        }
        if (reporter && !user.mReporter) {
            return code(NOT_ALLOWED);
        }
        user.mToken = newToken();
        JsonObject data = code(OK);
        data.addProperty("uid", user.mUid);
        data.addProperty("token", user.mToken);
        data.addProperty("nick_name", user.mNickName);
        data.addProperty("portrait", mStore.portraitOf(user));
        data.addProperty("mobile_phone_number", user.mPhone);
        return data;
    }

    private JsonObject isTokenExpired(Map<String, String> p) {
        return code(authed(p) == null ? TOKEN_ERROR : OK);
    }

    private JsonObject sendSms(Map<String, String> p) {
        String phone = str(p, "mobile_phone_number");
        String option = str(p, "option");
        if (!isPhone(phone)) {
            return code(4);
        }
        if (SMS_OPTION_REGISTER.equals(option) && mStore.userByPhone(phone) != null) {
            return code(5);
        }
        long now = System.currentTimeMillis();
        Store.SmsRecord record = mStore.mSms.get(phone);
        if (record == null) {
            record = new Store.SmsRecord();
            mStore.mSms.put(phone, record);
        }
        if (record.mSentAt > 0 && now - record.mSentAt < SMS_INTERVAL_MS) {
            return code(1);
        }
        Iterator<Long> it = record.mSends.iterator();
        while (it.hasNext()) {
            if (now - it.next() > 24L * 3600 * 1000) {
                it.remove();
            }
        }
        if (record.mSends.size() >= mStore.mSmsPerDay) {
            return code(2);
        }
        record.mCode = String.format("%06d", mRandom.nextInt(1000000));
        record.mSentAt = now;
        record.mSends.add(now);
        record.mVerified = false;
        return code(OK);
    }

    private JsonObject checkSmsCode(Map<String, String> p) {
        String phone = str(p, "mobile_phone_number");
        String smsCode = str(p, "sms_code");
        Store.SmsRecord record = mStore.mSms.get(phone);
        long now = System.currentTimeMillis();
        if (record == null || record.mCode == null || !record.mCode.equals(smsCode)
                || now - record.mSentAt > SMS_VALID_MS) {
            return code(REFUSED);
        }
        record.mCode = null;
        record.mVerified = true;
        record.mVerifiedAt = now;
        return code(OK);
    }

    /** Needs a code checked for that phone (User.CheckSmsCode) in the last ten minutes. */
    private JsonObject changePassword(Map<String, String> p) {
        String phone = str(p, "mobile_phone_number");
        String password = str(p, "new_password");
        if (password.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        Store.User user = mStore.userByPhone(phone);
        if (user == null) {
            return code(REFUSED);
        }
        Store.SmsRecord record = mStore.mSms.get(phone);
        if (record == null || !record.mVerified || System.currentTimeMillis() - record.mVerifiedAt > SMS_VALID_MS) {
            return code(FINISHED);
        }
        record.mVerified = false;
        user.mPassword = password;
        return code(OK);
    }

    private JsonObject changeNickName(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        String nickName = str(p, "nick_name");
        if (nickName.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        user.mNickName = nickName;
        return code(OK);
    }

    private JsonObject uploadUserPortrait(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(str(p, "portrait"));
        } catch (IllegalArgumentException e) {
            return code(BAD_ARGUMENT);
        }
        if (image.length == 0) {
            return code(BAD_ARGUMENT);
        }
        // the app sends a JPEG (Base64.bitmapToBase64)
        String ext = FileStore.imageExtension(image);
        if (ext == null) {
            ext = "jpg";
        }
        String key = "portrait/" + user.mUid + "/" + System.currentTimeMillis() + "." + ext;
        mFiles.put(key, FileStore.contentTypeOf(ext, null), image);
        user.mPortrait = mFiles.urlOf(key);
        JsonObject data = code(OK);
        data.addProperty("portrait_url", user.mPortrait);
        return data;
    }

    // ---- Basic: home, search ----

    private JsonObject getAd() {
        if (mStore.mAd == null) {
            return code(REFUSED);
        }
        JsonObject ad = new JsonObject();
        ad.addProperty("img_url", mStore.mAd.get("img_url").getAsString());
        ad.addProperty("link_url", mStore.mAd.get("link_url").getAsString());
        JsonObject data = code(OK);
        data.add("ad", ad);
        return data;
    }

    private JsonObject getBannarList() {
        JsonArray list = new JsonArray();
        for (Store.Banner b : mStore.mBanners) {
            JsonObject o = new JsonObject();
            o.addProperty("id", b.mId);
            o.addProperty("type", b.mType);
            o.addProperty("title", b.mTitle);
            o.addProperty("image_url", b.mImageUrl);
            String contentUrl;
            if (b.mType == 0) {
                Store.Article a = mStore.mArticles.get(b.mId);
                contentUrl = a == null ? "" : a.mContentUrl;
            } else {
                contentUrl = mStore.shareLink(b.mId);
            }
            o.addProperty("content_url", contentUrl);
            list.add(o);
        }
        JsonObject data = code(OK);
        data.add("data", list);
        return data;
    }

    /** The operator's articles (matching the query, if one is given), newest first. */
    private List<Store.Article> articles(String query) {
        List<Store.Article> list = new ArrayList<Store.Article>();
        for (Store.Article a : mStore.mArticles.values()) {
            if (query == null || contains(a.mTitle, query)) {
                list.add(a);
            }
        }
        Collections.sort(list, new Comparator<Store.Article>() {
            @Override
            public int compare(Store.Article x, Store.Article y) {
                return x.mPublished == y.mPublished ? y.mId - x.mId : (y.mPublished > x.mPublished ? 1 : -1);
            }
        });
        return list;
    }

    private static boolean contains(String text, String query) {
        return text.toLowerCase().contains(query.toLowerCase());
    }

    private JsonObject getRecommendList(Map<String, String> p) {
        int size = pageSize(p);
        int time = listingTime(p);
        JsonArray list = new JsonArray();
        for (Store.Article a : page(articles(null), num(p, "current_page", 0), size)) {
            JsonObject o = new JsonObject();
            o.addProperty("article_id", String.valueOf(a.mId));
            o.addProperty("title", a.mTitle);
            o.addProperty("content_url", a.mContentUrl);
            o.addProperty("image_url", a.mImageUrl);
            o.addProperty("time", a.mTime);
            list.add(o);
        }
        JsonObject data = code(OK);
        data.add("recommends", list);
        pageInfo(data, time, size);
        return data;
    }

    private JsonObject getLatestAndroidApp() {
        if (mStore.mAndroidApp == null) {
            return code(REFUSED);
        }
        JsonObject data = code(OK);
        data.add("android_app", mStore.mAndroidApp.deepCopy());
        return data;
    }

    private JsonObject articleInfo(Store.Article a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(a.mId));
        o.addProperty("title", a.mTitle);
        o.addProperty("url", a.mContentUrl);
        o.addProperty("image_url", a.mImageUrl);
        o.addProperty("date", a.mTime);
        return o;
    }

    private JsonObject searchArticle(Map<String, String> p) {
        String query = str(p, "query");
        if (query.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        int size = pageSize(p);
        int time = listingTime(p);
        JsonArray list = new JsonArray();
        for (Store.Article a : page(articles(query), num(p, "current_page", 0), size)) {
            list.add(articleInfo(a));
        }
        JsonObject data = code(OK);
        data.add("articles", list);
        pageInfo(data, time, size);
        return data;
    }

    /** VideoInfo: a video is type 1 while live, else 0; a room is type 3 while live, else 4. */
    private JsonObject videoInfo(Store.Channel c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.mId);
        boolean live = c.mStatus == Store.STATUS_LIVE;
        if (c.mKind == Store.KIND_VIDEO) {
            o.addProperty("type", live ? 1 : 0);
        } else {
            o.addProperty("type", live ? 3 : 4);
        }
        o.addProperty("title", c.mTitle);
        o.addProperty("active_num", String.valueOf(c.activeNum()));
        o.addProperty("total_watch_num", String.valueOf(c.totalWatchNum()));
        o.addProperty("image_url", c.mImageUrl);
        return o;
    }

    /** Live and finished channels of a kind (not-yet-started ones have nothing to watch). */
    private JsonObject searchChannels(Map<String, String> p, int kind, String key) {
        String query = str(p, "query");
        if (query.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        List<Store.Channel> found = new ArrayList<Store.Channel>();
        for (Store.Channel c : mStore.mChannels.values()) {
            if (c.mKind == kind && c.mStatus != Store.STATUS_READY && contains(c.mTitle, query)) {
                found.add(c);
            }
        }
        JsonArray list = new JsonArray();
        for (Store.Channel c : page(found, num(p, "current_page", 0), pageSize(p))) {
            list.add(videoInfo(c));
        }
        JsonObject data = code(OK);
        data.add(key, list);
        return data;
    }

    /** Makes a picture slot in a room; its file goes up with File.GetUploadPath and the storage. */
    private JsonObject uploadPicture(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        Store.Channel room = mStore.channel(num(p, "chan_id", 0), Store.KIND_ROOM);
        if (room == null) {
            return code(BAD_ARGUMENT);
        }
        if (!room.mReporters.contains(user.mUid)) {
            return code(NOT_ALLOWED);
        }
        if (room.mStatus == Store.STATUS_OVER) {
            return code(FINISHED);
        }
        Store.Attachment att = newAttachment(room, user, null, Store.ENTRY_IMAGE);
        JsonObject data = code(OK);
        data.addProperty("picture_id", att.mId);
        return data;
    }

    // ---- Basic: channel comments ----

    private JsonObject commitChannelComment(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        Store.Channel c = mStore.mChannels.get(num(p, "chan_id", 0));
        String content = str(p, "content");
        if (c == null || content.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        if (user.mMuted) {
            return code(REFUSED);
        }
        Store.ChanComment comment = new Store.ChanComment();
        comment.mId = mStore.mNextCommentId++;
        comment.mUid = user.mUid;
        comment.mContent = content;
        comment.mCreateTime = mStore.nextCommentTime();
        c.mComments.add(comment);
        mStore.mChanComments.put(comment.mId, comment);
        JsonObject data = code(OK);
        data.addProperty("comment_id", comment.mId);
        return data;
    }

    /** Comments after last_time, oldest first, with the channel's watcher counts. */
    private JsonObject getChannelComment(Map<String, String> p) {
        Store.Channel c = mStore.mChannels.get(num(p, "chan_id", 0));
        if (c == null) {
            return code(BAD_ARGUMENT);
        }
        if (badOptionalLogin(p)) {
            return code(TOKEN_ERROR);
        }
        int lastTime = num(p, "last_time", 0);
        int size = pageSize(p);
        JsonArray list = new JsonArray();
        int newest = lastTime;
        for (Store.ChanComment comment : c.mComments) {
            if (comment.mCreateTime <= lastTime) {
                continue;
            }
            if (list.size() >= size) {
                break;
            }
            Store.User author = mStore.mUsers.get(comment.mUid);
            JsonObject o = new JsonObject();
            o.addProperty("comment_id", comment.mId);
            o.addProperty("content", comment.mContent);
            o.addProperty("nick_name", mStore.nameOf(author));
            o.addProperty("host", c.mReporters.contains(comment.mUid) ? "1" : "0");
            o.addProperty("create_time", comment.mCreateTime);
            o.addProperty("uid", comment.mUid);
            o.addProperty("portrait", mStore.portraitOf(author));
            list.add(o);
            newest = comment.mCreateTime;
        }
        JsonObject data = code(OK);
        data.addProperty("last_time", newest);
        data.addProperty("active_num", String.valueOf(c.activeNum()));
        data.addProperty("total_watch_num", String.valueOf(c.totalWatchNum()));
        data.add("comment_info", list);
        return data;
    }

    /** Counts one report per reporter; an author reported often enough is muted. */
    private JsonObject reportChannelComment(Map<String, String> p) {
        Store.ChanComment comment = mStore.mChanComments.get(num(p, "comment_id", 0));
        if (comment == null) {
            return code(BAD_ARGUMENT);
        }
        String uid = str(p, "uid");
        comment.mReportedBy.add(uid.length() > 0 ? "u:" + uid : "d:" + watcherOf(p));
        int reports = 0;
        for (Store.ChanComment other : mStore.mChanComments.values()) {
            if (other.mUid.equals(comment.mUid)) {
                reports += other.mReportedBy.size();
            }
        }
        Store.User author = mStore.mUsers.get(comment.mUid);
        if (author != null && mStore.mMuteAfterReports > 0 && reports >= mStore.mMuteAfterReports) {
            author.mMuted = true;
        }
        return code(OK);
    }

    // ---- Video: broadcasting ----

    private JsonObject getChannelList(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        JsonArray list = new JsonArray();
        for (Store.Channel c : mStore.mChannels.values()) {
            if (c.mKind == Store.KIND_VIDEO && c.mStatus != Store.STATUS_OVER && c.mReporters.contains(user.mUid)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(c.mId));
                o.addProperty("name", c.mTitle);
                o.addProperty("cover", c.mImageUrl);
                list.add(o);
            }
        }
        JsonObject data = code(OK);
        data.add("channel_list", list);
        return data;
    }

    /** Checks uid/token, the channel and that the caller reports on it; null when all is well. */
    private JsonObject checkReporter(Store.User user, Store.Channel c) {
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        if (c == null) {
            return code(BAD_ARGUMENT);
        }
        if (!c.mReporters.contains(user.mUid)) {
            return code(NOT_ALLOWED);
        }
        return null;
    }

    private JsonObject videoStart(Map<String, String> p) {
        Store.User user = authed(p);
        Store.Channel c = mStore.channel(num(p, "chan_id", 0), Store.KIND_VIDEO);
        JsonObject refused = checkReporter(user, c);
        if (refused != null) {
            return refused;
        }
        if (c.mStatus == Store.STATUS_OVER) {
            return code(FINISHED);
        }
        c.mStatus = Store.STATUS_LIVE;
        c.mSessionId = newToken();
        c.mPushUrl = mStore.mPushBase + "/" + c.mId + "?session=" + c.mSessionId;
        JsonObject data = code(OK);
        data.addProperty("push_url", c.mPushUrl);
        data.addProperty("session_id", c.mSessionId);
        return data;
    }

    private JsonObject videoStop(Map<String, String> p) {
        Store.User user = authed(p);
        Store.Channel c = mStore.channel(num(p, "chan_id", 0), Store.KIND_VIDEO);
        JsonObject refused = checkReporter(user, c);
        if (refused != null) {
            return refused;
        }
        if (c.mStatus != Store.STATUS_LIVE) {
            return code(FINISHED);
        }
        c.mStatus = Store.STATUS_OVER;
        c.mSessionId = null;
        c.mPushUrl = null;
        return code(OK);
    }

    /** view_status 1 once the view's channel is over, else 0. */
    private JsonObject getViewStatus(Map<String, String> p) {
        String vid = str(p, "vid");
        for (Store.Channel c : mStore.mChannels.values()) {
            for (Store.View v : c.mViews) {
                if (v.mVid.equals(vid)) {
                    JsonObject data = code(OK);
                    data.addProperty("view_status", c.mStatus == Store.STATUS_OVER ? 1 : 0);
                    return data;
                }
            }
        }
        return code(BAD_ARGUMENT);
    }

    /** Video channels that are live (first) or over. */
    private JsonObject getLivePageList(Map<String, String> p) {
        int size = pageSize(p);
        List<Store.Channel> found = new ArrayList<Store.Channel>();
        for (Store.Channel c : mStore.mChannels.values()) {
            if (c.mKind == Store.KIND_VIDEO && c.mStatus == Store.STATUS_LIVE) {
                found.add(c);
            }
        }
        for (Store.Channel c : mStore.mChannels.values()) {
            if (c.mKind == Store.KIND_VIDEO && c.mStatus == Store.STATUS_OVER) {
                found.add(c);
            }
        }
        JsonArray list = new JsonArray();
        for (Store.Channel c : page(found, num(p, "current_page", 0), size)) {
            list.add(videoInfo(c));
        }
        JsonObject data = code(OK);
        data.add("lives", list);
        pageInfo(data, listingTime(p), size);
        return data;
    }

    private JsonObject getChannelInfoById(Map<String, String> p) {
        Store.Channel c = mStore.channel(num(p, "chan_id", 0), Store.KIND_VIDEO);
        if (c == null) {
            return code(BAD_ARGUMENT);
        }
        if (badOptionalLogin(p)) {
            return code(TOKEN_ERROR);
        }
        String watcher = watcherOf(p);
        c.mWatchers.add(watcher);
        c.mEverWatched.add(watcher);
        String uid = str(p, "uid");
        JsonObject info = new JsonObject();
        info.addProperty("id", c.mId);
        info.addProperty("title", c.mTitle);
        info.addProperty("image_url", c.mImageUrl);
        info.addProperty("status", c.mStatus);
        info.addProperty("praise", uid.length() > 0 && c.mPraises.contains(uid) ? 1 : 0);
        info.addProperty("praise_num", c.mPraiseBase + c.mPraises.size());
        info.addProperty("share_link", mStore.shareLink(c.mId));
        info.addProperty("active_num", String.valueOf(c.activeNum()));
        info.addProperty("total_watch_num", String.valueOf(c.totalWatchNum()));
        JsonArray views = new JsonArray();
        for (Store.View v : c.mViews) {
            JsonObject vo = new JsonObject();
            vo.addProperty("vid", v.mVid);
            vo.addProperty("view_code", v.mViewCode);
            vo.addProperty("view_name", v.mViewName);
            vo.addProperty("play_url", v.mPlayUrl);
            // the engine adds the segment durations up itself
            vo.addProperty("total_time", 0);
            JsonArray segments = new JsonArray();
            for (Store.Segment s : v.mPlayList) {
                JsonObject so = new JsonObject();
                so.addProperty("play_url", s.mPlayUrl);
                so.addProperty("duration", s.mDuration);
                segments.add(so);
            }
            vo.add("play_list", segments);
            views.add(vo);
        }
        info.add("views", views);
        JsonObject data = code(OK);
        data.add("video_info", info);
        return data;
    }

    private JsonObject praise(Map<String, String> p, boolean add) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        Store.Channel c = mStore.channel(num(p, "chan_id", 0), Store.KIND_VIDEO);
        if (c == null) {
            return code(BAD_ARGUMENT);
        }
        boolean changed = add ? c.mPraises.add(user.mUid) : c.mPraises.remove(user.mUid);
        return code(changed ? OK : REFUSED);
    }

    private JsonObject decreaseOnlineWatchPeople(Map<String, String> p) {
        Store.Channel c = mStore.mChannels.get(num(p, "chan_id", 0));
        if (c == null) {
            return code(BAD_ARGUMENT);
        }
        c.mWatchers.remove(watcherOf(p));
        return code(OK);
    }

    // ---- Video: appointments ----

    private JsonObject appointmentInfo(Store.Channel c) {
        JsonObject o = new JsonObject();
        o.addProperty("chan_id", String.valueOf(c.mId));
        // a user books a channel once, so the channel id names the booking too
        o.addProperty("subscribed_id", String.valueOf(c.mId));
        o.addProperty("type", c.mKind);
        o.addProperty("status", c.mStatus);
        o.addProperty("title", c.mTitle);
        o.addProperty("sub_num", c.mSubNum);
        o.addProperty("active_num", String.valueOf(c.activeNum()));
        o.addProperty("image_url", c.mImageUrl);
        return o;
    }

    private boolean subscribed(String uid, int chanId) {
        if (uid == null) {
            return false;
        }
        for (Store.Subscription s : mStore.subscriptionsOf(uid)) {
            if (s.mChanId == chanId) {
                return true;
            }
        }
        return false;
    }

    private JsonObject getSubscribedChannels(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        int size = pageSize(p);
        int time = listingTime(p);
        List<Store.Subscription> subs = new ArrayList<Store.Subscription>();
        for (Store.Subscription s : mStore.subscriptionsOf(user.mUid)) {
            if (s.mCreated / 1000L <= time) {
                subs.add(s);
            }
        }
        // newest booking first
        Collections.reverse(subs);
        JsonArray list = new JsonArray();
        for (Store.Subscription s : page(subs, num(p, "current_page", 0), size)) {
            list.add(appointmentInfo(mStore.mChannels.get(s.mChanId)));
        }
        JsonObject data = code(OK);
        data.add("channels", list);
        pageInfo(data, time, size);
        return data;
    }

    /** Channels that the user (if one is named) has not booked; a finished one is booked for its replay. */
    private JsonObject getNotSubscribedChannels(Map<String, String> p) {
        if (badOptionalLogin(p)) {
            return code(TOKEN_ERROR);
        }
        Store.User user = authed(p);
        int size = pageSize(p);
        List<Store.Channel> found = new ArrayList<Store.Channel>();
        for (Store.Channel c : mStore.mChannels.values()) {
            if (!subscribed(user == null ? null : user.mUid, c.mId)) {
                found.add(c);
            }
        }
        JsonArray list = new JsonArray();
        for (Store.Channel c : page(found, num(p, "current_page", 0), size)) {
            list.add(appointmentInfo(c));
        }
        JsonObject data = code(OK);
        data.add("channels", list);
        pageInfo(data, listingTime(p), size);
        return data;
    }

    private JsonObject subscribeChannel(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        Store.Channel c = mStore.mChannels.get(num(p, "chan_id", 0));
        if (c == null || c.mKind != num(p, "chan_type", c.mKind)) {
            return code(BAD_ARGUMENT);
        }
        if (subscribed(user.mUid, c.mId)) {
            return code(REFUSED);
        }
        Store.Subscription s = new Store.Subscription();
        s.mChanId = c.mId;
        s.mCreated = System.currentTimeMillis();
        mStore.subscriptionsOf(user.mUid).add(s);
        c.mSubNum++;
        JsonObject data = code(OK);
        data.addProperty("subscribed_id", String.valueOf(c.mId));
        return data;
    }

    private JsonObject unsubscribeChannel(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        int chanId = num(p, "subscribed_id", 0);
        Iterator<Store.Subscription> it = mStore.subscriptionsOf(user.mUid).iterator();
        while (it.hasNext()) {
            if (it.next().mChanId == chanId) {
                it.remove();
                Store.Channel c = mStore.mChannels.get(chanId);
                if (c != null && c.mSubNum > 0) {
                    c.mSubNum--;
                }
                return code(OK);
            }
        }
        return code(BAD_ARGUMENT);
    }

    // ---- Video: image-text rooms ----

    private JsonObject getRoomChannelList(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        JsonArray list = new JsonArray();
        for (Store.Channel c : mStore.mChannels.values()) {
            if (c.mKind == Store.KIND_ROOM && c.mStatus != Store.STATUS_OVER && c.mReporters.contains(user.mUid)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(c.mId));
                o.addProperty("name", c.mTitle);
                o.addProperty("cover", c.mImageUrl);
                list.add(o);
            }
        }
        JsonObject data = code(OK);
        data.add("channel_list", list);
        return data;
    }

    private JsonObject roomStart(Map<String, String> p) {
        Store.User user = authed(p);
        Store.Channel room = mStore.channel(num(p, "chan_id", 0), Store.KIND_ROOM);
        JsonObject refused = checkReporter(user, room);
        if (refused != null) {
            return refused;
        }
        if (room.mStatus == Store.STATUS_OVER) {
            return code(FINISHED);
        }
        room.mStatus = Store.STATUS_LIVE;
        return code(OK);
    }

    private JsonObject roomStop(Map<String, String> p) {
        Store.User user = authed(p);
        Store.Channel room = mStore.channel(num(p, "chan_id", 0), Store.KIND_ROOM);
        JsonObject refused = checkReporter(user, room);
        if (refused != null) {
            return refused;
        }
        if (room.mStatus == Store.STATUS_OVER) {
            return code(FINISHED);
        }
        room.mStatus = Store.STATUS_OVER;
        return code(OK);
    }

    private static boolean complete(Store.Entry e) {
        for (Store.Attachment a : e.mAttachments) {
            if (!a.mUploaded) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entries with from_id < id < to_id (to_id 0: no upper bound), in the order of sort, at most
     * size of them, nearest to from_id for "asc" and newest for "desc". An entry shows once all its
     * files are uploaded.
     */
    private JsonObject getRoomContent(Map<String, String> p) {
        Store.Channel room = mStore.channel(num(p, "chan_id", 0), Store.KIND_ROOM);
        if (room == null) {
            return code(BAD_ARGUMENT);
        }
        String watcher = watcherOf(p);
        room.mWatchers.add(watcher);
        room.mEverWatched.add(watcher);
        int fromId = num(p, "from_id", 0);
        int toId = num(p, "to_id", 0);
        boolean asc = "asc".equalsIgnoreCase(str(p, "sort"));
        int size = pageSize(p);
        List<Store.Entry> found = new ArrayList<Store.Entry>();
        for (Store.Entry e : room.mEntries) {
            if (e.mId > fromId && (toId <= 0 || e.mId < toId) && complete(e)) {
                found.add(e);
            }
        }
        // room.mEntries is in id order
        if (!asc) {
            Collections.reverse(found);
        }
        JsonArray items = new JsonArray();
        for (Store.Entry e : found) {
            if (items.size() >= size) {
                break;
            }
            Store.User author = mStore.mUsers.get(e.mUid);
            JsonObject o = new JsonObject();
            o.addProperty("id", e.mId);
            o.addProperty("type", e.mType);
            o.addProperty("icon_url", mStore.portraitOf(author));
            o.addProperty("name", mStore.nameOf(author));
            o.addProperty("content", e.mContent);
            o.addProperty("time", Store.format(e.mCreated, "MM-dd HH:mm"));
            JsonArray atts = new JsonArray();
            for (Store.Attachment a : e.mAttachments) {
                JsonObject ao = new JsonObject();
                ao.addProperty("id", a.mId);
                ao.addProperty("url", a.mUrl);
                ao.addProperty("image_url", a.mImageUrl);
                ao.addProperty("duration", a.mDuration);
                atts.add(ao);
            }
            o.add("attachment_info_list", atts);
            items.add(o);
        }
        JsonObject data = code(OK);
        data.addProperty("share_link", mStore.shareLink(room.mId));
        data.addProperty("status", room.mStatus);
        data.add("items", items);
        return data;
    }

    private Store.Attachment newAttachment(Store.Channel room, Store.User user, Store.Entry entry, int fileType) {
        Store.Attachment att = new Store.Attachment();
        att.mId = mStore.mNextAttachmentId++;
        att.mChanId = room.mId;
        att.mUid = user.mUid;
        att.mEntry = entry;
        att.mFileType = fileType;
        mStore.mAttachments.put(att.mId, att);
        return att;
    }

    private JsonObject commitRoomContent(Map<String, String> p) {
        Store.User user = authed(p);
        Store.Channel room = mStore.channel(num(p, "chan_id", 0), Store.KIND_ROOM);
        JsonObject refused = checkReporter(user, room);
        if (refused != null) {
            return refused;
        }
        if (room.mStatus == Store.STATUS_OVER) {
            return code(FINISHED);
        }
        int type = num(p, "type", -1);
        int count = num(p, "num", 0);
        String content = str(p, "content");
        boolean valid = type == Store.ENTRY_TEXT ? count == 0 && content.length() > 0
                : type >= Store.ENTRY_IMAGE && type <= Store.ENTRY_AUDIO && count > 0;
        if (!valid) {
            return code(BAD_ARGUMENT);
        }
        Store.Entry entry = new Store.Entry();
        entry.mId = mStore.mNextEntryId++;
        entry.mUid = user.mUid;
        entry.mType = type;
        entry.mContent = content;
        entry.mCreated = System.currentTimeMillis();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Store.Attachment att = newAttachment(room, user, entry, type);
            entry.mAttachments.add(att);
            if (i > 0) {
                ids.append(',');
            }
            ids.append(att.mId);
        }
        room.mEntries.add(entry);
        JsonObject data = code(OK);
        data.addProperty("content_id", entry.mId);
        if (count > 0) {
            data.addProperty("attachment_ids", ids.toString());
        }
        return data;
    }

    private JsonObject deleteRoomContent(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        int contentId = num(p, "content_id", 0);
        for (Store.Channel c : mStore.mChannels.values()) {
            Iterator<Store.Entry> it = c.mEntries.iterator();
            while (it.hasNext()) {
                Store.Entry e = it.next();
                if (e.mId == contentId) {
                    if (!c.mReporters.contains(user.mUid)) {
                        return code(NOT_ALLOWED);
                    }
                    it.remove();
                    for (Store.Attachment a : e.mAttachments) {
                        mStore.mAttachments.remove(a.mId);
                    }
                    return code(OK);
                }
            }
        }
        return code(BAD_ARGUMENT);
    }

    // ---- File ----

    /** One upload token per attachment id, in the order asked; each token is good for one file. */
    private JsonObject getUploadPath(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        String idText = str(p, "attachment_ids");
        if (idText.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        List<Store.Attachment> atts = new ArrayList<Store.Attachment>();
        for (String part : idText.split(",")) {
            Store.Attachment att;
            try {
                att = mStore.mAttachments.get(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                return code(BAD_ARGUMENT);
            }
            if (att == null || att.mUploaded) {
                return code(BAD_ARGUMENT);
            }
            if (!att.mUid.equals(user.mUid)) {
                return code(NOT_ALLOWED);
            }
            Store.Channel room = mStore.mChannels.get(att.mChanId);
            if (room == null || room.mStatus == Store.STATUS_OVER) {
                return code(FINISHED);
            }
            atts.add(att);
        }
        JsonArray paths = new JsonArray();
        for (Store.Attachment att : atts) {
            String key = "room/" + att.mChanId + "/" + att.mId;
            Store.UploadTicket ticket = new Store.UploadTicket();
            String token = mFiles.newToken(key);
            ticket.mAttachmentId = att.mId;
            ticket.mKey = key;
            mStore.mTickets.put(token, ticket);
            paths.add(new JsonPrimitive(token));
        }
        JsonObject data = code(OK);
        data.add("file_paths", paths);
        return data;
    }

    // ---- Read ----

    private Store.Article article(Map<String, String> p) {
        return mStore.mArticles.get(num(p, "article_id", 0));
    }

    private JsonObject increaseArticleNum(Map<String, String> p, boolean view) {
        Store.Article a = article(p);
        if (a == null) {
            return code(BAD_ARGUMENT);
        }
        if (view) {
            a.mViewNum++;
        } else {
            a.mShareNum++;
        }
        return code(OK);
    }

    private JsonObject like(Map<String, String> p, boolean add) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        Store.Article a = article(p);
        if (a == null) {
            return code(BAD_ARGUMENT);
        }
        boolean changed = add ? a.mLikes.add(user.mUid) : a.mLikes.remove(user.mUid);
        return code(changed ? OK : REFUSED);
    }

    private boolean collected(String uid, int articleId) {
        for (Store.Favorite f : mStore.favoritesOf(uid)) {
            if (f.mArticleId == articleId) {
                return true;
            }
        }
        return false;
    }

    private JsonObject collect(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        Store.Article a = article(p);
        if (a == null) {
            return code(BAD_ARGUMENT);
        }
        if (collected(user.mUid, a.mId)) {
            return code(REFUSED);
        }
        Store.Favorite f = new Store.Favorite();
        f.mArticleId = a.mId;
        f.mCreated = System.currentTimeMillis();
        mStore.favoritesOf(user.mUid).add(f);
        return code(OK);
    }

    private JsonObject batchDiscard(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (String part : str(p, "article_ids").split(",")) {
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                return code(BAD_ARGUMENT);
            }
        }
        Iterator<Store.Favorite> it = mStore.favoritesOf(user.mUid).iterator();
        while (it.hasNext()) {
            if (ids.contains(it.next().mArticleId)) {
                it.remove();
            }
        }
        return code(OK);
    }

    private JsonObject getArticleStatistics(Map<String, String> p) {
        Store.Article a = article(p);
        if (a == null) {
            return code(BAD_ARGUMENT);
        }
        String uid = str(p, "uid");
        boolean liked = uid.length() > 0 && a.mLikes.contains(uid);
        boolean favorite = uid.length() > 0 && collected(uid, a.mId);
        JsonObject stats = new JsonObject();
        stats.addProperty("favorite_status", favorite ? "1" : "0");
        stats.addProperty("like_status", liked ? "1" : "0");
        stats.addProperty("like_count", String.valueOf(a.mLikeBase + a.mLikes.size()));
        stats.addProperty("comment_count", String.valueOf(a.mComments.size()));
        stats.addProperty("view_num", String.valueOf(a.mViewNum));
        stats.addProperty("share_num", String.valueOf(a.mShareNum));
        JsonObject data = code(OK);
        data.add("article_statistics", stats);
        return data;
    }

    private JsonObject commentInfo(Store.ArticleComment c) {
        Store.User author = mStore.mUsers.get(c.mUid);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.mId);
        o.addProperty("portrait_url", mStore.portraitOf(author));
        o.addProperty("nick_name", mStore.nameOf(author));
        o.addProperty("date", Store.format(c.mCreated, "yyyy-MM-dd HH:mm"));
        o.addProperty("content", c.mContent);
        return o;
    }

    /** Newest first. */
    private JsonObject getCommentList(Map<String, String> p) {
        Store.Article a = article(p);
        if (a == null) {
            return code(BAD_ARGUMENT);
        }
        int size = pageSize(p);
        int time = listingTime(p);
        List<Store.ArticleComment> found = new ArrayList<Store.ArticleComment>();
        for (Store.ArticleComment c : a.mComments) {
            if (c.mCreated / 1000L <= time) {
                found.add(c);
            }
        }
        Collections.reverse(found);
        JsonArray list = new JsonArray();
        for (Store.ArticleComment c : page(found, num(p, "current_page", 0), size)) {
            list.add(commentInfo(c));
        }
        JsonObject data = code(OK);
        data.add("comment_list", list);
        pageInfo(data, time, size);
        return data;
    }

    private JsonObject commitComment(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            return code(TOKEN_ERROR);
        }
        Store.Article a = article(p);
        String content = str(p, "content");
        if (a == null || content.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        Store.ArticleComment c = new Store.ArticleComment();
        c.mId = mStore.mNextCommentId++;
        c.mUid = user.mUid;
        c.mContent = content;
        c.mCreated = System.currentTimeMillis();
        a.mComments.add(c);
        JsonObject data = code(OK);
        data.add("comment_info", commentInfo(c));
        return data;
    }

    /** The user's collected articles, latest collected first. */
    private JsonObject getFavoriteList(Map<String, String> p) {
        String uid = str(p, "uid");
        if (!mStore.mUsers.containsKey(uid)) {
            return code(TOKEN_ERROR);
        }
        int size = pageSize(p);
        int time = listingTime(p);
        List<Store.Article> found = new ArrayList<Store.Article>();
        for (Store.Favorite f : mStore.favoritesOf(uid)) {
            Store.Article a = mStore.mArticles.get(f.mArticleId);
            if (a != null && f.mCreated / 1000L <= time) {
                found.add(a);
            }
        }
        Collections.reverse(found);
        JsonArray list = new JsonArray();
        for (Store.Article a : page(found, num(p, "current_page", 0), size)) {
            list.add(articleInfo(a));
        }
        JsonObject data = code(OK);
        data.add("articles", list);
        pageInfo(data, time, size);
        return data;
    }
}
