/*
 * Holds a product's shop and platform details and converts them to a JSON string and back.
 * ProductInfo stores this text under its "shopInfo" key.
 */
package com.elvevik.fenvolin.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 店铺
 * 
 */
public class ShopInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String shopName; // 店铺名称
	public int shopType; // 搜索来源分类 （0：淘宝，1：百货、2：天猫）
	public String platformName; // 平台名称
	public String services; // 运营商
	public String platformLogo; // 平台图标
	public String platformSmllLog; // 平台图标
	public int shopGrade; // 店铺星级
	public String location; // 发货地址
	public String shopUrl; // 店铺链接
	public boolean isSelf; // 是否是买手店铺

	public ShopInfo() {

	}

	/**
	 * 收藏时转为json
	 * 
	 * @return
	 */
	public String parseObjToJson() {
		// Stays "" if building the JSON throws. null strings are left out, because org.json's put
		// removes a key given null.
		String ret = "";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("shopName", shopName);
			jsonObj.put("shopType", shopType);
			jsonObj.put("platformName", platformName);
			jsonObj.put("services", services);
			jsonObj.put("platformLogo", platformLogo);
			jsonObj.put("platformSmllLog", platformSmllLog);
			jsonObj.put("shopGrade", shopGrade);
			jsonObj.put("location", location);
			jsonObj.put("shopUrl", shopUrl);
			jsonObj.put("isSelf", isSelf);

			ret = jsonObj.toString();
		} catch (Exception e) {
		}
		return ret;
	}

	public static ShopInfo parseJsonToObj(String jsonstr) {

		ShopInfo shopInfo = null;

		if (TextUtils.isEmpty(jsonstr))
			return shopInfo;
		else 
			shopInfo = new ShopInfo();
		try {
			JSONObject obj = new JSONObject(jsonstr);

			// The string fields use optString and become "" when absent, but shopType, shopGrade
			// and isSelf use getters that throw on a missing key. The exception is caught and the
			// object is returned as filled so far. For example, a missing shopType leaves shopName
			// set and every later field at its default.
			shopInfo.shopName = obj.optString("shopName");
			shopInfo.shopType = obj.getInt("shopType");
			shopInfo.platformName = obj.optString("platformName");
			shopInfo.services = obj.optString("services");
			shopInfo.platformLogo = obj.optString("platformLogo");
			shopInfo.platformSmllLog = obj.optString("platformSmllLog");
			shopInfo.shopGrade = obj.getInt("shopGrade");
			shopInfo.location = obj.optString("location");
			shopInfo.shopUrl = obj.optString("shopUrl");
			shopInfo.isSelf = obj.getBoolean("isSelf");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shopInfo;
	}

}
