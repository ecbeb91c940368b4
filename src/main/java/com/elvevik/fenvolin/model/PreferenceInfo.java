/*
 * Stores a price promotion and converts it to and from a JSON string with fixed keys.
 */
package com.elvevik.fenvolin.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class PreferenceInfo implements Serializable{
	private static final long serialVersionUID = -7223765410782242683L;
	public String price;
	public String discount;
	public boolean freeMail;
	public String endTime;
	public long remainTime;
	public long remainStartTime;
	public String startTime;
	public int dateType = -1;
	
	public String parseObjToJson(){
		// Returns an empty string if building fails; null string fields are left out because
		// JSONObject.put removes keys whose value is null.
		String result = "";
		try {
			JSONObject object = new JSONObject();
			object.put("freeMail", freeMail);
			object.put("price", price);
			object.put("endTime", endTime);
			object.put("remainTime", remainTime);
			object.put("discount", discount);
			object.put("remainStartTime", remainStartTime);
			object.put("dateType", dateType);
			object.put("startTime", startTime);
			result = object.toString();
		} catch (Exception e) {
		}
		return result;
	}
	
	public static PreferenceInfo parseJsonToObj(String result){
		PreferenceInfo info = null;
		try {
			// Empty or null input returns null. Once the object has been created, a missing or
			// mistyped key stops parsing and the partly filled object is returned, with the later
			// fields left at their defaults.
			if(!TextUtils.isEmpty(result)){
				info = new PreferenceInfo();
				JSONObject object = new JSONObject(result);
				info.freeMail = object.getBoolean("freeMail");
				info.price = object.getString("price");
				info.endTime = object.getString("endTime");
				info.remainTime = object.getLong("remainTime");
				info.discount = object.getString("discount");
				info.remainStartTime = object.getLong("remainStartTime");
				info.startTime = object.getString("startTime");
				info.dateType = object.getInt("dateType");
			}
		} catch (Exception e) {
		}
		return info;
	}
}
