package com.prinolor.live.app.engine;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.prinolor.live.app.AppContext;
import com.prinolor.live.app.bean.AdInfo;
import com.prinolor.live.app.bean.UserInfo;
import com.prinolor.live.app.bean.req.Common;
import com.prinolor.live.app.bean.req.ReqUserInfo;
import com.prinolor.live.app.interfaces.WcyCallback;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 用户接口
 */
public class UserEngine extends BaseEngine {

	public void register(ReqUserInfo info, final WcyCallback<Integer> wcyCallback) {
		RequestBody requestBody = generateRequestBody(info);
		Request request = new Request.Builder().url("http://api.example/video/?service=User.Register").post(requestBody).build();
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
				try {
					JSONObject dataJson = parseResponse2DataJson(response);
					if (dataJson != null) {
						// Any server code, success or not, is forwarded raw. -1 is used only when
						// no data object can be read.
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
		});
	}

	/** 获取广告图片 */
	public void fetchAd(final WcyCallback<AdInfo> wcyCallback) {
		// Only the common fields are sent, because this call needs no uid or token.
		Common common = new Common();
		FormEncodingBuilder builder = generateBuilder(common);
		RequestBody body = builder.build();
		Request request = new Request.Builder().url("http://api.example/video/?service=Basic.GetAd")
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
			public void onResponse(Response response) {
				try {
					JSONObject dataJson = parseResponse2DataJson(response);
					if (dataJson != null) {
						int code = dataJson.getInt("code");
						if (code == HTTP_RESULT_OK) {
							// The ad is read from a nested "ad" object. If that object is missing
							// it throws, and the caller gets null.
							final AdInfo adInfo = AppContext.getInstance()
									.getGson().fromJson(
											dataJson.getJSONObject("ad")
													.toString(), AdInfo.class);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									wcyCallback.onResponse(adInfo);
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
		});
	}

	/** 获取token是否过期 */
	public void checkToken() {
		// No request is made unless a user is logged in, so getUserInfo is only read in that
		// state.
		if (AppContext.getInstance().isLogin) {
			Common common = new Common();
			FormEncodingBuilder builder = generateBuilder(common);
			builder.add("uid", AppContext.getInstance().getUserInfo().getUid());
			builder.add("token", AppContext.getInstance().getUserInfo()
					.getToken());
			RequestBody body = builder.build();
			Request request = new Request.Builder()
					.url("http://api.example/video/?service=User.IsTokenExpired").post(body).build();
			run(request, new Callback() {
				// A network failure leaves the login state untouched, and nobody is notified.
				@Override
				public void onFailure(Request request, IOException e) {
				}

				@Override
				public void onResponse(Response response) {
					try {
						JSONObject dataJson = parseResponse2DataJson(response);
						if (dataJson != null) {
							int code = dataJson.getInt("code");
							// Any non-success code logs the user out, not only one meaning expiry,
							// while an unreadable body keeps the session. logout is called on the
							// network callback thread rather than posted to mHandler.
							if (code != HTTP_RESULT_OK) {
								AppContext.getInstance().logout();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * @param isReporter 是否是记者端
	 */
	public void login(ReqUserInfo info, final WcyCallback<UserInfo> wcyCallback, boolean isReporter) {
		RequestBody body = generateRequestBody(info);
		String url;
		// isReporter only switches the endpoint. The request body and response parsing are
		// identical for both.
		if (isReporter){
			url = "http://api.example/video/?service=User.reporterLogin";
		}else{
			url = "http://api.example/video/?service=User.Login";
		}

		Request request = new Request.Builder().url(url).post(body).build();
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
				try {
					JSONObject dataJson = parseResponse2DataJson(response);
					if (dataJson != null) {
						int code = dataJson.getInt("code");
						if (code == HTTP_RESULT_OK) {
							// The whole data object is mapped onto UserInfo.
							final UserInfo userInfo = AppContext.getInstance()
									.getGson()
									.fromJson(dataJson.toString(), UserInfo.class);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									wcyCallback.onResponse(userInfo);
								}
							});
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Null covers a non-success code, a missing data object and a parse failure alike.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						wcyCallback.onResponse(null);
					}
				});
			}
		});
	}

	/**
	 * This takes the reporter endpoint, User.reporterLogin.
	 */
	public void reporterLogin(ReqUserInfo info, final WcyCallback<UserInfo> wcyCallback){
		login(info,wcyCallback,true);
	}

	/**
	 * This takes the ordinary endpoint, User.Login.
	 */
	public void userLogin(ReqUserInfo info, final WcyCallback<UserInfo> wcyCallback){
		login(info,wcyCallback,false);
	}

	/** 获取验证码 */
	public void fetchPhoneCode(String option, String phone_num,
			final WcyCallback<Integer> wcyCallback) {
		Common common = new Common();
		FormEncodingBuilder builder = generateBuilder(common);
		builder.add("option", option);
		builder.add("mobile_phone_number", phone_num);
		RequestBody body = builder.build();
		Request request = new Request.Builder()
				.url("http://api.example/video/?service=User.SendSms").post(body).build();
		returnCode(request, wcyCallback);
	}

	/** 验证短信验证码 */
	public void checkSmsCode(String phone_num, String sms_code,
			final WcyCallback<Integer> wcyCallback) {
		Common common = new Common();
		FormEncodingBuilder builder = generateBuilder(common);
		builder.add("sms_code", sms_code);
		builder.add("mobile_phone_number", phone_num);
		RequestBody body = builder.build();
		Request request = new Request.Builder()
				.url("http://api.example/video/?service=User.CheckSmsCode").post(body).build();
		returnCode(request, wcyCallback);
	}

	/**
	 * 返回code码
	 */
	private void returnCode(Request request, final WcyCallback<Integer> wcyCallback) {
		// This is shared by the SMS, password and nickname calls. It forwards the server code as
		// is, or -1 when the body yields no data object or fails to parse.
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
				try {
					JSONObject dataJson = parseResponse2DataJson(response);
					if (dataJson != null) {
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
		});
	}

	/** 修改密码 */
	public void changePassword(String phone_num, String new_pwd,
			final WcyCallback<Integer> wcyCallback) {
		Common common = new Common();
		FormEncodingBuilder builder = generateBuilder(common);
		builder.add("new_password", new_pwd);
		builder.add("mobile_phone_number", phone_num);
		RequestBody body = builder.build();
		Request request = new Request.Builder().url("http://api.example/video/?service=User.ChangePassword").post(body).build();
		returnCode(request, wcyCallback);
	}

	/** 修改昵称 */
	public void changeNickName(String uid, String token, String new_nickName,
			final WcyCallback<Integer> wcyCallback) {
		Common common = new Common();
		FormEncodingBuilder builder = generateBuilder(common);
		builder.add("uid", uid);
		builder.add("token", token);
		builder.add("nick_name", new_nickName);
		RequestBody body = builder.build();
		Request request = new Request.Builder()
				.url("http://api.example/video/?service=User.ChangeNickName").post(body).build();
		returnCode(request, wcyCallback);
	}

	/** 上传头像 */
	public void uploadAvatar(String uid, String token, String portrait,
			final WcyCallback<String> wcyCallback) {
		Common common = new Common();
		FormEncodingBuilder builder = generateBuilder(common);
		builder.add("uid", uid);
		builder.add("portrait", portrait);
		builder.add("token", token);
		RequestBody body = builder.build();
		Request request = new Request.Builder()
				.url("http://api.example/video/?service=User.UploadUserPortrait").post(body).build();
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
				try {
					JSONObject dataJson = parseResponse2DataJson(response);
					if (dataJson != null) {
						int code = dataJson.getInt("code");
						if (code == HTTP_RESULT_OK) {
							// On success the caller gets portrait_url. Null stands for error codes
							// and parse failures alike.
							final String portraitUrl = dataJson.getString("portrait_url");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									wcyCallback.onResponse(portraitUrl);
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
		});
	}
}
