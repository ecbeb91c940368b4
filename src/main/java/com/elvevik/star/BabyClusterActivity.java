/*
 * Shows a cluster of products in a staggered picture grid, with the cluster's id and name taken
 * from the launching intent. Products are fetched 50 at a time by BabyClusterRequest. A refresh
 * restarts from offset 0 and replaces the grid, while a load-more appends a page from the current
 * offset. Results come back through onSuccess or onFail keyed by message type, and these switch
 * between the grid and the loading, empty or error view. LoadMoreHandler can trigger an extra
 * load-more, or store a position that onResume scrolls to.
 */
package com.elvevik.star;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvevik.fenvolin.adapter.DefaultPictureWallAdapter;
import com.elvevik.fenvolin.model.ProductInfo;
import com.elvevik.fenvolin.net.Response;
import com.elvevik.fenvolin.request.BabyClusterRequest;
import com.elvevik.fenvolin.request.ResponseError;
import com.elvevik.fenvolin.view.LoadingInfoView;
import com.elvevik.fenvolin.view.StaggeredGridView;
import com.fenvolin.star.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BabyClusterActivity extends BaseActivity implements AdapterView.OnItemClickListener, 
StaggeredGridView.OnLoadMoreListener, StaggeredGridView.OnRefreshListener, LoadingInfoView.RefreshListener {
    
    /**
     * Page size, sent as the "limit" parameter of every request.
     */
    private static final int LIMIT = 50;
    
    private static final int MESSAGE_LOADMORE         = 100;
    private static final int MESSAGE_LOADREFRESH     = 101;
    
    private Handler mLoadMoreHandler;
    private DefaultPictureWallAdapter mAdapter;
    
    private String mClusterName;
    private String mClusterID;
    
    private StaggeredGridView mPhotoView;
    private LoadingInfoView mLoadingInfoView;
    
    /**
     * Offset sent as "start"; reset to 0 on refresh and advanced from each response's maxPosition.
     */
    private int mStart = 0;
    
    //上报引来源
    private String mClusterRefer;
    /**
     * Grid position to restore on the next resume; values of 0 or below mean none.
     */
    private int mOriginalPosition = -1;
    
    public BabyClusterActivity() {
        super();
        // The handler holds the activity only weakly, so a queued message does not keep a
        // destroyed activity reachable.
        mLoadMoreHandler = new LoadMoreHandler(this);
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlg_baby_cluster);
        
        initComponent();
        initParams(getIntent());
        loadData(MESSAGE_LOADREFRESH);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Position 0 is never scrolled to, and the stored value is cleared so the scroll happens
        // once.
        if (mOriginalPosition > 0) {
            mPhotoView.scrollToPosition(mOriginalPosition);
            mOriginalPosition = -1;
        }
    }
    
    private void initComponent() {
        mPhotoView = (StaggeredGridView) findViewById(R.id.photoview);
        mLoadingInfoView = (LoadingInfoView) findViewById(R.id.loadinginfoview);
        
        mPhotoView.setPullRefreshEnable(false);
        
        mAdapter = new DefaultPictureWallAdapter(this, new ArrayList<ProductInfo>());
        mPhotoView.setAdapter(mAdapter);
        mPhotoView.setOnItemClickListener(this);
        
        //添加拉动加载
        mPhotoView.setOnRefreshListener(this);
        mPhotoView.setOnLoadMoreListener(this);
        
        mLoadingInfoView.setRefreshListener(this);
        
        findViewById(R.id.back).setOnClickListener(mBackListener);
    }
    
    private void initParams(Intent intent) {
        // Both extras may be absent; the title then keeps its layout text, and the null values
        // still go into the request parameters.
        mClusterID = intent.getStringExtra("guessid");
        mClusterName = intent.getStringExtra("guessname");
        
        TextView titleTV = (TextView) findViewById(R.id.title);
        if (!TextUtils.isEmpty(mClusterName)) {
            titleTV.setText(mClusterName);
        }
    }
    
    private void loadData(int messageType) {
        loadData(messageType, null);
    }
    
    private void loadData(int messageType, Object data) {
        // The full-screen spinner replaces the grid only when nothing is shown yet or on a
        // refresh, so a load-more under existing items keeps them visible.
        if (mAdapter.getCount() == 0 || messageType == MESSAGE_LOADREFRESH) {
            showLoading();
        }
        
        if (messageType == MESSAGE_LOADREFRESH) {
            mStart = 0;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("limit", String.valueOf(LIMIT));
        params.put("start", mStart + "");
        params.put("name", mClusterName);
        params.put("id", mClusterID);
        
        // The refer parameter is sent only when non-empty.
        if (!TextUtils.isEmpty(mClusterRefer)) {
            params.put("refer", mClusterRefer);
        }
        
        // The request carries a message whose what is the message type and whose obj is the
        // caller's data.
        Message message = mRequestHandler.obtainMessage(messageType);
        message.obj = data;
        BabyClusterRequest request = new BabyClusterRequest(this, params, message);
        sendRequest(request);
    }
    
    @Override
    protected void onSuccess(int messageType, Object response) {
        BabyClusterRequest.ClusterContent clusterContent = (BabyClusterRequest.ClusterContent) response;
        mLoadingInfoView.setVisibility(View.GONE);
        mPhotoView.setVisibility(View.VISIBLE);
        
        // An empty first page shows the no-data view instead of touching the grid.
        if (messageType == MESSAGE_LOADREFRESH &&
                (clusterContent.photoList == null || clusterContent.photoList.size() == 0)) {
            showNoData();
        } else {
            if (messageType == MESSAGE_LOADREFRESH) {
                mPhotoView.stopRefresh();
                mPhotoView.scrollTo(0, 0);
            }  else if (messageType == MESSAGE_LOADMORE) {
                mPhotoView.stopLoadMore();
                
                // An empty load-more page means the end was reached, so pull-to-load is turned
                // off.
                if (clusterContent.photoList == null || clusterContent.photoList.size() == 0) {
                    mPhotoView.setPullLoadEnable(false);
                }
            }
            
            if (mAdapter != null && messageType == MESSAGE_LOADREFRESH) {
                mAdapter.removeAllData();
            }
            
            mAdapter.appendData(clusterContent.photoList);
            
            // The offset only moves forward: with mStart 50 and maxPosition 100 it becomes 100,
            // but a response reporting 0 leaves it at 50.
            mStart = Math.max(clusterContent.maxPosition, mStart);
        }
    }

    
    @Override
    protected void onFail(int messageType, ResponseError error) {
        // Only the indicator belonging to the failed request type is stopped.
        if (messageType == MESSAGE_LOADREFRESH) {
            mPhotoView.stopRefresh();
        } else if (messageType == MESSAGE_LOADMORE) {
            mPhotoView.stopLoadMore();
        }
        // With nothing on screen, the error view with its retry replaces the grid. With items
        // already shown, they stay and only a toast is raised, and only for server errors and
        // lost connections.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            mPhotoView.setVisibility(View.GONE);
            mLoadingInfoView.setVisibility(View.VISIBLE);
            mLoadingInfoView.showError(true);
        } else {
            if (error.getErrorCode() == Response.RESPONSE_STATUS_UNCONNECTION 
                    || error.getErrorCode() == Response.RESPONSE_STATUS_SERVERERROR) {
                Toast.makeText(this, "内容加载失败，请检查网络后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private void showNoData() {
        mPhotoView.setVisibility(View.GONE);
        mLoadingInfoView.setVisibility(View.VISIBLE);
        mLoadingInfoView.showNoData();
    }
    
    private void showLoading() {
        mLoadingInfoView.setVisibility(View.VISIBLE);
        mPhotoView.setVisibility(View.GONE);
        mLoadingInfoView.showLoading();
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
        // The tapped ProductInfo is passed as the "data" extra, which BabyDetailActivity forwards
        // to its fragment.
        intent.putExtra("data", (ProductInfo) mAdapter.getItem(position));
        startActivity(intent);
    }
    
    /**
     * Acts on messages only while the activity is still reachable.
     */
    private static class LoadMoreHandler extends Handler {
        
        private WeakReference<BabyClusterActivity> weakActivity;
        
        public LoadMoreHandler(BabyClusterActivity activity){
            weakActivity = new WeakReference<BabyClusterActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if(weakActivity.get() != null){
                if (msg.what == MESSAGE_LOADREFRESH) {
                    // A refresh message starts a load-more from the current offset, carrying the
                    // message's obj as request data.
                    weakActivity.get().loadData(MESSAGE_LOADMORE, msg.obj);
                } else if (msg.what == MESSAGE_LOADMORE) {
                    // The position travels in arg1 and is applied in onResume.
                    weakActivity.get().mOriginalPosition = msg.arg1;
                }
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is emptied and detached so the grid drops its references to the items.
        mAdapter.removeAllData();
        mPhotoView.setAdapter(null);
    }

}
