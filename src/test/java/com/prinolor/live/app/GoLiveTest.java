package com.prinolor.live.app;

import static com.prinolor.live.app.TestSupport.call;
import static com.prinolor.live.app.TestSupport.idleFor;
import static com.prinolor.live.app.TestSupport.idleUntil;
import static com.prinolor.live.app.TestSupport.offline;
import static com.prinolor.live.app.TestSupport.pollUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.recorder.api.LiveSession;
import com.baidu.recorder.api.SessionStateListener;
import com.prinolor.live.app.activity.LoginActivity;
import com.prinolor.live.app.activity.VideoLiveActivity;
import com.prinolor.live.app.bean.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * A reporter goes live with video. The seed's reporter03 has three channels of its own:
 * 105 is broadcast and stopped, 106 is ended elsewhere before it starts.
 */
@RunWith(BackendRunner.class)
@Config(shadows = GoLiveTest.OpenedCamera.class)
public class GoLiveTest {

    /** Robolectric's camera, noting the last one the app opened. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static and overwritten on each open, so read it right after the step that opens a
         * camera.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Robolectric opens the camera as usual. The result is only noted.
            last = ShadowCamera.open(cameraId);
            return last;
        }
    }

    @Before
    public void cameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Id 0 faces back and id 1 front. Switching is expected to open id 1.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    @Test
    public void reporterGoesLiveTalksWithViewersAndStops() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_login_account)).setText("reporter03");
        ((EditText) login.findViewById(R.id.edt_login_password)).setText("report789");
        login.findViewById(R.id.btn_login_reporter).performClick();
        idleUntil(() -> AppContext.isLogin);
        login.findViewById(R.id.btn_login_video_live).performClick();
        // The live screen is started from the login screen's intent.
        VideoLiveActivity a = open(shadowOf(login).getNextStartedActivity());
        Camera back = OpenedCamera.last;
        // The preview must go to the layout's surface, not a holder of its own.
        assertSame(((SurfaceView) a.findViewById(R.id.camera)).getHolder(), shadowOf(back).getPreviewDisplay());
        assertTrue(shadowOf(back).isPreviewing());

        a.findViewById(R.id.ll_start_live).performClick();
        // Starting without a channel is refused before any server call.
        assertEquals("请先选择频道！", ShadowToast.getTextOfLatestToast());
        pick(a, "记者连线：早高峰路况");
        a.findViewById(R.id.ll_start_live).performClick();
        idleUntil(() -> a.findViewById(R.id.rl_real_view).getVisibility() == View.VISIBLE);
        assertEquals("记者连线：早高峰路况", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        // The server marks the channel as broadcasting (status 2). Status 3 after stopping is
        // checked at the end.
        assertEquals(2, status(105));

        // a preview frame passes the forwarder, which hands its buffer back to the camera
        byte[] frame = new byte[8];
        shadowOf(back).invokePreviewCallback(frame);
        // The buffer is returned to the camera for reuse, so preview frames keep arriving.
        assertTrue(shadowOf(back).getAddedCallbackBuffers().contains(frame));

        a.findViewById(R.id.rl_switch_camera_live).performClick();
        // Switching releases the back camera before the front one opens.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = OpenedCamera.last;
        assertTrue(shadowOf(front).isPreviewing());

        // comments: the reporter's own (marked as anchor) and a viewer's, which the reporter reports
        UserInfo viewer = newViewer();
        // The content is sent percent-encoded in UTF-8.
        call("Basic.CommitChannelComment", "chan_id=105&uid=" + viewer.getUid() + "&token=" + viewer.getToken()
                + "&content=%E4%B8%BB%E6%92%AD%E5%A5%BD");
        a.findViewById(R.id.btn_commit).performClick();
        ((EditText) a.findViewById(R.id.et_commit)).setText("各位观众好");
        a.findViewById(R.id.tv_send).performClick();
        idleUntil(() -> "发布评论成功！".equals(ShadowToast.getTextOfLatestToast()));
        ListView comments = (ListView) a.findViewById(R.id.lv_commits);
        // Lets at least one comment poll run before waiting for all four rows.
        idleFor(3000);
        idleUntil(() -> comments.getAdapter().getCount() == 4);
        assertEquals("观众: 主播好", row(comments, 2, R.id.tv_content));
        assertEquals("记者小张(主播): 各位观众好", row(comments, 3, R.id.tv_content));
        // Tapping the viewer's comment asks to report it. The positive button confirms.
        shadowOf(comments).performItemClick(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "举报成功，系统会尽快处理".equals(ShadowToast.getTextOfLatestToast()));

        a.findViewById(R.id.iv_stop_live).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_stop).performClick();
        assertTrue(a.isFinishing());
        // Stopping the live also stops the camera preview.
        assertFalse(shadowOf(front).isPreviewing());
        idleUntil(() -> status(105) == 3);
    }

    @Test
    public void liveGoesOnAfterStoppedPushesAndLeavingTheScreen() throws Exception {
        UserInfo viewer = newViewer();
        reporter();
        // The controller is kept to drive pause, stop and restart later.
        ActivityController<VideoLiveActivity> c = Robolectric.buildActivity(VideoLiveActivity.class).setup();
        VideoLiveActivity a = c.get();
        surface(a, true);
        Camera camera = OpenedCamera.last;
        pick(a, "记者连线：夜市探访");
        a.findViewById(R.id.ll_start_live).performClick();
        idleUntil(() -> a.findViewById(R.id.rl_real_view).getVisibility() == View.VISIBLE);
        ListView comments = (ListView) a.findViewById(R.id.lv_commits);
        String say = "chan_id=107&uid=" + viewer.getUid() + "&token=" + viewer.getToken() + "&content=";
        call("Basic.CommitChannelComment", say + "1");
        pollUntil(() -> comments.getAdapter().getCount() == 3);

        // the push stops (as the recorder reports it) and the retry does not bring it back; it stops
        // again, and the next retry does: the comments stay as they were
        View reconnect = a.findViewById(R.id.ll_reconnect_view);
        ((SessionStateListener) field(a, "mStateListener")).onSessionStopped(0);
        // The retry runs only after a delay, and the reconnect view stays meanwhile.
        idleFor(3000);
        assertEquals(View.VISIBLE, reconnect.getVisibility());
        ((LiveSession) field(a, "mLiveSession")).stopRtmpSession();
        pollUntil(() -> reconnect.getVisibility() == View.GONE);
        // Reconnecting must not reload or duplicate the comments.
        assertEquals(3, comments.getAdapter().getCount());

        // the reporter leaves the screen for a moment: the same camera shows the new surface, and
        // the polls go on, past one that fails
        c.pause().stop();
        // Android destroys the surface while the screen is hidden and creates it again on return.
        surface(a, false);
        c.restart().resume();
        surface(a, true);
        // The camera is kept across the surface change, not reopened.
        assertSame(camera, OpenedCamera.last);
        assertTrue(shadowOf(camera).isPreviewing());
        // Offline for 3 seconds, so at least one poll fails. The one at the next line must still
        // arrive.
        offline(() -> idleFor(3000));
        call("Basic.CommitChannelComment", say + "2");
        pollUntil(() -> comments.getAdapter().getCount() == 4);
    }

    @Test
    public void liveOverAndTokenErrorOnTheChannels() throws Exception {
        UserInfo reporter = reporter();
        // no network to start the live: the error view, not the live one
        VideoLiveActivity off = open(null);
        pick(off, "记者连线：防汛一线");
        // Only the start call runs without a network, because the channel list was already loaded
        // by pick.
        offline(() -> {
            off.findViewById(R.id.ll_start_live).performClick();
            idleUntil(() -> "直播失败！".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals(View.VISIBLE, off.findViewById(R.id.ll_error_view).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.rl_real_view).getVisibility());

        VideoLiveActivity a = open(null);
        pick(a, "记者连线：防汛一线");
        // the channel is started and ended from another device of the reporter before this one starts
        String auth = "chan_id=106&uid=" + reporter.getUid() + "&token=" + reporter.getToken();
        // Same token as this screen, as from another device of the reporter.
        call("Video.Start", auth);
        call("Video.Stop", auth);
        a.findViewById(R.id.ll_start_live).performClick();
        idleUntil(() -> "直播已经结束，请返回！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_error_view).getVisibility());

        // a login elsewhere makes this token stale: the channel list answers 9, the screen logs out
        reporter();
        call("User.reporterLogin", "account=reporter03&password=report789");
        VideoLiveActivity b = open(null);
        idleUntil(() -> { // the screen waits 500 ms before it ends
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return b.isFinishing();
        });
        assertEquals("登录已过期，请重新登录！", ShadowToast.getTextOfLatestToast());
        // The channel list shows its empty view, not the channels.
        assertEquals(View.VISIBLE, b.findViewById(R.id.ll_empty).getVisibility());
        assertFalse(AppContext.isLogin);
    }

    /** Starts the screen (as LoginActivity does) and lets Android create its camera surface. */
    private static VideoLiveActivity open(Intent intent) {
        VideoLiveActivity a = Robolectric.buildActivity(VideoLiveActivity.class, intent).setup().get();
        surface(a, true);
        return a;
    }

    /** Android creates the camera surface (or destroys it, as when the screen is left). */
    private static void surface(VideoLiveActivity a, boolean created) {
        SurfaceView camera = (SurfaceView) a.findViewById(R.id.camera);
        // Calls each registered holder callback, as Android would. 720 by 1280 is the size passed
        // to surfaceChanged.
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(camera.getHolder());
                callback.surfaceChanged(camera.getHolder(), 0, 720, 1280);
            } else {
                callback.surfaceDestroyed(camera.getHolder());
            }
        }
        shadowOf(Looper.getMainLooper()).idle(); // the session opens the camera
    }


    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the activity's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Taps the channel with that name in the list. */
    private static void pick(VideoLiveActivity a, String name) {
        ListView list = (ListView) a.findViewById(R.id.lv_channel);
        // The adapter is set only once the channel list has loaded.
        idleUntil(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(row(list, i, R.id.tv_chan_name))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String row(ListView list, int position, int textId) {
        // Builds a fresh row with no recycled view, so it works for positions off screen too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    /** Logs reporter03 in (what LoginActivity stores) without the login screen. */
    private static UserInfo reporter() throws Exception {
        return save(call("User.reporterLogin", "account=reporter03&password=report789"));
    }

    private static UserInfo newViewer() throws Exception {
        String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
        call("User.Register", "mobile_phone_number=" + phone + "&password=pw&nick_name=%E8%A7%82%E4%BC%97");
        return AppContext.getInstance().getGson().fromJson(
                call("User.Login", "mobile_phone_number=" + phone + "&password=pw").toString(), UserInfo.class);
    }

    private static UserInfo save(JSONObject data) {
        UserInfo user = AppContext.getInstance().getGson().fromJson(data.toString(), UserInfo.class);
        AppContext.getInstance().saveUserInfo(user);
        return user;
    }

    private static int status(int chanId) throws Exception {
        // status comes from the channel's video_info object.
        return call("Video.getChannelInfoById", "chan_id=" + chanId).getJSONObject("video_info").getInt("status");
    }
}
