/*
 * Keeps the account identity in local storage through FileUtil: a logged-in user's info as JSON
 * under "fenvolin_userinfo" and a visitor ID under GUEST_TOKEN. getAccountID prefers the logged-in
 * user's ID and falls back to the visitor ID. Saving a user that has an ID also deletes the
 * visitor ID, and saving null deletes the stored user. FenvolinUserInfo converts between the
 * stored JSON and its fields. The class cannot be instantiated, so all access goes through its
 * static methods.
 */
package com.elvevik.fenvolin.share;

import android.content.Context;
import android.text.TextUtils;

import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.util.FileUtil;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 权限管理对象
  * 
 */
public final class AuthorityManager {
	private static final ILogger logger = LoggerFactory.getLogger("share");
	public static final String GUEST_TOKEN = "guest_token";//访客模式下的token
	public static final String FENVOLIN_TOKEN = "fenvolin_token";//用户登录后
	public static final String LOGIN_PARAMS_DATA = "data";
	public static final String LOGIN_CALLBACK_HANDLER = "handler";
	
	public static final String LOGIN_TYPE_SINA = "sina";
	public static final String LOGIN_TYPE_QQ = "qq";
	public static final String LOGIN_TYPE_TAOBAO = "taobao";
	public static final String LOGIN_TYPE_MOBILE = "default";
	public static final int LOGIN_RESULT_OK = 0;
	public static final int LOGIN_RESULT_CANCEL = 1;
	public static final int LOGIN_RESULT_FAIL = 2;
	public static final int LOGIN_BIND_FAIL = 3;
	
	public static final String DEFAULT_SMS_BIND = "访客#visitorID#,绑定手机";
	public static final String DEFAULT_SMS_REGISTER = "访客#visitorID#,注册";
	public static final String DEFAULT_SMS_NUMBER = "10690000000001";
	
	private AuthorityManager(){
	}
	
	
	/**
	 * 获取账户ID
	 * @param context
	 * @return
	 * 如果用户已经登录，则获取用户的ID作为账户ID
	 * 否则，获取访客TOKEN
	 */
    public static String getAccountID(Context context){
    	// Falls back to the visitor ID whenever the stored user ID is null or empty.
    	String accountID = getFenvolinToken(context);
    	if(TextUtils.isEmpty(accountID)){
    		accountID = getGuestToken(context);
    	}
        return accountID;
    }
	
	/**
	 * 获取口袋令牌
	 * @param context
	 * @return
	 */
	public static String getFenvolinToken(Context context){
		// parse always returns an object, so this yields the default "" rather than null when no
		// user is stored.
		FenvolinUserInfo userInfo = getFenvolinUserInfo(context);
		return userInfo.userID;
	}
	
	/**
	 * 保存口袋用户信息
	 */
	public static void saveFenvolinUserInfo(Context context,FenvolinUserInfo info){
		if(info == null){
			// A null info removes the stored user, which logs the user out since getFenvolinToken
			// then returns an empty ID.
			FileUtil.clearValue(AppUtil.getAppContext(), "fenvolin_userinfo");
		}else if(!TextUtils.isEmpty(info.userID)){
			// Writes through AppUtil.getAppContext rather than the context argument. An info with
			// an empty userID is ignored, while a valid one replaces the stored user and removes
			// the visitor ID.
			FileUtil.saveString(AppUtil.getAppContext(), "fenvolin_userinfo", info.toJson());
			FileUtil.clearValue(AppUtil.getAppContext(), GUEST_TOKEN);
		}
	}
	
	
	/**
	 * 获取口袋用户信息
	 */
	public static FenvolinUserInfo getFenvolinUserInfo(Context context){
		String jsonStr = FileUtil.loadString(context, "fenvolin_userinfo");
		return FenvolinUserInfo.parse(jsonStr);
	}
	
	/**
	 * 获取kduss
	 */
	public static String getKDUss(Context context){
		FenvolinUserInfo info = getFenvolinUserInfo(context);
		// Gives the stored kduss, or the parsed default "" when no user is stored.
		return info == null ? "" : info.kduss;
	}
	
	/**
	 * 保存访客的ID<br/>
	 * 
	 * @param context 
	 * @param guestID
	 */
	public static void saveGuestToken(Context context,String guestID) {
		// Overwrites any visitor ID saved earlier under the same key.
		FileUtil.saveString(context, GUEST_TOKEN, guestID);
		logger.d("has saved the guest ID");
	}

	/**
	 * 获取本地保存的访客ID<br/>
	 * 
	 * @param context
	 * @return
	 */
	public static String getGuestToken(Context context) {
		return FileUtil.loadString(context, GUEST_TOKEN);
	}

	/**
	 * 自动生成用户ID（"kc3-" + 随机UUID），并保存为访客ID<br/>
	 * 
	 * @return
	 */
	public static String generateUUID(Context context) {
		// The ID is "kc3-" followed by the 36-character UUID text, 40 characters in all, and it
		// replaces any saved visitor ID.
		final String userID = "kc3-" + UUID.randomUUID();
		saveGuestToken(context, userID);
		logger.d("has created the userID");
		return userID;
	}

	/**
	 * 口袋用户信息
	 */
	public static class FenvolinUserInfo {
		public static final int GENDER_MAN = 1;
		public static final int GENDER_WOMEN = 0;
		public static final int GENDER_INVALID = 2;
		/**
		 * An empty userID means no logged-in user, both for getAccountID and for
		 * saveFenvolinUserInfo, which skips saving such an info.
		 */
		public String userID = "";
		public String name = "";
		public String headUrl;
		public boolean passUpdated = false;
		public String kduss = "";
		public int gender = GENDER_INVALID;
		public String phone = "";

		/**
		 * 把对象转化为Json字符串
		 * @return
		 */
		public String toJson() {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("userID", this.userID);
				jsonObj.put("name", this.name);
				jsonObj.put("headurl", this.headUrl);
				// passUpdated is stored as 1 or 0, and parse turns it back into a boolean by
				// testing for a nonzero value.
				jsonObj.put("passUpdated", this.passUpdated ? 1 : 0);
				jsonObj.put("kduss", this.kduss);
				jsonObj.put("gender", this.gender);
				jsonObj.put("phone", this.phone);
			} catch (Exception e) {
				logger.e("parse fenvolin userinfo to json error",e);
			}
			return jsonObj.toString();
		}

		/**
		 * 转化json 为 对象
		 * @param jsonStr
		 * @return
		 *    json为空或不含userID时，返回userID为空的用户对象
		 */
		public static FenvolinUserInfo parse(String jsonStr) {
			FenvolinUserInfo userInfo = new FenvolinUserInfo();
			try {
				if (!TextUtils.isEmpty(jsonStr)) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					if (jsonObj.has("userID")) {
						// userID is assigned before the other required keys are read. If one of
						// them is missing, the exception is logged and the returned object keeps
						// this userID with default values for the fields not yet read.
						userInfo.userID = jsonObj.getString("userID");
						// All these keys are required once userID exists, except "headurl", which
						// toJson leaves out while the user has no head image.
						userInfo.name = jsonObj.getString("name");
						userInfo.headUrl = jsonObj.optString("headurl", null);
						userInfo.kduss = jsonObj.getString("kduss");
						userInfo.phone = jsonObj.getString("phone");
						userInfo.gender = jsonObj.getInt("gender");
						userInfo.passUpdated = jsonObj.getInt("passUpdated") != 0;
					}
				}
			} catch (Exception e) {
				logger.e("parse fenvolin userinfo error",e);
			}
			return userInfo;
		}
	}

	/**
	 * @description 登录接口
	 */
	public static interface LoginListener {
		public void onLoginSuccess(String userType);

		public void onLoginError(String type);
	}

	/**
	 * @description 退出登录接口
	 */
	public static interface LogoutListener {
		public void onLogoutSuccess();

		public void onLogoutError();
	}

}
