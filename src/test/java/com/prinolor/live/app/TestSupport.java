package com.prinolor.live.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.prinolor.live.app.activity.LoginActivity;

import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Waiting in tests (the backend's answers arrive on OkHttp's threads and are posted to the main looper),
 * and requests to the backend from another device.
 */
public final class TestSupport {

    private static String sBackendPort;

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void idleUntil(Callable<Boolean> condition) {
        // The deadline is wall-clock time, not looper time, so a condition that never holds fails
        // the test after 10 s instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in 10 s");
                }
                // The sleep gives OkHttp's threads time to deliver answers. The idle that follows
                // runs what they posted to the main looper, so the sleep must come first.
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the given time pass on the main looper, after the pending answers have arrived. */
    public static void idleFor(long millis) {
        try {
            // These 200 ms of real time let pending answers arrive before the looper's clock is
            // moved on. Without them, replies would land after the delayed tasks they should come
            // before.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the screen's polls and retries (3 s apart) run until the condition holds. */
    public static void pollUntil(Callable<Boolean> condition) {
        idleUntil(() -> {
            // Each round moves the looper 300 ms, so a 3 s poll or retry is due about every ten
            // rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return condition.call();
        });
    }

    /** Test steps that may throw. */
    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the device offline. */
    public static void offline(Steps steps) throws Exception {
        setOnline(false);
        try {
            steps.run();
        } finally {
            setOnline(true);
        }
    }

    /** Runs the steps and returns what crashed meanwhile on any thread (an app crash on a device). */
    public static List<Throwable> crashesWhile(Steps steps) throws Exception {
        // The list is synchronized because the handler may add to it from any thread.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            steps.run();
        } finally {
            // Restoring the previous handler means crashes after this method returns are not
            // collected here.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }

    /** Runs an engine call and waits for its answer; a failure fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Consumer<WcyCallback<T>> call) {
        // The response goes in an array because the anonymous callback can only write to
        // effectively final locals. A separate flag is kept because the response itself may be
        // null.
        final Object[] box = new Object[1];
        final boolean[] done = new boolean[1];
        call.accept(new WcyCallback<T>() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The failure becomes an AssertionError, which idleUntil rethrows when it comes up
                // during idling.
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(T response) {
                box[0] = response;
                done[0] = true;
            }
        });
        idleUntil(() -> done[0]);
        return (T) box[0];
    }

    /** Off: the JVM's proxy (the way to the backend) becomes a closed port, as with no network. */
    public static void setOnline(boolean online) throws Exception {
        if (online) {
            // Call this only after setOnline(false) has saved the port. If sBackendPort is still
            // null, System.setProperty throws NullPointerException.
            System.setProperty("http.proxyPort", sBackendPort);
        } else {
            // calls of earlier screens still running would hand their connection back to the pool
            Field client = BaseEngine.class.getDeclaredField("mClient");
            client.setAccessible(true);
            // Calls still running would return their connection to the pool after evictAll, and
            // the next request would reuse it past the closed port.
            idleUntil(() -> ((OkHttpClient) client.get(null)).getDispatcher().getRunningCallCount() == 0);
            sBackendPort = System.getProperty("http.proxyPort");
            // The port is bound on loopback and closed when the try ends, so every connection to
            // it is refused, as with no network.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            }
        }
        // Pooled connections are dropped in both directions, so the next request always dials the
        // proxy port currently set.
        ConnectionPool.getDefault().evictAll();
    }

    /** A finger's tap on the view, given to its window as a user gives it. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap lands at the view's centre in window coordinates. For a view at (100, 200) of
        // size 80 x 40, that is (140, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The events go to the root view so the hit test runs through the window hierarchy the way
        // a real touch does.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Running the looper delivers the click the view posts after ACTION_UP.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a new user and logs in with it on the login screen that this intent opens. */
    public static void logInOn(Intent loginIntent) throws Exception {
        // The number is "136" plus the last 8 digits of nanoTime, always 11 digits, for example
        // 13612345678. Its last four digits become the nickname.
        String phone = "136" + String.format("%08d", System.nanoTime() % 100000000L);
        call("User.Register", "mobile_phone_number=" + phone + "&password=pw123456&nick_name=" + phone.substring(7));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.edt_login_account)).setText(phone);
        ((EditText) login.findViewById(R.id.edt_login_password)).setText("pw123456");
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(login::isFinishing);
    }

    /**
     * A request to the backend from another device; returns the answer's data object. A registration
     * first has its phone's SMS code sent and checked (checkSms).
     */
    public static JSONObject call(String service, String form) throws Exception {
        if (service.equals("User.Register")) {
            // The replace keeps only the captured digits. A form without that field is passed on
            // unchanged.
            checkSms(form.replaceAll(".*mobile_phone_number=(\\d+).*", "$1"));
        }
        // HttpURLConnection follows the JVM proxy properties, so these requests also fail while
        // offline.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/video/?service=" + service).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter reads the whole body as one token. The answer's code is not
            // checked here.
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("data");
        }
    }

    /** Has the backend send the phone an SMS code for a new account and checks it, as VerifyPhoneActivity does. */
    public static void checkSms(String phone) {
        try {
            // The SMS must be sent before its code can be checked.
            call("User.SendSms", "option=1&mobile_phone_number=" + phone);
            call("User.CheckSmsCode", "mobile_phone_number=" + phone + "&sms_code=" + BackendRunner.backend.smsCode(phone));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
