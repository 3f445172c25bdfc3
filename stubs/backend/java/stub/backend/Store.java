/*
 * Stand-in for the app's server database: everything the backend stand-in knows, kept in memory
 * while it runs. It starts from the seed file (backend-seed.json on the class path: what an
 * operator set up) and grows with what users do (accounts, tokens, SMS codes, comments, praises,
 * collections, subscriptions, room entries, uploads).
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Store {

    static final String SEED_RESOURCE = "/backend-seed.json";

    static final int KIND_VIDEO = 1;
    static final int KIND_ROOM = 2;

    static final int STATUS_READY = 1;
    static final int STATUS_LIVE = 2;
    static final int STATUS_OVER = 3;

    static final int ENTRY_TEXT = 0;
    static final int ENTRY_IMAGE = 1;
    static final int ENTRY_VIDEO = 2;
    static final int ENTRY_AUDIO = 3;

    static final class User {
        String mUid;
        String mAccount;
        String mPhone;
        String mPassword;
        String mNickName;
        String mPortrait;
        boolean mReporter;
        String mToken;
        boolean mMuted;
    }

    static final class Article {
        int mId;
        String mTitle;
        String mContentUrl;
        String mImageUrl;
        String mTime;
        long mPublished;
        List<String> mBody = new ArrayList<String>();
        int mViewNum;
        int mShareNum;
        int mLikeBase;
        Set<String> mLikes = new HashSet<String>();
        List<ArticleComment> mComments = new ArrayList<ArticleComment>();
    }

    static final class ArticleComment {
        int mId;
        String mUid;
        String mContent;
        long mCreated;
    }

    static final class Banner {
        int mId;
        int mType;
        String mTitle;
        String mImageUrl;
    }

    static final class Segment {
        String mPlayUrl;
        int mDuration;
    }

    static final class View {
        String mVid;
        int mViewCode;
        String mViewName;
        String mPlayUrl;
        List<Segment> mPlayList = new ArrayList<Segment>();
    }

    /** A video channel or an image-text room; both share one id space, comments and watchers. */
    static final class Channel {
        int mId;
        int mKind;
        String mTitle;
        String mImageUrl;
        int mStatus;
        List<String> mReporters = new ArrayList<String>();
        int mActiveBase;
        int mTotalBase;
        int mSubNum;
        int mPraiseBase;
        Set<String> mPraises = new HashSet<String>();
        Set<String> mWatchers = new HashSet<String>();
        Set<String> mEverWatched = new HashSet<String>();
        List<ChanComment> mComments = new ArrayList<ChanComment>();
        List<View> mViews = new ArrayList<View>();
        List<Entry> mEntries = new ArrayList<Entry>();

        int activeNum() {
            return mActiveBase + mWatchers.size();
        }

        int totalWatchNum() {
            return mTotalBase + mEverWatched.size();
        }
    }

    static final class ChanComment {
        int mId;
        String mUid;
        String mContent;
        int mCreateTime;
        Set<String> mReportedBy = new HashSet<String>();
    }

    /** One post in an image-text room. */
    static final class Entry {
        int mId;
        String mUid;
        int mType;
        String mContent;
        long mCreated;
        List<Attachment> mAttachments = new ArrayList<Attachment>();
    }

    /** A file slot: of a room entry, or a picture made by Basic.UploadPicture (no entry). */
    static final class Attachment {
        int mId;
        int mChanId;
        String mUid;
        int mFileType;
        String mUrl = "";
        String mImageUrl = "";
        String mDuration = "";
        boolean mUploaded;
    }

    /** A channel a user booked or an article a user collected: its id, and when. */
    static final class Saved {
        int mId;
        long mCreated;
    }

    static final class SmsRecord {
        String mCode;
        long mSentAt;
        List<Long> mSends = new ArrayList<Long>();
        boolean mVerified;
        long mVerifiedAt;
    }

    /** One upload permission issued by File.GetUploadPath, good for one upload. */
    static final class UploadTicket {
        int mAttachmentId;
        String mKey;
        boolean mUsed;
    }

    static final class StoredFile {
        String mKey;
        String mContentType;
        byte[] mData;
    }

    // settings from the seed
    String mImageHost;
    String mFileHost;
    String mPageHost;
    String mShareLink;
    String mPushBase;
    String mDefaultPortrait;
    int mMuteAfterReports;
    int mSmsPerDay;
    JsonObject mAd;
    JsonObject mAndroidApp;

    final Map<String, User> mUsers = new LinkedHashMap<String, User>();
    final Map<Integer, Article> mArticles = new LinkedHashMap<Integer, Article>();
    final List<Banner> mBanners = new ArrayList<Banner>();
    final Map<Integer, Channel> mChannels = new LinkedHashMap<Integer, Channel>();
    final Map<Integer, Attachment> mAttachments = new HashMap<Integer, Attachment>();
    final Map<String, List<Saved>> mSubscriptions = new HashMap<String, List<Saved>>();
    final Map<String, List<Saved>> mFavorites = new HashMap<String, List<Saved>>();
    final Map<String, SmsRecord> mSms = new HashMap<String, SmsRecord>();
    final Map<String, UploadTicket> mTickets = new HashMap<String, UploadTicket>();
    final Map<String, StoredFile> mFiles = new LinkedHashMap<String, StoredFile>();
    /** Every picture URL on the image host that the seed names. */
    final Set<String> mSeedPictures = new HashSet<String>();
    final Map<Integer, ChanComment> mChanComments = new HashMap<Integer, ChanComment>();
    final List<String> mTrackEvents = new ArrayList<String>();
    final List<String> mClientInfos = new ArrayList<String>();
    /** The multipart forms posted to the licence server (part name -> bytes), refused or not. */
    final List<Map<String, byte[]>> mAuthForms = new ArrayList<Map<String, byte[]>>();

    int mNextUid = 20001;
    int mNextEntryId = 1001;
    int mNextAttachmentId = 5001;
    int mNextCommentId = 1;
    int mLastCommentTime;

    static Store loadSeed() throws IOException {
        InputStream in = Store.class.getResourceAsStream(SEED_RESOURCE);
        if (in == null) {
            throw new IOException("seed file " + SEED_RESOURCE + " is not on the class path");
        }
        JsonObject seed;
        try {
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        } finally {
            in.close();
        }
        Store store = new Store();
        store.fill(seed);
        return store;
    }

    private void fill(JsonObject seed) {
        JsonObject hosts = seed.getAsJsonObject("hosts");
        mImageHost = str(hosts, "image");
        mFileHost = str(hosts, "file");
        mPageHost = str(hosts, "page");
        mShareLink = str(hosts, "share");
        mPushBase = str(hosts, "push");
        mDefaultPortrait = str(seed, "default_portrait");
        mMuteAfterReports = num(seed, "mute_after_reports");
        mSmsPerDay = num(seed, "sms_per_day");
        mAd = seed.has("ad") ? seed.getAsJsonObject("ad") : null;
        mAndroidApp = seed.has("android_app") ? seed.getAsJsonObject("android_app") : null;
        collectPictures(seed);

        for (JsonObject o : objects(seed, "reporters")) {
            User user = new User();
            user.mUid = str(o, "uid");
            user.mAccount = str(o, "account");
            user.mPhone = str(o, "mobile_phone_number");
            user.mPassword = str(o, "password");
            user.mNickName = str(o, "nick_name");
            user.mPortrait = str(o, "portrait");
            user.mReporter = true;
            mUsers.put(user.mUid, user);
        }

        for (JsonObject o : objects(seed, "articles")) {
            Article a = new Article();
            a.mId = num(o, "id");
            a.mTitle = str(o, "title");
            a.mContentUrl = str(o, "content_url");
            a.mImageUrl = str(o, "image_url");
            a.mTime = str(o, "time");
            a.mPublished = parseTime(a.mTime);
            for (JsonElement p : o.getAsJsonArray("body")) {
                a.mBody.add(p.getAsString());
            }
            a.mViewNum = num(o, "view_num");
            a.mShareNum = num(o, "share_num");
            a.mLikeBase = num(o, "like_count");
            mArticles.put(a.mId, a);
        }

        for (JsonObject o : objects(seed, "banners")) {
            Banner b = new Banner();
            b.mId = num(o, "id");
            b.mType = num(o, "type");
            b.mTitle = str(o, "title");
            b.mImageUrl = str(o, "image_url");
            mBanners.add(b);
        }

        for (JsonObject o : objects(seed, "video_channels")) {
            Channel c = channel(o, KIND_VIDEO);
            c.mImageUrl = str(o, "image_url");
            c.mPraiseBase = num(o, "praise_num");
            for (JsonObject vo : objects(o, "views")) {
                View v = new View();
                v.mVid = str(vo, "vid");
                v.mViewCode = num(vo, "view_code");
                v.mViewName = str(vo, "view_name");
                v.mPlayUrl = str(vo, "play_url");
                for (JsonObject so : objects(vo, "play_list")) {
                    Segment s = new Segment();
                    s.mPlayUrl = str(so, "play_url");
                    s.mDuration = num(so, "duration");
                    v.mPlayList.add(s);
                }
                c.mViews.add(v);
            }
            mChannels.put(c.mId, c);
        }

        for (JsonObject o : objects(seed, "rooms")) {
            Channel c = channel(o, KIND_ROOM);
            c.mImageUrl = str(o, "cover");
            for (JsonObject eo : objects(o, "entries")) {
                Entry entry = newEntry(c, str(eo, "uid"), num(eo, "type"), str(eo, "content"),
                        parseTime(str(eo, "time")));
                for (JsonObject ao : objects(eo, "attachments")) {
                    Attachment att = newAttachment(c.mId, entry.mUid, entry.mType);
                    att.mUrl = str(ao, "url");
                    att.mImageUrl = str(ao, "image_url");
                    att.mDuration = str(ao, "duration");
                    att.mUploaded = true;
                    entry.mAttachments.add(att);
                }
            }
            mChannels.put(c.mId, c);
        }
    }

    private void collectPictures(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                collectPictures(m.getValue());
            }
        } else if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                collectPictures(item);
            }
        } else if (e.isJsonPrimitive() && e.getAsString().startsWith(mImageHost + "/")) {
            mSeedPictures.add(e.getAsString());
        }
    }

    private Channel channel(JsonObject o, int kind) {
        Channel c = new Channel();
        c.mId = num(o, "id");
        c.mKind = kind;
        c.mTitle = str(o, "title");
        c.mStatus = num(o, "status");
        for (JsonElement r : o.getAsJsonArray("reporters")) {
            c.mReporters.add(r.getAsString());
        }
        c.mActiveBase = num(o, "active_num");
        c.mTotalBase = num(o, "total_watch_num");
        c.mSubNum = num(o, "sub_num");
        return c;
    }

    /** The objects of the array o[key]. */
    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : o.getAsJsonArray(key)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    // ---- time helpers (the app shows Beijing time) ----

    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");

    private static SimpleDateFormat dateFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
        f.setTimeZone(ZONE);
        return f;
    }

    static String format(long millis, String pattern) {
        return dateFormat(pattern).format(new java.util.Date(millis));
    }

    static long parseTime(String text) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
        for (String p : patterns) {
            SimpleDateFormat f = dateFormat(p);
            f.setLenient(false);
            try {
                return f.parse(text).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return 0;
    }

    static int nowSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    // ---- look-ups ----

    User userByLogin(String name) {
        for (User u : mUsers.values()) {
            if (name.equals(u.mPhone) || name.equals(u.mAccount)) {
                return u;
            }
        }
        return null;
    }

    User userByPhone(String phone) {
        for (User u : mUsers.values()) {
            if (phone.equals(u.mPhone)) {
                return u;
            }
        }
        return null;
    }

    /** The user whose current token this is, or null (code 9 for the caller). */
    User authed(String uid, String token) {
        if (uid == null || token == null || uid.length() == 0 || token.length() == 0) {
            return null;
        }
        User u = mUsers.get(uid);
        if (u == null || u.mToken == null || !u.mToken.equals(token)) {
            return null;
        }
        return u;
    }

    List<Saved> subscriptionsOf(String uid) {
        return listOf(mSubscriptions, uid);
    }

    List<Saved> favoritesOf(String uid) {
        return listOf(mFavorites, uid);
    }

    /** The user's list in lists, made empty on first use. */
    private static List<Saved> listOf(Map<String, List<Saved>> lists, String uid) {
        List<Saved> list = lists.get(uid);
        if (list == null) {
            list = new ArrayList<Saved>();
            lists.put(uid, list);
        }
        return list;
    }

    String shareLink(int chanId) {
        return mShareLink + "?chan_id=" + chanId;
    }

    String portraitOf(User u) {
        return u == null || u.mPortrait == null || u.mPortrait.length() == 0 ? mDefaultPortrait : u.mPortrait;
    }

    String nameOf(User u) {
        if (u == null) {
            return "";
        }
        return u.mNickName != null && u.mNickName.length() > 0 ? u.mNickName : u.mPhone;
    }

    /** A new post in a room, last in its entries. */
    Entry newEntry(Channel room, String uid, int type, String content, long created) {
        Entry entry = new Entry();
        entry.mId = mNextEntryId++;
        entry.mUid = uid;
        entry.mType = type;
        entry.mContent = content;
        entry.mCreated = created;
        room.mEntries.add(entry);
        return entry;
    }

    /** A new file slot, not uploaded yet. */
    Attachment newAttachment(int chanId, String uid, int fileType) {
        Attachment att = new Attachment();
        att.mId = mNextAttachmentId++;
        att.mChanId = chanId;
        att.mUid = uid;
        att.mFileType = fileType;
        mAttachments.put(att.mId, att);
        return att;
    }

    /** Comment times are seconds and strictly increasing, so a last_time cursor never skips one. */
    int nextCommentTime() {
        int now = nowSeconds();
        mLastCommentTime = Math.max(now, mLastCommentTime + 1);
        return mLastCommentTime;
    }
}
