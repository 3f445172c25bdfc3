package com.duanqu.qupai.upload;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.duanqu.qupai.tracking.DeviceInfo;
import com.duanqu.qupai.utils.AppGlobalSetting;
import com.duanqu.qupai.utils.Contant;
import com.duanqu.qupai.utils.EncodeHex;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.UUID;

/**
 * Singleton that posts event batches, and a single client-info record, as JSON to the logging
 * endpoints.
 */
public class TrackService {

	public static String NAMESPACE = "com.duanqu.qupai";

	private static final int REQUEST_TYPE_TRACK = 2;

	private static final String USER_AGENT = "Android1.0";
	private static String platform = "Android";

	protected static String trackUrl = "http://log.sdk.example/logger/events";

	protected static String trackClientInfoUrl = "http://log.sdk.example/logger/clientinfo";

	private static TrackService instance;

	private static HttpUploadTask currentTask;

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
		return REQUEST_TYPE_TRACK;
	}

	protected static String getActionUpload() {
		return TrackService.NAMESPACE + ACTION_UPLOAD_SUFFIX;
	}

	public static TrackService getInstance() {
		if (instance == null) {
			synchronized (TrackService.class) {
				if (instance == null) {
					instance = new TrackService();
				}
			}
		}
		return instance;

	}

	protected Context context;

	QupaiTrackListener qupaiTrackListener;

	public void setQupaiTrackhListener(QupaiTrackListener qupaiTrackListener) {
		this.qupaiTrackListener = qupaiTrackListener;
	}

	void onTrackComplte(final int responseCode, final String responseMessage) {
	}

	void onTrackError(final int errorCode, final String message) {
	}

	public void startUp(final Intent intent) {
		if (intent != null) {
			// getRequestType() always returns REQUEST_TYPE_TRACK here, so only the BinaryTrackTask
			// branch runs. The task is given the AuthService instance.
			if (getRequestType() == REQUEST_TYPE_TRACK) {
				currentTask = new BinaryTrackTask(AuthService.getInstance(), intent);
			} else if (getRequestType() == AuthService.REQUEST_TYPE_AUTH) {
				currentTask = new MultipartUploadTask(AuthService.getInstance(), intent);
			}

			currentTask.run();
		}
	}

	public void startTrack(List<EventSubmit> list, Context context) {
		// Lists with fewer than 10 events are not sent, and nothing here keeps them. Keeping them
		// for a later call is up to the caller.
		if (list.size() >= 10) {
			StartTrackTask startTrackTask = new StartTrackTask();
			String[] parms = new String[2];
			parms[0] = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			parms[1] = listToJsonString(list, parms[0]);
			startTrackTask.execute(parms);
		}
	}

	/**
	 * The flag is saved before the request is made. A failed send is therefore never repeated
	 * while the stored setting remains.
	 */
	public void loadReordCreateInfo(Context context) {
		if (context != null) {
			AppGlobalSetting appGlobalSetting = new AppGlobalSetting(context);
			boolean isloadInfo = appGlobalSetting.getBooleanGlobalItem("qupai.minisdk.client.info", false);
			if (!isloadInfo) {
				appGlobalSetting.saveGlobalConfigItem("qupai.minisdk.client.info", true);
				DeviceInfo deviceInfo = new DeviceInfo();
				String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// Prefixing "" turns a null id into the text "null", so the hashCode calls below
				// cannot throw on it.
				String device_id = "" + ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				String simSerial = "" + ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo winfo = wifi.getConnectionInfo();

				// The high 64 bits come from the android_id hash. The low 64 bits hold the
				// device_id hash in the upper half and the simSerial hash in the lower half. The
				// mask stops a negative simSerial hash from sign-extending over the device half.
				// For example, with device hash 1 and sim hash -1 the low part is
				// 0x00000001FFFFFFFF, not all ones.
				UUID uuid = new UUID(android_id.hashCode(), ((long) device_id.hashCode() << 32) | (simSerial.hashCode() & 0xffffffffL));
				deviceInfo.setDeviceId(uuid.toString());
				deviceInfo.setImei(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
				deviceInfo.setMac(winfo.getMacAddress());
				deviceInfo.setMachion(Build.BRAND + Build.MODEL);
				deviceInfo.setRom(Build.BRAND);
				deviceInfo.setRomVersion(Build.VERSION.CODENAME);
				deviceInfo.setSysVersion(Build.VERSION.SDK);
				deviceInfo.setFlatform(platform);
				String[] parms = new String[2];
				parms[0] = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				parms[1] = objTojsonString(deviceInfo);
				StartRecordCreateInfo startRecordCreateInfo = new StartRecordCreateInfo();
				startRecordCreateInfo.execute(parms);
			}
		}
	}

	private class StartTrackTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				// The device id is both the request id and the X-Qupai-Sdk header. X-Qupai-UA is
				// built from the Contant values set by startAuth.
				new BinaryTrackRequest(params[0], trackUrl).addHeader("X-Qupai-Sdk", params[0])
						.addHeader("X-Qupai-UA", Contant.appkey + "/" + Contant.space).setJson(params[1]).setCustomUserAgent(USER_AGENT)
						.setMaxRetries(2).startTrack();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private class StartRecordCreateInfo extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				new BinaryTrackRequest(params[0], trackClientInfoUrl).addHeader("X-Qupai-Sdk", params[0])
						.addHeader("X-Qupai-UA", Contant.appkey + "/" + Contant.space).setJson(params[1]).setCustomUserAgent(USER_AGENT)
						.setMaxRetries(2).startTrack();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Returns null if serialization fails. The generator echoes the list to System.out.
	 * AUTO_CLOSE_TARGET is disabled so that closing the generator leaves System.out open.
	 */
	private static String listToJsonString(List<EventSubmit> list, String device_id) {
		String json = null;
		ObjectMapper om = new ObjectMapper();
		// Null fields are left out of both the key input and the body.
		om.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		JsonGenerator jsonGenerator = null;
		try {
			jsonGenerator = om.getJsonFactory().createJsonGenerator(System.out, JsonEncoding.UTF8).disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			TrackBody trackBody = new TrackBody();
			trackBody.setEvents(list);
			TrackEvent trackEvent = new TrackEvent();
			trackEvent.setEvents(list);
			// The key is the MD5 of the TrackEvent JSON followed by appSecret and the device id.
			// It must be set before trackBody is serialized, otherwise it is missing from the
			// output.
			trackBody.setKey(EncodeHex.toMd5(om.writeValueAsString(trackEvent) + Contant.appSecret + device_id));
			jsonGenerator.writeObject(list);
			json = om.writeValueAsString(trackBody);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (jsonGenerator != null) {
			try {
				jsonGenerator.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!jsonGenerator.isClosed()) {
			try {
				jsonGenerator.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Returns null on IOException. This mapper keeps null fields, unlike the one in
	 * listToJsonString.
	 */
	private static String objTojsonString(DeviceInfo deviceInfo) {
		String json = null;
		ObjectMapper om = new ObjectMapper();
		try {
			om.getJsonFactory().createJsonGenerator(System.out, JsonEncoding.UTF8).writeObject(deviceInfo);
			json = om.writeValueAsString(deviceInfo);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return json;
	}
}
