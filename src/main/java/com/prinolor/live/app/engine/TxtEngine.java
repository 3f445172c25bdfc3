package com.prinolor.live.app.engine;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.bean.ResponseInfo;
import com.prinolor.live.app.bean.TxtDexInfo;
import com.prinolor.live.app.bean.req.Common;
import com.prinolor.live.app.bean.req.ReqTxtInfo;
import com.prinolor.live.app.bean.req.ReqTxtSubmitInfo;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TxtEngine extends BaseEngine {

	public static final int COMMIT_ROOM_CONTENT_TYPE_TEXT = 0;
	public static final int COMMIT_ROOM_CONTENT_TYPE_IMAGE = 1;
	public static final int COMMIT_ROOM_CONTENT_TYPE_VIDEO = 2;
	public static final int COMMIT_ROOM_CONTENT_TYPE_AUDIO = 3;

	/**
	 * 获取频道列表
	 */
	public void fetchChans(ReqTxtInfo reqTxtInfo, final WcyCallback<ResponseInfo> wcyCallback) {
		// On success the ResponseInfo object maps channel id to [name, cover].
		RequestBody body = generateRequestBody(reqTxtInfo);
		Request request = new Request.Builder()
				.url("http://api.example/video/?service=Video.getRoomChannelList").post(body).build();
		run(request, new Callback() {
			@Override
			public void onFailure(final Request request, final IOException e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wcyCallback.onFailure(request, e);
					}
				});
			}

			@Override
			public void onResponse(Response response) {
				final ResponseInfo responseInfo = new ResponseInfo();
				try {
					JSONObject dataJson = parseResponse2DataJson(response);
					if (dataJson != null) {
						int code = dataJson.getInt("code");
						responseInfo.setCode(code);
						// Only a success code fills the map. Any other code reaches the caller
						// with no object. A success without channel_list, or an entry lacking
						// name, id or cover, throws and is reported as HTTP_RESULT_ANALYZE_ERROR.
						if (code == HTTP_RESULT_OK) {
							JSONArray items = dataJson.getJSONArray("channel_list");
							// An empty channel_list leaves the object unset even though the code
							// is success, so callers must allow for a missing map.
							if (items.length() > 0) {
								// 以id为key,其他信息为value
								Map<String, List<String>> map = new HashMap<String, List<String>>();
								for (int i = 0; i < items.length(); ++i) {
									String name = items.getJSONObject(i).getString("name");
									String id = items.getJSONObject(i).getString("id");
                                    String imageUrl = items.getJSONObject(i).getString("cover");
									// Each value list is fixed as [name, cover]. Readers take
									// index 0 for the name and index 1 for the image URL.
									List<String> list = new ArrayList<>();
									list.add(name);
									list.add(imageUrl);
									// A repeated id replaces the earlier entry, and the HashMap
									// does not keep the server's channel order.
									map.put(id, list);
								}
								responseInfo.setObject(map);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					responseInfo.setCode(HTTP_RESULT_ANALYZE_ERROR);
				} finally {
					// Posting from finally makes the callback fire exactly once, on mHandler's
					// thread, whether parsing succeeded or threw.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							wcyCallback.onResponse(responseInfo);
						}
					});
				}
			}
		});
	}

	/** 删除直播间内容 */
	public void removeItem(String contentId,String uid,String token , final WcyCallback<Integer> wcyCallback) {
		Common common = new Common();
		FormEncodingBuilder builder = generateBuilder(common);
		builder.add("uid", uid);
		builder.add("token", token);
		builder.add("content_id", contentId);
		RequestBody body = builder.build();
		Request request = new Request.Builder().url("http://api.example/video/?service=Video.DeleteRoomContent").post(body).build();
		run(request, new Callback() {
			@Override
			public void onFailure(final Request request, final IOException e) {
				callbackError(request,e, wcyCallback);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// With a null callback the response is not parsed at all.
				if (wcyCallback != null) {
					try {
						JSONObject dataJson = parseResponse2DataJson(response);
						if (dataJson != null) {
							// The server code is passed through unchanged. -1 is sent only when
							// the body yields no data object or fails to parse.
							final int code = dataJson.getInt("code");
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
		});
	}

	/**
	 * 停止文字直播
	 */
	public void stopTxtLive(ReqTxtInfo reqTxtInfo, final WcyCallback<Integer> wcyCallback) {
		RequestBody body = generateRequestBody(reqTxtInfo);
		Request request = new Request.Builder().url("http://api.example/video/?service=Video.roomStop")
				.post(body).build();
		run(request, new Callback() {
			@Override
			public void onFailure(final Request request, final IOException e) {
				callbackError(request, e, wcyCallback);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				if (wcyCallback != null) {
					try {
						JSONObject dataJson = parseResponse2DataJson(response);
						if (dataJson != null) {
							// This follows the same contract as removeItem: the raw code for a
							// readable body, -1 otherwise.
							final int code = dataJson.getInt("code");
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
		});
	}

	/**
	 * 开始文字直播
	 */
	public void startTxtLive(ReqTxtInfo reqTxtInfo, final WcyCallback<Integer> wcyCallback) {
		RequestBody body = generateRequestBody(reqTxtInfo);
		Request request = new Request.Builder()
				.url("http://api.example/video/?service=Video.roomStart").post(body).build();
		run(request, new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wcyCallback.onFailure(request, e);
					}
				});
			}

			@Override
			public void onResponse(Response response) {
				try {
					JSONObject dataJson = parseResponse2DataJson(response);
					if (dataJson != null) {
						int code = dataJson.getInt("code");
						// Every non-success code, like an unreadable body, collapses to -1 here,
						// so the caller cannot tell server errors apart, unlike stopTxtLive, which
						// forwards the raw code.
						if (code == HTTP_RESULT_OK) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									wcyCallback.onResponse(HTTP_RESULT_OK);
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
						wcyCallback.onResponse(-1);
					}
				});
			}

		});
	}

	/**
	 * Network failures are delivered on mHandler's thread. A null callback means the failure is
	 * dropped.
	 */
	private void callbackError(final Request request,final IOException e, final WcyCallback<Integer> wcyCallback){
		if (wcyCallback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					wcyCallback.onFailure(request, e);
				}
			});
		}
	}

	public void fetchItems(ReqTxtInfo reqTxtInfo,final WcyCallback<TxtDexInfo> wcyCallback){
		RequestBody body = generateRequestBody(reqTxtInfo);
		Request request = new Request.Builder()
				.url("http://api.example/video/?service=Video.GetRoomContent").post(body).build();
		run(request, new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wcyCallback.onFailure(request, e);
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					JSONObject dataJson = parseResponse2DataJson(response);
					if (dataJson != null) {
						int code = dataJson.getInt("code");
						if (code == HTTP_RESULT_OK) {
							// The whole data object, not a nested field, is mapped onto
							// TxtDexInfo.
							final TxtDexInfo dataInfo = AppContext.getInstance().getGson().fromJson(dataJson.toString(), TxtDexInfo.class);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									wcyCallback.onResponse(dataInfo);
								}
							});
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Null covers both a non-success code and a parse error.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wcyCallback.onResponse(null);
					}
				});
			}
		});
	}

	public void uploadBitmap(ReqTxtInfo info,final WcyCallback<Integer> wcyCallback){
		RequestBody body = generateRequestBody(info);
		Request request = new Request.Builder()
				.url("http://api.example/video/?service=Basic.UploadPicture")
				.post(body).build();
		run(request, new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				callbackError(request,e,wcyCallback);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				if (wcyCallback != null) {
					try {
						JSONObject dataJson = parseResponse2DataJson(response);
						if (dataJson != null) {
							int code = dataJson.getInt("code");
							if (code == HTTP_RESULT_OK) {
								// On success the caller receives picture_id. -1 stands for both a
								// non-success code and an unreadable body.
								final int imageId = dataJson.getInt("picture_id");
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										wcyCallback.onResponse(imageId);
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
							wcyCallback.onResponse(-1);
						}
					});
				}
			}
		});
	}

	public void submitItem(ReqTxtSubmitInfo info,final WcyCallback<ResponseInfo> wcyCallback){
		RequestBody body = generateRequestBody(info);
		Request request = new Request.Builder()
				.url("http://api.example/video/?service=Video.CommitRoomContent")
				.post(body).build();
		run(request, new Callback() {
			@Override
			public void onFailure(final Request request, final IOException e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wcyCallback.onFailure(request, e);
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// The ResponseInfo exists before the null check, but it is delivered only when a
				// callback was given.
				final ResponseInfo responseInfo = new ResponseInfo();
				if (wcyCallback != null) {
					try {
						JSONObject dataJson = parseResponse2DataJson(response);
						// If no data object comes back, the callback still fires, carrying
						// ResponseInfo's default code and no object.
						if (dataJson != null) {
							final int code = dataJson.getInt("code");
							responseInfo.setCode(code);
							// attachment_ids is optional. When it is absent the object stays unset
							// while the code still reflects the server.
							if (dataJson.has("attachment_ids")){
								String attachment_ids = dataJson.getString("attachment_ids");
								responseInfo.setObject(attachment_ids);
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
			}
		});
	}


	/**
	 * 获取附件上传路径
	 */
	public void getUploadPath(String attachment_ids,int filetype,String uid,String token, final WcyCallback<ResponseInfo> wcyCallback) {
		Common common = new Common();
		FormEncodingBuilder builder = generateBuilder(common);
		builder.add("uid", uid);
		builder.add("token", token);
		builder.add("type", String.valueOf(filetype));
		builder.add("attachment_ids", attachment_ids);
		RequestBody body = builder.build();
		Request request = new Request.Builder().url("http://api.example/video/?service=File.GetUploadPath").post(body).build();
		run(request, new Callback() {
			@Override
			public void onFailure(final Request request, final IOException e) {
				// Failures are dropped when there is no callback.
				if (wcyCallback != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							wcyCallback.onFailure(request, e);
						}
					});
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				final ResponseInfo responseInfo = new ResponseInfo();
				if (wcyCallback != null) {
					try {
						JSONObject dataJson = parseResponse2DataJson(response);
						if (dataJson != null) {
							final int code = dataJson.getInt("code");
							responseInfo.setCode(code);
							if (dataJson.has("file_paths")){
								String file_paths = dataJson.getString("file_paths");
								// file_paths is read as text and decoded by Gson as a JSON array
								// of strings. A malformed value falls into the catch and becomes
								// HTTP_RESULT_ANALYZE_ERROR.
								List<String> items = AppContext.getInstance().getGson().fromJson(file_paths, new TypeToken<List<String>>() {
								}.getType());
								responseInfo.setObject(items);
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
			}
		});
	}
}
