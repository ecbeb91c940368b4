/*
 * Shows the items similar to one product, each with its price compared against that product's
 * price. When the view is created, it reads the fragment arguments and adds a header built from
 * the price curve. It then attaches an empty adapter and requests similar items by product id. The
 * result comes back through the base class's request handler into onSuccess or onFail. Tapping a
 * row opens the detail screen for that row's item. If there are no arguments, the hosting activity
 * is finished instead.
 */
package com.elvevik.fenvolin.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevik.fenvolin.cache.ImgDownloadHelper;
import com.elvevik.fenvolin.cache.ImgFilterInterface;
import com.elvevik.fenvolin.model.BabyDetailModel.PriceCurve;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.request.BabySimilarRequest;
import com.elvevik.fenvolin.request.BabySimilarRequest.BabySimilarInfo;
import com.elvevik.fenvolin.request.ResponseError;
import com.elvevik.fenvolin.util.PriceUtil;
import com.elvevik.fenvolin.util.ShopUtil;
import com.elvevik.fenvolin.view.LoadingInfoView;
import com.elvevik.fenvolin.view.SimilarCompareHeaderView;
import com.elvevik.star.BabyDetailActivity;
import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BabySimilarCompareFragment extends BaseFragment implements
		OnItemClickListener {

	private ListView mListView;

	private LoadingInfoView mLoadingInfoView;

	private SimilarAdapter mAdapter;

	private SimilarCompareHeaderView headerView;

	private PriceCurve priceCurve;

	/**
	 * Code carried by the request message and handed back as what; onSuccess and onFail here
	 * ignore it, since only one request is made.
	 */
	public static final int MESSAGE_LOAD_DATA = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mlg_babysimilar_fragment, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Returning early without arguments matters: loadData and the adapter constructor both
		// read arguments and would fail on null.
		if (getArguments() == null) {
			getActivity().finish();
		} else {
			priceCurve = (PriceCurve) getArguments().getSerializable(
					"price_curve");
			mListView = (ListView) view.findViewById(R.id.listview);
			headerView = new SimilarCompareHeaderView(getActivity(),
					priceCurve);
			// The header takes list position 0, so onItemClick shifts every data position down by
			// one.
			mListView.addHeaderView(headerView);
			mLoadingInfoView = (LoadingInfoView) view
					.findViewById(R.id.loadinginfoview);
			// The adapter constructor parses the "price" argument at once, so a missing or
			// non-numeric price throws here, before any request is sent.
			mAdapter = new SimilarAdapter(getActivity(),
					new ArrayList<BabySimilarInfo>());
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			loadData();
		}
	}

	private void loadData() {
		Map<String, String> params = new HashMap<String, String>();
		// Taking the message from the base handler routes the reply through
		// FragmentRequestHandler, which drops it once the fragment is detached or its activity is
		// finishing.
		Message message = mRequestHandler.obtainMessage(MESSAGE_LOAD_DATA);
		params.put("itemId", getArguments().getString("product_id"));
		BabySimilarRequest request = new BabySimilarRequest(getActivity(),
				params, message);
		request.execute();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onSuccess(int what, Object response) {
		// A null or empty list takes the same no-data path as a failed request.
		List<BabySimilarInfo> data = (ArrayList<BabySimilarInfo>) response;
		if (data == null || data.size() == 0) {// 无同款
			showNoData();
		} else {
			// appendData adds to whatever the adapter already holds, so calling loadData twice
			// would list items twice.
			mAdapter.appendData(data);
			mListView.setVisibility(View.VISIBLE);
			mLoadingInfoView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onFail(int what, ResponseError error) {
		super.onFail(what, error);
		showNoData();
	}

	/**
	 * With a price curve, the header still has something to show, so only the header is marked as
	 * empty and the list stays visible.
	 */
	private void showNoData() {
		// 暂无同款时的提示
		if (priceCurve == null) {
			mListView.setVisibility(View.GONE);
			mLoadingInfoView.setVisibility(View.VISIBLE);
			mLoadingInfoView.showMessage("暂无同款商品");
		} else {
			headerView.setNoData();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Data is cleared only when the fragment is detached, so a view torn down while the
		// fragment stays attached keeps its loaded rows.
		if (isDetached() && mAdapter != null) {
			mAdapter.removeAllData();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		List<BabySimilarInfo> data = mAdapter.getAllData();
		// Position 0 is the header and is ignored; position p maps to data index p - 1. For
		// example, a tap at position 3 reads data.get(2) and needs size >= 3.
		if (position > 0 && data != null && data.size() >= position) {
			BabySimilarInfo babySimilarInfo = data.get(position - 1);
			Intent intent = new Intent(getActivity(), BabyDetailActivity.class);
			ProductInfo productInfo = new ProductInfo();
			productInfo.productId = babySimilarInfo.productID;
			productInfo.requestID = babySimilarInfo.requestID;
			intent.putExtra("data", productInfo);
			startActivity(intent);
		}
	}

	private class SimilarAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<BabySimilarInfo> mData;
		/**
		 * Price of the product being compared, against which every row's price is measured.
		 */
		private Float currentPrice = 0f;

		public SimilarAdapter(Context context, List<BabySimilarInfo> data) {
			mData = data;
			// The currency sign is stripped before parsing, so "￥12.50" becomes 12.5f.
			currentPrice = Float.parseFloat(getArguments().getString("price")
					.replaceAll("￥", ""));
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void appendData(List<BabySimilarInfo> data) {
			mData.addAll(data);
			notifyDataSetChanged();
		}

		public void removeAllData() {
			mData.clear();
			notifyDataSetChanged();
		}

		public List<BabySimilarInfo> getAllData() {
			return mData;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep the visibility and icons of the row they last showed, so each is
			// set again below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.mlg_similar_item, null);
			}
			BabySimilarInfo similarInfo = mData.get(position);
			ImageView snapIV = (ImageView) convertView
					.findViewById(R.id.snapIV);
			ImgDownloadHelper.loadImageForSrc("babysnap", similarInfo.imgUrl,
					snapIV, R.drawable.mlg_gradient_default_pic);
			ViewGroup shopGradeView = (ViewGroup) convertView.findViewById(R.id.baby_similar_grade_vg);
			ImageView platformLogoIV = (ImageView)convertView.findViewById(R.id.baby_similar_logo);
			// Both are hidden first and exactly one is then shown, so a recycled row never shows
			// both the grade and the logo.
			shopGradeView.setVisibility(View.GONE);
			platformLogoIV.setVisibility(View.GONE);
			if(ShopUtil.getShopType(similarInfo.shopType) == ShopUtil.TAOBAO){
				
				shopGradeView.setVisibility(View.VISIBLE);
				ShopUtil.setShopGrade(ShopUtil.TAOBAO, similarInfo.gradeNum, shopGradeView);
			}else{
				platformLogoIV.setVisibility(View.VISIBLE);
				ImgDownloadHelper.loadImageForSrc("babysnap", similarInfo.platformLogo, platformLogoIV,
						R.drawable.mlg_gradient_default_pic, new ImgFilterInterface() {
					
					@Override
					public Bitmap fillterBitmap(Bitmap bmp) {
						// Marks the logo bitmap as 320 dpi so Android scales it against the screen
						// density when drawing.
						bmp.setDensity(320);
						return bmp;
					}
				});
			}
			
			TextView price = (TextView) convertView
					.findViewById(R.id.baby_similar_price);
			TextView priceCompareRight = (TextView) convertView.findViewById(R.id.baby_similar_price_compare_right);
			// 商品价格
			price.setText("￥" + PriceUtil.getPriceString(similarInfo.price));
			

			// A row whose price is not numeric throws here while the list is drawn.
			float itemPrice = Float.parseFloat(similarInfo.price.trim());

			ImageView icon = (ImageView) convertView.findViewById(R.id.baby_similar_icon);
			
			// In both unequal branches the larger price is passed first. For example, item 15
			// against current 12 gets the higher icon and color with getPriceDeltaString(15, 12).
			if(itemPrice > currentPrice){
				priceCompareRight.setText("￥" + PriceUtil.getPriceDeltaString(itemPrice, currentPrice));
				priceCompareRight.setTextColor(getResources().getColor(R.color.mlg_price_gui));
				//价格比较 
				icon.setImageResource(R.drawable.mlg_icon_gui);
			}else if(itemPrice < currentPrice){
				priceCompareRight.setText("￥" + PriceUtil.getPriceDeltaString(currentPrice, itemPrice));
				priceCompareRight.setTextColor(getResources().getColor(R.color.mlg_title_color));
				icon.setImageResource(R.drawable.mlg_icon_sheng);
			}else{
				// At equal prices, the current price itself is shown instead of a zero difference.
				priceCompareRight.setText("￥" + PriceUtil.getPriceString(currentPrice));
				priceCompareRight.setTextColor(getResources().getColor(R.color.mlg_title_color));
				icon.setImageResource(R.drawable.mlg_icon_tong);
			}
			
			return convertView;
		}
	}

}
