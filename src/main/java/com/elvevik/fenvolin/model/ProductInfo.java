/*
 * Holds one favorited product shown on the grid wall and converts it to and from a JSON string for
 * storage. parseObjToJson writes the layout and product fields and embeds the shop and preference
 * data as JSON text from their own parseObjToJson. parseJsonToObj reads the same keys back and
 * hands that embedded text to ShopInfo and PreferenceInfo. getPrice and isPreference both use the
 * preference price instead of originalPrice whenever it is non-empty.
 */
package com.elvevik.fenvolin.model;

import android.text.TextUtils;

import com.elvevik.fenvolin.util.PriceUtil;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 商品详情
 * 
 */
public class ProductInfo extends GridWallItem implements Serializable {
    
    private static final long serialVersionUID = 4319899036841932189L;
   
    //是否离线收藏
    public boolean isOffLine = false;
    
    
    //收藏时的请求id
    public String requestID = null;
    //收藏时间
    public long timestamp;
    //上传时使用(0：收藏其他商品，1：收藏本应用商品)
    public String subAppName;
    //收藏时的商品ID
    public String productId;
    //商品小图
    public String smallPhotoUrl;
    //商品名称
    public String name;
    //商品描述
    public String description;
    //商品状况。0：在售，1：已下架，2：售空
    public int soldout;
    //众购粉丝数量
    public int favorite;
    //众购id为0的粉丝数量
    public int udcFavorite;
    //商品原标签价
    public String originalPrice;    
    //商品的店铺信息
    public ShopInfo shopInfo = new ShopInfo();
    //是否有vip满减优惠信息（气泡不同）
    public boolean isPreference;
    //当前商品优惠信息
    public PreferenceInfo preferenceInfo = new PreferenceInfo();
    //vip收藏状态缓存
    public boolean tempFavStatus = false;
    //满减活动描述:*折
    public String discount;
    //products openType:null:none 0：item 1：cluster
    public int openType = 0;

    /**
     * 格式化商品价格
     */
    public String getPrice() {
        // Starts from the tag price and switches to the preference price only when preferenceInfo
        // exists and its price is non-empty.
        String ret = originalPrice;
        if (preferenceInfo != null && !TextUtils.isEmpty(preferenceInfo.price)) {
            ret = preferenceInfo.price;
        }
        // ￥ signs are stripped before formatting and one is added afterwards. For example, "￥12.5"
        // is reduced to "12.5" before PriceUtil.getPriceString, and the formatted text gets a
        // leading ￥ unless it already has one. A null or empty formatted result is returned
        // without the sign.
        ret = PriceUtil.getPriceString(ret == null ? null : ret.replaceAll("￥", ""));
        if(!TextUtils.isEmpty(ret) && !ret.startsWith("￥")) {
            ret = "￥" + ret;
        }
        return ret;
    }
    
     /**
     * 是否有优惠
     * @return
     */
    public boolean isPreference(){
        // With a preference price, the product counts as discounted if the formatted prices differ
        // or the flag is set. For example, tag "20" against preference "15" gives true even with
        // the flag false.
        try {
            // 不存在优惠价时以isPreference标记为准
            if (preferenceInfo == null || TextUtils.isEmpty(preferenceInfo.price)) {
                return isPreference;
            }
            // 原价和现价不同，或有优惠标记，返回true
            return !PriceUtil.getPriceString(originalPrice).equals(PriceUtil.getPriceString(preferenceInfo.price)) || isPreference;
        } catch (Exception e) {
            // Any exception while formatting or comparing yields false, not the flag value.
            return false;
        }         
    }

    /**
     * 收藏时转为json
     * @return
     */
    public String parseObjToJson(){
        // Stays "" when building the JSON throws, since the exception is swallowed.
        String ret="";
        try {
            // isPreference, description and openType are not written, so an object rebuilt by
            // parseJsonToObj has their defaults.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("width", getWidth());
            jsonObj.put("height", getHeight());
            jsonObj.put("x", getX());
            jsonObj.put("y", getY());
            jsonObj.put("row", getRow());
            // The key is spelled "colum" here and in parseJsonToObj, so both sides must change
            // together.
            jsonObj.put("colum", getColum());
            jsonObj.put("imgRatio", getImgRatio());
            jsonObj.put("requestID", requestID);//收藏时的请求id
            jsonObj.put("timestamp", timestamp);//收藏时间
            jsonObj.put("productId", productId);//商品ID
            jsonObj.put("subAppName", subAppName);// 上传时使用(0：收藏其他商品，1：收藏本应用商品)
            jsonObj.put("isOffLine", isOffLine);// 离线收藏
            jsonObj.put("photoUrl", photoUrl);// 商品大图
            jsonObj.put("smallPhotoUrl", smallPhotoUrl);// 商品小图
            jsonObj.put("name", name);// 商品名
            jsonObj.put("soldout", soldout);// 是否下架
            jsonObj.put("favorite", favorite);//众购粉丝数量
            jsonObj.put("udcFavorite", udcFavorite);// 众购id为0的粉丝数量
            jsonObj.put("originalPrice", originalPrice);// 商品价格
            jsonObj.put("tempFavStatus", tempFavStatus);// 缓存收藏状态
            
            // org.json's put removes the key for a null value, so null strings are simply absent
            // and the parser's isNull checks skip them.
            jsonObj.put("discount", discount);
            // The shop and preference data are stored as JSON text values, not nested objects,
            // which is why the parser reads them with getString.
            if(shopInfo != null) {
                //商品所属店铺
                jsonObj.put("shopInfo", shopInfo.parseObjToJson());
            }
            
            if(preferenceInfo != null) {
                //商品满减信息打折
                jsonObj.put("preferenceInfo", preferenceInfo.parseObjToJson());
            }
            ret=jsonObj.toString();
        } catch (Exception e) {
        }
        return ret;
    }
    
    /**
     * 解析JSON串到收藏商品对象
     * @param jsonstr
     * @return
     */
    public static ProductInfo parseJsonToObj(String jsonstr){

        // Returns null for an empty string and for text that is not a JSON object, because the
        // object is created only after parsing succeeds.
        ProductInfo productInfo = null;

        if (TextUtils.isEmpty(jsonstr))
            return productInfo;
        try {
            JSONObject obj = new JSONObject(jsonstr);

            // After this point, a failure on a later key (e.g. "width" holding non-numeric text)
            // is swallowed. The partly filled object is returned with the remaining fields at
            // their defaults.
            productInfo = new ProductInfo();
            
            if (!obj.isNull("width")) {
                productInfo.width = obj.getInt("width");
            }
            if (!obj.isNull("height")) {
                productInfo.height = obj.getInt("height");
            }
            if (!obj.isNull("x")) {
                productInfo.x = obj.getInt("x");
            }
            if (!obj.isNull("y")) {
                productInfo.y = obj.getInt("y");
            }
            if (!obj.isNull("row")) {
                productInfo.row = obj.getInt("row");
            }
            if (!obj.isNull("colum")) {
                productInfo.colum = obj.getInt("colum");
            }
            if (!obj.isNull("imgRatio")) {
                productInfo.setImgRatio(obj.getDouble("imgRatio"));
            }       
           
            if(!obj.isNull("requestID")){
                productInfo.requestID = obj.getString("requestID");
            }
            if(!obj.isNull("productId")){
                productInfo.productId = obj.getString("productId");
            }            
            if (!obj.isNull("subAppName")) {
                productInfo.subAppName = obj.getString("subAppName");
            }
            if (!obj.isNull("isOffLine")) {
                productInfo.isOffLine = obj.getBoolean("isOffLine");
            }
            if (!obj.isNull("photoUrl")) {
                productInfo.photoUrl = obj.getString("photoUrl");
            }
            if(!obj.isNull("smallPhotoUrl")) {
            	productInfo.smallPhotoUrl = obj.getString("smallPhotoUrl");
            }
            if(!obj.isNull("name")){
                productInfo.name = obj.getString("name");
            }
            if (!obj.isNull("soldout")) {
                productInfo.soldout = obj.getInt("soldout");
            }
            // The opt readers never throw: a missing discount becomes "" rather than null, and
            // missing counts, flag and timestamp become 0 or false.
            productInfo.discount = obj.optString("discount");
            productInfo.favorite = obj.optInt("favorite");
            productInfo.udcFavorite = obj.optInt("udcFavorite");
            productInfo.tempFavStatus = obj.optBoolean("tempFavStatus");
            productInfo.timestamp = obj.optLong("timestamp");
            
            if(!obj.isNull("originalPrice")){
                productInfo.originalPrice = obj.getString("originalPrice");
            }
            
            if (!obj.isNull("shopInfo")) {
                // ShopInfo.parseJsonToObj returns null for empty text, which would replace the
                // default ShopInfo instance.
                productInfo.shopInfo = ShopInfo.parseJsonToObj(obj.getString("shopInfo"));
            }
            if (!obj.isNull("preferenceInfo")) {
                productInfo.preferenceInfo = PreferenceInfo.parseJsonToObj(obj.getString("preferenceInfo"));
            }
            
        } catch (Exception e) {}
        
        return productInfo;
    }
    
    @Override
    public boolean equals(Object o) {
        if(o instanceof ProductInfo) {
        	ProductInfo tmp = (ProductInfo) o;
        	// Equality is by product id only; if either id is null or empty the result is false,
        	// even when o is this same object.
        	if(TextUtils.isEmpty(productId) || TextUtils.isEmpty(tmp.productId)) return false;
            return productId.equals(tmp.productId);
        } else {
            return false;
        }
    }

    public final static String OPENTYPE_CLUSTER = "cluster";
    public final static String OPENTTYPE_ITEM = "item";

}
