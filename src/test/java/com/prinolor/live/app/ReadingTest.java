package com.prinolor.live.app;

import static com.prinolor.live.app.TestSupport.idleFor;
import static com.prinolor.live.app.TestSupport.idleUntil;
import static com.prinolor.live.app.TestSupport.setOnline;
import static com.prinolor.live.app.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinolor.live.app.activity.AdWebActivity;
import com.prinolor.live.app.activity.LoginActivity;
import com.prinolor.live.app.activity.ReadCollectionActivity;
import com.prinolor.live.app.activity.ReadCommentActivity;
import com.prinolor.live.app.activity.WebViewActivity;
import com.prinolor.live.app.bean.ArticleInfo;
import com.prinolor.live.app.bean.CommentInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.UserInfo;
import com.prinolor.live.app.bean.req.ReqUserInfo;
import com.prinolor.live.app.engine.ReadEngine;
import com.prinolor.live.app.engine.UserEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/** Article, its comments, collections, the ad page and sharing. */
@RunWith(BackendRunner.class)
public class ReadingTest {

    /**
     * Opening an article counts one view. Praise and collect each toggle on the server and flip
     * back on a second tap.
     */
    @Test
    public void articleShowsStatisticsAndTogglesPraiseAndCollect() throws Exception {
        UserInfo user = login();
        // Read before opening, so the baseline does not yet include this view.
        int views = stats("3", null).getInt("view_num");
        WebViewActivity activity = open("3");
        assertEquals("http://www.example/article/3.html", shadowOf(webView(activity)).getLastLoadedUrl());
        JSONObject before = stats("3", user.getUid());
        assertEquals(views + 1, before.getInt("view_num"));
        int likes = before.getInt("like_count");
        assertEquals(String.valueOf(likes), text(activity, R.id.txt_webview_praise));
        assertEquals(before.getString("comment_count"), text(activity, R.id.txt_webview_comment_count));

        View praise = activity.findViewById(R.id.img_webview_praise);
        praise.performClick();
        // The icon turns selected only after the server has answered.
        idleUntil(() -> praise.isSelected());
        assertEquals(String.valueOf(likes + 1), text(activity, R.id.txt_webview_praise));
        assertEquals("1", stats("3", user.getUid()).getString("like_status"));
        praise.performClick();
        idleUntil(() -> !praise.isSelected());
        assertEquals(likes, stats("3", user.getUid()).getInt("like_count"));

        View collect = activity.findViewById(R.id.img_webview_collection);
        collect.performClick();
        idleUntil(() -> collect.isSelected());
        assertEquals("1", stats("3", user.getUid()).getString("favorite_status"));
        collect.performClick();
        idleUntil(() -> !collect.isSelected());
        assertEquals("0", stats("3", user.getUid()).getString("favorite_status"));

        activity.findViewById(R.id.img_webview_comment).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadCommentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("articleId"));
        // The comment icon opens comments with the editor shown; the count link opens them
        // without.
        assertTrue(next.getBooleanExtra("isShowEdit", false));
    }

    @Test
    public void commentsArePagedAndANewOneCountsOnTheArticle() throws Exception {
        UserInfo user = login();
        // 21 comments are more than a page of 20. They are listed newest first, so row 0 is number
        // 20.
        for (int i = 0; i < 21; i++) {
            comment("7", "第" + i + "条评论", user);
        }
        WebViewActivity article = open("7");
        article.findViewById(R.id.txt_webview_comment_count).performClick();
        Intent intent = shadowOf(article).getNextStartedActivity();
        assertFalse(intent.getBooleanExtra("isShowEdit", true));
        ReadCommentActivity activity = Robolectric.buildActivity(ReadCommentActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.base_list_view);
        idleUntil(() -> rows(list) == 20);
        assertEquals("第20条评论", ((CommentInfo) list.getItemAtPosition(0)).getContent());

        // sent before the later pages are loaded: the article counts all of the server's comments
        ((EditText) activity.findViewById(R.id.edt_comment)).setText("写得真好");
        activity.findViewById(R.id.btn_comment_send).performClick();
        idleUntil(() -> "写得真好".equals(((CommentInfo) list.getItemAtPosition(0)).getContent()));
        assertEquals(user.getNickName(), ((CommentInfo) list.getItemAtPosition(0)).getNickName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Passing the result back makes the article show the server's total, not just the 20 rows
        // loaded.
        shadowOf(article).receiveResult(intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals(stats("7", null).getString("comment_count"), text(article, R.id.txt_webview_comment_count));

        // the bottom of the list loads the next page
        list.setSelection(20);
        idleUntil(() -> rows(list) > 21);
    }

    @Test
    public void collectedArticleIsListedOpenedAndDeleted() throws Exception {
        UserInfo user = login();
        WebViewActivity article = open("9");
        View collect = article.findViewById(R.id.img_webview_collection);
        collect.performClick();
        idleUntil(() -> collect.isSelected());

        ReadCollectionActivity activity = Robolectric.buildActivity(ReadCollectionActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.base_list_view);
        idleUntil(() -> rows(list) == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("高铁新站房主体结构封顶", ((TextView) row.findViewById(R.id.txt_normal_title)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9", ((ArticleInfo) next.getSerializableExtra("article_info")).getId());

        // The right button switches to edit mode. Deleting with nothing selected only warns.
        activity.mRightBtn.performClick();
        View delete = activity.findViewById(R.id.btn_collection_delete);
        assertTrue(delete.isShown());
        delete.performClick();
        assertEquals("请选择要删除的文章！", ShadowToast.getTextOfLatestToast());
        // In edit mode, a row tap selects the row instead of opening it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        delete.performClick();
        idleUntil(() -> rows(list) == 0);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.ll_empty).isShown());
        assertEquals("0", stats("9", user.getUid()).getString("favorite_status"));
    }

    @Test
    public void adPageLoadsItsUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdWebActivity.class);
        intent.putExtra("url", "http://www.example/ad/summer.html");
        AdWebActivity activity = Robolectric.buildActivity(AdWebActivity.class, intent).setup().get();
        assertEquals("http://www.example/ad/summer.html", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void shareDialogGoesToEachPlatformAndTheResultReachesTheScreen() throws Exception {
        WebViewActivity activity = open("5");
        int shares = stats("5", null).getInt("share_num");

        // the platform's app is not installed: error
        share(activity, R.id.btn_share_qq);
        assertEquals("分享失败！", ShadowToast.getTextOfLatestToast());

        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        install("com.sina.weibo");
        int[] buttons = {R.id.btn_share_wx, R.id.btn_share_wx_friend, R.id.btn_share_qq, R.id.btn_share_qq_space};
        String[] clients = {"com.tencent.mm", "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.mobileqq"};
        // Each button sends plain text ending in the article URL to its client package. Only the
        // first answers OK, so share_num rises by exactly 1; the others are cancelled.
        for (int i = 0; i < buttons.length; i++) {
            Dialog dialog = share(activity, buttons[i]);
            assertFalse(dialog.isShowing());
            Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(clients[i], sent.getPackage());
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.example/article/5.html"));
            shadowOf(activity).receiveResult(sent, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            if (i > 0) {
                assertEquals("分享已取消", ShadowToast.getTextOfLatestToast());
            }
        }
        // The share count is reported asynchronously, so this waits for it.
        idleUntil(() -> stats("5", null).getInt("share_num") == shares + 1);

        // Weibo answers through WBShareActivity
        share(activity, R.id.btn_share_wb);
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.sina.weibo", sent.getPackage());
        assertEquals("精彩内容，快来看看吧！http://www.example/article/5.html", sent.getStringExtra(Intent.EXTRA_TEXT));
        // A failed answer toasts and counts nothing; a done answer brings the total to 2.
        weibo(2);
        assertEquals("分享失败！", ShadowToast.getTextOfLatestToast());
        share(activity, R.id.btn_share_wb);
        shadowOf(activity).getNextStartedActivityForResult();
        weibo(0);
        idleUntil(() -> stats("5", null).getInt("share_num") == shares + 2);

        // cancel closes; an object that is no ShareUrlInfo is not shared
        Dialog dialog = share(activity, R.id.btn_share_cancel);
        assertFalse(dialog.isShowing());
        // The dialog is given a plain String: a platform tap closes it and starts nothing.
        ShareDialog other = new ShareDialog(activity, activity, "文章");
        other.show();
        other.findViewById(R.id.btn_share_wx).performClick();
        assertFalse(other.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Logged out, praise, collect and send each show a login dialog and change nothing. The
     * collection screen closes at once and opens login.
     */
    @Test
    public void loggedOutActionsAskForLogin() throws Exception {
        AppContext.getInstance().logout();
        WebViewActivity activity = open("11");
        String likes = stats("11", null).getString("like_count");
        activity.findViewById(R.id.img_webview_praise).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.img_webview_collection).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // This gives any request that had been sent time to land, before checking that nothing
        // changed.
        idleFor(300);
        assertEquals(likes, stats("11", null).getString("like_count"));
        assertFalse(activity.findViewById(R.id.img_webview_collection).isSelected());

        ReadCommentActivity comments = comments("11");
        ((EditText) comments.findViewById(R.id.edt_comment)).setText("未登录的评论");
        comments.findViewById(R.id.btn_comment_send).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ReadCollectionActivity collection = Robolectric.buildActivity(ReadCollectionActivity.class).setup().get();
        assertTrue(collection.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(collection).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredTokenLogsOut() throws Exception {
        // code 9 on praise
        login(true);
        WebViewActivity activity = open("13");
        activity.findViewById(R.id.img_webview_praise).performClick();
        idleUntil(() -> !AppContext.isLogin);
        assertEquals("登录已过期，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.img_webview_praise).isSelected());

        // code 9 on a comment
        login(true);
        ReadCommentActivity comments = comments("13");
        ((EditText) comments.findViewById(R.id.edt_comment)).setText("过期的评论");
        comments.findViewById(R.id.btn_comment_send).performClick();
        idleUntil(() -> !AppContext.isLogin);

        // code 9 on deleting collections: logged out and closed
        UserInfo user = login(true);
        collect("13", user);
        ReadCollectionActivity collection = Robolectric.buildActivity(ReadCollectionActivity.class).setup().get();
        ListView list = (ListView) collection.findViewById(R.id.base_list_view);
        idleUntil(() -> rows(list) == 1);
        collection.mRightBtn.performClick();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        collection.findViewById(R.id.btn_collection_delete).performClick();
        idleUntil(() -> !AppContext.isLogin);
        // A stale token while deleting both logs out and closes the collection screen.
        assertTrue(collection.isFinishing());
    }

    @Test
    public void emptyCommentAndFailedAnswers() throws Exception {
        login();
        ReadCommentActivity comments = comments("15");
        // An empty comment is refused before any request is made.
        comments.findViewById(R.id.btn_comment_send).performClick();
        assertEquals("评论内容不能为空！", ShadowToast.getTextOfLatestToast());

        // an article the stand-in does not know: statistics and comments fail
        WebViewActivity activity = start(article("999"));
        idleUntil(() -> "网络不给力，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        // Without statistics, the praise count stays empty.
        assertEquals("", text(activity, R.id.txt_webview_praise));
        // without the statistics, praise and collect only say so, and sent comments add to nothing
        activity.findViewById(R.id.img_webview_praise).performClick();
        activity.findViewById(R.id.img_webview_collection).performClick();
        activity.findViewById(R.id.img_webview_comment).performClick();
        // A comment count returned while the statistics are missing is not added; only the toast
        // shows.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("comment_count", 1));
        assertEquals("网络不给力，请稍后再试！", ShadowToast.getTextOfLatestToast());
        ReadCommentActivity unknown = comments("999");
        idleUntil(() -> unknown.findViewById(R.id.ll_network).isShown());
        // no network: a tap on the no-network view loads the comments
        comment("11", "网络恢复后可见", login());
        ReadCommentActivity offline;
        setOnline(false);
        try {
            offline = comments("11");
            idleUntil(() -> offline.findViewById(R.id.ll_network).isShown());
        } finally {
            setOnline(true);
        }
        ListView list = (ListView) offline.findViewById(R.id.base_list_view);
        tap(offline.findViewById(R.id.empty_view));
        idleUntil(() -> rows(list) == 1);

        // an article without url or id is not opened
        ArticleInfo noUrl = article("15");
        noUrl.setUrl("");
        // An empty url makes the article screen finish without showing.
        assertTrue(start(noUrl).isFinishing());
    }

    private static UserInfo login() {
        return login(false);
    }

    /** Registers a new reader and logs in; stale: logs in again elsewhere so the saved token is old. */
    private static UserInfo login(boolean stale) {
        // 11 digits: "15" plus 9 random digits, zero-padded. For example, 42 gives 15000000042,
        // and the nickname takes the last 4 digits, 0042.
        String phone = String.format("15%09d", new Random().nextInt(1000000000));
        TestSupport.checkSms(phone);
        ReqUserInfo info = new ReqUserInfo();
        info.phone = phone;
        info.password = "pw" + phone;
        info.nickName = "读者" + phone.substring(7);
        AtomicReference<Integer> registered = new AtomicReference<>();
        new UserEngine().register(info, callback(registered));
        idleUntil(() -> registered.get() != null);
        // Registration must answer 0.
        assertEquals(0, (int) registered.get());
        AtomicReference<UserInfo> user = new AtomicReference<>();
        new UserEngine().userLogin(info, callback(user));
        idleUntil(() -> user.get() != null);
        // Saved before any second login, so in the stale case the saved token is the first one.
        AppContext.getInstance().saveUserInfo(user.get());
        if (stale) {
            user.set(null);
            new UserEngine().userLogin(info, callback(user));
            idleUntil(() -> user.get() != null);
        }
        return user.get();
    }

    /**
     * Failures are ignored, so a failed call leaves the reference null and the wait on it never
     * succeeds.
     */
    private static <T> WcyCallback<T> callback(final AtomicReference<T> answer) {
        return new WcyCallback<T>() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(T response) {
                answer.set(response);
            }
        };
    }

    private static void comment(String articleId, String content, UserInfo user) {
        AtomicReference<ResponseInfo> answer = new AtomicReference<>();
        new ReadEngine().submitComment(articleId, content, user.getUid(), user.getToken(), callback(answer));
        idleUntil(() -> answer.get() != null);
        assertEquals(0, answer.get().getCode());
    }

    private static void collect(String articleId, UserInfo user) {
        AtomicReference<ResponseInfo> answer = new AtomicReference<>();
        new ReadEngine().addCollect(articleId, user.getUid(), user.getToken(), callback(answer));
        idleUntil(() -> answer.get() != null);
        assertEquals(0, answer.get().getCode());
    }

    private static ReadCommentActivity comments(String articleId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadCommentActivity.class);
        intent.putExtra(ReadCommentActivity.ARTICLE_ID, articleId);
        return Robolectric.buildActivity(ReadCommentActivity.class, intent).setup().get();
    }

    /** Opens the article's share dialog and taps one of its buttons; returns the dialog. */
    private static Dialog share(WebViewActivity activity, int button) {
        activity.findViewById(R.id.img_webview_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return dialog;
    }

    /** Makes a platform's app present: it takes plain-text ACTION_SEND. */
    private static void install(String packageName) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // Both the activity and its filter are registered, so resolving ACTION_SEND finds the app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The Weibo app's answer (0 done, 1 cancelled, 2 failed) arriving at WBShareActivity. */
    private static void weibo(int code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WBShareActivity.class);
        intent.putExtra("_weibo_resp_errcode", code);
        Robolectric.buildActivity(WBShareActivity.class, intent).setup();
    }

    private static int rows(ListView list) {
        // Comment and collection lists have no header; only the footer is left out.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The stand-in's statistics of an article (as Read.GetArticleStatistics answers them). */
    private static JSONObject stats(String articleId, String uid) throws Exception {
        FormEncodingBuilder form = new FormEncodingBuilder().add("article_id", articleId);
        if (uid != null) {
            form.add("uid", uid);
        }
        Request request = new Request.Builder()
                .url("http://api.live.example/video/?service=Read.GetArticleStatistics").post(form.build()).build();
        JSONObject data = new ReadEngine().parseResponse2DataJson(new ReadEngine().runSync(request));
        return data.getJSONObject("article_statistics");
    }

    private static ArticleInfo article(String id) {
        ArticleInfo info = new ArticleInfo();
        info.setId(id);
        info.setTitle("文章" + id);
        info.setUrl("http://www.example/article/" + id + ".html");
        info.setImageUrl("http://img.example/article/" + id + ".png");
        return info;
    }

    private static WebViewActivity start(ArticleInfo article) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra(WebViewActivity.ARTICLE_INFO, article);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** Opens a seed article (all have praises) and waits for its statistics. */
    private static WebViewActivity open(String id) {
        WebViewActivity activity = start(article(id));
        idleUntil(() -> text(activity, R.id.txt_webview_praise).length() > 0);
        return activity;
    }

    private static android.webkit.WebView webView(Activity activity) {
        return (android.webkit.WebView) activity.findViewById(R.id.webview);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
