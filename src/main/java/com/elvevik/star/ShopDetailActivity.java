/*
 * Shows a shop's products in a StaggeredGridView under a shop-info header, paging by timestamp ten
 * items at a time. loadData builds a ShopDetailRequest with subappname, refer and limit, adding
 * the previous page's mMinTimeStamp on load-more. onSuccess and onFail branch on what, which
 * loadData sets as the request message's type. The full-screen LoadingInfoView is used only while
 * the grid is empty; once items exist, failures show a toast instead.
 */
package com.elvevik.star;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elvevik.fenvolin.adapter.ShopProductPictureWallAdapter;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.request.ResponseError;
import com.elvevik.fenvolin.request.ShopDetailRequest;
import com.elvevik.fenvolin.view.LoadingInfoView;
import com.elvevik.fenvolin.view.ShopDetailView;
import com.elvevik.fenvolin.view.StaggeredGridView;
import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 店铺详情：店铺信息头部与店铺商品瀑布流，按时间戳分页
 */
public class ShopDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        StaggeredGridView.OnLoadMoreListener, LoadingInfoView.RefreshListener {
    private static final int LIMIT = 10;
    private static final int MESSAGE_LOADMORE = 100;
    private static final int MESSAGE_LOADREFRESH = 101;
    private StaggeredGridView mPhotoView;
    private LoadingInfoView mLoadingInfoView;
    private ShopProductPictureWallAdapter mAdapter;
    private ShopDetailView mShopDetailView;
    private String mSubAppName;
    private String mRefer;
    // 上一页最后一个商品的时间，用于加载更多
    private long mMinTimeStamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlg_shop_detail);
        mSubAppName = getIntent().getStringExtra("subappname");
        mRefer = getIntent().getStringExtra("refer");
        mPhotoView = (StaggeredGridView) findViewById(R.id.photoWallView);
        mLoadingInfoView = (LoadingInfoView) findViewById(R.id.loadinginfoview);
        // Pull-to-refresh is off, so refresh only comes through the LoadingInfoView retry, whose
        // onRefresh reloads.
        mPhotoView.setPullRefreshEnable(false);
        mAdapter = new ShopProductPictureWallAdapter(this, new ArrayList<ProductInfo>());
        mPhotoView.setAdapter(mAdapter);
        mPhotoView.setOnItemClickListener(this);
        mPhotoView.setOnLoadMoreListener(this);
        mLoadingInfoView.setRefreshListener(this);
        findViewById(R.id.back).setOnClickListener(mBackListener);
        loadData(MESSAGE_LOADREFRESH);
    }

    private void loadData(int type) {
        // The loading screen replaces the grid only when nothing is shown yet; otherwise the grid
        // stays and the footer shows progress.
        if (mAdapter.getCount() == 0) {
            mLoadingInfoView.setVisibility(View.VISIBLE);
            mPhotoView.setVisibility(View.GONE);
            mLoadingInfoView.showLoading();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("subappname", mSubAppName);
        params.put("refer", mRefer);
        params.put("limit", String.valueOf(LIMIT));
        // Refresh requests omit the timestamp so the server starts from its first page.
        if (type == MESSAGE_LOADMORE) {
            params.put("timestamp", String.valueOf(mMinTimeStamp));
        }
        Message message = mRequestHandler.obtainMessage(type);
        sendRequest(new ShopDetailRequest(this, params, message));
    }

    @Override
    protected void onSuccess(int what, Object response) {
        ShopDetailRequest.ShopInfo shopInfo = (ShopDetailRequest.ShopInfo) response;
        mLoadingInfoView.setVisibility(View.GONE);
        mPhotoView.setVisibility(View.VISIBLE);
        // The header is built once from the first response; later pages do not update the shop
        // info.
        if (mShopDetailView == null) {
            mShopDetailView = new ShopDetailView(this, shopInfo);
            mPhotoView.addHeaderView(mShopDetailView);
        }
        // Only load-more put the grid into its loading state, so only load-more needs to reset it.
        if (what == MESSAGE_LOADMORE) {
            mPhotoView.stopLoadMore();
        }
        // An empty page from either load type turns load-more off and hides the footer, ending
        // paging; the stored timestamp is kept.
        if (shopInfo.photoList.size() == 0) {
            mPhotoView.setPullLoadEnable(false);
        } else {
            // Refresh also appends; the retry that triggers it is only visible while the adapter
            // is empty.
            mAdapter.appendData(shopInfo.photoList);
            mMinTimeStamp = shopInfo.minTimeStamp;
        }
    }

    @Override
    protected void onFail(int what, ResponseError error) {
        if (what == MESSAGE_LOADMORE) {
            mPhotoView.stopLoadMore();
        }
        // With an empty grid, show the full-screen error with retry; otherwise keep the loaded
        // items and just toast.
        if (mAdapter.getCount() == 0) {
            mPhotoView.setVisibility(View.GONE);
            mLoadingInfoView.setVisibility(View.VISIBLE);
            mLoadingInfoView.showError(true);
        } else {
            Toast.makeText(this, "内容加载失败，请检查网络后再试", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() {
        loadData(MESSAGE_LOADREFRESH);
    }

    @Override
    public void onLoadMore() {
        loadData(MESSAGE_LOADMORE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, BabyDetailActivity.class);
        // The cast picks a Serializable or Parcelable putExtra overload, the only object types
        // putExtra accepts.
        intent.putExtra("data", (ProductInfo) mAdapter.getItem(position));
        startActivity(intent);
    }
}
