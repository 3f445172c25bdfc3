package com.prinolor.live.app;

import static com.prinolor.live.app.TestSupport.await;
import static com.prinolor.live.app.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.duanqu.qupai.upload.AuthService;
import com.duanqu.qupai.upload.EventSubmit;
import com.duanqu.qupai.upload.QupaiAuthListener;
import com.duanqu.qupai.upload.TrackService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prinolor.live.app.bean.AppInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.UserInfo;
import com.prinolor.live.app.bean.VideoInfo;
import com.prinolor.live.app.bean.req.ReqTxtInfo;
import com.prinolor.live.app.bean.req.ReqUserInfo;
import com.prinolor.live.app.bean.req.ReqVideo;
import com.prinolor.live.app.engine.AppointmentEngine;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.HomepageEngine;
import com.prinolor.live.app.engine.TxtEngine;
import com.prinolor.live.app.engine.UserEngine;
import com.prinolor.live.app.engine.VideoEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.AES;
import com.prinolor.live.app.utils.Base64;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The recorder SDK's licence and tracking services, engine calls with no screen, utilities. */
@RunWith(BackendRunner.class)
public class ServicesAndUtilsTest {

    // ---- Qupai services ----

    @Test
    public void licenceServerRefusesTheAppsAuthAndUploadsAndNothingPassesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences stored = app.getSharedPreferences("qupai_global_setting", Context.MODE_PRIVATE);
        // the app's start asked for the licence
        idleUntil(() -> stored.getInt("qupai.minisdk.auth.error.code", 0) == 403
                && stored.getString("qupai.minisdk.auth.error.message", null) != null);
        // The licence refusal stored at start-up is the message every later refusal is compared
        // with.
        String message = stored.getString("qupai.minisdk.auth.error.message", null);
        assertTrue(message, message.contains("not licensed"));

        final List<String> heard = new ArrayList<String>();
        AuthService auth = AuthService.getInstance();
        auth.setQupaiAuthListener(new QupaiAuthListener() {
            @Override
            public void onAuthError(int errorCode, String message) {
                heard.add("error " + errorCode + " " + message);
            }

            @Override
            public void onAuthComplte(int responseCode, String responseMessage) {
                heard.add("complete " + responseCode);
            }
        });
        auth.startAuth(app, AppConfig.QUPAI_APP_KEY, AppConfig.QUPAI_APP_SECRET, AppConfig.QUPAI_SPACE);
        idleUntil(() -> !heard.isEmpty());
        // The pause lets a second answer reach the listener, so the loop below checks every answer
        // and not just the first.
        TestSupport.idleFor(300);
        // (the app's own answer may come to this listener too: the same refusal)
        for (String h : heard) {
            assertEquals("error 403 " + message, h);
        }
        assertEquals(403, stored.getInt("qupai.minisdk.auth.error.code", 0));

        // an upload intent: its form and files go out on the SDK's background thread
        File video = new File(app.getCacheDir(), "clip.mp4");
        // The nanoTime makes the file's bytes unique to this run, so the byte comparison cannot
        // match an older upload.
        Files.write(video.toPath(), ("clip " + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
        Bundle files = new Bundle();
        files.putString("video", video.getAbsolutePath());
        Bundle form = new Bundle();
        form.putString("appKey", AppConfig.QUPAI_APP_KEY);
        Intent upload = new Intent(AuthService.NAMESPACE + ".uploadservice.action.upload")
                .putExtra("url", "http://auth.sdk.example/auth").putExtra("files", files)
                .putExtra("requestParameters", form);
        heard.clear();
        // startUp runs on a thread of its own, not the main looper that idleUntil drives. It is
        // joined before the test waits for the listener.
        Thread sender = new Thread(() -> auth.startUp(upload));
        sender.start();
        sender.join();
        idleUntil(() -> !heard.isEmpty());
        assertTrue(heard.get(0), heard.get(0).startsWith("error 403 "));
        // The newest form the backend received is this upload's.
        Map<String, byte[]> received = BackendRunner.backend.authForms().get(BackendRunner.backend.authForms().size() - 1);
        assertArrayEquals(Files.readAllBytes(video.toPath()), received.get("video"));
        assertEquals(AppConfig.QUPAI_APP_KEY, new String(received.get("appKey"), StandardCharsets.UTF_8));
    }

    @Test
    public void trackingPostsTenOrMoreEventsAndDeviceInfoOnce() {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // A per-run tag keeps events posted earlier in the same backend out of the counts.
        String tag = "ev" + System.nanoTime();
        TrackService track = TrackService.getInstance();
        // Nine events post nothing and ten go out. The "-few" count must therefore still be 0
        // after the "-ten" batch has arrived.
        track.startTrack(events(tag + "-few", 9), app);
        track.startTrack(events(tag + "-ten", 10), app);
        idleUntil(() -> count(BackendRunner.backend.trackEvents(), tag + "-ten") == 10);
        assertEquals(0, count(BackendRunner.backend.trackEvents(), tag + "-few"));

        // The backend is shared across tests, so posts are counted from this baseline.
        int infos = BackendRunner.backend.clientInfos().size();
        track.loadReordCreateInfo(app);
        // The second call must not post again.
        track.loadReordCreateInfo(app);
        idleUntil(() -> BackendRunner.backend.clientInfos().size() > infos);
        // This leaves time for a second post to show up before asserting that there was only one.
        TestSupport.idleFor(300);
        List<String> posted = BackendRunner.backend.clientInfos();
        assertEquals(infos + 1, posted.size());
        String info = posted.get(infos);
        assertTrue(info, info.contains("\"imei\":\"860000000000001\"") && info.contains("\"flatform\":\"Android\""));
    }

    @Test
    public void deviceInfoGoesOutFromADeviceWithoutTelephony() {
        Context app = RuntimeEnvironment.getApplication();
        // A null device id stands for a device without telephony, and the info must still be
        // posted.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        int infos = BackendRunner.backend.clientInfos().size();
        TrackService.getInstance().loadReordCreateInfo(app);
        idleUntil(() -> BackendRunner.backend.clientInfos().size() > infos);
        String info = BackendRunner.backend.clientInfos().get(infos);
        assertTrue(info, info.contains("\"flatform\":\"Android\""));
    }

    // ---- engine calls with no screen ----

    @Test
    public void enginesHandTheirCallbacksWhatTheStandInAnswers() throws IOException {
        // a password change after an SMS code check; the new password logs in
        String phone = String.format("137%08d", (System.nanoTime() / 1000) % 100000000L);
        register(phone, "old-pw");
        UserEngine users = new UserEngine();
        assertEquals(0, (int) TestSupport.<Integer>await(cb -> users.fetchPhoneCode("2", phone, cb)));
        // The SMS code is read back from the backend that issued it.
        String code = BackendRunner.backend.smsCode(phone);
        assertEquals(0, (int) TestSupport.<Integer>await(cb -> users.checkSmsCode(phone, code, cb)));
        assertEquals(0, (int) TestSupport.<Integer>await(cb -> users.changePassword(phone, "new-pw", cb)));
        UserInfo user = login(phone, "new-pw", false);

        // update info and the download into the cache directory
        HomepageEngine home = new HomepageEngine();
        AppInfo appInfo = await(cb -> home.fetchUpdateInfo(cb));
        JsonObject info = new Gson().toJsonTree(appInfo).getAsJsonObject();
        assertEquals(2, info.get("version_code").getAsInt());
        assertEquals("1.1.0", info.get("version_name").getAsString());
        assertTrue(TestSupport.<Boolean>await(cb -> home.download(info.get("download_url").getAsString(), "update.apk", cb)));
        byte[] apk = Files.readAllBytes(new File(AppConfig.DEFAULT_CACHE_PATH, "update.apk").toPath());
        // An APK is a zip file, so a complete download starts with the zip signature "PK".
        assertEquals('P', apk[0]);
        assertEquals('K', apk[1]);

        // the live list, first page: a live channel first, and no more pages
        ResponseInfo lives = await(cb -> new VideoEngine().fetchVideos(0, 0, cb));
        assertEquals(0, lives.getCode());
        @SuppressWarnings("unchecked")
        List<VideoInfo> videos = (List<VideoInfo>) lives.getObject();
        assertFalse(videos.isEmpty());
        assertEquals(1, videos.get(0).getType());
        assertTrue(lives.getRefreshTime() > 0);
        assertFalse(lives.isLoadMore());

        // a booking taken back, twice: the second time there is none
        AppointmentEngine appointments = new AppointmentEngine();
        ResponseInfo booked = await(cb -> appointments.addAppointment("103", 1, user.getUid(), user.getToken(), cb));
        assertEquals(0, booked.getCode());
        ResponseInfo removed = await(cb -> appointments.removeAppointment("103", user.getUid(), user.getToken(), cb));
        assertEquals(0, removed.getCode());
        removed = await(cb -> appointments.removeAppointment("103", user.getUid(), user.getToken(), cb));
        assertEquals(4, removed.getCode());

        // a picture slot in a reporter's room; a user without the room gets -1
        UserInfo reporter = login("reporter02", "report456", true);
        ReqTxtInfo room = new ReqTxtInfo();
        room.setChanId(203);
        room.userId = reporter.getUid();
        room.setUserToken(reporter.getToken());
        int pictureId = await(cb -> new TxtEngine().uploadBitmap(room, cb));
        assertTrue(pictureId > 0);
        room.userId = user.getUid();
        room.setUserToken(user.getToken());
        assertEquals(-1, (int) TestSupport.<Integer>await(cb -> new TxtEngine().uploadBitmap(room, cb)));
    }

    @Test
    public void plainGetAndPostReachTheirUrlAndIsFinishLeavesThePraise() throws Exception {
        String url = "http://api.example/video/?service=Read.IncreaseShareNum";
        // Each of the three requests below raises the share count by one, hence shares + 3
        // afterwards.
        int shares = shareNum("2");
        BaseEngine engine = new BaseEngine();
        // An empty list means no request threw while running or while its callback was delivered.
        assertEquals(new ArrayList<Throwable>(), crashesWhileRequests(() -> {
            engine.get(url + "&article_id=2");
            engine.post(url, Collections.singletonMap("article_id", "2"));
            // A POST with a null form still reaches the URL, with the parameter carried in the
            // query string.
            engine.post(url + "&article_id=2", null);
        }));
        assertEquals(shares + 3, shareNum("2"));

        String phone = String.format("139%08d", (System.nanoTime() / 1000) % 100000000L);
        register(phone, "pw");
        UserInfo user = login(phone, "pw", false);
        ReqVideo video = new ReqVideo();
        video.setChanId(104);
        video.setUserId(user.getUid());
        video.setUserToken(user.getToken());
        VideoEngine videos = new VideoEngine();
        assertEquals(0, (int) TestSupport.<Integer>await(cb -> videos.praise(video, cb)));
        // isFinish with a null callback must neither crash nor remove the praise just given.
        assertEquals(new ArrayList<Throwable>(), crashesWhileRequests(() -> videos.isFinish(video, null)));
        JSONObject info = TestSupport.call("Video.getChannelInfoById", "chan_id=104&uid=" + user.getUid()
                + "&token=" + user.getToken());
        // A praise count of 1 shows the praise from this user survived the isFinish call.
        assertEquals(1, info.getJSONObject("video_info").getInt("praise"));
    }

    @Test
    public void viewStatusFailureIsHandedOverOnTheMainThread() throws Exception {
        TestSupport.offline(() -> {
            final Thread[] on = new Thread[1];
            new VideoEngine().getViewStatus("v101a", new WcyCallback<Integer>() {
                @Override
                public void onFailure(Request request, IOException e) {
                    on[0] = Thread.currentThread();
                }

                @Override
                public void onResponse(Integer response) {
                    throw new AssertionError("answer while offline: " + response);
                }
            });
            idleUntil(() -> on[0] != null);
            // The failure callback must run on the main thread, not on the HTTP client's thread.
            assertEquals(Looper.getMainLooper().getThread(), on[0]);
            // A null callback must be tolerated when the request fails.
            assertEquals(new ArrayList<Throwable>(), crashesWhileRequests(() -> new VideoEngine().getViewStatus("v101a", null)));
        });
    }

    // ---- utilities ----

    @Test
    public void aesRoundTripAndDigests() throws Exception {
        byte[] plain = "图文直播 live".getBytes(StandardCharsets.UTF_8);
        byte[] secret = AES.encrypt(plain, "0123456789abcdef");
        // ISO-8859-1 maps every byte to one char, so a plaintext "live" would show up here if it
        // were left in the output.
        assertFalse(new String(secret, StandardCharsets.ISO_8859_1).contains("live"));
        assertArrayEquals(plain, AES.decrypt(secret, "0123456789abcdef"));
        assertNull(AES.encrypt(plain, null));
        // Only a 16-character key is accepted; 15 here and 17 below both give null.
        assertNull(AES.encrypt(plain, "0123456789abcde"));
        assertNull(AES.decrypt(secret, null));
        assertNull(AES.decrypt(secret, "0123456789abcdef0"));
        // two equal blocks, encrypted twice: the output differs each time
        byte[] zeros = new byte[32];
        byte[] once = AES.encrypt(zeros, "0123456789abcdef");
        assertFalse(Arrays.equals(once, AES.encrypt(zeros, "0123456789abcdef")));
        assertArrayEquals(zeros, AES.decrypt(once, "0123456789abcdef"));

        // This is the standard MD5 test vector for "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Base64.getMD5("abc"));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "abc.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Base64.getFileMD5(file));
        // A missing file gives an empty string rather than null or an exception.
        assertEquals("", Base64.getFileMD5(new File(file.getParent(), "missing.txt")));

        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        byte[] jpeg = android.util.Base64.decode(Base64.bitmapToBase64(bitmap), android.util.Base64.DEFAULT);
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, back.getWidth());
        assertEquals(48, back.getHeight());
        // A null bitmap gives null rather than throwing.
        assertNull(Base64.bitmapToBase64(null));
    }

    // ---- helpers ----

    /** Runs the engine calls, waits until their requests are done and returns what crashed on the way. */
    private static List<Throwable> crashesWhileRequests(Runnable calls) throws Exception {
        return TestSupport.crashesWhile(() -> {
            calls.run();
            // mClient is read with get(null), so it is a static field and one client is shared by
            // all engines.
            Field client = BaseEngine.class.getDeclaredField("mClient");
            client.setAccessible(true);
            // Once the dispatcher has no running calls, the short idle after it runs the callbacks
            // posted back to the main looper.
            idleUntil(() -> ((OkHttpClient) client.get(null)).getDispatcher().getRunningCallCount() == 0);
            TestSupport.idleFor(100);
        });
    }

    private static int shareNum(String articleId) throws Exception {
        return TestSupport.call("Read.GetArticleStatistics", "article_id=" + articleId)
                .getJSONObject("article_statistics").getInt("share_num");
    }

    private static List<EventSubmit> events(String name, int n) {
        List<EventSubmit> list = new ArrayList<EventSubmit>();
        for (int i = 0; i < n; i++) {
            String json = "{\"event\":\"" + name + "\",\"time\":" + System.currentTimeMillis() + "}";
            list.add(new Gson().fromJson(json, EventSubmit.class));
        }
        return list;
    }

    private static int count(List<String> posted, String name) {
        int n = 0;
        for (String s : posted) {
            // The name is matched with its quotes, so a tag cannot be counted inside a longer name
            // that starts with it.
            if (s.contains("\"" + name + "\"")) {
                n++;
            }
        }
        return n;
    }

    private static void register(String phone, String password) {
        TestSupport.checkSms(phone);
        UserEngine engine = new UserEngine();
        ReqUserInfo info = new ReqUserInfo();
        info.phone = phone;
        info.password = password;
        assertEquals(0, (int) TestSupport.<Integer>await(cb -> engine.register(info, cb)));
    }

    private static UserInfo login(String account, String password, boolean reporter) {
        ReqUserInfo info = new ReqUserInfo();
        info.phone = account;
        // The account field is filled only for a reporter login; a user logs in by phone alone.
        info.account = reporter ? account : null;
        info.password = password;
        UserInfo user = await(cb -> new UserEngine().login(info, cb, reporter));
        assertNotNull(user);
        return user;
    }
}
