/*
 * Fetches a list of guessed products from getGuessWithItems.do and parses the reply into a
 * ClusterContent. parseResponse reads the top-level request id. It hands the items array to
 * parsePhotoPositionJSON, which fills the photo list and the highest position. It then reads the
 * optional subscribe block into a ConverItem. Items inherit the top-level id when they lack their
 * own.
 */
package com.elvevik.fenvolin.request;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.elvevik.fenvolin.model.ConverItem;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.protocol.Protocol;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabyClusterRequest extends AbsBusinessRequest {

    public BabyClusterRequest(Context context, Map<String, String> params, Message message) {
        super(context, params, message);
    }

    @Override
    protected String createRequestHost() {
        return Protocol.HOST + "getGuessWithItems.do";
    }

    @Override
    public Object parseResponse(Object data) throws Exception {
        ClusterContent result = new ClusterContent();
        JSONObject resultJsonObj = ((JSONObject) data).getJSONObject("result");
        String requestID = "";
        if (!resultJsonObj.isNull("reqID")) {
            requestID = resultJsonObj.getString("reqID");
        }

        JSONArray jsonArray = resultJsonObj.getJSONArray("items");
        parsePhotoPositionJSON(result, jsonArray, requestID);
        // Once subscribe is present, each of its fields is required, and one missing field fails
        // the whole response. The three booleans are stored as 1 or 0.
        if (!resultJsonObj.isNull("subscribe")) {
            ConverItem converItem = new ConverItem();
            JSONObject jsonObj = resultJsonObj.getJSONObject("subscribe");
            converItem.name = jsonObj.getString("hot_entry_name");
            converItem.imgUrl = jsonObj.getString("imgurl");
            converItem.openType = jsonObj.getInt("hot_entry_type");
            converItem.itemId = jsonObj.getString("hot_entry_id");
            converItem.editable = jsonObj.getBoolean("editable") ? 1 : 0;
            converItem.isfavor = jsonObj.getBoolean("subscribe") ? 1 : 0;
            converItem.isnew = jsonObj.getBoolean("is_new") ? 1 : 0;
            converItem.entry_param = jsonObj.getString("entry_param");
            result.converItem = converItem;
        }
        return result;
    }

    /**
     * Errors are caught per item, so a bad entry is logged and skipped while the rest are kept.
     * The item is added before position is read, so an item missing position stays in the list but
     * does not affect maxPosition.
     */
    private void parsePhotoPositionJSON(ClusterContent resData, JSONArray jsonArray, String reqID) {
        ArrayList<ProductInfo> allPhotoList = new ArrayList<ProductInfo>();
        // Starts at 0, so an empty list or all non-positive positions give 0. Example: positions
        // 3, 7, 5 give 7.
        int maxPosition = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                ProductInfo photoInfo = new ProductInfo();
                photoInfo.productId = item.getString("id");
                photoInfo.photoUrl = item.getString("imageUrlForIphone");
                photoInfo.imgRatio = item.getDouble("imgRatio");
                photoInfo.originalPrice = item.getString("price");
                // optString returns "" for a missing key, which triggers the fallback to the
                // top-level reqID.
                String requestID = item.optString("reqID");
                if (TextUtils.isEmpty(requestID)) {
                    requestID = reqID;
                }
                photoInfo.requestID = requestID;
                allPhotoList.add(photoInfo);
                int position = item.getInt("position");
                if (position > maxPosition) {
                    maxPosition = position;
                }
            } catch (JSONException e) {
                logger.e("parse response error", e);
            }
        }
        resData.photoList = allPhotoList;
        resData.maxPosition = maxPosition;
    }

    /**
     * photoList is set on every successful parse, possibly empty. converItem stays null when the
     * reply has no subscribe block.
     */
    public static class ClusterContent {
        public ArrayList<ProductInfo> photoList;
        public int maxPosition = 0;
        public ConverItem converItem = null;
    }
}
