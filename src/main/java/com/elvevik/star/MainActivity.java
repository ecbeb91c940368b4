/*
 * Home screen showing a paged wall of recommended products in a StaggeredGridView, with a header
 * and a search button that both open SearchActivity. loadData sends a GetRecommendRequest for the
 * current page; the reply comes back through the base request handler as onSuccess or onFail, with
 * the message code telling a refresh from a load-more. mPage advances only on success, so a retry
 * after a failure asks for the same page again. Tapping an item opens BabyDetailActivity with that
 * product, and the back key opens the exit dialog instead of closing the screen.
 */
package com.elvevik.star;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elvevik.fenvolin.adapter.DefaultPictureWallAdapter;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.net.Response;
import com.elvevik.fenvolin.request.AbsBusinessRequest;
import com.elvevik.fenvolin.request.GetRecommendRequest;
import com.elvevik.fenvolin.request.ResponseError;
import com.elvevik.fenvolin.util.AppUtil;
import com.elvevik.fenvolin.view.LoadingInfoView;
import com.elvevik.fenvolin.view.StaggeredGridView;
import com.fenvolin.star.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener , StaggeredGridView.OnLoadMoreListener , StaggeredGridView.OnRefreshListener , LoadingInfoView.RefreshListener{
    /**
     * Page size sent with every request.
     */
    private static final int LIMIT = 30;
    /**
     * Message codes that come back as the what argument, so each reply can be matched to the kind
     * of load that asked for it.
     */
    private static final int MESSAGE_LOADMORE = 100;
    private static final int MESSAGE_LOADREFRESH = 101;
    private LoadingInfoView mLoadingInfoView;
    private DefaultPictureWallAdapter mAdapter;
    private StaggeredGridView mPhotoView;
    /**
     * Next page to request; starts at 0 and goes up by one after each successful reply.
     */
    private int mPage = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Posted to the main thread's queue, so the update check and online config run after
        // onCreate returns.
        new Handler().post(new Runnable(){
            @Override
            public void run() {
                UmengUpdateAgent.setUpdateOnlyWifi(false);
                UmengUpdateAgent.update(MainActivity.this);
                MobclickAgent.updateOnlineConfig(MainActivity.this);
            }
        });
        findViewById(R.id.search).setOnClickListener(this);
        mPhotoView = (StaggeredGridView) findViewById(R.id.photoview);
        mLoadingInfoView = (LoadingInfoView)findViewById(R.id.loadinginfoview);
        // Only pull-to-load-more is enabled; refreshes come from the first load and from the
        // loading view's retry.
        mPhotoView.setPullRefreshEnable(false);
        mPhotoView.setPullLoadEnable(true);
        ViewGroup header = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.recommend_header, null);
        header.findViewById(R.id.seachparent).setOnClickListener(this);
        mPhotoView.addHeaderView(header);
        mAdapter = new DefaultPictureWallAdapter(this, new ArrayList<ProductInfo>());
        mPhotoView.setAdapter(mAdapter);
        mAdapter.setSupportTimestamp(false);
        mPhotoView.setOnItemClickListener(this);
        mPhotoView.setOnRefreshListener(this);
        mPhotoView.setOnLoadMoreListener(this);
        mLoadingInfoView.setRefreshListener(this);
        // The first load uses the refresh code, and since the wall is empty the loading view shows
        // until the reply.
        loadData(MESSAGE_LOADREFRESH);
    }

    private void loadData(int type) {
        // The loading view replaces the wall only while nothing is shown; later pages load with
        // the wall still visible.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            showLoading();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("limit", Integer.toString(LIMIT));
        params.put("page", String.valueOf(mPage));
        // The message carries the load kind as its what value and is delivered to mRequestHandler,
        // ending in onSuccess or onFail.
        Message message = mRequestHandler.obtainMessage(type);
        AbsBusinessRequest request = new GetRecommendRequest(this, params,
                message);
        request.execute();
    }

    @Override
    protected void onSuccess(int what, Object response) {
        super.onSuccess(what, response);
        mLoadingInfoView.setVisibility(View.GONE);
        mPhotoView.setVisibility(View.VISIBLE);
        List<ProductInfo> infos = (ArrayList<ProductInfo>)response;
        // An empty reply while the wall is empty shows the no-data view and returns before mPage
        // moves.
        if((infos == null || infos.size() == 0) && mAdapter.getCount() == 0){
            showNoData();
            return;
        }
        // The second argument is true only for refresh replies.
        mAdapter.appendData(infos, what == MESSAGE_LOADREFRESH);
        if(what == MESSAGE_LOADREFRESH){
            mPhotoView.stopRefresh();
            mPhotoView.scrollTo(0, 0);
        }else if(what == MESSAGE_LOADMORE){
            mPhotoView.stopLoadMore();
            // An empty load-more reply turns off further load-more pulls.
            if(infos == null || infos.size() == 0){
                mPhotoView.setPullLoadEnable(false);
            }
        }
        // E.g. the first reply, for page 0, sets mPage to 1, so the next load-more asks for page 1
        // with limit 30.
        mPage ++;
    }
    @Override
    protected void onFail(int what, ResponseError error) {
        if(what == MESSAGE_LOADREFRESH){
            mPhotoView.stopRefresh();
        }else if(what == MESSAGE_LOADMORE){
            mPhotoView.stopLoadMore();
        }
        // With nothing on screen a failure replaces the wall with the error view; otherwise the
        // list stays and only server errors and lost connections get a toast.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            showError();
        } else {
            if (error.getErrorCode() == Response.RESPONSE_STATUS_UNCONNECTION || error.getErrorCode() == Response.RESPONSE_STATUS_SERVERERROR) {
                Toast.makeText(MainActivity.this, "内容加载失败，请检查网络后再试", Toast.LENGTH_SHORT).show();
            }
        }
        logger.e("load trend data error");
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        ProductInfo info = (ProductInfo)mAdapter.getItem(position);
        Intent intent = new Intent(this, BabyDetailActivity.class);
        intent.putExtra("data", info);
        startActivity(intent);
    }

    private void showLoading() {
        if (mLoadingInfoView != null) {
            mLoadingInfoView.setVisibility(View.VISIBLE);
            mPhotoView.setVisibility(View.GONE);
            mLoadingInfoView.showLoading();
        }
    }

    private void showError() {
        mLoadingInfoView.setVisibility(View.VISIBLE);
        mPhotoView.setVisibility(View.GONE);
        mLoadingInfoView.showError(true);
    }
    private void showNoData(){
        if(mLoadingInfoView != null){
            mPhotoView.setVisibility(View.GONE);
            mLoadingInfoView.setVisibility(View.VISIBLE);
            mLoadingInfoView.showNoData();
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

    private void switchSearchActivity() {
        Intent i = new Intent(this, SearchActivity.class);
        startActivity(i);
    }
    @Override
    public void onClick(View v) {
        switchSearchActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is consumed here, so it never reaches the default finish; other keys go to the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            AppUtil.showExitDialog(this);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
