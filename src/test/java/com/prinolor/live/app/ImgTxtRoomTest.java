package com.prinolor.live.app;

import static com.prinolor.live.app.TestSupport.call;
import static com.prinolor.live.app.TestSupport.crashesWhile;
import static com.prinolor.live.app.TestSupport.idleFor;
import static com.prinolor.live.app.TestSupport.idleUntil;
import static com.prinolor.live.app.TestSupport.logInOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duanqu.qupai.recorder.RecorderActivity;
import com.prinolor.live.app.activity.ImagesActivity;
import com.prinolor.live.app.activity.ImgTxtLiveActivity;
import com.prinolor.live.app.activity.LoginActivity;
import com.prinolor.live.app.activity.ReportInputActivity;
import com.prinolor.live.app.activity.SelectChanActivity;
import com.prinolor.live.app.activity.UploadVideoActivity;
import com.prinolor.live.app.activity.VideoPlayActivity;
import com.prinolor.live.app.bean.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Image-and-text live rooms, as viewer (type 0) and as reporter (SelectChanActivity → type 3). */
@RunWith(BackendRunner.class)
public class ImgTxtRoomTest {

    /** Room 201's oldest entry (the seed's first): text; then 3 pictures, 1 picture, a video and an audio entry. */
    private static final String FIRST_ENTRY = "招聘会九点正式开场，入口处已排起长队。";
    /** The room the reporter job starts and stops (reporter03's only room, not started in the seed). */
    private static final String REPORTER_ROOM = "台风过境实况";

    @Test
    public void viewerSeesEveryKindOfEntryOpensThemCommentsAndShares() throws Exception {
        String nick = newViewer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgTxtLiveActivity.class)
                .putExtra("type", 0).putExtra("chan_id", 201).putExtra("title", "春季招聘会现场")
                .putExtra("num", "210").putExtra("image_url", "http://img.example/room/201.png");
        ImgTxtLiveActivity room = Robolectric.buildActivity(ImgTxtLiveActivity.class, intent).setup().get();
        ListView list = (ListView) room.findViewById(R.id.lv_report_content);
        idleUntil(() -> count(list) >= 5);
        assertEquals("春季招聘会现场", text(room.findViewById(R.id.txt_actionbar_middle_txt)));
        assertEquals(View.GONE, room.findViewById(R.id.rl_report).getVisibility());
        // By default the newest entry is on top, so the seed's first entry is not there.
        assertFalse(texts(row(list, 0)).contains(FIRST_ENTRY));

        // the toggle reloads oldest first: one entry of each kind
        room.findViewById(R.id.iv_convert).performClick();
        // The toggle reloads oldest first. The wait ends once the seed's first entry is on top.
        idleUntil(() -> count(list) >= 5 && texts(row(list, 0)).contains(FIRST_ENTRY));
        assertEquals("tv_desc", parts(row(list, 0)));
        View row = row(list, 1);
        assertEquals("tv_desc ll_images ll_l1 sdv_l1_r3", parts(row));
        row.findViewById(R.id.ll_images).performClick();
        Intent next = shadowOf(room).getNextStartedActivity();
        assertEquals(3, next.getStringArrayExtra("images").length);
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, next).setup().get();
        // The title counts pictures from 1.
        assertEquals("1/3", text(images.mMiddleTxt));
        ((ViewPager) images.findViewById(R.id.vp_images)).setCurrentItem(2);
        assertEquals("3/3", text(images.mMiddleTxt));
        assertEquals("iv_single", parts(row(list, 2)));
        row = row(list, 3);
        assertEquals("tv_desc rl_video", parts(row));
        row.findViewById(R.id.rl_video).performClick();
        next = shadowOf(room).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://video.example/room/201/interview.mp4", next.getStringExtra("url"));
        row = row(list, 4);
        assertEquals("rl_audio", parts(row));
        assertEquals("00:18", text(row.findViewById(R.id.txt_audio_time)));
        row.findViewById(R.id.rl_audio).performClick();
        AnimationDrawable wave = (AnimationDrawable) row.findViewById(R.id.img_audio).getBackground();
        // With a 1000 ms source the wave animates during playback and stops once it ends.
        idleFor(100);
        assertTrue(wave.isRunning());
        idleFor(1500);
        assertFalse(wave.isRunning());
        room.findViewById(R.id.iv_convert).performClick();
        // Toggling again restores newest first.
        idleUntil(() -> count(list) >= 5 && !texts(row(list, 0)).contains(FIRST_ENTRY));

        // a comment is sent, comes back with the next poll, and is reported
        ListView comments = (ListView) room.findViewById(R.id.lv_commits);
        room.findViewById(R.id.iv_input_txt).performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.include_input).getVisibility());
        ((EditText) room.findViewById(R.id.et_commit)).setText("现场人多吗");
        assertEquals("发布评论成功！", toastOn(room.findViewById(R.id.tv_send)));
        // Waits one poll period; the comment only shows once a poll brings it back.
        idleFor(3000);
        idleUntil(() -> texts(row(comments, comments.getCount() - 1)).equals(nick + ": 现场人多吗"));
        // Rows 0 and 1 are the two notices. Tapping one opens no dialog, so the latest dialog
        // stays the one shown before.
        android.app.Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
        comments.performItemClick(row(comments, 1), 1, 0);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog()); // the two notices cannot be reported
        int last = comments.getCount() - 1;
        comments.performItemClick(row(comments, last), last, 0);
        assertEquals("举报成功，系统会尽快处理",
                toastOn(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)));

        // share to WeChat hands the room's link to its app
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The share dialog only hands the link to an activity that resolves ACTION_SEND for
        // text/plain, so one is registered under the WeChat package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(weChat);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(weChat, filter);
        room.findViewById(R.id.linear_actionbar_right_txt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_wx).performClick();
        next = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, next.getAction());
        // The shared text ends with the room's link, which carries the chan_id.
        assertTrue(next.getStringExtra(Intent.EXTRA_TEXT).endsWith("?chan_id=201"));
    }

    @Test
    public void aCommentAfterLoggingInFromTheRoomsDialogGoesOutAsThatUser() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgTxtLiveActivity.class)
                .putExtra("type", 0).putExtra("chan_id", 201).putExtra("title", "春季招聘会现场");
        ActivityController<ImgTxtLiveActivity> controller = Robolectric.buildActivity(ImgTxtLiveActivity.class, intent).setup();
        ImgTxtLiveActivity room = controller.get();
        // The first comment poll runs before the login. A comment sent afterwards must still carry
        // the new user.
        idleFor(3000); // the comment poll has gone out logged out
        room.findViewById(R.id.iv_input_txt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The room is paused and stopped as the login screen comes up, and restarted after it. The
        // comment path after restart is what this checks.
        controller.pause().stop();
        logInOn(shadowOf(room).getNextStartedActivity());
        controller.restart().resume();
        room.findViewById(R.id.iv_input_txt).performClick();
        ((EditText) room.findViewById(R.id.et_commit)).setText("登录之后来评论");
        assertEquals("发布评论成功！", toastOn(room.findViewById(R.id.tv_send)));
        // The backend's comment list holds the text, so the post was accepted with the fresh
        // login.
        assertTrue(call("Basic.GetChannelComment", "chan_id=201").toString().contains("登录之后来评论"));
    }

    @Test
    public void reporterPublishesTextPicturesAudioAndVideoDeletesAndStops() throws Exception {
        String[] pictures = pictures(3, 64);
        useMicrophone();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_login_account)).setText("reporter03");
        ((EditText) login.findViewById(R.id.edt_login_password)).setText("report789");
        login.findViewById(R.id.btn_login_reporter).performClick();
        idleUntil(() -> login.findViewById(R.id.linear_login_reporter).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.btn_login_img_txt_live).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        SelectChanActivity select = Robolectric.buildActivity(SelectChanActivity.class, next).setup().get();
        assertEquals("开始(记者小张)", text(select.findViewById(R.id.tv_start)));
        int position = channel(select, REPORTER_ROOM);
        // Tapping start before a room is chosen only shows this toast.
        assertEquals("请先选择频道！", toastOn(select.findViewById(R.id.ll_start)));
        ListView chans = (ListView) select.findViewById(R.id.lv_chans);
        chans.performItemClick(row(chans, position), position, 0);
        select.findViewById(R.id.ll_start).performClick();
        idleUntil(select::isFinishing);
        next = shadowOf(select).getNextStartedActivity();
        // The reporter's room is opened with type 3.
        assertEquals(3, next.getIntExtra("type", 0));
        ActivityController<ImgTxtLiveActivity> controller = Robolectric.buildActivity(ImgTxtLiveActivity.class, next).setup();
        ImgTxtLiveActivity room = controller.get();
        ListView list = (ListView) room.findViewById(R.id.lv_report_content);
        assertEquals(REPORTER_ROOM, text(room.findViewById(R.id.txt_actionbar_middle_txt)));
        assertEquals(View.VISIBLE, room.findViewById(R.id.rl_report).getVisibility());

        // text
        room.findViewById(R.id.iv_commit_txt).performClick();
        // Leaving the room for the input screen. The resume below brings the reload that shows the
        // new entry.
        controller.pause();
        ReportInputActivity input = Robolectric.buildActivity(ReportInputActivity.class,
                shadowOf(room).getNextStartedActivity()).setup().get();
        ((EditText) input.findViewById(R.id.et_commit)).setText("水位已回落到警戒线以下");
        input.mRightBtn.performClick();
        idleUntil(input::isFinishing);
        assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());
        controller.resume();
        idleUntil(() -> count(list) == 1);
        assertTrue(texts(row(list, 0)).endsWith("水位已回落到警戒线以下"));

        // pictures, through the picker
        room.findViewById(R.id.iv_select_picture).performClick();
        controller.pause();
        input = Robolectric.buildActivity(ReportInputActivity.class, shadowOf(room).getNextStartedActivity()).setup().get();
        pick(input, 3);
        input.mRightBtn.performClick();
        idleUntil(input::isFinishing);
        assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());
        for (String picture : pictures) {
            assertTrue(stored(Files.readAllBytes(new File(picture).toPath())));
        }
        controller.resume();
        idleUntil(() -> count(list) == 2);
        // Newest on top: three pictures in the first line.
        assertEquals("ll_images ll_l1 sdv_l1_r3", parts(row(list, 0)));

        // audio: recorded to an .mp3, sent, then the local file is gone
        room.findViewById(R.id.iv_audio).performClick();
        room.findViewById(R.id.btn_audio).performClick();
        // Real time, because the microphone source sleeps on the recorder's own thread. 1500 ms
        // gives a length of 00:01, within "00:0\d".
        Thread.sleep(1500);
        room.findViewById(R.id.btn_audio).performClick();
        File mp3 = recording();
        byte[] audio = Files.readAllBytes(mp3.toPath());
        assertEquals("发布成功!", toastOn(room.findViewById(R.id.txt_audio_send)));
        // A successful send closes the recording panel.
        assertEquals(View.GONE, panel(room).getVisibility());
        // After a successful send the local recording is deleted, and its bytes are on the
        // backend.
        assertFalse(mp3.exists());
        assertTrue(stored(audio));
        idleFor(3000);
        idleUntil(() -> count(list) == 3);
        assertEquals("rl_audio", parts(row(list, 0)));
        assertTrue(text(row(list, 0).findViewById(R.id.txt_audio_time)).matches("00:0\\d"));

        // video: the recorder stops at the licence check (the licence server refuses); nothing is sent
        room.findViewById(R.id.iv_video).performClick();
        controller.pause();
        UploadVideoActivity upload = Robolectric.buildActivity(UploadVideoActivity.class,
                shadowOf(room).getNextStartedActivity()).setup().get();
        SharedPreferences licence = room.getSharedPreferences("qupai_global_setting", Context.MODE_PRIVATE);
        // The licence check runs in the background and records its failure under this key. Only
        // after that does the recorder refuse and finish at once.
        idleUntil(() -> licence.contains("qupai.minisdk.auth.error.message"));
        Intent record = shadowOf(upload).getNextStartedActivity();
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class, record).setup().get();
        assertTrue(recorder.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("appKey is not licensed"));
        // Hands the recorder's result back so the upload screen closes with nothing sent.
        shadowOf(upload).receiveResult(record, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        assertTrue(upload.isFinishing());
        controller.resume();
        idleFor(3000);
        // A poll period later there are still 3 entries: the refused recording added none.
        assertEquals(3, count(list));

        // a long press deletes the text entry (the oldest, at the bottom), also when a poll puts a
        // new entry on top before it is confirmed
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 0);
        UserInfo me = AppContext.getInstance().getUserInfo();
        // Posted straight to the backend as the same reporter, so the next poll puts it on top of
        // the list.
        call("Video.CommitRoomContent", "uid=" + me.getUid() + "&token=" + me.getToken() + "&chan_id="
                + next.getIntExtra("chan_id", 0) + "&type=0&num=0&content=风力减弱");
        idleFor(3000);
        idleUntil(() -> count(list) == 4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "删除条目成功".equals(ShadowToast.getTextOfLatestToast()));
        // Back to 3 rows with the pictures entry at row 2, so the entry that was long-pressed was
        // deleted, not whatever sits at its old position.
        assertEquals(3, count(list));
        assertEquals("ll_images ll_l1 sdv_l1_r3", parts(row(list, 2)));
        assertFalse(call("Video.GetRoomContent", "chan_id=" + next.getIntExtra("chan_id", 0) + "&sort=asc")
                .toString().contains("水位已回落到警戒线以下"));

        // back is swallowed; the stop dialog ends the room, which is then no longer offered
        assertTrue(room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        room.findViewById(R.id.linear_actionbar_left_live).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dialog_stop).performClick();
        assertTrue(room.isFinishing());
        controller.pause().stop().destroy();
        idleFor(100);
        // -1 means the stopped room is no longer among the reporter's rooms.
        assertEquals(-1, channel(Robolectric.buildActivity(SelectChanActivity.class).setup().get(), REPORTER_ROOM));
    }

    @Test
    public void refreshAsksAfterTheNewestEntryAndLoadMoreBeforeTheOldest() throws Exception {
        UserInfo reporter = login(call("User.reporterLogin", "account=reporter01&password=report123"));
        String post = "uid=" + reporter.getUid() + "&token=" + reporter.getToken() + "&chan_id=201&type=0&num=0&content=";
        // The tag varies between runs, so this run's entries differ from ones an earlier run left
        // in room 201.
        String tag = "第" + System.nanoTime() % 1000 + "批";
        // 21 entries, one more than the 20-row first page. The first page shows 21 down to 2, and
        // entry 1 only arrives with the next page.
        for (int i = 1; i <= 21; i++) {
            call("Video.CommitRoomContent", post + tag + i);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgTxtLiveActivity.class)
                .putExtra("type", 3).putExtra("chan_id", 201).putExtra("title", "春季招聘会现场");
        ImgTxtLiveActivity room = Robolectric.buildActivity(ImgTxtLiveActivity.class, intent).setup().get();
        ListView list = (ListView) room.findViewById(R.id.lv_report_content);
        idleUntil(() -> count(list) == 20);
        assertTrue(texts(row(list, 0)).endsWith(tag + 21));
        // reaching the bottom row loads the page before the oldest row and appends it
        assertTrue(texts(row(list, 19)).endsWith(tag + 2));
        idleUntil(() -> count(list) > 20);
        assertTrue(texts(row(list, 20)).endsWith(tag + 1));
        assertTrue(texts(row(list, count(list) - 1)).endsWith(FIRST_ENTRY));
        // the poll asks for what came after the newest row and puts it on top, nothing twice
        int rows = count(list);
        call("Video.CommitRoomContent", post + tag + 22);
        // Waits out one poll period so the poll fetches entry 22.
        idleFor(3000);
        idleUntil(() -> count(list) == rows + 1);
        // A second poll period with the count unchanged shows the poll asks only after the newest
        // row and adds nothing twice.
        idleFor(3000);
        assertEquals(rows + 1, count(list));
        assertTrue(texts(row(list, 0)).endsWith(tag + 22));
        assertTrue(texts(row(list, 1)).endsWith(tag + 21));
    }

    @Test
    public void recordButtonCyclesAndAnOverRoomRefusesTheRecording() throws Exception {
        login(call("User.reporterLogin", "account=reporter02&password=report456"));
        useMicrophone();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgTxtLiveActivity.class)
                .putExtra("type", 3).putExtra("chan_id", 202).putExtra("title", "马拉松赛事全记录");
        ActivityController<ImgTxtLiveActivity> controller = Robolectric.buildActivity(ImgTxtLiveActivity.class, intent).setup();
        ImgTxtLiveActivity room = controller.get();
        View button = room.findViewById(R.id.btn_audio);
        TextView title = (TextView) room.findViewById(R.id.txt_audio_title);
        View send = room.findViewById(R.id.txt_audio_send);
        View cancel = room.findViewById(R.id.txt_audio_cancle);
        // nothing recorded: cancel just closes the panel
        room.findViewById(R.id.iv_audio).performClick();
        cancel.performClick();
        assertEquals(View.GONE, panel(room).getVisibility());

        room.findViewById(R.id.iv_audio).performClick();
        assertEquals(R.drawable.btn_audio_start, image(button));
        assertEquals("点击开始录音", text(title));
        button.performClick();
        assertEquals(R.drawable.btn_audio_end, image(button));
        assertFalse(send.isEnabled() || cancel.isEnabled());
        Thread.sleep(1500);
        // Runs the main looper's pending timer ticks so the title shows the elapsed time.
        idleFor(0);
        assertTrue(text(title).matches("00:0\\d"));
        button.performClick();
        File mp3 = recording();
        String length = text(title);
        assertEquals(R.drawable.btn_audio_play, image(button));
        assertTrue(send.isEnabled() && cancel.isEnabled());
        // play, stop, play to the end
        button.performClick();
        assertEquals(R.drawable.btn_audio_stop, image(button));
        button.performClick();
        assertEquals(R.drawable.btn_audio_play, image(button));
        assertEquals(length, text(title));
        button.performClick();
        // More than the 1000 ms reported length: playback reaches its end and the button returns
        // to play.
        idleFor(1500);
        assertEquals(R.drawable.btn_audio_play, image(button));
        assertEquals(length, text(title));

        // the room is over (code 2): the recording stays for another try
        assertEquals("直播已经结束，不能再发布！", toastOn(send));
        assertEquals(View.VISIBLE, panel(room).getVisibility());
        assertTrue(mp3.exists());
        // cancel asks; "record again" drops the file and starts over
        cancel.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertFalse(mp3.exists());
        assertEquals(R.drawable.btn_audio_start, image(button));
        assertEquals("点击开始录音", text(title));

        // leaving while recording: the record timer stops with the screen
        assertEquals(new ArrayList<Throwable>(), crashesWhile(() -> {
            button.performClick();
            controller.pause().stop().destroy();
            Thread.sleep(1500);
        }));
    }

    @Test
    public void errorCodesAnEmptyPostAndARefusedUploadGiveTheirMessages() throws Exception {
        UserInfo reporter = login(call("User.reporterLogin", "account=reporter01&password=report123"));
        // empty input is refused before any request
        ReportInputActivity input = input(201, 0, "");
        assertEquals("内容不能为空！", toastOn(input.mRightBtn));
        // code 3: another reporter's room
        input = input(202, 0, "不是我的直播间");
        assertEquals("您没有在该直播间发布的权限！", toastOn(input.mRightBtn));
        assertFalse(input.isFinishing());
        // an empty picture: the upload is refused
        pictures(1, 0);
        input = input(201, 1, "");
        pick(input, 1);
        assertEquals("发布失败,请重试!", toastOn(input.mRightBtn));
        assertFalse(input.isFinishing());
        // code 9: the login has expired (logged in again elsewhere); the user is logged out and the screen closes
        call("User.reporterLogin", "account=reporter01&password=report123");
        input = input(201, 0, "登录过期了");
        assertEquals("登录已过期，请重新登录！", toastOn(input.mRightBtn));
        assertTrue(input.isFinishing());
        assertFalse(AppContext.isLogin);
        // Restores the expired user, to show that the channel list also gets code 9 and closes.
        AppContext.getInstance().saveUserInfo(reporter);
        SelectChanActivity select = Robolectric.buildActivity(SelectChanActivity.class).setup().get();
        idleUntil(select::isFinishing);
        assertEquals("登录已过期，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertFalse(AppContext.isLogin);
    }

    /** Taps the view and returns the toast that follows. */
    private static String toastOn(View view) {
        // The count is taken before the tap, so an earlier toast with the same text is not
        // mistaken for the reply.
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static ReportInputActivity input(int chanId, int imageType, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportInputActivity.class)
                .putExtra("chan_id", chanId).putExtra("image_type", imageType);
        ReportInputActivity input = Robolectric.buildActivity(ReportInputActivity.class, intent).setup().get();
        ((EditText) input.findViewById(R.id.et_commit)).setText(text);
        return input;
    }

    private static void useMicrophone() {
        // the microphone gives a tone in real time (16 kHz, 16 bit mono: 32 bytes a millisecond)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    // Sleeps as long as the requested bytes would take to record: 16 kHz × 2 bytes
                    // = 32 bytes a millisecond, so a 3200-byte read blocks 100 ms. The recorder
                    // thread therefore runs in real time, which is why the tests wait with
                    // Thread.sleep. An interrupted read returns 0 bytes so a stopped recorder gets
                    // nothing more.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // Every byte flips between 40 and -40 every 20 bytes (10 samples), a square
                    // wave with a 20-sample period, 800 Hz at 16 kHz. The encoder thus gets a
                    // non-silent signal and the .mp3 is never empty.
                    data[offset + i] = (byte) ((i / 20) % 2 == 0 ? 40 : -40);
                }
                return size;
            }
        });
        // Every played source reports 1000 ms, so playback ends one second after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The device's pictures as MediaStore lists them to the picker: n files of the given size. */
    private static String[] pictures(int n, int size) throws Exception {
        final String[] paths = new String[n];
        for (int i = 0; i < n; i++) {
            // nanoTime keeps file names distinct across calls in one run.
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + System.nanoTime() + ".png");
            byte[] data = new byte[size];
            for (int j = 0; j < size; j++) {
                // The bytes mix in nanoTime, so stored() matches this upload and not an identical
                // file stored earlier. With size 0 the file is empty.
                data[j] = (byte) (j * 31 + i + System.nanoTime());
            }
            Files.write(file.toPath(), data);
            paths[i] = file.getAbsolutePath();
        }
        // Replaces the MediaStore provider on each call. Every query answers with just these
        // paths, whatever the selection or order.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                for (String path : paths) {
                    cursor.addRow(new Object[]{path});
                }
                return cursor;
            }

            // the picker only queries
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        return paths;
    }

    /** Runs the picker the screen opened: ticks the first n pictures, taps done, hands the result back. */
    private static void pick(Activity screen, int n) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(me.nereo.multi_image_selector.MultiImageSelectorActivity.class, intent)
                .setup().get();
        // Lets the picker's query finish so the grid has its cells before they are tapped.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < n; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        // The first Button in the picker's views is taken as its done button.
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        shadowOf(screen).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The finished recording in the app's audio folder, once the encoder has closed it. */
    private static File recording() {
        File dir = new File(AppContext.getInstance().getAudioPath());
        idleUntil(() -> {
            File[] files = dir.listFiles();
            // Exactly one non-empty .mp3, and the last dialog shown has closed, before the file is
            // taken as complete.
            return files.length == 1 && files[0].getName().endsWith(".mp3") && files[0].length() > 0
                    && !ShadowDialog.getLatestDialog().isShowing();
        });
        return dir.listFiles()[0];
    }

    /** Waits for the room list of SelectChanActivity; returns the row of the named room. */
    private static int channel(SelectChanActivity select, String name) {
        ListView chans = (ListView) select.findViewById(R.id.lv_chans);
        // Also returns when the empty view shows, so a reporter with no rooms gets -1 instead of
        // waiting forever.
        idleUntil(() -> count(chans) > 0 || select.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        for (int i = 0; i < count(chans); i++) {
            if (text(row(chans, i).findViewById(R.id.tv_chan_name)).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean stored(byte[] data) {
        for (byte[] file : BackendRunner.backend.storedFiles().values()) {
            if (Arrays.equals(file, data)) {
                return true;
            }
        }
        return false;
    }

    /** Registers and logs in a new viewer; returns the name comments show for it. */
    private static String newViewer() throws Exception {
        // 11 digits: "139" and the low 8 digits of nanoTime, zero-padded. For example, 13900012345
        // gets nick "2345", the last four digits.
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
        call("User.Register", "mobile_phone_number=" + phone + "&password=pw123&nick_name=" + phone.substring(7));
        login(call("User.Login", "mobile_phone_number=" + phone + "&password=pw123"));
        return phone.substring(7);
    }

    private static UserInfo login(JSONObject data) {
        UserInfo user = AppContext.getInstance().getGson().fromJson(data.toString(), UserInfo.class);
        AppContext.getInstance().saveUserInfo(user);
        return user;
    }

    /** The recording panel (the entry rows have their own rl_audio). */
    private static View panel(Activity room) {
        return (View) room.findViewById(R.id.txt_audio_title).getParent();
    }

    private static int count(ListView list) {
        // Before the first load there is no adapter; this counts as 0 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The list's row at the position, scrolled into view. */
    private static View row(ListView list, int position) {
        // Rows are recycled, so the row is scrolled into view and laid out before its child is
        // looked up. The view returned holds that row only until the list scrolls again.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The optional parts an entry row shows, by id name. */
    private static String parts(View row) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.tv_desc, R.id.iv_single, R.id.ll_images, R.id.ll_l1, R.id.ll_l2, R.id.ll_l3,
                R.id.sdv_l1_r3, R.id.rl_video, R.id.rl_audio}) {
            // isShown is false when the view or any ancestor is hidden, so parts inside a hidden
            // container are left out.
            if (row.findViewById(id).isShown()) {
                sb.append(sb.length() > 0 ? " " : "").append(row.getResources().getResourceEntryName(id));
            }
        }
        return sb.toString();
    }

    private static int image(View view) {
        // The resource the button's drawable was inflated from tells the recording states apart.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The texts a row shows, joined by " | ". */
    private static String texts(View view) {
        // A null or hidden view adds nothing, and neither does anything inside it.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (child.length() > 0) {
                    sb.append(sb.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return sb.toString();
    }
}
