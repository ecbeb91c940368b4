package com.elvevik.fenvolin.request;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.protocol.Protocol;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页推荐商品，按页(page从0开始)与每页条数(limit)请求
 */
public class GetRecommendRequest extends AbsBusinessRequest {

    public GetRecommendRequest(Context context, Map<String, String> params, Message message) {
        super(context, params, message);
    }

    @Override
    protected String createRequestHost() {
        return Protocol.HOST + "getRecommend.do";
    }

    @Override
    public Object parseResponse(Object data) throws Exception {
        ArrayList<ProductInfo> list = new ArrayList<ProductInfo>();
        JSONObject resultJsonObj = ((JSONObject) data).getJSONObject("result");
        String reqID = resultJsonObj.optString("reqID");
        JSONArray jsonArray = resultJsonObj.getJSONArray("items");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                ProductInfo info = new ProductInfo();
                info.productId = item.getString("id");
                info.photoUrl = item.getString("imageUrlForIphone");
                info.imgRatio = item.getDouble("imgRatio");
                info.originalPrice = item.getString("price");
                info.name = item.optString("name");
                info.description = item.optString("text_description", null);
                String requestID = item.optString("reqID");
                info.requestID = TextUtils.isEmpty(requestID) ? reqID : requestID;
                list.add(info);
            } catch (JSONException e) {
                logger.e("parse response error", e);
            }
        }
        return list;
    }
}
