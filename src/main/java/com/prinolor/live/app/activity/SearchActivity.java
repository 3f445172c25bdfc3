package com.prinolor.live.app.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.prinolor.live.app.R;
import com.prinolor.live.app.engine.SearchEngine;
import com.prinolor.live.app.fragment.SearchArticleFragment;
import com.prinolor.live.app.fragment.SearchTxtLiveFragment;
import com.prinolor.live.app.fragment.SearchVideoLiveFragment;
import com.prinolor.live.app.ui.TabPageIndicator;
import com.prinolor.live.app.utils.TDevice;
import com.prinolor.live.app.utils.Utils;

/**
 * Search screen with three tabs (article, video live, text live); each tab's fragment runs the
 * query typed in the search bar.
 */
public class SearchActivity extends BaseActivity implements View.OnKeyListener, ViewPager.OnPageChangeListener {

    public static final String TYPE = "type";

    public static final int TYPE_ARTICLE = 0;

    public static final int TYPE_LIVE = 1;

    private EditText searchBarEdt;

    private Handler mHandler;

    private TabPageIndicator slidingTabStrip;

    private ViewPager viewPager;

    private TabPageIndicatorAdapter adapter;

    private InputMethodManager inputMethodManager;

    private String searchContent;

    private LinearLayout searchLinear;

    public SearchEngine searchEngine;

    private int type;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public void initView() {
        searchEngine = new SearchEngine();
        hideActionBar();
        findViewById(R.id.btn_searchbar_cancel).setOnClickListener(this);
        searchBarEdt = (EditText) findViewById(R.id.edt_searchbar);
        searchLinear = (LinearLayout) findViewById(R.id.linear_search);
        slidingTabStrip = (TabPageIndicator) findViewById(R.id.slidingTabStrip);
        viewPager = (ViewPager) findViewById(R.id.viewpage_category_details);
        searchBarEdt.setOnKeyListener(this);
        searchLinear.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initData() {
        // Intent extra picks the starting tab index. It must stay within 0..2 because the adapter
        // has exactly three pages; it defaults to the first tab.
        type = getIntent().getIntExtra(TYPE, TYPE_ARTICLE);
        adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // One custom tab view per adapter page, in page order, so tab i lines up with pager page
        // i.
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = mInflater.inflate(R.layout.item_tab_page_indicator, null);
            TextView textView = (TextView) view.findViewById(R.id.tab_title);
            textView.setText(adapter.getPageTitle(i));
            slidingTabStrip.addTab(view);
        }

        // Slider width is 60dp converted to pixels, e.g. 120px on a display with density 2.0.
        slidingTabStrip.setSlidingWidth(Utils.dip2px(getApplicationContext(), 60.0F));
        slidingTabStrip.setViewPager(viewPager);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mHandler = new Handler(Looper.getMainLooper());
        // Focus and keyboard are requested after a 100ms delay, once the window is laid out;
        // called at once, the soft input may not appear.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                searchBarEdt.requestFocus();
                inputMethodManager
                        .showSoftInput(searchBarEdt, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
        // The listener is added after the initial page is set, so jumping to the starting tab does
        // not fire onPageSelected and search with no query.
        viewPager.setCurrentItem(type);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_searchbar_cancel:
                TDevice.hideSoftKeyboard(getCurrentFocus());
                finish();
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ENTER key-down starts a search, so one press does not search twice on down and up.
        if (event != null
                && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            TDevice.hideSoftKeyboard(getCurrentFocus());
            String content = searchBarEdt.getText().toString();
            // Empty text is ignored; searchContent keeps the previous query, and the results area
            // stays hidden until the first non-empty search.
            if (!"".equals(content)) {
                searchLinear.setVisibility(View.VISIBLE);
                searchContent = content;
                // 搜索
                doSearch(viewPager.getCurrentItem());
            }
        }
        // Returning false lets the EditText go on handling the key as usual.
        return false;
    }

    private void doSearch(int position) {
        // instantiateItem returns the existing fragment for this page, or creates it, so the query
        // goes to the instance shown in the pager.
        Fragment fragment = (Fragment) adapter.instantiateItem(viewPager, position);
        // The switch reads the current item rather than position. Each case casts to the fragment
        // type the adapter builds for that index, so the two switches must keep the same order.
        switch (viewPager.getCurrentItem()) {
            case 0:
                ((SearchArticleFragment) fragment).doSearch(searchContent);
                break;
            case 1:
                ((SearchVideoLiveFragment) fragment).doSearch(searchContent);
                break;
            case 2:
                ((SearchTxtLiveFragment) fragment).doSearch(searchContent);
                break;
        }
    }

    /**
     * Page order here (0 article, 1 video live, 2 text live) must match the casts in doSearch and
     * the titles in getPageTitle.
     */
    public class TabPageIndicatorAdapter extends FragmentStatePagerAdapter {
        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new SearchArticleFragment();
                    break;
                case 1:
                    fragment = new SearchVideoLiveFragment();
                    break;
                case 2:
                    fragment = new SearchTxtLiveFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.txt_article);
                    break;
                case 1:
                    title = getString(R.string.video);
                    break;
                case 2:
                    title = getString(R.string.live_room);
                    break;
            }
            return title;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Switching tabs runs the last query again on the new tab; before any query is entered
        // this passes null.
        doSearch(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
