package com.prinolor.live.app;

import static com.prinolor.live.app.TestSupport.call;
import static com.prinolor.live.app.TestSupport.idleFor;
import static com.prinolor.live.app.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.prinolor.live.app.activity.AppointmentActivity;
import com.prinolor.live.app.activity.AppointmentSuccessActivity;
import com.prinolor.live.app.activity.LoginActivity;
import com.prinolor.live.app.activity.MainActivity;
import com.prinolor.live.app.activity.SettingActivity;
import com.prinolor.live.app.activity.VideoPlayBackActivity;
import com.prinolor.live.app.activity.VideoPlayLiveActivity;
import com.prinolor.live.app.bean.AppointmentInfo;
import com.prinolor.live.app.bean.UserInfo;
import com.prinolor.live.app.fragment.AppointmentFragment;
import com.prinolor.live.app.fragment.UnAppointmentFragment;
import com.prinolor.live.app.test.TestActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Appointments, settings, the debug screen. */
@RunWith(BackendRunner.class)
public class AppointmentAndSettingsTest {

    /**
     * Seeded channel titles. The assertions below show LIVE as channel 101 with a live button,
     * OVER as 102 with a replay, and READY as not yet broadcast.
     */
    private static final String LIVE = "城市夜跑挑战赛";
    private static final String OVER = "跨江大桥合龙全过程";
    private static final String READY = "新能源公交首发仪式";

    @Test
    public void bookingMovesChannelToBookedListWithSuccessScreenUntilTurnedOff() throws Exception {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_main_tab_appointment).performClick();
        Intent intent = next(main);
        assertEquals(AppointmentActivity.class.getName(), intent.getComponent().getClassName());
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class, intent).setup().get();
        ListView notBooked = list(activity, UnAppointmentFragment.class);
        ListView booked = list(activity, AppointmentFragment.class);
        // A freshly registered user has nothing booked, so the booked list must show its empty
        // view once both lists have loaded.
        idleUntil(() -> row(notBooked, READY) != null && emptyShown(booked));

        // Booking succeeds only when the row leaves the not-booked list, and book() waits for
        // that.
        book(notBooked, LIVE);
        assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppointmentActivity.isRefreshSubData);
        // next() consumes the started intent, so the null check further down sees only activities
        // started after this one.
        Intent success = next(activity);
        assertEquals(AppointmentSuccessActivity.class.getName(), success.getComponent().getClassName());
        AppointmentSuccessActivity dialog = Robolectric.buildActivity(AppointmentSuccessActivity.class, success)
                .setup().get();
        // Turning the success screen off, so the next two bookings must start no activity at all.
        dialog.findViewById(R.id.btn_no_more).performClick();
        assertTrue(dialog.isFinishing());
        book(notBooked, OVER);
        book(notBooked, READY);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.tv_tab_appointment).performClick();
        // All three bookings must appear, since the tab reloads because the flag was raised.
        idleUntil(() -> rows(booked) == 3);
        assertFalse(AppointmentActivity.isRefreshSubData);
        assertFalse(emptyShown(booked));
        // The button follows the channel state: not aired is disabled, live opens the live screen,
        // ended opens playback.
        TextView ready = (TextView) row(booked, READY).findViewById(R.id.tv_btn);
        assertEquals("未播", ready.getText().toString());
        assertFalse(ready.isEnabled());
        TextView watch = (TextView) row(booked, LIVE).findViewById(R.id.tv_btn);
        assertEquals("观看", watch.getText().toString());
        watch.performClick();
        Intent live = next(activity);
        assertEquals(VideoPlayLiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(101, live.getIntExtra("chan_id", 0));
        TextView replay = (TextView) row(booked, OVER).findViewById(R.id.tv_btn);
        assertEquals("回放", replay.getText().toString());
        replay.performClick();
        Intent playback = next(activity);
        assertEquals(VideoPlayBackActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(102, playback.getIntExtra("chan_id", 0));
    }

    @Test
    public void bookingNeedsLoginAndCode9LogsOut() throws Exception {
        // logged out: no booked list, and booking asks to log in
        AppointmentActivity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        ListView notBooked = list(activity, UnAppointmentFragment.class);
        idleUntil(() -> row(notBooked, LIVE) != null);
        assertTrue(emptyShown(list(activity, AppointmentFragment.class)));
        // Logged out, booking asks for login instead of calling the server.
        row(notBooked, LIVE).findViewById(R.id.tv_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您还没有登录，请先登录！",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts LoginActivity through a posted task, which only runs once the
        // main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
        // Nothing was booked, so the row stays.
        assertNotNull(row(notBooked, LIVE));

        // logged in, then the same account logs in on another device: booking answers code 9
        String phone = login().getPhone();
        // Kept so the stale token can be stored again at the end.
        UserInfo old = AppContext.getInstance().getUserInfo();
        activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        ListView list = list(activity, UnAppointmentFragment.class);
        idleUntil(() -> row(list, LIVE) != null);
        // A second login of the same phone makes the stored token stale, and the server then
        // answers code 9.
        call("User.Login", "mobile_phone_number=" + phone + "&password=pw123");
        row(list, LIVE).findViewById(R.id.tv_btn).performClick();
        // Code 9 logs the app out, and the row stays unbooked.
        idleUntil(() -> !AppContext.isLogin);
        assertEquals("登录已过期，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertNotNull(row(list, LIVE));

        // the stale login stored again: the list load answers code 9
        AppContext.getInstance().saveUserInfo(old);
        Robolectric.buildActivity(AppointmentActivity.class).setup();
        idleUntil(() -> !AppContext.isLogin);
    }

    @Test
    public void settingsShowVersionCacheSwitchAndLogout() throws Exception {
        login();
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures/big.bin");
        cache.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cache)) {
            // 3 * 1024 * 1024 / 2 = 1,572,864 bytes, shown as 1.5MB. The pattern allows up to
            // 1.9MB for any other files in the cache.
            out.write(new byte[3 * 1024 * 1024 / 2]);
        }
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1.0.0", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());
        TextView size = (TextView) settings.findViewById(R.id.tv_cache);
        // The shown text is the failure message, so a mismatch reports the actual size.
        assertTrue(size.getText().toString(), size.getText().toString().matches("1\\.[5-9]MB"));
        settings.findViewById(R.id.rl_clear).performClick();
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
        assertFalse(cache.exists());
        assertEquals("0.0MB", size.getText().toString());

        SwitchButton sb = (SwitchButton) settings.findViewById(R.id.sb_custom);
        // A new user starts with the switch off.
        assertFalse(sb.isChecked());
        sb.performClick();
        assertTrue(AppContext.isLocalTyrant);
        // a restart: the application reads the stored settings anew
        AppContext.isLocalTyrant = false;
        AppContext.getInstance().onCreate();
        assertTrue(AppContext.isLocalTyrant);
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((SwitchButton) settings.findViewById(R.id.sb_custom)).isChecked());

        View logout = settings.findViewById(R.id.tv_exit_login);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        assertFalse(AppContext.isLogin);
        // Logging out must remove the stored login, or the next start would log in again.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.PREF_NAME,
                Context.MODE_PRIVATE).contains(AppConfig.KEY_USER_INFO));
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With no login, the logout entry is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.tv_exit_login).getVisibility());
    }

    @Test
    public void debugScreenRecordsPlaysAndOpensHome() {
        final List<DataSource> played = new ArrayList<DataSource>();
        // Every source the player is given gets recorded, with 3000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class);
        TestActivity test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        View record = test.findViewById(R.id.btn_audio);
        // The file name comes from a clock reading taken between these two readings, so the loop
        // below tries every millisecond between them.
        long pressed = System.currentTimeMillis();
        // obtain(downTime, eventTime, action, x, y, metaState). Only the action matters to the
        // button.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("开始录制", ShadowToast.getTextOfLatestToast());
        long started = System.currentTimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("结束录制", ShadowToast.getTextOfLatestToast());

        test.findViewById(R.id.btn_video).performClick();
        // what plays is the recording, named by the time it started
        assertEquals(1, played.size());
        boolean recording = false;
        // For example, a 4 ms gap gives 5 candidate names. One match is enough.
        for (long t = pressed; t <= started; t++) {
            recording |= played.get(0).equals(DataSource.toDataSource(AppContext.getInstance().getAudioPath()
                    + File.separator + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date(t)) + ".mp3"));
        }
        assertTrue(recording);
        // Playing shows no toast of its own.
        assertEquals("结束录制", ShadowToast.getTextOfLatestToast());

        test.findViewById(R.id.btn_main).performClick();
        assertEquals(MainActivity.class.getName(), next(test).getComponent().getClassName());
    }

    private static void book(ListView list, String title) {
        row(list, title).findViewById(R.id.tv_btn).performClick();
        // Waits for the server's answer. A failed booking never returns.
        idleUntil(() -> row(list, title) == null);
    }

    private static ListView list(AppointmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (ListView) fragment.getView().findViewById(R.id.base_list_view);
            }
        }
        // Reports which fragment the activity lacks.
        throw new AssertionError(type.getName());
    }

    private static boolean emptyShown(ListView list) {
        // The empty view is a child of the list's grandparent, not of the list.
        View empty = ((View) list.getParent().getParent()).findViewById(R.id.empty_view);
        return empty.getVisibility() == View.VISIBLE && empty.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE;
    }

    /** The row of the channel with this title as shown on screen, or null when not listed. */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AppointmentInfo && title.equals(((AppointmentInfo) item).getTitle())) {
                // Scrolls the item on screen and lets layout run, because only visible items have
                // child views.
                list.setSelection(i);
                idleFor(50);
                // Child index counts from the first visible item. For example, item 7 with item 5
                // first visible gives child 2.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    private static int rows(ListView list) {
        // The adapter count includes headers and footers. Only channel rows are counted here.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Registers a new user and stores its login, as LoginActivity does. */
    private static UserInfo login() throws Exception {
        // "136" plus the last 8 digits of the nano clock gives 11 digits. For example,
        // 123456789012 gives 13656789012.
        String phone = "136" + String.format("%08d", System.nanoTime() % 100000000L);
        call("User.Register", "mobile_phone_number=" + phone + "&password=pw123");
        JSONObject data = call("User.Login", "mobile_phone_number=" + phone + "&password=pw123");
        UserInfo user = AppContext.getInstance().getGson().fromJson(data.toString(), UserInfo.class);
        AppContext.getInstance().saveUserInfo(user);
        return user;
    }
}
