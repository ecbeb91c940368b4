/*
 * Shows recommended items in a ListView sized to fit all its rows, and opens BabyClusterActivity
 * for the tapped item. The row height is measured once into the static ITEM_HEIGHT, and the list
 * height is set in the constructor before the adapter is attached. onDestroyView empties the
 * adapter and drops the list.
 */
package com.elvevik.fenvolin.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvevik.fenvolin.adapter.XGTJAdapter;
import com.elvevik.fenvolin.request.BabyDetailXGTJRequest;
import com.elvevik.star.BabyClusterActivity;
import com.fenvolin.star.R;

import java.util.List;

public class BabydetailRecommendView extends LinearLayout implements AdapterView.OnItemClickListener {
	/**
	 * Shared by all instances: the first view that measures a row fixes the height used by every
	 * later instance.
	 */
	public static int ITEM_HEIGHT = 0;
	private ListView mListView;
	private XGTJAdapter mAdapter;

	public BabydetailRecommendView(Context context, List<BabyDetailXGTJRequest.XGTJ> xgtjList) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.mlg_babydetail_recommend, this);
		mListView = (ListView) viewGroup.findViewById(R.id.listview);
		mAdapter = new XGTJAdapter(getContext(), xgtjList);
		setListViewHeightBasedOnChildren();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Sends the item's id and name. The two flags reuse an existing BabyClusterActivity at the
		// top of the stack.
		BabyDetailXGTJRequest.XGTJ xgtj = (BabyDetailXGTJRequest.XGTJ) mAdapter.getItem(position);
		Intent intent = new Intent(getContext(), BabyClusterActivity.class);
		intent.putExtra("guessid", xgtj.id);
		intent.putExtra("guessname", xgtj.name);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getContext().startActivity(intent);

	}

	/**
	 * Sets the list height to row height times row count, so every row shows without scrolling.
	 * measure(0, 0) passes unspecified specs, which gives the row's natural height. Example: 4
	 * items at 90 px give 360 px. An empty or missing adapter leaves the inflated height.
	 */
	private void setListViewHeightBasedOnChildren() {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}

		if (ITEM_HEIGHT == 0) {
			View listItem = mAdapter.getView(0, null, mListView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			ITEM_HEIGHT = listItem.getMeasuredHeight(); // 记录单个子项的高度
		}

		int totalHeight = ITEM_HEIGHT * mAdapter.getCount();
		ViewGroup.LayoutParams params = mListView.getLayoutParams();
		params.height = totalHeight;

		mListView.setLayoutParams(params);
	}

	public void onDestroyView() {
		mAdapter.removeAllData();
		mListView.setAdapter(null);
		mListView = null;
	}
}
