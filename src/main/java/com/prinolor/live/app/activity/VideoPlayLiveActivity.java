package com.prinolor.live.app.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pili.pldroid.player.widget.VideoView;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.Constants;
import com.prinolor.live.app.R;
import com.prinolor.live.app.ShareDialog;
import com.prinolor.live.app.bean.ChanCommentInfo;
import com.prinolor.live.app.bean.PostInfo;
import com.prinolor.live.app.bean.ShareUrlInfo;
import com.prinolor.live.app.bean.VideoDesInfo;
import com.prinolor.live.app.bean.ViewInfo;
import com.prinolor.live.app.bean.req.ReqCommentInfo;
import com.prinolor.live.app.bean.req.ReqVideo;
import com.prinolor.live.app.engine.BaseEngine;
import com.prinolor.live.app.engine.CommentEngine;
import com.prinolor.live.app.engine.VideoEngine;
import com.prinolor.live.app.interfaces.WcyCallback;
import com.prinolor.live.app.utils.DialogHelp;
import com.prinolor.live.app.utils.StringUtils;
import com.prinolor.live.app.utils.TDevice;
import com.prinolor.live.app.utils.ViewHolder;
import com.prinolor.live.app.utils.WCYLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Live-channel player screen: plays one view of the channel, polls its comments every 3 seconds,
 * retries playback after errors, and handles praise, comment, perspective switching and sharing.
 * Handler message 2 polls comments and message 3 retries playback; both are queued only while the
 * screen is resumed.
 */
@SuppressLint("HandlerLeak")
public class VideoPlayLiveActivity extends BaseVideoActivity implements
		UMShareListener {
	private ImageView iv_praise;
	private TextView tv_perspective;
	private String[] viewNames;
	private EditText mEtCommit;
	private TextView tv_title;
	private TextView tv_num;
	private VideoView mVideoView;
	private ListView mLvComments;
	private View rl_real_view;
	private View rl_top_control;
	private View ll_error_view;
	private TextView tv_error_msg;
	private View ll_end_view;
	private View include_input;

	private int chanId;
	private String title;
	private String num;
	private String imageUrl;
	private VideoEngine videoEngine;
	private ReqVideo reqVideo;
	private ShareUrlInfo shareUrlInfo;
	private CommentEngine commentEngine;
	private ViewInfo currentViewInfo;
	private SimpleDraweeView img_error;
	private VideoDesInfo videoDesInfo;
	private AlertDialog alertDialog;
	private BaseAdapter mAdapter;
	private ReqCommentInfo reqCommentInfo;
	private List<ViewInfo> views;
	private List<PostInfo> mComments;
	private ShareDialog shareDialog;
	/**
	 * Cleared in onDestroy so a comment response arriving afterwards does not queue another poll.
	 */
	private boolean isActive = true;
	/**
	 * Cursor for comment polling: the create time of the newest comment received so far, sent as
	 * lastTime so each poll only asks for later comments. It starts at 0, which asks from the
	 * beginning.
	 */
	private int lastTime = 0;
	/**
	 * True while the error view is shown (set by showErrorTV, cleared by hideTV). Message 3 only
	 * reloads the stream while this is true, and onResume restarts retries from it.
	 */
	private boolean isReconnect;
	private android.app.AlertDialog mDialog;
	private View ll_bottom_control;
	private View rl_bottom_control;
	private boolean isPraise;
	private boolean isLoading;
	/**
	 * Set once the player reports prepared; from then on onResume restarts comment polling.
	 */
	private boolean isReady;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_video_live_play);

		chanId = getIntent().getIntExtra("chan_id", 0);
		title = getIntent().getStringExtra("title");
		num = getIntent().getStringExtra("num");
		imageUrl = getIntent().getStringExtra("image_url");

		img_error = (SimpleDraweeView) findViewById(R.id.img_error);
		mEtCommit = (EditText) findViewById(R.id.et_commit);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_num = (TextView) findViewById(R.id.tv_num);
		mVideoView = (VideoView) findViewById(R.id.video_view);
		tv_perspective = (TextView) findViewById(R.id.tv_perspective);
		mLvComments = (ListView) findViewById(R.id.lv_commits);
		rl_real_view = findViewById(R.id.rl_real_view);
		rl_top_control = findViewById(R.id.rl_top_control);
		ll_error_view = findViewById(R.id.ll_error_view);
		tv_error_msg = (TextView) findViewById(R.id.tv_error_msg);
		ll_end_view = findViewById(R.id.ll_end_view);
		include_input = findViewById(R.id.include_input);
		iv_praise = (ImageView) findViewById(R.id.iv_praise);
		ll_bottom_control = findViewById(R.id.ll_bottom_control);
		rl_bottom_control = findViewById(R.id.rl_bottom_control);

		findViewById(R.id.ll_btn_close).setOnClickListener(this);
		findViewById(R.id.ll_comment).setOnClickListener(this);
		findViewById(R.id.ll_perspective).setOnClickListener(this);
		findViewById(R.id.tv_send).setOnClickListener(this);
		findViewById(R.id.ll_praise).setOnClickListener(this);
		findViewById(R.id.ll_share).setOnClickListener(this);
		findViewById(R.id.view).setOnClickListener(this);

		initBarData();

		// Starts false, so a resume before any error does not queue a reconnect.
		isReconnect = false;

		// A missing or non-positive channel id shows the error view without creating the engines
		// or the player listeners.
		if (chanId > 0) {
			init();
		} else {
			showErrorTV();
		}

		mLvComments.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the first two items are the fixed notice entries
				if (position > 1) {
					final PostInfo postInfo = mComments.get(position);
					if (postInfo != null) {
						DialogHelp
								.getReportDialog(
										VideoPlayLiveActivity.this,
										postInfo.getContent(),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												commentEngine
														.reportComment(
																postInfo.getComment_id(),
																new WcyCallback<Integer>() {

																	@Override
																	public void onFailure(
																			Request request,
																			IOException e) {

																	}

																	@Override
																	public void onResponse(
																			Integer response) {
																		// A report response of 0 means success; any other
																		// value and any failure give no feedback.
																		if (response == BaseEngine.HTTP_RESULT_OK) {
																			AppContext
																					.showToast("举报成功，系统会尽快处理");
																		}
																	}
																});
											}
										}).show();
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Both loops are removed in onPause, so they have to be queued again here. Polling waits
		// for the player to be prepared, and a retry is queued only when the error view is up.
		if (isReady) {
			mHandler.sendEmptyMessageDelayed(Constants.COMMENT_REFRESH, 3000);
		}
		if (isReconnect) {
			mHandler.sendEmptyMessageDelayed(Constants.LIVE_RECONNECT, 3000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Stops both loops while the screen is not visible. A request already in flight can still
		// queue the next poll from its callback if mIsVisible is still set.
		mHandler.removeMessages(Constants.COMMENT_REFRESH);
		mHandler.removeMessages(Constants.LIVE_RECONNECT);
	}

	private void initBarData() {
		tv_title.setText(title);
		// Shows the count passed by the caller (0 when none was passed) until the first poll
		// replaces it with the server's active count.
		if (StringUtils.isEmpty(num)) {
			num = "0";
		}
		tv_num.setText(num + getString(R.string.active_num));
	}

	private void init() {
		videoEngine = new VideoEngine();
		commentEngine = new CommentEngine();
		reqVideo = new ReqVideo();
		reqVideo.setChanId(chanId);
		// User id and token as they are now; praise and unpraise set them again when sent, so a
		// later login counts.
		reqVideo.setUserId(AppContext.getInstance().getUserInfo().getUid());
		reqVideo.setUserToken(AppContext.getInstance().getUserInfo().getToken());

		showLoadingTV();

		mVideoView
				.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(IMediaPlayer iMediaPlayer, int what,
							int extra) {
						WCYLog.log("onError");
						showErrorTV();
						// Every player error shows the error view (which sets isReconnect) and
						// starts the retry loop of message 3.
						mHandler.sendEmptyMessageDelayed(Constants.LIVE_RECONNECT, 3000);
						if (what == -10000) {
							switch (extra) {
							default:
								break;
							}
						}
						// Returning true marks the error as handled by this listener.
						return true;
					}
				});

		mVideoView
				.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(IMediaPlayer iMediaPlayer) {
						WCYLog.log("onCompletion");
					}
				});

		mVideoView
				.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(IMediaPlayer iMediaPlayer, int what,
							int extra) {
						WCYLog.log("onInfo");
						switch (what) {
						case 2:
							WCYLog.log("11111111111111");
							break;
						case 3:
							WCYLog.log("2222222222222");
							break;
						case 700:
							WCYLog.log("333333333333");
							break;
						case 701:
							// 701 and 702 are the player's buffering start and end codes. While
							// buffering, the server is asked whether the live view has ended. When
							// buffering ends, the video view is shown again.
							WCYLog.log("444444444444");
							isLoading = true;
							getVideoStatus();
							break;
						case 702:
							WCYLog.log("555555555555");
							isLoading = false;
							hideTV();
							break;
						case 800:
							WCYLog.log("666666666666");
							break;
						case 801:
							WCYLog.log("77777777777");
							break;
						case 802:
							WCYLog.log("88888888888");
							break;
						case 900:
							WCYLog.log("9999999999");
							break;
						default:
							break;
						}
						// Returning false leaves info events to any other handling by the player.
						return false;
					}
				});

		mVideoView
				.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(IMediaPlayer iMediaPlayer) {
						// The first comment poll is queued 3 seconds after the stream is first
						// prepared; a stream prepared again (another view, a retry) keeps that loop.
						if (!isReady) {
							isReady = true;
							mHandler.sendEmptyMessageDelayed(Constants.COMMENT_REFRESH, 3000);
						}
					}
				});

		videoEngine.fetchVideoInfo(reqVideo, new WcyCallback<VideoDesInfo>() {

			@Override
			public void onFailure(Request request, IOException e) {
				showErrorTV();
			}

			@Override
			public void onResponse(VideoDesInfo info) {
				if (info != null) {
					videoDesInfo = info;
					// Only a praise value of exactly 1 counts as already praised.
					isPraise = info.getPraise() == 1;
					if (isPraise) {
						iv_praise.setImageResource(R.drawable.btn_praise_selected);
					}
					views = info.getViews();
					if (views != null && views.size() > 0) {
						// Plays the first non-null view. A null or empty list, or one with only
						// nulls, shows the error view.
						ViewInfo view = getPlayView(views);
						if (view != null) {
							mVideoView.setVideoURI(Uri.parse(view.getPlayUrl()));
							currentViewInfo = view;
							tv_perspective.setText(currentViewInfo
									.getViewName());
							rl_bottom_control.setVisibility(View.VISIBLE);
							return;
						}
					}
					showErrorTV();
				} else {
					showErrorTV();
				}
			}
		});

		mEtCommit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// 如果换行请自行处理
						boolean returnValue = false;
						if ((event != null)
								&& (KeyEvent.KEYCODE_ENTER == event
										.getKeyCode())
								&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
							// 回车键按下
							v.setText(v.getText() + "\n");
							mEtCommit.setSelection(v.getText().length());
							returnValue = true;
						}
						return returnValue;
					}
				});

		showCommentItem();
	}

	/**
	 * Called when buffering starts. A status of 1 means the view has ended and shows the end view.
	 * Otherwise, or on failure, the loading view is shown only if buffering has not already
	 * stopped.
	 */
	private void getVideoStatus() {
		videoEngine.getViewStatus(currentViewInfo.getVid(),
				new WcyCallback<Integer>() {
					@Override
					public void onFailure(Request request, IOException e) {
						if (isLoading) {
							showLoadingTV();
						}
					}

					@Override
					public void onResponse(Integer response) {
						if (response == 1) {
							showEndTV();
						} else {
							if (isLoading) {
								showLoadingTV();
							}
						}
					}
				});
	}

	/**
	 * Returns the first non-null entry, or null if every entry is null.
	 */
	private ViewInfo getPlayView(List<ViewInfo> views) {
		ViewInfo view = null;
		for (ViewInfo viewInfo : views) {
			if (viewInfo != null) {
				view = viewInfo;
				break;
			}
		}
		return view;
	}

	/**
	 * The list always starts with two fixed notice entries from string resources. Polled comments
	 * are appended after them, and the list is never trimmed.
	 */
	private void showCommentItem() {
		mComments = new ArrayList<>();
		PostInfo commentInfo1 = new PostInfo();
		PostInfo commentInfo2 = new PostInfo();
		commentInfo1.setContent(getString(R.string.comment_item1));
		commentInfo2.setContent(getString(R.string.comment_item2));
		mComments.add(commentInfo1);
		mComments.add(commentInfo2);

		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mComments.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(getApplicationContext(),
							R.layout.item_commit_live, null);
				}

				TextView tv_content = ViewHolder.get(convertView,
						R.id.tv_content);

				PostInfo info = mComments.get(position);
				if (info != null) {
					String content = info.getContent();
					String name = info.getNickName();
					// Only a host value of exactly "1" gets the anchor suffix added to the name.
					if (!TextUtils.isEmpty(info.getHost())
							&& info.getHost().equals("1")) {
						name += getString(R.string.anchor);
					}
					// Entries without a name, such as the two notices, show their content alone.
					if (!StringUtils.isEmpty(name)) {
						content = name + ": " + content;
					}
					tv_content.setText(content);
				}
				return convertView;
			}
		};

		mLvComments.setAdapter(mAdapter);
	}

	private void sendComment() {
		String content = mEtCommit.getText().toString().trim();
		// Blank or whitespace-only input sends nothing and leaves the field as it is.
		if (!StringUtils.isEmpty(content)) {
			mEtCommit.clearComposingText();
			mEtCommit.getEditableText().clear();
			mEtCommit.getEditableText().clearSpans();
			mEtCommit.setText(null);

			// This is the same request object the poll loop uses. Fields set by either path remain
			// visible to the other; the user is the one logged in now.
			if (reqCommentInfo == null) {
				reqCommentInfo = new ReqCommentInfo();
				reqCommentInfo.setChanId(chanId);
			}
			reqCommentInfo.setToken(AppContext.getInstance().getUserInfo()
					.getToken());
			reqCommentInfo.setUid(AppContext.getInstance().getUserInfo()
					.getUid());
			reqCommentInfo.setContent(content);
			commentEngine.sendComment(reqCommentInfo,
					new WcyCallback<Integer>() {
						@Override
						public void onFailure(Request request, IOException e) {
							AppContext.showToast("发布评论失败！");
						}

						@Override
						public void onResponse(Integer response) {
							// Send result codes: 0 means posted, 1 means the user is muted, any
							// other value means failure.
							if (response == BaseEngine.HTTP_RESULT_OK) {
								AppContext.showToast("发布评论成功！");
							} else if (response == 1) {
								AppContext.showToast(R.string.dialog_shutup);
							} else {
								AppContext.showToast("发布评论失败！");
							}
						}
					});
		}
	}

	private void showLoginDialog() {
		// The dialog is built once and reused on later calls.
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_login_title)
					.setMessage(R.string.dialog_login_message)
					.setPositiveButton(R.string.dialog_login,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											VideoPlayLiveActivity.this,
											LoginActivity.class);
									startActivity(intent);
								}
							}).setNegativeButton(R.string.cancle, null)
					.create();
		}

		alertDialog.show();
	}

	private void showPerspectiveDialog() {

		// View names are cached on the first call; later calls reuse the array.
		if (viewNames == null && videoDesInfo != null) {
			viewNames = new String[views.size()];
			List<ViewInfo> viewInfos = videoDesInfo.getViews();
			for (int i = 0; i < viewInfos.size(); i++) {
				viewNames[i] = viewInfos.get(i).getViewName();
			}
		}

		mDialog = new android.app.AlertDialog.Builder(this).create();
		View view = View.inflate(this, R.layout.dialog_select_perspective, null);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(getApplication(),
							R.layout.item_dialog_perspective, null);
				}
				TextView header_text = ViewHolder.get(convertView,
						R.id.header_text);
				header_text.setText(viewNames[position]);
				return convertView;
			}

		});
		// With more than 5 views, the list is capped at 280 dp and scrolls.
		if (views.size() > 5) {
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = (int) TDevice.dpToPixel(280f);
			listView.setLayoutParams(params);
		}
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ViewInfo viewInfo = views.get(position);
				// Choosing the view that is already playing only closes the dialog.
				if (currentViewInfo != viewInfo) {
					currentViewInfo = viewInfo;
					tv_perspective.setText(viewNames[position]);
					mVideoView.setVideoURI(Uri.parse(viewInfo.getPlayUrl()));
				}
				mDialog.dismiss();
			}
		});

		int width = 0;
		mDialog.setView(view, 0, 0, 0, 0);
		// Window attributes are set after show(). The width is five-sixths of the screen: 1080 px
		// gives 1080 - 180 = 900 px.
		mDialog.show();
		width = AppContext.getInstance().getDisplaySize()[0];

		WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
		params.width = width - width / 6;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		mDialog.getWindow().setAttributes(params);
	}

	private void showInput() {
		include_input.setVisibility(View.VISIBLE);
		ll_bottom_control.setVisibility(View.GONE);
		mEtCommit.requestFocus();
	}

	private void hideInput() {
		// The input bar is swapped back for the bottom controls after a 200 ms delay.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				include_input.setVisibility(View.GONE);
				ll_bottom_control.setVisibility(View.VISIBLE);
			}
		}, 200);
	}

	private void showLoadingTV() {
		ll_error_view.setVisibility(View.VISIBLE);
		rl_real_view.setVisibility(View.GONE);
		ll_end_view.setVisibility(View.GONE);

		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setUri(Uri.parse("asset:///video_loading.gif"))
				.setAutoPlayAnimations(true).build();
		img_error.setController(controller);
		tv_error_msg.setText(R.string.live_loading);
	}

	private void showEndTV() {
		ll_error_view.setVisibility(View.GONE);
		rl_real_view.setVisibility(View.GONE);
		ll_end_view.setVisibility(View.VISIBLE);
	}

	private void showErrorTV() {
		// Marks playback as needing a retry; message 3 keeps reloading the stream while this stays
		// true.
		isReconnect = true;
		ll_error_view.setVisibility(View.VISIBLE);
		rl_real_view.setVisibility(View.GONE);
		ll_end_view.setVisibility(View.GONE);

		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setUri(Uri.parse("asset:///video_error.gif"))
				.setAutoPlayAnimations(true).build();
		img_error.setController(controller);
		tv_error_msg.setText(R.string.live_error_network);
	}

	private void hideTV() {
		isReconnect = false;
		ll_error_view.setVisibility(View.GONE);
		ll_end_view.setVisibility(View.GONE);
		rl_real_view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoEngine != null) {
			videoEngine.reportLeaveLive(chanId);
		}
		isActive = false;
		mHandler = null;
	}

	/**
	 * Created on the looper of the thread that builds the activity, so messages are handled on
	 * that thread.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.COMMENT_REFRESH:
				// poll new comments
				if (mIsVisible) {
					if (reqCommentInfo == null) {
						reqCommentInfo = new ReqCommentInfo();
						reqCommentInfo.chanId = chanId;
						reqCommentInfo.currentPage = 0;
						reqCommentInfo.size = 20;
					}
					reqCommentInfo.setToken(AppContext.getInstance()
							.getUserInfo().getToken());
					reqCommentInfo.setUid(AppContext.getInstance()
							.getUserInfo().getUid());

					reqCommentInfo.lastTime = lastTime;
					commentEngine.fetchComments(reqCommentInfo,
							new WcyCallback<ChanCommentInfo>() {
								@Override
								public void onFailure(Request request,
										IOException e) {
									if (isActive && mIsVisible) {
										mHandler.sendEmptyMessageDelayed(Constants.COMMENT_REFRESH,
												3000);
									}
								}

								@Override
								public void onResponse(
										ChanCommentInfo response) {
									if (response != null) {
										tv_num.setText(response.getActiveNum()
												+ getString(R.string.active_num));
										if (response.getPostInfos() != null
												&& response.getPostInfos()
														.size() > 0) {
											// The last element is taken as the newest comment and
											// becomes the next lastTime cursor.
											lastTime = response
													.getPostInfos()
													.get(response
															.getPostInfos()
															.size() - 1)
													.getCreateTime();
											mComments.addAll(response
													.getPostInfos());
											mAdapter.notifyDataSetChanged();
										}
									}

									if (isActive && mIsVisible) {
										mHandler.sendEmptyMessageDelayed(Constants.COMMENT_REFRESH,
												3000);
									}
								}
							});
				}
				break;
			case Constants.LIVE_RECONNECT:
				// retry playback once the network is back (there is nothing to retry before a view
				// was loaded: no channel, or its info failed)
				if (isReconnect && currentViewInfo != null && TDevice.isNetworkAvailable()) {
					mVideoView.setVideoURI(Uri.parse(currentViewInfo
							.getPlayUrl()));
				} else {
					mHandler.sendEmptyMessageDelayed(Constants.LIVE_RECONNECT, 3000);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view:
			onVideoViewClick();
			break;
		case R.id.ll_share:
			if(!AppContext.isLogin){
				AppContext.showToast("请先登陆！");
				return;
			}
			share();
			break;
		case R.id.ll_btn_close:
			finish();
			break;
		case R.id.ll_perspective:
			// The perspective dialog only opens when there is more than one view.
			if (views != null && views.size() > 1) {
				showPerspectiveDialog();
			}
			break;
		case R.id.ll_praise:
			if (!AppContext.isLogin) {
				showLoginDialog();
			} else {
				// The icon and flag are toggled right away. The request is sent with no callback,
				// so a server failure is not reflected on screen.
				reqVideo.setUserId(AppContext.getInstance().getUserInfo().getUid());
				reqVideo.setUserToken(AppContext.getInstance().getUserInfo().getToken());
				if (isPraise) {
					isPraise = false;
					iv_praise.setImageResource(R.drawable.btn_praise_normal);
					videoEngine.unPraise(reqVideo, null);
				} else {
					isPraise = true;
					iv_praise.setImageResource(R.drawable.btn_praise_selected);
					videoEngine.praise(reqVideo, null);
				}
			}
			break;
		case R.id.ll_comment:
			if (!AppContext.isLogin) {
				showLoginDialog();
			} else {
				showInput();
				TDevice.toggleSoftKeyboard();
			}
			break;
		case R.id.tv_send:
			// The keyboard is hidden before sending. sendComment clears the field, and hideInput
			// restores the bottom controls after its delay.
			TDevice.hideSoftKeyboard(mEtCommit);
			sendComment();
			hideInput();
			break;
		default:
			break;
		}
	}

	private void onVideoViewClick() {
		// While the input bar is open, a tap on the video only closes the input. Otherwise it
		// toggles the top bar, comment list and bottom bar together.
		if (include_input.getVisibility() == View.VISIBLE) {
			TDevice.hideSoftKeyboard(mEtCommit);
			hideInput();
		} else {
			if (rl_top_control.getVisibility() == View.VISIBLE) {
				rl_top_control.setVisibility(View.GONE);
				mLvComments.setVisibility(View.GONE);
				rl_bottom_control.setVisibility(View.GONE);
			} else {
				rl_top_control.setVisibility(View.VISIBLE);
				mLvComments.setVisibility(View.VISIBLE);
				rl_bottom_control.setVisibility(View.VISIBLE);
			}
		}
	}

	private void share() {
		// Sharing needs the fetched video info for its link and an image URL from the intent;
		// without either, nothing happens.
		if(videoDesInfo!=null&&imageUrl!=null){
			// The share content and dialog are built on the first share and reused afterwards.
			if (shareUrlInfo == null) {
				UMImage image = new UMImage(this, imageUrl);
				shareUrlInfo = new ShareUrlInfo();
				shareUrlInfo.setTitle("视频: " + title);
				shareUrlInfo.setContent(getString(R.string.txt_share_title));
				shareUrlInfo.setImage(image);
				shareUrlInfo.setUrl(videoDesInfo.getShareLink());
			}
			if (shareDialog == null) {
				shareDialog = new ShareDialog(this, this, shareUrlInfo);
			}
			shareDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is passed to the share API so it can finish the share and call back into this
		// listener.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResult(SHARE_MEDIA share_media) {
	}

	@Override
	public void onError(SHARE_MEDIA share_media, Throwable throwable) {
		AppContext.showToast(R.string.toast_share_failed);
	}

	@Override
	public void onCancel(SHARE_MEDIA share_media) {
		AppContext.showToast(R.string.toast_share_cancel);
	}
}
