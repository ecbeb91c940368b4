/*
 * Star page: a header with the star's photo, description and two web links sits above a product
 * grid paged by start/limit, 50 per request. loadData sends a BabyClusterRequest with name, limit
 * and start = mStart for both refresh and load-more. onSuccess appends items, fills the header
 * from converItem when present, and advances mStart. Empty-state handling is split: an empty first
 * page shows the no-data view, and a failure while the adapter is empty shows the error view with
 * retry; other failures toast. onClick opens WebViewActivity on a search URL built from the star
 * name.
 */
package com.elvevik.star;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvevik.fenvolin.adapter.DefaultPictureWallAdapter;
import com.elvevik.fenvolin.cache.ImgDownloadHelper;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.request.BabyClusterRequest;
import com.elvevik.fenvolin.request.ResponseError;
import com.elvevik.fenvolin.view.LoadingInfoView;
import com.elvevik.fenvolin.view.StaggeredGridView;
import com.fenvolin.star.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 明星主页：明星图片与介绍，以及该明星的商品瀑布流，按start/limit分页
 */
public class StarMainPageActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, StaggeredGridView.OnLoadMoreListener, LoadingInfoView.RefreshListener {
    private static final int LIMIT = 50;
    private static final int MESSAGE_LOADMORE = 100;
    private static final int MESSAGE_LOADREFRESH = 101;
    private static final String TIEBA_URL = "http://tieba.baidu.com/f?kw=";
    private static final String BAIKE_URL = "http://baike.baidu.com/search?word=";
    private String mStarName;
    private StaggeredGridView mPhotoView;
    private LoadingInfoView mLoadingInfoView;
    private DefaultPictureWallAdapter mAdapter;
    private ViewGroup mHeader;
    /**
     * Next start offset; it only grows because onSuccess takes the maximum, e.g. mStart 50 with
     * maxPosition 100 becomes 100, but a maxPosition of 30 leaves it at 50.
     */
    private int mStart = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.star_mainpage);
        mStarName = getIntent().getStringExtra("starName");
        ((TextView) findViewById(R.id.title)).setText(mStarName);
        mPhotoView = (StaggeredGridView) findViewById(R.id.photoview);
        mLoadingInfoView = (LoadingInfoView) findViewById(R.id.loadinginfoview);
        mPhotoView.setPullRefreshEnable(false);
        // Inflated with no parent, so the layout root's size attributes are dropped; the header
        // container's addView gives it default vertical-LinearLayout params instead.
        mHeader = (ViewGroup) mInflater.inflate(R.layout.mainpage_header, null);
        mHeader.findViewById(R.id.tieba).setOnClickListener(this);
        mHeader.findViewById(R.id.baike).setOnClickListener(this);
        // The header is added before any data arrives, so it sits above the grid from the first
        // frame and is filled in later.
        mPhotoView.addHeaderView(mHeader);
        mAdapter = new DefaultPictureWallAdapter(this, new ArrayList<ProductInfo>());
        mAdapter.setSupportTimestamp(false);
        mPhotoView.setAdapter(mAdapter);
        mPhotoView.setOnItemClickListener(this);
        mPhotoView.setOnLoadMoreListener(this);
        mLoadingInfoView.setRefreshListener(this);
        findViewById(R.id.back).setOnClickListener(mBackListener);
        loadData(MESSAGE_LOADREFRESH);
    }

    private void loadData(int type) {
        if (mAdapter.getCount() == 0) {
            mLoadingInfoView.setVisibility(View.VISIBLE);
            mPhotoView.setVisibility(View.GONE);
            mLoadingInfoView.showLoading();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", mStarName);
        params.put("limit", String.valueOf(LIMIT));
        // Also sent on refresh, so a retry after an error resumes from mStart, which is 0 only
        // before the first success.
        params.put("start", String.valueOf(mStart));
        Message message = mRequestHandler.obtainMessage(type);
        sendRequest(new BabyClusterRequest(this, params, message));
    }

    @Override
    protected void onSuccess(int what, Object response) {
        BabyClusterRequest.ClusterContent content = (BabyClusterRequest.ClusterContent) response;
        // Only an empty refresh shows the no-data view; an empty load-more falls through to the
        // paging-end handling.
        if (what == MESSAGE_LOADREFRESH && content.photoList.size() == 0) {
            mPhotoView.setVisibility(View.GONE);
            mLoadingInfoView.setVisibility(View.VISIBLE);
            mLoadingInfoView.showNoData();
            return;
        }
        mLoadingInfoView.setVisibility(View.GONE);
        mPhotoView.setVisibility(View.VISIBLE);
        // Filled from any response that carries a cover item, using its image URL and entry_param
        // as the description.
        if (content.converItem != null) {
            ImgDownloadHelper.loadImageForSrc("constants", content.converItem.imgUrl,
                    (ImageView) mHeader.findViewById(R.id.photoiv), R.drawable.picwall_default);
            ((TextView) mHeader.findViewById(R.id.description)).setText(content.converItem.entry_param);
        }
        if (what == MESSAGE_LOADMORE) {
            mPhotoView.stopLoadMore();
            // An empty load-more page turns load-more off and hides the footer, ending paging.
            if (content.photoList.size() == 0) {
                mPhotoView.setPullLoadEnable(false);
            }
        }
        mAdapter.appendData(content.photoList);
        // Uses maxPosition from the server rather than adding the page size, so a short page still
        // yields the right next start.
        mStart = Math.max(content.maxPosition, mStart);
    }

    @Override
    protected void onFail(int what, ResponseError error) {
        if (what == MESSAGE_LOADMORE) {
            mPhotoView.stopLoadMore();
        }
        // With an empty grid, show the full-screen error with retry; otherwise keep what is loaded
        // and just toast.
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
        intent.putExtra("data", (ProductInfo) mAdapter.getItem(position));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Only the tieba and baike views register this listener, so any id other than tieba means
        // baike.
        String base = v.getId() == R.id.tieba ? TIEBA_URL : BAIKE_URL;
        Intent intent = new Intent(this, WebViewActivity.class);
        // Uri.encode percent-encodes the name, e.g. a space becomes %20 and Chinese characters
        // become their UTF-8 percent escapes.
        intent.putExtra("url", base + Uri.encode(mStarName));
        intent.putExtra("title", mStarName);
        startActivity(intent);
    }
}
