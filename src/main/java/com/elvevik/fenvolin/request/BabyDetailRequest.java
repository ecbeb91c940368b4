/*
 * Fetches one item's detail from getItemInfo_v2.do and fills a BabyDetailModel from the result
 * object. parseCowryDetailDataJSON calls one setter per section in a fixed order. Any exception
 * makes it return false, and parseResponse then throws, so a partly filled model is discarded.
 * After a successful parse, parseResponse copies a current price into the price curve, if one was
 * parsed.
 */
package com.elvevik.fenvolin.request;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.model.BabyDetailModel;
import com.elvevik.fenvolin.model.CommentInfo;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.protocol.Protocol;
import com.elvevik.fenvolin.util.ShopUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情请求</br>
 */
public class BabyDetailRequest extends AbsBusinessRequest {
    

    /**
     * Without a Message, the parsed model is not delivered anywhere.
     */
    public BabyDetailRequest(Context context, Map<String, String> params) {
        super(context, params);
    }
    
    
    public BabyDetailRequest(Context context, Map<String, String> params, Message message) {
        super(context, params, message);
    }
    
    @Override
    protected String createRequestHost() {
        return Protocol.HOST + "getItemInfo_v2.do";
    }
    
    
    @Override
    public Object parseResponse(Object data) throws JSONException {
        BabyDetailModel babyDetailModel = new BabyDetailModel();
        JSONObject response = (JSONObject) data;
        if (!parseCowryDetailDataJSON(mContext, babyDetailModel, response)) {
            throw new JSONException("item detail can't be parsed");
        }
        if(babyDetailModel.priceCurve != null){
            if(babyDetailModel.getSelfPreference() != null){
                babyDetailModel.priceCurve.currentPrice = babyDetailModel.getSelfPreference().price + "";
            } else {
                babyDetailModel.priceCurve.currentPrice = babyDetailModel.getPrice() + "";
            }
        }
        return babyDetailModel;
    }
    
    
    @Override
    public boolean isResponseJsonArray() {
        return false;
    }
    
    /**
     * setBabyDetailBasic runs first and reads required fields, so a missing one stops the parse
     * before the other sections. Catching Exception also turns number-format errors from the price
     * curve into a false result.
     */
    public boolean parseCowryDetailDataJSON(Context context, BabyDetailModel babyDetailModel,
                                            JSONObject jlist) {
        boolean success = true;
        try {
            JSONObject jsonObj = jlist.getJSONObject("result");
            setBabyDetailBasic(babyDetailModel, jsonObj);
            setImgDescription(babyDetailModel, jsonObj);
            setComments(babyDetailModel, jsonObj);
            setPriceCurve(babyDetailModel, jsonObj);
            setBabySourceBasic(babyDetailModel, jsonObj);
            setPreferenceData(babyDetailModel, jsonObj);
            setAwardOnOff(babyDetailModel, jsonObj);
        }catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        }
        return success;
    }
    
    /**
     * Each value in priceCurve and its points is sent as a string and parsed, so a non-numeric
     * value fails the whole detail parse. The local max and min only widen the server's range.
     * Example: server range 5–10 with points 4, 12, 8 gives 4–12.
     */
    private void setPriceCurve(BabyDetailModel babyDetailModel, JSONObject jsonObj) throws JSONException{
        if(jsonObj.has("priceCurve")){
            JSONObject obj = jsonObj.getJSONObject("priceCurve");
            if(obj != null && obj.length() != 0){
                BabyDetailModel.PriceCurve priceCurve = new BabyDetailModel.PriceCurve();
                priceCurve.endDate = Long.parseLong(obj.getString("endDate"));
                priceCurve.startDate = Long.parseLong(obj.getString("startDate"));
                priceCurve.max = Float.parseFloat(obj.getString("max"));
                priceCurve.min = Float.parseFloat(obj.getString("min"));
                JSONArray array = obj.getJSONArray("curve");
                List<BabyDetailModel.PriceCurve.CurvePoint> curves = new ArrayList<BabyDetailModel.PriceCurve.CurvePoint>(array.length());
                float max = 0;
                float min = 0;
                for(int i = 0; i < array.length(); i++){
                    JSONObject curve = array.getJSONObject(i);
                    BabyDetailModel.PriceCurve.CurvePoint point = new BabyDetailModel.PriceCurve.CurvePoint(Float.parseFloat(curve.getString("price")), Long.parseLong(curve.getString("time")));
                    // The first point seeds both bounds. After that, a point can raise max or
                    // lower min. With an empty curve array, both stay 0, so the final min is at
                    // most 0.
                    if(i == 0) {
                        max = point.price;
                        min = max;
                    } else {
                        if(point.price > max){
                            max = point.price;
                        } else if (point.price < min) {
                            min = point.price;
                        }
                    }
                    curves.add(point);
                }
                priceCurve.max = Math.max(max, priceCurve.max);
                priceCurve.min = Math.min(min, priceCurve.min);
                priceCurve.curves = curves;
                babyDetailModel.priceCurve = priceCurve;
            }
        }
    }

    /**
     * Once awardOnOff is present, both isOpen and yyyIsOpen are required.
     */
    private void setAwardOnOff(BabyDetailModel babyDetailModel, JSONObject jsonObj) throws JSONException {
        if(jsonObj.has("awardOnOff")){
            JSONObject obj = jsonObj.getJSONObject("awardOnOff");
            babyDetailModel.awdIsOpen = obj.getBoolean("isOpen");
            babyDetailModel.awdYYYIsOpen = obj.getBoolean("yyyIsOpen");
        }
    }

    /**
     * imgDescription holds plain URL strings. An empty result leaves the model's photo list
     * unchanged.
     */
    private void setImgDescription(BabyDetailModel babyDetailModel, JSONObject jsonObj) throws JSONException {
        if (!jsonObj.isNull("imgDescription")) {
            JSONArray jlist = jsonObj.getJSONArray("imgDescription");  
            ArrayList<ProductInfo> allPhotoList = parsePhotoJSON(jlist);
            if (allPhotoList != null && allPhotoList.size() > 0)
                babyDetailModel.setPhotoList(allPhotoList);
        }
    }

    /**
     * setPreference(true) is set for any non-empty object. The SelfPreference details are built
     * only when fetchTimes exists; freeMail and price are then required, and remainTime defaults
     * to -1.
     */
    private void setPreferenceData(BabyDetailModel babyDetailModel, JSONObject jsonObj) throws JSONException {
        if (jsonObj.has("selfPreference")) {
            JSONObject selfPreferenceObject = jsonObj.getJSONObject("selfPreference");
            if(selfPreferenceObject != null && selfPreferenceObject.length() > 0){
                babyDetailModel.setPreference(true );
                if(selfPreferenceObject.has("fetchTimes")){
                    BabyDetailModel.SelfPreference selfPreference = new BabyDetailModel.SelfPreference();
                    selfPreference.fetchTimes = selfPreferenceObject.getInt("fetchTimes");
                    selfPreference.freeMail = selfPreferenceObject.getBoolean("freeMail");
                    selfPreference.price = selfPreferenceObject.getString("price");
                    selfPreference.remainTime = selfPreferenceObject.optLong("remainTime", -1);
                    babyDetailModel.setSelfPreference(selfPreference);
                }
            }
        }
    }

    /**
     * Comments are optional: a missing array is only logged. Entries that fail to parse are
     * skipped in parseCommentJSON.
     */
    private void setComments(BabyDetailModel babyDetailModel, JSONObject jsonObj) throws JSONException {
        JSONArray jlist = jsonObj.optJSONArray("comments");  
        if (jlist == null) {
            LoggerFactory.getLogger("json").e("no comments in babydetail model.");
            return;
        }
        ArrayList<CommentInfo> commentList = parseCommentJSON(jlist);
        if (commentList != null && commentList.size() > 0) {
            babyDetailModel.setCommentList(commentList);
        }
    }

    /**
     * The shop block is optional and most fields default through opt* to "" or 0. isSelf is
     * required, though, and counts as true only when it equals 1. shop_type feeds both
     * platformName and shopType.
     */
    private void setBabySourceBasic(BabyDetailModel babyDetailModel, JSONObject jsonObj) throws JSONException {
        JSONObject jsonShop = jsonObj.optJSONObject("shop"); 
        if (jsonShop == null) {
            return;
        }
        BabyDetailModel.BabySource babySource = new BabyDetailModel.BabySource();
        babySource.shopName = jsonShop.optString("entranceName");
        babySource.shopImgUrl = jsonShop.optString("imgUrl");
        babySource.appName = jsonShop.optString("appName");
        babySource.platformLogo = jsonShop.optString("platformLogo");
        babySource.thirdPlatform = jsonShop.optString("third_platform"); // 返回json中,明显的多了"_"号
        babySource.platformName = jsonShop.optString("shop_type"); // 返回json中,明显的多了"_"号
        babySource.thirdPlatformSmallLogo = jsonShop.optString("third_platform_small_logo");
        babySource.shopType = ShopUtil.getShopType(jsonShop.optString("shop_type")); // 返回json中,明显的多了"_"号
        babySource.desription = jsonShop.optString("description");
        babySource.score = jsonShop.optString("score");
        babySource.shopGrade =  jsonShop.optInt("shopGrade");
        babySource.abbreviatedImageUrl = jsonShop.optString("abbreviatedImageUrl");
        babySource.preferenceNum = jsonShop.optString("preferenceNum");
        babySource.shopService = jsonShop.optString("shopService");
        babySource.rate = jsonShop.optString("rate");
        babySource.isSelf = jsonShop.getInt("isSelf") == 1;
        
        // DSR评分信息
        JSONArray serviceArray = jsonShop.optJSONArray("service");
        // Each service entry needs name, rate_value and score_value, or the whole parse fails.
        // Entries whose rate_value is empty are dropped.
        if (serviceArray != null) {
            List<BabyDetailModel.DSRItemInfo> dsrItems = new ArrayList<BabyDetailModel.DSRItemInfo>(serviceArray.length());
            for (int j = 0; j < serviceArray.length(); j++) {
                JSONObject serviceObj = serviceArray.getJSONObject(j);
                BabyDetailModel.DSRItemInfo dsrItemInfo = new BabyDetailModel.DSRItemInfo();
                dsrItemInfo.name = serviceObj.getString("name");
                dsrItemInfo.rate_value = serviceObj.getString("rate_value");
                dsrItemInfo.score_value = serviceObj.getString("score_value");
                if (!TextUtils.isEmpty(dsrItemInfo.rate_value)) {
                    dsrItems.add(dsrItemInfo);
                }
            }
            babySource.services = dsrItems;
        }
        
        babySource.sellerLocus = jsonShop.optString("sellerLocus");
        
        babyDetailModel.setmBabySource(babySource);
    }

    /**
     * Every field here is required except udcFavorite, text_description (null by default) and the
     * two optBoolean flags (false by default).
     */
    private void setBabyDetailBasic(BabyDetailModel babyDetailModel, JSONObject jsonObj) throws JSONException {
        // 宝贝名称   name
        String productName = jsonObj.getString("name");  
        babyDetailModel.setProductName(productName);
        // 收藏量 
        int favorite = jsonObj.getInt("favorite");
        babyDetailModel.setfavorite(favorite);
        // 可选的udcFavorite
        if(jsonObj.has("udcFavorite")){
            babyDetailModel.udcFavorite = jsonObj.getInt("udcFavorite");
        }
        // 已卖出数量   soldout
        int soldCount = jsonObj.getInt("soldout");
        babyDetailModel.setSoldCount(soldCount);
        // 宝贝图片  imageUrlForIphone
        String photoUrl = jsonObj.getString("imageUrlForIphone");
        babyDetailModel.setPhotoUrl(photoUrl);
        // 宝贝链接
        String itemUrl = jsonObj.getString("itemUrl");
        babyDetailModel.setItemUrl(itemUrl);
        //去购买按钮字段
        String buyUrl = jsonObj.getString("buyButton");
        babyDetailModel.buyString = buyUrl;
        //宝贝图片长宽比
        long imgRatio = jsonObj.getLong("imgRatio");
        babyDetailModel.setImgRatio(imgRatio);
     // 宝贝标价   price
        String price = jsonObj.getString("price");
        babyDetailModel.setPrice(price);
        
        // 获取是否支持云想宝
        boolean openyxb = jsonObj.getBoolean("openYxb");
        babyDetailModel.setOpenYxb(openyxb);
        
        // The server's currentTime is stored as the model's start time.
        long starttime = jsonObj.getLong("currentTime");
        babyDetailModel.setmStartTime(starttime);
        babyDetailModel.description = jsonObj.optString("text_description", null);
        babyDetailModel.isFavorite = jsonObj.optBoolean("is_favorite");
        babyDetailModel.isDirectPurchase = jsonObj.optBoolean("is_direct_purchase");
    }

    
    /**
     * An entry missing username, content or time is skipped. The method returns a list, which may
     * be empty.
     */
    private ArrayList<CommentInfo> parseCommentJSON(JSONArray jsonArray) {
        ArrayList<CommentInfo> commentList = new ArrayList<CommentInfo>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                CommentInfo commentInfo = new CommentInfo();
                JSONObject jsonObj;
                jsonObj = jsonArray.getJSONObject(i);
                String userName = jsonObj.getString("username");
                commentInfo.setUserName(userName);
                String content = jsonObj.getString("content");
                commentInfo.setCommentContent(content);
                commentInfo.setTime(jsonObj.getString("time"));
                commentList.add(commentInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return commentList;
    }
    
    
    /**
     * Each array element is taken as a photo URL; elements that fail to read are skipped.
     */
    private ArrayList<ProductInfo> parsePhotoJSON(JSONArray jsonArray) {
        ArrayList<ProductInfo> allPhotoList = new ArrayList<ProductInfo>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                ProductInfo photoInfo = new ProductInfo();
                String photoUrl = jsonArray.getString(i);
                photoInfo.setPhotoUrl(photoUrl);
                allPhotoList.add(photoInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return allPhotoList;
    }
}
