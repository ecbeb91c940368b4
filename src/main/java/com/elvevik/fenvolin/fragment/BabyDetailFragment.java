/*
 * Builds a product detail page from the ProductInfo passed in the arguments. It starts four
 * requests at once: detail, related stars, price comparison and recommendations. Each request
 * carries its own message code, and onSuccess and onFail use that code to tell the replies apart.
 * Only the detail reply builds the main view, and only a failed detail request shows the error
 * state. The comparison result is cached so it can be applied whichever reply arrives first.
 * Clicks on the built view lead to buying, a full-size image list or a price curve. onDestroyView
 * removes the views and drops every reference.
 */
package com.elvevik.fenvolin.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvevik.fenvolin.cache.ImgDownloadHelper;
import com.elvevik.fenvolin.model.BabyDetailModel;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.request.AbsBusinessRequest;
import com.elvevik.fenvolin.request.BabyDetailRequest;
import com.elvevik.fenvolin.request.BabyDetailXGTJRequest;
import com.elvevik.fenvolin.request.BabyDetailXGTJRequest.XGTJ;
import com.elvevik.fenvolin.request.BabySimilarRequest;
import com.elvevik.fenvolin.request.BabySimilarRequest.BabySimilarInfo;
import com.elvevik.fenvolin.request.GetStarInfoRequest.StarInfo;
import com.elvevik.fenvolin.request.GetStarReferenceRequest;
import com.elvevik.fenvolin.request.ResponseError;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.util.FileUtil;
import com.elvevik.fenvolin.util.ShopUtil;
import com.elvevik.fenvolin.view.BabyDetailView;
import com.elvevik.fenvolin.view.BabydetailRecommendView;
import com.elvevik.fenvolin.view.LoadingInfoView;
import com.elvevik.fenvolin.view.LoadingInfoView.RefreshListener;
import com.elvevik.star.BabyImgListActivity;
import com.elvevik.star.PriceCureActivity;
import com.elvevik.star.StarMainPageActivity;
import com.elvevik.star.TaoBaoBuyActivity;
import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 宝贝详情页
 */
public class BabyDetailFragment extends BaseFragment implements RefreshListener, OnClickListener {
	/** 宝贝详情 **/
	private static final int MESSAGE_REQUEST_BABY_DETAIL = 100;
	/** 相关推荐 **/
	private static final int MESSAGE_REQUEST_BABY_RECOMMEND = 101;
	/** 比价 **/
	private static final int MESSAGE_REQUEST_LOAD_COMPARE = 102;
	/** 相关明星 **/
	private static final int MESSAGE_REQUEST_STAR_RECOMMEND = 103;
	/** 加载提示视图 **/
	private LoadingInfoView mLoadingInfoView;
	/** 浮动视图容器 **/
	private ViewGroup mFloatView;
	/** 父容器 **/
	private ViewGroup mParentVG;
	/**
	 * Read from the "data" argument in onViewCreated. When it is null, no view is looked up and no
	 * request is sent.
	 */
	private ProductInfo mProductInfo;
	private BabyDetailView mBabyDetailView;
	private BabydetailRecommendView mRecommendView;
	/**
	 * Kept because the comparison reply may arrive before the detail view exists;
	 * onLoadBabyDetailSuccess applies it then.
	 */
	private ArrayList<BabySimilarInfo> mBabySimilarInfo;
	/**
	 * Set by the detail reply and read by the buy, image and price handlers.
	 */
	private BabyDetailModel mBabyDetailModel;
	private View mTipView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mlg_baby_detail_fragment, container,
				false);
	}

	@Override
	public void onActive() {
		super.onActive();
		// Preloads images once the detail view exists; onDeactive() releases them.
		if (mBabyDetailView != null) {
			mBabyDetailView.preLoadImg();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// The extra defaults to 0 when the returned intent lacks it. A null intent skips the
			// call.
			final long remainTime = data.getLongExtra("remainTime", 0);
			appendRemainTime(remainTime);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mProductInfo = (ProductInfo) getArguments().getSerializable(
				"data");
		if (mProductInfo != null) {
			mLoadingInfoView = (LoadingInfoView) view
					.findViewById(R.id.errorview);
			mLoadingInfoView.setRefreshListener(this);
			mParentVG = (ViewGroup) view.findViewById(R.id.detailparent);
			mTipView = view.findViewById(R.id.tipviewparent);
			mFloatView = (ViewGroup) view.findViewById(R.id.floatview);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mFloatView
					.getLayoutParams();
			// The floating container fills the screen minus the title, status bar and reference
			// heights. For example, 1920 − 96 − 48 − 120 gives a height of 1656 pixels.
			layoutParams.height = AppUtil.getScreenHeight(getActivity())
					- getResources().getDimensionPixelSize(
							R.dimen.mlg_title_height)
					- getResources().getDimensionPixelSize(
							R.dimen.mlg_statusbar_height)
					- getResources().getDimensionPixelSize(
							R.dimen.mlg_reference_height);
			mFloatView.setLayoutParams(layoutParams);

			// These four requests run independently, and their replies can arrive in any order.
			loadBabyDetail();
			loadReferenceStar();
			loadCompareData();
			loadRecommendBabys();
		}
	}

	/**
	 * 加载宝贝详情
	 */
	private void loadBabyDetail() {
		// Switches to the loading state first, so a retry from onRefresh hides the page again
		// while it waits.
		showLoading();
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", mProductInfo.productId);
		// The request id is sent only when present, so an empty one adds no reqID parameter.
		if (!TextUtils.isEmpty(mProductInfo.requestID)) {
			params.put("reqID", mProductInfo.requestID);
		}
		// The message code ties the reply to the detail branch in onSuccess and onFail.
		Message message = mRequestHandler.obtainMessage(MESSAGE_REQUEST_BABY_DETAIL);
		AbsBusinessRequest request = new BabyDetailRequest(getActivity(),
				params, message);
		request.execute();
	}

	/**
	 * 加载宝贝详情相关推荐
	 */
	private void loadRecommendBabys() {
		Map<String, String> params = new HashMap<String, String>();
		Message message = mRequestHandler.obtainMessage(MESSAGE_REQUEST_BABY_RECOMMEND);
		// The values are sent as strings because the parameter map holds strings only.
		params.put("limit", "3");
		params.put("product_id", mProductInfo.productId);
		params.put("pre_num", "3");
		BabyDetailXGTJRequest request = new BabyDetailXGTJRequest(getActivity(), params, message);
		request.execute();
	}

	/**
	 * 加载详情相关明星
	 */
	private void loadReferenceStar() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("item", mProductInfo.productId);
		Message message = mRequestHandler.obtainMessage(MESSAGE_REQUEST_STAR_RECOMMEND);
		GetStarReferenceRequest request = new GetStarReferenceRequest(getActivity(), params, message);
		request.execute();
	}
	
	/**
	 * 请求比价
	 */
	private void loadCompareData() {
		Map<String, String> params = new HashMap<String, String>();
		Message message = mRequestHandler.obtainMessage(MESSAGE_REQUEST_LOAD_COMPARE);
		params.put("itemId", mProductInfo.productId);
		BabySimilarRequest request = new BabySimilarRequest(getActivity(),params, message);
		request.execute();
	}

	/**
	 * 加载宝贝详情成功
	 */
	private void onLoadBabyDetailSuccess(BabyDetailModel model) {
		// A non-empty list photo replaces the model's small photo; otherwise the model keeps its
		// own.
		if (!TextUtils.isEmpty(mProductInfo.photoUrl)) {
			model.smallPhotoUrl = mProductInfo.photoUrl;
		}
		// Copies the ids from the arguments onto the model, so the view and later handlers read
		// them from one object.
		model.productID = mProductInfo.productId;
		model.requestID = mProductInfo.requestID;
		mBabyDetailView = new BabyDetailView(getActivity(), model);
		mFloatView.addView(mBabyDetailView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Applies comparison data that arrived before the detail; if it comes later, onSuccess
		// applies it.
		if (mBabySimilarInfo != null) {
			mBabyDetailView.updateCompareInfo(mBabySimilarInfo);
		}
		// The four click targets are wired only after the detail view exists, and all of them
		// report to onClick.
		mBabyDetailView.findViewById(R.id.buy).setOnClickListener(this);

		mBabyDetailView.findViewById(R.id.favorite).setOnClickListener(this);
		mBabyDetailView.findViewById(R.id.baby_image).setOnClickListener(this);
		mBabyDetailView.findViewById(R.id.pricemap).setOnClickListener(this);
		// Leaving the loading state happens only on detail success; the other replies never change
		// it.
		mLoadingInfoView.setVisibility(View.GONE);
		mParentVG.setVisibility(View.VISIBLE);
	}

	public void saveTempPicture(final Bitmap bitmap) {
	}

	/**
	 * 加载详情相关推荐成功
	 */
	private void onLoadBabyRecommendSuccess(List<XGTJ> data) {
		// Recommendations are added only when the list is non-empty; the view is appended below
		// the page content.
		if (data != null && data.size() > 0) {
			mRecommendView = new BabydetailRecommendView(getActivity(), data);
			mParentVG.addView(mRecommendView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * 加载详情相关明星成功
	 * 
	 * @param data
	 *            　明星信息
	 */
	private void onLoadStarReferenceSuccess(List<StarInfo> data) {
		if (data != null && data.size() > 0) {
			ViewGroup xgmxVG = (ViewGroup) LayoutInflater.from(getActivity())
					.inflate(R.layout.mlg_baby_detail_xgmx, null);
			mParentVG.addView(xgmxVG, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			ImageView[] starPhotoIVs = new ImageView[] {
					(ImageView) xgmxVG.findViewById(R.id.xgmx1),
					(ImageView) xgmxVG.findViewById(R.id.xgmx2),
					(ImageView) xgmxVG.findViewById(R.id.xgmx3) };
			// At most three stars are shown. With five, the first three get images; with two, the
			// third slot keeps its layout look.
			for (int i = 0; i < data.size(); i++) {
				if(i >= starPhotoIVs.length)
					break;
				ImgDownloadHelper.loadImageForSrc("babysnap", data.get(i).pictureUrl,
						starPhotoIVs[i], R.drawable.picwall_default);
			}
			// Each listener captures its own final StarInfo, so a tap opens that star's page by
			// name.
			for (int i = 0; i < starPhotoIVs.length; i++) {
				if (i >= data.size())
					break;
				final StarInfo starInfo = data.get(i);
				starPhotoIVs[i].setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								StarMainPageActivity.class);
						intent.putExtra("starName", starInfo.name);
						startActivity(intent);
					}
				});
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onSuccess(int what, Object response) {
		super.onSuccess(what, response);
		if (what == MESSAGE_REQUEST_BABY_DETAIL) {
			// The product name from the arguments is stored as the model's tag before the view is
			// built.
			mBabyDetailModel = (BabyDetailModel) response;
			mBabyDetailModel.tag = mProductInfo.name;
			onLoadBabyDetailSuccess(mBabyDetailModel);
		} else if (what == MESSAGE_REQUEST_BABY_RECOMMEND) {
			onLoadBabyRecommendSuccess((ArrayList<XGTJ>) response);
		} else if (what == MESSAGE_REQUEST_LOAD_COMPARE) {
			// Stored even when the detail view is not ready yet, so onLoadBabyDetailSuccess can
			// apply it later.
			mBabySimilarInfo = (ArrayList<BabySimilarInfo>) response;
			if (mBabyDetailView != null) {
				mBabyDetailView.updateCompareInfo(mBabySimilarInfo);
			}
		} else if (what == MESSAGE_REQUEST_STAR_RECOMMEND) {
			onLoadStarReferenceSuccess((ArrayList<StarInfo>) response);
		}
	}

	@Override
	protected void onFail(int what, ResponseError error) {
		super.onFail(what, error);
		// Failures of the other three requests are ignored, so the page still shows without those
		// sections.
		if (what == MESSAGE_REQUEST_BABY_DETAIL) {
			showError();
		}
	}

	@Override
	public void onRefresh() {
		// Retries only the detail request; the other sections are not requested again.
		loadBabyDetail();
	}

	private void showLoading() {
		mLoadingInfoView.setVisibility(View.VISIBLE);
		mParentVG.setVisibility(View.GONE);
		mLoadingInfoView.showLoading();
	}

	private void showError() {
		mLoadingInfoView.setVisibility(View.VISIBLE);
		mParentVG.setVisibility(View.GONE);
		mLoadingInfoView.showError(true);
	}

	/**
	 * 购买
	 */
	public void onBuy() {
		taobaoBuy();
	}

	private void taobaoBuy() {
		Intent intent = new Intent(getActivity(), TaoBaoBuyActivity.class);
		String url = AppUtil.createBuyUrl(mBabyDetailModel.getItemUrl(),
				mProductInfo.productId, mProductInfo.requestID);
		intent.putExtra("buyurl", url);
		// The shop-type title is set only when a source is present; the direct-purchase title
		// below replaces it because a later putExtra with the same key wins.
		if (mBabyDetailModel != null && mBabyDetailModel.mBabySource != null) {
			intent.putExtra("title",
					ShopUtil.getBuyTitle(mBabyDetailModel.mBabySource.shopType));
		}
		intent.putExtra("babyID", mProductInfo.productId);
		if (mBabyDetailModel.isDirectPurchase) {
			intent.putExtra("title", "快捷购买");
		}
		startActivity(intent);
	}

	@Override
	public void onDeactive() {
		super.onDeactive();
		if (mBabyDetailView != null) {
			mBabyDetailView.releasePreLoadResource();
		}
	}

	/**
	 * 切换大图
	 */
	private void switchImgView() {
		if (getActivity() == null) {
			return;
		}
		Intent intent = new Intent(getActivity(), BabyImgListActivity.class);
		// The image list is copied into an ArrayList because the intent extra needs that type.
		ArrayList<String> datas = new ArrayList<String>(
				mBabyDetailModel.getImageList());
		intent.putStringArrayListExtra("imgs", datas);
		// This is the only activity started for a result here, so onActivityResult receives its
		// returned intent.
		startActivityForResult(intent, 0);
		getActivity().overridePendingTransition(R.anim.mlg_scale_in, 0);
		int zoomCount = FileUtil.loadInt(getActivity(), "tip_zoom", 0);
		// Counts up only while the stored value is ZOOM_TIP_COUNT or less, so it stops one above.
		if (zoomCount <= BabyDetailView.ZOOM_TIP_COUNT) {
			FileUtil.saveInt(getActivity(), "tip_zoom", zoomCount + 1);
		}
	}

	private void onPriceMap() {
		Bundle data = new Bundle();
		// The price page gets its data as one Bundle under "data"; the comparison list is added
		// only once it has arrived.
		data.putString("product_id", mBabyDetailModel.productID);
		data.putString("price", mBabyDetailModel.getNewPrice());
		data.putSerializable("price_curve", mBabyDetailModel.priceCurve);
		if (mBabySimilarInfo != null) {
			data.putSerializable("data", mBabySimilarInfo);
		}
		Intent intent = new Intent(getActivity(), PriceCureActivity.class);
		intent.putExtra("data", data);
		// If a price page is already in the task, the activities above it are closed and it is
		// reused, not stacked again.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dismissPopDialog();
		if (mBabyDetailView != null) {
			mBabyDetailView.onDestroyView();
		}
		if (mRecommendView != null) {
			mRecommendView.onDestroyView();
			mRecommendView.removeAllViews();
		}
		// Child views are removed before the references are cleared; later callbacks in this class
		// then see null views. Without a product the views were never looked up.
		if (mProductInfo != null) {
			mFloatView.removeAllViews();
			mParentVG.removeAllViews();
		}
		mLoadingInfoView = null;
		mFloatView = null;
		mParentVG = null;
		mBabyDetailView = null;
		mRecommendView = null;
		mBabyDetailModel = null;
		mBabySimilarInfo = null;
		mTipView = null;
	}

	private void dismissPopDialog() {
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.buy) {
			onBuy();
		} else if (id == R.id.baby_image) {
			switchImgView();
		} else if (id == R.id.pricemap) {
			onPriceMap();
		} else if (id == R.id.tipviewparent) {
			// The tip fades out and its listener is removed so it cannot be tapped again during or
			// after the fade.
			mTipView.setVisibility(View.GONE);
			mTipView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.mlg_fade_out));
			mTipView.setOnClickListener(null);
		} 
	}
}
