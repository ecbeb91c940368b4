package com.elvevik.fenvolin.request;

import android.content.Context;
import android.os.Message;

import com.elvevik.fenvolin.protocol.Protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品的同款/相似款，用于比价
 */
public class BabySimilarRequest extends AbsBusinessRequest {

    public BabySimilarRequest(Context context, Map<String, String> params, Message message) {
        super(context, params, message);
    }

    @Override
    protected String createRequestHost() {
        return Protocol.HOST + "getSimilarItems.do";
    }

    @Override
    public Object parseResponse(Object data) throws Exception {
        ArrayList<BabySimilarInfo> list = new ArrayList<BabySimilarInfo>();
        JSONObject resultJsonObj = ((JSONObject) data).getJSONObject("result");
        String reqID = resultJsonObj.optString("reqID");
        JSONArray jsonArray = resultJsonObj.getJSONArray("items");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                BabySimilarInfo info = new BabySimilarInfo();
                info.productID = item.getString("id");
                info.requestID = reqID;
                info.imgUrl = item.getString("imageUrlForIphone");
                info.shopType = item.optString("shop_type");
                info.gradeNum = item.optInt("gradeNum");
                info.platformLogo = item.optString("platformLogo");
                info.price = item.getString("price");
                list.add(info);
            } catch (JSONException e) {
                logger.e("parse response error", e);
            }
        }
        return list;
    }

    public static class BabySimilarInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String productID;
        public String requestID;
        public String imgUrl;
        // 平台名称，由ShopUtil.getShopType转为类型
        public String shopType;
        public int gradeNum;
        public String platformLogo;
        public String price;
    }
}
