package com.prinolor.live.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.Request;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.R;
import com.prinolor.live.app.activity.ImgTxtLiveActivity;
import com.prinolor.live.app.activity.MainActivity;
import com.prinolor.live.app.activity.SearchActivity;
import com.prinolor.live.app.activity.VideoPlayBackActivity;
import com.prinolor.live.app.activity.VideoPlayLiveActivity;
import com.prinolor.live.app.activity.WebViewActivity;
import com.prinolor.live.app.bean.ArticleInfo;
import com.prinolor.live.app.bean.BannerInfo;
import com.prinolor.live.app.bean.RecommendInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.HomepageEngine;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * List fragment for recommended articles, with an optional banner header above the list. Paging
 * works like this: page 0 replaces the list and stores the server's refresh time, and later pages
 * append using that time.
 */
public class RecommendFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
	private ConvenientBanner mConvenientBanner;// 顶部广告栏控件
	private HomepageEngine homepageEngine;
	private View header;// 广告条
	private RecommendAdapter adapter;
	private List<BannerInfo> banners;// 头部bannerList
	private List<RecommendInfo> recommends;// 推荐文章数据List

	private TextView countTxt;// 显示广告个数
	private TextView titleTxt;// 显示标题

	private int currentPage;// 当前位置
	private int page;// 请求页数
	private int time;// 刷新时间

	@Override
	public void initData() {
		// The host activity must be MainActivity, because the engine is shared from it and the
		// cast fails for any other host.
		homepageEngine = ((MainActivity) getActivity()).homepageEngine;
		currentPage = 0;
		page = 0;
		time = 0;
		banners = new ArrayList<BannerInfo>();
		recommends = new ArrayList<RecommendInfo>();
		// 添加点击监听
		mEmptyLayout.addOnClickListener(this);
		// 初始化广告栏
		header = mInflater.inflate(R.layout.item_main_header, null);
		mConvenientBanner = (ConvenientBanner) header.findViewById(R.id.convenientBanner);
		titleTxt = (TextView) header.findViewById(R.id.txt_banner);
		countTxt = (TextView) header.findViewById(R.id.txt_banner_count);

		// The banner keeps a reference to this same list, so later refills go through clear and
		// addAll on this object rather than replacing it.
		mConvenientBanner.setPages(new CBViewHolderCreator<BannerHolderView>() {
			@Override
			public BannerHolderView createHolder() {
				return new BannerHolderView();
			}
		}, banners);

		// 设置监听
		mConvenientBanner.setOnItemClickListener(new OnItemClickListener() {

			// 点击事件
			@Override
			public void onItemClick(int position) {
				// The position comes from the banner over the current banners list. Type selects
				// the target screen, and an unknown type does nothing.
				BannerInfo info = banners.get(position);
				if (info != null) {

					switch (info.getType()) {
					case 0:// 跳转到文章详情
						Intent intent = new Intent(getActivity(), WebViewActivity.class);
						ArticleInfo articleInfo = new ArticleInfo();
						articleInfo.setId(String.valueOf(info.getId()));
						articleInfo.setTitle(info.getTitle());
						articleInfo.setUrl(info.getContentUrl());
						articleInfo.setImageUrl(info.getImageUrl());
						intent.putExtra("article_info", articleInfo);
						startActivity(intent);
						break;
					case 1:// 跳转到直播
						Intent videoIntent = new Intent(getApplication(), VideoPlayLiveActivity.class);
						videoIntent.putExtra("chan_id", info.getId());
						videoIntent.putExtra("title", info.getTitle());
						videoIntent.putExtra("image_url", info.getImageUrl());
						getActivity().startActivity(videoIntent);
						break;
					case 2:// 跳转到回放
						Intent playBackIntent = new Intent(getApplication(), VideoPlayBackActivity.class);
						playBackIntent.putExtra("chan_id", info.getId());
						playBackIntent.putExtra("title", info.getTitle());
						playBackIntent.putExtra("image_url", info.getImageUrl());
						getActivity().startActivity(playBackIntent);
						break;
					case 3:// 跳转到图文直播
					case 4:// 跳转到图文回放
						Intent imgTxtIntent = new Intent(getApplication(), ImgTxtLiveActivity.class);
						// Both image-text live (3) and image-text replay (4) open the same
						// activity, with type 0 passed to it.
						imgTxtIntent.putExtra(ImgTxtLiveActivity.TYPE, ImgTxtLiveActivity.NORMAL);
						imgTxtIntent.putExtra("chan_id", info.getId());
						imgTxtIntent.putExtra("title", info.getTitle());
						imgTxtIntent.putExtra("image_url", info.getImageUrl());
						getActivity().startActivity(imgTxtIntent);
						break;

					default:
						break;
					}
				}

			}
		});
		// 监听滚动页面
		mConvenientBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// 滚动事件
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// 切换页面
			@Override
			public void onPageSelected(int position) {
				// This refreshes the title and the "n/total" counter from the banner's current
				// item, not from the position argument.
				renderBanner();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});

		// The header is not added yet. It is attached only once banner data arrives and is
		// non-empty.
		adapter = new RecommendAdapter();

		mListView.setAdapter(adapter);
		// 设置监听
		mListView.setOnItemClickListener(this);

		// Pull-to-refresh stays disabled until the first response calls openRefresh, so the
		// initial load cannot be refreshed twice at once.
		closeRefresh();
		// 显示等待进度框
		showWaitDialog();
		// 获取数据
		getData();
	}

	/**
	 * This assumes the banner's current item is a valid index into banners. An empty list makes
	 * get throw.
	 */
	private void renderBanner() {
		if (mConvenientBanner != null) {
			int currentIndex = mConvenientBanner.getCurrentItem();
			if (banners != null) {
				BannerInfo bannerInfo = banners.get(currentIndex);
				titleTxt.setText(bannerInfo.getTitle());
				// The counter is one-based, so the third of five banners shows "3/5".
				countTxt.setText((currentIndex + 1) + "/" + banners.size());
			}
		}
	}

	public class BannerHolderView implements Holder<BannerInfo> {
		private SimpleDraweeView simpleDraweeView;

		@Override
		public View createView(Context context) {
			simpleDraweeView = new SimpleDraweeView(context);
			return simpleDraweeView;
		}

		@Override
		public void UpdateUI(Context context, int position, BannerInfo bannerInfo) {
			simpleDraweeView.setImageURI(Uri.parse(bannerInfo.getImageUrl()));
		}

	}
	// 获取网络数据
	private void getData() {
		homepageEngine.fetchRecommends(page, time, new WcyCallback<ResponseInfo>() {
			@Override
			public void onFailure(Request request, IOException e) {
				showError();
			}

			@Override
			public void onResponse(ResponseInfo response) {
				// 打开刷新控件
				openRefresh();
				// A code of 0 means success. Any other code is handled like a network failure.
				if (response.getCode() == BaseEngine.HTTP_RESULT_OK) {
					// currentPage advances only on success, so a failed load-more retries the same
					// page.
					currentPage = page;
					@SuppressWarnings("unchecked")
					List<RecommendInfo> newList = (List<RecommendInfo>) response.getObject();
					// 加载更多
					if (response.isLoadMore()) {
						// 设置是否加载更多
						openLoadMore();
					} else {
						// 关闭加载更多
						closeLoadMore();
					}
					if (page == 0) {
						recommends.clear();
						recommends.addAll(newList);
						// The refresh time from page 0 is sent with every later page request until
						// the next refresh resets it to 0.
						time = response.getRefreshTime();
						if (newList.size() <= 0) {
							// 显示无数据时候画面
							showNoDataView();
						}

						//请求广告数据
						getBannerData();

					} else {
						if (newList.size() > 0) {
							recommends.addAll(newList);
						}

						// 隐藏等待进度框
						hideWaitDialog();
						// 通知适配器更新
						adapter.notifyDataSetChanged();
						// 结束刷新或者加载更多
						loadOver();
					}
				} else {
					showError();
				}
			}
		});
	}

	//请求广告数据
	private void getBannerData() {
		homepageEngine.fetchBanners(new WcyCallback<List<BannerInfo>>() {
			@Override
			public void onFailure(Request request, IOException e) {
				// 隐藏等待进度框
				hideWaitDialog();
				// 通知适配器更新
				adapter.notifyDataSetChanged();
				// 结束刷新或者加载更多
				loadOver();
			}

			@Override
			public void onResponse(List<BannerInfo> response) {
				// An empty or null banner response removes the header, so the list starts directly
				// with articles.
				if (response != null && response.size() > 0) {
					// 更新头部广告栏
					updateHeaderView(response);
				} else if (mListView.getHeaderViewsCount() > 0) {
					// 移除头部广告栏
					mListView.removeHeaderView(header);
				}
				// 隐藏等待进度框
				hideWaitDialog();
				// 通知适配器更新
				adapter.notifyDataSetChanged();
				// 结束刷新或者加载更多
				loadOver();
			}
		});
	}

	// 显示错误信息
	private void showError() {
		// 打开刷新控件
		openRefresh();
		// 隐藏等待进度框
		hideWaitDialog();
		// 结束刷新或者加载更多
		loadOver();
		// This adapter holds the articles only, not the header. Content already on screen gets a
		// toast, while an empty list gets the full no-network view.
		if (adapter.getCount() > 0) {
			AppContext.showToast(R.string.toast_network_error);
		} else {
			showNoNetworkView();
		}
	}

	// 更新头部轮播
	private void updateHeaderView(List<BannerInfo> response) {
		// The list is refilled in place because the banner holds this same instance.
		banners.clear();
		banners.addAll(response);
		renderBanner();
		// 更新轮播图
		mConvenientBanner.notifyDataSetChanged();

		try {
			// The header is added only once. A repeat add is guarded both by the count check and
			// by the catch.
			if (mListView.getHeaderViewsCount() == 0) {
				mListView.addHeaderView(header);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 当页面获得焦点时调用
	@Override
	public void onResume() {
		super.onResume();
		//开始播放
		if(mConvenientBanner!=null){
			// Auto-turning runs only while the fragment is resumed, advancing every 6000 ms, and
			// onPause stops it.
			mConvenientBanner.startTurning(6000L);
		}
		// The shared title bar belongs to MainActivity, so each fragment resets it when it
		// resumes.
		initTitle();
	}


	private void initTitle() {
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.mMiddleTxt.setVisibility(View.GONE);
		mainActivity.mMiddleImg.setVisibility(View.VISIBLE);
		mainActivity.mMiddleImg.setImageResource(R.mipmap.recommend_title);
		mainActivity.mRightImg.setImageResource(R.mipmap.search);
		mainActivity.mRightBtn.setOnClickListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		//停止翻页
		if(mConvenientBanner!=null){
			mConvenientBanner.stopTurning();
		}

	}

	@Override
	public void onRefresh() {
		// 重置时间已经页数
		page = 0;
		time = 0;
		getData();
	}

	@Override
	public void onLoad() {
		// The next page follows the last page that loaded successfully, not the last one
		// requested.
		page = currentPage + 1;
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_actionbar_right:
			Intent searchIntent=new Intent(getActivity(),SearchActivity.class);
			searchIntent.putExtra(SearchActivity.TYPE, SearchActivity.TYPE_ARTICLE);
			startActivity(searchIntent);
			break;
		case R.id.rl_empty:
			hideEmptyView();
			startRefresh();
			break;
		default:
			break;
		}
	}

	// listview点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView positions include header rows, so the header count is subtracted. Clicks on the
		// banner give a negative index and are ignored.
		int index = position - mListView.getHeaderViewsCount();
		if (index >= 0) {
			RecommendInfo info = recommends.get(index);
			if (info != null) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				ArticleInfo articleInfo = new ArticleInfo();
				articleInfo.setId(info.getArticleId());
				articleInfo.setTitle(info.getTitle());
				articleInfo.setUrl(info.getContentUrl());
				articleInfo.setImageUrl(info.getImageUrl());
				articleInfo.setDate(info.getTime());
				intent.putExtra("article_info", articleInfo);
				startActivity(intent);
			}
		}
	}

	// 推荐文章适配
	public class RecommendAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return recommends.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// 绑定数据
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.item_read_article, null);
			}
			if (view != null) {
				RecommendInfo info = recommends.get(position);
				// 有图item部分
				RelativeLayout normalView = (RelativeLayout) view.findViewById(R.id.relative_normal);
				TextView titleNormalTxt = (TextView) view.findViewById(R.id.txt_normal_title);
				TextView dateNormalTxt = (TextView) view.findViewById(R.id.txt_normal_date);
				SimpleDraweeView normalImg = (SimpleDraweeView) view.findViewById(R.id.img_normal);
				// 无图时item部分
				LinearLayout imgView = (LinearLayout) view.findViewById(R.id.linear_img);
				TextView titleImgTxt = (TextView) view.findViewById(R.id.txt_img_title);
				TextView dateImgTxt = (TextView) view.findViewById(R.id.txt_img_date);

				if (info != null) {
					// 显示无图item
					String imgUrl = info.getImageUrl();
					// "".endsWith(imgUrl) is true only when imgUrl is empty, so null or empty URLs
					// use the text-only layout.
					if (imgUrl == null || "".endsWith(imgUrl)) {
						normalView.setVisibility(View.GONE);
						imgView.setVisibility(View.VISIBLE);
						titleImgTxt.setText(info.getTitle());
						dateImgTxt.setText(info.getTime());
					}
					// 显示有图item
					else {
						normalView.setVisibility(View.VISIBLE);
						imgView.setVisibility(View.GONE);
						titleNormalTxt.setText(info.getTitle());
						dateNormalTxt.setText(info.getTime());
						normalImg.setImageURI(Uri.parse(info.getImageUrl()));
					}
				}
			}
			return view;
		}

	}

}
