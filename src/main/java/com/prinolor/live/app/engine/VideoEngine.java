package com.prinolor.live.app.engine;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.bean.PlayInfo;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.VideoDesInfo;
import com.prinolor.live.app.bean.VideoInfo;
import com.prinolor.live.app.bean.ViewInfo;
import com.prinolor.live.app.bean.req.Common;
import com.prinolor.live.app.bean.req.ReqChanInfo;
import com.prinolor.live.app.bean.req.ReqVideo;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request is sent through run(), and every result is handed over with mHandler.post, so
 * callbacks run on the handler's thread rather than the network thread.
 */
public class VideoEngine extends BaseEngine {

	/**
	 * The result is the raw data object on success and null otherwise. Transport errors go to
	 * onFailure.
	 */
	public void startVideoLive(ReqVideo info, final WcyCallback<JSONObject> wcyCallback) {
		RequestBody body = generateRequestBody(info);
		Request request = new Request.Builder()
			.url("http://api.example/video/?service=Video.Start").post(body).build();
		run(request, new Callback() {

			@Override
			public void onResponse(Response response) {
				try {
					final JSONObject jsonObject = parseResponse2DataJson(response);
					if (jsonObject != null) {
						int code = jsonObject.getInt("code");
						// HTTP_RESULT_FINISH_ERROR is accepted here as well as HTTP_RESULT_OK.
						// Either way the whole data object goes to the callback.
						if (code == HTTP_RESULT_OK || code == HTTP_RESULT_FINISH_ERROR) { // 成功
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									wcyCallback.onResponse(jsonObject);
								}
							});
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null body, any other code or a parse error all end here, so the caller gets
				// null for every non-success.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						wcyCallback.onResponse(null);
					}
				});
			}

			@Override
			public void onFailure(final Request request, final IOException e) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						wcyCallback.onFailure(request, e);
					}
				});
			}
		});
	}

	public void fetchChans(ReqChanInfo info, final WcyCallback<ResponseInfo> wcyCallback) {
		RequestBody body = generateRequestBody(info);
		Request request = new Request.Builder()
			.url("http://api.example/video/?service=Video.GetChannelList").post(body).build();
		run(request, new Callback() {

			@Override
			public void onResponse(Response response) {
				final ResponseInfo responseInfo = new ResponseInfo();
				try {
					JSONObject jsonObject = parseResponse2DataJson(response);
					if (jsonObject != null) {
						int code = jsonObject.getInt("code");
						responseInfo.setCode(code);
						if (code == HTTP_RESULT_OK ) { //成功
							JSONArray jsonArray = jsonObject.getJSONArray("channel_list");
							// An empty list leaves the object unset, so the caller gets the code
							// with no map.
							if (jsonArray.length() > 0) {
								// The LinkedHashMap keeps the server's channel order. A repeated
								// id keeps its first position but takes the later name.
								Map<String, String> chans = new LinkedHashMap<String, String>();
								for (int i = 0; i < jsonArray.length(); i++) {
									String name = 
											jsonArray.getJSONObject(i).getString("name");
									String id = jsonArray.getJSONObject(i).getString("id");
									chans.put(id, name);
								}
								responseInfo.setObject(chans);
							}
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A parse failure replaces any code already set. The finally block still
					// delivers responseInfo.
					responseInfo.setCode(HTTP_RESULT_ANALYZE_ERROR);
				} finally {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							wcyCallback.onResponse(responseInfo);
						}
					});
				}
			}

			@Override
			public void onFailure(final Request request, final IOException e) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								wcyCallback.onFailure(request, e);
							}
						});
					}
				});
			}
		});
	}

	public void stopVideoLive(ReqVideo info, final WcyCallback<Integer> wcyCallback) {
		RequestBody body = generateRequestBody(info);
		Request request = new Request.Builder()
			.url("http://api.example/video/?service=Video.Stop").post(body).build();
		run(request, new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				// With no callback the response body is not parsed at all.
				if (wcyCallback != null) {
					try {
						JSONObject jsonObject = parseResponse2DataJson(response);
						if (jsonObject != null) {
							// The server's code is passed through as is. -1 means the body was
							// missing or unreadable.
							final int code = jsonObject.getInt("code");
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									wcyCallback.onResponse(code);
								}
							});
							return;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wcyCallback.onResponse(-1);
						}
					});
					
				}
			}

			@Override
			public void onFailure(final Request request, final IOException e) {
				if (wcyCallback != null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wcyCallback.onFailure(request, e);
						}
					});
				}
			}
		});
	}

	/**
	 * currentPage 0 requests the first page. lastTime is sent unchanged as last_time.
	 */
	public void fetchVideos(final int currentPage, int lastTime, final WcyCallback<ResponseInfo> wcyCallback) {
		Common common = new Common();
		FormEncodingBuilder builder = generateBuilder(common);
		// The page size is fixed at 20. The server's own "size" field, not this value, decides
		// loadMore.
		builder.add("size", String.valueOf(20));
		builder.add("last_time", String.valueOf(lastTime));
		builder.add("current_page", String.valueOf(currentPage));
		RequestBody body = builder.build();
		Request request = new Request.Builder()
			.url("http://api.example/video/?service=Video.GetLivePageList").post(body).build();
		run(request, new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				// A fresh ResponseInfo per call, so loadMore and refreshTime are set only when the
				// code is HTTP_RESULT_OK.
				final ResponseInfo responseInfo = new ResponseInfo();
				try {
					JSONObject jsonObject = parseResponse2DataJson(response);
					int code = jsonObject.getInt("code");
					responseInfo.setCode(code);
					if (code == HTTP_RESULT_OK) {
						JSONArray jsonArray = jsonObject.getJSONArray("lives");
						List<VideoInfo> videos = AppContext.getInstance().getGson()
							.fromJson(jsonArray.toString(), 
									new TypeToken<List<VideoInfo>>(){}.getType());
						responseInfo.setObject(videos);
						// The refresh time is read only for the first page, and only when the
						// server sends it. Later pages leave it unset.
						if (currentPage == 0 && jsonObject.has("last_time")) {
							int refreshTime = jsonObject.getInt("last_time");
							responseInfo.setRefreshTime(refreshTime);
						}
						int pageSize = jsonObject.getInt("size");
						// A page shorter than the size the server reports is the last one. With
						// size 20 and 13 items, loadMore is false; with 20 items it is true.
						if (videos.size() < pageSize) {
							responseInfo.setLoadMore(false);
						} else {
							responseInfo.setLoadMore(true);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					responseInfo.setCode(HTTP_RESULT_ANALYZE_ERROR);
				} finally {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wcyCallback.onResponse(responseInfo);
						}
					});
				}
			}

			@Override
			public void onFailure(final Request request, final IOException e) {
				if (wcyCallback != null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wcyCallback.onFailure(request, e);
						}
					});
				}
			}
		});
	}

	/**
	 * The caller gets the parsed info with durations in milliseconds, or null on any non-success.
	 */
	public void fetchVideoInfo(ReqVideo reqVideo, final WcyCallback<VideoDesInfo> wcyCallback) {
		RequestBody body = generateRequestBody(reqVideo);
		Request request = new Request.Builder()
			.url("http://api.example/video/?service=Video.getChannelInfoById").post(body).build();
		run(request, new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					JSONObject jsonObject = parseResponse2DataJson(response);
					if (jsonObject != null) {
						int code = jsonObject.getInt("code");
						if (code == HTTP_RESULT_OK) { //成功
							JSONObject infoJsonObject = jsonObject.getJSONObject("video_info");
							final VideoDesInfo desInfo = AppContext.getInstance().getGson()
								.fromJson(infoJsonObject.toString(), VideoDesInfo.class);
							// This runs before posting, so the callback only ever sees durations
							// in milliseconds.
							calculateTotalTime(desInfo);
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									wcyCallback.onResponse(desInfo);
								}
							});
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						wcyCallback.onResponse(null);
					}
				});
			}

			@Override
			public void onFailure(final Request request, final IOException e) {
				if (wcyCallback != null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wcyCallback.onFailure(request, e);
						}
					});
				}
			}
		});
	}
	
	/**
	 * 计算总时长
	 */
	private void calculateTotalTime(VideoDesInfo desInfo) {
		if (desInfo != null && desInfo.getViews() != null && desInfo.getViews().size() > 0) {
			List<ViewInfo> viewInfos = desInfo.getViews();
			for (ViewInfo viewInfo : viewInfos) { // 遍历每个视角
				
				List<PlayInfo> playInfos = viewInfo.getPlayInfos();
				// A view with no play list is skipped and keeps its existing totalTime.
				if (playInfos != null) {
					// Each segment's duration arrives in seconds and is overwritten in place with
					// milliseconds. A second pass over the same object would multiply it by 1000
					// again. The int product overflows above 2147483 seconds.
					for (PlayInfo playInfo : playInfos) {
						//每段时长 ms
						int duration = playInfo.getDuration() * 1000;
						playInfo.setDuration(duration);
						// Segments of 90 s and 30 s give a view total of 120000 ms. The sum is
						// added to whatever totalTime the view already holds.
						viewInfo.setTotalTime(viewInfo.getTotalTime() + duration);
					}
				}
			} 
		}
	}

	public void getViewStatus(String vid, final WcyCallback<Integer> wcyCallback) {
		Common common = new Common();
		FormEncodingBuilder builder = generateBuilder(common);
		// vid is added after the common fields in the same form body.
		builder.add("vid", vid);
		RequestBody body = builder.build();
		Request request = new Request.Builder()
			.url("http://api.example/video/?service=Video.GetViewStatus").post(body).build();
		run(request, new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				if (wcyCallback != null) {
					try {
						JSONObject jsonObject = parseResponse2DataJson(response);
						if (jsonObject != null) {
							// This endpoint reports view_status rather than code. -1 again stands
							// for a missing or unreadable body.
							final int status = jsonObject.getInt("view_status");
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									wcyCallback.onResponse(status);
								}
							});
							return;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wcyCallback.onResponse(-1);
						}
					});
				}
				
			}

			@Override
			public void onFailure(final Request request, final IOException e) {
				if (wcyCallback != null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wcyCallback.onFailure(request, e);
						}
					});
				}
			}
		});
	}

	/**
	 * The caller gets the server's code, or -1 when the body cannot be read.
	 */
	public void praise(ReqVideo reqVideo, final WcyCallback<Integer> wcyCallback) {
		RequestBody body = generateRequestBody(reqVideo);
		Request request = new Request.Builder()
			.url("http://api.example/video/?service=Video.Praise").post(body).build();
		run(request, new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				if (wcyCallback != null) {
					try {
						JSONObject jsonObject = parseResponse2DataJson(response);
						if (jsonObject != null) {
							final int code = jsonObject.getInt("code");
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									wcyCallback.onResponse(code);
								}
							});
							return;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wcyCallback.onResponse(-1);
						}
					});
				}
				
			}

			@Override
			public void onFailure(final Request request, final IOException e) {
				if (wcyCallback != null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wcyCallback.onFailure(request, e);
						}
					});
				}
			}
		});
	}

	/**
	 * This follows praise, with the same code and -1 handling.
	 */
	public void unPraise(ReqVideo reqVideo, final WcyCallback<Integer> wcyCallback) {
		RequestBody body = generateRequestBody(reqVideo);
		Request request = new Request.Builder()
			.url("http://api.example/video/?service=Video.Unpraise").post(body).build();
		run(request, new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				if (wcyCallback != null) {
					try {
						JSONObject jsonObject = parseResponse2DataJson(response);
						if (jsonObject != null) {
							final int code = jsonObject.getInt("code");
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									wcyCallback.onResponse(code);
								}
							});
							return;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wcyCallback.onResponse(-1);
						}
					});
				}
				
			}

			@Override
			public void onFailure(final Request request, final IOException e) {
				if (wcyCallback != null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							wcyCallback.onFailure(request, e);
						}
					});
				}
			}
		});
	}

	public void isFinish(ReqVideo reqVideo, WcyCallback<Integer> wcyCallback) {
		RequestBody body = generateRequestBody(reqVideo);
		Request request = new Request.Builder()
				.url("http://api.example/video/?service=Video.GetViewStatus").post(body)
				.build();
		run(request, new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				
			}
		});
	}

}
