/*
 * Builds the header of an item detail screen from a BabyDetailModel. The constructor inflates the
 * layout and fills in the image, prices, description, favorite count and badges, then starts a
 * one-image preload in an off-screen WebView. The model is kept in mBabyDetailModel and read by
 * the later methods; with a null model nothing is inflated. Callers can then push similar-item
 * data through updateCompareInfo, and call onDestroyView to tear down the preload WebView. Taps on
 * the comment, shop and description views go through onClick to activity launches.
 */
package com.elvevik.fenvolin.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvevik.fenvolin.cache.CacheImgObj;
import com.elvevik.fenvolin.cache.ImgDownloadHelper;
import com.elvevik.fenvolin.cache.ImgFilterInterface;
import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.model.BabyDetailModel;
import com.elvevik.fenvolin.request.BabySimilarRequest;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.util.FileUtil;
import com.elvevik.fenvolin.util.PriceUtil;
import com.elvevik.fenvolin.util.ShopUtil;
import com.elvevik.star.BabyCommentActivity;
import com.elvevik.star.ShopDetailActivity;
import com.elvevik.star.StarMainPageActivity;
import com.fenvolin.star.R;

import java.util.List;

public class BabyDetailView extends LinearLayout implements View.OnClickListener {
	private BabyDetailModel mBabyDetailModel;
	private WebView mWebView;
	private ILogger logger = LoggerFactory.getDefaultLogger();
	/**
	 * The zoom hint is shown while the count stored under "tip_zoom" is below this.
	 */
	public static final int ZOOM_TIP_COUNT = 3;

	/**
	 * Set once a preload page has been loaded, so preLoadImg builds the HTML at most once per
	 * view.
	 */
	private boolean hasPreload = false;
	/**
	 * Favorite totals at or below this are hidden by updateFavoriteStatus.
	 */
	private static final int MIN_FAV_COUNT = 50;

	public BabyDetailView(Context context, BabyDetailModel babyDetail) {
		super(context);
		// With a null model the view stays empty and mBabyDetailModel stays null.
		if (babyDetail != null) {
			mBabyDetailModel = babyDetail;
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.mlg_baby_detail_header_new, this);

			ImageView img = (ImageView) findViewById(R.id.baby_image);

			updateBabySnap(img);

			if (!TextUtils.isEmpty(babyDetail.buyString)) {
				TextView buyTv = (TextView) findViewById(R.id.buytv);
				buyTv.setText(babyDetail.buyString);
			}

			updateFavoriteStatus();

			BabyDetailModel.SelfPreference selfPreference = babyDetail.getSelfPreference();
			TextView tv = (TextView) findViewById(R.id.marketPrice);
			TextView tv_selfPrice = (TextView) findViewById(R.id.preferencePrice);

			String price = PriceUtil.getPriceString(mBabyDetailModel.getPrice());

			// With a self preference, the model price is struck through in marketPrice and the
			// preference price goes to preferencePrice. Otherwise marketPrice is hidden and the
			// model price goes to preferencePrice.
			if(selfPreference != null){
				tv.setVisibility(VISIBLE);
				// setFlags replaces the paint's flags instead of adding to them, so anti-aliasing
				// is set again next to strike-through.
				tv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); 
				tv.setText("￥"+price);
				tv_selfPrice.setText("￥" + PriceUtil.getPriceString(selfPreference.price));
			}else{
				tv.setVisibility(GONE);
				tv_selfPrice.setVisibility(VISIBLE);
				tv_selfPrice.setText("￥"+price);
			}
			

			TextView tv_description = (TextView) findViewById(R.id.babyDescription);
			String description = babyDetail.getProductName();

			// An empty product name becomes a fixed placeholder before the shop-type edits below.
			if (TextUtils.isEmpty(description)) {
				description = "还没有添加任何商品描述～";
			}

			// 这里通单修改SKU上显示的描述,针对不同的shoptype情况，须做不同的调整
			BabyDetailModel.BabySource source = mBabyDetailModel.getmBabySource();
			if (source != null) {
				// For TAOBAO and TMALL shops the trailing "包邮" is dropped from the name and rebuilt
				// as a suffix. Example: "T恤  包邮", with free mail and 12 sold, becomes "T恤（包邮，最近售出：12
				// 件）".
				if(source.shopType == ShopUtil.TAOBAO || source.shopType == ShopUtil.TMALL){
					// 去掉字符串尾的包邮两个汉字
					if (description.endsWith("包邮")) {
						description = description.substring(0, description.length() - 2);
					}

					// 去掉首尾空白并合并连续空格
					description = description.trim().replaceAll("( )+", " ");

					// Tag parts are joined with a full-width comma. With freeMail false and 0
					// sold, the tag stays empty and no brackets are added.
					String tag = "";
					if (selfPreference != null && selfPreference.freeMail) {
						tag += "包邮";
					}
					if(babyDetail.getSoldCount()>0){
						if(tag.length()>0){
							tag += "，";
						}
						tag += "最近售出："+babyDetail.getSoldCount()+" 件";
					}
					// 针对第三方来源的描述做调整
					if(!TextUtils.isEmpty(tag)){
						description += "（" + tag + "）";
					}
				}
			}

			// 去掉可能包含的口袋特惠字段
			description = description.replaceAll("【口袋特惠】", "");
			description = description.replaceAll("<口袋特惠>", "");
			// The bare form is removed last; removing it before the bracketed forms would strip
			// only the inner words and leave empty brackets behind.
			description = description.replaceAll("口袋特惠", "");
			setDescription(mBabyDetailModel.tag, description, tv_description);
			findViewById(R.id.pricemap).setOnClickListener(this);
			findViewById(R.id.comment).setOnClickListener(this);
			findViewById(R.id.shopbut).setOnClickListener(this);
			tv_description.setOnClickListener(this);
			// With no comments, the comment button is hidden and the shop button is pinned to the
			// parent's right edge through its RelativeLayout rule.
			if (mBabyDetailModel.getCommentList() == null
					|| mBabyDetailModel.getCommentList().size() == 0) {
				// 如果没有评论，直接隐藏评论
				View commentView = findViewById(R.id.comment);
				commentView.setVisibility(GONE);
				View shopView = findViewById(R.id.shopbut);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shopView.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				shopView.setLayoutParams(params);

			}

			// The shop button stays only when a source exists and allows a jump, and that button
			// is the only way to reach switchBabyShop.
			findViewById(R.id.shopbut).setVisibility(source != null && source.canJumpShopDetail() ? VISIBLE : GONE);

			preLoadImg();

			// The stored count defaults to 0 when absent. While it is below ZOOM_TIP_COUNT, the
			// zoom hint is shown and faded out.
			final int count = FileUtil.loadInt(getContext(), "tip_zoom", 0);
			if (count < ZOOM_TIP_COUNT) {
				findViewById(R.id.zoom).setVisibility(View.VISIBLE);
				findViewById(R.id.zoom).startAnimation(AnimationUtils.loadAnimation(AppUtil.getAppContext(), R.anim.mlg_tip_fade_out));
			}
			
			// The lowest-price badge shows when the parsed current price equals the curve minimum
			// and max is above min. A flat curve, with max equal to min, keeps it hidden.
			if(mBabyDetailModel.priceCurve != null && Float.parseFloat(mBabyDetailModel.priceCurve.currentPrice) == mBabyDetailModel.priceCurve.min && mBabyDetailModel.priceCurve.max > mBabyDetailModel.priceCurve.min){
				findViewById(R.id.lowestPrice).setVisibility(View.VISIBLE);
			}
			
			if(source != null){
				logger.d("shop type:"+source.shopType);
			}
		}
	}

	/**
	 * Colors the first occurrence of starName inside babyName. For example, star "A" in "A同款T恤"
	 * colors index 0 to 1. If starName is absent, indexOf gives -1 and setSpan throws, as it also
	 * does for a null starName, and the catch shows babyName uncolored.
	 */
	private void setDescription(String starName, String babyName, TextView tv_description) {
		try {
			Spannable span = new SpannableString(babyName);
			int index = babyName.indexOf(starName);
			span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mlg_title_color)), index, index + starName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			tv_description.setText(span);
		} catch (Exception e) {
			tv_description.setText(babyName);
		}
	}

	/**
	 * Loads the model's first image URL into a WebView built on the application context and never
	 * attached here, so the page is fetched without being shown. It does this only on Wi-Fi, with
	 * a non-empty list, and when no earlier preload ran. Math.min(1, size) caps the loop at one
	 * image. Each call assigns a fresh WebView to mWebView, and releasePreLoadResource destroys
	 * the current one.
	 */
	public void preLoadImg() {
		mWebView = new WebView(AppUtil.getAppContext());
		
		if (!hasPreload && AppUtil.isWifiConnected()) {
			StringBuilder imgHtml = new StringBuilder("<html><head><title>宝贝详情</title></head><body style=\"margin: 0; padding: 0\">");
			List<String> imgList = mBabyDetailModel.getImageList();
			if(imgList != null && imgList.size() != 0){
				for (int i = 0; i < Math.min(1, imgList.size()); i++) {
					final String imgUrl = imgList.get(i);
					imgHtml.append("<div style=\"width:100%; background-color:#ffffff; padding:0 0; text-align:center; margin:0 auto; \">" + "<img src=\"" + imgUrl + "\" width=\"100%\" />" + "</div>");
				}
				imgHtml.append("</body></html>");
				mWebView.loadDataWithBaseURL(null, imgHtml.toString(), "text/html", "utf-8", "");
				// This is set only after a page is actually loaded, so a call made off Wi-Fi or
				// with an empty list lets a later call try again.
				hasPreload = true;
			}
		}
	}

	/**
	 * Shows the sum of udcFavorite and the model favorite count, and only when it exceeds
	 * MIN_FAV_COUNT: 30 + 25 = 55 is shown, while 30 + 20 = 50 is hidden.
	 */
	public void updateFavoriteStatus() {
		final TextView tv_favoritecount = (TextView) findViewById(R.id.tv_favorite_count);
		int fav = mBabyDetailModel.udcFavorite + mBabyDetailModel.getfavorite();
		tv_favoritecount.setText(mBabyDetailModel.udcFavorite + mBabyDetailModel.getfavorite() + "");
		tv_favoritecount.setVisibility(fav > MIN_FAV_COUNT ? View.VISIBLE : View.GONE);
	}

	/**
	 * First shows the small photo from the "picwall" cache, or a default gradient if it is not
	 * cached. A cache hit also makes load_progress visible and hides the percentage text. The full
	 * photo is then loaded into the same ImageView.
	 */
	private void updateBabySnap(ImageView img) {
		final View loadprogress = findViewById(R.id.load_progress);
		final TextView progresstv = (TextView) findViewById(R.id.progresstv);
		CacheImgObj obj = ImgDownloadHelper.downloadImgFromCache("picwall", mBabyDetailModel.smallPhotoUrl);
		if (obj != null && obj.getBitmap() != null) {
			img.setImageBitmap(obj.getBitmap());
			loadprogress.setVisibility(View.VISIBLE);
			progresstv.setVisibility(View.GONE);
		} else {
			img.setImageResource(R.drawable.mlg_gradient_default_pic);
		}

		progresstv.setText("0%");

		// Each callback posts its view change through AppUtil.runInUIThread before touching the
		// captured views. The filter returns the bitmap unchanged. Finish hides both progress
		// views, and error hides only load_progress.
		ImgDownloadHelper.loadImageForSrc("babydetail", mBabyDetailModel.getPhotoUrl(), img, 0, new ImgFilterInterface() {

			@Override
			public void onLoadProgressChanged(final int loadProgress) {
				AppUtil.runInUIThread(new Runnable() {
					@Override
					public void run() {
						progresstv.setText(loadProgress + "%");
					}
				});
			}

			@Override
			public Bitmap fillterBitmap(Bitmap rawBitmap) {
				return rawBitmap;
			}

			@Override
			public void onDownloadStart() {
			}

			@Override
			public void onDownloadError() {
				AppUtil.runInUIThread(new Runnable() {
					@Override
					public void run() {
						loadprogress.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onDownloadFinish(boolean isCache) {
				AppUtil.runInUIThread(new Runnable() {
					@Override
					public void run() {
						progresstv.setVisibility(View.GONE);
						loadprogress.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	/**
	 * Writes the number of similar items to comparetv, adding the lowest similar price only when
	 * it parsed, is positive and is below this item's price. Example: prices "99", "x" and "120"
	 * against an item price of 129 give a minimum of 99, so the formatted 99 is appended. An item
	 * price of 0 from a parse failure leaves the price part out. A null or empty list leaves
	 * comparetv untouched.
	 */
	public void updateCompareInfo(List<BabySimilarRequest.BabySimilarInfo> babySimilarInfo) {
		if (babySimilarInfo == null || babySimilarInfo.size() == 0) {
			return;
		}
		String compareInfo = babySimilarInfo.size() + "件明星相似款";
		float minPrice = getMinPrice(babySimilarInfo);
		float babyPrice = getBabyPrice();

		if (minPrice != Float.MAX_VALUE && minPrice > 0 && babyPrice > 0 && minPrice < babyPrice) {
			compareInfo += "最低￥" + PriceUtil.getPriceString(minPrice);
		}
		TextView compareTv = (TextView) findViewById(R.id.comparetv);
		compareTv.setText(compareInfo);
	}

	/**
	 * Returns the minimum of the prices that parse, skipping the others. If none does, it returns
	 * Float.MAX_VALUE.
	 */
	private float getMinPrice(List<BabySimilarRequest.BabySimilarInfo> babySimilarInfo) {
		float minCompPrice = Float.MAX_VALUE;

		for (int i = 0; i < babySimilarInfo.size(); i++) {
			try {
				float compPrice = Float.parseFloat(babySimilarInfo.get(i).price);
				minCompPrice = Math.min(minCompPrice, compPrice);
			} catch (Exception e) {
			}
		}

		return minCompPrice;
	}

	/**
	 * Parses the model price, then replaces it with the self preference price when one exists. On
	 * a parse failure the value assigned so far is kept: 0 if the model price fails, and the model
	 * price if only the preference price fails.
	 */
	private float getBabyPrice() {
		float babyPrice = 0;

		try {
			babyPrice = Float.parseFloat(mBabyDetailModel.getPrice());

			BabyDetailModel.SelfPreference preference = mBabyDetailModel.getSelfPreference();
			if (preference != null) {
				babyPrice = Float.parseFloat(preference.price);
			}
		} catch (Exception e) {
		}

		return babyPrice;
	}

	/**
	 * With no comments this shows a short toast; otherwise the comment list is passed to
	 * BabyCommentActivity under "comments".
	 */
	private void onComment() {
		if (mBabyDetailModel.getCommentList() == null
				|| mBabyDetailModel.getCommentList().size() == 0) {
			Toast.makeText(getContext(), "该商品暂无评论", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(getContext(), BabyCommentActivity.class);
		intent.putExtra("comments", mBabyDetailModel.getCommentList());
		getContext().startActivity(intent);
	}

	/**
	 * Opens ShopDetailActivity for the source's appName. CLEAR_TOP with SINGLE_TOP reuses an
	 * instance already on the back stack instead of stacking a new one.
	 */
	private void switchBabyShop() {
		if (mBabyDetailModel.mBabySource.canJumpShopDetail()) {
			Intent shopDetailIntent = new Intent(getContext(), ShopDetailActivity.class);
			shopDetailIntent.putExtra("subappname", mBabyDetailModel.getmBabySource().appName);
			shopDetailIntent.putExtra("refer", "getItemInfo_2.do");
			shopDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shopDetailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			getContext().startActivity(shopDetailIntent);
		}
	}

	/**
	 * Opens the star's main page named by the model tag; an empty tag does nothing.
	 */
	private void switchStarMainPage() {
		if (!TextUtils.isEmpty(mBabyDetailModel.tag)) {
			Intent starMainPageIntent = new Intent(getContext(), StarMainPageActivity.class);
			starMainPageIntent.putExtra("starName", mBabyDetailModel.tag);
			getContext().startActivity(starMainPageIntent);
		}
	}

	/**
	 * Stops and destroys the preload WebView and nulls the field, so a second call does nothing.
	 * If the WebView has a parent, all of that parent's children are removed, which detaches the
	 * WebView.
	 */
	public void releasePreLoadResource() {
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.clearView();
			if (mWebView.getParent() != null) {
				((ViewGroup) mWebView.getParent()).removeAllViews();
			}
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
	}

	/**
	 * Clears this layout's children, then releases the preload WebView; the view shows nothing
	 * afterwards.
	 */
	public void onDestroyView() {
		removeAllViews();
		releasePreLoadResource();
	}

	/**
	 * Sends taps, by view id, to the comment, shop and star-page handlers.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.comment){
			onComment();
		}else if (id == R.id.shopbut) {
			switchBabyShop();
		} else if (id == R.id.babyDescription) {
			switchStarMainPage();
		}
	}
}
