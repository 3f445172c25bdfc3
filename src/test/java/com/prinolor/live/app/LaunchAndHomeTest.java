package com.prinolor.live.app;

import static com.prinolor.live.app.TestSupport.call;
import static com.prinolor.live.app.TestSupport.idleFor;
import static com.prinolor.live.app.TestSupport.idleUntil;
import static com.prinolor.live.app.TestSupport.offline;
import static com.prinolor.live.app.TestSupport.setOnline;
import static com.prinolor.live.app.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.DrawableParent;
import com.facebook.drawee.drawable.FadeDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.prinolor.live.app.activity.AdWebActivity;
import com.prinolor.live.app.activity.ImgTxtLiveActivity;
import com.prinolor.live.app.activity.LoginActivity;
import com.prinolor.live.app.activity.MainActivity;
import com.prinolor.live.app.activity.ReadCollectionActivity;
import com.prinolor.live.app.activity.SearchActivity;
import com.prinolor.live.app.activity.SettingActivity;
import com.prinolor.live.app.activity.SplashActivity;
import com.prinolor.live.app.activity.UserInfoActivity;
import com.prinolor.live.app.activity.VideoPlayBackActivity;
import com.prinolor.live.app.activity.VideoPlayLiveActivity;
import com.prinolor.live.app.activity.WebViewActivity;
import com.prinolor.live.app.bean.ArticleInfo;
import com.prinolor.live.app.bean.UserInfo;
import com.umeng.fb.ConversationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;

/** Launch (splash), home recommendations, profile. */
@RunWith(BackendRunner.class)
public class LaunchAndHomeTest {

    /**
     * The ad image the splash should hand its ad view. shows() compares image requests built from
     * this URI.
     */
    private static final String AD_IMAGE = "http://img.example/ad/splash.png";

    /**
     * A logged-in start shows the ad with a 5 s countdown. The label steps from 5 to 1, once a
     * second, and MainActivity starts only after the fifth second, exactly once.
     */
    @Test
    public void splashShowsAdCountsDownAndOpensHomeOnce() throws Exception {
        login("夜跑爱好者");
        SplashActivity splash = startLauncher();
        TextView jump = (TextView) splash.findViewById(R.id.tv_btn);
        assertEquals("跳过 5", jump.getText().toString());
        SimpleDraweeView ad = adView(splash);
        // The ad view gets its controller only once the ad answer has arrived, so the image cannot
        // be checked before that.
        idleUntil(() -> ad.getController() != null);
        assertTrue(shows(ad, AD_IMAGE));
        // getNextStartedActivity removes what it returns, so a null on every tick means nothing
        // was started during seconds 1 to 4.
        for (int second = 4; second > 0; second--) {
            idleFor(1000);
            assertEquals("跳过 " + second, jump.getText().toString());
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
        // 4 ticks above plus this one make the full 5 s.
        idleFor(1000);
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // the stored login was known to the backend: kept
        assertTrue(AppContext.isLogin);
    }

    /**
     * Skip and an ad tap both open home at once. The remaining ticks of the countdown must not
     * start it a second time.
     */
    @Test
    public void skipAndAdTapJumpAtOnceAndOnlyOnce() throws Exception {
        SplashActivity splash = startLauncher();
        idleUntil(() -> adView(splash).getController() != null);
        splash.findViewById(R.id.tv_btn).performClick();
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        runOutCountdown();
        assertNull(shadowOf(splash).getNextStartedActivity());

        SplashActivity tapped = startLauncher();
        idleUntil(() -> adView(tapped).getController() != null);
        // An ad tap starts two activities: the home screen and the ad page.
        adView(tapped).performClick();
        // most recent first: the ad page opens over the home screen
        Intent web = next(tapped);
        assertEquals(AdWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.example/ad/summer.html", web.getStringExtra("url"));
        assertEquals(MainActivity.class.getName(), next(tapped).getComponent().getClassName());
        runOutCountdown();
        assertNull(shadowOf(tapped).getNextStartedActivity());
    }

    /**
     * Offline, the ad fetch fails. The finally block restores the network, so a failed wait does
     * not leave later tests offline.
     */
    @Test
    public void failedAdFetchOpensHomeAtOnceAndUnknownTokenLogsOut() throws Exception {
        setOnline(false);
        SplashActivity splash;
        try {
            splash = startLauncher();
            // This uses peek, not get, so that next() below still finds the intent.
            idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        } finally {
            setOnline(true);
        }
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        runOutCountdown(); // no second jump
        assertNull(shadowOf(splash).getNextStartedActivity());

        // A saved user whose token the backend does not know. Launching must clear both the login
        // flag and the stored user key.
        UserInfo stale = AppContext.getInstance().getGson().fromJson("{\"uid\":\"10001\",\"token\":\"no-such-token\"}",
                UserInfo.class);
        AppContext.getInstance().saveUserInfo(stale);
        startLauncher();
        idleUntil(() -> !AppContext.isLogin);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(AppConfig.PREF_NAME,
                Context.MODE_PRIVATE).contains(AppConfig.KEY_USER_INFO));
    }

    /**
     * The home screen shows a banner header, a first page of 20 rows, and two row layouts that
     * between them cover all 20 rows, each used at least once.
     */
    @Test
    public void homeListsRecommendationsWithBannerAndOpensThem() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.base_list_view);
        // The banner header is added only after the load answers. Until then, list positions are
        // not offset by 1.
        idleUntil(() -> list.getHeaderViewsCount() == 1);
        TextView bannerTitle = (TextView) main.findViewById(R.id.txt_banner);
        TextView bannerCount = (TextView) main.findViewById(R.id.txt_banner_count);
        assertEquals("直播间里的记者：一线报道幕后故事", bannerTitle.getText().toString());
        assertEquals("1/5", bannerCount.getText().toString());
        assertEquals(20, rows(list));
        int withImage = 0;
        int withoutImage = 0;
        for (int i = 0; i < 20; i++) {
            // Position i + 1 skips the header at position 0.
            View row = list.getAdapter().getView(i + 1, null, list);
            if (row.findViewById(R.id.relative_normal).getVisibility() == View.VISIBLE) {
                withImage++;
            }
            if (row.findViewById(R.id.linear_img).getVisibility() == View.VISIBLE) {
                withoutImage++;
            }
        }
        assertEquals(20, withImage + withoutImage);
        assertTrue(withImage > 0 && withoutImage > 0);

        // the banner turns every 6 s
        idleFor(6000);
        assertEquals("直播：城市夜跑挑战赛", bannerTitle.getText().toString());
        assertEquals("2/5", bannerCount.getText().toString());

        // row tap: the article
        list.performItemClick(null, 1, 0);
        // Position 1 is the first row after the header, so the article is the first
        // recommendation.
        ArticleInfo article = (ArticleInfo) next(main).getSerializableExtra("article_info");
        assertEquals("直播间里的记者：一线报道幕后故事", article.getTitle());
        assertEquals("25", article.getId());

        // banner taps by type
        String[][] banners = {
                {"http://img.example/banner/article-25.png", WebViewActivity.class.getName()},
                {"http://img.example/banner/video-101.png", VideoPlayLiveActivity.class.getName()},
                {"http://img.example/banner/video-102.png", VideoPlayBackActivity.class.getName()},
                {"http://img.example/banner/room-201.png", ImgTxtLiveActivity.class.getName()},
                {"http://img.example/banner/room-202.png", ImgTxtLiveActivity.class.getName()}};
        // The banner's pager is its container's first child.
        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.convenientBanner)).getChildAt(0);
        for (int i = 0; i < banners.length; i++) {
            // Pages are found by the image they show, because the pager's child order need not
            // match item order. If no child matches, page stays null and the click fails the test.
            pager.setCurrentItem(i, false);
            View page = null;
            for (int c = 0; c < pager.getChildCount(); c++) {
                if (shows(pager.getChildAt(c), banners[i][0])) {
                    page = pager.getChildAt(c);
                }
            }
            page.performClick();
            Intent intent = next(main);
            assertEquals(banners[i][1], intent.getComponent().getClassName());
            // The first banner opens an article and is not checked for chan_id, so the 0 at index
            // 0 is never compared.
            if (i > 0) {
                assertEquals(new int[]{0, 101, 102, 201, 202}[i], intent.getIntExtra("chan_id", 0));
            }
            // The last two banners are rooms: both open ImgTxtLiveActivity with type 0.
            if (i > 2) {
                assertEquals(0, intent.getIntExtra("type", -1));
            }
        }

        // load-more at the bottom: the next page (5 more)
        list.setSelection(list.getCount() - 2); // the last row (the footer is not selectable)
        // The short idle lets the scroll listener see the bottom before the load-more is awaited.
        // 20 + 5 = 25 rows.
        idleFor(100);
        idleUntil(() -> rows(list) == 25);

        // The action bar's right button opens search with type 0.
        main.mRightBtn.performClick();
        Intent search = next(main);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(0, search.getIntExtra("type", -1));
    }

    /**
     * A first load made offline leaves no rows and shows the no-network view. The finally block
     * restores the network even if the wait fails.
     */
    @Test
    public void failedHomeLoadShowsNoNetworkViewAndTapReloads() throws Exception {
        MainActivity main;
        setOnline(false);
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idleUntil(() -> main.findViewById(R.id.ll_network).isShown());
        } finally {
            setOnline(true);
        }
        ListView list = (ListView) main.findViewById(R.id.base_list_view);
        assertEquals(0, rows(list));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.base_swipe_refresh);
        tap(main.findViewById(R.id.empty_view));
        // The reload counts as done only when the rows are in and the spinner has stopped.
        idleUntil(() -> rows(list) == 20 && !swipe.isRefreshing());
        assertFalse(main.findViewById(R.id.empty_view).isShown());

        // a failed load-more with the list on screen: a toast, the list stays; the next try loads that page
        offline(() -> {
            list.setSelection(list.getCount() - 2);
            idleFor(100);
            idleUntil(() -> "网络不给力，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        });
        // The failed page is not appended, and the empty view stays hidden.
        assertEquals(20, rows(list));
        assertFalse(main.findViewById(R.id.empty_view).isShown());
        // Load-more fires again only when the bottom is reached anew, so the list goes to the top
        // first. The 25 rows are the page that failed before.
        list.setSelection(0);
        idleFor(100);
        list.setSelection(list.getCount() - 2);
        idleFor(100);
        idleUntil(() -> rows(list) == 25);
    }

    /**
     * The profile tab hides the action bar. Logged out, both the name and the default avatar open
     * LoginActivity.
     */
    @Test
    public void profileShowsLoginStateAndOpensEachEntry() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.txt_main_tab_self).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(View.GONE, main.mActionBarView.getVisibility());
        TextView login = (TextView) main.findViewById(R.id.txt_mine_login);
        View avatar = main.findViewById(R.id.img_mine_avatar);
        assertEquals("点击登录", login.getText().toString());
        assertTrue(shows(avatar, "res:///" + R.drawable.img_mine_avatar_default));
        login.performClick();
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        avatar.performClick();
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.ll_collection).performClick();
        assertEquals(ReadCollectionActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.ll_feedbcak).performClick();
        assertEquals(ConversationActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.ll_setting).performClick();
        assertEquals(SettingActivity.class.getName(), next(main).getComponent().getClassName());

        // back from logging in
        UserInfo user = login("跑友");
        // The restart and resume make the profile reread the stored user.
        controller.pause().stop().restart().resume();
        assertEquals("跑友", login.getText().toString());
        assertTrue(shows(avatar, user.getPortrait()));
        // Logged in, the name starts nothing and the avatar opens the user's info.
        login.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        avatar.performClick();
        assertEquals(UserInfoActivity.class.getName(), next(main).getComponent().getClassName());
        // With an empty nickname, the phone number is shown instead.
        user.setNickName("");
        AppContext.getInstance().saveUserInfo(user);
        controller.pause().stop().restart().resume();
        assertEquals(user.getPhone(), login.getText().toString());

        main.findViewById(R.id.txt_main_tab_recommend).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.mActionBarView.getVisibility());
    }

    /**
     * Native graphics are needed so the avatar is really decoded into a bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileAvatarFromTheBackendIsDecodedAndShown() throws Exception {
        UserInfo user = login("看图的人");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_main_tab_self).performClick();
        shadowOf(main.getMainLooper()).idle();
        SimpleDraweeView avatar = (SimpleDraweeView) main.findViewById(R.id.img_mine_avatar);
        assertTrue(shows(avatar, user.getPortrait()));
        // the actual-image layer of the hierarchy holds the decoded picture
        FadeDrawable layers = (FadeDrawable) ((DrawableParent) avatar.getTopLevelDrawable()).getDrawable();
        // Decoding runs in the background, so the bitmap appears only after some idling.
        idleUntil(() -> bitmapIn(layers.getDrawable(2)) != null);
    }

    /**
     * Unwraps DrawableParent wrappers down to a BitmapDrawable. Returns null if the chain ends in
     * anything else.
     */
    private static Bitmap bitmapIn(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return drawable instanceof DrawableParent ? bitmapIn(((DrawableParent) drawable).getDrawable()) : null;
    }

    /**
     * A pull-to-refresh after the last page replaces the list with the first 20 rows, and
     * load-more then works again.
     */
    @Test
    public void pullToRefreshAfterTheLastPageLoadsMoreAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.base_list_view);
        idleUntil(() -> list.getHeaderViewsCount() == 1);
        list.setSelection(list.getCount() - 2);
        idleFor(100);
        idleUntil(() -> rows(list) == 25); // the last page
        list.setSelection(0);
        idleFor(100);
        // pulled down: the layout's refresh listener (its spinner animation, which calls it, does not run here)
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                main.findViewById(R.id.base_swipe_refresh), "mListener").onRefresh();
        // 20, not 25: the refresh replaces the list rather than adding to it.
        idleUntil(() -> rows(list) == 20);
        idleFor(100);
        list.setSelection(list.getCount() - 2);
        idleFor(100);
        idleUntil(() -> rows(list) == 25);
    }

    /** Lets the splash's 5 s pass, tick by tick. */
    private static void runOutCountdown() {
        // 6 ticks are one more than the 5 s countdown, so any timer still pending has fired.
        for (int second = 0; second < 6; second++) {
            idleFor(1000);
        }
    }

    /**
     * Checks that the manifest's launcher is SplashActivity, then starts it as Android would.
     */
    private static SplashActivity startLauncher() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * The ad image is the first child of rl_ad.
     */
    private static SimpleDraweeView adView(Activity splash) {
        return (SimpleDraweeView) ((ViewGroup) splash.findViewById(R.id.rl_ad)).getChildAt(0);
    }

    /** Whether the image view was handed this picture. */
    private static boolean shows(View view, String uri) {
        // False until a pipeline controller is set. Otherwise, compares its request with one
        // freshly built for the URI.
        Object controller = ((SimpleDraweeView) view).getController();
        return controller instanceof PipelineDraweeController && ((PipelineDraweeController) controller)
                .isSameImageRequest(Fresco.newDraweeControllerBuilder().setUri(uri).build());
    }

    private static int rows(ListView list) {
        // Counts data rows only, leaving out the header and the load-more footer.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static Intent next(Activity activity) {
        // Fails the test if nothing was started; otherwise removes and returns the most recent
        // start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Registers a new user and stores its login, as LoginActivity does. */
    private static UserInfo login(String nickName) throws Exception {
        // 11 digits: "137" plus the last 8 digits of nanoTime, zero-padded. For example,
        // 1234567890123 gives 13767890123. A fresh number per call keeps registrations apart.
        String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
        call("User.Register", "mobile_phone_number=" + phone + "&password=pw123&nick_name="
                + URLEncoder.encode(nickName, "UTF-8"));
        JSONObject data = call("User.Login", "mobile_phone_number=" + phone + "&password=pw123");
        UserInfo user = AppContext.getInstance().getGson().fromJson(data.toString(), UserInfo.class);
        AppContext.getInstance().saveUserInfo(user);
        return user;
    }
}
