package com.prinolor.live.app;

import static com.prinolor.live.app.TestSupport.call;
import static com.prinolor.live.app.TestSupport.idleFor;
import static com.prinolor.live.app.TestSupport.idleUntil;
import static com.prinolor.live.app.TestSupport.offline;
import static com.prinolor.live.app.TestSupport.pollUntil;
import static com.prinolor.live.app.TestSupport.logInOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.prinolor.live.app.activity.VideoPlayActivity;
import com.prinolor.live.app.activity.VideoPlayBackActivity;
import com.prinolor.live.app.activity.VideoPlayLiveActivity;
import com.prinolor.live.app.bean.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;


/**
 * Live video, playback and playing a video file, with the player stand-in over the
 * framework MediaPlayer (Robolectric plays the media infos given here).
 */
@RunWith(BackendRunner.class)
public class WatchingTest {

    private static final String VOD = "http://video.example/vod/";
    private static ShadowMediaPlayer player;

    @Before
    public void player() {
        // The player is cleared per test. The listener keeps the newest MediaPlayer's shadow, so
        // player is always the last one a screen created.
        player = null;
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @Test
    public void liveVideoPlaysViewsPraisesCommentsSharesAndReportsLeaving() throws Exception {
        // The nickname is URL-encoded because call() writes the form as given.
        UserInfo other = newViewer("%E8%B7%AF%E4%BA%BA");
        UserInfo me = newViewer("%E8%A7%82%E4%BC%97");
        AppContext.getInstance().saveUserInfo(me);
        // Every URL the screen opens needs a MediaInfo registered beforehand, including the second
        // view's.
        playable("rtmp://play.example/live/101-1", 200);
        playable("rtmp://play.example/live/101-2", 200);
        // the banner's extras
        ActivityController<VideoPlayLiveActivity> c = Robolectric.buildActivity(VideoPlayLiveActivity.class,
                new Intent().putExtra("chan_id", 101).putExtra("title", "直播：城市夜跑挑战赛")
                        .putExtra("image_url", "http://img.example/banner/video-101.png")).setup();
        VideoPlayLiveActivity a = c.get();
        played();
        assertPlaying("rtmp://play.example/live/101-1");
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_real_view).getVisibility());
        assertEquals("主机位", text(a, R.id.tv_perspective));

        a.findViewById(R.id.ll_perspective).performClick();
        Dialog views = ShadowDialog.getLatestDialog();
        shadowOf((ListView) views.findViewById(R.id.listView)).performItemClick(1);
        assertFalse(views.isShowing());
        assertEquals("终点机位", text(a, R.id.tv_perspective));
        // This gives the second view's player time to prepare and get through its 200 ms of
        // buffering.
        idleFor(1000);
        assertPlaying("rtmp://play.example/live/101-2");

        a.findViewById(R.id.ll_praise).performClick();
        String auth = "chan_id=101&uid=" + me.getUid() + "&token=" + me.getToken();
        // The praise flag is per uid, so it is read back with this viewer's uid and token.
        idleUntil(() -> call("Video.getChannelInfoById", auth).getJSONObject("video_info").getInt("praise") == 1);

        // The other viewer comments first, so that comment sits just above this viewer's in the
        // list.
        call("Basic.CommitChannelComment", "chan_id=101&uid=" + other.getUid() + "&token=" + other.getToken()
                + "&content=%E5%86%B2%E5%95%8A");
        a.findViewById(R.id.ll_comment).performClick();
        ((EditText) a.findViewById(R.id.et_commit)).setText("加油！");
        a.findViewById(R.id.tv_send).performClick();
        idleUntil(() -> "发布评论成功！".equals(ShadowToast.getTextOfLatestToast()));
        // the polls bring the new comments (after any earlier ones) and the count of watchers
        ListView comments = (ListView) a.findViewById(R.id.lv_commits);
        // Comments only arrive with the screen's polls, hence pollUntil rather than idleUntil.
        pollUntil(() -> "观众: 加油！".equals(row(comments, comments.getAdapter().getCount() - 1)));
        int last = comments.getAdapter().getCount() - 1;
        assertEquals("路人: 冲啊", row(comments, last - 1));
        String active = call("Basic.GetChannelComment", "chan_id=101").getString("active_num");
        // The screen's count must match what the backend reports for the channel.
        assertEquals(active + "人在线", text(a, R.id.tv_num));
        shadowOf(comments).performItemClick(last - 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "举报成功，系统会尽快处理".equals(ShadowToast.getTextOfLatestToast()));

        // share to WeChat (installed here): the link of the channel goes to its share screen
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // WeChat's activity and ACTION_SEND filter are registered so the share intent resolves to
        // that package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(weChat);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(weChat, filter);
        a.findViewById(R.id.ll_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_wx).performClick();
        Intent shared = shadowOf(a).getNextStartedActivity();
        assertEquals("com.tencent.mm", shared.getPackage());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                call("Video.getChannelInfoById", "chan_id=101").getJSONObject("video_info").getString("share_link")));

        a.findViewById(R.id.ll_btn_close).performClick();
        assertTrue(a.isFinishing());
        // Destroying the screen reports the leave, so the backend's count must drop by one from
        // the value read above.
        c.pause().stop().destroy();
        idleUntil(() -> Integer.parseInt(call("Basic.GetChannelComment", "chan_id=101").getString("active_num"))
                == Integer.parseInt(active) - 1);
    }

    @Test
    public void liveScreenCountsALoginFromItsDialogAndShowsPraiseAndCountAsTheyAre() throws Exception {
        // opened from a banner (no count passed), logged out
        playable("rtmp://play.example/live/103-1", 200);
        ActivityController<VideoPlayLiveActivity> c = Robolectric.buildActivity(VideoPlayLiveActivity.class,
                new Intent().putExtra("chan_id", 103)).setup();
        VideoPlayLiveActivity a = c.get();
        // Opened without the "num" extra, the screen starts at 0.
        assertEquals("0人在线", text(a, R.id.tv_num));
        played();
        idleFor(3000); // the first comment poll goes out logged out
        a.findViewById(R.id.ll_praise).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The live screen is stopped while the login screen is in front and restarted afterwards,
        // as on a device.
        c.pause().stop();
        logInOn(shadowOf(a).getNextStartedActivity());
        c.restart().resume();

        a.findViewById(R.id.ll_praise).performClick();
        UserInfo me = AppContext.getInstance().getUserInfo();
        String auth = "chan_id=103&uid=" + me.getUid() + "&token=" + me.getToken();
        idleUntil(() -> call("Video.getChannelInfoById", auth).getJSONObject("video_info").getInt("praise") == 1);
        a.findViewById(R.id.ll_comment).performClick();
        ((EditText) a.findViewById(R.id.et_commit)).setText("登录后的评论");
        a.findViewById(R.id.tv_send).performClick();
        idleUntil(() -> "发布评论成功！".equals(ShadowToast.getTextOfLatestToast()));

        // opened again: the channel shows as praised
        ImageView praise = (ImageView) live(103).findViewById(R.id.iv_praise);
        idleUntil(() -> shadowOf(praise.getDrawable()).getCreatedFromResId() == R.drawable.btn_praise_selected);
    }

    @Test
    public void liveCommentsComeOnceThroughAViewSwitchAndAFailedPoll() throws Exception {
        UserInfo other = newViewer("%E8%B7%AF%E4%BA%BA");
        String say = "chan_id=101&uid=" + other.getUid() + "&token=" + other.getToken() + "&content=";
        playable("rtmp://play.example/live/101-1", 200);
        playable("rtmp://play.example/live/101-2", 200);
        VideoPlayLiveActivity a = live(101);
        played();
        a.findViewById(R.id.ll_perspective).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(1);
        idleFor(1000);
        assertPlaying("rtmp://play.example/live/101-2");

        // the stream prepared again starts no second poll: a new comment comes once
        ListView comments = (ListView) a.findViewById(R.id.lv_commits);
        call("Basic.CommitChannelComment", say + "once");
        // Two polls of 3.1 s each. If a second poll loop were running, the comment would appear
        // twice in a row.
        idleFor(3100);
        idleFor(3100);
        int count = comments.getAdapter().getCount();
        assertEquals("路人: once", row(comments, count - 1));
        assertFalse("路人: once".equals(row(comments, count - 2)));

        // a poll that fails is followed by the next one
        offline(() -> {
            // Both polls made during these 6.2 s fail.
            idleFor(3100);
            idleFor(3100);
        });
        call("Basic.CommitChannelComment", say + "after");
        pollUntil(() -> "路人: after".equals(row(comments, comments.getAdapter().getCount() - 1)));
    }

    @Test
    public void liveScreenEndsRetriesAndRefusesComments() throws Exception {
        // no channel: the error view, nothing asked
        VideoPlayLiveActivity none = Robolectric.buildActivity(VideoPlayLiveActivity.class).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.ll_error_view).getVisibility());
        assertEquals("网络不给力，视频加载失败", text(none, R.id.tv_error_msg));

        // buffering makes the screen ask for the view's status: an ended view shows the end view
        playable(VOD + "102-1/index.m3u8", 60000);
        VideoPlayLiveActivity over = live(102);
        played();
        idleUntil(() -> over.findViewById(R.id.ll_end_view).getVisibility() == View.VISIBLE);

        // a player error shows the error view; 3 s later the stream is opened again and plays
        ShadowMediaPlayer.MediaInfo failing = playable("rtmp://play.example/live/101-1", 200);
        // An error is scheduled 300 ms into play.
        failing.scheduleErrorAtOffset(300, 1, -1004);
        // Clearing player makes played() wait for this screen's own player.
        player = null;
        VideoPlayLiveActivity a = live(101);
        played();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_error_view).getVisibility());
        assertEquals("网络不给力，视频加载失败", text(a, R.id.tv_error_msg));
        // Registering the URL again replaces the failing MediaInfo, so the reopened stream plays.
        playable("rtmp://play.example/live/101-1", 200);
        idleFor(3000);
        assertPlaying("rtmp://play.example/live/101-1");
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_real_view).getVisibility());

        // a blank comment is not sent; a muted viewer (reported three times) is told so
        UserInfo me = newViewer("%E8%A7%82%E4%BC%97");
        JSONObject posted = call("Basic.CommitChannelComment", "chan_id=101&uid=" + me.getUid() + "&token="
                + me.getToken() + "&content=%E5%B9%BF%E5%91%8A");
        // Three reports come from three new viewers, each with its own uid.
        for (int i = 0; i < 3; i++) {
            call("Basic.ReportChannelComment", "comment_id=" + posted.getInt("comment_id") + "&uid="
                    + newViewer("x").getUid());
        }
        AppContext.getInstance().saveUserInfo(me);
        VideoPlayLiveActivity muted = live(101);
        muted.findViewById(R.id.ll_comment).performClick();
        ((EditText) muted.findViewById(R.id.et_commit)).setText("   ");
        // A blank comment must show no toast at all.
        int toasts = ShadowToast.shownToastCount();
        muted.findViewById(R.id.tv_send).performClick();
        idleFor(500);
        assertEquals(toasts, ShadowToast.shownToastCount());
        ((EditText) muted.findViewById(R.id.et_commit)).setText("再发一次");
        muted.findViewById(R.id.tv_send).performClick();
        idleUntil(() -> "您已被禁言，暂时不能发表评论！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void playbackPlaysSegmentsInOrderAcrossTheSeekBarAndViews() throws Exception {
        UserInfo me = newViewer("%E8%A7%82%E4%BC%97");
        AppContext.getInstance().saveUserInfo(me);
        String auth = "chan_id=102&uid=" + me.getUid() + "&token=" + me.getToken();
        call("Video.Praise", auth);
        segments();
        ActivityController<VideoPlayBackActivity> c = Robolectric.buildActivity(VideoPlayBackActivity.class,
                new Intent().putExtra("chan_id", 102).putExtra("title", "回放：跨江大桥合龙全过程")
                        .putExtra("image_url", "http://img.example/banner/video-102.png")).setup();
        VideoPlayBackActivity a = c.get();
        SeekBar bar = (SeekBar) a.findViewById(R.id.sb_seek);
        played();
        assertPlaying(VOD + "102-1/part1.mp4");
        assertEquals("桥面机位", text(a, R.id.tv_perspective));

        // the bar spans the three segments (95 + 120 + 64 s): the second one starts at 34 %
        idleFor(95500);
        assertPlaying(VOD + "102-1/part2.mp4");
        assertEquals(34, bar.getProgress());
        // The target is 50 % of 279 s = 139.5 s. After 1 more second it is 45.5 s into the second
        // segment, checked within 100 ms.
        seek(bar, 50); // 139.5 s: 44.5 s into the second segment
        idleFor(1000);
        assertPlaying(VOD + "102-1/part2.mp4");
        assertEquals(45500, player.getCurrentPositionRaw(), 100);
        assertEquals(50, bar.getProgress());
        // From 45.5 s, the 120 s segment ends 74.5 s later, so 76 s lands 1.5 s into the third.
        idleFor(76000);
        assertPlaying(VOD + "102-1/part3.mp4");
        // A further 64 s passes the third segment's 64 s end.
        idleFor(64000);
        assertEquals("当前视角播放结束", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.ll_perspective).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(1);
        assertEquals("航拍", text(a, R.id.tv_perspective));
        idleFor(1000);
        assertPlaying(VOD + "102-2/part1.mp4");
        assertEquals(0, bar.getProgress());

        // praised before: the tap takes the praise back
        a.findViewById(R.id.ll_praise).performClick();
        idleUntil(() -> call("Video.getChannelInfoById", auth).getJSONObject("video_info").getInt("praise") == 0);
        a.findViewById(R.id.ll_comment).performClick();
        ((EditText) a.findViewById(R.id.et_commit)).setText("壮观");
        a.findViewById(R.id.tv_send).performClick();
        idleUntil(() -> "发布评论成功！".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.ll_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_wx).isShown());
    }

    @Test
    public void playbackSeeksLandInTheirSegmentAndNeedsSegments() throws Exception {
        segments();
        VideoPlayBackActivity a = Robolectric.buildActivity(VideoPlayBackActivity.class,
                new Intent().putExtra("chan_id", 102)).setup().get();
        SeekBar bar = (SeekBar) a.findViewById(R.id.sb_seek);
        played();
        // 10 % of 279 s is 27.9 s, and 80 % is 223.2 s, which minus 215 s gives 8.2 s.
        seek(bar, 10); // 27.9 s: inside the first segment
        idleFor(0);
        assertPlaying(VOD + "102-1/part1.mp4");
        assertEquals(27900, player.getCurrentPositionRaw());
        seek(bar, 80); // 223.2 s: 8.2 s into the third segment
        idleFor(0);
        assertPlaying(VOD + "102-1/part3.mp4");
        assertEquals(8200, player.getCurrentPositionRaw());
        seek(bar, 100); // the end: the last segment's end, the view is over
        idleFor(1000);
        // After the end the player is no longer STARTED, so only its data source is compared.
        assertEquals(DataSource.toDataSource(VOD + "102-1/part3.mp4"), player.getDataSource());
        assertEquals("当前视角播放结束", ShadowToast.getTextOfLatestToast());

        // a live channel has no segments to play back
        VideoPlayBackActivity none = Robolectric.buildActivity(VideoPlayBackActivity.class,
                new Intent().putExtra("chan_id", 101)).setup().get();
        idleUntil(() -> "网络不给力，视频加载失败".equals(text(none, R.id.tv_error_msg)));
        assertEquals(View.VISIBLE, none.findViewById(R.id.ll_error_view).getVisibility());

        // no network for the video's info: the views button opens nothing
        offline(() -> {
            VideoPlayBackActivity off = Robolectric.buildActivity(VideoPlayBackActivity.class,
                    new Intent().putExtra("chan_id", 102)).setup().get();
            idleUntil(() -> "网络不给力，视频加载失败".equals(text(off, R.id.tv_error_msg)));
            off.findViewById(R.id.ll_perspective).performClick();
            // No dialog has been shown in this test, so null means the views button opened
            // nothing.
            assertEquals(null, ShadowDialog.getLatestDialog());
        });
    }

    @Test
    public void videoFilePlaysPausesAndReportsFailure() {
        String url = "http://video.example/room/201/interview.mp4";
        VideoPlayActivity a = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        VideoView video = (VideoView) a.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        ImageView play = (ImageView) a.findViewById(R.id.iv_play);
        assertEquals(url, shadow.getVideoPath());
        // The shadow VideoView never prepares by itself, so the listener is called directly.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(R.drawable.video_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        assertEquals(R.drawable.video_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        shadow.getOnErrorListener().onError(null, 1, 0);
        assertEquals("播放失败！", ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the screen to open its player, then lets it prepare, buffer and play for a second. */
    private static void played() {
        idleUntil(() -> player != null);
        idleFor(1000);
    }


    private static VideoPlayLiveActivity live(int chanId) {
        return Robolectric.buildActivity(VideoPlayLiveActivity.class,
                new Intent().putExtra("chan_id", chanId).putExtra("num", "1")).setup().get();
    }

    /** A stream the player can open; it starts by buffering for the given time. */
    private static ShadowMediaPlayer.MediaInfo playable(String url, int bufferingMs) {
        // Each stream lasts one hour with no preparation delay.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3600000, 0);
        // Buffering starts 1 ms into play and lasts bufferingMs.
        info.scheduleBufferUnderrunAtOffset(1, bufferingMs);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    /** The seed's segments of channel 102, as long as the backend says. */
    private static void segments() {
        String[] parts = {"102-1/part1", "102-1/part2", "102-1/part3", "102-2/part1", "102-2/part2"};
        int[] seconds = {95, 120, 64, 150, 88};
        for (int i = 0; i < parts.length; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOD + parts[i] + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo(seconds[i] * 1000, 0));
        }
    }

    private static void seek(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone does not seek; the screen seeks on onStopTrackingTouch.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static void assertPlaying(String url) {
        assertEquals(DataSource.toDataSource(url), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position) {
        // getView with no recycled view builds a fresh row from the adapter's current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_content))
                .getText().toString();
    }

    /** Registers a viewer with that (URL-encoded) nickname and logs it in on another device. */
    private static UserInfo newViewer(String nickName) throws Exception {
        // The "139" prefix keeps these numbers apart from the "136" numbers logInOn makes.
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
        call("User.Register", "mobile_phone_number=" + phone + "&password=pw&nick_name=" + nickName);
        return AppContext.getInstance().getGson().fromJson(
                call("User.Login", "mobile_phone_number=" + phone + "&password=pw").toString(), UserInfo.class);
    }
}
