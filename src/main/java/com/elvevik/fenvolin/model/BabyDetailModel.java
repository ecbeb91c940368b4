/*
 * Holds the data of one product detail view: names, prices, photos, comments, source shop details
 * and a price history curve, with nested value types for each. Prices are kept as strings. A
 * SelfPreference, when present, overrides the base price in getNewPrice and adds a promotion price
 * to the JSON built by toString. PriceCurve turns its min and max prices into three rounded Y-axis
 * ticks and its end date into four X-axis date labels spaced thirty days apart.
 */
package com.elvevik.fenvolin.model;

import com.elvevik.fenvolin.util.ShopUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class BabyDetailModel {
	
	private long imgRatio;
	private String photoUrl;
	private String itemUrl;
	private String productName;
	private int favorite;
	private String price;
	private ArrayList<ProductInfo> photoList;
	public PriceCurve priceCurve;
    
	public long getImgRatio() {
		return imgRatio;
	}

	public void setImgRatio(long imgRatio) {
		this.imgRatio = imgRatio;
	}

	public int getfavorite() {
		return favorite;
	}
	
	

	/**
	 * Returns the favorite count plus the public udcFavorite count.
	 */
	public int getAllFavorite() {
		return favorite + udcFavorite;
	}

	public void setfavorite(int favorite) {
		this.favorite = favorite;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	
	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getItemUrl() {
		return itemUrl;
	}

	public void setItemUrl(String itemUrl) {
		this.itemUrl = itemUrl;
	}

	public String getPrice() {
		return price;
	}
	
	@Override
	public String toString() {
		// Returns an empty string if building the JSON fails. Android's JSONObject.put removes a
		// key when the value is null, so null fields are left out.
		String productStr = "";
		try {
			JSONObject productobj = new JSONObject();
			productobj.put("productID", productID);
			productobj.put("name", productName);
			productobj.put("photoUrl", photoUrl);
			productobj.put("oldprice", price);
			if (selfPreference != null) {
				productobj.put("promotion_price", selfPreference.price);
			}
			productStr = productobj.toString();
		} catch (Exception ex) {

		}
		return productStr;
	}

	public String getNewPrice() {
		// Any non-null SelfPreference takes priority, even when its price is null.
		String newPrice = price;
		if (selfPreference != null) {
			newPrice = selfPreference.price;
		}
		return newPrice;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	private ArrayList<CommentInfo> commentList;
	
	
	public ArrayList<CommentInfo> getCommentList() {
		return commentList;
	}

	public void setCommentList(ArrayList<CommentInfo> commentList) {
		this.commentList = commentList;
	}

	public ArrayList<ProductInfo> getPhotoList() {
		return photoList;
	}
	public ArrayList<String> getImageList(){
		ArrayList<String> imageList = new ArrayList<String>();
		// The main photo URL is always first, even if it is null, followed by the photoUrl of each
		// photo list entry in order.
		imageList.add(photoUrl);
		List<ProductInfo> list = getPhotoList();
		if(list!=null){
			for(int i=0;i<list.size();i++){
				imageList.add(list.get(i).photoUrl);
			}
		}
		return imageList;
	}

	public void setPhotoList(ArrayList<ProductInfo> photoList) {
		this.photoList = photoList;
	}

	


	public SelfPreference getSelfPreference() {
		return selfPreference;
	}


	public void setSelfPreference(SelfPreference selfPreference) {
		this.selfPreference = selfPreference;
	}

	private SelfPreference selfPreference;
	public String productID;
	
	private boolean isPreference;
	public boolean isPreference(){
		return isPreference;
	}
	public void setPreference(boolean b){
		this.isPreference = b;
	}

	public String buyString;
	public String tag;
	public boolean isFavorite;
	public String smallPhotoUrl;
	private int soldCount;
	public boolean isDirectPurchase=false;
	public String description;
	public int udcFavorite;
	
	private long mStartTime=0;
	public long getmStartTime() {
		return mStartTime;
	}

	public void setmStartTime(long mStartTime) {
		this.mStartTime = mStartTime;
	}

	public BabySource mBabySource;
	
	public String requestID="";
	
    //是否开启awd优惠
	public boolean awdIsOpen=false;
	public boolean awdYYYIsOpen=false;
	private boolean openYxb = false;
	
	

	public boolean isOpenYxb() {
		return openYxb;
	}

	public void setOpenYxb(boolean openYxb) {
		this.openYxb = openYxb;
	}

	public int getSoldCount() {
		return soldCount;
	}
	
	public void setSoldCount(int soldCount) {
		this.soldCount = soldCount;
	}
	

	public BabySource getmBabySource() {  
		return mBabySource;
	}

	public void setmBabySource(BabySource mBabySource) { 
		this.mBabySource = mBabySource;
	}



	public static class SelfPreference{
		public int fetchTimes = 0;
		public boolean freeMail = false ;
		public String price = null;
		public long remainTime = -1;
		public long atoDecreaseRemainTime(){
			// Pre-decrement: a remainTime of 5 becomes 4, and 4 is returned.
			return -- remainTime;
		}
	}
	
	public static class BabySource{
		public String appName;
		public String thirdPlatform;
		public String platformLogo;
		public String sellerLocus;
		public String rate;
		public String score;
		public String shopName;
		public String shopImgUrl;
		public boolean canJumpShopDetail;
		public int shopType;
		public int shopGrade;
		public String thirdPlatformSmallLogo;
		public String abbreviatedImageUrl;
		public String desription;
		public String shopService;
		public boolean isSelf;
		public List<DSRItemInfo> services = null;
		public String preferenceNum;
		public String platformName;
		
		/**
		 * Returns false only when isSelf is set and shopType is neither TAOBAO nor TMALL.
		 */
		public boolean canJumpShopDetail(){
			// Reads only isSelf and shopType; it does not look at the boolean field with the same
			// name.
			if(shopType != ShopUtil.TAOBAO && shopType != ShopUtil.TMALL && isSelf ){
				return false;
			}
			return true;
		}
	}
	
	
	public static class DSRItemInfo{
		public String name = "";
		public String score_value = "0";
		public String rate_value = "0";
	}
	
	
	/**
	 * 价格曲线
	 */
	public static class PriceCurve implements Serializable{
		
		private static final long serialVersionUID = 4831645384133327046L;

		public float max;
		public float min;
		
		public String currentPrice = "";
		public long endDate;
		public long startDate;
		public List<CurvePoint> curves;
		
		/***
		 * 纵轴的坐标
		 * @return
		 */
		public float[] getYCoordinatePoints(){
			float[] points = new float[3];
			// The centre is the midpoint rounded up, and each bound lies one span plus one away
			// from it: max 120 and min 80 give ticks of 59, 100 and 141.
			float centerPoint = (int) Math.ceil((max + min ) / 2f);
			float maxPoint = max - min + centerPoint + 1f;
			float minPoint = centerPoint - (max - min) -1f;
			// When the lower bound would fall below zero, the axis is pinned at zero and doubled
			// around the centre: max 30 and min 10 give centre 20 and a lower bound of -1, so the
			// ticks become 0, 20 and 40.
			if(minPoint < 0){
				minPoint = 0;
				maxPoint = centerPoint * 2;
			}
			
			points[0] = minPoint;
			points[1] = centerPoint;
			points[2] = maxPoint;
			return points;
		}
		
		/**
		 * 纵轴的格式化的坐标
		 * @return
		 */
		public int[] getYCoordinatePointsTextFormat(){
			float[] points = getYCoordinatePoints();
			int[] pointsInt = new int[points.length];
			// The lower and middle ticks round up and the top tick rounds down, which keeps the
			// labels inside the range: 7.7, 10 and 12.3 become 8, 10 and 12.
			pointsInt[0] = (int) Math.ceil(points[0]);
			pointsInt[1] = (int) Math.ceil(points[1]);
			pointsInt[2] = (int) Math.floor(points[2]);
			
			return pointsInt;
		}
		
		/***
		 * 横轴的坐标
		 * @return
		 */
		public String[] getXCoordinatePoints(){
			String[] xpoints = new String[4];			
			for(int i = 0; i < xpoints.length; i++){
				// Each step is 30 days of 86,400,000 ms, so the labels fall 90, 60, 30 and 0 days
				// before endDate, oldest first.
				xpoints[i] = getDateString(endDate - (3 - i) * 3600L * 24 *30* 1000L);
			}
			
			return xpoints;
		}
		
		/***
		 * 返回格式化的时间
		 * @param t
		 * @return
		 */
		public String getDateString(long t){
			Date date = new Date(t);
			// Formats the date as month/day in the device's default time zone.
			SimpleDateFormat format = new SimpleDateFormat("MM/dd",Locale.CHINA);
			return format.format(date);
		}

		
		/***
		 * 曲线上的点
		 */
		public static class CurvePoint implements Serializable{
			private static final long serialVersionUID = -9067791165135982141L;
			public float price;
			public long date;
			public CurvePoint(float price,long date){
				this.price =price;
				this.date = date;
			}
		}
	}
}
