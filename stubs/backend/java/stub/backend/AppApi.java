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
import java.util.Set;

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

    /** Ends a service early with an answer of just this code (thrown by the look-ups below). */
    private static final class Refusal extends RuntimeException {
        final int mCode;

        Refusal(int code) {
            mCode = code;
        }
    }

    private final Store mStore;
    private final FileStore mFiles;
    private final SecureRandom mRandom = new SecureRandom();

    AppApi(Store store, FileStore files) {
        mStore = store;
        mFiles = files;
    }

    /** Runs one service; null when there is no such service. */
    JsonObject call(String service, Map<String, String> p) {
        try {
            return run(service, p);
        } catch (Refusal r) {
            return code(r.mCode);
        }
    }

    private JsonObject run(String service, Map<String, String> p) {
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
                return reportedChannels(p, Store.KIND_VIDEO);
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
                return reportedChannels(p, Store.KIND_ROOM);
            case "Video.roomStart":
                return roomStatus(p, Store.STATUS_LIVE);
            case "Video.roomStop":
                return roomStatus(p, Store.STATUS_OVER);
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

    /** The caller named by uid + token; code 9 when that is not a logged-in user. */
    private Store.User loggedIn(Map<String, String> p) {
        Store.User user = authed(p);
        if (user == null) {
            throw new Refusal(TOKEN_ERROR);
        }
        return user;
    }

    /** Where uid is optional: the caller, or null when no uid is sent; code 9 for a uid not backed by its token. */
    private Store.User optionalLogin(Map<String, String> p) {
        return str(p, "uid").length() > 0 ? loggedIn(p) : null;
    }

    /** The channel chan_id, of the given kind unless kind is 0; code 4 when there is none. */
    private Store.Channel channel(Map<String, String> p, int kind) {
        Store.Channel c = mStore.mChannels.get(num(p, "chan_id", 0));
        if (c == null || (kind != 0 && c.mKind != kind)) {
            throw new Refusal(BAD_ARGUMENT);
        }
        return c;
    }

    /** The channel chan_id of the kind that the user reports on; code 4 when there is none, 3 when not theirs. */
    private Store.Channel reporting(Store.User user, Map<String, String> p, int kind) {
        Store.Channel c = channel(p, kind);
        if (!c.mReporters.contains(user.mUid)) {
            throw new Refusal(NOT_ALLOWED);
        }
        return c;
    }

    /** The channel itself; code 2 once it is over. */
    private static Store.Channel notOver(Store.Channel c) {
        if (c.mStatus == Store.STATUS_OVER) {
            throw new Refusal(FINISHED);
        }
        return c;
    }

    private static String watcherOf(Map<String, String> p) {
        String uuid = str(p, "uuid");
        return uuid.length() > 0 ? uuid : "anonymous";
    }

    /** Counts the caller as watching the channel now and as one who has watched it. */
    private static void watch(Store.Channel c, Map<String, String> p) {
        String watcher = watcherOf(p);
        c.mWatchers.add(watcher);
        c.mEverWatched.add(watcher);
    }

    /** Adds or takes away the uid (a praise, a like); code 1 when that changes nothing. */
    private static JsonObject toggle(Set<String> uids, String uid, boolean add) {
        boolean changed = add ? uids.add(uid) : uids.remove(uid);
        return code(changed ? OK : REFUSED);
    }

    /** One id of a comma-separated list; code 4 when it is not a number. */
    private static int id(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(BAD_ARGUMENT);
        }
    }

    /** Whether the user's bookings or collection hold the id. */
    private static boolean has(List<Store.Saved> saved, int id) {
        for (Store.Saved s : saved) {
            if (s.mId == id) {
                return true;
            }
        }
        return false;
    }

    /** Books or collects the id now; false when it is there already. */
    private static boolean save(List<Store.Saved> saved, int id) {
        if (has(saved, id)) {
            return false;
        }
        Store.Saved s = new Store.Saved();
        s.mId = id;
        s.mCreated = System.currentTimeMillis();
        saved.add(s);
        return true;
    }

    /** The ids saved by the listing time, the latest saved first. */
    private static List<Integer> savedBy(List<Store.Saved> saved, int time) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Store.Saved s : saved) {
            if (s.mCreated / 1000L <= time) {
                ids.add(s.mId);
            }
        }
        Collections.reverse(ids);
        return ids;
    }

    private static int pageSize(Map<String, String> p) {
        int size = num(p, "size", DEFAULT_PAGE_SIZE);
        return size > 0 ? size : DEFAULT_PAGE_SIZE;
    }

    /** The items of page current_page (0 first) of size items. */
    private static List<JsonObject> page(Map<String, String> p, List<JsonObject> all) {
        int size = pageSize(p);
        int from = Math.max(0, num(p, "current_page", 0)) * size;
        if (from >= all.size()) {
            return new ArrayList<JsonObject>();
        }
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** Page 0 starts a listing at "now"; later pages keep to what existed at that time. */
    private static int listingTime(Map<String, String> p) {
        int currentPage = num(p, "current_page", 0);
        int lastTime = num(p, "last_time", 0);
        return currentPage > 0 && lastTime > 0 ? lastTime : Store.nowSeconds();
    }

    /** An answer with the items as the array data[key]. */
    private static JsonObject listAnswer(String key, List<JsonObject> items) {
        JsonArray list = new JsonArray();
        for (JsonObject o : items) {
            list.add(o);
        }
        JsonObject data = code(OK);
        data.add(key, list);
        return data;
    }

    /** An answer with one page of a listing as data[key], and the listing's last_time and page size. */
    private static JsonObject pagedAnswer(Map<String, String> p, String key, List<JsonObject> all, int lastTime) {
        JsonObject data = listAnswer(key, page(p, all));
        data.addProperty("last_time", lastTime);
        data.addProperty("size", pageSize(p));
        return data;
    }

    // ---- User ----

    /** Needs a code checked for that phone (User.CheckSmsCode) in the last ten minutes. */
    private JsonObject register(Map<String, String> p) {
        String phone = str(p, "mobile_phone_number");
        String password = str(p, "password");
        if (!isPhone(phone) || password.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        if (mStore.userByPhone(phone) != null) {
            return code(5);
        }
        if (!smsChecked(phone)) {
            return code(REFUSED);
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
        mStore.mSms.get(phone).mVerified = false;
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
        // a new code waits a minute after the last one, unless that one was checked
        if (record.mCode != null && now - record.mSentAt < SMS_INTERVAL_MS) {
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
        if (!smsChecked(phone)) {
            return code(FINISHED);
        }
        mStore.mSms.get(phone).mVerified = false;
        user.mPassword = password;
        return code(OK);
    }

    private boolean smsChecked(String phone) {
        Store.SmsRecord record = mStore.mSms.get(phone);
        return record != null && record.mVerified && System.currentTimeMillis() - record.mVerifiedAt <= SMS_VALID_MS;
    }

    private JsonObject changeNickName(Map<String, String> p) {
        Store.User user = loggedIn(p);
        String nickName = str(p, "nick_name");
        if (nickName.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        user.mNickName = nickName;
        return code(OK);
    }

    private JsonObject uploadUserPortrait(Map<String, String> p) {
        Store.User user = loggedIn(p);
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
        String ext = FileStore.extensionOf(null, image, Store.ENTRY_IMAGE);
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
        List<JsonObject> list = new ArrayList<JsonObject>();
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
        return listAnswer("data", list);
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
        int time = listingTime(p);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.Article a : articles(null)) {
            JsonObject o = new JsonObject();
            o.addProperty("article_id", String.valueOf(a.mId));
            o.addProperty("title", a.mTitle);
            o.addProperty("content_url", a.mContentUrl);
            o.addProperty("image_url", a.mImageUrl);
            o.addProperty("time", a.mTime);
            list.add(o);
        }
        return pagedAnswer(p, "recommends", list, time);
    }

    private JsonObject getLatestAndroidApp() {
        if (mStore.mAndroidApp == null) {
            return code(REFUSED);
        }
        JsonObject data = code(OK);
        data.add("android_app", mStore.mAndroidApp.deepCopy());
        return data;
    }

    private static List<JsonObject> articleInfos(List<Store.Article> articles) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.Article a : articles) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(a.mId));
            o.addProperty("title", a.mTitle);
            o.addProperty("url", a.mContentUrl);
            o.addProperty("image_url", a.mImageUrl);
            o.addProperty("date", a.mTime);
            list.add(o);
        }
        return list;
    }

    private JsonObject searchArticle(Map<String, String> p) {
        String query = str(p, "query");
        if (query.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        int time = listingTime(p);
        return pagedAnswer(p, "articles", articleInfos(articles(query)), time);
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
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (Store.Channel c : mStore.mChannels.values()) {
            if (c.mKind == kind && c.mStatus != Store.STATUS_READY && contains(c.mTitle, query)) {
                found.add(videoInfo(c));
            }
        }
        return listAnswer(key, page(p, found));
    }

    /** Makes a picture slot in a room; its file goes up with File.GetUploadPath and the storage. */
    private JsonObject uploadPicture(Map<String, String> p) {
        Store.User user = loggedIn(p);
        Store.Channel room = notOver(reporting(user, p, Store.KIND_ROOM));
        Store.Attachment att = mStore.newAttachment(room.mId, user.mUid, Store.ENTRY_IMAGE);
        JsonObject data = code(OK);
        data.addProperty("picture_id", att.mId);
        return data;
    }

    // ---- Basic: channel comments ----

    private JsonObject commitChannelComment(Map<String, String> p) {
        Store.User user = loggedIn(p);
        Store.Channel c = channel(p, 0);
        String content = str(p, "content");
        if (content.length() == 0) {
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
        Store.Channel c = channel(p, 0);
        optionalLogin(p);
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

    /** Video.GetChannelList / Video.getRoomChannelList: the caller's channels of a kind that are not over. */
    private JsonObject reportedChannels(Map<String, String> p, int kind) {
        Store.User user = loggedIn(p);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Store.Channel c : mStore.mChannels.values()) {
            if (c.mKind == kind && c.mStatus != Store.STATUS_OVER && c.mReporters.contains(user.mUid)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(c.mId));
                o.addProperty("name", c.mTitle);
                o.addProperty("cover", c.mImageUrl);
                list.add(o);
            }
        }
        return listAnswer("channel_list", list);
    }

    private JsonObject videoStart(Map<String, String> p) {
        Store.Channel c = notOver(reporting(loggedIn(p), p, Store.KIND_VIDEO));
        c.mStatus = Store.STATUS_LIVE;
        String sessionId = newToken();
        JsonObject data = code(OK);
        data.addProperty("push_url", mStore.mPushBase + "/" + c.mId + "?session=" + sessionId);
        data.addProperty("session_id", sessionId);
        return data;
    }

    private JsonObject videoStop(Map<String, String> p) {
        Store.Channel c = reporting(loggedIn(p), p, Store.KIND_VIDEO);
        if (c.mStatus != Store.STATUS_LIVE) {
            return code(FINISHED);
        }
        c.mStatus = Store.STATUS_OVER;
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
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (int status : new int[]{Store.STATUS_LIVE, Store.STATUS_OVER}) {
            for (Store.Channel c : mStore.mChannels.values()) {
                if (c.mKind == Store.KIND_VIDEO && c.mStatus == status) {
                    found.add(videoInfo(c));
                }
            }
        }
        return pagedAnswer(p, "lives", found, listingTime(p));
    }

    private JsonObject getChannelInfoById(Map<String, String> p) {
        Store.Channel c = channel(p, Store.KIND_VIDEO);
        optionalLogin(p);
        watch(c, p);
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
        Store.User user = loggedIn(p);
        return toggle(channel(p, Store.KIND_VIDEO).mPraises, user.mUid, add);
    }

    private JsonObject decreaseOnlineWatchPeople(Map<String, String> p) {
        channel(p, 0).mWatchers.remove(watcherOf(p));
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

    private JsonObject getSubscribedChannels(Map<String, String> p) {
        Store.User user = loggedIn(p);
        int time = listingTime(p);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (int chanId : savedBy(mStore.subscriptionsOf(user.mUid), time)) {
            found.add(appointmentInfo(mStore.mChannels.get(chanId)));
        }
        return pagedAnswer(p, "channels", found, time);
    }

    /** Channels that the user (if one is named) has not booked; a finished one is booked for its replay. */
    private JsonObject getNotSubscribedChannels(Map<String, String> p) {
        Store.User user = optionalLogin(p);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (Store.Channel c : mStore.mChannels.values()) {
            if (user == null || !has(mStore.subscriptionsOf(user.mUid), c.mId)) {
                found.add(appointmentInfo(c));
            }
        }
        return pagedAnswer(p, "channels", found, listingTime(p));
    }

    private JsonObject subscribeChannel(Map<String, String> p) {
        Store.User user = loggedIn(p);
        Store.Channel c = channel(p, 0);
        if (c.mKind != num(p, "chan_type", c.mKind)) {
            return code(BAD_ARGUMENT);
        }
        if (!save(mStore.subscriptionsOf(user.mUid), c.mId)) {
            return code(REFUSED);
        }
        c.mSubNum++;
        JsonObject data = code(OK);
        data.addProperty("subscribed_id", String.valueOf(c.mId));
        return data;
    }

    private JsonObject unsubscribeChannel(Map<String, String> p) {
        Store.User user = loggedIn(p);
        int chanId = num(p, "subscribed_id", 0);
        Iterator<Store.Saved> it = mStore.subscriptionsOf(user.mUid).iterator();
        while (it.hasNext()) {
            if (it.next().mId == chanId) {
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

    /** Video.roomStart / Video.roomStop: a room that is not over goes live or ends. */
    private JsonObject roomStatus(Map<String, String> p, int status) {
        notOver(reporting(loggedIn(p), p, Store.KIND_ROOM)).mStatus = status;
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
        Store.Channel room = channel(p, Store.KIND_ROOM);
        watch(room, p);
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

    private JsonObject commitRoomContent(Map<String, String> p) {
        Store.User user = loggedIn(p);
        Store.Channel room = notOver(reporting(user, p, Store.KIND_ROOM));
        int type = num(p, "type", -1);
        int count = num(p, "num", 0);
        String content = str(p, "content");
        boolean valid = type == Store.ENTRY_TEXT ? count == 0 && content.length() > 0
                : type >= Store.ENTRY_IMAGE && type <= Store.ENTRY_AUDIO && count > 0;
        if (!valid) {
            return code(BAD_ARGUMENT);
        }
        Store.Entry entry = mStore.newEntry(room, user.mUid, type, content, System.currentTimeMillis());
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Store.Attachment att = mStore.newAttachment(room.mId, user.mUid, type);
            entry.mAttachments.add(att);
            if (i > 0) {
                ids.append(',');
            }
            ids.append(att.mId);
        }
        JsonObject data = code(OK);
        data.addProperty("content_id", entry.mId);
        if (count > 0) {
            data.addProperty("attachment_ids", ids.toString());
        }
        return data;
    }

    private JsonObject deleteRoomContent(Map<String, String> p) {
        Store.User user = loggedIn(p);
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
        Store.User user = loggedIn(p);
        String idText = str(p, "attachment_ids");
        if (idText.length() == 0) {
            return code(BAD_ARGUMENT);
        }
        List<Store.Attachment> atts = new ArrayList<Store.Attachment>();
        for (String part : idText.split(",")) {
            Store.Attachment att = mStore.mAttachments.get(id(part));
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

    /** The article article_id; code 4 when there is none. */
    private Store.Article article(Map<String, String> p) {
        Store.Article a = mStore.mArticles.get(num(p, "article_id", 0));
        if (a == null) {
            throw new Refusal(BAD_ARGUMENT);
        }
        return a;
    }

    private JsonObject increaseArticleNum(Map<String, String> p, boolean view) {
        Store.Article a = article(p);
        if (view) {
            a.mViewNum++;
        } else {
            a.mShareNum++;
        }
        return code(OK);
    }

    private JsonObject like(Map<String, String> p, boolean add) {
        Store.User user = loggedIn(p);
        return toggle(article(p).mLikes, user.mUid, add);
    }

    private JsonObject collect(Map<String, String> p) {
        Store.User user = loggedIn(p);
        Store.Article a = article(p);
        return code(save(mStore.favoritesOf(user.mUid), a.mId) ? OK : REFUSED);
    }

    private JsonObject batchDiscard(Map<String, String> p) {
        Store.User user = loggedIn(p);
        List<Integer> ids = new ArrayList<Integer>();
        for (String part : str(p, "article_ids").split(",")) {
            ids.add(id(part));
        }
        Iterator<Store.Saved> it = mStore.favoritesOf(user.mUid).iterator();
        while (it.hasNext()) {
            if (ids.contains(it.next().mId)) {
                it.remove();
            }
        }
        return code(OK);
    }

    private JsonObject getArticleStatistics(Map<String, String> p) {
        Store.Article a = article(p);
        String uid = str(p, "uid");
        boolean liked = uid.length() > 0 && a.mLikes.contains(uid);
        boolean favorite = uid.length() > 0 && has(mStore.favoritesOf(uid), a.mId);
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
        int time = listingTime(p);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (Store.ArticleComment c : a.mComments) {
            if (c.mCreated / 1000L <= time) {
                found.add(commentInfo(c));
            }
        }
        Collections.reverse(found);
        return pagedAnswer(p, "comment_list", found, time);
    }

    private JsonObject commitComment(Map<String, String> p) {
        Store.User user = loggedIn(p);
        Store.Article a = article(p);
        String content = str(p, "content");
        if (content.length() == 0) {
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
        int time = listingTime(p);
        List<Store.Article> found = new ArrayList<Store.Article>();
        for (int articleId : savedBy(mStore.favoritesOf(uid), time)) {
            Store.Article a = mStore.mArticles.get(articleId);
            if (a != null) {
                found.add(a);
            }
        }
        return pagedAnswer(p, "articles", articleInfos(found), time);
    }
}
