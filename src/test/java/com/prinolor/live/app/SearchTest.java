package com.prinolor.live.app;

import static com.prinolor.live.app.TestSupport.idleFor;
import static com.prinolor.live.app.TestSupport.idleUntil;
import static com.prinolor.live.app.TestSupport.setOnline;
import static com.prinolor.live.app.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prinolor.live.app.activity.ImgTxtLiveActivity;
import com.prinolor.live.app.activity.SearchActivity;
import com.prinolor.live.app.activity.VideoPlayBackActivity;
import com.prinolor.live.app.activity.WebViewActivity;
import com.prinolor.live.app.bean.ArticleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Search with its three tabs (articles, video lives, image-text rooms). */
@RunWith(BackendRunner.class)
public class SearchTest {

    @Test
    public void keywordFindsItemsInEachTabAndRowsOpenTheirScreens() {
        SearchActivity activity = start(SearchActivity.TYPE_ARTICLE);

        search(activity, "跨江大桥");
        // Once a search has run, the results area is shown; the empty-keyword test expects it to
        // stay INVISIBLE instead.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_search).getVisibility());
        ListView articles = list(activity, 0);
        // Results load asynchronously, so the test waits for rows before reading them.
        idleUntil(() -> rows(articles) > 0);
        ArticleInfo article = (ArticleInfo) articles.getItemAtPosition(0);
        assertEquals("跨江大桥主塔顺利合龙", article.getTitle());
        assertEquals("http://www.example/article/20.html", article.getUrl());
        // Position 0 is the first result row because rows() counts only the adapter entries before
        // the footers.
        articles.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("20", ((ArticleInfo) next.getSerializableExtra("article_info")).getId());

        // a tab tap runs the same keyword there: the finished broadcast opens its playback
        tab(activity, 1).performClick();
        ListView videos = list(activity, 1);
        idleUntil(() -> rows(videos) > 0);
        assertEquals("跨江大桥合龙全过程", rowText(videos, R.id.tv_title));
        assertTrue(rowText(videos, R.id.tv_sum).endsWith("人看过"));
        videos.performItemClick(null, 0, 0);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayBackActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes the assertion fail if the extra is missing.
        assertEquals(102, next.getIntExtra("chan_id", 0));

        // no room has that name: the no-data view
        tab(activity, 2).performClick();
        idleUntil(() -> page(activity, 2).findViewById(R.id.ll_empty).isShown());
        assertEquals(0, rows(list(activity, 2)));

        search(activity, "马拉松");
        ListView rooms = list(activity, 2);
        idleUntil(() -> rows(rooms) > 0);
        assertEquals("马拉松赛事全记录", rowText(rooms, R.id.tv_title));
        rooms.performItemClick(null, 0, 0);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImgTxtLiveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(202, next.getIntExtra("chan_id", 0));
        // The default is -1 rather than 0, so a missing type extra can't pass as 0.
        assertEquals(0, next.getIntExtra("type", -1));
    }

    @Test
    public void typeExtraPicksTheTabAndAnEmptyKeywordIsRefused() {
        SearchActivity activity = start(SearchActivity.TYPE_LIVE);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpage_category_details)).getCurrentItem());

        search(activity, "");
        // This gives any search that did start time to answer before the test asserts that none
        // came.
        idleFor(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linear_search).getVisibility());
        assertEquals(0, rows(list(activity, 1)));
    }

    @Test
    public void liveTabsReloadOnATapOnTheNoNetworkViewAndShowHitsAfterANoHitSearch() throws Exception {
        String[][] words = {{"跨江大桥", "合龙"}, {"马拉松", "赛事"}};
        for (int tab = 1; tab <= 2; tab++) {
            SearchActivity activity = start(tab); // the video lives' tab, then the image-text rooms'
            View page = page(activity, tab);
            ListView list = list(activity, tab);
            // Going offline is undone in finally, so a failed wait never leaves later tests
            // without network.
            setOnline(false);
            try {
                search(activity, words[tab - 1][0]);
                idleUntil(() -> page.findViewById(R.id.ll_network).isShown());
            } finally {
                setOnline(true);
            }
            // The tap on the no-network view reloads with the last keyword, now that the network
            // is back.
            tap(page.findViewById(R.id.empty_view));
            idleUntil(() -> rows(list) > 0);

            // The tab number goes into the keyword, so each pass searches a different word with no
            // hits.
            search(activity, "没有这个词" + tab);
            idleUntil(() -> page.findViewById(R.id.ll_empty).isShown());
            search(activity, words[tab - 1][1]);
            idleUntil(() -> rows(list) > 0);
            // After a search with hits, the empty view must be hidden again.
            assertFalse(page.findViewById(R.id.empty_view).isShown());
        }
    }

    private static SearchActivity start(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        intent.putExtra(SearchActivity.TYPE, type);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static void search(SearchActivity activity, String keyword) {
        EditText edit = (EditText) activity.findViewById(R.id.edt_searchbar);
        edit.setText(keyword);
        // Both key-down and key-up are sent, as a real Enter press would, so a listener acting on
        // either action still fires.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static View tab(SearchActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.slidingTabStrip)).getChildAt(index);
    }

    /** The view of the fragment the pager holds for a page. */
    private static View page(SearchActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpage_category_details);
        // The fragment the adapter gives for this position is the page's fragment, and getView()
        // is its root view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
    }

    private static ListView list(SearchActivity activity, int page) {
        return (ListView) page(activity, page).findViewById(R.id.base_list_view);
    }

    /**
     * The adapter's count includes footer views, so a list showing only its footer counts as 0
     * rows.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static String rowText(ListView list, int id) {
        // A fresh row is built for position 0 with no convertView, so its text can be read
        // whatever the ListView has laid out.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
