/*
 * Shared base for the app's screens: onCreate drops the title bar, routes volume keys to music
 * playback, registers for the app-wide exit broadcast and records the incoming "lastPath" extra,
 * while onDestroy undoes the registration and cancels this screen's image tasks.
 * setContentView(int) wraps every layout in a BackGestureView with a bottom-aligned pop-up layer,
 * so a back swipe finishes the screen unless supportGesture says otherwise. Network replies arrive
 * through mRequestHandler, which forwards them to the overridable onSuccess and onFail only while
 * the screen is alive. A static counter tracks how many instances have been created and not yet
 * destroyed.
 */
package com.elvevik.star;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.elvevik.fenvolin.cache.CacheFactory;
import com.elvevik.fenvolin.cache.ImgDownloadHelper;
import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.request.AbsBusinessRequest;
import com.elvevik.fenvolin.request.RequestHandler;
import com.elvevik.fenvolin.request.ResponseError;
import com.elvevik.fenvolin.util.AppUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends FragmentActivity implements BackGestureView.OnGestureActionListener{
    public static final String TAG_JUMP_FROM_PUSH_OR_WEB = "jump_from_push_or_web";
    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
    protected static final ILogger logger = LoggerFactory.getLogger("elvevik");

    /**
     * Raised in onCreate and lowered in onDestroy, so it counts instances between those two calls;
     * getActivityCount reads it.
     */
    private static int ACTIVITY_COUNT = 0;
    protected LayoutInflater mInflater = null;
    protected Resources mResources = null;

    /**
     * Set to true in onStart; isActive reports it to callers.
     */
    private boolean mActive = false;
    // 子activity注册该handler，用于接收网络请求后的返回值
    protected Handler mRequestHandler = new ActivityRequestHandler(this);
    /**
     * Bottom-aligned layer stacked above the content, created in setContentView(int); its children
     * are removed in every onPause.
     */
    private ViewGroup mPopRootView;
    protected View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private String mCurrentPath;
    private String mLastPath;
    /**
     * Finishes this screen when AppUtil.ACTION_EXIT_APP arrives, so one local broadcast closes
     * every BaseActivity that registered in onCreate and is not yet destroyed.
     */
    private BroadcastReceiver mBaseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AppUtil.ACTION_EXIT_APP.equals(action)) {
                finish();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subclasses must call this before their own setContentView, because requestWindowFeature
        // below only takes effect before content is added.
        super.onCreate(savedInstanceState);
        // 取消标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mInflater = LayoutInflater.from(this);
        mResources = getResources();
        IntentFilter itf = new IntentFilter();
        itf.addAction(AppUtil.ACTION_EXIT_APP);
        itf.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the LocalBroadcastManager from AppUtil; onDestroy unregisters from the
        // same manager, so the two calls stay paired.
        getLocalBroadcastManager().registerReceiver(mBaseReceiver, itf);
        
        String lastpath = getIntent().getStringExtra("lastPath");
        // A null or empty extra leaves mLastPath unchanged, which is null on a new screen.
        if(!TextUtils.isEmpty(lastpath)){
            setLastPath(lastpath);
        }
        ACTIVITY_COUNT++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void setContentView(int layoutResID) {
        // The layout's root must be a ViewGroup or this cast throws. The layout fills the gesture
        // view, and the pop layer added after it is drawn above it at the bottom.
        ViewGroup v = (ViewGroup) LayoutInflater.from(this)
                .inflate(layoutResID, null);
        BackGestureView gestureView = new BackGestureView(this);
        gestureView.addView(v, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPopRootView = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        gestureView.addView(mPopRootView, lp);
        // Without the listener the wrapper still holds the layout, but swipes cause no back
        // navigation.
        if (supportGesture()) {
            gestureView.setGestureBackListener(this);
        }
        // Resolves to the View overload, not this method, so there is no recursion.
        setContentView(gestureView);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch resets the shared back-press counter kept in AppUtil before the event is
        // dispatched.
        AppUtil.BACK_COUNT = 0;
        return super.dispatchTouchEvent(ev);
    }

    public boolean isActive() {
        return mActive;
    }

    protected void adjustPopViewLocation(ViewGroup popRootView) {
    //child can optimize in here
    }
    @Override
    protected void onStart() {
        mActive = true;
        super.onStart();
    }

    /**
     * 是否展示新手引导,默认为展示，子类可以进行重载，根据需求进行更改
     */
    protected boolean shouldShowNewGuide() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Each time the screen leaves the foreground, memory caches are cleared, the cache is
        // flushed and any pop-ups in mPopRootView are dropped.
        CacheFactory.clearMemoryCaches();
        CacheFactory.flushCache();
        removeAllPopView();
    }

    private void removeAllPopView() {
        if (mPopRootView != null) {
            mPopRootView.removeAllViews();
        }
    }
    /**
     * 收到路径后将其记为当前路径
     *
     * @param currentPath
     */
    protected void onReceivePath(int type, final String currentPath) {
        // Null or empty paths are ignored, keeping the previous current path.
        if (!TextUtils.isEmpty(currentPath)) {
            setCurrentPath(currentPath);
            logger.d("receive path：" + currentPath + " " + getClass().toString());
        }
    }

    protected LocalBroadcastManager getLocalBroadcastManager() {
        return AppUtil.getLocalBroadcastManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getLocalBroadcastManager().unregisterReceiver(mBaseReceiver);
        ImgDownloadHelper.cancelImgTasks(this);
        --ACTIVITY_COUNT;
    }

    protected void onSuccess(int what, Object response){
        //子类联网请求成功后，回调此方法
        
    }
    protected void onFail(int what, ResponseError error){
        //子类联网请求失败后，回调此方法
        
    }
    /**
     * Holds the activity only weakly, so a reply arriving after the screen is gone does not keep
     * it in memory; replies for a collected or finishing activity are dropped with no callback.
     */
    private static class ActivityRequestHandler extends RequestHandler {
        private WeakReference<BaseActivity> weakActivity;

        public ActivityRequestHandler(BaseActivity activity) {
            this.weakActivity = new WeakReference<BaseActivity>(activity);
        }

        @Override
        protected void onSuccess(int what, Object response) {
            if (weakActivity.get() == null || weakActivity.get().isFinishing()) {
                return;
            } else {
                weakActivity.get().onSuccess(what, response);
            }
        }

        @Override
        protected void onFail(int what, ResponseError error) {
            if (weakActivity.get() == null || weakActivity.get().isFinishing()) {
                return;
            } else {
                weakActivity.get().onFail(what, error);
            }
        }
    }
    public static int getActivityCount() {
        return ACTIVITY_COUNT;
    }
    public void sendRequest(AbsBusinessRequest request){
        // A null request is ignored.
        if(request != null){
            request.execute();
        }
        
    }
    /**
     * Subclasses return false to keep the gesture wrapper but ignore back swipes.
     */
    public boolean supportGesture() {
        return true;
    }

    @Override
    public void onGestureForward() {
        //not support forward
        
    }
    @Override
    public void onGestureBack() {
        finish();
        
    }
    @Override
    public boolean canBack(MotionEvent ev) {
        return true;
    }
    @Override
    public boolean canForward(MotionEvent ev) {
        return false;
    }

    public String getCurrentPath() {
        return mCurrentPath;
    }
    public void setCurrentPath(String mCurrentPath) {
        this.mCurrentPath = mCurrentPath;
    }
    public String getLastPath() {
        return mLastPath;
    }
    public void setLastPath(String mLastPath) {
        this.mLastPath = mLastPath;
    }

}
