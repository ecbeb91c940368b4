/*
 * Switches one container between a loading panel and a message panel used for errors and empty
 * results. showLoading shows the first panel and hides the second. showMessage, which showError
 * and showNoData call, does the reverse and resets the tip image. When showError is called as
 * clickable, taps on the error panel call the RefreshListener set by setRefreshListener.
 */
package com.elvevik.fenvolin.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvolin.star.R;

public class LoadingInfoView extends LinearLayout implements View.OnClickListener
{

	private LayoutInflater mInflater;

	private ViewGroup mLoadingView;
	private ViewGroup mErrorInfoView;
	private ImageView mTipView;
	private TextView mLoadingText = null;
	private TextView mMessageView;
	private RefreshListener mListener;

	public interface RefreshListener
	{
		void onRefresh();
	}

	public LoadingInfoView(Context context)
	{
		this(context, null);
	}

	public LoadingInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mInflater = LayoutInflater.from(getContext());
		mInflater.inflate(R.layout.kd_errorview, this);

		mLoadingView = (ViewGroup) findViewById(R.id.loadingparent);
		mErrorInfoView = (ViewGroup) findViewById(R.id.errorparent);
		mMessageView = (TextView) findViewById(R.id.message);
		mTipView = (ImageView) findViewById(R.id.tipview);
		mLoadingText = (TextView) findViewById(R.id.loadtv);
	}

	/**
	 * showMessage resets this image to kd_tip, so call this after a message is shown for the
	 * custom image to stay.
	 */
	public void setTipImage(int id) {
		mTipView.setImageResource(id);
	}

	public void showLoading()
	{
		showLoading("");
	}

	/**
	 * An empty or null tip leaves the current loading text unchanged.
	 */
	public void showLoading(String tip)
	{
		mLoadingView.setVisibility(View.VISIBLE);
		mErrorInfoView.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(tip)) {
			mLoadingText.setText(tip);
		}
	}

	public void showError() {
		showError(false);
	}

	/**
	 * Only the first msg is used. When it is missing or empty, a default text is chosen by
	 * clickable. The click listener is added only when clickable is true.
	 */
	public void showError(boolean clickable, String... msg) {
		String tip = null;
		if (msg != null && msg.length > 0) {
			tip = msg[0];
		}
		if (!TextUtils.isEmpty(tip)) {
			showMessage(tip);
		} else {
			showMessage(clickable ? "内容加载失败\n点击页面重新加载" : "加载数据失败,请稍候再试");
		}
		if (clickable) mErrorInfoView.setOnClickListener(this);
	}

	public void showNoData() {
		showMessage("什么数据都木有呢");
	}

	public void showNoData(String tip) {
		showMessage(tip.trim());
	}

	public void showMessage(String message)
	{
		mLoadingView.setVisibility(View.GONE);
		mErrorInfoView.setVisibility(View.VISIBLE);

		mMessageView.setText(message);
		mTipView.setImageResource(R.drawable.kd_tip);
	}

	public void setRefreshListener(RefreshListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onClick(View view) {
		// Taps do nothing until a listener has been set.
		if (mListener != null) mListener.onRefresh();
	}

}
