/*
 * Tracks whether a tab fragment is selected and how long it has stayed visible while selected, and
 * carries request results back to subclasses. attachToWindow and detachToWindow flip the selected
 * flag, start or zero the timers, and call the onActive and onDeactive hooks. onPause adds the
 * elapsed interval to the running total and onResume starts a new interval, both only while
 * selected. mRequestHandler forwards the two-argument onSuccess and onFail only while the fragment
 * is still held, has an activity that is not finishing, and is not detached.
 */
package com.elvevik.fenvolin.fragment;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.elvevik.fenvolin.application.ElveVikApplication;
import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.request.RequestHandler;
import com.elvevik.fenvolin.request.ResponseError;

import java.lang.ref.WeakReference;

public class BaseFragment extends Fragment implements IBaseFragment
{
    protected final static ILogger logger = LoggerFactory.getLogger("elvevik");
    /**
     * Gates all timing: onPause, onResume and onDestroy do nothing for the timers unless this is
     * true.
     */
    private boolean isSelected = false; // tab是否被选中
    /**
     * Milliseconds summed over finished pause/resume intervals; the current interval is added only
     * in getRemainTime.
     */
    private long mRemainTime = 0;// 已累计的停留时间
    private long mStartTime = 0;// 此次开始计算的时间
    private long mOpenTime = 0; // 初次加载时间
    
    protected Handler mRequestHandler = new FragmentRequestHandler(this);
    
    @Override
    public void attachToWindow()
    {
        // Repeated attach calls are no-ops, so they don't restart the timers of a tab that is
        // already selected.
        if (!isSelected())
        {
            setSelected(true);
            mRemainTime = 0;
            mOpenTime = System.currentTimeMillis();
            mStartTime = System.currentTimeMillis();
            // Without an activity, the fragment is still marked selected and timed, but onActive
            // is skipped.
            if (getActivity() != null)
            {
                onActive();
            }
        }
    }

    @Override
    public void detachToWindow()
    {
        if (isSelected())
        {
            setSelected(false);
            // onDeactive runs before the timers are zeroed, so a subclass can still read the open
            // and remain times there.
            onDeactive();
            mOpenTime = 0;
            mStartTime = 0;
            mRemainTime = 0;
        }
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setSelected(boolean isSelected)
    {
        this.isSelected = isSelected;
    }

    protected LocalBroadcastManager getLocalBroadcastManager()
    {
        return ElveVikApplication.getLocalBroadcastManager();
    }

    public void onActive()
    {
    }

    public void onDeactive()
    {
    }

    @Override
    public void onTabRefresh()
    {
    }

    protected void onSuccess(int what, Object response)
    {
    }

    protected void onSuccess(int what, Object response, Object oldData)
    {
    }

    protected void onFail(int what, ResponseError error)
    {
    }

    protected void onFail(int what, ResponseError error, Object oldData)
    {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (isSelected())
        {
            long now = System.currentTimeMillis();
            // For example, if the interval started at 1000, the pause comes at 4000 and 0 was
            // stored, the total becomes 3000.
            mRemainTime = mRemainTime + now - mStartTime; //累加本次停留的时间
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (isSelected())
        {
            // A new interval starts here, so time spent paused is not counted.
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A fragment destroyed while still selected is detached first, so onDeactive still runs and
        // the timers are reset.
        if (isSelected)
        {
            detachToWindow();
        }
    }

    /**
     * 获取开始时间
     */
    public long getOpenTime()
    {
        return mOpenTime;
    }

    /**
     * 滚动到顶部
     */
    public void scrollToTop()
    {

    }

    /**
     * Lets a caller add time measured elsewhere to the stored total.
     */
    public void appendRemainTime(long time)
    {
        mRemainTime += time;
    }

    /**
     * 获取页面停留的总时间
     */
    public long getRemainTime()
    {
        long now = System.currentTimeMillis();
        // Adds the running interval to the stored total. For example, 3000 stored, a start at
        // 10000 and now at 12000 give 5000.
        return mRemainTime + (now - mStartTime);
    }
    /**
     * Static, with a weak reference, so a pending reply doesn't keep the fragment reachable.
     */
    private static class FragmentRequestHandler extends RequestHandler
    {
        private WeakReference<BaseFragment> weakFragment;

        public FragmentRequestHandler(BaseFragment fragment)
        {
            weakFragment = new WeakReference<BaseFragment>(fragment);
        }

        @Override
        protected void onSuccess(int what, Object response)
        {
            // Each check reads the weak reference again, and the callback runs only if every check
            // passes.
            if (weakFragment.get() != null && weakFragment.get().getActivity() != null
                    && !weakFragment.get().getActivity().isFinishing() && !weakFragment.get().isDetached())
            {
                weakFragment.get().onSuccess(what, response);
            }
        }

        @Override
        protected void onFail(int what, ResponseError error)
        {
            if (weakFragment.get() != null && weakFragment.get().getActivity() != null
                    && !weakFragment.get().getActivity().isFinishing() && !weakFragment.get().isDetached())
            {
                weakFragment.get().onFail(what, error);
            }
        }

    }
}
