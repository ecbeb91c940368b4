/*
 * A ScrollView holding one vertical LinearLayout that stacks a refresh header, a container for
 * caller-supplied header views, a StaggeredGridAdapterView and a load-more footer. Callers set the
 * adapter and listeners. onScrollChanged then drives everything: it forwards each scroll to the
 * grid, fires onRefresh when an upward scroll lands at the top, and fires onLoadMore when the view
 * is within 50 pixels of the bottom. mLoadingMore blocks repeat load-more calls until the caller
 * calls stopLoadMore, while stopRefresh only hides the header. The two enable flags control both
 * visibility and whether the events fire.
 */
package com.elvevik.fenvolin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvolin.star.R;

/**
 * 可滚动的瀑布流：下拉刷新头、头部视图、瀑布流、加载更多尾部，自上而下排列在ScrollView中
 */
public class StaggeredGridView extends ScrollView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    // 距底部多少像素时开始加载更多
    private static final int LOAD_MORE_DISTANCE = 50;

    private LinearLayout mHeaderContainer;
    private LinearLayout mContentView;
    private View mRefreshHeader;
    private View mFooterView;
    private StaggeredGridAdapterView mGridView;
    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable = true;
    /**
     * True from the moment load-more fires until stopLoadMore; while true, no further onLoadMore
     * calls are made.
     */
    private boolean mLoadingMore = false;
    private OnLoadMoreListener mOnLoadMoreListener;
    private OnRefreshListener mOnRefreshListener;

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        mContentView = new LinearLayout(context);
        mContentView.setOrientation(LinearLayout.VERTICAL);
        // Inflated against the content layout without attaching, so the layout's XML size
        // attributes become LinearLayout params; it is then added explicitly.
        mRefreshHeader = inflater.inflate(R.layout.mlg_ios_listview_header, mContentView, false);
        mContentView.addView(mRefreshHeader);
        mHeaderContainer = new LinearLayout(context);
        mHeaderContainer.setOrientation(LinearLayout.VERTICAL);
        mContentView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mGridView = new StaggeredGridAdapterView(context, attrs);
        // Gives the grid a back reference to this scroll view.
        mGridView.mScrollView = this;
        mContentView.addView(mGridView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mFooterView = inflater.inflate(R.layout.mlg_ios_listview_footer, mContentView, false);
        mContentView.addView(mFooterView);
        // The content wraps its height, so it can grow taller than the viewport and scroll; the
        // near-bottom test compares against this height.
        addView(mContentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Starts with the header hidden and, if loading is enabled, the footer showing its idle
        // hint.
        updateHeader(false);
        updateFooter();
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
        // Disabling hides the header even mid-refresh; enabling does not show it until a refresh
        // is next triggered.
        updateHeader(false);
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        updateFooter();
    }

    public void addHeaderView(View view) {
        mHeaderContainer.addView(view);
    }

    public void setAdapter(StaggeredGridAdapter adapter) {
        mGridView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mGridView.setOnItemClickListener(listener);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void stopRefresh() {
        // Only hides the header; no refresh flag exists, so the next upward scroll to the top
        // fires onRefresh again.
        updateHeader(false);
    }

    public void stopLoadMore() {
        mLoadingMore = false;
        updateFooter();
    }

    /**
     * 滚动到指定位置的数据项
     */
    public void scrollToPosition(int position) {
        int offset = mGridView.getOffsetOfPosition(position);
        // A negative offset is treated as not found, and then no scroll happens.
        if (offset >= 0) {
            // The offset is relative to the grid, so the grid's top within the content (below the
            // refresh header and added headers) is added.
            scrollTo(0, mGridView.getTop() + offset);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Forwarded before the trigger checks, so the grid sees every scroll.
        mGridView.performScrollChanged();
        // Fires only when scrolling up lands exactly on 0, e.g. from 30 to 0; a layout pass that
        // stays at 0 without moving does not trigger.
        if (t < oldt && t == 0 && mPullRefreshEnable && mOnRefreshListener != null) {
            updateHeader(true);
            mOnRefreshListener.onRefresh();
        }
        // Example: content 2000 px tall and viewport 800 px, so 800 + t >= 1950 holds once t
        // reaches 1150.
        boolean nearBottom = t + getHeight() >= mContentView.getHeight() - LOAD_MORE_DISTANCE;
        if (nearBottom && mPullLoadEnable && !mLoadingMore && mOnLoadMoreListener != null) {
            // Set before calling the listener, so a scroll event raised during the callback cannot
            // trigger a second load.
            mLoadingMore = true;
            updateFooter();
            mOnLoadMoreListener.onLoadMore();
        }
    }

    private void updateHeader(boolean refreshing) {
        mRefreshHeader.setVisibility(mPullRefreshEnable && refreshing ? View.VISIBLE : View.GONE);
    }

    private void updateFooter() {
        mFooterView.setVisibility(mPullLoadEnable ? View.VISIBLE : View.GONE);
        // The progress bar and the hint text switch together on mLoadingMore, so the footer shows
        // either the spinner with the loading text or just the idle hint.
        mFooterView.findViewById(R.id.ios_listview_footer_progressbar).setVisibility(
                mLoadingMore ? View.VISIBLE : View.GONE);
        ((TextView) mFooterView.findViewById(R.id.ios_listview_footer_hint_textview)).setText(
                mLoadingMore ? "正在加载…" : "查看更多");
    }
}
