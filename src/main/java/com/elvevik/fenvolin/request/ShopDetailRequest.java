/*
 * Requests a shop's details and its products from Protocol.HOST plus "queryIShoppingSimple.do" and
 * maps the JSON object reply into a ShopInfo. parseResponse reads the "result" object. Its "shop"
 * member fills the base fields, the service ratings and the notice. Its "items" array becomes the
 * product list, along with the first and last item timestamps used for paging. Most fields are
 * read with getString, getLong or getJSONObject, so a missing required key throws out of
 * parseResponse instead of leaving a default.
 */
package com.elvevik.fenvolin.request;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.elvevik.fenvolin.model.PreferenceInfo;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.protocol.Protocol;
import com.elvevik.fenvolin.util.ShopUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取店铺详情的请求
 *
 */
public class ShopDetailRequest extends AbsBusinessRequest {

    public ShopDetailRequest(Context context, Map<String, String> params, Message msg) {
        super(context, params, msg);
    }

    @Override
    protected String createRequestHost() {
        return Protocol.HOST + "queryIShoppingSimple.do";
    }

    @Override
    public Object parseResponse(Object response) throws Exception {
        ShopInfo shopDetailInfo = new ShopInfo();
        // The cast needs the response to be parsed already as a JSON object, and
        // isResponseJsonArray below returns false for this request.
        JSONObject jsonObj = (JSONObject) response;
        JSONObject resultJsonObj = jsonObj.getJSONObject("result");

        JSONObject shopBaseInfo = resultJsonObj.getJSONObject("shop");
        shopDetailInfo.shopName = shopBaseInfo.getString("entranceName");
        shopDetailInfo.photoUrl = shopBaseInfo.getString("imgUrl");
        shopDetailInfo.shopService = shopBaseInfo.getString("shopservice");
        shopDetailInfo.sellerLocus = shopBaseInfo.getString("sellerLocus");
        shopDetailInfo.shopDescription = shopBaseInfo.getString("description");
        shopDetailInfo.platformLog = shopBaseInfo.getString("third_platform_small_logo");
        shopDetailInfo.shopType = ShopUtil.getShopType(shopBaseInfo.getString("shop_type"));
        shopDetailInfo.platformName = shopBaseInfo.getString("third_platform");
        // isSelf is true only when the value is exactly 1, and a missing key counts as 0.
        // is_favorite is false when absent.
        shopDetailInfo.isSelf = shopBaseInfo.optInt("isSelf", 0) == 1;
        shopDetailInfo.isFavorite = shopBaseInfo.optBoolean("is_favorite");

        
        //商品总数
        String productAmount = shopBaseInfo.getString("productAmount");
        // The counts arrive as strings. An empty string keeps the field at 0, while non-numeric
        // text makes Long.parseLong throw NumberFormatException.
        if(!TextUtils.isEmpty(productAmount)){
        	shopDetailInfo.productAmount = Long.parseLong(productAmount);
        }

        String favoriteAmount = shopBaseInfo.getString("favoriteAmount");
        if(!TextUtils.isEmpty(favoriteAmount)){
        	shopDetailInfo.favoriteAmount = Long.parseLong(favoriteAmount);
        }
        
        String udcfavoriteAmount = shopBaseInfo.getString("udcFavorite");
        if(!TextUtils.isEmpty(udcfavoriteAmount)){
        	shopDetailInfo.udcfavoriteAmount = Long.parseLong(udcfavoriteAmount);
        }
        
        // An empty rate keeps ShopInfo's default "0" for positiveRate.
        String rate = shopBaseInfo.getString("rate");
        //positiveRate
        if (!TextUtils.isEmpty(rate)) {
            shopDetailInfo.positiveRate = rate;
        }
        
        // The grade is first checked as a string and then read with getInt, which accepts a
        // numeric string. An empty value leaves shopGrade at 0.
        String shopGrade = shopBaseInfo.getString("shopgrade");
        if(!TextUtils.isEmpty(shopGrade)){
        	shopDetailInfo.shopGrade = shopBaseInfo.getInt("shopgrade");
        }
        

        // dsrItemList is set before the "service" check, so readers get an empty list rather than
        // null when the key is absent. Entries whose rate_value is empty are dropped.
        List<DSRItemInfo> itemList = new ArrayList<DSRItemInfo>();
        shopDetailInfo.dsrItemList = itemList;
        if(shopBaseInfo.has("service")){
        	 JSONArray serviceArray = shopBaseInfo.getJSONArray("service");
        	 for(int i = 0;i < serviceArray.length();i++){
        		 JSONObject serviceObj = serviceArray.getJSONObject(i);
        		 DSRItemInfo dsrInfo = new DSRItemInfo();
        		 dsrInfo.name = serviceObj.getString("name");
        		 dsrInfo.rate_value = serviceObj.getString("rate_value");
        		 dsrInfo.score_value = serviceObj.getString("score_value");
                 if(!TextUtils.isEmpty(dsrInfo.rate_value)){
                	 itemList.add(dsrInfo);
                 }
        	 }
        }
       
        
        //noticeInfo对象
        JSONObject noticeJsonObj = shopBaseInfo.getJSONObject("sellerDef");
        // Both "notice" and "timeStamp" are required keys of the "sellerDef" object.
        NoticeInfo noticeInfo = new NoticeInfo();
        noticeInfo.content = noticeJsonObj.getString("notice");
        noticeInfo.timeStamp = noticeJsonObj.getLong("timeStamp");
        shopDetailInfo.noticeInfo = noticeInfo;
        
        // The top-level reqID is required and serves as the fallback request ID for items. refer
        // stays "" when the key is absent.
        String reqid = resultJsonObj.getString("reqID");
        if(resultJsonObj.has("refer")) {
            shopDetailInfo.refer = resultJsonObj.getString("refer");
        }

        ArrayList<ProductInfo> allPhotoList = new ArrayList<ProductInfo>();

        JSONArray itemJsonArray = resultJsonObj.getJSONArray("items");
        for (int i = 0; i < itemJsonArray.length(); i++) {
            JSONObject item = itemJsonArray.getJSONObject(i);
            ProductInfo photoInfo = new ProductInfo();
            photoInfo.productId = item.getString("id");
            photoInfo.photoUrl = item.getString("imageUrlForIphone");
            photoInfo.imgRatio = item.getDouble("imgRatio");
            photoInfo.originalPrice = item.getString("pricemsrp");
            photoInfo.isPreference = item.optBoolean("isPreference");
            photoInfo.timestamp = item.getLong("timestamp");
			photoInfo.isPreference = item.optBoolean("isPreference");
			// Only discounted items get a PreferenceInfo from this loop, carrying the item's
			// price, plus the discount string on the product itself.
			boolean isDiscount = item.optBoolean("is_discount");
			
			// 如果为折扣商品
			if(isDiscount){
				// 折扣信息构建
				PreferenceInfo preferenceInfo = new PreferenceInfo(); 
				photoInfo.preferenceInfo = preferenceInfo ;
				preferenceInfo.price = item.optString("price");
				photoInfo.discount = item.optString("discount");
			}
			
            

            // The first item's timestamp becomes maxTimeStamp and the last item's becomes
            // minTimeStamp. With one item both are equal. With an empty array neither is set, and
            // both stay 0.
            final long timestamp = item.getLong("timestamp");
            if (i == 0) {
            	 // 放入第一个微商品的时间用于分页请求
                shopDetailInfo.maxTimeStamp = timestamp;
            }

            if (i == itemJsonArray.length() - 1) {
                // 放入最后一个微商品的时间用于分页请求
                shopDetailInfo.minTimeStamp = timestamp;
            }
            //构建商品对象
            String requestID = item.optString("reqID");
            // An item whose reqID is missing or empty takes the response's top-level reqID, so all
            // such items share one request ID.
            if(TextUtils.isEmpty(requestID)){
                requestID = reqid;
            }
            photoInfo.requestID = requestID;
            allPhotoList.add(photoInfo);
        }

        shopDetailInfo.photoList = allPhotoList;

        return shopDetailInfo;
    }

    /**
     * Returns false, so this request reports its response as a JSON object rather than an array.
     */
    @Override
    public boolean isResponseJsonArray() {
        return false;
    }

    /**
     * 店铺信息
     */
    public static class ShopInfo {
        public String shopName;
        public String photoUrl;
        public String shopService;
        public String sellerLocus;
        public String shopDescription;
        // 店铺评分
        public int shopGrade;
        public String platformLog;
        public int shopType;
        public String platformName;
        public List<DSRItemInfo> dsrItemList;
        //店铺的正面交易评分
        public String positiveRate = "0";
        //商品总数
        public long productAmount;
        //收藏总数
        public long favoriteAmount;
        /**
         * Second favorite count, which getFavoriteNumber adds to favoriteAmount.
         */
        public long udcfavoriteAmount;
        public NoticeInfo noticeInfo;
        public ArrayList<ProductInfo> photoList;
        public boolean isSelf;
        //当前加载最大时间戳
        public long maxTimeStamp;
        //当前加载最小时间戳
        public long minTimeStamp;
        public boolean isFavorite;
        public String refer = "";
        
        

		public String back_ground_img;
        public String local_desc;
        public String local_name;
        public String third_platform;
        
        
        /**
         * Total favorites as the sum of both counts; for example, 120 and 30 give 150.
         */
        public long getFavoriteNumber(){
        	return this.favoriteAmount+this.udcfavoriteAmount;
        }
        
        
    }

    /**
     * 公告信息
     */
    public static class NoticeInfo {
        //公告
        public String content;
        public long timeStamp;
    }

    public static class DSRItemInfo {
       public String name = "";
       /**
        * These defaults are replaced by parseResponse, which reads all three values with
        * getString.
        */
       public String rate_value = "0";
       public String score_value = "0";
    }

}
