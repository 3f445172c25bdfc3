package com.duanqu.qupai.upload;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.duanqu.qupai.bean.QupaiAuthTask;
import com.duanqu.qupai.utils.AppGlobalSetting;
import com.duanqu.qupai.utils.Contant;
import com.duanqu.qupai.utils.SingnatureUtils;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that sends the app key authentication request and reports its result to a
 * QupaiAuthListener on the main thread.
 */
public class AuthService {

	public static String NAMESPACE = "com.duanqu.qupai";

	public static final int REQUEST_TYPE_AUTH = 0;

	private static final String USER_AGENT = "AuthService";

	protected static String authUrl = "http://auth.sdk.example";

	private static AuthService instance;

	private static HttpUploadTask currentTask;

	public static final String ACTION_JSON = "qupai.action.json";

	private static final String ACTION_UPLOAD_SUFFIX = ".uploadservice.action.upload";

	protected static final String PARAM_URL = "url";

	protected static final String PARAM_ID = "id";

	protected static final String PARAM_METHOD = "method";

	protected static final String PARAM_CUSTOM_USER_AGENT = "customUserAgent";

	protected static final String PARAM_FILES = "files";

	protected static final String PARAM_REQUEST_PARAMETERS = "requestParameters";

	protected static final String PARAM_REQUEST_HEADERS = "requestHeaders";

	protected static final String PARAM_MAX_RETRIES = "maxRetries";

	protected static final String REQUEST_TYPE = "requestType";

	protected static int getRequestType() {
		return REQUEST_TYPE_AUTH;
	}

	protected static String getActionUpload() {
		return AuthService.NAMESPACE + ACTION_UPLOAD_SUFFIX;
	}

	/**
	 * Created lazily; the check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static AuthService getInstance() {
		if (instance == null) {
			synchronized (AuthService.class) {
				if (instance == null) {
					instance = new AuthService();
				}
			}
		}
		return instance;

	}

	protected Context context;

	QupaiAuthListener qupaiAuthListener;

	public void setQupaiAuthListener(QupaiAuthListener qupaiAuthListener) {
		this.qupaiAuthListener = qupaiAuthListener;
	}

	/**
	 * The empty background step exists only so that onPostExecute runs on the main thread. A
	 * response without "accessToken" throws JSONException, so the listener is not called and
	 * nothing is stored.
	 */
	void onAuthComplte(final int responseCode, final String responseMessage) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				try {
					JSONObject jsonObject = new JSONObject(responseMessage);
					qupaiAuthListener.onAuthComplte(responseCode, jsonObject.getString("accessToken"));
					AppGlobalSetting sp = new AppGlobalSetting(context);
					sp.saveGlobalConfigItem("qupai.minisdk.auth.error.code", responseCode);
					sp.saveGlobalConfigItem("qupai.minisdk.auth.error.message", jsonObject.getString("accessToken"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}.execute();

	}

	/**
	 * The code and message are stored in the background, then the listener is called on the main
	 * thread. The listener must be set before this runs.
	 */
	void onAuthError(final int errorCode, final String message) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				AppGlobalSetting sp = new AppGlobalSetting(context);
				sp.saveGlobalConfigItem("qupai.minisdk.auth.error.code", errorCode);
				sp.saveGlobalConfigItem("qupai.minisdk.auth.error.message", message);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				qupaiAuthListener.onAuthError(errorCode, message);

			}
		}.execute();

	}

	/**
	 * Only intents whose action is NAMESPACE plus the upload suffix start a task. The task runs on
	 * the calling thread.
	 */
	public void startUp(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handle Upload intent
			if (getActionUpload().equals(action)) {
				currentTask = new MultipartUploadTask(this, intent);
				currentTask.run();
			}

		}
	}

	/**
	 * The key, secret and space are stored in Contant before the request starts, because the track
	 * requests read them from there.
	 */
	public void startAuth(Context context, String appKey, String appsecret, String space) {
		this.context = context;
		Contant.appkey = appKey;
		Contant.space = space;
		Contant.appSecret = appsecret;
		QupaiAuthTask qupaiAuthTask = new QupaiAuthTask();
		qupaiAuthTask.setAppkey(appKey);
		qupaiAuthTask.setAppsecret(appsecret);
		qupaiAuthTask.setPackageName(context.getPackageName());
		qupaiAuthTask.setSignature(SingnatureUtils.getSingInfo(context));
		// The space is sent as the quid and is also used as the request id.
		qupaiAuthTask.setQuid(space);

		StartAuthTask startAuthTask = new StartAuthTask();
		startAuthTask.execute(qupaiAuthTask);

	}

	/**
	 * A malformed URL is only logged. startAuth is then never reached, so no result is reported.
	 */
	private class StartAuthTask extends AsyncTask<QupaiAuthTask, Void, Void> {
		@Override
		protected Void doInBackground(QupaiAuthTask... params) {
			try {
				new MultipartUploadRequest(params[0].getQuid(), authUrl + "/auth").addParameter("appKey", params[0].getAppkey())
						.addParameter("appSecret", params[0].getAppsecret()).addParameter("packageName", params[0].getPackageName())
						.addParameter("signature", params[0].getSignature()).addParameter("quid", params[0].getQuid()).setCustomUserAgent(USER_AGENT)
						.setMaxRetries(2).startAuth();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

}
