/*
 * Builds the request metadata and payloads the app sends, and decodes the bodies it receives.
 * getCommonHeader merges a once-computed map of device and app facts with values read fresh on
 * every call, such as network type, account and tokens. encryPostData turns a header map and a
 * body map into JSON, wraps them as {"header":...,"body":...}, AES-encrypts the text with the
 * class key and URL-encodes the result into an edata form field. toByteArray handles the response
 * side: it reads the stream, then gunzips and decrypts as the response flags say. Network helpers
 * map ConnectivityManager state to the NETWORKTYPE codes.
 */
package com.elvevik.fenvolin.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.share.AuthorityManager;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.util.Base64;
import com.elvevik.fenvolin.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class HttpUtil {

	/**
	 * Sent as the apiv header value.
	 */
	public static final String APIV = "18";

	private static final ILogger logger = LoggerFactory.getLogger("http");

	/**
	 * Codes returned by getNetworkType, which never returns UNKNOWN; only getNetworkTypeStr maps
	 * it.
	 */
	public static final int NETWORKTYPE_WIFI = 0;
	public static final int NETWORKTYPE_2G = 1;
	public static final int NETWORKTYPE_3G = 2;
	public static final int NETWORKTYPE_UNKNOWN = 3;

	/**
	 * Device and app facts from getHeaderInfo, built on the first getCommonHeader call and kept
	 * for the process lifetime; per-call values go only into copies.
	 */
	private static Map<String, String> COMMON_HEADER = null;

	public static Map<String, String> getCommonHeader(Context context) {
		if (COMMON_HEADER == null) {
			COMMON_HEADER = getHeaderInfo(context);
		}
		// A fresh map per call leaves the cached map unchanged. Keys compare by reference, but
		// equal string literals are interned, so put("network", ...) below replaces the cached
		// network value instead of adding a second entry.
		Map<String, String> header = new IdentityHashMap<String, String>();
		header.putAll(COMMON_HEADER);

		String netType = AppUtil.getNetWorkType(context);
		header.put("network", netType);
		// Numeric code from getNetworkType, for example 1 on EDGE, while the network entry above
		// holds AppUtil's string form.
		int type = getNetworkType();
		header.put("network_d", "" + type);

		// userInfo is used without a null check, so getFenvolinUserInfo must return an object.
		AuthorityManager.FenvolinUserInfo userInfo = AuthorityManager.getFenvolinUserInfo(context);
		String userID = AuthorityManager.getAccountID(context);
		header.put("userID", userID);
		header.put("kduss", userInfo.kduss);
		header.put("gender", String.valueOf(userInfo.gender));

		String anony = FileUtil.getAnonyousToken(context);
		header.put("anony", anony);

		String guid = FileUtil.getGUID(context);
		header.put("guid", guid);

		return header;
	}

	/**
	 * Runs once per process through getCommonHeader, so these values are captured at that moment;
	 * getCommonHeader overwrites the network entry on every call.
	 */
	private static Map<String, String> getHeaderInfo(Context context) {
		String brand = Build.BRAND;
		// Spaces become underscores, for example "X Y 2" becomes "X_Y_2".
		brand = brand.replaceAll(" ", "_");
		String model = Build.MODEL;
		model = model.replaceAll(" ", "_");
		// Build.VERSION.SDK holds the API level as text; parseInt turns it into the number written
		// to os.
		int sdkVersionCode = Integer.parseInt(Build.VERSION.SDK);

		String version = AppUtil.getAppVersion(context);
		String mac = AppUtil.getLocalMacAddress(context);
		String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		Map<String, String> headerInfo = new HashMap<String, String>();
		headerInfo.put("w", "" + AppUtil.getScreenWidth(context));
		headerInfo.put("h", "" + AppUtil.getScreenHeight(context));
		headerInfo.put("imei", AppUtil.getIMEI(context));
		headerInfo.put("imsi", AppUtil.getIMSI(context));
		headerInfo.put("brand", brand);
		headerInfo.put("mid", model);
		headerInfo.put("os", sdkVersionCode + "");
		headerInfo.put("mac", mac);
		headerInfo.put("platform", "android");
		headerInfo.put("build", "buildnum");
		headerInfo.put("channel", getChannel());
		headerInfo.put("network", getNetworkTypeStr());
		headerInfo.put("version", version);
		headerInfo.put("apiv", APIV);
		headerInfo.put("androidid", androidID);
		headerInfo.put("appid", "com.elvevik.gou");

		return headerInfo;
	}

	/**
	 * Reads the TD_CHANNEL_ID meta-data entry of this app. Any failure, including absent
	 * meta-data, leaves channelId null, and the fixed default is used instead.
	 */
	public static String getChannel() {
		String key = "TD_CHANNEL_ID";
		String channelId = null;
		try {
			ApplicationInfo appInfo = AppUtil.getAppContext()
					.getPackageManager().getApplicationInfo(AppUtil.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
			channelId = appInfo.metaData.getString(key);
		} catch (Exception e) {

		}

		if (TextUtils.isEmpty(channelId)) {
			channelId = "1000e";
		}

		return channelId;
	}

	/**
	 * Joins entries as name=value separated by &, skipping null or empty values and URL-encoding
	 * only the values. For example {a:"x y", b:""} gives "a=x+y". Order follows the map's
	 * iteration order, and no leading ? is added.
	 */
	public static String createGetParams(Map<String, String> params) {
		String url = "";
		Set<String> names = params.keySet();
		int i = 0;
		for (String name : names) {
			String value = params.get(name);
			if (!TextUtils.isEmpty(value)) {
				if (i > 0) {
					url += "&";
				}
				url += name + "=" + URLEncoder.encode(value);
				++i;
			}
		}

		return url;
	}

	/**
	 * Only logs; every exception, including a missing connectivity service, is swallowed.
	 */
	public static void printConnectInfo(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) {
				logger.e("can't find available network，maybe in plane mode");
			} else {
				boolean active = info.isAvailable();
				int type = info.getType();
				String typeStr = "other(" + type + ")";
				if (type == ConnectivityManager.TYPE_MOBILE) {
					typeStr = "mobile(" + type + ")";
				} else if (type == ConnectivityManager.TYPE_WIFI) {
					typeStr = "wi-fi(" + type + ")";
				}

				if (active) {
					logger.e("current network is available[" + typeStr + "]：" + info.toString());
				} else {
					logger.e("current network is unavailable[" + typeStr + "]：" + info.toString());
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * True if the active network reports available or connected; false, with a log line, when
	 * there is none.
	 */
	public static boolean isNetworkAvalid(Context context) {
		boolean ret = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			logger.e("can't find available network，maybe in plane mode");
		} else {
			if (info.isAvailable() || info.isConnected()) {
				ret = true;
			}
		}

		return ret;
	}

	private static final String AESKEY = "REPLACE_WITH_32_HEX_CHAR_AES_KEY";

	/**
	 * Buffers the whole body in memory, then undoes the server encoding: gunzip first, then
	 * AES-decrypt, as the response flags say. A null stream yields null.
	 */
	public static byte[] toByteArray(Response response) throws IOException{
		if (response == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream instream = response.getContent();
		if (instream == null) {
			return null;
		}

		if (response.getContentLength() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		}

		int i = (int) response.getContentLength();
		// A negative length means unknown, so the buffer starts at 4096 bytes and grows as data
		// arrives.
		if (i < 0) {
			i = 4096;
		}
		ByteArrayBuffer buffer = new ByteArrayBuffer(i);
		try {
			byte[] tmp = new byte[4096];
			int l;
			while((l = instream.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			instream.close();
		}
		byte[] result = buffer.toByteArray();
		try {
			if (Response.GZIP_TYPE_YES.equals(response.getGzipType())) {
				result = uncompressData(result);
			}
			if (Response.ENCRY_STATUS_YES.equals(response.getEncryType())) {
				result = decryptAES(result, AESKEY);
			}
		} catch(Exception e) {
			logger.e("unzip or decrypt response data error", e);
		} 
		return result;

	}



	/**
	 * Uses AES in ECB mode with PKCS5 padding. string2Byte turns the hex key text into bytes, and
	 * the cipher bytes are returned as text from Base64.encode.
	 */
	public static String encryptAES(byte[] encryptData, String encryptKey) throws Exception {

		SecretKeySpec skeySpec = new SecretKeySpec(string2Byte(encryptKey), "AES");

		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");


		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(encryptData);

		return Base64.encode(encrypted);

	}

	/**
	 * Inverse of encryptAES: Base64.decode runs first, so the input must be the text form, not raw
	 * cipher bytes.
	 */
	public static byte[] decryptAES(byte[] decrypt, String decryptKey) throws Exception {
		byte[] byteMi = Base64.decode(decrypt);

		SecretKeySpec skeySpec = new SecretKeySpec(string2Byte(decryptKey), "AES");

		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher.doFinal(byteMi);

	}


	/**
	 * Gzips the string's bytes in the platform default charset; returns null for null or empty
	 * input or on an IOException.
	 */
	public static byte[] compressToByte(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		ByteArrayOutputStream out = null;
		byte[] result = null;
		try {

			out = new ByteArrayOutputStream();
			BufferedInputStream fin = null;
			GZIPOutputStream gzout = null;

			fin = new BufferedInputStream(new ByteArrayInputStream(str.getBytes()));
			gzout = new GZIPOutputStream(out);

			int len = 0;
			byte[] buf = new byte[512];
			while ((len = fin.read(buf)) != -1) {
				gzout.write(buf, 0, len);
				gzout.flush();
			}
			fin.close();
			gzout.close();
			result = out.toByteArray();

		} catch (IOException e) {
			logger.e("compress error", e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e2) {
				}
			}
		}

		return result;
	}

	/**
	 * Gunzips raw fully into memory. Returns null for null or empty input; a malformed stream
	 * throws to the caller.
	 */
	public static byte[] uncompressData(byte[] raw) throws Exception {
		if (raw != null && raw.length != 0) {
			ByteArrayOutputStream baos = null;
			ByteArrayInputStream bais = null;
			try {
				baos = new ByteArrayOutputStream();
				bais = new ByteArrayInputStream(raw);
				GZIPInputStream unGzip = new GZIPInputStream(bais);
				byte[] buf = new byte[256];
				int num;
				while ((num = unGzip.read(buf)) >= 0) {
					baos.write(buf, 0, num);
				}
				unGzip.close();
				return baos.toByteArray();
			} finally {
				try {
					if (baos != null) {
						baos.close();
					}
					if (bais != null) {
						bais.close();
					}
				} catch (Exception e2) {

				}

			}
		}

		return null;

	}

	/**
	 * 字符串转换成字节数组
	 */
	public static byte[] string2Byte(String str) {
		// Each two hex characters make one byte, high nibble first, and an odd trailing character
		// is ignored: "1fa" gives the single byte 0x1F.
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (((getStrIndex(str.charAt(2 * i)) & 0x0F) << 4) | (getStrIndex(str.charAt(2 * i + 1)) & 0x0F));
		}
		return b;
	}

	/**
	 * Lowercase 'a' to 'f' give 10 to 15 and '0' to '9' give 0 to 9. Uppercase works only through
	 * the caller's 0x0F mask: 'A' gives -22 here, and -22 & 0x0F is 10.
	 */
	public static int getStrIndex(char str) {
		if (str > '9') {
			return str - 'a' + 10;
		} else {
			return str - '0';
		}
	}



	/**
	 * Keys always sent as JSON arrays, even when they hold a single value.
	 */
	private static final Set<String> JSONARRAY_KEYS = new HashSet<String>();
	static {
		JSONARRAY_KEYS.add("subkdtoken");
		JSONARRAY_KEYS.add("shopType");
	}


	/**
	 * Turns a flat string map into JSON object text; a null map gives "{}".
	 */
	public static String parseParamsToJson(Map<String, String> map) throws Exception {

		Map<String, ArrayList<String>> values = transMap(map);

		return parseMapToJson(values);
	}

	/**
	 * A single value becomes a string or, if it starts with { and parses, a nested object. A key
	 * in JSONARRAY_KEYS becomes an array: {shopType:"2"} gives {"shopType":["2"]}.
	 */
	private static String parseMapToJson(Map<String, ArrayList<String>> values) throws Exception {
		JSONObject resultJson = new JSONObject();
		if (values != null && values.size() > 0) {
			Set<String> set = values.keySet();
			for (String key : set) {
				ArrayList<String> valueList = values.get(key);
				if (valueList.size() == 1 && !isJsonArray(key)) {
					String value = valueList.get(0);
					if (value.startsWith("{")) {
						try {
							JSONObject jsonObj = new JSONObject(value);
							resultJson.put(key, jsonObj);
						} catch (Exception e) {
							resultJson.put(key, value);
						}
					} else {
						resultJson.put(key, value);
					}
				} else {
					resultJson.put(key, parseListToJson(key, valueList));
				}
			}
		}

		return resultJson.toString();
	}

	/**
	 * Empty entries are skipped, so shopType="" gives []. An entry starting with { or [ must
	 * parse, or the JSON exception propagates.
	 */
	private static JSONArray parseListToJson(String key, ArrayList<String> list) throws Exception {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			if (!TextUtils.isEmpty(list.get(i))) { // 不添加空的
				String value = list.get(i);
				if (value.startsWith("{")) {
					JSONObject jsonObj = new JSONObject(list.get(i));
					jsonArray.put(jsonObj);
				} else if (value.startsWith("[")) {
					JSONArray jsonList = new JSONArray(list.get(i));
					jsonArray.put(jsonList);
				} else {
					jsonArray.put(value);
				}
			}
		}

		return jsonArray;
	}

	private static boolean isJsonArray(String key) {
		return JSONARRAY_KEYS.contains(key);
	}

	/**
	 * Wraps each value in a list, turning null or empty values into "". Map keys are unique, so
	 * the contains branch is never taken and every list holds exactly one element.
	 */
	private static Map<String, ArrayList<String>> transMap(Map<String, String> values) {
		if (values == null) {
			return null;
		}
		Map<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
		Set<String> set = values.keySet();
		for (String key : set) {
			String vt = values.get(key);
			if (TextUtils.isEmpty(vt)) {
				vt = "";
			}

			if (result.keySet().contains(key)) {
				result.get(key).add(vt);
			} else {
				ArrayList<String> list = new ArrayList<String>();
				list.add(vt);
				result.put(key, list);
			}
		}

		return result;

	}

	/**
	 * Returns null if any step throws, for example on a malformed value under a JSONARRAY_KEYS key
	 * in either map.
	 */
	public static String encryPostData(Map<String, String> headerParams, Map<String, String> bodyMap) {

		try {

			String headerStr = HttpUtil.parseParamsToJson(headerParams);

			String bodyStr = HttpUtil.parseParamsToJson(bodyMap);
			// Plain concatenation yields valid JSON because each part is already a complete JSON
			// object text.
			headerStr = "\"" + "header" + "\"" + ":" + headerStr;
			bodyStr = "\"" + "body" + "\"" + ":" + bodyStr;
			String allStr = "{" + headerStr + "," + bodyStr + "}";
			// getBytes uses the platform default charset. The encrypted text is then URL-encoded
			// as UTF-8 for the form body.
			allStr = HttpUtil.encryptAES(allStr.getBytes(), HttpUtil.AESKEY);
			allStr = "edata=" + URLEncoder.encode(allStr, "utf-8");
			return allStr;
		} catch (Exception e) {
			logger.e("encry post data error", e);
			return null;
		}
	}


	/**
	 * Maps getNetworkType's code to a label; any other code keeps "UNKNOWN".
	 */
	public static String getNetworkTypeStr() {
		String type = "UNKNOWN";
		int networkType = getNetworkType();
		switch (networkType) {
		case NETWORKTYPE_WIFI:
			type = "WIFI";
			break;
		case NETWORKTYPE_2G:
			type = "2G";
			break;
		case NETWORKTYPE_3G:
			type = "3G";
			break;
		case NETWORKTYPE_UNKNOWN:
			type = "UNKNOWN";
			break;
		}

		return type;
	}

	/**
	 * 获取当前网络
	 * @return 0 wifi
	 *       1  2G
	 *       2  3G
	 */
	public static int getNetworkType() {
		// Starts as Wi-Fi, so no active network, or a type other than Wi-Fi or mobile, reports
		// Wi-Fi. Mobile defaults to 3G, and only the EDGE, GPRS and CDMA subtypes give 2G, so LTE
		// reports 3G.
		int netType = NETWORKTYPE_WIFI;
		ConnectivityManager connectMgr = (ConnectivityManager) AppUtil.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				netType = NETWORKTYPE_WIFI;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				netType = NETWORKTYPE_3G;
				int subType = info.getSubtype();
				switch (subType) {
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
					netType = NETWORKTYPE_2G;
					break;

				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					netType = NETWORKTYPE_3G;
					break;


				}
				logger.d("network type：" + subType);
			}

		}

		return netType;
	}

	private HttpUtil() {

	}

}
