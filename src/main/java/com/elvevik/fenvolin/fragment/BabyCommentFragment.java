/*
 * Shows a list of comments passed in through the fragment arguments. When there are none, it hides
 * the list and shows a no-comments message instead. A static adapter turns each comment into a
 * row, filling in a placeholder name and blank text where fields are missing.
 */
package com.elvevik.fenvolin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvevik.fenvolin.model.CommentInfo;
import com.elvevik.fenvolin.view.LoadingInfoView;
import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论fragment
 */
public class BabyCommentFragment extends BaseFragment {
	private ListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mlg_comment_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mListView = (ListView) view.findViewById(R.id.listview);
		LoadingInfoView loadingInfoView = (LoadingInfoView) view
				.findViewById(R.id.loadinginfoview);

		// Expects the comment list under the "comments" argument key. If getArguments() returns
		// null, this line throws.
		List<CommentInfo> commentList = (ArrayList<CommentInfo>) getArguments()
				.getSerializable("comments");

		// The adapter is attached even for a null or empty list, because getCount() reports zero
		// for both.
		CommentAdapter adapter = new CommentAdapter(getActivity(), commentList);
		mListView.setAdapter(adapter);
		// The list is swapped for the message view only on a null or empty list; otherwise the
		// message view keeps its layout visibility.
		if (commentList == null || commentList.size() == 0) {
			mListView.setVisibility(View.GONE);
			loadingInfoView.setVisibility(View.VISIBLE);
			loadingInfoView.showMessage("暂无评论");
		}
	}

	private static class CommentAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<CommentInfo> mData;

		public CommentAdapter(Context context, List<CommentInfo> data) {
			mData = data;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the view asks for no rows.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem() is called only for positions below getCount(), so it is never reached with
			// a null list.
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are reused when the list offers a recycled view. Inflating with a null
				// parent means the row's root layout attributes are not applied from its parent.
				convertView = mInflater.inflate(R.layout.mlg_comment, null);
			}

			CommentInfo commentInfo = mData.get(position);
			TextView textview = (TextView) convertView
					.findViewById(R.id.userTV);
			// An empty user name is shown as a fixed placeholder name.
			textview.setText(TextUtils.isEmpty(commentInfo.getUserName()) ? "匿名"
					: commentInfo.getUserName());
			textview = (TextView) convertView.findViewById(R.id.commentTV);
			String commentContent = commentInfo.getCommentContent();
			// The literal text "null", as well as empty text, is shown as an empty string. The
			// time field below gets the same treatment.
			if (TextUtils.isEmpty(commentContent)
					|| "null".equals(commentContent)) {
				commentContent = "";
			}
			textview.setText(commentContent);
			textview = (TextView) convertView.findViewById(R.id.timeTV);
			String time = commentInfo.getTime();
			if (TextUtils.isEmpty(time) || "null".equals(time)) {
				time = "";
			}
			textview.setText(time);
			return convertView;
		}

	}

}
