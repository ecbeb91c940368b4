/*
 * Builds a vertical header in code. When a price curve is given, it inflates the curve layout,
 * initialises its PriceCurveView at 12sp and fills the highest, current and lowest price labels.
 * It always appends a title TextView afterwards. setNoData finds that title through the fixed id
 * 1000 set in init, so it works with or without a curve.
 */
package com.elvevik.fenvolin.view;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvevik.fenvolin.model.BabyDetailModel;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.util.PriceUtil;
import com.fenvolin.star.R;

public class SimilarCompareHeaderView extends LinearLayout {

	private BabyDetailModel.PriceCurve mPriceCurve;
	private PriceCurveView mPriceCurveView;
	
	public SimilarCompareHeaderView(Context context, BabyDetailModel.PriceCurve priceCurve) {
		super(context);
		mPriceCurve = priceCurve;
		this.setOrientation(VERTICAL);
		init();
	}
	
	private void init(){
		int padding = AppUtil.DensityUtil.dip2px(this.getContext(), 5);
		// Full width and wrap-content height are shared by the inflated block and the title.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		if(mPriceCurve!=null){
			int paddingTop = AppUtil.DensityUtil.dip2px(getContext(), 8);
			// Top and side padding apply only when the curve block is shown; bottom padding stays
			// 0.
			setPadding(padding, paddingTop, padding, 0);
			View view = LayoutInflater.from(getContext()).inflate(R.layout.mlg_similar_compare_top_vg, null);
			mPriceCurveView = (PriceCurveView) view.findViewById(R.id.price_curve);
			mPriceCurveView.init(mPriceCurve, TypedValue.COMPLEX_UNIT_SP, 12.0f);
			
			TextView highestPriceTV = (TextView) view.findViewById(R.id.highest_price);
			TextView currentPriceTV = (TextView) view.findViewById(R.id.current_price);
			TextView lowestPriceTV = (TextView) view.findViewById(R.id.lowest_price);
			
			String highestPrice = "最高:￥" + PriceUtil.getPriceString(mPriceCurve.max);
			String currentPrice = "当前:￥" + PriceUtil.getPriceString(mPriceCurve.currentPrice);
			String lowestPrice = "最低:￥" + PriceUtil.getPriceString(mPriceCurve.min);
			
			// The strings pass through Html.fromHtml, so any markup they carry is rendered rather
			// than shown literally.
			highestPriceTV.setText(Html.fromHtml(highestPrice));
			currentPriceTV.setText(Html.fromHtml(currentPrice));
			lowestPriceTV.setText(Html.fromHtml(lowestPrice));
			
			addView(view, params);
		}
		
		TextView titleTV = new TextView(getContext());
		titleTV.setTextSize(13f);
		titleTV.setId(1000);
		titleTV.setTextColor(getContext().getResources().getColor(R.color.mlg_baby_detail_viewpager_tv_color));
		titleTV.setPadding(padding, padding,padding,0);
		titleTV.setText("同款相似宝贝");
		addView(titleTV,params);
	}
	
	public void setNoData() {
		((TextView)findViewById(1000)).setText("暂无比价商品");
	}
}
