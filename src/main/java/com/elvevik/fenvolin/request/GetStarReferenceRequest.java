/*
 * Builds the similar-stars request sent to Protocol.STAR_HOST plus "item_star_rec" and turns the
 * JSON reply into a list of GetStarInfoRequest.StarInfo, each holding a star's name and picture
 * URL.
 */
package com.elvevik.fenvolin.request;

import android.content.Context;
import android.os.Message;

import com.elvevik.fenvolin.protocol.Protocol;
import com.elvevik.fenvolin.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
    * 获取相似艺人
    * 
 */
public class GetStarReferenceRequest extends AbsBusinessRequest{
	
	public GetStarReferenceRequest(Context context, Map<String, String> params,Message msg) {
		super(context, params,msg);
	}
	
	@Override
	protected String createRequestHost() {
		return Protocol.STAR_HOST + "item_star_rec";
	}
	
	@Override
	public boolean shouldEncry() {
		return false;
	}
	
	@Override
	public Object parseResponse(Object response) throws Exception {
		List<GetStarInfoRequest.StarInfo> starInfoList = new ArrayList<GetStarInfoRequest.StarInfo>();
		
		   // The reply is parsed from its toString text, and a missing "star" or "img" field
		   // becomes an empty string through optString.
		   JSONArray starArray = new JSONObject(response.toString()).optJSONArray("similar_stars");
		   
		   for(int i = 0;i < starArray.length();i++){
			   GetStarInfoRequest.StarInfo starInfo = new GetStarInfoRequest.StarInfo();
			   starInfo.name = starArray.getJSONObject(i).optString("star");
			   starInfo.pictureUrl = starArray.getJSONObject(i).optString("img");
			   // Asks for images 30% of the screen wide: on a 1080-pixel screen imgWidth is 324,
			   // so "size=w1600" in the URL becomes "size=w324", and URLs without that text stay
			   // unchanged.
			   int imgWidth = (int) (AppUtil.getScreenWidth(AppUtil.getAppContext())*0.300);
			   starInfo.pictureUrl = starInfo.pictureUrl.replaceAll("size=w1600", "size=w"+imgWidth);
			   starInfoList.add(starInfo);
		   }
		
		return starInfoList;
	}
}
