package com.prinolor.live.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinolor.live.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command, not a test (surefire leaves it out unless named with -Dtest=Launcher): does in
 * Robolectric what Android does for a user. It starts the manifest's LAUNCHER activity (or the
 * activity named by -Dactivity=..., with -Dextras=key=value,...), follows the activities it starts
 * until the splash has opened MainActivity, prints the activity on top with the texts on its screen
 * and saves a screenshot to target/screenshot.png.
 */
@RunWith(BackendRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // With no name given, the manifest's launcher intent is used.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            // A leading dot is completed with the app package: .activity.MainActivity becomes
            // com.prinolor.live.app.activity.MainActivity.
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    name.startsWith(".") ? "com.prinolor.live.app" + name : name);
            for (String pair : System.getProperty("extras", "").split(",")) {
                // Splitting on the first "=" only lets values contain "=". Entries without "=",
                // including the empty string from an unset property, are skipped.
                String[] kv = pair.split("=", 2);
                if (kv.length < 2) continue;
                // Whole numbers become int extras, everything else strings; for example,
                // chan_id=101 gives the int 101.
                if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                else intent.putExtra(kv[0], kv[1]);
            }
        }
        Activity top = start(intent);
        // follow the activities the app starts (the splash runs its 5 s countdown) until the home shows
        for (int i = 0, quiet = 0; i < 200 && quiet < 20; i++, quiet++) {
            Thread.sleep(20); // answers of the backend arrive on OkHttp's threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                top = start(next);
                quiet = 0;
            }
            if (name.isEmpty() && !(top instanceof MainActivity)) {
                quiet = 0;
            }
        }
        View root = top.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("ACTIVITY ON TOP: " + top.getClass().getName());
        System.out.println("TEXTS ON SCREEN:" + texts);
        File out = new File("target/screenshot.png");
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // starts the pictures' fade-in, which runs on the looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second draw, 1 s later, captures the pictures fully faded in.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("SCREENSHOT: " + out.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The component's class must be an Activity on the test classpath.
        Class<? extends Activity> clazz = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(clazz, intent).setup().get();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Views that are not VISIBLE, and their whole subtree, are skipped. Texts are collected
        // depth-first.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
