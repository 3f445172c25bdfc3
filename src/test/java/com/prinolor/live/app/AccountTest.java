package com.prinolor.live.app;

import static com.prinolor.live.app.TestSupport.await;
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
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.prinolor.live.app.activity.LoginActivity;
import com.prinolor.live.app.activity.MainActivity;
import com.prinolor.live.app.activity.PerfectInfoActivity;
import com.prinolor.live.app.activity.SelectChanActivity;
import com.prinolor.live.app.activity.UserInfoActivity;
import com.prinolor.live.app.activity.VerifyPhoneActivity;
import com.prinolor.live.app.activity.VideoLiveActivity;
import com.prinolor.live.app.bean.UserInfo;
import com.prinolor.live.app.bean.req.ReqUserInfo;
import com.prinolor.live.app.engine.UserEngine;
import com.prinolor.live.app.interfaces.WcyCallback;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Login, register, user info and token errors. */
@RunWith(BackendRunner.class)
public class AccountTest {

    // ---- login ----

    @Test
    public void userLoginSurvivesRestartAndReporterReachesLiveScreens() {
        // A fresh number, so each test registers its own account.
        String phone = newPhone();
        register(phone, "小明", "pw123456");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edt_login_account, phone);
        type(login, R.id.edt_login_password, "pw123456");
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        String token = AppContext.getInstance().getUserInfo().getToken();
        assertNotNull(token);

        // Checks that the login state and token were stored and read back by a new application
        // object.
        restartApp();
        assertTrue(AppContext.isLogin);
        assertEquals("小明", AppContext.getInstance().getUserInfo().getNickName());
        assertEquals(token, AppContext.getInstance().getUserInfo().getToken());

        // The reporter account is expected to already exist on the backend.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edt_login_account, "reporter01");
        type(login, R.id.edt_login_password, "report123");
        login.findViewById(R.id.btn_login_reporter).performClick();
        LoginActivity reporter = login;
        idleUntil(() -> reporter.findViewById(R.id.linear_login_reporter).getVisibility() == View.VISIBLE);
        assertEquals("记者小王", AppContext.getInstance().getUserInfo().getNickName());
        // A reporter login stays on the login screen and shows the live buttons instead of
        // finishing.
        assertFalse(login.isFinishing());
        login.findViewById(R.id.btn_login_video_live).performClick();
        assertEquals(VideoLiveActivity.class.getName(), next(login).getComponent().getClassName());
        login.findViewById(R.id.btn_login_img_txt_live).performClick();
        assertEquals(SelectChanActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void loginRefusesEmptyFieldsWrongPasswordAndUserAsReporter() {
        String phone = newPhone();
        register(phone, "小红", "right-pw");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both empty-field checks are local: no dialog appears, so no request was made.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入手机号或账号！", ShadowToast.getTextOfLatestToast());
        type(login, R.id.edt_login_account, phone);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
        assertNull("nothing sent", ShadowDialog.getLatestDialog());

        type(login, R.id.edt_login_password, "wrong-pw");
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> "登录失败，请检查账号和密码！".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.edt_login_password, "right-pw");
        login.findViewById(R.id.btn_login_reporter).performClick();
        // Four toasts so far: two field errors, the wrong password, and this user refused as a
        // reporter with the same message.
        idleUntil(() -> ShadowToast.shownToastCount() == 4);
        assertEquals("登录失败，请检查账号和密码！", ShadowToast.getTextOfLatestToast());
        assertFalse(AppContext.isLogin);
        assertFalse(login.isFinishing());
    }

    // ---- register ----

    @Test
    public void registerThroughSmsCodeAndTheNewAccountLogsIn() {
        String phone = newPhone();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_login_register).performClick();
        VerifyPhoneActivity verify = start(VerifyPhoneActivity.class, next(login));
        type(verify, R.id.edt_register_phone, phone);
        Button getCode = (Button) verify.findViewById(R.id.btn_register_get_code);
        getCode.performClick();
        // The countdown text "Ns" appears only after the code request succeeded.
        idleUntil(() -> getCode.getText().toString().matches("\\d+s"));
        assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
        assertFalse(getCode.isEnabled());
        // the first tick comes a second later: the button is back after the server's full minute
        idleFor(300);
        assertEquals("60s", getCode.getText().toString());
        // the SMS comes late: the code is typed after the countdown has run out
        runOutCountdown(getCode);
        assertEquals("获取验证码", getCode.getText().toString());
        // The code is read from the backend rather than from an SMS.
        type(verify, R.id.edt_register_code, BackendRunner.backend.smsCode(phone));
        verify.findViewById(R.id.btn_securitycode_next).performClick();
        idleUntil(verify::isFinishing);

        Intent intent = next(verify);
        // The phone number reaches the next screen as the "PHONE" extra.
        assertEquals(phone, intent.getStringExtra("PHONE"));
        PerfectInfoActivity perfect = start(PerfectInfoActivity.class, intent);
        type(perfect, R.id.edt_perfect_nickname, "新用户");
        type(perfect, R.id.edt_perfect_password, "secret1");
        perfect.findViewById(R.id.btn_perfect_submit).performClick();
        idleUntil(perfect::isFinishing);
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());

        // The same login screen is used again once registration has finished.
        type(login, R.id.edt_login_account, phone);
        type(login, R.id.edt_login_password, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(login::isFinishing);
        assertEquals("新用户", AppContext.getInstance().getUserInfo().getNickName());
        assertEquals(phone, AppContext.getInstance().getUserInfo().getPhone());
    }

    @Test
    public void registerRefusesBadPhoneKnownPhoneRepeatRequestAndWrongCode() {
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        Button getCode = (Button) verify.findViewById(R.id.btn_register_get_code);
        // Seven digits fail the phone pattern before any request is made.
        type(verify, R.id.edt_register_phone, "1380000");
        getCode.performClick();
        assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
        assertNull("nothing sent", ShadowDialog.getLatestDialog());

        // This number is expected to be registered on the backend already.
        type(verify, R.id.edt_register_phone, "13800000001");
        getCode.performClick();
        idleUntil(() -> "该手机号已经注册！".equals(ShadowToast.getTextOfLatestToast()));
        // After a refused request the button stays enabled so the user can try again.
        assertTrue(getCode.isEnabled());

        String phone = newPhone();
        type(verify, R.id.edt_register_phone, phone);
        getCode.performClick();
        idleUntil(() -> !getCode.isEnabled());
        runOutCountdown(getCode);
        // asked again within the stand-in's minute
        getCode.performClick();
        idleUntil(() -> "获取验证码太频繁，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(getCode.isEnabled());

        String code = BackendRunner.backend.smsCode(phone);
        // Picks a code that is sure to differ from the real one.
        type(verify, R.id.edt_register_code, code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.btn_securitycode_next).performClick();
        idleUntil(() -> "验证码错误，请重新输入！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(verify.isFinishing());
        // A wrong code starts no next screen.
        assertNull(shadowOf(verify).getNextStartedActivity());

        // a corrected number gets its code and a new countdown on the same screen
        type(verify, R.id.edt_register_phone, newPhone());
        getCode.performClick();
        idleUntil(() -> !getCode.isEnabled());
        assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
        runOutCountdown(getCode);
    }

    // ---- user info ----

    @Test
    public void nicknameAndAvatarChangesShowHereAndOnProfile() throws IOException {
        String phone = newPhone();
        register(phone, "旧昵称", "pw");
        logIn(phone, "pw");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals(phone, ((TextView) info.findViewById(R.id.txt_user_phone)).getText().toString());
        EditText nick = (EditText) info.findViewById(R.id.edt_user_nickname);
        assertEquals("旧昵称", nick.getText().toString());
        nick.setText("新昵称");
        info.findViewById(R.id.btn_user_nickname_save).performClick();
        idleUntil(() -> "昵称修改成功".equals(ShadowToast.getTextOfLatestToast()));

        info.findViewById(R.id.img_user_avatar).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        // A 400×300 PNG in the cache directory serves as the picked picture.
        File picture = new File(info.getCacheDir(), "avatar.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(picture.getAbsolutePath());
        // "select_result" is the extra in which the selector returns the chosen paths.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("select_result", paths));
        idleUntil(() -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
        String portrait = AppContext.getInstance().getUserInfo().getPortrait();
        // The stored key is the portrait path from "portrait/" onward.
        byte[] stored = BackendRunner.backend.storedFiles().get(portrait.substring(portrait.indexOf("portrait/")));
        // FF D8 is the JPEG start marker, so the upload is JPEG although the picked file was PNG.
        assertEquals((byte) 0xFF, stored[0]);
        assertEquals((byte) 0xD8, stored[1]);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_main_tab_self).performClick();
        // A short idle lets the profile tab load.
        TestSupport.idleFor(100);
        assertEquals("新昵称", ((TextView) main.findViewById(R.id.txt_mine_login)).getText().toString());
        // the avatar view's controller names the image it loads
        SimpleDraweeView avatar = (SimpleDraweeView) main.findViewById(R.id.img_mine_avatar);
        assertTrue(String.valueOf(avatar.getController()).contains(portrait));
        // the stand-in keeps the new nickname
        assertEquals("新昵称", login(phone, "pw").getNickName());
    }

    // ---- token errors ----

    @Test
    public void codeNineFromTheServerLogsOut() {
        String phone = newPhone();
        register(phone, "过期者", "pw");
        // a login elsewhere replaces the token the app holds
        logIn(phone, "pw");
        // The second login's user is discarded; only the new token it causes on the server
        // matters.
        login(phone, "pw");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        ((EditText) info.findViewById(R.id.edt_user_nickname)).setText("改不了");
        info.findViewById(R.id.btn_user_nickname_save).performClick();
        // The server's expired-token answer finishes the screen and logs the user out.
        idleUntil(info::isFinishing);
        assertEquals("登录已过期，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertFalse(AppContext.isLogin);
    }

    // ---- helpers ----

    /** The countdown's last second comes at once (it runs on a real timer). */
    private static void runOutCountdown(Button button) {
        // Setting the static count to 1 makes the next tick the last.
        ReflectionHelpers.setStaticField(VerifyPhoneActivity.class, "count", 1);
        idleUntil(button::isEnabled);
    }

    private static String newPhone() {
        // "139" plus the last 8 digits of the microsecond clock gives 11 digits matching the phone
        // pattern, e.g. 13912345678.
        return String.format("139%08d", (System.nanoTime() / 1000) % 100000000L);
    }

    /** A new account through the stand-in's SMS check, as the register screens do. */
    private static void register(String phone, String nickName, String password) {
        UserEngine engine = new UserEngine();
        // 0 is the success code for each registration step.
        assertEquals(0, (int) TestSupport.<Integer>await(cb -> engine.fetchPhoneCode(VerifyPhoneActivity.TYPE_REGISTER, phone, cb)));
        String code = BackendRunner.backend.smsCode(phone);
        assertEquals(0, (int) TestSupport.<Integer>await(cb -> engine.checkSmsCode(phone, code, cb)));
        ReqUserInfo info = new ReqUserInfo();
        info.phone = phone;
        info.nickName = nickName;
        info.password = password;
        assertEquals(0, (int) TestSupport.<Integer>await(cb -> engine.register(info, cb)));
    }

    /** User.Login; the answer's user (the app does not keep it). */
    private static UserInfo login(String phone, String password) {
        ReqUserInfo info = new ReqUserInfo();
        info.phone = phone;
        info.password = password;
        UserInfo user = await(cb -> new UserEngine().userLogin(info, cb));
        assertNotNull(user.getToken());
        return user;
    }

    /** Logs in and keeps the user, as LoginActivity does. */
    private static void logIn(String phone, String password) {
        AppContext.getInstance().saveUserInfo(login(phone, password));
    }

    /** A new process: a fresh application object reads what the last one stored. */
    private static void restartApp() {
        // The static flag is cleared first so only what onCreate reads back can set it again.
        AppContext.isLogin = false;
        AppContext fresh = new AppContext();
        // attachBaseContext is protected, so it is called by reflection. This gives the new object
        // the running app's base context and its stored data.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        fresh.onCreate();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Intent next(Activity activity) {
        // Fails the test if no activity was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static <A extends Activity> A start(Class<A> clazz, Intent intent) {
        // Checks that the intent targets the expected screen before building it.
        assertEquals(clazz.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(clazz, intent).setup().get();
    }
}
